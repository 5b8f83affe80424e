/*
 * Builds the RemoteViews for the agenda/task widget. The static entry creates a helper for one
 * widget id, and initWidget fills the shared properties and views. This class then colors the
 * header and list, writes today's date, wires the buttons and the list service, and pushes the
 * result to AppWidgetManager. In preview mode the views are built and returned but not pushed.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Calendar;

@SuppressWarnings("PMD.TooManyMethods")
public class WidgetProviderUtilAgendaTask extends WidgetProviderUtil {

    public WidgetProviderUtilAgendaTask(Context context, int appWidgetId, int widgetType, boolean showPreviewVersion) {
        super(context, appWidgetId, widgetType, showPreviewVersion);
    }


    public static void createAgendaTaskWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int widgetType, boolean showPreviewVersion, boolean withDirtyFix) {
        WidgetProviderUtilAgendaTask widgetProviderUtilAgendaTask = new WidgetProviderUtilAgendaTask(context, appWidgetId, widgetType, showPreviewVersion);
        // The returned views are discarded here; with showPreviewVersion false they are already
        // sent to the manager inside the call.
        widgetProviderUtilAgendaTask.updateAgendaTaskWidget(appWidgetManager, null, withDirtyFix);
    }

    @SuppressWarnings("deprecation")
    public RemoteViews updateAgendaTaskWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, boolean withDirtyFix) {
        initWidget(appWidgetManager, widgetProperties, R.layout.appwidget_layout_agenda_task);

        // Nothing can be drawn without properties and views, so the method returns whatever views
        // exist, possibly null.
        if (mWidgetProperties == null || mViews == null) {
            return mViews;
        }

        // The compact header is used only for a real widget whose reported minimum width is at
        // most the month-label threshold resource; a preview never counts as short.
        boolean shortWidgetWidth = !mShowPreviewVersion && mWidgetOptions != null &&
                mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= mContext.getResources().getInteger(R.integer.appwidget_month_label_month_short_max_width);


        // Set the background color
        mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());
        mViews.setInt(R.id.appwidget_layout_agenda_day, "setTextColor", mWidgetProperties.getColorTextDate());
        mViews.setInt(R.id.appwidget_layout_agenda_weekday, "setTextColor", mWidgetProperties.getColorTextDate());
        mViews.setInt(R.id.appwidget_layout_agenda_month, "setTextColor", mWidgetProperties.getColorTextDate());
        mViews.setInt(R.id.appwidget_layout_divider_padding, "setBackgroundColor", mWidgetProperties.getColorDivider());


        // If the list and today-list colors match, or the today-list color is fully opaque (alpha
        // 255), the whole agenda layout gets the list color, unless a header divider is shown in a
        // translucent color. In every other case the agenda layout is transparent and only the
        // fill-rest area gets the list color.
        if (mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() ||
                Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 255) {
            if (!mWidgetProperties.getHeaderDivider() ||
                    !mWidgetProperties.getHeaderDivider() || Color.alpha(mWidgetProperties.getColorDivider()) == 255) {
                mViews.setInt(R.id.appwidget_agenda_layout, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                mViews.setInt(R.id.appwidget_layout_fillrest, "setBackgroundColor", Color.TRANSPARENT);
            } else {
                mViews.setInt(R.id.appwidget_agenda_layout, "setBackgroundColor", Color.TRANSPARENT);
                mViews.setInt(R.id.appwidget_layout_fillrest, "setBackgroundColor", mWidgetProperties.getColorListBackground());
            }
        } else {
            mViews.setInt(R.id.appwidget_agenda_layout, "setBackgroundColor", Color.TRANSPARENT);
            mViews.setInt(R.id.appwidget_layout_fillrest, "setBackgroundColor", mWidgetProperties.getColorListBackground());
        }

        // Get current date
        Calendar curDate = SharedDateTimeUtil.setToMidnight(Calendar.getInstance());


        String day;
        if (mRightToLeftLayout) {
            day = Util.getLanguageSpecificDigit(curDate.get(Calendar.DAY_OF_MONTH));
        } else {
            day = String.valueOf(curDate.get(Calendar.DAY_OF_MONTH));
        }

        // Single-digit days are zero-padded, so day 7 shows as 07; right-to-left layouts that use
        // Eastern Arabic digits stay unpadded.
        if (day.length() == 1 && (!mRightToLeftLayout || !Util.useEasternArabicDigits())) {
            day = "0" + day;
        }

        // Trailing spaces separate weekday, day and month in the header; narrow widgets get
        // abbreviated names (EEE, MMM) instead of full ones.
        mViews.setTextViewText(R.id.appwidget_layout_agenda_weekday, DateFormat.format(shortWidgetWidth ? "EEE " : "EEEE ", curDate));
        mViews.setTextViewText(R.id.appwidget_layout_agenda_day, day);
        if (shortWidgetWidth) {
            mViews.setTextViewText(R.id.appwidget_layout_agenda_month, DateFormat.format("MMM ", curDate));
        } else {
            mViews.setTextViewText(R.id.appwidget_layout_agenda_month, DateTimeUtil.formatMonth(mContext, curDate) + " ");
        }


        if (mWidgetProperties.isDateShow()) {
            // The date area gets its intent only when it is shown.
            initDateIntent(mWidgetProperties.getDateStarts(), 0, null);
            mViews.setViewVisibility(R.id.appwidget_layout_date, View.VISIBLE);
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_date, View.GONE);
        }


        addButtonNewEventTask(0, 0, false);
        addButtonConfiguration(0);
        addButtonReload(0);


        // The whole header frame is hidden when the date and every button option are turned off,
        // leaving just the list.
        if (!mWidgetProperties.isDateShow() &&
                !mWidgetProperties.isShowEventTaskButton() &&
                !mWidgetProperties.isShowTaskButton() &&
                !mWidgetProperties.isShowConfigurationButton() &&
                !mWidgetProperties.isShowReloadButton()) {
            mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.VISIBLE);
        }


        // Preview views are built without the fill-in and list service intents.
        if (!mShowPreviewVersion) {
            initFillInIntent();
            initWidgetServiceIntent(0, 0, withDirtyFix);
        }
        initEmptyLayout();

        // Only a real widget is pushed to the manager; the list data refresh is requested in both
        // modes, and the built views are returned to the caller.
        if (!mShowPreviewVersion) {
            mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
        }
        mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.appwidget_layout_list);
        return mViews;
    }
}
