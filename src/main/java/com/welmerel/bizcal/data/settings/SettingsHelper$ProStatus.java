package com.welmerel.bizcal.data.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$ProStatus {
    public static boolean getCompleteProStatus(Context context) {
        // Stored under the key "result"; reads false until something stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("result", false);
    }

    public static boolean getSimpleCalendarProStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("simple_result", false);
    }

    public static void setSimpleCalendarProStatus(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("simple_result", value).apply();
    }

    public static long getPurchaseTime(Context context) {
        // 0 means no purchase time is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("purchase_time", 0);
    }

    /**
     * commit() writes synchronously, so the time is on disk when this returns, unlike the apply()
     * setters. The lint warning for that is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public static void setPurchaseTime(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("purchase_time", value).commit();
    }
}
