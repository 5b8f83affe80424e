package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Watch {
    /**
     * Only written here, and stored as given.
     */
    public static void setSyncSettingsToWatch(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_settings_to_watch", value).apply();
    }
}
