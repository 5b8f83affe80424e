package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * One boolean per shortcut, each defaulting to true, so every shortcut counts as enabled until its
 * key is stored as false. Each getter reads its own key, and turning one off changes no other
 * here.
 */
public class Settings$KeyboardShortcuts {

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
