package com.welmerel.bizcal.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.LocaleUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SettingsHelper$Setup {
    /**
     * Default used when nothing is stored: lowercase two-letter codes, compared as is.
     * getCountriesWithSchoolHolidays may hand out this shared instance, so callers copy it before
     * changing it.
     */
    public static final Set<String> DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS = new HashSet<String>(Arrays.asList("de", "at", "fr", "it", "es", "nl", "be", "au", "se", "pl", "cz", "sk", "ru", "dk", "hu", "ie", "no", "sg", "gr", "pt"));

    public static int getOnboardingPosition(Context context) {
        // Onboarding step; 0 when no step is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("onboarding", 0);
    }

    public static void setOnboardingPosition(Context context, int pos) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("onboarding", pos).apply();
    }

    public static void setVersion(Context context, int versionCode) {
        // The key "main-version" holds the given version code.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("main-version", versionCode).apply();
    }

    public static void setWeekStartDayAccordingToLocalHabits(Context context, boolean forceOnboardingOnly) {
        // A negative result means no week start is known for the locale, and the current setting
        // is left unchanged.
        int weekstartDay = LocaleUtil.getCountriesWeekStartDay(context, forceOnboardingOnly);
        if (weekstartDay >= 0) {
            Settings$Time.setWeekStartDay(context, weekstartDay);
        }
    }

    public static boolean getFillHistory(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fill_history", true);
    }

    public static void setFillHistory(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fill_history", value).apply();
    }

    public static void setRemoteConfigDataLastTimeDownloadedInMillis(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("remote_config_data_last_time_downloaded_in_millis", time).apply();
    }

    public static int getDialogRateUsShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("dialog_rate_us_shown", 0);
    }

    /**
     * Adds to the stored count, starting from 0. For example, a stored 2 with addCount 1 gives 3.
     */
    public static void addDialogRateUsShown(Context context, int addCount) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentValue = prefs.getInt("dialog_rate_us_shown", 0);
        prefs.edit().putInt("dialog_rate_us_shown", currentValue + addCount).apply();
    }

    public static boolean getDialogRateUsClickedYes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialog_rate_us_clicked_yes", false);
    }

    public static void setDialogRateUsClickedYes(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dialog_rate_us_clicked_yes", value).apply();
    }

    public static int getLastDayRateUsDialogShown(Context context) {
        // Stored as a day number, as the key says. 0 means the dialog was never shown.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("rateus_dialog_last_shown_julianday", 0);
    }

    public static void setLastDayRateUsDialogShown(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rateus_dialog_last_shown_julianday", value).apply();
    }

    public static boolean getPermissionWasRequestedBefore(Context context, String[] permissionGroup) {
        // The key is the prefix followed directly by groupToString's output, so the same group
        // must always map to the same string for get and set to meet.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("permission_requested_before" + PermissionGroupHelper.groupToString(permissionGroup), false);
    }

    public static void setPermissionWasRequestedBefore(Context context, String[] permissionGroup) {
        // Only ever writes true, and nothing here clears the flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("permission_requested_before" + PermissionGroupHelper.groupToString(permissionGroup), true).apply();
    }

    public static boolean getPermissionWasDeniedBefore(Context context, String[] permissionGroup) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("permission_denied_before" + PermissionGroupHelper.groupToString(permissionGroup), false);
    }

    /**
     * Unlike the requested flag, this one can be set back to false.
     */
    public static void setPermissionWasDeniedBefore(Context context, String[] permissionGroup, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("permission_denied_before" + PermissionGroupHelper.groupToString(permissionGroup), value).apply();
    }

    public static boolean getUserAgreedToSeeAds(Context context) {
        // Reads false until the user agrees.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_manually_agreed_to_see_personalized_ads", false);
    }

    public static void setUserAgreedToSeeAds(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_manually_agreed_to_see_personalized_ads", value).apply();
    }

    public static long getUserConsentGrantedTime(Context context) {
        // 0 means no consent time is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("user_consent_granted_time", 0);
    }

    public static void setUserConsentGrantedTime(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("user_consent_granted_time", value).apply();
    }

    public static void setRemoteToolsEnableFlurryAnalytics(Context context, boolean value) {
        // Stores the flag as given.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remote_tools_enable_flurry_analytics", value).apply();
    }

    public static Set<String> getCountriesWithSchoolHolidays(Context context) {
        // Returns the shared DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS set when nothing is stored, so
        // callers copy it before changing it.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("countries_with_school_holidays", DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS);
    }

    public static void setCountriesWithSchoolHolidays(Context context, Set<String> value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("countries_with_school_holidays", value).apply();
    }

    public static long getSchoolHolidaysForcedUpdateTime(Context context) {
        // 0 means no forced update time is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("school_holidays_forced_update_time", 0);
    }

    public static void setSchoolHolidaysForcedUpdateTime(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("school_holidays_forced_update_time", value).apply();
    }

    public static long getLastUpdateSchoolHolidays(Context context) {
        // The school and public holiday update times default to 0, meaning never updated.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_school_holidays", 0L);
    }

    public static void setLastUpdateSchoolHolidays(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_school_holidays", value).apply();
    }

    public static long getLastUpdatePublicHolidays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_public_holidays", 0L);
    }

    public static void setLastUpdatePublicHolidays(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_public_holidays", value).apply();
    }

    public static boolean getShowCancelledEvents(Context context) {
        // Cancelled events show unless turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_cancelled_events", true);
    }

    public static void setShowCancelledEvents(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_cancelled_events", value).apply();
    }

    public static int getDeviceLandscapeModePossible(Context context) {
        // Integer state that reads 0 when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("device_landscape_mode_possible", 0);
    }

    public static void setDeviceLandscapeModePossible(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_landscape_mode_possible", value).apply();
    }

    public static int getBelgiumSchoolHolidaysReAddHintState(Context context) {
        // Integer hint state that stays 0 until set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("belgium_school_holidays_re_add_hint_state", 0);
    }

    public static void setBelgiumSchoolHolidaysReAddHintState(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("belgium_school_holidays_re_add_hint_state", value).apply();
    }
}
