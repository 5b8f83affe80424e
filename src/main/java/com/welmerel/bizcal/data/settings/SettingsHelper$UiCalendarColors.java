package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$UiCalendarColors {
    public static final String DEF_COLLECTION_COLORS_LAST_USED = null;

    public static boolean getCalendarColorTheme(Context context) {
        // False when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calendar_color_theme", false);
    }

    public static String getCollectionColorsLastUsed(Context context) {
        // The key is "collection_color_last_used" (singular) while the method says Colors. Both
        // accessors must stay on this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("collection_color_last_used", DEF_COLLECTION_COLORS_LAST_USED);
    }

    public static void setCollectionColorsLastUsed(Context context, String colors) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("collection_color_last_used", colors).apply();
    }
}
