package com.welmerel.bizcal;

import android.app.Application;
import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.sync.DeleteUnusedDataWorker;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.security.ProviderException;

/**
 * main app class
 */
public class BizCalApplication extends Application {

    /**
     * If Flurry setup throws ProviderException, both the analytics and the crash reporting opt-ins
     * are switched off and startup continues with neither enabled. Other exceptions are not caught
     * here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Initialize Flurry
            FlurryUtil.initFlurry(this);
        } catch (ProviderException e) {
            // disable Crashlytics and Analytics
            Settings.Privacy.setAnalyticsOptIn(this, false);
            Settings.Privacy.setCrashlyticsOptIn(this, false);
        }

        // Data of accounts that are gone is deleted. As in BizCalReceiverWorker, a WorkManager
        // that can't be had is only logged.
        try {
            WorkManager.getInstance(this).enqueueUniqueWork(DeleteUnusedDataWorker.class.getName(), ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(DeleteUnusedDataWorker.class).build());
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * @return true if Microsoft calendar and task sync is enabled
     */
    public static boolean isMicrosoftSyncEnabled() {
        return BuildConfig.BC2_MICROSOFT_CALENDAR_AND_TASK_SYNC;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
