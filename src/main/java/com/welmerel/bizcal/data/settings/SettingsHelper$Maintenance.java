package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Maintenance {
    public static boolean getImportFilesShowSafHint(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("import_files_show_saf_hint", true);
    }

    /**
     * Takes no value and only ever writes false, so once hidden the hint stays hidden through this
     * class.
     */
    public static void setImportFilesShowSafHint(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("import_files_show_saf_hint", false).apply();
    }
}
