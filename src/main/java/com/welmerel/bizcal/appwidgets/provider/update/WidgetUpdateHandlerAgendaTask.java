/*
 * Agenda and task variant of the per-widget update handler. It remembers whether the list view
 * needs a full refresh and rebuilds the agenda widget with that flag when the queued message runs.
 * Its requests always pass calendar time 0 and no loading version, so they are subject to the base
 * one-second throttle.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilAgendaTask;

public class WidgetUpdateHandlerAgendaTask extends WidgetUpdateHandler {

    private boolean mFullListViewRefresh;

    /**
     * Private so instances come only from getInstance, which keys them by widget id.
     */
    private WidgetUpdateHandlerAgendaTask(int appwidgetId) {
        this.mAppwidgetId = appwidgetId;
    }

    /**
     * Reuses the handler stored for this id; if there is none, or it belongs to another widget
     * type, a new agenda handler replaces it.
     */
    public static WidgetUpdateHandlerAgendaTask getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerAgendaTask(appwidgetId));
        }
        else if(!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerAgendaTask)) {
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerAgendaTask(appwidgetId));
        }
        return (WidgetUpdateHandlerAgendaTask) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, boolean fullListViewRefresh) {
        // Stored before the base call, which queues the message that reads this flag.
        this.mFullListViewRefresh = fullListViewRefresh;
        super.addUpdateWidgetCall(context, appWidgetManager, 0L, false);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The fourth argument is the id times 1000, so id 7 gives 7000.
        WidgetProviderUtilAgendaTask.createAgendaTaskWidget(mAppWidgetManager, mContext, mAppwidgetId, mAppwidgetId*1000, false, mFullListViewRefresh);
    }
}
