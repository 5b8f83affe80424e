package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$Week {
    public static int getWeekViewStartupDays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_startup_days", 7);
    }

    public static int getWeekViewStartsAt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_starts_at", 1);
    }

    public static int getWeekViewAllDayLines(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_all_day_lines", 2);
    }

    public static int getWeekViewOverlappingEvents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_overlapping_events", 0);
    }

    public static boolean getWeekDirectEditing(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_direct_editing", true);
    }

    public static boolean getWeekShowEventTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_show_event_time", true);
    }

    public static boolean getWeekIndicateStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_indicate_status", false);
    }

    public static boolean getWeekOutOfSightEvents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_out_of_sight_events", true);
    }

    public static boolean getWeekShowWeekNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_show_week_numbers", true);
    }

    public static int getWeekLongPress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_long_press", 0);
    }

    public static int getWeekDragAndDropInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_drag_and_drop_interval", 0);
    }

    public static boolean getWeekCopyIncludesAttendees(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_copy_includes_attendees", true);
    }

    public static boolean getWeekActivateCombineEvents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_activate_combine_events", false);
    }

    public static boolean getWeekActivateDetachInstance(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_activate_detach_instance", false);
    }
}
