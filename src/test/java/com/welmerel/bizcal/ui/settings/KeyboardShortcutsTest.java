/*
 * Drives the main activity's Alt+digit view shortcuts and the settings' Escape shortcut by calling
 * onKeyDown directly. The settings screens are opened through the drawer, so a toggled preference
 * is seen by a main activity that keeps running. setUp gives every test one calendar and a running
 * main activity. Each test then flips a shortcut preference and checks whether the same key is
 * still handled.
 */
package com.welmerel.bizcal.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.AgendaFragment;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The keyboard shortcuts, on a screen wide enough for them (sw720dp), as the settings switch
 * them on and off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp")
public class KeyboardShortcutsTest {

    /**
     * Built fresh in setUp for each test; both the key presses and the drawer that opens the
     * settings act on it.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        TestHost.addCalendar("Work", 0xFF1E88E5);
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
    }

    @Test
    public void altDigitSwitchesViewUntilItsShortcutIsTurnedOff() {
        // Alt+3 brings in the week view; the later check that position 2 stays selected depends on
        // this starting point.
        assertTrue(press(mMain, KeyEvent.KEYCODE_3, KeyEvent.META_ALT_ON));
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WeekFragment);

        // Settings: the Alt+2 (month) shortcut is switched off.
        SettingsActivity settings = openSettings().get();
        // A click flips the switch; here it turns the month shortcut off, as the next assert
        // shows.
        settings.mFragment.findPreference("keyboard_shortcut_month").performClick();
        assertFalse(Settings.KeyboardShortcuts.getKeyboardShortcutMonth(settings));

        // The key is refused and the drawer selection stays on the week view's position 2, while
        // Alt+5 still works, so only the switched-off shortcut is affected.
        assertFalse(press(mMain, KeyEvent.KEYCODE_2, KeyEvent.META_ALT_ON));
        assertEquals(2, mMain.getSelectedPosition());
        assertTrue(press(mMain, KeyEvent.KEYCODE_5, KeyEvent.META_ALT_ON));
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AgendaFragment);
    }

    @Test
    public void altSevenOpensTheSettings() {
        assertTrue(press(mMain, KeyEvent.KEYCODE_6, KeyEvent.META_ALT_ON));
        assertEquals(6, mMain.getSelectedPosition());
        assertTrue(press(mMain, KeyEvent.KEYCODE_7, KeyEvent.META_ALT_ON));
        Intent started = Shadows.shadowOf(mMain).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void escapeLeavesSettingsOnlyWhileItsShortcutIsOn() {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        // The first click switches the Escape shortcut off and the second turns it back on; each
        // click flips the stored value.
        settings.mFragment.findPreference("keyboard_shortcut_esc").performClick();
        assertFalse(press(settings, KeyEvent.KEYCODE_ESCAPE, 0));
        assertFalse(settings.isFinishing());

        settings.mFragment.findPreference("keyboard_shortcut_esc").performClick();
        assertTrue(press(settings, KeyEvent.KEYCODE_ESCAPE, 0));
        assertTrue(settings.isFinishing());
    }

    private ActivityController<SettingsActivity> openSettings() {
        ListView rows = mMain.findViewById(R.id.drawer_list);
        // Row 7 of the drawer starts the settings; the shadow catches the start request, and it is
        // replayed as a real SettingsActivity so its preferences can be clicked.
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        Intent intent = Shadows.shadowOf(mMain).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        TestHost.idle();
        return controller;
    }

    private static boolean press(android.app.Activity activity, int keyCode, int meta) {
        // Calls onKeyDown directly with a down event that carries the meta state, which skips key
        // dispatch; idling afterwards lets fragment transactions and posted work finish before the
        // caller checks the screen.
        boolean handled = activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        TestHost.idle();
        return handled;
    }
}
