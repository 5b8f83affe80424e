/*
 * Schedules itself as a single unique periodic job named after this class, and each run refreshes
 * the widgets and the reminder alarms and notifications. The period is 16 minutes while any list
 * widget exists and 60 minutes otherwise. With keep set, an already scheduled job is left
 * unchanged; without it, the job is replaced so that a new interval takes effect.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.reminder.alerts.AlertService;

import java.util.concurrent.TimeUnit;

/**
 * Periodic worker that refreshes all widgets and reschedules reminder alarms and notifications.
 */

@SuppressLint("NewApi")
public class HuaweiUpdateWorker extends Worker {

    public HuaweiUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleWork(Context context, boolean keep) {
        // Without the mandatory permissions the method returns before enqueueing, so any job
        // already scheduled stays in place.
        if (!PermissionGroupHelper.hasMandatoryPermissions(context)) return;

        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .build();

        int interval;
        if (WidgetProvider.hasListWidgets(context)) {
            // WorkManager's minimum periodic interval is 15 minutes
            interval = 16;
        } else {
            interval = 60;
        }

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(HuaweiUpdateWorker.class,
                interval, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(HuaweiUpdateWorker.class.getName(), keep ? ExistingPeriodicWorkPolicy.KEEP : ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        WidgetProvider.updateAllWidgets(ctx, true, false);
        AlertService.scheduleAlarm(ctx);
        AlertService.updateNotifications(ctx);
        // Success is always reported, so a run is never retried, and the next update comes with
        // the following period.
        return ListenableWorker.Result.success();
    }
}
