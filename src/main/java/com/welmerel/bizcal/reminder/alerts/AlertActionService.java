package com.welmerel.bizcal.reminder.alerts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives the actions of the reminder notifications: "clear" when a notification is swiped away
 * and "snooze" from its snooze button, each with the covered alerts in "items". The work is done
 * off the main thread by AlertService.handleIntentAction: clear marks the alerts dismissed (event
 * rows in CalendarAlerts, task and birthday alerts in their own tables) and refreshes the
 * notifications; snooze cancels the notifications and reschedules the alerts with the snooze-all
 * time.
 */
public class AlertActionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread() {
            @Override
            public void run() {
                AlertService.handleIntentAction(intent, getApplicationContext());
                // Stops only once the last started command has finished.
                stopSelf(startId);
            }
        }.start();

        // An action that was killed midway is not delivered again.
        return START_NOT_STICKY;
    }
}
