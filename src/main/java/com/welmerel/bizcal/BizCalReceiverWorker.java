/*
 * Defers a received broadcast action to background work, then refreshes widgets when that work
 * runs. scheduleWork stores the action string under one input key, and doWork reads it back and
 * hands it to performActions. Every job shares one unique work name with APPEND_OR_REPLACE, so a
 * burst of broadcasts produces a chain of jobs that run one after another, not in parallel.
 */
package com.welmerel.bizcal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.appwidgets.provider.HuaweiUpdateWorker;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;

public class BizCalReceiverWorker extends Worker {

    public static void scheduleWork(Context context, String action) {

        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> workBuilder = new OneTimeWorkRequest.Builder(BizCalReceiverWorker.class);

        Data calData = new Data.Builder()
                .putString("extra_biz_cal_receiver_action", action)
                .build();

        workBuilder.addTag(BizCalReceiverWorker.class.getName());
        workBuilder.setInputData(calData);

        try {
            // APPEND_OR_REPLACE queues this job after any pending job of the same name, and starts
            // a fresh chain if the earlier one failed or was cancelled. An IllegalStateException
            // from WorkManager.getInstance, such as when WorkManager is not initialized, is only
            // logged, so that broadcast is lost.
            WorkManager.getInstance(context).enqueueUniqueWork(BizCalReceiverWorker.class.getName(), ExistingWorkPolicy.APPEND_OR_REPLACE, workBuilder.build());
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }


    public BizCalReceiverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String action = input.getString("extra_biz_cal_receiver_action");

        // A job without an action still reports success, so WorkManager never retries it.
        if (action == null) {
            return Result.success();
        }

        // Every path returns success, so a failed refresh is not rescheduled by WorkManager.
        performActions(getApplicationContext(), action);

        return Result.success();
    }

    private static void performActions(Context context, String action) {
        // Boot is not in this list and is handled separately below. Any action not named anywhere
        // in this method does nothing.
        switch (action) {
            case "com.welmerel.bizcal.SETTINGS_CHANGED":
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_USER_PRESENT:
            case Intent.ACTION_DATE_CHANGED:
            case "com.welmerel.bizcal.TASK_PROVIDER_CHANGED":
                WidgetProvider.updateAllWidgets(context, false, false);
                break;
        }

        // On boot, updateAllWidgets gets true as its third argument, unlike the other actions,
        // unless an EMUI device hands the update to HuaweiUpdateWorker instead.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // on EMUI roms the widget update after boot is delegated to HuaweiUpdateWorker
            if (EventUtil.deviceHasEmuiRom()) {
                try {
                    HuaweiUpdateWorker.scheduleWork(context, false);
                } catch (IllegalStateException e) {
                    LogUtil.logException(e);
                }
            } else {
                WidgetProvider.updateAllWidgets(context, false, true);
            }
        }
    }
}
