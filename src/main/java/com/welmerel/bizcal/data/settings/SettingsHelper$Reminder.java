package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Reminder {
    public static long getLastTimeSnoozedAlertsCleared(Context context) {
        // 0 means the snoozed alerts were never cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("snoozed_alerts_cleared", 0);
    }

    public static void setLastTimeSnoozedAlertsCleared(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("snoozed_alerts_cleared", value).apply();
    }

    public static int getLastOpenedSnoozeTab(Context context) {
        // Tab index 0 is used when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_snooze_tab", 0);
    }

    public static void setLastOpenedSnoozeTab(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_snooze_tab", value).apply();
    }

    /**
     * The parameter order is (hash, context), the reverse of the other setters here.
     */
    public static void setLastAlertsHashCode(int lastAlertsHashCode, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_alerts_hashcode", lastAlertsHashCode).apply();
    }

    public static int getLastAlertsHashCode(Context context) {
        // -1 is returned when no hash is stored, so a stored hash of -1 reads the same as none.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_alerts_hashcode", -1);
    }
}
