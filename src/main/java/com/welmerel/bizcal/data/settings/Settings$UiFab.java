package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Set;

public class Settings$UiFab {
    public static final Set<String> DEF_FAB_VIEWS = null;
    public static final Set<String> DEF_FAB_ACTIONS = null;

    public static boolean getFabEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fab_enabled", false);
    }

    public static void setFabEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fab_enabled", enabled).apply();
    }

    public static Set<String> getFabViews(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fab_views", DEF_FAB_VIEWS);
    }

    public static void setFabViews(Context context, Set<String> fabViews) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("fab_views", fabViews).apply();
    }

    public static Set<String> getFabActions(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fab_actions", DEF_FAB_ACTIONS);
    }

    public static void setFabActions(Context context, Set<String> fabActions) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("fab_actions", fabActions).apply();
    }
}
