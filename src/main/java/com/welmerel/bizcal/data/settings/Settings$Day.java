package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Day view toggles. All three read true until false is stored, so a missing key counts as enabled.
 */
public class Settings$Day {
    public static boolean getDayShowTasks(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_tasks", true);
    }

    public static boolean getDayShowBirthdays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_birthdays", true);
    }

    public static boolean getDayKeyboardShortcuts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_keyboard_shortcuts", true);
    }
}
