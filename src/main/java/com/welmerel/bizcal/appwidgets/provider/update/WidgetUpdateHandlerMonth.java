/*
 * Month variant of the per-widget update handler. When the queued message runs, it redraws the
 * month widget for the calendar time and loading flag recorded by the latest request. Passing the
 * sentinel time lets the base class restore a recently stored time, and passing 0 makes the update
 * subject to the throttle.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilMonth;

public class WidgetUpdateHandlerMonth extends WidgetUpdateHandler {

    private WidgetUpdateHandlerMonth(int appwidgetId) {
        this.mAppwidgetId = appwidgetId;
    }

    /**
     * Reuses the handler stored for this id, or replaces a missing one or one of another widget
     * type with a new month handler.
     */
    public static WidgetUpdateHandlerMonth getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerMonth(appwidgetId));
        }
        else if(!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerMonth)) {
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerMonth(appwidgetId));
        }
        return (WidgetUpdateHandlerMonth) INSTANCE_STASH.get(appwidgetId);
    }
    
    @Override
    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime, boolean showLoadingVersion) {
        super.addUpdateWidgetCall(context, appWidgetManager, calendarTime, showLoadingVersion);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // mCalendarTime may hold the restored stored time rather than the argument of the last
        // request.
        WidgetProviderUtilMonth.createMonthWidget(mAppWidgetManager, mContext, mAppwidgetId, mAppwidgetId*1000, mCalendarTime, false, false, mShowLoadingVersion);
    }
}
