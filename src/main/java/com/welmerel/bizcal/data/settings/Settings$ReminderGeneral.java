package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$ReminderGeneral {
    public static int getNotificationMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("notification_mode", 2);
    }

    public static void setNotificationMode(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notification_mode", value).apply();
    }

    /**
     * The default is the platform's default notification sound URI. A stored string is returned
     * unchanged, including an empty one.
     */
    public static String getRingtone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone", "content://settings/system/notification_sound");
    }

    /**
     * Vibration defaults to 2 and vibration length to 0; both ints are read without range checks.
     */
    public static int getVibration(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration", 2);
    }

    public static int getVibrationLength(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration_length", 0);
    }

    public static boolean getUseLed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_led", true);
    }
}
