package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Eventdefaults {
    /**
     * Null means no colors have been recorded yet, and callers of getEventColorsLastUsed must
     * handle it.
     */
    public static final String DEF_EVENT_COLORS_LAST_USED = null;

    public static long getLastUsedCalendarId(Context context) {
        // -1 is returned while no calendar has been remembered.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_used_calendar_id", -1);
    }

    public static void setLastUsedCalendarId(Context context, long calendarId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_used_calendar_id", calendarId).apply();
    }

    public static int getTitleHistorySort(Context context) {
        // Title, location and attendee history sorts all default to 1 when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("title_history_sort", 1);
    }

    public static void setTitleHistorySort(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("title_history_sort", value).apply();
    }

    public static int getLocationHistorySort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_history_sort", 1);
    }

    public static void setLocationHistorySort(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_history_sort", value).apply();
    }

    public static int getAttendeeHistorySort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("attendee_history_sort", 1);
    }

    public static void setAttendeeHistorySort(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("attendee_history_sort", value).apply();
    }

    public static boolean getWarnEventInPast(Context context) {
        // The warning stays on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("warn_event_in_past", true);
    }

    /**
     * Writes the same key that getWarnEventInPast reads.
     */
    public static void setWarnEventInPAst(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("warn_event_in_past", value).apply();
    }

    public static int getTimePickerStyle(Context context) {
        // Defaults to style 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("time_picker_style", 0);
    }

    public static void setTimePickerStyle(Context context, int style) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("time_picker_style", style).apply();
    }

    public static String getEventColorsLastUsed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("event_colors_last_used", DEF_EVENT_COLORS_LAST_USED);
    }

    public static void setEventColorsLastUsed(Context context, String colors) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("event_colors_last_used", colors).apply();
    }
}
