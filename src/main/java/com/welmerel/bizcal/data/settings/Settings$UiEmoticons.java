package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Four independent flags, all false by default. The calendar-color variants are separate keys from
 * the agenda and task flags, so a variant can be true while its base flag is false.
 */
public class Settings$UiEmoticons {
    public static boolean getEmoticonsAgenda(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_agenda", false);
    }

    public static boolean getEmoticonsAgendaWithCalendarColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_agenda_with_calendar_color", false);
    }

    public static boolean getEmoticonsTasks(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_tasks", false);
    }

    public static boolean getEmoticonsTasksWithCalendarColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_tasks_with_calendar_color", false);
    }
}
