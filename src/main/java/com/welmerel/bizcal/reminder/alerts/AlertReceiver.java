/*
 * Receives broadcasts and hands reminder work to background services. Boot completion queues the
 * restoring of snoozed alerts. Reminder or "alarm" broadcasts, or any broadcast when EventUtil
 * reports an EMUI ROM, schedule alerts and refresh notifications on a separate thread.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welmerel.bizcal.util.EventUtil;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        final String action = intent.getAction();

        if (action == null) {
            return;
        }

        // Reschedule snoozed alerts on reboot.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            InitSnoozedAlertsWorker.enqueueWork(context);
        }

        if (action.equals("android.intent.action.EVENT_REMINDER")
                || action.equals("alarm")
                || EventUtil.deviceHasEmuiRom()) {
            // goAsync lets the work outlive onReceive. finish must run at the end, or the
            // broadcast stays open.
            final PendingResult pendingResult = goAsync();
            new Thread() {
                @Override
                public void run() {
                    Context appContext = context.getApplicationContext();
                    AlertService.enqueueWork(appContext, "schedule");
                    AlertService.updateNotifications(appContext);

                    // Only the "alarm" action also cleans up the stored snoozed-alert preferences.
                    if (action.equals("alarm")) {
                        AlertUtils.cleanUpSnoozedAlertsPreferences(appContext);
                    }

                    pendingResult.finish();
                }
            }.start();
        }
    }
}
