package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.welmerel.calendar.R;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SettingsHelper$Detail {
    public static final Set<String> DEF_SHORT_ANSWERS = null;

    /**
     * The null default makes a missing entry detectable. In that case the resource defaults are
     * copied in, stored and returned. An empty stored set is not null, so it stays empty and is
     * not re-seeded.
     */
    public static TreeSet<String> getShortAnswers(Context context) {
        Set<String> shortAnswers = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("short_answers", DEF_SHORT_ANSWERS);
        if (shortAnswers != null) {
            // The set returned by SharedPreferences must not be changed, so it is copied; the
            // TreeSet copy also comes back sorted.
            return new TreeSet<String>(shortAnswers);
        } else {
            String[] emailAnswersDefault = context.getResources().getStringArray(R.array.email_answers_default);
            TreeSet<String> defaultAnswers = new TreeSet<String>();
            // The TreeSet drops duplicate entries from the resource array.
            Collections.addAll(defaultAnswers, emailAnswersDefault);
            setShortAnswers(context, defaultAnswers);
            return defaultAnswers;
        }
    }

    public static void setShortAnswers(Context context, Set<String> value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("short_answers", value).apply();
    }

    public static boolean getShareDialogShorten(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharedialog_shorten", false);
    }

    public static void setShareDialogShorten(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sharedialog_shorten", value).apply();
    }

    public static boolean getShareDialogAddFile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharedialog_add_calendar_file", true);
    }

    public static void setShareDialogAddFile(Context context, boolean addFile) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sharedialog_add_calendar_file", addFile).apply();
    }

    public static int getTransferToCalendarMode(Context context) {
        // The value is read and written under this exact key string, so changing it leaves stored
        // values behind.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("transer_to_calendar_mode", 0);
    }

    public static void setTransferToCalendarMode(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("transer_to_calendar_mode", value).apply();
    }
}
