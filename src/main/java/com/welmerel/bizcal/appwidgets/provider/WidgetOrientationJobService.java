/*
 * Redraws every widget whenever the device configuration changes, such as on rotation; it runs as
 * the job that WidgetOrientationService.startService schedules.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.work.Configuration;

@SuppressWarnings("PMD")
public class WidgetOrientationJobService extends JobService {

    public WidgetOrientationJobService() {
        new Configuration.Builder().setJobSchedulerJobIdRange(2000, 3000);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        WidgetProvider.updateAllWidgets(this, true, true);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning true tells the scheduler the job is still running, so the service stays bound
        // while the job lasts.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

}
