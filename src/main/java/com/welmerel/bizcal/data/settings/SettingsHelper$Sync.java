package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Sync {
    /**
     * The id is stored as given. Passing null to putString removes the entry.
     */
    public static void setGcmId(Context context, String gcmId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sync_welmerel_gcm_id", gcmId).apply();
    }

    public static long getManualTaskSyncTimestamp(Context context) {
        // 0 means no manual task sync has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("manual_task_sync_timestamp", 0L);
    }

    public static void setManualTaskSyncTimestamp(Context context, long manualTaskSyncTimestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("manual_task_sync_timestamp", manualTaskSyncTimestamp).apply();
    }
}
