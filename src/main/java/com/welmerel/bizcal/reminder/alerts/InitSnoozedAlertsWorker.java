/*
 * Runs snoozed-alert recovery one minute later through WorkManager. It clears stale snooze
 * preferences, re-arms the snoozed alerts, then sets the next main alarm, in that order. The
 * request is unique by class name with KEEP, so enqueuing while one is pending adds nothing.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class InitSnoozedAlertsWorker extends Worker {
    public InitSnoozedAlertsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueWork(Context context) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(InitSnoozedAlertsWorker.class)
                .addTag(InitSnoozedAlertsWorker.class.getName())
                .setInitialDelay(60_000, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                InitSnoozedAlertsWorker.class.getName(), ExistingWorkPolicy.KEEP, workRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AlertUtils.cleanUpSnoozedAlertsPreferences(context);
        AlertUtils.rescheduleSnoozedAlerts(context);
        AlertService.scheduleAlarm(context);

        return Result.success();
    }
}
