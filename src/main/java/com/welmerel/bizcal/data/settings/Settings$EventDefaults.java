package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Reminder defaults differ per getter and are returned as-is while a key is absent: -1 for events
 * and tasks, -11111 for all-day events and -1441 for birthdays.
 */
public class Settings$EventDefaults {
    public static int getStandardReminderTimeEvents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_events", -1);
    }

    public static int getStandardReminderTimeEventsAllDay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_events_all_day", -11111);
    }

    /**
     * Read with getLong, so the key must be written with putLong; an int stored here throws
     * ClassCastException. Returns -1 while unset.
     */
    public static long getStandardCalendar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("standard_calendar", -1L);
    }

    public static int getStandardEventTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_event_time", 60);
    }

    public static int getStandardShowMeAs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_show_me_as", 0);
    }

    public static int getStandardPrivacy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_privacy", 0);
    }

    public static int getStandardReminderTimeTasks(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_tasks", -1);
    }

    public static int getStandardReminderTimeBirthdays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_birthdays", -1441);
    }
}
