/*
 * Week variant of the per-widget update handler. It records whether the all-day and time-line
 * sections are expanded, then queues a redraw through the base class. The message redraws the week
 * widget with these flags plus the calendar time and loading flag the base stored. One handler per
 * widget id lives in the shared map, and it replaces a handler of another type.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilWeek;

public class WidgetUpdateHandlerWeek extends WidgetUpdateHandler {

    /**
     * Both flags hold the values from the latest request and are read when the message runs, not
     * when it was queued.
     */
    private boolean mShowAllDayExpanded;
    private boolean mShowTimeLineExpanded;

    private WidgetUpdateHandlerWeek(int appwidgetId) {
        this.mAppwidgetId = appwidgetId;
    }

    /**
     * Reuses the handler stored for this id, or creates a week handler when none exists or the
     * stored one is another type.
     */
    public static WidgetUpdateHandlerWeek getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerWeek(appwidgetId));
        }
        else if(!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerWeek)) {
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerWeek(appwidgetId));
        }
        return (WidgetUpdateHandlerWeek) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime, boolean showAllDayExpanded,
                                    boolean showTimeLineExpanded, boolean showLoadingVersion) {

        // Set before the base call, because that call may queue the message that reads them.
        this.mShowAllDayExpanded = showAllDayExpanded;
        this.mShowTimeLineExpanded = showTimeLineExpanded;

        super.addUpdateWidgetCall(context, appWidgetManager, calendarTime, showLoadingVersion);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // As in the other handlers, the fourth argument is the widget id times 1000, and the
        // calendar time may be a restored stored value.
        WidgetProviderUtilWeek.createWeekWidget(mAppWidgetManager, mContext, mAppwidgetId, mAppwidgetId*1000, mCalendarTime, false, false,
                mShowAllDayExpanded, mShowTimeLineExpanded, mShowLoadingVersion);
    }
}
