package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$Time {

    /**
     * Defaults to 2 while unset. setWeekStartDay stores any int without bounds.
     */
    public static int getWeekStartDay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_start_day", 2);
    }

    public static void setWeekStartDay(Context context, int weekStartDay) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("week_start_day", weekStartDay).apply();
    }

    public static int getWeeknumberFormat(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("weeknumber_format", 0);
    }

    /**
     * Defaults 480 and 1320 are returned as-is; nothing here keeps the start value below the end
     * value.
     */
    public static int getStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_time", 480);
    }

    public static int getEndTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("end_time", 1320);
    }

    public static boolean getUseHomeTimeZone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_home_time_zone", false);
    }

    /**
     * Returns "" while unset, independent of getUseHomeTimeZone, so a true flag does not mean a
     * zone is stored.
     */
    public static String getHomeTimeZone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("home_time_zone", "");
    }
}
