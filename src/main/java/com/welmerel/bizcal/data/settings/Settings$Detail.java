package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$Detail {
    /**
     * Returns 0 while unset; stored ints are not range-checked.
     */
    public static int getTapOnContactName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tap_on_contact_name", 0);
    }
}
