/*
 * Receives system and app broadcasts and turns the ones that should refresh widgets into queued
 * BizCalReceiverWorker jobs. Broadcasts whose URI comes from a sync-adapter caller are dropped.
 * For the first group of actions, paths that BizCalWorker.uriNeedsAction rejects are dropped as
 * well.
 */
package com.welmerel.bizcal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welmerel.bizcal.data.provider.TasksProviderLogic;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.StoreUtil;

public class BizCalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // updating widgets when some broadcasts are received, but only if we have the mandatory permissions,
        // but if calendar permission is not mandatory, we always schedule the work
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (!PermissionGroupHelper.hasMandatoryPermissions(context)) {
            if (StoreUtil.isCalendarPermissionMandatory()) {
                return;
            }
        }

        Uri uri = intent.getData();
        switch (action) {
            case "com.welmerel.bizcal.SETTINGS_CHANGED":
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_USER_PRESENT:
            case Intent.ACTION_DATE_CHANGED:
            case "com.welmerel.bizcal.TASK_PROVIDER_CHANGED":
                // A URI under a path such as /history ends here. A null URI falls through to
                // scheduling, like the timezone and boot actions.
                if (uri != null && !BizCalWorker.uriNeedsAction(uri)) {
                    break;
                }
                // fall through
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_BOOT_COMPLETED:
                // The sync-adapter check applies to every action that gets this far, including
                // timezone and boot.
                if (uri == null || !TasksProviderLogic.isCallerSyncAdapter(uri)) {
                    BizCalReceiverWorker.scheduleWork(context, action);
                }
                break;
        }
    }
}
