/*
 * Reads and writes the app's stored settings. They are grouped into static nested classes by
 * feature, and each accessor gets the default SharedPreferences from the given Context and uses
 * one literal key with a fixed default. Most setters write through apply(), while the purchase
 * time and several per-widget keys use commit() so the value is on disk before the call returns. A
 * few methods do more than a plain get or set: the short-answer set seeds itself from resources,
 * the provider column probe caches its result, widget entries are keyed per id and hold JSON or a
 * "::" timestamp pair, and the theme color getters dispatch on a theme index to
 * Settings.Themecolor. Apart from constant defaults no fields hold state, so a getter and its
 * setter meet only through their shared key string.
 */
package com.welmerel.bizcal.data.settings;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.preference.PreferenceManager;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serves only as a namespace: every member is a static nested class, so no instance is needed and
 * callers write SettingsHelper.Group.method(context, ...). Each method fetches the preferences
 * again from the Context, so any component holding a Context sees the same values.
 */
public class SettingsHelper {

    /**
     * Per-test values live under "test_value_", "test_start_" and "test_progress_" followed by the
     * test name, so one name addresses all three entries.
     */
    public static class ABTesting {
        /**
         * Returns defaultValue when no "test_value_" entry exists. This class reads that key but
         * never writes it, so a value other than defaultValue appears only if some other code
         * stores one.
         */
        public static int getTestValueForABTest(Context context, String testName, int defaultValue) {
            // Keys are built by plain concatenation, so a testName of "menu" reads
            // "test_value_menu", and a null testName reads "test_value_null".
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("test_value_" + testName, defaultValue);
        }

        /**
         * Read with getLong, so the key must have been stored with putLong; SharedPreferences
         * throws ClassCastException when the stored type differs from the one asked for.
         */
        public static long getTestStartForABTest(Context context, String testName) {
            // 0 means no start time has been stored for this test.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("test_start_" + testName, 0);
        }

        public static int getTestProgressForABTest(Context context, String testName) {
            // Progress reads 0 until setTestProgressForABTest stores a value.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("test_progress_" + testName, 0);
        }

        /**
         * Written with apply(): the in-memory value changes at once, so a following
         * getTestProgressForABTest in the same process already sees it, while the disk write
         * happens in the background.
         */
        public static void setTestProgressForABTest(Context context, String testName, int progress) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt("test_progress_" + testName, progress)
                    .apply();
        }
    }

    /**
     * Holds the day view's only setting, the day slider flag.
     */
    public static class Day {
        /**
         * Day view flag, kept apart from the week view key "show_dayslider_weekview". It defaults to
         * hidden.
         */
        public static boolean getShowDaySlider(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dayslider_dayview", false);
        }

        /**
         * Writes the key that Day.getShowDaySlider reads; Week.setShowDaySlider writes a different
         * key, so the two views toggle independently.
         */
        public static void setShowDaySlider(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_dayslider_dayview", value).apply();
        }
    }

    /**
     * Groups the detail screen's settings: the stored short answers plus share dialog and transfer
     * options.
     */
    public static class Detail {
        /**
         * Because this default is null, getShortAnswers reaches its seeding branch; a non-null
         * default would be returned instead, and the resource answers would never be stored.
         */
        public static final Set<String> DEF_SHORT_ANSWERS = null;

        /**
         * The null default makes a missing entry detectable. In that case the resource defaults are
         * copied in, stored and returned. An empty stored set is not null, so it stays empty and is
         * not re-seeded.
         */
        public static TreeSet<String> getShortAnswers(Context context) {
            // getStringSet hands back the stored set when the key exists, or DEF_SHORT_ANSWERS,
            // which is null, when it does not.
            Set<String> shortAnswers = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("short_answers", DEF_SHORT_ANSWERS);
            if (shortAnswers != null) {
                // The set returned by SharedPreferences must not be changed, so it is copied; the
                // TreeSet copy also comes back sorted.
                return new TreeSet<String>(shortAnswers);
            } else {
                // The resource lookup happens only on the missing-key path, so later edits to the
                // resource array do not reach users who already have a stored set.
                String[] emailAnswersDefault = context.getResources().getStringArray(R.array.email_answers_default);
                // Example: an array of "Yes", "No", "Yes" becomes the two-element set "No", "Yes",
                // in natural string order.
                TreeSet<String> defaultAnswers = new TreeSet<String>();
                // The TreeSet drops duplicate entries from the resource array.
                Collections.addAll(defaultAnswers, emailAnswersDefault);
                // Storing before returning makes the next call take the first branch and return a
                // copy of the stored answers, so the resources are read once per missing entry.
                setShortAnswers(context, defaultAnswers);
                // The first caller gets the seeded set directly instead of a copy read back from
                // the store.
                return defaultAnswers;
            }
        }

        /**
         * Any Set can be passed, sorted or not, since getShortAnswers re-sorts whatever it reads
         * through a TreeSet.
         */
        public static void setShortAnswers(Context context, Set<String> value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("short_answers", value).apply();
        }

        /**
         * The share dialog's shorten option defaults to off.
         */
        public static boolean getShareDialogShorten(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharedialog_shorten", false);
        }

        /**
         * Writes the key that getShareDialogShorten reads, with apply().
         */
        public static void setShareDialogShorten(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sharedialog_shorten", value).apply();
        }

        /**
         * Defaults to true, so the calendar file is added for a user who never changed the option.
         */
        public static boolean getShareDialogAddFile(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharedialog_add_calendar_file", true);
        }

        /**
         * Writes the key that getShareDialogAddFile reads.
         */
        public static void setShareDialogAddFile(Context context, boolean addFile) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sharedialog_add_calendar_file", addFile).apply();
        }

        public static int getTransferToCalendarMode(Context context) {
            // The value is read and written under this exact key string, so changing it leaves stored
            // values behind.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("transer_to_calendar_mode", 0);
        }

        /**
         * Any int is stored as given; what each mode number means is decided by the callers, not
         * here.
         */
        public static void setTransferToCalendarMode(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("transer_to_calendar_mode", value).apply();
        }
    }

    /**
     * Groups remembered choices for events: the last calendar, the history sort orders, the
     * past-event warning, the picker style and the last used colors.
     */
    public static class Eventdefaults {
        /**
         * Null means no colors have been recorded yet, and callers of getEventColorsLastUsed must
         * handle it.
         */
        public static final String DEF_EVENT_COLORS_LAST_USED = null;

        public static long getLastUsedCalendarId(Context context) {
            // -1 is returned while no calendar has been remembered.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_used_calendar_id", -1);
        }

        /**
         * Stored with putLong to match the getLong read; a stored -1 reads exactly like no
         * remembered calendar.
         */
        public static void setLastUsedCalendarId(Context context, long calendarId) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_used_calendar_id", calendarId).apply();
        }

        public static int getTitleHistorySort(Context context) {
            // Title, location and attendee history sorts all default to 1 when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("title_history_sort", 1);
        }

        /**
         * No range check here; any int is stored and later returned as the sort order.
         */
        public static void setTitleHistorySort(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("title_history_sort", value).apply();
        }

        /**
         * Same default of 1 and the same key pattern as the title sort, under
         * "location_history_sort".
         */
        public static int getLocationHistorySort(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_history_sort", 1);
        }

        /**
         * Writes the location sort key, independent of the title and attendee sorts.
         */
        public static void setLocationHistorySort(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_history_sort", value).apply();
        }

        /**
         * The attendee sort also defaults to 1 when nothing is stored.
         */
        public static int getAttendeeHistorySort(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("attendee_history_sort", 1);
        }

        /**
         * Writes the attendee sort key with apply().
         */
        public static void setAttendeeHistorySort(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("attendee_history_sort", value).apply();
        }

        public static boolean getWarnEventInPast(Context context) {
            // The warning stays on until the user turns it off.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("warn_event_in_past", true);
        }

        /**
         * Writes the same key that getWarnEventInPast reads.
         */
        public static void setWarnEventInPAst(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("warn_event_in_past", value).apply();
        }

        public static int getTimePickerStyle(Context context) {
            // Defaults to style 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("time_picker_style", 0);
        }

        /**
         * Any int is stored; only the getter's default of 0 is fixed here.
         */
        public static void setTimePickerStyle(Context context, int style) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("time_picker_style", style).apply();
        }

        /**
         * The stored string is returned unparsed; its format is set entirely by whoever calls
         * setEventColorsLastUsed.
         */
        public static String getEventColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("event_colors_last_used", DEF_EVENT_COLORS_LAST_USED);
        }

        /**
         * Stored as given with apply(); nothing here checks the string's content.
         */
        public static void setEventColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("event_colors_last_used", colors).apply();
        }
    }

    /**
     * Holds the single import-files hint flag.
     */
    public static class Maintenance {
        /**
         * Defaults to true, so the hint shows until setImportFilesShowSafHint has run once.
         */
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

    /**
     * Groups month view settings: the week slider, the week row count and the colors for colorized
     * days.
     */
    public static class Month {
        /**
         * Both defaults are null, so the getters return null until a color list is stored for that
         * theme family.
         */
        public static final String DEF_LIGHT_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED = null;
        public static final String DEF_DARK_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED = null;

        /**
         * The month view's week slider is hidden by default; its key is separate from the day and
         * week view slider keys.
         */
        public static boolean getShowWeekSlider(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_weekslider_monthview", false);
        }

        public static void setShowWeekSlider(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_weekslider_monthview", value).apply();
        }

        public static int getNumberOfWeeksInMonth(Context context) {
            // Six week rows are used when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("number_of_weeks_in_month", 6);
        }

        /**
         * Stored without a range check, so any value written here is returned as is by
         * getNumberOfWeeksInMonth.
         */
        public static void setNumberOfWeeksInMonth(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_weeks_in_month", value).apply();
        }

        public static String getLightThemesColorizeDaysCustomColorsLastUsed(Context context) {
            // Light and dark themes keep separate last-used lists under separate keys.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("light_themes_colorize_days_custom_colors_last_used", DEF_LIGHT_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED);
        }

        /**
         * Writes only the light-theme list; the dark list under its own key is untouched.
         */
        public static void setLightThemesColorizeDaysCustomColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("light_themes_colorize_days_custom_colors_last_used", colors).apply();
        }

        /**
         * Dark counterpart of the light getter, with its own null default.
         */
        public static String getDarkThemesColorizeDaysCustomColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("dark_themes_colorize_days_custom_colors_last_used", DEF_DARK_THEMES_COLORIZE_DAYS_CUSTOM_COLORS_LAST_USED);
        }

        /**
         * Writes only the dark-theme list, leaving the light one as it is.
         */
        public static void setDarkThemesColorizeDaysCustomColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dark_themes_colorize_days_custom_colors_last_used", colors).apply();
        }

        public static boolean getShowColorizedDays(Context context) {
            // Read-only here. Colorized days show unless the key holds false.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colorize_days_show", true);
        }
    }

    /**
     * Groups purchase-related flags and the purchase time.
     */
    public static class ProStatus {
        public static boolean getCompleteProStatus(Context context) {
            // Stored under the key "result"; reads false until something stores true.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("result", false);
        }

        /**
         * Reads a different key from getCompleteProStatus, so the two statuses are independent;
         * both read false until stored.
         */
        public static boolean getSimpleCalendarProStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("simple_result", false);
        }

        /**
         * Written with apply(), unlike the commit() in setPurchaseTime below.
         */
        public static void setSimpleCalendarProStatus(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("simple_result", value).apply();
        }

        public static long getPurchaseTime(Context context) {
            // 0 means no purchase time is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("purchase_time", 0);
        }

        /**
         * commit() writes synchronously, so the time is on disk when this returns, unlike the apply()
         * setters. The lint warning for that is suppressed.
         */
        @SuppressLint("ApplySharedPref")
        public static void setPurchaseTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("purchase_time", value).commit();
        }
    }

    /**
     * Groups reminder and snooze bookkeeping: the last clear time, the last snooze tab and the
     * last alerts hash.
     */
    public static class Reminder {
        public static long getLastTimeSnoozedAlertsCleared(Context context) {
            // 0 means the snoozed alerts were never cleared.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("snoozed_alerts_cleared", 0);
        }

        /**
         * Stored with putLong to match the getLong read.
         */
        public static void setLastTimeSnoozedAlertsCleared(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("snoozed_alerts_cleared", value).apply();
        }

        public static int getLastOpenedSnoozeTab(Context context) {
            // Tab index 0 is used when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_snooze_tab", 0);
        }

        /**
         * Any tab index is stored; there is no bounds check.
         */
        public static void setLastOpenedSnoozeTab(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_snooze_tab", value).apply();
        }

        /**
         * The parameter order is (hash, context), the reverse of the other setters here.
         */
        public static void setLastAlertsHashCode(int lastAlertsHashCode, Context context) {
            // Written with apply(), so a getLastAlertsHashCode call right afterwards in the same
            // process already sees the new hash.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_alerts_hashcode", lastAlertsHashCode).apply();
        }

        public static int getLastAlertsHashCode(Context context) {
            // -1 is returned when no hash is stored, so a stored hash of -1 reads the same as none.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_alerts_hashcode", -1);
        }
    }

    /**
     * Decides once whether the calendar provider accepts an extra column on events, then serves
     * that answer from preferences.
     */
    public static class SamsungExchangeSupport {
        /**
         * After the first call the result is cached in "samsung_exchange". A stored value, including
         * one written by setPrefSamsungExchangeSupport, always wins over probing.
         */
        public static boolean getSamsungExchangeSupport(Context context) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean samsungExchange;

            // contains() checks only whether the key is present, so a cached false also skips the
            // probe, and the getBoolean default below never applies.
            if (prefs.contains("samsung_exchange")) {
                samsungExchange = prefs.getBoolean("samsung_exchange", false);
            } else {
                // Probe whether the calendar provider knows the Samsung-specific column
                try {
                    // Builds the events content URI, to which a single event id is appended next.
                    Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                    // appendId adds "0" as the last path segment, giving a single-event URI.
                    ContentUris.appendId(builder, 0);
                    // Queries event id 0 only to learn whether the provider accepts the column; no
                    // matching row is needed.
                    Cursor c = context.getContentResolver().query(builder.build(), new String[]{"availabilityStatus"}, null, null, null);
                    // Only whether the query threw matters, so the cursor is closed at once
                    // without reading any rows.
                    if (c != null) {
                        c.close();
                    }
                    // A null cursor also counts as support. Only IllegalArgumentException counts as no
                    // support.
                    samsungExchange = true;
                } catch (IllegalArgumentException exception) {
                    // The provider rejected the unknown column.
                    samsungExchange = false;
                }
                // Any other exception propagates and nothing is stored, so the probe runs again on the
                // next call.
                setPrefSamsungExchangeSupport(context, samsungExchange);
            }
            // On the probe path, the returned value is the one just queued for storage with
            // apply().
            return samsungExchange;
        }

        /**
         * The getter also uses this method to cache its probe result. Storing either value by hand
         * stops further probing, because the getter then finds the key.
         */
        public static void setPrefSamsungExchangeSupport(Context context, boolean supportAvailable) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("samsung_exchange", supportAvailable).apply();
        }
    }

    /**
     * Groups first-run, permission, consent, holiday and rating bookkeeping.
     */
    public static class Setup {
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

        /**
         * Any position is stored as given; the getter returns 0 when none is stored.
         */
        public static void setOnboardingPosition(Context context, int pos) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("onboarding", pos).apply();
        }

        /**
         * Write-only here: no method in this class reads "main-version".
         */
        public static void setVersion(Context context, int versionCode) {
            // The key "main-version" holds the given version code.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("main-version", versionCode).apply();
        }

        /**
         * forceOnboardingOnly is passed unchanged to LocaleUtil.getCountriesWeekStartDay; this
         * method adds only the sign check.
         */
        public static void setWeekStartDayAccordingToLocalHabits(Context context, boolean forceOnboardingOnly) {
            // A negative result means no week start is known for the locale, and the current setting
            // is left unchanged.
            int weekstartDay = LocaleUtil.getCountriesWeekStartDay(context, forceOnboardingOnly);
            // Zero counts as a known week start and is stored; only negative results are skipped.
            if (weekstartDay >= 0) {
                // The week start is stored through Settings.Time, not under a key in this class.
                Settings.Time.setWeekStartDay(context, weekstartDay);
            }
        }

        /**
         * History filling defaults to on.
         */
        public static boolean getFillHistory(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fill_history", true);
        }

        /**
         * Writes the key that getFillHistory reads.
         */
        public static void setFillHistory(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fill_history", value).apply();
        }

        /**
         * Write-only here; the time is stored exactly as the long passed in.
         */
        public static void setRemoteConfigDataLastTimeDownloadedInMillis(Context context, long time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("remote_config_data_last_time_downloaded_in_millis", time).apply();
        }

        /**
         * Reads 0 until addDialogRateUsShown first runs.
         */
        public static int getDialogRateUsShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("dialog_rate_us_shown", 0);
        }

        /**
         * Adds to the stored count, starting from 0. For example, a stored 2 with addCount 1 gives 3.
         */
        public static void addDialogRateUsShown(Context context, int addCount) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Starts from 0 when nothing is stored, so the first call with addCount 1 stores 1.
            int currentValue = prefs.getInt("dialog_rate_us_shown", 0);
            // Uses plain int addition: a negative addCount lowers the count, and Integer.MAX_VALUE
            // plus 1 wraps to Integer.MIN_VALUE.
            prefs.edit().putInt("dialog_rate_us_shown", currentValue + addCount).apply();
        }

        /**
         * Defaults to false until setDialogRateUsClickedYes stores true.
         */
        public static boolean getDialogRateUsClickedYes(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialog_rate_us_clicked_yes", false);
        }

        /**
         * Stored as given, so the flag can also be reset to false.
         */
        public static void setDialogRateUsClickedYes(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dialog_rate_us_clicked_yes", value).apply();
        }

        public static int getLastDayRateUsDialogShown(Context context) {
            // Stored as a day number, as the key says. 0 means the dialog was never shown.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("rateus_dialog_last_shown_julianday", 0);
        }

        /**
         * Stores the day number as given; the caller computes it.
         */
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

        /**
         * Uses the same key scheme as the requested flag, under the "permission_denied_before"
         * prefix, and is also false by default.
         */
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

        /**
         * Stored as given, so agreement can be withdrawn by storing false.
         */
        public static void setUserAgreedToSeeAds(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_manually_agreed_to_see_personalized_ads", value).apply();
        }

        public static long getUserConsentGrantedTime(Context context) {
            // 0 means no consent time is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("user_consent_granted_time", 0);
        }

        /**
         * Stored as a long, exactly as passed.
         */
        public static void setUserConsentGrantedTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("user_consent_granted_time", value).apply();
        }

        /**
         * No method in this class reads this key back.
         */
        public static void setRemoteToolsEnableFlurryAnalytics(Context context, boolean value) {
            // Stores the flag as given.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remote_tools_enable_flurry_analytics", value).apply();
        }

        public static Set<String> getCountriesWithSchoolHolidays(Context context) {
            // Returns the shared DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS set when nothing is stored, so
            // callers copy it before changing it.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("countries_with_school_holidays", DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS);
        }

        /**
         * Once any set is stored, even an empty one, the getter returns it instead of the default
         * country set.
         */
        public static void setCountriesWithSchoolHolidays(Context context, Set<String> value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("countries_with_school_holidays", value).apply();
        }

        public static long getSchoolHolidaysForcedUpdateTime(Context context) {
            // 0 means no forced update time is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("school_holidays_forced_update_time", 0);
        }

        /**
         * Stored with putLong to match the getter's getLong.
         */
        public static void setSchoolHolidaysForcedUpdateTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("school_holidays_forced_update_time", value).apply();
        }

        public static long getLastUpdateSchoolHolidays(Context context) {
            // The school and public holiday update times default to 0, meaning never updated.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_school_holidays", 0L);
        }

        /**
         * Records the school holiday update time as given.
         */
        public static void setLastUpdateSchoolHolidays(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_school_holidays", value).apply();
        }

        /**
         * Public holidays keep their own timestamp, independent of the school holiday one, and
         * also read 0 when unset.
         */
        public static long getLastUpdatePublicHolidays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_public_holidays", 0L);
        }

        /**
         * Records the public holiday update time as given.
         */
        public static void setLastUpdatePublicHolidays(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_public_holidays", value).apply();
        }

        public static boolean getShowCancelledEvents(Context context) {
            // Cancelled events show unless turned off.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_cancelled_events", true);
        }

        /**
         * Storing false hides cancelled events until true is stored again.
         */
        public static void setShowCancelledEvents(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_cancelled_events", value).apply();
        }

        public static int getDeviceLandscapeModePossible(Context context) {
            // Integer state that reads 0 when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("device_landscape_mode_possible", 0);
        }

        /**
         * Any int is stored; the getter's default of 0 applies only while the key is missing.
         */
        public static void setDeviceLandscapeModePossible(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_landscape_mode_possible", value).apply();
        }

        public static int getBelgiumSchoolHolidaysReAddHintState(Context context) {
            // Integer hint state that stays 0 until set.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("belgium_school_holidays_re_add_hint_state", 0);
        }

        /**
         * Stores the hint state as given, with no range check.
         */
        public static void setBelgiumSchoolHolidaysReAddHintState(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("belgium_school_holidays_re_add_hint_state", value).apply();
        }
    }

    /**
     * Groups sync identifiers and timestamps.
     */
    public static class Sync {
        /**
         * The id is stored as given. Passing null to putString removes the entry.
         */
        public static void setGcmId(Context context, String gcmId) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sync_welmerel_gcm_id", gcmId).apply();
        }

        public static long getManualTaskSyncTimestamp(Context context) {
            // 0 means no manual task sync has been recorded.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("manual_task_sync_timestamp", 0L);
        }

        /**
         * Stored with putLong, matching the getter's getLong.
         */
        public static void setManualTaskSyncTimestamp(Context context, long manualTaskSyncTimestamp) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("manual_task_sync_timestamp", manualTaskSyncTimestamp).apply();
        }
    }

    /**
     * Holds the quick-add task account choice.
     */
    public static class Tasks {
        /**
         * With a null default, getTasksQuickaddLastChosenAccount returns null until an account is
         * stored, so callers must handle null.
         */
        public static final String DEF_TASKS_QUICKADD_LAST_CHOSEN_ACCOUNT = null;

        /**
         * Returns the stored string or null; no check is made here that the account still exists.
         */
        public static String getTasksQuickaddLastChosenAccount(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("quick_add_task_last_chosen_account", DEF_TASKS_QUICKADD_LAST_CHOSEN_ACCOUNT);
        }

        /**
         * Storing null brings the getter back to its null default.
         */
        public static void setTasksQuickaddLastChosenAccount(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("quick_add_task_last_chosen_account", value).apply();
        }
    }

    /**
     * Picks the today and per-weekday colors for the active theme index. The light variant is used
     * whenever BaseActivity.checkChangeTheme returns false.
     */
    public static class Themecolor {
        /**
         * All four last-used defaults are null, so the matching getters return null until colors are
         * stored.
         */
        public static final String DEF_LIGHT_THEMES_WEEKDAY_COLORS_LAST_USED = null;
        public static final String DEF_DARK_THEMES_WEEKDAY_COLORS_LAST_USED = null;
        public static final String DEF_LIGHT_THEMES_UI_ELEMENTS_COLORS_LAST_USED = null;
        public static final String DEF_DARK_THEMES_UI_ELEMENTS_COLORS_LAST_USED = null;

        /**
         * Theme index mapping: 1 to 22 each select a named variant, and any other value, including 0,
         * falls to the light colors. The same mapping is repeated in all eight getters below, so a new
         * theme index needs a case in each of them or it silently shows light colors.
         */
        public static int getTodayColor(Context context) {
            // When this is false, the theme setting is not read at all.
            if (BaseActivity.checkChangeTheme(context)) {
                // The theme index is read once per call and picks one getter; nothing is cached,
                // so a theme change shows on the next call.
                switch (Settings.Themecolor.getTheme(context)) {
                    // Indices 1 to 3 map to the Dark, White and FullDark getters.
                    case 1:
                        return Settings.Themecolor.getTodayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getTodayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getTodayColorFullDark(context);
                    // From 4 to 17, each even index selects a variant and the next odd index a
                    // Dark-named getter; for example, 6 is Cyan and 7 is DarkCyan.
                    case 4:
                        return Settings.Themecolor.getTodayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getTodayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getTodayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getTodayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getTodayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getTodayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getTodayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getTodayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getTodayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getTodayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getTodayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getTodayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getTodayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getTodayColorDarkGrey(context);
                    // Indices 18 to 22 have no Dark-named partner in this mapping.
                    case 18:
                        return Settings.Themecolor.getTodayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getTodayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getTodayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getTodayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getTodayColorAmoled(context);
                    // An unknown index falls back to light instead of failing.
                    default:
                        return Settings.Themecolor.getTodayColorLight(context);
                }
            } else {
                // Returns the same light color as the switch's default, so an unknown index and a
                // disabled theme change look alike to callers.
                return Settings.Themecolor.getTodayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor. For example, 3 selects FullDark and 22 selects Amoled.
         */
        public static int getMondayColor(Context context) {
            // Checked first on each call, so the theme index matters only while checkChangeTheme
            // returns true.
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 14 returns getMondayColorWarmSunset, and theme 15 returns
                // getMondayColorDarkWarmSunset.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getMondayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getMondayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getMondayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getMondayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getMondayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getMondayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getMondayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getMondayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getMondayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getMondayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getMondayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getMondayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getMondayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getMondayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getMondayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getMondayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getMondayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getMondayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getMondayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getMondayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getMondayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getMondayColorAmoled(context);
                    // Covers 0, negative indices and any index above 22.
                    default:
                        return Settings.Themecolor.getMondayColorLight(context);
                }
            } else {
                // Same light Monday color as the default case.
                return Settings.Themecolor.getMondayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor, with the light Tuesday color outside 1 to 22.
         */
        public static int getTuesdayColor(Context context) {
            // The Tuesday color is taken straight from the chosen Settings.Themecolor getter;
            // nothing is computed here.
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 8 gives the VioletBloom Tuesday color, and 9 gives the
                // DarkVioletBloom one.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getTuesdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getTuesdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getTuesdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getTuesdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getTuesdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getTuesdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getTuesdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getTuesdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getTuesdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getTuesdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getTuesdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getTuesdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getTuesdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getTuesdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getTuesdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getTuesdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getTuesdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getTuesdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getTuesdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getTuesdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getTuesdayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getTuesdayColorAmoled(context);
                    // Indices such as 0 or 23 end up here.
                    default:
                        return Settings.Themecolor.getTuesdayColorLight(context);
                }
            } else {
                // Used whenever theme changes are off, whatever index is stored.
                return Settings.Themecolor.getTuesdayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor, here for Wednesday.
         */
        public static int getWednesdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 12 gives the MotherNature Wednesday color, and 13 gives the
                // DarkMotherNature one.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getWednesdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getWednesdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getWednesdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getWednesdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getWednesdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getWednesdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getWednesdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getWednesdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getWednesdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getWednesdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getWednesdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getWednesdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getWednesdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getWednesdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getWednesdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getWednesdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getWednesdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getWednesdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getWednesdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getWednesdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getWednesdayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getWednesdayColorAmoled(context);
                    // Any index outside 1 to 22 falls through to the light Wednesday color.
                    default:
                        return Settings.Themecolor.getWednesdayColorLight(context);
                }
            } else {
                // Same color as the default case, without reading the theme index.
                return Settings.Themecolor.getWednesdayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor, here for Thursday.
         */
        public static int getThursdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 16 gives the Grey Thursday color, and 17 gives the DarkGrey one.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getThursdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getThursdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getThursdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getThursdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getThursdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getThursdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getThursdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getThursdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getThursdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getThursdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getThursdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getThursdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getThursdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getThursdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getThursdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getThursdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getThursdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getThursdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getThursdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getThursdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getThursdayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getThursdayColorAmoled(context);
                    // Any index outside 1 to 22 gets the light Thursday color.
                    default:
                        return Settings.Themecolor.getThursdayColorLight(context);
                }
            } else {
                // Reached without consulting getTheme.
                return Settings.Themecolor.getThursdayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor, here for Friday.
         */
        public static int getFridayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 4 gives the BlueDiamond Friday color, and 5 gives the
                // DarkBlueDiamond one.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getFridayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getFridayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getFridayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getFridayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getFridayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getFridayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getFridayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getFridayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getFridayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getFridayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getFridayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getFridayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getFridayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getFridayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getFridayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getFridayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getFridayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getFridayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getFridayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getFridayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getFridayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getFridayColorAmoled(context);
                    // Unknown indices get the light Friday color rather than an error.
                    default:
                        return Settings.Themecolor.getFridayColorLight(context);
                }
            } else {
                // Matches the default case, so a disabled theme change and an unknown index give
                // the same Friday color.
                return Settings.Themecolor.getFridayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor, here for Saturday.
         */
        public static int getSaturdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 10 gives the LightRed Saturday color, and 11 gives the DarkRed
                // one.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getSaturdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getSaturdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getSaturdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getSaturdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getSaturdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getSaturdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getSaturdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getSaturdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getSaturdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getSaturdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getSaturdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getSaturdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getSaturdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getSaturdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getSaturdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getSaturdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getSaturdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getSaturdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getSaturdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getSaturdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getSaturdayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getSaturdayColorAmoled(context);
                    // Any index outside 1 to 22 gets the light Saturday color.
                    default:
                        return Settings.Themecolor.getSaturdayColorLight(context);
                }
            } else {
                // Reached without reading the theme index.
                return Settings.Themecolor.getSaturdayColorLight(context);
            }
        }

        /**
         * Same index mapping as getTodayColor, here for Sunday.
         */
        public static int getSundayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                // Example: theme 18 gives the StrawberryCake Sunday color, 19 the PinkLady one and
                // 22 the Amoled one.
                switch (Settings.Themecolor.getTheme(context)) {
                    case 1:
                        return Settings.Themecolor.getSundayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getSundayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getSundayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getSundayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getSundayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getSundayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getSundayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getSundayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getSundayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getSundayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getSundayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getSundayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getSundayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getSundayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getSundayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getSundayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getSundayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getSundayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getSundayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getSundayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getSundayColorCaramelCoffee(context);
                    case 22:
                        return Settings.Themecolor.getSundayColorAmoled(context);
                    // Any index outside 1 to 22 gets the light Sunday color.
                    default:
                        return Settings.Themecolor.getSundayColorLight(context);
                }
            } else {
                // Same light Sunday color as the default case.
                return Settings.Themecolor.getSundayColorLight(context);
            }
        }

        public static String getLightThemesWeekdayColorsLastUsed(Context context) {
            // Light and dark themes keep separate weekday color lists; both read null until stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("light_themes_weekday_colors_last_used", DEF_LIGHT_THEMES_WEEKDAY_COLORS_LAST_USED);
        }

        /**
         * Writes only the light weekday list; the dark list keeps its value.
         */
        public static void setLightThemesWeekdayColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("light_themes_weekday_colors_last_used", colors).apply();
        }

        /**
         * Reads the dark weekday list, null until stored.
         */
        public static String getDarkThemesWeekdayColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("dark_themes_weekday_colors_last_used", DEF_DARK_THEMES_WEEKDAY_COLORS_LAST_USED);
        }

        /**
         * Writes only the dark weekday list.
         */
        public static void setDarkThemesWeekdayColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dark_themes_weekday_colors_last_used", colors).apply();
        }

        public static String getLightThemesUiElementsColorLastUsed(Context context) {
            // The key says "color" in the singular. The getter and setter must keep using this exact
            // string.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("light_themes_ui_elements_color_last_used", DEF_LIGHT_THEMES_UI_ELEMENTS_COLORS_LAST_USED);
        }

        /**
         * Stored as given; the light and dark UI element colors sit under independent keys.
         */
        public static void setLightThemesUiElementsColorLastUsed(Context context, String color) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("light_themes_ui_elements_color_last_used", color).apply();
        }

        /**
         * The dark counterpart, with its own null default.
         */
        public static String getDarkThemesUiElementsColorLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("dark_themes_ui_elements_color_last_used", DEF_DARK_THEMES_UI_ELEMENTS_COLORS_LAST_USED);
        }

        /**
         * Writes only the dark UI element color key.
         */
        public static void setDarkThemesUiElementsColorLastUsed(Context context, String color) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dark_themes_ui_elements_color_last_used", color).apply();
        }

        public static boolean getFollowSystemTheme(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("follow_system_theme", false);
        }

        /**
         * Stored with apply(); getFollowSystemTheme sees the new value at once in the same
         * process.
         */
        public static void setFollowSystemTheme(Context context, boolean follow) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("follow_system_theme", follow).apply();
        }

        public static int getFollowSystemThemeNextLightTheme(Context context) {
            // -1 means no next light theme has been chosen.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("follow_system_theme_next_light_theme", -1);
        }

        /**
         * Any int is stored; storing -1 makes the value read as no choice again.
         */
        public static void setFollowSystemThemeNextLightTheme(Context context, int theme) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("follow_system_theme_next_light_theme", theme).apply();
        }

        public static int getFollowSystemThemeNextDarkTheme(Context context) {
            // -1 until a next dark theme is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("follow_system_theme_next_dark_theme", -1);
        }

        /**
         * Stores the dark theme choice independently of the light one.
         */
        public static void setFollowSystemThemeNextDarkTheme(Context context, int theme) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("follow_system_theme_next_dark_theme", theme).apply();
        }
    }

    /**
     * Holds one UI value that has no setter here.
     */
    public static class UI {
        public static int getTmpFavoriteBarHeight(Context context) {
            // Defaults to 100 when nothing is stored; read-only here.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tmp_favorite_bar_height", 100);
        }
    }

    /**
     * Holds the calendar color option and the last used collection colors.
     */
    public static class UiCalendarColors {
        /**
         * Null default, so getCollectionColorsLastUsed returns null until colors are stored.
         */
        public static final String DEF_COLLECTION_COLORS_LAST_USED = null;

        public static boolean getCalendarColorTheme(Context context) {
            // False when unset.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calendar_color_theme", false);
        }

        public static String getCollectionColorsLastUsed(Context context) {
            // The key is "collection_color_last_used" (singular) while the method says Colors. Both
            // accessors must stay on this key.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("collection_color_last_used", DEF_COLLECTION_COLORS_LAST_USED);
        }

        /**
         * Writes the same singular-named key that the getter reads, storing the string as given.
         */
        public static void setCollectionColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("collection_color_last_used", colors).apply();
        }
    }

    /**
     * Holds a single watch flag that has no getter here.
     */
    public static class Watch {
        /**
         * Only written here, and stored as given.
         */
        public static void setSyncSettingsToWatch(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_settings_to_watch", value).apply();
        }
    }

    /**
     * Groups week view settings: the day slider and the default positions for added text.
     */
    public static class Week {
        /**
         * Week view flag, separate from the day view key "show_dayslider_dayview".
         */
        public static boolean getShowDaySlider(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dayslider_weekview", false);
        }

        /**
         * Writes only the week view key; the day view flag is unaffected.
         */
        public static void setShowDaySlider(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_dayslider_weekview", value).apply();
        }

        public static int getAddTextToTitleDefaultPosition(Context context) {
            // The title position defaults to 1; the description position below defaults to 2.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("add_text_to_title_pos", 1);
        }

        /**
         * Any int is stored; there is no range check.
         */
        public static void setAddTextToTitleDefaultPosition(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("add_text_to_title_pos", value).apply();
        }

        /**
         * The description position defaults to 2 when nothing is stored.
         */
        public static int getAddTextToDescriptionDefaultPosition(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("add_text_to_description_pos", 2);
        }

        /**
         * Stores the description position as given.
         */
        public static void setAddTextToDescriptionDefaultPosition(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("add_text_to_description_pos", value).apply();
        }
    }

    /**
     * Per-widget entries are keyed by a prefix followed by the decimal widget id. For example,
     * "appwidget_preferences_by_id_" with 7 gives "appwidget_preferences_by_id_7".
     */
    public static class Widget {
        /**
         * Null default, so getWidgetPreferences gets a null string for an id with nothing stored.
         */
        public static final String DEF_WIDGET = null;
        /**
         * Null default for the last used widget UI colors.
         */
        public static final String DEF_WIDGET_UI_ELEMENT_COLORS = null;

        /**
         * Reads the JSON stored for one widget id and parses it back into WidgetProperties.
         */
        public static WidgetProperties getWidgetPreferences(Context context, int appWidgetId) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Uses the same prefix as setWidgetPreferences and removeDeadWidgetPreferences, so all
            // three address the same entry for a given id.
            String property = prefs.getString("appwidget_preferences_by_id_" + String.valueOf(appWidgetId), DEF_WIDGET);
            // Gson returns null for a null string, so an id with nothing stored yields null.
            return Util.getGson().fromJson(property, WidgetProperties.class);
        }

        /**
         * A later getWidgetPreferences returns a new object parsed from this JSON, not the
         * instance passed in here.
         */
        public static void setWidgetPreferences(Context context, int appWidgetId, WidgetProperties widgetSettings) {
            // Stored as JSON and read back through the same Util.getGson().
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("appwidget_preferences_by_id_" + String.valueOf(appWidgetId), Util.getGson().toJson(widgetSettings)).apply();
        }

        /**
         * Removal uses commit(), so the entry is gone from disk before the method returns;
         * removing an id with no entry changes nothing.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetPreferences(Context context, int appWidgetId) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove("appwidget_preferences_by_id_" + String.valueOf(appWidgetId));
            editor.commit();
        }

        /**
         * The flag lives under its own per-id key, separate from the JSON properties.
         */
        @SuppressLint("ApplySharedPref")
        public static void setWidgetFullListRefresh(Context context, int appWidgetId, boolean fullRefresh) {
            // Written with commit(), so the flag is persisted before the caller continues.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getKey("appwidget_full_listview_refresh_by_id_", appWidgetId), fullRefresh).commit();
        }

        /**
         * Reads and clears in one call: it returns the stored flag and removes the key. Example:
         * after setWidgetFullListRefresh(context, 7, true), the first call for id 7 returns true
         * and the next returns false.
         */
        @SuppressLint("ApplySharedPref")
        public static boolean getWidgetFullListRefreshAndSetBackToDefault(Context context, int appWidgetId) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = getKey("appwidget_full_listview_refresh_by_id_", appWidgetId);
            // False when nothing is stored, which is also the state that the removal below
            // restores.
            boolean refresh = prefs.getBoolean(key, false);
            // commit() writes the removal synchronously before the value is returned.
            prefs.edit().remove(key).commit();
            return refresh;
        }

        /**
         * Clears the flag for one id without reading it.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetFullListRefresh(Context context, int appWidgetId) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(getKey("appwidget_full_listview_refresh_by_id_", appWidgetId));
            editor.commit();
        }

        /**
         * Must yield the same string as the keys built with String.valueOf(appWidgetId) elsewhere in
         * this class.
         */
        private static String getKey(String baseKey, int appWidgetId) {
            // Concatenating an int yields its decimal form, the same text String.valueOf gives; a
            // negative id such as -5 gives the suffix "-5".
            return baseKey + appWidgetId;
        }

        /**
         * Same commit() pattern as setWidgetFullListRefresh, under the loading-version prefix.
         */
        @SuppressLint("ApplySharedPref")
        public static void setWidgetShowLoadingVersion(Context context, int appWidgetId, boolean showLoadingVersion) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getKey("appwidget_show_loading_version_by_id_", appWidgetId), showLoadingVersion).commit();
        }

        /**
         * Reads and clears like getWidgetFullListRefreshAndSetBackToDefault, so a stored true is
         * returned at most once per set.
         */
        @SuppressLint("ApplySharedPref")
        public static boolean getWidgetShowLoadingVersionAndSetBackToDefault(Context context, int appWidgetId) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = getKey("appwidget_show_loading_version_by_id_", appWidgetId);
            boolean showLoadingVersion = prefs.getBoolean(key, false);
            prefs.edit().remove(key).commit();
            return showLoadingVersion;
        }

        /**
         * Clears the loading-version flag for one id without reading it.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetShowLoadingVersion(Context context, int appWidgetId) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(getKey("appwidget_show_loading_version_by_id_", appWidgetId));
            editor.commit();
        }

        /**
         * Stored as "writeTimeMs::calendarTimeMs". For example, "5000::9000" gives {5000, 9000}. A
         * missing value, or one that does not split into two parts, gives {0, -666999666}.
         */
        public static long[] getWidgetCalendarTime(Context context, int appWidgetId) {
            // Null default here, so a missing entry takes the outer else branch.
            String result = PreferenceManager.getDefaultSharedPreferences(context).getString("appwidget_calendartime_by_id_" + String.valueOf(appWidgetId), null);
            // A new long array starts as {0, 0}; every branch below assigns both slots.
            long[] ret = new long[2];
            if (result != null) {
                // split takes a regex and drops trailing empty strings, so "5000::" gives one part
                // and falls to the default pair, while "1::2::3" gives three parts and does too.
                String[] result2 = result.split("::");
                // "::9000" splits into an empty string and "9000" and passes this check, and
                // parsing the empty part then throws NumberFormatException.
                if (result2.length == 2) {
                    // A part that is not a number throws NumberFormatException.
                    ret[0] = Long.parseLong(result2[0]);
                    // Parts may be negative; for example, "5000::-3" gives {5000, -3}.
                    ret[1] = Long.parseLong(result2[1]);
                } else {
                    // A malformed value yields the same pair as a missing one, so callers cannot
                    // tell the two apart.
                    ret[0] = 0;
                    ret[1] = -666999666;
                }
            } else {
                ret[0] = 0;
                ret[1] = -666999666;
            }

            // A fresh array is returned on each call, so a caller that changes it affects nothing
            // stored.
            return ret;
        }

        /**
         * Example: a write at wall-clock time 5000 with calendarTimeMs 9000 stores "5000::9000",
         * which getWidgetCalendarTime returns as {5000, 9000}.
         */
        public static void setWidgetCalendarTime(Context context, int appWidgetId, long calendarTimeMs) {
            // The first part is the wall-clock time of this write.
            String timestamps = Calendar.getInstance().getTimeInMillis() + "::" + calendarTimeMs;
            // Written with apply(), unlike the commit() used by removeWidgetCalendarTime.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("appwidget_calendartime_by_id_" + String.valueOf(appWidgetId), timestamps).apply();
        }

        /**
         * Drops only the time pair for this id; its other per-widget keys remain.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetCalendarTime(Context context, int appWidgetId) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("appwidget_calendartime_by_id_" + String.valueOf(appWidgetId)).commit();
        }

        /**
         * Removes the stored properties of widgets of widgetType whose ids are absent from
         * appWidgetIds.
         */
        public static void removeDeadWidgetPreferences(Context context, int[] appWidgetIds, WidgetType widgetType) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Iterates over the getAll() map and re-reads each matching entry through
            // getWidgetPreferences.
            Map<String, ?> preferences = prefs.getAll();

            // Keys come from getAll(), and only appwidget_preferences_by_id_ entries are examined.
            for (String markerKey : preferences.keySet()) {
                if (markerKey.startsWith("appwidget_preferences_by_id_")) {
                    // Everything after the prefix must parse as an int, or NumberFormatException is
                    // thrown.
                    int widgetId = Integer.parseInt(markerKey.replace("appwidget_preferences_by_id_", ""));
                    // Parses the entry's JSON again instead of using the map value directly.
                    WidgetProperties widgetPreferences = getWidgetPreferences(context, widgetId);
                    // Widgets of another type are skipped, because appWidgetIds lists only the live
                    // ids of widgetType.
                    if (widgetPreferences.getWidgetType() != widgetType) {
                        continue;
                    }

                    // Example: with stored ids 3, 5 and 8 of widgetType and appWidgetIds {3, 8},
                    // ids 3 and 8 find a match, so only the entry for id 5 is removed.
                    boolean exists = false;
                    for (int newIds : appWidgetIds) {
                        if (newIds == widgetId) {
                            exists = true;
                            break;
                        }
                    }

                    // With an empty appWidgetIds no id matches, so every entry of widgetType is
                    // removed.
                    if (exists) continue;

                    // Only the properties entry is dropped; the other per-widget keys are left in
                    // place.
                    prefs.edit().remove(markerKey).apply();
                }
            }
        }


        /**
         * Returns null until colors are stored.
         */
        public static String getWidgetUiElementColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("widget_ui_element_colors_last_used", DEF_WIDGET_UI_ELEMENT_COLORS);
        }

        /**
         * Stored as given with apply().
         */
        public static void setWidgetUiElementColorsLastUsed(Context context, String colors) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("widget_ui_element_colors_last_used", colors).apply();
        }
    }

    /**
     * Groups year view settings: the 12-month layout and the heat map.
     */
    public static class Year {
        public static boolean getShow12Months(Context context) {
            // The key "show_big_number" backs the 12-month setting, and renaming it would drop stored
            // choices. It defaults to true.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_big_number", true);
        }

        /**
         * Writes the same "show_big_number" key that getShow12Months reads.
         */
        public static void setShow12Months(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_big_number", value).apply();
        }

        public static boolean getShowHeatMap(Context context) {
            // The heat map shows unless turned off.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_heat_map", true);
        }

        /**
         * Storing false hides the heat map until true is stored again.
         */
        public static void setShowHeatMap(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_heat_map", value).apply();
        }
    }
}
