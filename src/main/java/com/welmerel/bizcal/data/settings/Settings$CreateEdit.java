package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Settings for the create and edit screens. 'create_shows' defaults to 1 and 'edit_shows' to 2, so
 * the two screens start out with different values until the user stores one.
 */
public class Settings$CreateEdit {

    public static int getBackButtonMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("back_button_mode", 2);
    }

    public static int getCreateShows(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("create_shows", 1);
    }

    public static int getEditShows(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("edit_shows", 2);
    }

    public static boolean getJumpToEventTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("jump_to_event_time", false);
    }

}
