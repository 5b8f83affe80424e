package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Set;

public class Settings$Ui {

    /**
     * This is null, so getColorizedDaysViews returns null, not an empty set, while the key is
     * absent.
     */
    public static final Set<String> DEF_COLORIZED_DAYS_VIEWS = null;

    public static int getStartView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_view", 1);
    }

    public static int getFavoriteBarHeight(Context context) {
        // Defaults to 100. setFavoriteBarHeight stores any int without bounds, and apply() makes
        // it readable at once but writes it in the background.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("favorite_bar_height", 100);
    }

    public static void setFavoriteBarHeight(Context context, int height) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favorite_bar_height", height).apply();
    }

    public static int getTextColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("text_color", 1);
    }

    public static boolean getHideDeclinedEvents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_declined_events", false);
    }

    public static boolean getTasksHideCompleted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_hide_completed", false);
    }

    public static boolean getTasksShowOverdueToday(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_show_overdue_today", false);
    }

    public static boolean getFilterOutDuplicates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("filter_out_duplicates", false);
    }

    public static boolean getFadePastEvents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fade_past_events", false);
    }

    public static boolean getRoundCorners(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("round_corners", true);
    }

    /**
     * May return null. The set belongs to SharedPreferences and must not be changed in place; copy
     * it before editing.
     */
    public static Set<String> getColorizedDaysViews(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("colorized_days_views", DEF_COLORIZED_DAYS_VIEWS);
    }

}
