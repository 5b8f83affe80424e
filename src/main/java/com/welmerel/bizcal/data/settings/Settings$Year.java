package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$Year {
    public static int getYearViewColorBasedOnEventLength(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_color_based_on_event_length", 0);
    }

    public static int getYearViewAlldayEventsMinutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_allday_events_minutes", 0);
    }

    public static int getYearViewTaskMinutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_task_minutes", 0);
    }

    public static int getYearViewHeatMapTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_heat_map_theme", 2);
    }

    public static boolean getYearViewShowWeekNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("year_view_show_week_numbers", true);
    }

    public static boolean getYearViewOnlyShowUpcomingMonths(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("year_view_only_show_upcoming_months", false);
    }
}
