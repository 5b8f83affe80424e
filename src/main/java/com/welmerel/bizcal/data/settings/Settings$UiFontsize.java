package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$UiFontsize {
    public static int getFontMonthText(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_text", 100);
    }

    public static int getFontMonthNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_numbers", 100);
    }

    public static int getFontMonthWeekNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_week_numbers", 100);
    }

    public static int getFontWeekTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_time", 100);
    }

    public static int getFontWeekTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_title", 100);
    }

    public static int getFontWeekLocation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_location", 100);
    }

    public static int getFontAgendaTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_title", 100);
    }

    public static int getFontAgendaExtra(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_extra", 130);
    }

    public static int getFontAgendaHeader(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_header", 100);
    }

    public static int getFontEventDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_date", 100);
    }
}
