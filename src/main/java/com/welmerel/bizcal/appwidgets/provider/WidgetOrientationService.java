/*
 * Tracks orientation changes for widgets. startService schedules WidgetOrientationJobService
 * through JobScheduler when the device and default launcher allow landscape widgets. When this
 * service is started directly, it also redraws every widget on a configuration change.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.welmerel.bizcal.util.LogUtil;

@SuppressWarnings("PMD")
public class WidgetOrientationService extends Service {

    private static boolean mRunning;

    public static void startService(Context context) {
        try {
            if (context != null && WidgetProviderUtil.isLandscapeModePossibleOnThisDeviceWithThisDefaultLauncher(context)) {
                JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
                if (scheduler != null) {
                    // The job id 2000 is fixed, so a repeated call replaces the pending job rather
                    // than adding another; the override deadline makes the job run within 60000 ms
                    // even if it has no other constraint.
                    scheduler.schedule(new JobInfo.Builder(2000,
                            new ComponentName(context, WidgetOrientationJobService.class))
                            .setOverrideDeadline(60000).build());
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mRunning is static and never reset here, so the super call and the flag are set only on
        // the first start in the process.
        if (!mRunning) {
            super.onStartCommand(intent, flags, startId);
            mRunning = true;
        }

        // if we get killed, don't restart
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WidgetProvider.updateAllWidgets(this, true, true);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
