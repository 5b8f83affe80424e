package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Settings$Tasks {
    /**
     * Returns 1 while unset; no range check on stored values.
     */
    public static int getTasksPostponeTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tasks_postpone_time", 1);
    }
}
