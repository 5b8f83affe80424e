package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Per-test values live under "test_value_", "test_start_" and "test_progress_" followed by the
 * test name, so one name addresses all three entries.
 */
public class SettingsHelper$ABTesting {
    public static int getTestValueForABTest(Context context, String testName, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("test_value_" + testName, defaultValue);
    }

    public static long getTestStartForABTest(Context context, String testName) {
        // 0 means no start time has been stored for this test.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("test_start_" + testName, 0);
    }

    public static int getTestProgressForABTest(Context context, String testName) {
        // Progress reads 0 until setTestProgressForABTest stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("test_progress_" + testName, 0);
    }

    public static void setTestProgressForABTest(Context context, String testName, int progress) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("test_progress_" + testName, progress)
                .apply();
    }
}
