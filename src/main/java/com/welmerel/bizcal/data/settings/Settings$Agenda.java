package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Set;

/**
 * Static readers and writers for agenda settings in the app's default SharedPreferences. Each key
 * must always hold one type, because a getter of another type throws ClassCastException. Defaults
 * apply only while a key is absent and are never written back.
 */
public class Settings$Agenda {

    /**
     * This is null, so getAgendaAlldayIndicator returns null rather than an empty set while
     * nothing is stored.
     */
    public static final Set<String> DEF_AGENDA_ALLDAY_INDICATOR = null;

    public static int getAgendaShowDescription(Context context) {
        // Returns 2 while unset; a stored int is passed through without a range check.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_show_description", 2);
    }

    public static int getAgendaMultiDayEvents(Context context) {
        // Defaults to 3 while unset, with no bounds applied here.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_multi_day_events", 3);
    }

    public static boolean getAgendaEventsOverMidnight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_events_over_midnight", true);
    }

    public static boolean getAgendaShowEmptyDays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_empty_days", false);
    }

    public static boolean getAgendaShowLocation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_location", true);
    }

    public static boolean getAgendaShowMapIcon(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_map_icon", true);
    }

    public static boolean getAgendaShowLinkedContact(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_linked_contact", true);
    }

    public static boolean getAgendaColorizeEventTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_colorize_event_title", false);
    }

    public static boolean getAgendaColorizeDays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_colorize_days", false);
    }

    public static boolean getAgendaShowFullTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_full_title", false);
    }

    public static boolean getAgendaDirectEditing(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_direct_editing", true);
    }

    public static int getAgendaColorBoxLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_color_box_layout", 1);
    }

    public static int getAgendaColorBoxSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_color_box_size", 2);
    }

    /**
     * May return null. The set belongs to SharedPreferences and must not be changed in place; copy
     * it, edit the copy, then save it through setAgendaAlldayIndicator.
     */
    public static Set<String> getAgendaAlldayIndicator(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("agenda_allday_indicator", DEF_AGENDA_ALLDAY_INDICATOR);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * following get sees the new set. Passing null removes the key, and the getter then returns
     * null again.
     */
    public static void setAgendaAlldayIndicator(Context context, Set<String> newIndicators) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("agenda_allday_indicator", newIndicators).apply();
    }

    public static boolean getAgendaShowWeekNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_week_number", true);
    }
}
