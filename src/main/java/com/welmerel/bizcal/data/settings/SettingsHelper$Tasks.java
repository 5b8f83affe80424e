package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SettingsHelper$Tasks {
    /**
     * With a null default, getTasksQuickaddLastChosenAccount returns null until an account is
     * stored, so callers must handle null.
     */
    public static final String DEF_TASKS_QUICKADD_LAST_CHOSEN_ACCOUNT = null;

    public static String getTasksQuickaddLastChosenAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("quick_add_task_last_chosen_account", DEF_TASKS_QUICKADD_LAST_CHOSEN_ACCOUNT);
    }

    public static void setTasksQuickaddLastChosenAccount(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("quick_add_task_last_chosen_account", value).apply();
    }
}
