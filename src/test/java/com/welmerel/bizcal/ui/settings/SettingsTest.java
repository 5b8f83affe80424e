/*
 * Opens the settings as the user does, from drawer row 7 of a fresh main activity, then drives
 * each preference through the dialog it opens. List preferences go through a DialogActivity whose
 * result is handed back by hand, number and length preferences through fragment dialogs fed key
 * events, and the theme page through its theme and colour dialogs. Each test checks the stored
 * setting and its effect: the next main activity's start view or theme, a new event's length, or
 * the restart intents the settings issue. openSettings must run first, because it fills mMain and
 * mSettings, which the other helpers read.
 */
package com.welmerel.bizcal.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.preference.Preference;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.view.DayHourMinutePicker;
import com.welmerel.bizcal.view.NumberPicker;
import com.welmerel.calendar.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The settings screen as the drawer's settings row opens it, its list and number preferences
 * through their dialogs, the theme colours page with the theme and colour dialogs, and the
 * restarts that follow a changed theme or privacy choice.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings, not by setUp; a test that never opens the settings leaves both null.
     */
    private MainActivity mMain;
    /**
     * The controller, not only the activity, so tests can pause, stop, restart and resume the
     * settings around a dialog result.
     */
    private ActivityController<SettingsActivity> mSettings;

    @Before
    public void setUp() {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        TestHost.addCalendar("Work", 0xFF1E88E5);
    }

    @Test
    public void startViewWeekOpensWeekViewOnNextStart() {
        openSettings();
        // The list offers year, month, week, day and agenda; the third row is the week view.
        pick("start_view", 2);
        // Confirming the row stored index 2 before any new main activity reads it.
        assertEquals(2, Settings.Ui.getStartView(mSettings.get()));

        // A main activity started afterwards reads the stored start view, and its drawer then
        // marks position 2 too.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        Fragment content = next.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(String.valueOf(content), content instanceof WeekFragment);
        assertEquals(2, next.getSelectedPosition());
    }

    @Test
    public void eventLengthIsUsedForNewEvent() {
        openSettings();
        // 15, 30, 45 minutes, ...: the second row is 30 minutes.
        pick("standard_event_time", 1);

        // The new event starts now; the editor is started for a result, so its intent comes from
        // the for-result queue.
        mMain.createEvent(System.currentTimeMillis());
        Intent create = Shadows.shadowOf(mMain).getNextStartedActivityForResult().intent;
        // The editor builds its new event from the intent this way.
        BaseItem event = EventUtil.createItem(mMain, create);
        // 30 minutes is 30 × 60,000 = 1,800,000 ms between start and end.
        assertEquals(30 * 60000L, event.getDtend() - event.getDtstart());
    }

    @Test
    public void customEventLengthIsAskedInMinutesDialog() {
        openSettings();
        SettingsActivity settings = mSettings.get();
        // The last row is the custom length: the list keeps 60 and a minutes dialog asks.
        pick("standard_event_time", 8);
        // The custom row stores no length of its own; 60 remains until the minutes dialog is
        // confirmed.
        assertEquals(60, Settings.EventDefaults.getStandardEventTime(settings));

        // The length dialog is a fragment nested in another fragment's child manager, so
        // PermissionFlowTest's recursive tag search is reused.
        Fragment dialog = PermissionFlowTest.find(settings.getSupportFragmentManager(), "TAG:dialog.fragment.event.length");
        DayHourMinutePicker picker = dialog.requireView().findViewById(R.id.dialog_dayhourminute);
        // The dialog starts on the hours: 3 hours.
        picker.handleShortcuts(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        dialog.requireView().findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
        // The length is stored in minutes, 3 × 60 = 180, and the summary is rebuilt from it.
        assertEquals(180, Settings.EventDefaults.getStandardEventTime(settings));
        assertEquals("3 hours", settings.mFragment.findPreference("standard_event_time").getSummary().toString());
    }

    @Test
    public void pickedThemeRestartsActivityInIt() {
        openSettings();
        SettingsActivity settings = mSettings.get();
        // Clicking the theme row swaps mFragment to the theme colours page inside the same
        // activity.
        settings.mFragment.findPreference("theme").performClick();
        TestHost.idle();
        assertTrue(settings.mFragment instanceof ThemeColorPreferences);

        ListView list = settings.mFragment.requireView().findViewById(R.id.themecolor_list);
        // Row 0 of the theme colours list holds the theme button, which starts the theme dialog
        // for a result.
        list.getAdapter().getView(0, null, list).findViewById(R.id.themecolor_item_theme).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        TestHost.idle();
        // The dialog offers Snow White and Full Dark; the app starts in Full Dark.
        GridView grid = dialog.findViewById(R.id.theme_dialog_grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The settings are paused and stopped before the result arrives and restarted only
        // afterwards; this is the order in which a result reaches an activity that another
        // activity covered.
        mSettings.pause().stop();
        Shadows.shadowOf(settings).receiveResult(request.intent, Shadows.shadowOf(dialog).getResultCode(),
                Shadows.shadowOf(dialog).getResultIntent());
        mSettings.restart().resume();

        assertEquals(2, Settings.Themecolor.getTheme(settings));
        // Applying the theme finishes the settings and starts a new instance, which must open on
        // the theme page again with the chosen theme's style.
        assertTrue(settings.isFinishing());
        Intent restart = Shadows.shadowOf(settings).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        TestHost.idle();
        assertTrue(again.mFragment instanceof ThemeColorPreferences);
        assertEquals(ThemeUtil.getSelectedThemeStyle(2), again.getThemeResId());
    }

    @Test
    public void weekdayColourPickedForThemeIsStoredUnderItsKey() {
        openSettings();
        SettingsActivity settings = mSettings.get();
        settings.mFragment.findPreference("theme").performClick();
        TestHost.idle();
        ListView list = settings.mFragment.requireView().findViewById(R.id.themecolor_list);
        // Row 1 of the list holds the today colour row; its first child opens the colour picker
        // for that colour.
        ViewGroup today = list.getAdapter().getView(1, null, list).findViewById(R.id.themecolor_today);
        today.getChildAt(0).performClick();
        TestHost.idle();

        // Full Dark offers its dark palette; the fourth colour is taken.
        Fragment picker = PermissionFlowTest.find(settings.getSupportFragmentManager(), "TAG:color.picker.dialog.fragment.theme.color.pref.day");
        GridLayout grid = picker.requireView().findViewById(R.id.dialog_colors_grid_one);
        // The fourth grid cell, index 3, matches index 3 of FULL_DARK_COLORS, which is the value
        // expected under the Full Dark key.
        grid.getChildAt(3).performClick();
        picker.requireView().findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
        assertEquals(ThemeColorPreferences.FULL_DARK_COLORS[3], Settings.Themecolor.getTodayColorFullDark(settings));
    }

    @Test
    public void privacyOptOutRestartsTheProcessThroughPhoenix() {
        openSettings();
        SettingsActivity settings = mSettings.get();
        // Flips the analytics opt-in; the restart request is read after a pause and resume of the
        // settings.
        settings.mFragment.findPreference("analytics_opt_in").performClick();
        mSettings.pause().resume();

        // The restart goes through ProcessPhoenix's activity, which would end this process and
        // start the settings again; under the test host only the start request is seen.
        Intent phoenix = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        // The first restart intent in ProcessPhoenix's list reopens SettingsActivity on the main
        // settings fragment.
        Intent next = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SettingsFragment.class.getName(), next.getStringExtra("initialFragment"));
    }

    @Test
    public void numberBelowTheMinimumIsRefused() {
        openSettings();
        SettingsActivity settings = mSettings.get();
        Preference days = settings.mFragment.findPreference("week_view_startup_days");

        // The week view starts with 1 to 14 days; clearing the 7 leaves 0.
        enterNumber(days, KeyEvent.KEYCODE_DEL);
        // Deleting the last digit of 7 leaves 0, below the range of 1 to 14, so both the stored
        // value and the summary stay 7.
        assertEquals(7, Settings.Week.getWeekViewStartupDays(settings));
        assertEquals("7", days.getSummary().toString());

        // Starting from 7, delete gives 0, then 1 and 2 give 12, which is inside the range and is
        // stored.
        enterNumber(days, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        assertEquals(12, Settings.Week.getWeekViewStartupDays(settings));
        assertEquals("12", days.getSummary().toString());
    }

    @Test
    public void chosenThemeIsKeptOnNextStartOfNewInstall() {
        // Installed after the start of the default-theme test: the first start gives theme 2.
        TestHost.installedDaysAgo(0);
        openSettings();
        // mMain was built by openSettings, and its first start on a new install set theme 2.
        assertEquals(2, Settings.Themecolor.getTheme(mMain));

        // Written straight to the settings, so the next start has to keep it rather than reset it
        // to the first-start theme.
        Settings.Themecolor.setTheme(mMain, 3);
        MainActivity next = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(3, Settings.Themecolor.getTheme(next));
        assertEquals(ThemeUtil.getSelectedThemeStyle(3), next.getThemeResId());
    }

    /** Taps the number preference, types the keys into its number dialog and confirms. */
    private void enterNumber(Preference preference, int... keys) {
        SettingsActivity settings = mSettings.get();
        preference.performClick();
        TestHost.idle();
        Fragment dialog = PermissionFlowTest.find(settings.getSupportFragmentManager(), "TAG:dialog.fragment.number.preference");
        NumberPicker picker = dialog.requireView().findViewById(R.id.dialog_number);
        for (int key : keys) {
            // Each key goes through the picker's shortcut handling as a key-down event; with no
            // keys, the dialog is confirmed unchanged.
            picker.handleShortcuts(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        dialog.requireView().findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
    }

    private void openSettings() {
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        ListView rows = mMain.findViewById(R.id.drawer_list);
        // Row 7 of the drawer, with position and id 7, makes the main activity start the settings;
        // the intent is checked and then replayed as a SettingsActivity.
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        Intent intent = Shadows.shadowOf(mMain).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        TestHost.idle();
    }

    /** Taps the list preference, picks the row in its list dialog, confirms, and hands the result back. */
    private void pick(String key, int position) {
        SettingsActivity settings = mSettings.get();
        Preference preference = settings.mFragment.findPreference(key);
        preference.performClick();
        // The list preference starts a DialogActivity for a result instead of showing a dialog in
        // place; the recorded intent builds that activity.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        TestHost.idle();
        ListView list = dialog.findViewById(R.id.dialog_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(dialog).getResultCode());
        // Robolectric doesn't carry the result back to the settings, so the dialog's result code
        // and intent are delivered by hand.
        Shadows.shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(dialog).getResultIntent());
        TestHost.idle();
    }
}
