package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Week {
    /**
     * Week view flag, separate from the day view key "show_dayslider_dayview".
     */
    public static boolean getShowDaySlider(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dayslider_weekview", false);
    }

    public static void setShowDaySlider(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_dayslider_weekview", value).apply();
    }

    public static int getAddTextToTitleDefaultPosition(Context context) {
        // The title position defaults to 1; the description position below defaults to 2.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("add_text_to_title_pos", 1);
    }

    public static void setAddTextToTitleDefaultPosition(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("add_text_to_title_pos", value).apply();
    }

    public static int getAddTextToDescriptionDefaultPosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("add_text_to_description_pos", 2);
    }

    public static void setAddTextToDescriptionDefaultPosition(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("add_text_to_description_pos", value).apply();
    }
}
