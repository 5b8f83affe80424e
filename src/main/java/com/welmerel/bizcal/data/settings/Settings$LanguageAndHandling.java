package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$LanguageAndHandling {

    /**
     * Returns 0 while unset; stored ints pass through without validation.
     */
    public static int getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("language", 0);
    }
}
