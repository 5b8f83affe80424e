package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$UI {
    public static int getTmpFavoriteBarHeight(Context context) {
        // Defaults to 100 when nothing is stored; read-only here.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tmp_favorite_bar_height", 100);
    }
}
