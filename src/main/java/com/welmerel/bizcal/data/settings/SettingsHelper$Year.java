package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Year {
    public static boolean getShow12Months(Context context) {
        // The key "show_big_number" backs the 12-month setting, and renaming it would drop stored
        // choices. It defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_big_number", true);
    }

    public static void setShow12Months(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_big_number", value).apply();
    }

    public static boolean getShowHeatMap(Context context) {
        // The heat map shows unless turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_heat_map", true);
    }

    public static void setShowHeatMap(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_heat_map", value).apply();
    }
}
