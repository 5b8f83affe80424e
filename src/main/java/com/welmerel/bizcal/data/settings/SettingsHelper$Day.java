package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Day {
    /**
     * Day view flag, kept apart from the week view key "show_dayslider_weekview". It defaults to
     * hidden.
     */
    public static boolean getShowDaySlider(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dayslider_dayview", false);
    }

    public static void setShowDaySlider(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_dayslider_dayview", value).apply();
    }
}
