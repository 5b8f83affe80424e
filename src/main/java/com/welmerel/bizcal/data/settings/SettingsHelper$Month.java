package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Month {
    /**
     * Both defaults are null, so the getters return null until a color list is stored for that
     * theme family.
     */
    public static final String DEF_LIGHT_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED = null;
    public static final String DEF_DARK_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED = null;

    public static boolean getShowWeekSlider(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_weekslider_monthview", false);
    }

    public static void setShowWeekSlider(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_weekslider_monthview", value).apply();
    }

    public static int getNumberOfWeeksInMonth(Context context) {
        // Six week rows are used when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("number_of_weeks_in_month", 6);
    }

    public static void setNumberOfWeeksInMonth(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_weeks_in_month", value).apply();
    }

    public static String getLightThemesColorizeDaysCustomColorsLastUsed(Context context) {
        // Light and dark themes keep separate last-used lists under separate keys.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("light_themes_colorize_days_custom_colors_last_used", DEF_LIGHT_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED);
    }

    public static void setLightThemesColorizeDaysCustomColorsLastUsed(Context context, String colors) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("light_themes_colorize_days_custom_colors_last_used", colors).apply();
    }

    public static String getDarkThemesColorizeDaysCustomColorsLastUsed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dark_themes_colorize_days_custom_colors_last_used", DEF_DARK_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED);
    }

    public static void setDarkThemesColorizeDaysCustomColorsLastUsed(Context context, String colors) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dark_themes_colorize_days_custom_colors_last_used", colors).apply();
    }

    public static boolean getShowColorizedDays(Context context) {
        // Read-only here. Colorized days show unless the key holds false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colorize_days_show", true);
    }
}
