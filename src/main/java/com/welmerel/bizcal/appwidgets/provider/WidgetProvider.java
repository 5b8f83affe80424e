/*
 * Receives the home-screen widget broadcasts and turns them into per-widget redraws and app
 * actions. Taps on the month and week widgets arrive as custom actions in onReceive: the new date
 * is computed, saved in the widget settings and passed to callWidgetUpdate. callWidgetUpdate hands
 * it to the month, week or agenda update handler for that widget id. Update broadcasts first store
 * per-widget flags (full list refresh, loading version), which onUpdate then reads before
 * redrawing. Subclasses reuse all of this by setting mWidgetProviderClass, which picks the widget
 * ids queried and the settings cleaned up on delete. Missing mandatory calendar permission
 * replaces any redraw with an error layout.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerAgendaTask;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerMonth;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerWeek;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.PhoneEmailCallDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base provider for the month widget; the week and agenda providers extend it and differ only in
 * the class stored in mWidgetProviderClass.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Provider class used to look up this provider's widget ids in the update and delete paths,
     * and to choose the widget type in onDeleted. A subclass must assign its own class here, or
     * its ids are looked up under the month provider.
     */
    protected Class<?> mWidgetProviderClass = WidgetProvider.class;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs before any resource string is read below, so the permission error text is fetched
        // after the app's language step.
        BaseActivity.setAppLanguage(context);

        // The error layout is shown only when both conditions hold: the permission is missing and
        // the store build requires it. Without the requirement, the widgets are drawn even without
        // permission.
        boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                && StoreUtil.isCalendarPermissionMandatory();

        for(int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            if (noCalendarPermission) {
                // The request code is the widget id times 1000, so widget 7 uses 7000, and
                // getDefaultErrorWidget then registers its PendingIntent under 7001. This keeps
                // each widget's click intent apart from the others.
                getDefaultErrorWidget(appWidgetManager, context, appWidgetId, appWidgetId * 1000,
                        context.getString(R.string.widget_error_permission));
            } else {

                // Null means this id has no saved configuration, for example a widget that was
                // never set up; that case falls to the error layout with no message.
                WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(context, appWidgetId);

                if(properties != null) {

                    final boolean isAgendaWidget = properties.getWidgetType() == WidgetType.AGENDA;

                    // The flag was stored per widget by the ACTION_APPWIDGET_UPDATE branch of
                    // onReceive just before onUpdate was called.
                    boolean showLoadingVersion = SettingsHelper.Widget.getWidgetShowLoadingVersionAndSetBackToDefault(context, appWidgetId);

                    // only making list refresh for agenda widget on HUAWEI devices
                    boolean makeFullListRefresh = isAgendaWidget
                            && EventUtil.deviceHasEmuiRom()
                            && SettingsHelper.Widget.getWidgetFullListRefreshAndSetBackToDefault(context, appWidgetId);


                    // No date is chosen here, so the same fixed value used by the reset actions
                    // and options change is passed in place of a timestamp. The expand flags are
                    // false, so the week widget redraws collapsed.
                    callWidgetUpdate(context, appWidgetManager, appWidgetId, -666999666L, properties.getWidgetType(), false, false,
                            makeFullListRefresh, showLoadingVersion);
                } else {
                    // A null message leaves the error layout's own text in place; only the click
                    // target is set.
                    getDefaultErrorWidget(appWidgetManager, context, appWidgetId, appWidgetId * 1000, null);
                }
            }
        }

        // Started once after every id is handled, including when all ids got the error layout or
        // the array was empty.
        WidgetOrientationService.startService(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears all four per-widget settings for each deleted id, so a reused id starts without a
        // stale date or stale refresh flags.
        for(int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            SettingsHelper.Widget.removeWidgetPreferences(context, appWidgetId);
            SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
            SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetId);
            SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetId);
        }

        // The provider class picks which widget type's leftover settings are swept. A class
        // matching none of the three comparisons skips the sweep.
        if (mWidgetProviderClass == WidgetProvider.class) {

            deleteWidgetZombies(context, WidgetType.MONTH);

        } else if(mWidgetProviderClass == WidgetProviderWeek.class) {

            deleteWidgetZombies(context, WidgetType.WEEK);

        } else if(mWidgetProviderClass == WidgetProviderAgenda.class) {

            deleteWidgetZombies(context, WidgetType.AGENDA);

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // With no action there is nothing to dispatch, so the intent is dropped without reaching
        // the framework handler.
        if (intent.getAction() == null) {
            return;
        }

        // Every custom action reads the target widget from this extra; the month, week and reset
        // actions use only its first entry.
        int[] appWidgetIds = intent
                .getIntArrayExtra("appwidget.intent.update.appwidget.ids");

        switch(intent.getAction()) {

            case "appwidget.factory.intent.action.month.show.previous":
            case "appwidget.factory.intent.action.month.show.next": {
                // Falls back to id 0 when the extra is missing or empty, so the date is then
                // stored and redrawn for id 0.
                int appWidgetId = 0;
                if(appWidgetIds != null && appWidgetIds.length > 0) {
                    appWidgetId = appWidgetIds[0];
                }

                boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                        && StoreUtil.isCalendarPermissionMandatory();
                if (noCalendarPermission) {
                    getDefaultErrorWidget(AppWidgetManager.getInstance(context), context, appWidgetId, appWidgetId * 1000,
                            context.getString(R.string.widget_error_permission));
                } else {

                    // The base date comes from the intent's timestamp extra, or the current time
                    // if it is absent, so a tap moves relative to the month the widget currently
                    // shows.
                    Calendar calendar = Calendar.getInstance();
                    long timestamp = intent.getLongExtra("appwidget.factory.intent.extra.timestamp", calendar.getTimeInMillis());
                    calendar.setTimeInMillis(timestamp);
                    // The float extra is compared exactly against five fixed values, each mapped
                    // to a step size. A missing extra defaults to 1f, a whole calendar month. Any
                    // other value leaves the date unchanged but still saves and redraws it.
                    float scrollAmount = intent.getFloatExtra("appwidget.factory.intent.extra.scroll.amount", 1f);

                    // A step of 1f moves by calendar months, so 31 January plus one month lands on
                    // the last day of February through Calendar's rollover rules. The fractional
                    // steps move by whole weeks: 0.6f is 28 days, 0.45f is 21, 0.3f is 14 and
                    // 0.15f is 7.
                    if(scrollAmount == 1f) {
                        if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                            calendar.add(Calendar.MONTH, -1);
                        } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                            calendar.add(Calendar.MONTH, +1);
                        }
                    } else if(scrollAmount == 0.6f) {
                        if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                            calendar.add(Calendar.DAY_OF_MONTH, -28);
                        } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                            calendar.add(Calendar.DAY_OF_MONTH, 28);
                        }
                    } else if(scrollAmount == 0.45f) {
                        if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                            calendar.add(Calendar.DAY_OF_MONTH, -21);
                        } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                            calendar.add(Calendar.DAY_OF_MONTH, 21);
                        }
                    } else if(scrollAmount == 0.3f) {
                        if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                            calendar.add(Calendar.DAY_OF_MONTH, -14);
                        } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                            calendar.add(Calendar.DAY_OF_MONTH, 14);
                        }
                    } else if(scrollAmount == 0.15f) {
                        if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                            calendar.add(Calendar.DAY_OF_MONTH, -7);
                        } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                            calendar.add(Calendar.DAY_OF_MONTH, 7);
                        }
                    }

                    // The date is saved before the redraw so later redraws of this widget keep the
                    // new month. The reset action and widget deletion remove it again.
                    SettingsHelper.Widget.setWidgetCalendarTime(context, appWidgetId, calendar.getTimeInMillis());
                    // A null manager is allowed here; callWidgetUpdate fetches one from the
                    // application context.
                    callWidgetUpdate(context, null, appWidgetId, calendar.getTimeInMillis(), WidgetType.MONTH, false, false, false, true);
                }
            }
            break;

            case "appwidget.factory.intent.action.month.reset": {
                int appWidgetId = 0;
                if(appWidgetIds != null && appWidgetIds.length > 0) {
                    appWidgetId = appWidgetIds[0];
                }

                boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                        && StoreUtil.isCalendarPermissionMandatory();
                if (noCalendarPermission) {
                    getDefaultErrorWidget(AppWidgetManager.getInstance(context), context, appWidgetId, appWidgetId * 1000,
                            context.getString(R.string.widget_error_permission));
                } else {

                    // Dropping the stored date returns the widget to its default date; the fixed
                    // value stands in for a timestamp as in onUpdate.
                    SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
                    callWidgetUpdate(context, null, appWidgetId, -666999666L, WidgetType.MONTH, false, false, false, true);
                }
            }
            break;

            case "appwidget.factory.intent.action.week.show.previous":
            case "appwidget.factory.intent.action.week.show.next": {
                int appWidgetId = 0;
                if(appWidgetIds != null && appWidgetIds.length > 0) {
                    appWidgetId = appWidgetIds[0];
                }

                boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                        && StoreUtil.isCalendarPermissionMandatory();
                if (noCalendarPermission) {
                    getDefaultErrorWidget(AppWidgetManager.getInstance(context), context, appWidgetId, appWidgetId * 1000,
                            context.getString(R.string.widget_error_permission));
                } else {

                    Calendar calendar = Calendar.getInstance();
                    long timestamp = intent.getLongExtra("appwidget.factory.intent.extra.timestamp", calendar.getTimeInMillis());
                    calendar.setTimeInMillis(timestamp);
                    // Unlike the month case, the step here is an integer count of days, defaulting
                    // to 7. With a step of 3, a next tap on 10 March moves to 13 March.
                    int scrollAmount = intent.getIntExtra("appwidget.factory.intent.extra.scroll.amount", 7);

                    if (intent.getAction().equals("appwidget.factory.intent.action.week.show.previous")) {
                        calendar.add(Calendar.DAY_OF_YEAR, -scrollAmount);
                    } else if (intent.getAction().equals("appwidget.factory.intent.action.week.show.next")) {
                        calendar.add(Calendar.DAY_OF_YEAR, +scrollAmount);
                    }

                    // The expand states travel inside the navigation intent and are passed
                    // straight on, so paging keeps the all-day area and timeline as they were.
                    boolean isAllDayAreaExpanded = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.allday.area", false);

                    boolean isTimeLineExpanded = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.timeline", false);

                    // The week actions serve more than one widget type, so the type comes from the
                    // intent rather than being fixed to WEEK.
                    WidgetType widgetType = getWidgetTypeExtra(intent);

                    // As in the month case, the new date is saved first so later plain updates
                    // keep showing this week.
                    SettingsHelper.Widget.setWidgetCalendarTime(context, appWidgetId, calendar.getTimeInMillis());
                    callWidgetUpdate(context, null, appWidgetId, calendar.getTimeInMillis(), widgetType, isAllDayAreaExpanded, isTimeLineExpanded, false, true);
                }
            }
            break;

            case "appwidget.factory.intent.action.week.reset": {
                int appWidgetId = 0;
                if(appWidgetIds != null && appWidgetIds.length > 0) {
                    appWidgetId = appWidgetIds[0];
                }

                boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                        && StoreUtil.isCalendarPermissionMandatory();
                if (noCalendarPermission) {
                    getDefaultErrorWidget(AppWidgetManager.getInstance(context), context, appWidgetId, appWidgetId * 1000,
                            context.getString(R.string.widget_error_permission));
                } else {

                    // The reset always redraws as WEEK, even though the paging actions read the
                    // type from the intent.
                    SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
                    callWidgetUpdate(context, null, appWidgetId, -666999666L, WidgetType.WEEK, false, false, false, true);
                }
            }
            break;

            case "appwidget.factory.intent.action.week.expand.allday.area": {
                int appWidgetId = 0;
                if(appWidgetIds != null && appWidgetIds.length > 0) {
                    appWidgetId = appWidgetIds[0];
                }

                boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                        && StoreUtil.isCalendarPermissionMandatory();
                if (noCalendarPermission) {
                    getDefaultErrorWidget(AppWidgetManager.getInstance(context), context, appWidgetId, appWidgetId * 1000,
                            context.getString(R.string.widget_error_permission));
                } else {

                    // Toggling does not move or save the date: the timestamp extra, or the current
                    // time, is passed for this redraw only.
                    boolean expand = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.allday.area", false);

                    long timestamp = intent.getLongExtra("appwidget.factory.intent.extra.timestamp", Calendar.getInstance().getTimeInMillis());

                    WidgetType widgetType = getWidgetTypeExtra(intent);

                    // The timeline flag is passed as false here, so expanding the all-day area
                    // collapses the timeline on this redraw.
                    callWidgetUpdate(context, null, appWidgetId, timestamp, widgetType, expand, false, false, true);
                }
            }
            break;

            case "appwidget.factory.intent.action.week.expand.time": {
                int appWidgetId = 0;
                if(appWidgetIds != null && appWidgetIds.length > 0) {
                    appWidgetId = appWidgetIds[0];
                }

                boolean noCalendarPermission = !PermissionGroupHelper.hasCalendarPermission(context)
                        && StoreUtil.isCalendarPermissionMandatory();
                if (noCalendarPermission) {
                    getDefaultErrorWidget(AppWidgetManager.getInstance(context), context, appWidgetId, appWidgetId * 1000,
                            context.getString(R.string.widget_error_permission));
                } else {

                    boolean expand = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.timeline", false);

                    long timestamp = intent.getLongExtra("appwidget.factory.intent.extra.timestamp", Calendar.getInstance().getTimeInMillis());

                    WidgetType widgetType = getWidgetTypeExtra(intent);

                    // The mirror of the all-day case: expanding the timeline passes the all-day
                    // flag as false.
                    callWidgetUpdate(context, null, appWidgetId, timestamp, widgetType, false, expand, false, true);
                }
            }
            break;

            case "appwidget.factory.intent.action.birthday.contact.info": {

                if(context != null) {
                    // This action carries the contact as the intent's data URI, while the
                    // list-item variant below carries it as a string extra.
                    Uri uri = intent.getData();

                    if (uri != null) {
                        // The contact card is anchored to the tapped view's screen bounds supplied
                        // with the intent.
                        ContactsContract.QuickContact.showQuickContact(context, intent.getSourceBounds(), uri, 1, null);
                    }
                }
            }
            break;

            case "appwidget.factory.intent.action.list.item":
                // A list-item tap carries one kind of extra; they are checked in this fixed order,
                // and only the first one present is handled.
                if (intent.hasExtra("appwidget.factory.intent.extra.location")) {
                    String query = intent.getStringExtra("appwidget.factory.intent.extra.location");

                    if (query != null) {
                        // The location text is passed on as a maps query. If no app can handle it,
                        // the failure is logged and a hint to install a maps app is shown instead
                        // of crashing.
                        Intent launchIntent = IntentUtil.getIntentMaps(query);
                        try {
                            context.startActivity(launchIntent);
                        } catch (ActivityNotFoundException e) {
                            LogUtil.logException(e);
                            Toast.makeText(context, context.getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.task.status")) {

                    // Read once so the flag cleanup and the refresh below agree on the device
                    // check.
                    final boolean deviceHasEmuiRom = EventUtil.deviceHasEmuiRom();

                    // Clears the stored flags of the first widget id so the next redraw of that
                    // widget runs without the full refresh or loading version.
                    if(appWidgetIds != null && appWidgetIds.length > 0) {
                        if (deviceHasEmuiRom) {
                            SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetIds[0]);
                        }
                        SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetIds[0]);
                    }

                    String taskId = intent.getStringExtra("appwidget.factory.intent.extra.task.item.id");
                    String taskParentId = intent.getStringExtra("appwidget.factory.intent.extra.task.parent.id");
                    boolean status = intent.getBooleanExtra("appwidget.factory.intent.extra.task.status", false);

                    // Null ids or a missing status extra (which reads as false) are passed
                    // straight to Task.saveStatus.
                    Task.saveStatus(context, taskId, taskParentId, status);

                    if(deviceHasEmuiRom) {
                        // A follow-up refresh of every widget is requested only on EMUI devices,
                        // with no full list refresh but with the loading version shown.
                        updateAllWidgets(context, false, true);
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.task.postpone")) {

                    final boolean deviceHasEmuiRom = EventUtil.deviceHasEmuiRom();

                    if(appWidgetIds != null && appWidgetIds.length > 0) {
                        if (deviceHasEmuiRom) {
                            SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetIds[0]);
                        }
                        SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetIds[0]);
                    }

                    String taskJson = intent.getStringExtra("appwidget.factory.intent.extra.task.postpone");

                    // The postpone extra holds the task as JSON; an empty or missing string skips
                    // the postpone but still runs the EMUI refresh below.
                    if(!TextUtils.isEmpty(taskJson)) {

                        BaseItem baseItem = Util.getGson().fromJson(taskJson, BaseItem.class);

                        // Only an item that parses to a Task is postponed, by the postpone time
                        // set in the app's task settings.
                        if(baseItem instanceof Task) {
                            Util.postponeTask(context, baseItem, Settings.Tasks.getTasksPostponeTime(context), false);
                        }
                    }

                    if(deviceHasEmuiRom) {
                        // Unlike the status change, this refresh passes false for the loading
                        // version too.
                        updateAllWidgets(context, false, false);
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.item.id")) {
                    String query = intent.getStringExtra("appwidget.factory.intent.extra.item.id");

                    if (query != null) {
                        // View type defaults to 0 and both times default to -1 when their extras
                        // are missing; these values are passed unchanged to build the detail-view
                        // intent.
                        int viewType = intent.getIntExtra("appwidget.factory.intent.extra.item.type", 0);
                        long beginTime = intent.getLongExtra("appwidget.factory.intent.extra.item.begin.time", -1L);
                        long endTime = intent.getLongExtra("appwidget.factory.intent.extra.item.end.time", -1L);
                        Intent launchIntent = IntentUtil.getIntentDetailView(viewType, query, beginTime, endTime);
                        context.startActivity(launchIntent);
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.viewpager.position")) {
                    // A position of -1, the default when the value cannot be read, means no screen
                    // is opened.
                    int position = intent.getIntExtra("appwidget.factory.intent.extra.viewpager.position", -1);

                    long time = intent.getLongExtra("appwidget.factory.intent.extra.item.begin.time", -1L);

                    // Only positive times are adjusted, and only in zones behind UTC. Subtracting
                    // the negative offset moves the time forward: at UTC-5 the offset is
                    // -18,000,000 ms, so the time grows by five hours. Zones ahead of UTC keep the
                    // time unchanged.
                    if(time > 0L) {
                        long offset = TimeZone.getDefault().getOffset(time);
                        if(offset < 0L) {
                            time = time - offset;
                        }
                    }

                    if(position != -1) {
                        Intent launchIntent = IntentUtil.getIntentAppView(position, time);
                        context.startActivity(launchIntent);
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.birthday.contact.info")) {

                    if (context != null) {
                        String uriString = intent.getStringExtra("appwidget.factory.intent.extra.birthday.contact.info");

                        if (uriString != null) {
                            Uri uri = Uri.parse(uriString);
                            ContactsContract.QuickContact.showQuickContact(context, intent.getSourceBounds(), uri, 1, null);
                        }
                    }

                } else if (intent.hasExtra("appwidget.factory.intent.extra.item.edit.type")) {
                    // The fallback edit type is used only if the extra exists but cannot be read
                    // as an int.
                    int editType = intent.getIntExtra("appwidget.factory.intent.extra.item.edit.type", 12399712);

                    long time = intent.getLongExtra("appwidget.factory.intent.extra.item.begin.time", -1L);

                    boolean showAllTasklists = false;

                    // The same timezone step as the view-pager case runs first, then
                    // MainActivity.addHoursToCalendar adjusts the result. A missing or
                    // non-positive time is passed on as -1 without either step.
                    if(time > 0L) {
                        long offset = TimeZone.getDefault().getOffset(time);
                        if(offset < 0L) {
                            time = time - offset;
                        }
                        time = MainActivity.addHoursToCalendar(context, time, false);
                    }

                    // task edit type
                    if(editType == 34672342) {
                        // Only the edit type checked above reads the show-all-tasklists extra;
                        // every other edit type keeps false.
                        showAllTasklists = intent.getBooleanExtra("extra_show_all_tasklists", false);
                    }

                    Intent launchIntent = IntentUtil.getIntentEditViewAndCloseMain(context,
                            editType, null, time, showAllTasklists, null);
                    context.startActivity(launchIntent);

                } else if (intent.hasExtra("appwidget.factory.intent.extra.numbers.to.call")) {
                    String[] numbers = intent.getStringArrayExtra("appwidget.factory.intent.extra.numbers.to.call");

                    if (numbers != null) {
                        // One number dials directly. Several open a chooser dialog in a new task
                        // that clears activities above it. An empty array does nothing.
                        if (numbers.length == 1) {
                            context.startActivity(IntentUtil.getIntentCall(numbers[0]));
                        } else if (numbers.length > 1) {
                            Bundle args = PhoneEmailCallDialogFragment.createBundle(R.string.dial_number, numbers);
                            Intent phoneDialogIntent = DialogActivity.getIntent(context, PhoneEmailCallDialogFragment.class, args);
                            phoneDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            phoneDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(phoneDialogIntent);
                        }
                    }

                } else if (intent.hasExtra("appwidget.factory.intent.extra.emails.to.wrote.to")) {
                    String[] emailAddresses = intent.getStringArrayExtra("appwidget.factory.intent.extra.emails.to.wrote.to");

                    if (emailAddresses != null) {
                        // Same rule as the phone numbers: one address opens the mail intent
                        // directly, several open the chooser dialog, and an empty array does
                        // nothing.
                        if (emailAddresses.length == 1) {
                            context.startActivity(IntentUtil.getIntentEmail(emailAddresses[0]));
                        } else if (emailAddresses.length > 1) {
                            Bundle args = PhoneEmailCallDialogFragment.createBundle(R.string.send_email, emailAddresses);
                            Intent emailDialogIntent = DialogActivity.getIntent(context, PhoneEmailCallDialogFragment.class, args);
                            emailDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            emailDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(emailDialogIntent);
                        }
                    }
                }
                break;

            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:

                if (context != null) {

                    // On EMUI devices the background worker is scheduled on every update
                    // broadcast; a scheduling failure is only logged. While the screen is off the
                    // method then returns, so no flags are written and no widget is redrawn.
                    if (EventUtil.deviceHasEmuiRom()) {
                        try {
                            HuaweiUpdateWorker.scheduleWork(context, true);
                        } catch (IllegalStateException e) {
                            LogUtil.logException(e);
                        }

                        PowerManager powerManager =
                                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (powerManager != null && !powerManager.isInteractive()) { // skip while the screen is off
                            return;
                        }
                    }

                    // only effective for AgendaWidget
                    boolean makeFullListRefresh = intent.getBooleanExtra("appwidget.intent.update.appwidget.full.listview.refresh", false);

                    // Both flags default to false, so a plain system update broadcast clears any
                    // stored loading and full-refresh flags for the widgets it names.
                    boolean showLoadingVersion = intent.getBooleanExtra("appwidget.intent.update.appwidget.show.loading.version", false);

                    AppWidgetManager appWidgetManager =
                            AppWidgetManager.getInstance(context.getApplicationContext());

                    final boolean deviceHasEmuiRom = EventUtil.deviceHasEmuiRom();


                    if (appWidgetIds != null) {
                        for (int appWidgetId : appWidgetIds) {

                            // Only on this given-ids path can the stored calendar date be dropped;
                            // the all-ids path below never removes it.
                            if (intent.hasExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences") &&
                                    intent.getBooleanExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences", false)) {
                                SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
                            }

                            // The full list refresh flag is written only on EMUI devices, and
                            // onUpdate reads it back only for agenda widgets on those devices.
                            if (deviceHasEmuiRom) {
                                if (makeFullListRefresh) {
                                    SettingsHelper.Widget.setWidgetFullListRefresh(context, appWidgetId, true);
                                } else {
                                    SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetId);
                                }
                            }

                            if (showLoadingVersion) {
                                SettingsHelper.Widget.setWidgetShowLoadingVersion(context, appWidgetId, true);
                            } else {
                                SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetId);
                            }
                        }

                        // Normal execution with given ids
                        onUpdate(context, appWidgetManager, appWidgetIds);

                    } else {
                        // Get all ids and make full update on all Widgets, no existing ids given

                        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, mWidgetProviderClass));
                        // The system gives no ids here, so every widget of this provider class
                        // gets the same flag changes before the redraw.
                        if (appWidgetIds != null) {
                            for (int appWidgetId : appWidgetIds) {

                                if (deviceHasEmuiRom) {
                                    if (makeFullListRefresh) {
                                        SettingsHelper.Widget.setWidgetFullListRefresh(context, appWidgetId, true);
                                    } else {
                                        SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetId);
                                    }
                                }

                                if (showLoadingVersion) {
                                    SettingsHelper.Widget.setWidgetShowLoadingVersion(context, appWidgetId, true);
                                } else {
                                    SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetId);
                                }
                            }

                            onUpdate(context, appWidgetManager, appWidgetIds);
                        }
                    }
                }
                break;
            default:
                // Other actions, such as deletion and option changes, go to the framework handler,
                // which calls onDeleted or onAppWidgetOptionsChanged.
                super.onReceive(context, intent);
                break;
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // After a resize or other option change, the stored date is dropped and the widget is
        // redrawn at its default date with both the full list refresh and loading version
        // requested. A widget with no saved configuration is left untouched.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(context, appWidgetId);
        if(properties != null) {
            SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
            callWidgetUpdate(context, appWidgetManager, appWidgetId, -666999666L, properties.getWidgetType(), false, false, true, true);
        }
    }

    /**
     * Redraws one widget by sending an update broadcast to the given provider class with the full
     * list refresh and loading version both set. It then tells the widget's list view that its
     * data changed. A null context does nothing.
     */
    public static void updateWidget(Context context, int appWidgetId, Class<?> widgetClass) {
        if (context != null) {
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context.getApplicationContext());

            Intent intent = new Intent(context, widgetClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] widgetIds = new int[]{appWidgetId};
            intent.putExtra("appwidget.intent.update.appwidget.ids", widgetIds);
            intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", true); // refresh always full list on this case
            intent.putExtra("appwidget.intent.update.appwidget.show.loading.version", true); // show loading version when refresh always on this case
            context.sendBroadcast(intent);

            // update internal collection factory
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.appwidget_layout_list);
        }
    }

    /**
     * Refreshes every widget of all three providers. On EMUI devices nothing runs while the screen
     * is off. The full list refresh request reaches only the agenda provider; the loading version
     * flag goes to all three.
     */
    public static void updateAllWidgets(Context context, boolean makeFullListRefresh, boolean showLoadingVersion) {
        if (context != null) {

            if(EventUtil.deviceHasEmuiRom()) {
                PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null && !powerManager.isInteractive()) { // skip while the screen is off
                    return;
                }
            }

            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context.getApplicationContext());

            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProvider.class, false, showLoadingVersion); // make no full list refresh for Month Widget
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderAgenda.class, makeFullListRefresh, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderWeek.class, false, showLoadingVersion); // make no full list refresh for Week Widget
        }
    }

    /**
     * Providers with no placed widgets are skipped entirely. Otherwise the list views are told
     * their data changed and one update broadcast carries all of the provider's ids, so onReceive
     * writes the flags for each id before redrawing.
     */
    public static void updateAllWidgetsOfProvider(Context context, AppWidgetManager appWidgetManager,
                                                  Class<?> provider, boolean makeFullListRefresh, boolean showLoadingVersion) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_layout_list);
            Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", makeFullListRefresh);
            intent.putExtra("appwidget.intent.update.appwidget.show.loading.version", showLoadingVersion);
            intent.putExtra("appwidget.intent.update.appwidget.ids", appWidgetIds);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Only agenda widgets count here; month and week widgets are not checked. A null context
     * returns false.
     */
    public static boolean hasListWidgets(Context context) {
        if (context != null) {
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context.getApplicationContext());

            return hasWidgetOfProvider(context, appWidgetManager, WidgetProviderAgenda.class);
        }
        return false;
    }

    private static boolean hasWidgetOfProvider(Context context, AppWidgetManager appWidgetManager,
                                               Class<?> provider) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));

        return (appWidgetIds != null && appWidgetIds.length > 0);
    }

    /**
     * Routes a redraw to the update handler kept for this widget id and type. Each handler
     * receives only the arguments it takes: month ignores the expand and full-refresh flags, week
     * ignores full refresh, and agenda uses only the full-refresh flag, ignoring the timestamp. A
     * null context returns before the type is checked; a type outside the three throws
     * IllegalArgumentException.
     */
    private static void callWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                         long timestamp, WidgetType widgetType, boolean isAllDayAreaExpanded,
                                         boolean isTimeLineExpanded, boolean fullListRefresh, boolean showLoadingVersion) {

        if (context == null) {
            return;
        }

        AppWidgetManager widgetManager = appWidgetManager;

        if(widgetManager == null) {
            widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        }

        switch (widgetType) {
            case MONTH:
                WidgetUpdateHandlerMonth.getInstance(appWidgetId).addUpdateWidgetCall(context, widgetManager, timestamp, showLoadingVersion);
                break;

            case WEEK:
                WidgetUpdateHandlerWeek.getInstance(appWidgetId).addUpdateWidgetCall(context, widgetManager, timestamp, isAllDayAreaExpanded, isTimeLineExpanded, showLoadingVersion);
                break;

            case AGENDA:
                WidgetUpdateHandlerAgendaTask.getInstance(appWidgetId).addUpdateWidgetCall(context, widgetManager, fullListRefresh);
                break;

            default:
                throw new IllegalArgumentException("Illegal WidgetType");
        }
    }

    /**
     * Reads the widget type as an enum ordinal. A missing extra or an ordinal outside the enum's
     * range yields WEEK, so an ordinal of 99 redraws as a week widget.
     */
    private static WidgetType getWidgetTypeExtra(Intent intent) {
        int ordinal = intent.getIntExtra("appwidget.factory.intent.extra.widget.type.ordinal", WidgetType.WEEK.ordinal());
        WidgetType[] types = WidgetType.values();
        return (ordinal >= 0 && ordinal < types.length) ? types[ordinal] : WidgetType.WEEK;
    }

    /**
     * Passes the ids still registered for this provider class, together with the widget type, to
     * the settings helper, which removes saved preferences of that type for widgets no longer
     * placed.
     */
    protected void deleteWidgetZombies(Context context, WidgetType widgetType) {
        if (context != null) {

            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context.getApplicationContext());

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    mWidgetProviderClass));

            SettingsHelper.Widget.removeDeadWidgetPreferences(context, appWidgetIds, widgetType);
        }
    }

    /**
     * Replaces the widget with the error layout and makes the message clickable to open that
     * widget's configuration screen.
     */
    protected void getDefaultErrorWidget(AppWidgetManager appWidgetManager, Context context, int widgetId, int requestCode, String errorMessage) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_error);

        // With a null or empty message, the layout's built-in text is kept.
        if(!TextUtils.isEmpty(errorMessage)) {
            views.setTextViewText(R.id.appwidget_layout_text_error, errorMessage);
        }

        Intent intent = IntentUtil.getIntentWidgetConfig(context, widgetId);
        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent already registered under the
        // same request code, so repeated error draws for one widget reuse a single entry.
        // FLAG_IMMUTABLE stops other apps from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode + 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent
                .FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.appwidget_layout_text_error, pendingIntent);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

}
