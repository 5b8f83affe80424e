/*
 * Watches the calendar and task providers through a WorkManager content-URI trigger. When relevant
 * rows change, it reschedules alerts, refreshes notifications and redraws widgets. Each request is
 * a one-time job, so doWork enqueues a new one on both of its return paths to keep watching.
 * uriNeedsAction is also used by BizCalReceiver, so both ignore changes under the same sub-paths.
 */
package com.welmerel.bizcal;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.reminder.alerts.AlertService;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BizCalWorker extends Worker {

    /**
     * Marks each request so that scheduleWork can cancel all of them at once when asked to
     * override.
     */
    private static final String TAG = BizCalWorker.class.getName();

    public static void scheduleWork(Context context, boolean overrideExistingWork) {
        // Without override, enqueue is not unique, so a second call adds another watching request
        // beside any existing one.
        if (overrideExistingWork) {
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
        }

        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> workBuilder = new OneTimeWorkRequest.Builder(BizCalWorker.class);

        // Changes anywhere below either URI count. The job waits until 1000 ms pass without a new
        // change, but no more than 5000 ms after the first change, so a burst of writes gives a
        // single run.
        workBuilder.setConstraints(new Constraints.Builder()
                .addContentUriTrigger(CalendarContract.CONTENT_URI, true)
                .addContentUriTrigger(TasksContract.CONTENT_URI, true)
                .setTriggerContentUpdateDelay(1000, TimeUnit.MILLISECONDS)
                .setTriggerContentMaxDelay(5000, TimeUnit.MILLISECONDS)
                .build());

        workBuilder.addTag(TAG);

        WorkManager.getInstance(context).enqueue(workBuilder.build());
    }

    public BizCalWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        if (!urisNeedAction(getTriggeredContentUris())) {
            // only paths like history, templates, attachments, etc. changed: re-register the content trigger and skip the update
            BizCalWorker.scheduleWork(getApplicationContext(), false);
            return Result.success();
        }

        List<String> uriAuthorities = getTriggeredContentAuthorities();

        // One matching authority is enough. The break stops the updates from running twice when
        // both providers changed in the same run.
        for (String uriAuthority : uriAuthorities) {
            if (uriAuthority != null) {
                if (uriAuthority.equals(CalendarContract.AUTHORITY) || uriAuthority.equals(TasksContract.AUTHORITY)) {
                    Context context = getApplicationContext();
                    AlertService.scheduleAlarm(context);
                    AlertService.updateNotifications(context);
                    WidgetProvider.updateAllWidgets(context, false, false);
                    break;
                }
            }
        }

        // Re-enqueues last so the next provider change is still seen after the updates have run.
        BizCalWorker.scheduleWork(getApplicationContext(), false);
        return Result.success();
    }

    /**
     * A null or empty list counts as nothing to do, so doWork only re-registers. Null entries in
     * the list are skipped.
     */
    private static boolean urisNeedAction(List<Uri> uris) {
        if (uris == null || uris.size() == 0) {
            return false;
        }

        for (Uri uri : uris) {
            if (uri != null && uriNeedsAction(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null path counts as needing action. The test is a substring match anywhere in the path, so
     * /events/12 gives true and /events/12/history gives false.
     */
    public static boolean uriNeedsAction(Uri uri) {
        return uri.getPath() == null || (uri.getPath() != null && !uri.getPath().contains("/history") && !uri.getPath().contains("/templates")
                && !uri.getPath().contains("/event_attachments") && !uri.getPath().contains("/task_attachments") && !uri.getPath().contains("/collectiongroups")
                && !uri.getPath().contains("/locations"));
    }
}
