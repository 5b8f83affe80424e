/*
 * Coalesces widget redraw requests into one pending Handler message per app widget id, whose what
 * is that id, so a new request replaces any queued one. Subclasses keep one instance per id in a
 * shared map, store their extra flags, and then call the base request method. They redraw in
 * handleMessage using the fields that method set. When the sentinel default time is passed, a
 * recently stored calendar time is restored, and default or zero requests run at least one second
 * after the last executed message.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welmerel.bizcal.data.settings.SettingsHelper;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

abstract class WidgetUpdateHandler extends Handler {

    /**
     * Shared by all subclasses and keyed by widget id, so each id holds at most one handler, of
     * whichever subtype asked last.
     */
    static final ConcurrentHashMap<Integer, WidgetUpdateHandler> INSTANCE_STASH = new ConcurrentHashMap<>();

    Context mContext;
    AppWidgetManager mAppWidgetManager;
    int mAppwidgetId;
    long mCalendarTime;
    boolean mShowLoadingVersion;
    /**
     * Set when a message runs; it starts at 0, so the first throttled request is sent at once.
     */
    private long mLastTimeMessageExecuted;

    void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime, boolean showLoadingVersion) {

        // set context
        this.mContext = context;

        // set AppWidgetManager
        this.mAppWidgetManager = appWidgetManager;
        this.mCalendarTime = calendarTime;
        this.mShowLoadingVersion = showLoadingVersion;

        long currentTime = System.currentTimeMillis();
        // clear old call
        if (hasMessages(mAppwidgetId)) {
            removeMessages(mAppwidgetId);
        }

        // calendarTime: -666999666 marks the default, so a stored calendar time may be used
        if(calendarTime == -666999666L) {
            // prefs[0] is when the time was stored and prefs[1] is the stored calendar time.
            long[] prefs = SettingsHelper.Widget.getWidgetCalendarTime(context, mAppwidgetId);
            long calTimeLastUpdateInMillis = prefs[0];
            long calendarTimeTemp = prefs[1];
            long curTime = Calendar.getInstance().getTimeInMillis();
            if(calendarTimeTemp != -666999666L) {
                // A stored time older than 1,800,000 ms (30 minutes) is deleted, and the field
                // keeps the sentinel value.
                if(calTimeLastUpdateInMillis < curTime - 1800000L) {
                    // too old > delete from Pref
                    SettingsHelper.Widget.removeWidgetCalendarTime(context, mAppwidgetId);
                }
                else {
                    this.mCalendarTime = calendarTimeTemp;
                }
            }
        }

        Message message = obtainMessage();
        message.what = mAppwidgetId;

        // Tests the argument rather than mCalendarTime, so a restored time is still throttled. For
        // example, if the last run was 400 ms ago, the delay is 1000 - 400 = 600 ms. Explicit
        // times are sent at once.
        if(calendarTime == -666999666L || calendarTime == 0) {
            if((currentTime - mLastTimeMessageExecuted) <= 1000) {
                sendMessageDelayed(message, 1000 - (currentTime - mLastTimeMessageExecuted));
            }
            else {
                sendMessage(message);
            }
        }
        else {
            sendMessage(message);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Subclasses call this first so the throttle measures from the actual run time.
        mLastTimeMessageExecuted = System.currentTimeMillis();
    }
}
