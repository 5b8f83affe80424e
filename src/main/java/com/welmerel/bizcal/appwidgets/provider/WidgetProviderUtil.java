/*
 * Builds the shared parts of a home-screen widget's RemoteViews: header buttons, the date-area
 * click target, the empty-list view, the list's click template, and the binding to the list's
 * remote adapter. It also estimates the widget's pixel size and splits that size into grid cells.
 * initWidget must run first, because the other view methods do nothing while the views or
 * properties are null. Every PendingIntent takes the next value of one request-code counter, so
 * each button gets its own request code. In preview mode, icons and visibility are still set but
 * click handlers are skipped, so the preview cannot be tapped.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.factory.WidgetService;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Holds the state for one widget id during one RemoteViews build. Subclasses and callers in the
 * package fill mViews through the methods below and then hand it to the AppWidgetManager.
 */
public class WidgetProviderUtil {
    /**
     * Null until initWidget receives a non-zero layout resource; the add and init methods check it
     * and silently do nothing while it is null.
     */
    protected RemoteViews mViews;
    protected Context mContext;
    /**
     * The size options the launcher reports for this widget id; guessWidgetDimensions reads the
     * min and max width and height from it.
     */
    Bundle mWidgetOptions;
    protected WidgetProperties mWidgetProperties;
    protected int mAppWidgetId;
    /**
     * Starts at the caller's value and is pre-incremented before each PendingIntent, so the first
     * intent built uses requestCode + 1.
     */
    int mRequestCode;
    /**
     * When true, icons and colors are still applied, but no click PendingIntents are attached.
     */
    boolean mShowPreviewVersion;
    AppWidgetManager mAppWidgetManager;
    /**
     * True when the context's configuration has a right-to-left layout direction when the object
     * is constructed.
     */
    boolean mRightToLeftLayout;

    /**
     * Only records its arguments and reads the layout direction; no views exist until initWidget
     * is called.
     */
    public WidgetProviderUtil(Context context, int widgetId, int requestCode, boolean previewVersion) {
        mContext = context;
        mAppWidgetId = widgetId;
        mRequestCode = requestCode;
        mShowPreviewVersion = previewVersion;
        mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Must run before any other view method. A layoutRes of 0 leaves mViews as it was. Null
     * properties are replaced with the widget's stored preferences, loaded by its id.
     */
    void initWidget(AppWidgetManager appWidgetManager, WidgetProperties properties, int layoutRes) {
        if (layoutRes != 0) {
            mViews = new RemoteViews(mContext.getPackageName(), layoutRes);
        }
        mAppWidgetManager = appWidgetManager;
        mWidgetOptions = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        mWidgetProperties = properties;
        if (mWidgetProperties == null) {
            mWidgetProperties = SettingsHelper.Widget.getWidgetPreferences(mContext, mAppWidgetId);
        }
    }

    /**
     * Shows or hides the add button. When shown, the plus icon is tinted in the button color and
     * scaled to layoutSizeButtons square. If tinting returns no bitmap, visibility is left
     * unchanged. With action set, the tap goes to the pro-util broadcast instead of the editor.
     */
    void addButtonNewEventTask(int layoutSizeButtons, long startTimestamp, boolean action) {
        if (mContext != null && mViews != null && mWidgetProperties != null) {
            if (mWidgetProperties.isShowEventTaskButton()) {
                Drawable plus = ContextCompat.getDrawable(mContext, R.drawable.ic_add_18dp);
                Bitmap bitmap = Util.colorizeDrawable(plus, mWidgetProperties.getColorButtons(), layoutSizeButtons, layoutSizeButtons);
                if (bitmap != null) {
                    mViews.setImageViewBitmap(R.id.appwidget_layout_button_add_event_task, bitmap);
                    mViews.setViewVisibility(R.id.appwidget_layout_button_add_event_task, View.VISIBLE);
                }
                if (!mShowPreviewVersion) {
                    if (action) {
                        callProUtilIntent(R.id.appwidget_layout_button_add_event_task);
                    } else {
                        // item type: 12399712 = event, 34672342 = task
                        int entityType;
                        // Without calendar permission the button always creates a task. With
                        // permission, only agenda, week and month widgets create events; every
                        // other widget type creates tasks.
                        if (PermissionGroupHelper.hasCalendarPermission(mContext)) {
                            switch (mWidgetProperties.getWidgetType()){
                                case AGENDA:
                                case WEEK:
                                case MONTH:
                                    entityType = 12399712;
                                    break;
                                default:
                                    entityType = 34672342;
                                    break;
                            }

                        } else {
                            entityType = 34672342;
                        }

                        String account = null;
                        boolean showTask = false;

                        // An account or task list is preselected only when exactly one is
                        // configured; with zero or several, null is passed and the choice is left
                        // to the editor.
                        if (entityType == 12399712 && mWidgetProperties.getCalendarsIndividual() != null && mWidgetProperties.getCalendarsIndividual().length == 1) {
                            account = mWidgetProperties.getCalendarsIndividual()[0];
                        } else if (entityType == 34672342) {
                            showTask = true;

                            if (mWidgetProperties.getTaskListsIndividual() != null && mWidgetProperties.getTaskListsIndividual().length == 1) {
                                account = mWidgetProperties.getTaskListsIndividual()[0];
                            }
                        }

                        Intent intent = IntentUtil.getIntentEditViewAndCloseMain(mContext, entityType, null, startTimestamp, showTask, account);
                        // FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent, so the
                        // fresh request code keeps this button's intent from overwriting another
                        // button's intent.
                        PendingIntent popupPendingIntent2 = PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_add_event_task, popupPendingIntent2);
                    }
                }
            } else {
                // When the setting is off, only the visibility changes; the icon and click handler
                // set by earlier builds are not cleared.
                mViews.setViewVisibility(R.id.appwidget_layout_button_add_event_task, View.GONE);
            }
        }
    }

    /**
     * Same pattern as the add button: a tinted settings icon, and a tap that opens this widget's
     * configuration screen through IntentUtil, keyed by mAppWidgetId.
     */
    void addButtonConfiguration(int layoutSizeButtons) {
        if (mContext != null && mViews != null && mWidgetProperties != null) {
            if (mWidgetProperties.isShowConfigurationButton()) {
                Drawable plus = ContextCompat.getDrawable(mContext, R.drawable.ic_settings_18dp);
                Bitmap bitmap = Util.colorizeDrawable(plus, mWidgetProperties.getColorButtons(), layoutSizeButtons, layoutSizeButtons);
                if (bitmap != null) {
                    mViews.setImageViewBitmap(R.id.appwidget_layout_button_configure, bitmap);
                    mViews.setViewVisibility(R.id.appwidget_layout_button_configure, View.VISIBLE);
                }
                if (!mShowPreviewVersion) {
                    Intent intent = IntentUtil.getIntentWidgetConfig(mContext, mAppWidgetId);
                    PendingIntent popupPendingIntent3 = PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_configure, popupPendingIntent3);
                }
            } else {
                mViews.setViewVisibility(R.id.appwidget_layout_button_configure, View.GONE);
            }
        }
    }

    /**
     * Points the button at a broadcast to WidgetProvider with the pro-util action. No widget id is
     * attached, so the receiver gets only the action.
     */
    void callProUtilIntent(int buttonID) {
        Intent intent2 = new Intent(mContext, WidgetProvider.class);
        intent2.setAction("appwidget.factory.intent.action.show.pro.util");
        PendingIntent popupPendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mViews.setOnClickPendingIntent(buttonID, popupPendingIntent);
    }

    /**
     * The normal reload button and its debug variant get the same bitmap, but only the normal one
     * is made visible and given a click handler.
     */
    void addButtonReload(int layoutSizeButtons) {
        if (mContext != null && mViews != null && mWidgetProperties != null) {
            if (mWidgetProperties.isShowReloadButton()) {
                Drawable refresh = ContextCompat.getDrawable(mContext, R.drawable.ic_refresh_18dp);
                Bitmap bitmap = Util.colorizeDrawable(refresh, mWidgetProperties.getColorButtons(), layoutSizeButtons, layoutSizeButtons);
                if (bitmap != null) {
                    mViews.setImageViewBitmap(R.id.appwidget_layout_button_reload, bitmap);
                    mViews.setImageViewBitmap(R.id.appwidget_layout_button_reload_debug, bitmap);
                    mViews.setViewVisibility(R.id.appwidget_layout_button_reload, View.VISIBLE);
                    mViews.setViewVisibility(R.id.appwidget_layout_button_reload_debug, View.GONE);
                }
                if (!mShowPreviewVersion) {
                    // Sends a standard widget update broadcast to this provider, addressed only to
                    // this widget id, with extras that depend on the widget type.
                    Intent intent = new Intent(mContext, WidgetProvider.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});

                    // Month and week widgets ask for shared preferences to be cleared and a
                    // loading version to be shown. They request a full list refresh only when the
                    // day list shows tasks and has a non-zero size. Agenda widgets always request
                    // a full list refresh. Other types send no extras.
                    switch (mWidgetProperties.getWidgetType()) {
                        case MONTH:
                        case WEEK:
                            intent.putExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences", true);

                            if (mWidgetProperties.isDayproShowTasks() && mWidgetProperties.getDayProListSize() != 0) {
                                intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", true);
                            }

                            intent.putExtra("appwidget.intent.update.appwidget.show.loading.version", true);
                            break;
                        case AGENDA:
                            intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", true);
                            break;
                    }

                    PendingIntent popupPendingIntent4 = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_reload, popupPendingIntent4);
                }
            } else {
                mViews.setViewVisibility(R.id.appwidget_layout_button_reload, View.GONE);
                mViews.setViewVisibility(R.id.appwidget_layout_button_reload_debug, View.GONE);
            }
        }
    }

    /**
     * The scrollPercent value is both compared against the visibility rule and passed on in the
     * click broadcasts. With a mode of 0 or any other value, the buttons are hidden.
     */
    void addButtonsMonthPrevNext(int layoutSizeButtons, long timestamp, float scrollPercent) {
        if (mContext != null && mViews != null && mWidgetProperties != null) {
            // Show prev/next buttons in mode 1 always, in mode 2 only at a scroll amount of exactly 0.15.
            if (mWidgetProperties.getShowPrevNextList() == 1 || (mWidgetProperties.getShowPrevNextList() == 2 && scrollPercent == 0.150f)) {
                Drawable prev = ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_left_24dp);
                Bitmap bitmap2 = Util.colorizeDrawable(prev, mWidgetProperties.getColorButtons(), layoutSizeButtons, layoutSizeButtons);
                if (bitmap2 != null) {
                    mViews.setImageViewBitmap(R.id.appwidget_layout_button_prev, bitmap2);
                }
                Drawable next = ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_right_24dp);
                Bitmap bitmap3 = Util.colorizeDrawable(next, mWidgetProperties.getColorButtons(), layoutSizeButtons, layoutSizeButtons);
                if (bitmap3 != null) {
                    mViews.setImageViewBitmap(R.id.appwidget_layout_button_next, bitmap3);
                }

                mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.VISIBLE);
                mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.VISIBLE);

                // Both buttons carry the same timestamp and scroll amount and differ only in their
                // action, previous or next.
                if (!mShowPreviewVersion) {
                    callIntentPrevNextMonth(R.id.appwidget_layout_button_prev, "appwidget.factory.intent.action.month.show.previous", timestamp, scrollPercent);
                    callIntentPrevNextMonth(R.id.appwidget_layout_button_next, "appwidget.factory.intent.action.month.show.next", timestamp, scrollPercent);
                }
            } else {
                mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.GONE);
                mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.GONE);
            }
        }
    }

    /**
     * Builds one broadcast to WidgetProvider and binds it to the given button. The widget id goes
     * in as a one-element array under the update-ids key.
     */
    private void callIntentPrevNextMonth(int buttonID, String intentAction, long timestamp, float scrollPercent) {
        Intent intent = new Intent(mContext, WidgetProvider.class);
        intent.setAction(intentAction);
        intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
        intent.putExtra("appwidget.factory.intent.extra.timestamp", timestamp);
        intent.putExtra("appwidget.factory.intent.extra.scroll.amount", scrollPercent);
        PendingIntent prevNextIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mViews.setOnClickPendingIntent(buttonID, prevNextIntent);
    }

    /**
     * Picks what a tap on the date area does from viewType. Codes 0–4, 6 and 42 open the app view
     * for that type at the timestamp. Codes 7 and 8 open the event or task editor. Codes 40–45
     * reset, configure, reload or open a detail view. Any other code builds no intent and leaves
     * the date area's click handler untouched.
     */
    void initDateIntent(int viewType, long timestamp, BaseItem item) {
        if (!mShowPreviewVersion) {
            if (mContext != null && mViews != null) {
                Intent dateIntent = null;
                Intent dateBroadcastIntent = null;
                switch (viewType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 42:
                        dateIntent = IntentUtil.getIntentAppView(viewType, timestamp);
                        break;
                    case 7:
                        // quick add event
                        String account = null;
                        // As with the add button, the single configured calendar is preselected;
                        // with zero or several, null is passed.
                        if (mWidgetProperties.getCalendarsIndividual() != null && mWidgetProperties.getCalendarsIndividual().length == 1) {
                            account = mWidgetProperties.getCalendarsIndividual()[0];
                        }
                        dateIntent = IntentUtil.getIntentEditViewAndCloseMain(mContext, 12399712, null, timestamp, false, account);
                        break;
                    case 8:
                        // quick add task
                        String taskList = null;
                        if (mWidgetProperties.getTaskListsIndividual() != null && mWidgetProperties.getTaskListsIndividual().length == 1) {
                            taskList = mWidgetProperties.getTaskListsIndividual()[0];
                        }
                        // Unlike the add button's task path, this passes false for the show-task
                        // flag.
                        dateIntent = IntentUtil.getIntentEditViewAndCloseMain(mContext, 34672342, null, timestamp, false, taskList);
                        break;
                    // The month and week reset codes (41 and 43) send broadcasts back to
                    // WidgetProvider rather than opening an activity.
                    case 41:
                        dateBroadcastIntent = new Intent(mContext, WidgetProvider.class);
                        dateBroadcastIntent.setAction("appwidget.factory.intent.action.month.reset");
                        dateBroadcastIntent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
                        break;
                    case 43:
                        dateBroadcastIntent = new Intent(mContext, WidgetProvider.class);
                        dateBroadcastIntent.setAction("appwidget.factory.intent.action.week.reset");
                        dateBroadcastIntent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
                        break;
                    case 40:
                        dateIntent = IntentUtil.getIntentWidgetConfig(mContext, mAppWidgetId);
                        break;
                    case 45:
                        // detail view of the item within a range of 24 hours around now
                        if (item != null) {
                            // Calendar.add steps from now to 24 hours back, then 48 hours forward
                            // from there. For example, at noon the window runs from noon yesterday
                            // to noon tomorrow.
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.HOUR_OF_DAY, -24);
                            long displayStart = calendar.getTimeInMillis();
                            calendar.add(Calendar.HOUR_OF_DAY, 48);
                            long displayEnd = calendar.getTimeInMillis();

                            // Stays 0 when the item is neither an Event nor a Task; the detail
                            // intent is still built with that value.
                            int entityType = 0;
                            if (item instanceof Event) {
                                entityType = 12399712;
                            } else if (item instanceof Task) {
                                entityType = 34672342;
                            }

                            dateIntent = IntentUtil.getIntentDetailView(entityType, item.getItemId(), displayStart, displayEnd);
                        }
                        break;
                    // Same update broadcast as the reload button for month and week widgets, but
                    // without the full-list-refresh or loading-version extras.
                    case 44:
                        dateBroadcastIntent = new Intent(mContext, WidgetProvider.class);
                        dateBroadcastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        dateBroadcastIntent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
                        dateBroadcastIntent.putExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences", true);
                        break;
                }
                PendingIntent popupPendingIntent = null;
                // At most one of the two intents is non-null, because each case sets only one; an
                // activity intent is checked first.
                if (dateIntent != null) {
                    popupPendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, dateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else if (dateBroadcastIntent != null) {
                    popupPendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, dateBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                if (popupPendingIntent != null) {
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_date, popupPendingIntent);
                }
            }
        }
    }

    /**
     * Colors the empty view, sets its text, and registers it as the list's empty view, so the list
     * shows it whenever the adapter has no rows. A tap on the text opens the app with view type -1
     * and timestamp 0.
     */
    protected void initEmptyLayout() {
        if (mContext != null && mViews != null && mWidgetProperties != null) {
            mViews.setInt(R.id.appwidget_layout_empty, "setBackgroundColor", mWidgetProperties.getColorListBackground());
            mViews.setInt(R.id.appwidget_layout_text_empty, "setTextColor", mWidgetProperties.getColorTextTitle());
            String noEventsText = mContext.getString(R.string.widget_no_events);
            mViews.setTextViewText(R.id.appwidget_layout_text_empty, noEventsText);
            mViews.setEmptyView(R.id.appwidget_layout_list, R.id.appwidget_layout_empty);
            Intent app = IntentUtil.getIntentAppView(-1, 0L);
            PendingIntent popupPendingIntent7 = PendingIntent.getActivity(mContext, ++mRequestCode, app, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mViews.setOnClickPendingIntent(R.id.appwidget_layout_text_empty, popupPendingIntent7);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    void initFillInIntent() {
        if (mContext != null && mViews != null) {
            Intent listIntent = new Intent(mContext, WidgetProvider.class);
            // Restricts delivery to this app's own package.
            listIntent.setPackage(mContext.getPackageName());
            listIntent.setAction("appwidget.factory.intent.action.list.item");
            PendingIntent listPendingIntent = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // the template must be mutable so the list items can fill in their extras
                listPendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, listIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                // Below API 31 there is no mutability requirement, and the platform default leaves
                // the PendingIntent mutable, so row extras can still be filled in.
                listPendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mViews.setPendingIntentTemplate(R.id.appwidget_layout_list, listPendingIntent);
        }
    }

    /**
     * Binds the list to WidgetService for this widget. The widget id goes in as a single int, not
     * the array used by the broadcasts. The widget type goes in as its enum ordinal. Julian day
     * and millis are added only when positive, so 0 means the receiver gets no such extra.
     */
    void initWidgetServiceIntent(int julianDay, long millis, boolean refreshViews) {
        if (mContext != null && mViews != null && mWidgetProperties != null && mAppWidgetManager != null) {
            Intent intent = new Intent(mContext, WidgetService.class);
            intent.putExtra("appwidget.intent.update.appwidget.ids", mAppWidgetId);
            intent.putExtra("appwidget.factory.key.widgettype.index", mWidgetProperties.getWidgetType().ordinal());

            if (julianDay > 0) {
                intent.putExtra("appwidget.factory.intent.julian.today", julianDay);
            }
            if (millis > 0) {
                intent.putExtra("appwidget.factory.intent.now.milliseconds", millis);
            }
            // The nonce from the workaround must be added before setData below, because the data
            // URI is built from the intent's extras at that moment.
            if (refreshViews) {
                executeHuaweiWorkaround(intent);
            }
            // Intent equality ignores extras. Putting the whole intent into the data URI makes
            // intents for different widgets or different extras compare unequal, so the list
            // adapter is not shared across them.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            mViews.setRemoteAdapter(R.id.appwidget_layout_list, intent);
        }
    }

    /**
     * Runs only on devices where EventUtil reports the matching ROM. It clears this widget's
     * stored full-list-refresh flag, and the random nonce changes the data URI so the adapter
     * intent differs from the previous one.
     */
    private void executeHuaweiWorkaround(Intent intent) {
        // Huawei workaround
        if (EventUtil.deviceHasEmuiRom()) {
            // reset the full list refresh flag as early as possible
            SettingsHelper.Widget.removeWidgetFullListRefresh(mContext, mAppWidgetId);

            // a new random number makes every intent distinct
            intent.putExtra("nonce", new Random().nextInt());
        }
    }

    /**
     * In preview mode the size comes from the screen and preview dimensions. Otherwise
     * guessWidgetDimensions estimates it from the launcher's reported options. The result is in
     * pixels.
     */
    Point getWidgetDimensions(Resources res, float density, boolean preferPreviewSize) {
        Point size = new Point();

        if (mShowPreviewVersion && mContext != null) {
            float previewSize = res.getDimension(R.dimen.appwidget_preview_size);
            float previewPadding = res.getDimension(R.dimen.appwidget_preview_padding);
            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            TypedValue typedValue = new TypedValue();
            // actionBarSize stays 0 when the theme has no actionBarSize attribute.
            boolean hasActionBar = mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
            int actionBarSize = 0;
            if (hasActionBar) {
                actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, displayMetrics);
            }

            // The system's status bar height dimen is looked up by name; if the resource id is 0
            // the height is taken as 0.
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            }

            int previewWidth;
            int previewHeight;

            // Example in portrait with a 1080 px wide screen and 16 px padding: the preview width
            // is 1080 - 32 = 1048, and the height is the preview size dimen minus 32.
            if (preferPreviewSize) {
                if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    previewWidth = (int) (displayMetrics.widthPixels - 2 * previewPadding);
                    previewHeight = (int) (previewSize - 2 * previewPadding);
                } else {
                    previewWidth = (int) (previewSize - 2 * previewPadding);
                    previewHeight = (int) (displayMetrics.heightPixels - statusBarHeight - actionBarSize - 2 * previewPadding);
                }
            } else {
                // Without a preferred preview size, the full screen height is used minus the
                // status bar, two action bar heights, and padding on both sides.
                previewWidth = (int) (displayMetrics.widthPixels - 2 * previewPadding);
                previewHeight = (int) (displayMetrics.heightPixels - statusBarHeight - 2 * actionBarSize - 2 * previewPadding);
            }

            size.set(previewWidth, previewHeight);
        } else {
            size = guessWidgetDimensions(res, density);
        }
        return size;
    }

    /**
     * Starts from a fixed fallback in dp, then replaces it with the launcher's reported size when
     * both dimensions are non-zero. Example at density 2 on a non-xlarge screen: 320×400 dp gives
     * 640×800 px; in landscape that becomes 848×592.
     */
    private Point guessWidgetDimensions(Resources res, float density) {
        Point size = new Point();

        int width;
        int height;

        if (res.getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            width = (int) (392 * density + 0.5f);
            height = (int) (572 * density + 0.5f);
        } else {
            width = (int) (320 * density + 0.5f);
            height = (int) (400 * density + 0.5f);
        }

        // The landscape factors widen and flatten the fallback. They apply only to the fallback,
        // because the reported size below replaces both values when available.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = (int) (width * 1.325f + 0.5f);
            height = (int) (height * 0.740f + 0.5f);
        }

        int finalHeight = 0;
        int finalWidth = 0;
        if (mWidgetOptions != null) {
            int minWidth = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxWidth = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int maxHeight = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;
            int screenWidth = displayMetrics.widthPixels;

            int finalLandscapeScreenWidth = 0;
            int finalLandscapeScreenHeight = 0;
            // Portrait pairs minWidth with maxHeight, and landscape pairs maxWidth with minHeight.
            // The option values are in dp and are scaled by density just below.
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                finalLandscapeScreenWidth = minWidth;
                finalLandscapeScreenHeight = maxHeight;
            } else {
                finalLandscapeScreenWidth = maxWidth;
                finalLandscapeScreenHeight = minHeight;
            }
            finalHeight = Math.round(finalLandscapeScreenHeight * density);
            finalWidth = Math.round(finalLandscapeScreenWidth * density);
            // Missing options read as 0, so the manufacturer corrections apply only when the
            // launcher reported both dimensions.
            if (finalWidth > 0 && finalHeight > 0) {
                // workaround for Sony: oversized values stay unscaled
                if (!Build.MANUFACTURER.contains("Sony") || (finalWidth <= screenWidth && finalHeight <= screenHeight)) {
                    // device specific corrections for some Samsung devices
                    if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") && (Build.DEVICE.contains("t03g") || Build.DEVICE.contains("t0lte"))) {
                        finalWidth += 32;
                        finalHeight += 32;
                    } else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") && Build.DEVICE.contains("p4note")) {
                        finalWidth += 24;
                        finalHeight += 24;
                    } else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") && Build.DEVICE.contains("jfve")) {
                        finalWidth += 48;
                        finalHeight += 48;
                    }
                } else {
                    finalWidth = finalLandscapeScreenWidth;
                    finalHeight = finalLandscapeScreenHeight;
                }
            }
            // Each dimension is clamped to the screen size, whichever branch produced it.
            finalWidth = finalWidth <= screenWidth ? finalWidth : screenWidth;
            finalHeight = finalHeight <= screenHeight ? finalHeight : screenHeight;
        }
        // If either dimension is still 0, both fall back to the estimate computed above.
        if (finalWidth != 0 && finalHeight != 0) {
            width = finalWidth;
            height = finalHeight;
        }

        // In landscape, swap width and height if the launcher doesn't support landscape mode.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !WidgetProviderUtil.isLandscapeModePossibleOnThisDeviceWithThisDefaultLauncher(mContext)) {
            int temp = width;
            width = height;
            height = temp;
        }

        size.set(width, height);

        return size;
    }

    /**
     * Caches a tri-state in settings: 0 means not yet checked, 1 means possible, -1 means not
     * possible. The check runs only once; after that, the stored answer is returned without
     * checking the launcher again.
     */
    public static boolean isLandscapeModePossibleOnThisDeviceWithThisDefaultLauncher(Context context) {
        int landscapeModePossible = SettingsHelper.Setup.getDeviceLandscapeModePossible(context);
        if (landscapeModePossible == 0) {
            // Screens whose sw_dp resource is 600 or more count as landscape-capable, and then the
            // launcher is not queried at all.
            boolean swDp600orHihger = context.getResources().getInteger(R.integer.sw_dp) >= 600;
            landscapeModePossible = (swDp600orHihger || doesLauncherSupportLandscapeMode(context)) ? 1 : -1;
            SettingsHelper.Setup.setDeviceLandscapeModePossible(context, landscapeModePossible);
        }
        return landscapeModePossible == 1;
    }

    /**
     * Resolves the current default home activity and returns true only when its package name,
     * lowercased, equals one fixed launcher package. Returns false when no activity or package
     * name is resolved.
     */
    public static boolean doesLauncherSupportLandscapeMode(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo defaultLauncher = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultLauncher != null && defaultLauncher.activityInfo != null) {
            ActivityInfo backup = defaultLauncher.activityInfo;
            String currentHomePackageName = backup.packageName;
            if(currentHomePackageName != null) {
                return currentHomePackageName.toLowerCase(Locale.US).equals("com.microsoft.launcher");
            }
        }
        return false;
    }

    /**
     * The dimension is truncated to whole pixels, not rounded.
     */
    int getCellPadding(Resources res) {
        return (int) res.getDimension(R.dimen.appwidget_cell_padding);
    }

    /**
     * Splits width×height into rows×columns cells separated by cellPadding. It returns [rows,
     * columns], each holding [low, high] pixel bounds. Pixels left over from the integer division
     * are handed out one per cell, so the last cell ends exactly at the full size.
     */
    float[][][] getGridCellDimensions(int cellPadding, int width, int height, int rows, int columns) {
        int remainingWidth = width - (columns - 1) * cellPadding;
        int remainingHeight = height - (rows - 1) * cellPadding;

        int row_height = remainingHeight / rows;
        int column_width = remainingWidth / columns;

        int pixel_remains_heights = remainingHeight - row_height * rows;
        int pixel_remains_widths = remainingWidth - column_width * columns;

        float[][] row_constraints = new float[rows][2];
        float[][] column_constraints = new float[columns][2];

        int pixel_remains = pixel_remains_heights;
        // Leftover row pixels go to the first rows. Example: height 52, 4 rows, padding 2 gives 46
        // px to share, 11 per row and 2 left over, so the rows are [0,12], [14,26], [28,39] and
        // [41,52].
        for (int r = 0; r < rows; ++r) {
            float constraintLow = row_height * r + r * cellPadding;
            if (pixel_remains_heights >= 0) {
                constraintLow += pixel_remains_heights - pixel_remains;
            }
            float constraintHigh = constraintLow + row_height;
            if (pixel_remains > 0) {
                constraintHigh += 1.0f;
                pixel_remains--;
            }

            row_constraints[r][0] = constraintLow;
            row_constraints[r][1] = constraintHigh;
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        boolean isSamsungOrHtc = manufacturer.contains("htc") || manufacturer.contains("samsung") || Build.DEVICE.contains("p4note");

        // Samsung/HTC: the remaining pixels go to the last columns, otherwise to the first ones
        pixel_remains = isSamsungOrHtc ? 0 : pixel_remains_widths;
        for (int c = 0; c < columns; ++c) {
            float constraintLow = column_width * c + c * cellPadding;
            if (pixel_remains_widths >= 0) {
                constraintLow += isSamsungOrHtc ? pixel_remains : pixel_remains_widths - pixel_remains;
            }
            float constraintHigh = constraintLow + column_width;

            if (isSamsungOrHtc) {
                // Only the last pixel_remains_widths columns grow by one. The counter rises as
                // they do, shifting each later column right by the pixels already handed out.
                if (pixel_remains < pixel_remains_widths && c >= columns - pixel_remains_widths) {
                    constraintHigh += 1.0f;
                    pixel_remains++;
                }
            } else if (pixel_remains > 0) {
                constraintHigh += 1.0f;
                pixel_remains--;
            }

            column_constraints[c][0] = constraintLow;
            column_constraints[c][1] = constraintHigh;
        }

        return new float[][][]{row_constraints, column_constraints};
    }

    /**
     * Only schemes 0, 3, 8 and 13 count as dark; every other value is light.
     */
    protected boolean getWidgetIsDarkTheme(int appWidgetColorScheme) {
        return appWidgetColorScheme == 0 || appWidgetColorScheme == 3
                || appWidgetColorScheme == 8 || appWidgetColorScheme == 13;
    }

    /**
     * Normal calendar colors on a light theme are lightened by a factor of 0.65. Non-normal colors
     * on a dark theme are darkened by 230. In the two remaining combinations the color is returned
     * unchanged.
     */
    protected int getAdaptedColorForColorizedDays(int color, int colorScheme, boolean useNormalCalenderColorsForCells) {
        boolean widgetIsDarkTheme = getWidgetIsDarkTheme(colorScheme);
        int finalColor;
        if (useNormalCalenderColorsForCells && !widgetIsDarkTheme) {
            finalColor = SharedColorUtil.getLighterCalendarColor(color, 0.650f);
        } else if (!useNormalCalenderColorsForCells && widgetIsDarkTheme) {
            finalColor = SharedColorUtil.getDarkerColor(color, 230);
        } else {
            finalColor = color;
        }
        return finalColor;
    }

    /**
     * Priority order: a colorized day wins, then today's color (if enabled), then the weekday or
     * plain background. When isActivated is set, weekDays supplies the color: Monday at index 0
     * through Sunday at 6, and the uniform color at 7. So that path needs at least eight entries.
     * Returns 0 when no properties are loaded.
     */
    int getBackgroundColor(int day, boolean isActivated, int[] weekDays, int todayJulianDay, int cellJulianDay, boolean showCurrentDayColor, HashMap<Integer, Integer> colorizedDays, int widgetColorScheme, boolean useNormalCalenderColorsForCells) {
        if (mWidgetProperties != null) {
            if (colorizedDays != null && colorizedDays.containsKey(cellJulianDay)) {
                // The map stores colors by julian day; the Integer it returns is unboxed here.
                return getAdaptedColorForColorizedDays(colorizedDays.get(cellJulianDay), widgetColorScheme, useNormalCalenderColorsForCells);
            } else if (showCurrentDayColor && todayJulianDay == cellJulianDay) {
                return mWidgetProperties.getColorBackgroundToday();
            } else {
                if (!mWidgetProperties.getUseIndividualWeekdaysBackground()) {
                    return isActivated ? weekDays[7] : mWidgetProperties.getColorBackground();
                } else {
                    // Calendar day constants run from SUNDAY = 1 to SATURDAY = 7. Any value
                    // outside that range takes the plain background, even when isActivated is set.
                    switch (day) {
                        case Calendar.SUNDAY:
                            return isActivated ? weekDays[6] : mWidgetProperties.getColorSunday();
                        case Calendar.MONDAY:
                            return isActivated ? weekDays[0] : mWidgetProperties.getColorMonday();
                        case Calendar.TUESDAY:
                            return isActivated ? weekDays[1] : mWidgetProperties.getColorTuesday();
                        case Calendar.WEDNESDAY:
                            return isActivated ? weekDays[2] : mWidgetProperties.getColorWednesday();
                        case Calendar.THURSDAY:
                            return isActivated ? weekDays[3] : mWidgetProperties.getColorThursday();
                        case Calendar.FRIDAY:
                            return isActivated ? weekDays[4] : mWidgetProperties.getColorFriday();
                        case Calendar.SATURDAY:
                            return isActivated ? weekDays[5] : mWidgetProperties.getColorSaturday();
                        default:
                            return mWidgetProperties.getColorBackground();
                    }
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Applies only when the prev/next buttons are always shown (mode 1). It counts five header
     * button settings and returns true at three or more. For example, add, configuration and
     * reload enabled gives 3, so the result is true.
     */
    boolean showShortenedDateTextInHeader() {
        if(mWidgetProperties != null && mWidgetProperties.getShowPrevNextList() == 1) {
            int showCount = 0;
            if(mWidgetProperties.isShowEventTaskButton()) {
                showCount++;
            }
            if(mWidgetProperties.isShowTaskButton()) {
                showCount++;
            }
            if(mWidgetProperties.isShowVoiceInputButton()) {
                showCount++;
            }
            if(mWidgetProperties.isShowConfigurationButton()) {
                showCount++;
            }
            if(mWidgetProperties.isShowReloadButton()) {
                showCount++;
            }
            return showCount >= 3;
        }
        return false;
    }
}
