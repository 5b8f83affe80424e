package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$ReminderSnooze {
    /**
     * Both snooze settings default to 0 and use separate keys, read unchecked.
     */
    public static int getSnoozeAll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_all", 0);
    }

    public static int getSnoozeIndividual(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_individual", 0);
    }
}
