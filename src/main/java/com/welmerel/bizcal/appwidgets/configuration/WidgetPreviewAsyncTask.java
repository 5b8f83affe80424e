/*
 * Renders a preview of an app widget off the UI thread and hands the resulting RemoteViews to a
 * listener. doInBackground picks a provider helper for the widget type in the supplied properties,
 * builds the views with it, and stores them in a field that onPostExecute reads on the UI thread.
 * The caller passes exactly two Booleans to execute: the first is echoed back as the result, the
 * second is the stop-scroll flag for the month and week renderers.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtil;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilAgendaTask;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilMonth;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilWeek;

import java.lang.ref.WeakReference;

public class WidgetPreviewAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {

    /**
     * Held weakly so a pending task does not keep the configuration screen alive.
     */
    private final WeakReference<WidgetConfigureActivity> mActivity;
    /**
     * A new helper is built only when this field does not already hold one of the kind the current
     * widget type needs.
     */
    private WidgetProviderUtil mWidgetProviderUtil;
    private final AppWidgetManager mAppWidgetManager;
    private final WidgetProperties mWidgetProperties;
    private final int mAppWidgetId;
    private RemoteViews mRemoteViews;
    private final OnPostExecuteListener mOnPostExecuteListener;

    interface OnPostExecuteListener {
        void onPostExecuteCalled(boolean result, RemoteViews remoteViews);
    }

    WidgetPreviewAsyncTask(WidgetConfigureActivity activity, WidgetProperties widgetProperties, int appWidgetId, OnPostExecuteListener onPostExecuteListener) {
        mActivity = new WeakReference<>(activity);
        mWidgetProperties = widgetProperties;
        mAppWidgetId = appWidgetId;
        mOnPostExecuteListener = onPostExecuteListener;
        // Reads the activity right away, so a live activity is required when the task is
        // constructed.
        mAppWidgetManager = AppWidgetManager.getInstance(mActivity.get().getApplicationContext());
    }

    @Override
    protected Boolean doInBackground(Boolean... values) {
        // Any other argument count skips rendering and reports false, leaving mRemoteViews
        // unchanged, which is null on a first run.
        if (values != null && values.length == 2) {
            boolean stopScroll = values[1];
            // A type not listed here renders nothing but still returns the first argument.
            switch (mWidgetProperties.getWidgetType()) {
                case MONTH:
                    if (!(mWidgetProviderUtil instanceof WidgetProviderUtilMonth)) {
                        mWidgetProviderUtil = new WidgetProviderUtilMonth(mActivity.get(), mAppWidgetId, 0, -666999666L, true);
                    }
                    mRemoteViews = ((WidgetProviderUtilMonth) mWidgetProviderUtil).updateMonthWidget(mAppWidgetManager, mWidgetProperties, stopScroll, true, 0, 0, false);
                    break;
                case WEEK:
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilWeek)) {
                        mWidgetProviderUtil = new WidgetProviderUtilWeek(mActivity.get(), mAppWidgetId, 0, -666999666L, true, false, false);
                    }
                    mRemoteViews = ((WidgetProviderUtilWeek) mWidgetProviderUtil).updateWeekWidget(mAppWidgetManager, mWidgetProperties, stopScroll, true, 0, 0, false);
                    break;
                case AGENDA:
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilAgendaTask)) {
                        mWidgetProviderUtil = new WidgetProviderUtilAgendaTask(mActivity.get(), mAppWidgetId, 0, true);
                    }
                    mRemoteViews = ((WidgetProviderUtilAgendaTask) mWidgetProviderUtil).updateAgendaTaskWidget(mAppWidgetManager, mWidgetProperties, true);
                    break;
            }
            // The first argument is passed through untouched to onPostExecute as the result.
            return values[0];
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener is optional; without one the rendered views are simply dropped.
        if (mOnPostExecuteListener != null) {
            mOnPostExecuteListener.onPostExecuteCalled(result, mRemoteViews);
        }
    }
}
