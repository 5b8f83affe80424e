package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Both opt-ins read true until the user stores false, so with no stored choice the getters report
 * opted in.
 */
public class Settings$Privacy {

    public static boolean getAnalyticsOptIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("analytics_opt_in", true);
    }

    /**
     * apply() is asynchronous; the getter returns the new state at once, while the file is written
     * later.
     */
    public static void setAnalyticsOptIn(Context context, boolean newState) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("analytics_opt_in", newState).apply();
    }

    public static boolean getCrashlyticsOptIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("crashlytics_opt_in", true);
    }

    public static void setCrashlyticsOptIn(Context context, boolean newState) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("crashlytics_opt_in", newState).apply();
    }

}
