package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Month view settings. Int getters return stored values unchecked, and each boolean has its own
 * default.
 */
public class Settings$Month {

    public static int getMonthViewStartWith(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_start_with", 0);
    }

    public static int getMonthViewColorizeTitleBackground(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_colorize_title_background", 1);
    }

    public static int getMonthViewAllDayLines(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_all_day_lines", 2);
    }

    public static boolean getMonthEventsOverMidnight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_events_over_midnight", true);
    }

    public static boolean getMonthShowEventTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_event_time", false);
    }

    /**
     * apply() makes the value visible to getMonthShowEventTime at once and persists it
     * asynchronously, so a process death before the write ends can lose it.
     */
    public static void setMonthShowEventTime(Context context, boolean show) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("month_show_event_time", show).apply();
    }

    /**
     * The key has no 'month_' prefix. Any other reader of 'show_week_numbers' in the shared
     * default file sees the same value.
     */
    public static boolean getShowWeekNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_week_numbers", true);
    }

    /**
     * Saturday and Sunday use separate keys that both default to true, so either day can be hidden
     * alone.
     */
    public static boolean getMonthShowSaturday(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_saturday", true);
    }

    public static boolean getMonthShowSunday(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_sunday", true);
    }

    public static int getMonthViewShowDayNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_show_day_numbers", 0);
    }

    public static boolean getMonthShowEndTimeInPopup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_end_time_in_popup", true);
    }

    public static boolean getMonthShowMapIconInPopup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_map_icon_in_popup", true);
    }

    public static int getMonthTitleInPopup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_title_in_popup", 1);
    }
}
