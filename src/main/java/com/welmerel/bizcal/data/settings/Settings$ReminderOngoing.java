package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$ReminderOngoing {
    /**
     * The generic key 'is_enabled' lives in the shared default file, so any other use of that key
     * reads and writes this same value.
     */
    public static boolean getIsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_enabled", false);
    }
}
