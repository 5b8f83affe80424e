package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Set;

public class Settings {

    /**
     * Static readers and writers for agenda settings in the app's default SharedPreferences. Each key
     * must always hold one type, because a getter of another type throws ClassCastException. Defaults
     * apply only while a key is absent and are never written back.
     */
    public static class Agenda {

        /**
         * This is null, so getAgendaAlldayIndicator returns null rather than an empty set while
         * nothing is stored.
         */
        public static final Set<String> DEF_AGENDA_ALLDAY_INDICATOR = null;

        public static int getAgendaShowDescription(Context context) {
            // Returns 2 while unset; a stored int is passed through without a range check.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_show_description", 2);
        }

        public static int getAgendaMultiDayEvents(Context context) {
            // Defaults to 3 while unset, with no bounds applied here.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_multi_day_events", 3);
        }

        public static boolean getAgendaEventsOverMidnight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_events_over_midnight", true);
        }

        public static boolean getAgendaShowEmptyDays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_empty_days", false);
        }

        public static boolean getAgendaShowLocation(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_location", true);
        }

        public static boolean getAgendaShowMapIcon(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_map_icon", true);
        }

        public static boolean getAgendaShowLinkedContact(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_linked_contact", true);
        }

        public static boolean getAgendaColorizeEventTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_colorize_event_title", false);
        }

        public static boolean getAgendaColorizeDays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_colorize_days", false);
        }

        public static boolean getAgendaShowFullTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_full_title", false);
        }

        public static boolean getAgendaDirectEditing(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_direct_editing", true);
        }

        public static int getAgendaColorBoxLayout(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_color_box_layout", 1);
        }

        public static int getAgendaColorBoxSize(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_color_box_size", 2);
        }

        /**
         * May return null. The set belongs to SharedPreferences and must not be changed in place; copy
         * it, edit the copy, then save it through setAgendaAlldayIndicator.
         */
        public static Set<String> getAgendaAlldayIndicator(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("agenda_allday_indicator", DEF_AGENDA_ALLDAY_INDICATOR);
        }

        /**
         * apply() updates the in-memory value at once and writes to disk in the background, so a
         * following get sees the new set. Passing null removes the key, and the getter then returns
         * null again.
         */
        public static void setAgendaAlldayIndicator(Context context, Set<String> newIndicators) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("agenda_allday_indicator", newIndicators).apply();
        }

        public static boolean getAgendaShowWeekNumber(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_week_number", true);
        }
    }

    /**
     * Settings for the create and edit screens. 'create_shows' defaults to 1 and 'edit_shows' to 2, so
     * the two screens start out with different values until the user stores one.
     */
    public static class CreateEdit {

        public static int getBackButtonMode(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("back_button_mode", 2);
        }

        public static int getCreateShows(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("create_shows", 1);
        }

        public static int getEditShows(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("edit_shows", 2);
        }

        public static boolean getJumpToEventTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("jump_to_event_time", false);
        }

    }

    /**
     * Day view toggles. All three read true until false is stored, so a missing key counts as enabled.
     */
    public static class Day {
        public static boolean getDayShowTasks(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_tasks", true);
        }

        public static boolean getDayShowBirthdays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_birthdays", true);
        }

        public static boolean getDayKeyboardShortcuts(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_keyboard_shortcuts", true);
        }
    }

    public static class Detail {
        /**
         * Returns 0 while unset; stored ints are not range-checked.
         */
        public static int getTapOnContactName(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tap_on_contact_name", 0);
        }
    }

    /**
     * Reminder defaults differ per getter and are returned as-is while a key is absent: -1 for events
     * and tasks, -11111 for all-day events and -1441 for birthdays.
     */
    public static class EventDefaults {
        public static int getStandardReminderTimeEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_events", -1);
        }

        public static int getStandardReminderTimeEventsAllDay(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_events_all_day", -11111);
        }

        /**
         * Read with getLong, so the key must be written with putLong; an int stored here throws
         * ClassCastException. Returns -1 while unset.
         */
        public static long getStandardCalendar(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("standard_calendar", -1L);
        }

        public static int getStandardEventTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_event_time", 60);
        }

        public static int getStandardShowMeAs(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_show_me_as", 0);
        }

        public static int getStandardPrivacy(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_privacy", 0);
        }

        public static int getStandardReminderTimeTasks(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_tasks", -1);
        }

        public static int getStandardReminderTimeBirthdays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_birthdays", -1441);
        }
    }

    /**
     * One boolean per shortcut, each defaulting to true, so every shortcut counts as enabled until its
     * key is stored as false. Each getter reads its own key, and turning one off changes no other
     * here.
     */
    public static class KeyboardShortcuts {

        public static boolean getKeyboardShortcutEsc(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_esc", true);
        }

        public static boolean getKeyboardShortcutNewEvent(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_new_event", true);
        }

        public static boolean getKeyboardShortcutNewTask(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_new_task", true);
        }

        public static boolean getKeyboardShortcutToday(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_today", true);
        }

        public static boolean getKeyboardShortcutGoto(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_goto", true);
        }

        public static boolean getKeyboardShortcutSearchInView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_search_in_view", true);
        }

        public static boolean getKeyboardShortcutNextPrevious(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_next_previous", true);
        }

        public static boolean getKeyboardShortcutYear(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_year", true);
        }

        public static boolean getKeyboardShortcutMonth(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_month", true);
        }

        public static boolean getKeyboardShortcutWeek(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_week", true);
        }

        public static boolean getKeyboardShortcutDay(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_day", true);
        }

        public static boolean getKeyboardShortcutAgenda(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_agenda", true);
        }

        /**
         * 'keyboard_shortcut_search' and 'keyboard_shortcut_search_in_view' are separate keys and are
         * switched independently.
         */
        public static boolean getKeyboardShortcutSearch(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_search", true);
        }

        public static boolean getKeyboardShortcutManage(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_manage", true);
        }

        public static boolean getKeyboardShortcutSettings(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_settings", true);
        }

        /**
         * 'keyboard_shortcut_number_days' and 'keyboard_shortcut_number_weeks' are separate keys, so
         * either can be off while the other stays on.
         */
        public static boolean getKeyboardShortcutNumberDays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_number_days", true);
        }

        /**
         * Drag-and-drop copy, move, delete and undo each use their own key and can be disabled
         * independently.
         */
        public static boolean getKeyboardShortcutDragAndDropCopy(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_drag_and_drop_copy", true);
        }

        public static boolean getKeyboardShortcutDragAndDropMove(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_drag_and_drop_move", true);
        }

        public static boolean getKeyboardShortcutMultiSelection(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_multi_selection", true);
        }

        public static boolean getKeyboardShortcutDragAndDropDelete(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_drag_and_drop_delete", true);
        }

        public static boolean getKeyboardShortcutDragAndDropUndo(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_drag_and_drop_undo", true);
        }

        public static boolean getKeyboardShortcutNumberWeeks(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_number_weeks", true);
        }

        public static boolean getKeyboardShortcutEdit(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_edit", true);
        }

        /**
         * 'keyboard_shortcut_delete' is separate from 'keyboard_shortcut_drag_and_drop_delete';
         * switching one off leaves the other as stored.
         */
        public static boolean getKeyboardShortcutDelete(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_delete", true);
        }

        public static boolean getKeyboardShortcutMoveTo(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_move_to", true);
        }

        /**
         * 'keyboard_shortcut_copy', 'keyboard_shortcut_multi_copy' and
         * 'keyboard_shortcut_drag_and_drop_copy' are three independent keys.
         */
        public static boolean getKeyboardShortcutCopy(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_copy", true);
        }

        public static boolean getKeyboardShortcutMultiCopy(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_multi_copy", true);
        }

        public static boolean getKeyboardShortcutMarkDateRange(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcut_mark_date_range", true);
        }
    }

    public static class LanguageAndHandling {

        /**
         * Returns 0 while unset; stored ints pass through without validation.
         */
        public static int getLanguage(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("language", 0);
        }
    }

    /**
     * Month view settings. Int getters return stored values unchecked, and each boolean has its own
     * default.
     */
    public static class Month {

        public static int getMonthViewStartWith(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_start_with", 0);
        }

        public static int getMonthViewColorizeTitleBackground(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_colorize_title_background", 1);
        }

        public static int getMonthViewAllDayLines(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_all_day_lines", 2);
        }

        public static boolean getMonthEventsOverMidnight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_events_over_midnight", true);
        }

        public static boolean getMonthShowEventTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_event_time", false);
        }

        /**
         * apply() makes the value visible to getMonthShowEventTime at once and persists it
         * asynchronously, so a process death before the write ends can lose it.
         */
        public static void setMonthShowEventTime(Context context, boolean show) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("month_show_event_time", show).apply();
        }

        /**
         * The key has no 'month_' prefix. Any other reader of 'show_week_numbers' in the shared
         * default file sees the same value.
         */
        public static boolean getShowWeekNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_week_numbers", true);
        }

        /**
         * Saturday and Sunday use separate keys that both default to true, so either day can be hidden
         * alone.
         */
        public static boolean getMonthShowSaturday(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_saturday", true);
        }

        public static boolean getMonthShowSunday(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_sunday", true);
        }

        public static int getMonthViewShowDayNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_show_day_numbers", 0);
        }

        public static boolean getMonthShowEndTimeInPopup(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_end_time_in_popup", true);
        }

        public static boolean getMonthShowMapIconInPopup(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_map_icon_in_popup", true);
        }

        public static int getMonthTitleInPopup(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_title_in_popup", 1);
        }
    }

    /**
     * Both opt-ins read true until the user stores false, so with no stored choice the getters report
     * opted in.
     */
    public static class Privacy {

        public static boolean getAnalyticsOptIn(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("analytics_opt_in", true);
        }

        /**
         * apply() is asynchronous; the getter returns the new state at once, while the file is written
         * later.
         */
        public static void setAnalyticsOptIn(Context context, boolean newState) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("analytics_opt_in", newState).apply();
        }

        public static boolean getCrashlyticsOptIn(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("crashlytics_opt_in", true);
        }

        public static void setCrashlyticsOptIn(Context context, boolean newState) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("crashlytics_opt_in", newState).apply();
        }

    }

    public static class ReminderGeneral {
        public static int getNotificationMode(Context context) {
            // 0: notification and popup, 1: notification, 2: neither (AlertService.postNotifications).
            // While unset, reminders notify.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("notification_mode", 1);
        }

        public static void setNotificationMode(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notification_mode", value).apply();
        }

        /**
         * The default is the platform's default notification sound URI. A stored string is returned
         * unchanged, including an empty one.
         */
        public static String getRingtone(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone", "content://settings/system/notification_sound");
        }

        /**
         * Vibration defaults to 2 and vibration length to 0; both ints are read without range checks.
         */
        public static int getVibration(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration", 2);
        }

        public static int getVibrationLength(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration_length", 0);
        }

        public static boolean getUseLed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_led", true);
        }
    }

    public static class ReminderOngoing {
        /**
         * The generic key 'is_enabled' lives in the shared default file, so any other use of that key
         * reads and writes this same value.
         */
        public static boolean getIsEnabled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_enabled", false);
        }
    }

    public static class ReminderSnooze {
        /**
         * Both snooze settings default to 0 and use separate keys, read unchecked.
         */
        public static int getSnoozeAll(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_all", 0);
        }

        public static int getSnoozeIndividual(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_individual", 0);
        }
    }

    public static class Tasks {
        /**
         * Returns 1 while unset; no range check on stored values.
         */
        public static int getTasksPostponeTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tasks_postpone_time", 1);
        }
    }

    /**
     * Static accessors for the theme choice and the color settings, all kept in the app's default
     * SharedPreferences. Each getter returns the int stored under its key, or the literal default in
     * the call when that key has never been written. The default is not written back, so editing a
     * literal here changes what every install without a stored value shows. The key strings are what
     * is persisted: renaming one leaves the old value unread and falls back to the default. Colors are
     * packed ARGB ints with alpha in the top byte, so 0xffffffff is opaque white and 0xdd333333 is
     * partly transparent.
     */
    public static class Themecolor {

        /**
         * Returns the stored theme number, or 3 when "theme" has never been written. Nothing here
         * limits the range, so any int that was stored comes back unchanged.
         */
        public static int getTheme(Context context) {
            // getInt throws ClassCastException if the key holds a value of another type, for example a
            // String. Every getter in this class follows that rule for its own key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 3);
        }

        /**
         * Stores the value without any check. apply() updates the in-memory preferences at once and
         * writes to disk in the background. A getter called right after sees the new value, but the
         * disk write can be lost if the process ends before it finishes.
         */
        public static void setTheme(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme", value).apply();
        }

        /** Classical Light Colors **/

        public static int getTodayColorLight(Context context) {
            // The Classical Light block has getters only; this class has no setter for any "_light"
            // key. Today defaults to 0xfffff7c7 while every weekday defaults to opaque white
            // 0xffffffff, so today is the only cell that differs until values are stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_light", 0xfffff7c7);
        }

        public static int getMondayColorLight(Context context) {
            // Each weekday has its own key. The seven days share one default but can diverge once any
            // of them is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_light", 0xffffffff);
        }

        public static int getTuesdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_light", 0xffffffff);
        }

        public static int getWednesdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_light", 0xffffffff);
        }

        public static int getThursdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_light", 0xffffffff);
        }

        public static int getFridayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_light", 0xffffffff);
        }

        public static int getSaturdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_light", 0xffffffff);
        }

        public static int getSundayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_light", 0xffffffff);
        }

        public static int getLastNextMonthBackgroundColorLight(Context context) {
            // Default 0xffececec, the same as the White block's key for this role. The two keys are
            // stored separately, so a value stored for one never shows up in the other.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_light", 0xffececec);
        }

        /** Classical Dark Colors **/

        public static int getTodayColorDark(Context context) {
            // Classical Dark defaults put today at 0xff333333 against 0xff202020 for every weekday.
            // This block is read-only in this class, like Classical Light.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark", 0xff333333);
        }

        public static int getMondayColorDark(Context context) {
            // Every Classical Dark weekday defaults to 0xff202020, the same weekday default used by
            // Full Dark and by every dark preset except AMOLED.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark", 0xff202020);
        }

        public static int getTuesdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark", 0xff202020);
        }

        public static int getWednesdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark", 0xff202020);
        }

        public static int getThursdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark", 0xff202020);
        }

        public static int getFridayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark", 0xff202020);
        }

        public static int getSaturdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark", 0xff202020);
        }

        public static int getSundayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark", 0xff202020);
        }

        /** Full Dark Colors **/

        public static int getTodayColorFullDark(Context context) {
            // Full Dark today defaults to 0xff3a3a3a, not the 0xff333333 of Classical Dark. The keys
            // are separate, so storing one has no effect on the other.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_full_dark", 0xff3a3a3a);
        }

        public static void setTodayColorFullDark(Context context, int value) {
            // Each Full Dark setter writes only its own key. Changing several colors takes one call
            // per key, and each call schedules its own background write.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("today_color_full_dark", value).apply();
        }

        public static int getMondayColorFullDark(Context context) {
            // Full Dark weekdays default to 0xff202020, the same as Classical Dark, but under
            // "_full_dark" keys.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_full_dark", 0xff202020);
        }

        public static void setMondayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("monday_color_full_dark", value).apply();
        }

        public static int getTuesdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_full_dark", 0xff202020);
        }

        public static void setTuesdayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tuesday_color_full_dark", value).apply();
        }

        public static int getWednesdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_full_dark", 0xff202020);
        }

        public static void setWednesdayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("wednesday_color_full_dark", value).apply();
        }

        public static int getThursdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_full_dark", 0xff202020);
        }

        public static void setThursdayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("thursday_color_full_dark", value).apply();
        }

        public static int getFridayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_full_dark", 0xff202020);
        }

        public static void setFridayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("friday_color_full_dark", value).apply();
        }

        public static int getSaturdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_full_dark", 0xff202020);
        }

        public static void setSaturdayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("saturday_color_full_dark", value).apply();
        }

        public static int getSundayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_full_dark", 0xff202020);
        }

        public static void setSundayColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sunday_color_full_dark", value).apply();
        }

        public static int getStatusbarColorFullDark(Context context) {
            // The status bar, action bar and favorite bar all default to opaque black 0xff000000 in
            // Full Dark.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("statusbar_color_full_dark", 0xff000000);
        }

        public static void setStatusbarColorFullDark(Context context, int value) {
            // Stored as given. A value with an alpha byte below 0xff comes back with that alpha
            // unchanged.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("statusbar_color_full_dark", value).apply();
        }

        public static int getActionbarColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_color_full_dark", 0xff000000);
        }

        public static void setActionbarColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("actionbar_color_full_dark", value).apply();
        }

        public static int getActionbarContentColorFullDark(Context context) {
            // This class only reads this key; it has no setter here. It defaults to opaque white
            // 0xffffffff, the inverse of the action bar's 0xff000000 default.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_content_color_full_dark", 0xffffffff);
        }

        public static int getFavoritebarColorFullDark(Context context) {
            // The favorite bar shares the action bar's 0xff000000 default, but under its own key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("favoritebar_color_full_dark", 0xff000000);
        }

        public static void setFavoritebarColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favoritebar_color_full_dark", value).apply();
        }

        public static int getFabColorNormalFullDark(Context context) {
            // The normal FAB color defaults to 0xff383838.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_normal_full_dark", 0xff383838);
        }

        public static void setFabColorNormalFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_normal_full_dark", value).apply();
        }

        public static int getFabColorPressedFullDark(Context context) {
            // The pressed FAB color defaults to 0xff444444, lighter than the normal 0xff383838 by 12
            // per channel (0x44 = 68, 0x38 = 56).
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_pressed_full_dark", 0xff444444);
        }

        public static void setFabColorPressedFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_pressed_full_dark", value).apply();
        }

        public static int getFabColorDimBackgroundFullDark(Context context) {
            // The alpha byte 0xdd is 221 of 255, about 87 % opaque, so content behind stays faintly
            // visible. This class has no setter for this key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_dim_background_full_dark", 0xdd333333);
        }

        public static int getFabIconColorFullDark(Context context) {
            // This class only reads this key. It defaults to opaque white, matching the action bar
            // content default.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_icon_color_full_dark", 0xffffffff);
        }

        public static int getLastNextMonthBackgroundColorFullDark(Context context) {
            // Defaults to 0xff262626, 6 per channel above the 0xff202020 weekday default (0x26 = 38,
            // 0x20 = 32), so days outside the month differ slightly from in-month days.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_full_dark", 0xff262626);
        }

        public static void setLastNextMonthBackgroundColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_next_month_background_color_full_dark", value).apply();
        }

        public static int getDrawerTopFullDark(Context context) {
            // The drawer top defaults to 0xff202020, the same as the Full Dark weekday default.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_full_dark", 0xff202020);
        }

        public static void setDrawerTopFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_top_full_dark", value).apply();
        }

        public static int getDrawerBottomFullDark(Context context) {
            // The drawer bottom defaults to 0xff1c1c1c, 4 per channel below the drawer top's
            // 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_full_dark", 0xff1c1c1c);
        }

        public static void setDrawerBottomFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_bottom_full_dark", value).apply();
        }

        public static int getDrawerTopTextColorFullDark(Context context) {
            // This class only reads this key. It defaults to 0xffe6e6e6.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_text_color_full_dark", 0xffe6e6e6);
        }

        public static int getDrawerTopDateColorFullDark(Context context) {
            // This class only reads this key. It shares the 0xff999999 default with the drawer bottom
            // content color but has its own key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_date_color_full_dark", 0xff999999);
        }

        public static int getDrawerBottomContentColorFullDark(Context context) {
            // This class only reads this key. Its default 0xff999999 is the same as the drawer top
            // date color.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_content_color_full_dark", 0xff999999);
        }

        public static int getMonthPopupColorFullDark(Context context) {
            // The month popup defaults to opaque black 0xff000000.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_popup_color_full_dark", 0xff000000);
        }

        public static void setMonthPopupColorFullDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("month_popup_color_full_dark", value).apply();
        }

        /** White Colors **/

        public static int getTodayColorWhite(Context context) {
            // The White block uses the same today and weekday defaults as Classical Light (0xfffff7c7
            // and 0xffffffff). Unlike that block it has setters and "_white" keys, so the two never
            // share stored values.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_white", 0xfffff7c7);
        }

        public static void setTodayColorWhite(Context context, int value) {
            // Writes only "today_color_white". The Classical Light today key keeps its own value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("today_color_white", value).apply();
        }

        public static int getMondayColorWhite(Context context) {
            // White weekdays default to opaque white 0xffffffff, one key per day.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_white", 0xffffffff);
        }

        public static void setMondayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("monday_color_white", value).apply();
        }

        public static int getTuesdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_white", 0xffffffff);
        }

        public static void setTuesdayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tuesday_color_white", value).apply();
        }

        public static int getWednesdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_white", 0xffffffff);
        }

        public static void setWednesdayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("wednesday_color_white", value).apply();
        }

        public static int getThursdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_white", 0xffffffff);
        }

        public static void setThursdayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("thursday_color_white", value).apply();
        }

        public static int getFridayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_white", 0xffffffff);
        }

        public static void setFridayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("friday_color_white", value).apply();
        }

        public static int getSaturdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_white", 0xffffffff);
        }

        public static void setSaturdayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("saturday_color_white", value).apply();
        }

        public static int getSundayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_white", 0xffffffff);
        }

        public static void setSundayColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sunday_color_white", value).apply();
        }

        public static int getStatusbarColorWhite(Context context) {
            // The status bar, action bar and favorite bar default to opaque white in this block, the
            // reverse of Full Dark's black defaults.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("statusbar_color_white", 0xffffffff);
        }

        public static void setStatusbarColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("statusbar_color_white", value).apply();
        }

        public static int getActionbarColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_color_white", 0xffffffff);
        }

        public static void setActionbarColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("actionbar_color_white", value).apply();
        }

        public static int getActionbarContentColorWhite(Context context) {
            // This class only reads this key. It defaults to opaque black 0xff000000, the inverse of
            // the white action bar default.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_content_color_white", 0xff000000);
        }

        public static int getFavoritebarColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("favoritebar_color_white", 0xffffffff);
        }

        public static void setFavoritebarColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favoritebar_color_white", value).apply();
        }

        public static int getFabColorNormalWhite(Context context) {
            // The normal FAB color defaults to opaque white 0xffffffff.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_normal_white", 0xffffffff);
        }

        public static void setFabColorNormalWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_normal_white", value).apply();
        }

        public static int getFabColorPressedWhite(Context context) {
            // The pressed FAB color defaults to 0xffb3b3b3, darker than the normal white by 76 per
            // channel (0xff = 255, 0xb3 = 179).
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_pressed_white", 0xffb3b3b3);
        }

        public static void setFabColorPressedWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_pressed_white", value).apply();
        }

        public static int getFabColorDimBackgroundWhite(Context context) {
            // The alpha byte 0xdd is 221 of 255, about 87 % opaque white. This class has no setter for
            // this key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_dim_background_white", 0xddffffff);
        }

        public static int getFabIconColorWhite(Context context) {
            // This class only reads this key. It defaults to opaque black.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_icon_color_white", 0xff000000);
        }

        public static int getLastNextMonthBackgroundColorWhite(Context context) {
            // Default 0xffececec, the same as the Classical Light key for this role but stored
            // separately.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_white", 0xffececec);
        }

        public static void setLastNextMonthBackgroundColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_next_month_background_color_white", value).apply();
        }

        public static int getDrawerTopWhite(Context context) {
            // The drawer top defaults to opaque white 0xffffffff.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_white", 0xffffffff);
        }

        public static void setDrawerTopWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_top_white", value).apply();
        }

        public static int getDrawerBottomWhite(Context context) {
            // The drawer bottom defaults to 0xfff3f3f3, 12 per channel below the drawer top's white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_white", 0xfff3f3f3);
        }

        public static void setDrawerBottomWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_bottom_white", value).apply();
        }

        public static int getDrawerTopTextColorWhite(Context context) {
            // Black at alpha 0xde, which is 222 of 255, about 87 %. The color shown depends on what
            // lies beneath. This class only reads this key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_text_color_white", 0xde000000);
        }

        public static int getDrawerTopDateColorWhite(Context context) {
            // Black at alpha 0x42, which is 66 of 255, about 26 %. This class only reads this key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_date_color_white", 0x42000000);
        }

        public static int getDrawerBottomContentColorWhite(Context context) {
            // Black at alpha 0x8a, which is 138 of 255, about 54 %. This class only reads this key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_content_color_white", 0x8a000000);
        }

        public static int getMonthPopupColorWhite(Context context) {
            // The month popup defaults to opaque white 0xffffffff.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_popup_color_white", 0xffffffff);
        }

        public static void setMonthPopupColorWhite(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("month_popup_color_white", value).apply();
        }

        /** Theme Preset Blue Diamond Colors **/

        public static int getTodayColorBlueDiamond(Context context) {
            // The preset blocks from here on have getters only, one key per preset and role. Light
            // presets give today a tinted default (here 0xffe4f0ff) and every weekday opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_blue_diamond", 0xffe4f0ff);
        }

        public static int getMondayColorBlueDiamond(Context context) {
            // A stored value for one preset's weekday never affects the same weekday in another
            // preset, because each preset has its own key suffix.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_blue_diamond", 0xffffffff);
        }

        public static int getTuesdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_blue_diamond", 0xffffffff);
        }

        public static int getWednesdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_blue_diamond", 0xffffffff);
        }

        public static int getThursdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_blue_diamond", 0xffffffff);
        }

        public static int getFridayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_blue_diamond", 0xffffffff);
        }

        public static int getSaturdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_blue_diamond", 0xffffffff);
        }

        public static int getSundayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_blue_diamond", 0xffffffff);
        }

        /** Theme Preset Violet Bloom Colors **/

        public static int getTodayColorVioletBloom(Context context) {
            // Violet Bloom today defaults to 0xffffdbf5. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_violet_bloom", 0xffffdbf5);
        }

        public static int getMondayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_violet_bloom", 0xffffffff);
        }

        public static int getTuesdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_violet_bloom", 0xffffffff);
        }

        public static int getWednesdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_violet_bloom", 0xffffffff);
        }

        public static int getThursdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_violet_bloom", 0xffffffff);
        }

        public static int getFridayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_violet_bloom", 0xffffffff);
        }

        public static int getSaturdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_violet_bloom", 0xffffffff);
        }

        public static int getSundayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_violet_bloom", 0xffffffff);
        }

        /** Theme Preset Grey Colors **/

        public static int getTodayColorGrey(Context context) {
            // Grey today defaults to 0xffdedede. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_grey", 0xffdedede);
        }

        public static int getMondayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_grey", 0xffffffff);
        }

        public static int getTuesdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_grey", 0xffffffff);
        }

        public static int getWednesdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_grey", 0xffffffff);
        }

        public static int getThursdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_grey", 0xffffffff);
        }

        public static int getFridayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_grey", 0xffffffff);
        }

        public static int getSaturdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_grey", 0xffffffff);
        }

        public static int getSundayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_grey", 0xffffffff);
        }

        /** Theme Preset Cyan Colors **/

        public static int getTodayColorCyan(Context context) {
            // Cyan today defaults to 0xffe2fbfb. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_cyan", 0xffe2fbfb);
        }

        public static int getMondayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_cyan", 0xffffffff);
        }

        public static int getTuesdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_cyan", 0xffffffff);
        }

        public static int getWednesdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_cyan", 0xffffffff);
        }

        public static int getThursdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_cyan", 0xffffffff);
        }

        public static int getFridayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_cyan", 0xffffffff);
        }

        public static int getSaturdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_cyan", 0xffffffff);
        }

        public static int getSundayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_cyan", 0xffffffff);
        }

        /** Theme Preset Dark Red Colors **/

        public static int getTodayColorDarkRed(Context context) {
            // Dark Red today defaults to 0xff561414. Its weekdays use the shared dark default
            // 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_red", 0xff561414);
        }

        public static int getMondayColorDarkRed(Context context) {
            // The dark weekday default 0xff202020 is the same across Dark Red and the other dark
            // presets except AMOLED.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_red", 0xff202020);
        }

        public static int getTuesdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_red", 0xff202020);
        }

        public static int getWednesdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_red", 0xff202020);
        }

        public static int getThursdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_red", 0xff202020);
        }

        public static int getFridayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_red", 0xff202020);
        }

        public static int getSaturdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_red", 0xff202020);
        }

        public static int getSundayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_red", 0xff202020);
        }

        /** Theme Preset Mother Nature Colors **/

        public static int getTodayColorMotherNature(Context context) {
            // Mother Nature today defaults to 0xffeffbef. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_mother_nature", 0xffeffbef);
        }

        public static int getMondayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_mother_nature", 0xffffffff);
        }

        public static int getTuesdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_mother_nature", 0xffffffff);
        }

        public static int getWednesdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_mother_nature", 0xffffffff);
        }

        public static int getThursdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_mother_nature", 0xffffffff);
        }

        public static int getFridayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_mother_nature", 0xffffffff);
        }

        public static int getSaturdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_mother_nature", 0xffffffff);
        }

        public static int getSundayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_mother_nature", 0xffffffff);
        }

        /** Theme Preset Pink Lady Colors **/

        public static int getTodayColorPinkLady(Context context) {
            // Pink Lady today defaults to 0xffffd1eb.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_pink_lady", 0xffffd1eb);
        }

        public static int getMondayColorPinkLady(Context context) {
            // Pink Lady is the only preset whose weekdays default to neither white nor 0xff202020. All
            // seven days default to 0xfff9e5ee.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_pink_lady", 0xfff9e5ee);
        }

        public static int getTuesdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_pink_lady", 0xfff9e5ee);
        }

        public static int getWednesdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_pink_lady", 0xfff9e5ee);
        }

        public static int getThursdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_pink_lady", 0xfff9e5ee);
        }

        public static int getFridayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_pink_lady", 0xfff9e5ee);
        }

        public static int getSaturdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_pink_lady", 0xfff9e5ee);
        }

        public static int getSundayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_pink_lady", 0xfff9e5ee);
        }

        /** Theme Preset Light Red Colors **/

        public static int getTodayColorLightRed(Context context) {
            // Light Red today defaults to 0xfffbe2e2. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_light_red", 0xfffbe2e2);
        }

        public static int getMondayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_light_red", 0xffffffff);
        }

        public static int getTuesdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_light_red", 0xffffffff);
        }

        public static int getWednesdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_light_red", 0xffffffff);
        }

        public static int getThursdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_light_red", 0xffffffff);
        }

        public static int getFridayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_light_red", 0xffffffff);
        }

        public static int getSaturdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_light_red", 0xffffffff);
        }

        public static int getSundayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_light_red", 0xffffffff);
        }

        /** Theme Preset Dark Blue Diamond Colors **/

        public static int getTodayColorDarkBlueDiamond(Context context) {
            // Dark Blue Diamond today defaults to 0xff232c3b. Its weekdays use 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_blue_diamond", 0xff232c3b);
        }

        public static int getMondayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_blue_diamond", 0xff202020);
        }

        public static int getTuesdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_blue_diamond", 0xff202020);
        }

        public static int getWednesdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_blue_diamond", 0xff202020);
        }

        public static int getThursdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_blue_diamond", 0xff202020);
        }

        public static int getFridayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_blue_diamond", 0xff202020);
        }

        public static int getSaturdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_blue_diamond", 0xff202020);
        }

        public static int getSundayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_blue_diamond", 0xff202020);
        }

        /** Theme Preset Dark Cyan Colors **/

        public static int getTodayColorDarkCyan(Context context) {
            // Dark Cyan today defaults to 0xff2d363c. Its weekdays use 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_cyan", 0xff2d363c);
        }

        public static int getMondayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_cyan", 0xff202020);
        }

        public static int getTuesdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_cyan", 0xff202020);
        }

        public static int getWednesdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_cyan", 0xff202020);
        }

        public static int getThursdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_cyan", 0xff202020);
        }

        public static int getFridayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_cyan", 0xff202020);
        }

        public static int getSaturdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_cyan", 0xff202020);
        }

        public static int getSundayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_cyan", 0xff202020);
        }

        /** Theme Preset Dark Mother Nature Colors **/

        public static int getTodayColorDarkMotherNature(Context context) {
            // Dark Mother Nature today defaults to 0xff2f4430. Its weekdays use 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_mother_nature", 0xff2f4430);
        }

        public static int getMondayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_mother_nature", 0xff202020);
        }

        public static int getTuesdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_mother_nature", 0xff202020);
        }

        public static int getWednesdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_mother_nature", 0xff202020);
        }

        public static int getThursdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_mother_nature", 0xff202020);
        }

        public static int getFridayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_mother_nature", 0xff202020);
        }

        public static int getSaturdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_mother_nature", 0xff202020);
        }

        public static int getSundayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_mother_nature", 0xff202020);
        }

        /** Theme Preset Dark Grey Colors **/

        public static int getTodayColorDarkGrey(Context context) {
            // Dark Grey today defaults to 0xff424242. Its weekdays use 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_grey", 0xff424242);
        }

        public static int getMondayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_grey", 0xff202020);
        }

        public static int getTuesdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_grey", 0xff202020);
        }

        public static int getWednesdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_grey", 0xff202020);
        }

        public static int getThursdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_grey", 0xff202020);
        }

        public static int getFridayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_grey", 0xff202020);
        }

        public static int getSaturdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_grey", 0xff202020);
        }

        public static int getSundayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_grey", 0xff202020);
        }

        /** Theme Preset Dark Violet Bloom Colors **/

        public static int getTodayColorDarkVioletBloom(Context context) {
            // Dark Violet Bloom today defaults to 0xff52464d. Its weekdays use 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_violet_bloom", 0xff52464d);
        }

        public static int getMondayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_violet_bloom", 0xff202020);
        }

        public static int getTuesdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_violet_bloom", 0xff202020);
        }

        public static int getWednesdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_violet_bloom", 0xff202020);
        }

        public static int getThursdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_violet_bloom", 0xff202020);
        }

        public static int getFridayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_violet_bloom", 0xff202020);
        }

        public static int getSaturdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_violet_bloom", 0xff202020);
        }

        public static int getSundayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_violet_bloom", 0xff202020);
        }

        /** Theme Preset Strawberry Cake Colors **/

        public static int getTodayColorStrawberryCake(Context context) {
            // Strawberry Cake today defaults to 0xffffeaf3. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_strawberry_cake", 0xffffeaf3);
        }

        public static int getMondayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_strawberry_cake", 0xffffffff);
        }

        public static int getTuesdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_strawberry_cake", 0xffffffff);
        }

        public static int getWednesdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_strawberry_cake", 0xffffffff);
        }

        public static int getThursdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_strawberry_cake", 0xffffffff);
        }

        public static int getFridayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_strawberry_cake", 0xffffffff);
        }

        public static int getSaturdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_strawberry_cake", 0xffffffff);
        }

        public static int getSundayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_strawberry_cake", 0xffffffff);
        }

        /** Theme Preset Warm Sunset Colors **/

        public static int getTodayColorWarmSunset(Context context) {
            // Warm Sunset today defaults to 0xfffff5dc. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_warm_sunset", 0xfffff5dc);
        }

        public static int getMondayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_warm_sunset", 0xffffffff);
        }

        public static int getTuesdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_warm_sunset", 0xffffffff);
        }

        public static int getWednesdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_warm_sunset", 0xffffffff);
        }

        public static int getThursdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_warm_sunset", 0xffffffff);
        }

        public static int getFridayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_warm_sunset", 0xffffffff);
        }

        public static int getSaturdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_warm_sunset", 0xffffffff);
        }

        public static int getSundayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_warm_sunset", 0xffffffff);
        }

        /** Theme Preset Dark Warm Sunset Colors **/

        public static int getTodayColorDarkWarmSunset(Context context) {
            // Dark Warm Sunset today defaults to 0xff3b321d. Its weekdays use 0xff202020.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_warm_sunset", 0xff3b321d);
        }

        public static int getMondayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_warm_sunset", 0xff202020);
        }

        public static int getTuesdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_warm_sunset", 0xff202020);
        }

        public static int getWednesdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_warm_sunset", 0xff202020);
        }

        public static int getThursdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_warm_sunset", 0xff202020);
        }

        public static int getFridayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_warm_sunset", 0xff202020);
        }

        public static int getSaturdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_warm_sunset", 0xff202020);
        }

        public static int getSundayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_warm_sunset", 0xff202020);
        }

        /** Theme Preset Blue Sky Colors **/

        public static int getTodayColorBlueSky(Context context) {
            // Blue Sky today defaults to 0xfff0f7fd. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_blue_sky", 0xfff0f7fd);
        }

        public static int getMondayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_blue_sky", 0xffffffff);
        }

        public static int getTuesdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_blue_sky", 0xffffffff);
        }

        public static int getWednesdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_blue_sky", 0xffffffff);
        }

        public static int getThursdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_blue_sky", 0xffffffff);
        }

        public static int getFridayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_blue_sky", 0xffffffff);
        }

        public static int getSaturdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_blue_sky", 0xffffffff);
        }

        public static int getSundayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_blue_sky", 0xffffffff);
        }

        /** Theme Preset Caramel Coffee Colors **/

        public static int getTodayColorCaramelCoffee(Context context) {
            // Caramel Coffee today defaults to 0xffeee2d9. Its weekdays default to opaque white.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_caramel_coffee", 0xffeee2d9);
        }

        public static int getMondayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_caramel_coffee", 0xffffffff);
        }

        public static int getTuesdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_caramel_coffee", 0xffffffff);
        }

        public static int getWednesdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_caramel_coffee", 0xffffffff);
        }

        public static int getThursdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_caramel_coffee", 0xffffffff);
        }

        public static int getFridayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_caramel_coffee", 0xffffffff);
        }

        public static int getSaturdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_caramel_coffee", 0xffffffff);
        }

        public static int getSundayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_caramel_coffee", 0xffffffff);
        }

        /** Theme Preset AMOLED Colors **/

        public static int getTodayColorAmoled(Context context) {
            // AMOLED today defaults to 0xff5a5a5a, the lightest today default among the dark sets.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_amoled", 0xff5a5a5a);
        }

        public static int getMondayColorAmoled(Context context) {
            // AMOLED weekdays default to opaque black 0xff000000, not the 0xff202020 used by the other
            // dark presets, Classical Dark and Full Dark.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_amoled", 0xff000000);
        }

        public static int getTuesdayColorAmoled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_amoled", 0xff000000);
        }

        public static int getWednesdayColorAmoled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_amoled", 0xff000000);
        }

        public static int getThursdayColorAmoled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_amoled", 0xff000000);
        }

        public static int getFridayColorAmoled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_amoled", 0xff000000);
        }

        public static int getSaturdayColorAmoled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_amoled", 0xff000000);
        }

        public static int getSundayColorAmoled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_amoled", 0xff000000);
        }
    }

    public static class Time {

        /**
         * Defaults to 2 while unset. setWeekStartDay stores any int without bounds.
         */
        public static int getWeekStartDay(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_start_day", 2);
        }

        public static void setWeekStartDay(Context context, int weekStartDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("week_start_day", weekStartDay).apply();
        }

        public static int getWeeknumberFormat(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("weeknumber_format", 0);
        }

        /**
         * Defaults 480 and 1320 are returned as-is; nothing here keeps the start value below the end
         * value.
         */
        public static int getStartTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_time", 480);
        }

        public static int getEndTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("end_time", 1320);
        }

        public static boolean getUseHomeTimeZone(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_home_time_zone", false);
        }

        /**
         * Returns "" while unset, independent of getUseHomeTimeZone, so a true flag does not mean a
         * zone is stored.
         */
        public static String getHomeTimeZone(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("home_time_zone", "");
        }
    }

    public static class Ui {

        /**
         * This is null, so getColorizedDaysViews returns null, not an empty set, while the key is
         * absent.
         */
        public static final Set<String> DEF_COLORIZED_DAYS_VIEWS = null;

        public static int getStartView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_view", 1);
        }

        public static int getFavoriteBarHeight(Context context) {
            // Defaults to 100. setFavoriteBarHeight stores any int without bounds, and apply() makes
            // it readable at once but writes it in the background.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("favorite_bar_height", 100);
        }

        public static void setFavoriteBarHeight(Context context, int height) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favorite_bar_height", height).apply();
        }

        public static int getTextColor(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("text_color", 1);
        }

        public static boolean getHideDeclinedEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_declined_events", false);
        }

        public static boolean getTasksHideCompleted(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_hide_completed", false);
        }

        public static boolean getTasksShowOverdueToday(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_show_overdue_today", false);
        }

        public static boolean getFilterOutDuplicates(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("filter_out_duplicates", false);
        }

        public static boolean getFadePastEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fade_past_events", false);
        }

        public static boolean getRoundCorners(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("round_corners", true);
        }

        /**
         * May return null. The set belongs to SharedPreferences and must not be changed in place; copy
         * it before editing.
         */
        public static Set<String> getColorizedDaysViews(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("colorized_days_views", DEF_COLORIZED_DAYS_VIEWS);
        }

    }

    /**
     * Four independent flags, all false by default. The calendar-color variants are separate keys from
     * the agenda and task flags, so a variant can be true while its base flag is false.
     */
    public static class UiEmoticons {
        public static boolean getEmoticonsAgenda(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_agenda", false);
        }

        public static boolean getEmoticonsAgendaWithCalendarColor(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_agenda_with_calendar_color", false);
        }

        public static boolean getEmoticonsTasks(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_tasks", false);
        }

        public static boolean getEmoticonsTasksWithCalendarColor(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_tasks_with_calendar_color", false);
        }
    }

    public static class UiFab {
        public static final Set<String> DEF_FAB_VIEWS = null;
        public static final Set<String> DEF_FAB_ACTIONS = null;

        public static boolean getFabEnabled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fab_enabled", false);
        }

        public static void setFabEnabled(Context context, boolean enabled) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fab_enabled", enabled).apply();
        }

        public static Set<String> getFabViews(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fab_views", DEF_FAB_VIEWS);
        }

        public static void setFabViews(Context context, Set<String> fabViews) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("fab_views", fabViews).apply();
        }

        public static Set<String> getFabActions(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fab_actions", DEF_FAB_ACTIONS);
        }

        public static void setFabActions(Context context, Set<String> fabActions) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("fab_actions", fabActions).apply();
        }
    }

    public static class UiFontsize {
        public static int getFontMonthText(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_text", 100);
        }

        public static int getFontMonthNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_numbers", 100);
        }

        public static int getFontMonthWeekNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_week_numbers", 100);
        }

        public static int getFontWeekTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_time", 100);
        }

        public static int getFontWeekTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_title", 100);
        }

        public static int getFontWeekLocation(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_location", 100);
        }

        public static int getFontAgendaTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_title", 100);
        }

        public static int getFontAgendaExtra(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_extra", 130);
        }

        public static int getFontAgendaHeader(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_header", 100);
        }

        public static int getFontEventDate(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_date", 100);
        }
    }

    public static class Week {
        public static int getWeekViewStartupDays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_startup_days", 7);
        }

        public static int getWeekViewStartsAt(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_starts_at", 1);
        }

        public static int getWeekViewAllDayLines(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_all_day_lines", 2);
        }

        public static int getWeekViewOverlappingEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_overlapping_events", 0);
        }

        public static boolean getWeekDirectEditing(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_direct_editing", true);
        }

        public static boolean getWeekShowEventTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_show_event_time", true);
        }

        public static boolean getWeekIndicateStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_indicate_status", false);
        }

        public static boolean getWeekOutOfSightEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_out_of_sight_events", true);
        }

        public static boolean getWeekShowWeekNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_show_week_numbers", true);
        }

        public static int getWeekLongPress(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_long_press", 0);
        }

        public static int getWeekDragAndDropInterval(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_drag_and_drop_interval", 0);
        }

        public static boolean getWeekCopyIncludesAttendees(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_copy_includes_attendees", true);
        }

        public static boolean getWeekActivateCombineEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_activate_combine_events", false);
        }

        public static boolean getWeekActivateDetachInstance(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_activate_detach_instance", false);
        }
    }

    public static class Year {
        public static int getYearViewColorBasedOnEventLength(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_color_based_on_event_length", 0);
        }

        public static int getYearViewAlldayEventsMinutes(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_allday_events_minutes", 0);
        }

        public static int getYearViewTaskMinutes(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_task_minutes", 0);
        }

        public static int getYearViewHeatMapTheme(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_heat_map_theme", 2);
        }

        public static boolean getYearViewShowWeekNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("year_view_show_week_numbers", true);
        }

        public static boolean getYearViewOnlyShowUpcomingMonths(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("year_view_only_show_upcoming_months", false);
        }
    }
}
