/*
 * Drives MainActivity through the agenda's and the day view's action modes and checks the results
 * in the calendar provider. Each test adds events through TestHost and opens a view from the
 * drawer. It then selects rows or event boxes, picks an action-mode menu item, and answers the
 * dialog found by its tag in a wrapper fragment. Because the changes land asynchronously, each
 * test polls the provider until they appear. setUp must run first, since at() reads mTomorrow.
 * Every helper that touches the screen reads mActivity, so openAgenda or openDay has to run before
 * select, action or dialog.
 */
package com.welmerel.bizcal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.base.TopDialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.base.WrapperDialogFragment;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The actions on selected events, started from the agenda's and the week view's action
 * modes, through the app's own dialogs, down to the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventActionsTest {

    /**
     * One hour in milliseconds, used both for event lengths and for offsets from midnight.
     */
    private static final long HOUR = 3600000L;

    /**
     * Id of the calendar that setUp creates, where most tests put their events.
     */
    private long mHome;
    /**
     * Tomorrow's midnight from TestHost, the base that at() counts days and hours from, so day 0
     * in these tests is tomorrow.
     */
    private Calendar mTomorrow;
    /**
     * Set by openAgenda or openDay, and null until one of them runs; every screen helper below
     * reads it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.forgetFileProviderRoots();
        // Gives each test's app its own loader, so events from an earlier test don't leak into
        // this one.
        EventLoader2.reinitialize(TestHost.app());
        mHome = TestHost.addCalendar("Home", Color.RED);
        mTomorrow = TestHost.midnight(1);
    }

    @Test
    public void deletesAnEventAndTheFollowingInstancesOfARepeatingOne() {
        // Dentist runs from tomorrow 9:00 to 10:00.
        long dentist = addEvent(mHome, "Dentist", 0, 9);
        long start = at(0, 10);
        // Five daily one-hour instances starting tomorrow at 10:00, on days 0 to 4.
        long standup = TestHost.addEvent(mHome, "Standup", start, start + HOUR, false, "FREQ=DAILY;COUNT=5");
        openAgenda();

        select("Dentist");
        action(R.id.agenda_delete);
        positive(dialog("TAG:message.dialog.fragment.delete.items"));
        // The delete runs off the main thread, so the test polls the Events table until the row is
        // gone, instead of checking once.
        assertTrue(TestHost.idleUntil(() -> count(CalendarContract.Events._ID + "=" + dentist) == 0));

        // The third instance: "this and all following" ends the series the day before.
        select("Standup", 2);
        action(R.id.agenda_delete);
        // A repeating event gets a list of choices in place of the plain confirmation message.
        ListView choices = dialog("TAG:listpicker.dialog.fragment.delete.events").findViewById(R.id.dialog_list);
        // The choice's text is checked before it is clicked, so a reordered list fails here
        // instead of deleting the wrong range.
        assertEquals(getString(R.string.delete_recurring_single_future), choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // Deleting the following instances rewrites the rule with an end date instead of removing
        // the event row.
        assertTrue(TestHost.idleUntil(() -> value(standup, CalendarContract.Events.RRULE).contains("UNTIL=")));
        // The third instance falls on day 2, so ending the series the day before leaves the
        // instances on days 0 and 1, which makes 2.
        assertEquals(2, instances(standup));
    }

    @Test
    public void movesToAnotherDateAndByTwoHoursAndNotWithoutADate() {
        long id = addEvent(mHome, "Dentist", 0, 9);
        openAgenda();

        // OK without a picked date leaves the event where it is.
        select("Dentist");
        action(R.id.agenda_move_to);
        positive(dialog("TAG:move.to.dialog.fragment.move.events.to"));
        // A single idle is enough here, because no change is expected to arrive.
        TestHost.idle();
        assertEquals(at(0, 9), TestHost.eventTimes(id)[0]);

        // To the day after tomorrow, at the same time.
        action(R.id.agenda_move_to);
        View moveTo = dialog("TAG:move.to.dialog.fragment.move.events.to");
        // Noon of the day after tomorrow lands in the middle of that day's cell, so tapDay's
        // rounding picks that day even if an hour shifts.
        tapDay(moveTo.findViewById(R.id.dialog_datepicker), at(1, 12));
        positive(moveTo);
        // The date changes but the time of day stays: 9:00 to 10:00, one day later.
        assertTrue(TestHost.idleUntil(() -> TestHost.eventTimes(id)[0] == at(1, 9)));
        assertEquals(at(1, 10), TestHost.eventTimes(id)[1]);

        // By two hours forward, from where the agenda shows it now.
        select("Dentist");
        action(R.id.agenda_move_by);
        View moveBy = dialog("TAG:move.by.dialog.fragment.events");
        moveBy.findViewById(R.id.entered_hours_container).performClick();
        // The view tagged with the Integer 2 stands for two hours in the dialog's entry.
        moveBy.findViewWithTag(2).performClick();
        positive(moveBy);
        // Two hours forward from 9:00 to 10:00 gives 11:00 to 12:00 on the same day.
        assertTrue(TestHost.idleUntil(() -> TestHost.eventTimes(id)[0] == at(1, 11)));
        assertEquals(at(1, 12), TestHost.eventTimes(id)[1]);
    }

    @Test
    public void copiesToThreeDaysOnlyWithPro() {
        addEvent(mHome, "Dentist", 0, 9);
        openAgenda();
        select("Dentist");
        action(R.id.agenda_copy_multi);
        // Without Pro the copy dialog never appears under its tag.
        assertNull(findDialog("TAG:move.to.dialog.fragment.copy.events.to.multiple.days"));

        SettingsHelper.ProStatus.setSimpleCalendarProStatus(mActivity, true);
        action(R.id.agenda_copy_multi);
        View copy = dialog("TAG:move.to.dialog.fragment.copy.events.to.multiple.days");
        MonthView month = copy.findViewById(R.id.dialog_datepicker);
        // Taps days 2, 3 and 4 after tomorrow, adding three dates to the selection.
        for (int day = 2; day <= 4; day++) {
            tapDay(month, at(day, 12));
        }
        positive(copy);
        // The original plus one copy for each of the three picked days makes four events titled
        // Dentist.
        assertTrue(TestHost.idleUntil(() -> count(CalendarContract.Events.TITLE + "='Dentist'") == 4));
        for (int day = 2; day <= 4; day++) {
            // Each copy keeps the 9:00 to 10:00 time on its own day.
            assertEquals(1, count(CalendarContract.Events.DTSTART + "=" + at(day, 9) + " AND "
                    + CalendarContract.Events.DTEND + "=" + at(day, 10)));
        }
    }

    @Test
    public void transfersToAnotherCalendarAndChangesTheColour() {
        long work = TestHost.addCalendar("Work", Color.BLUE);
        addEvent(mHome, "Dentist", 0, 9);
        openAgenda();

        select("Dentist");
        action(R.id.agenda_transfer_to_calendar);
        View transfer = dialog("TAG:transfer.collection.dialog.fragment");
        // Spinner entry 1 moves, entry 0 copies.
        ((Spinner) transfer.findViewById(R.id.dialog_content_fragment_title_spinner)).setSelection(1);
        ArrayList<View> rows = new ArrayList<>();
        // Finds the Work row by its text and clicks the row itself. The transfer starts on that
        // click, without a positive button.
        transfer.findViewsWithText(rows, "Work", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        assertTrue(TestHost.idleUntil(() -> count(CalendarContract.Events.CALENDAR_ID + "=" + work) == 1));
        // A move, rather than a copy, leaves nothing behind in Home.
        assertEquals(0, count(CalendarContract.Events.CALENDAR_ID + "=" + mHome));

        select("Dentist");
        action(R.id.agenda_change_color);
        View colors = dialog("TAG:color.picker.dialog.fragment.main.event.color");
        // Takes the fourth swatch of the first grid. Its tag holds the colour int, which is what
        // ends up stored in the provider.
        View swatch = ((ViewGroup) colors.findViewById(R.id.dialog_colors_grid_one)).getChildAt(3);
        int color = (int) swatch.getTag();
        swatch.performClick();
        positive(colors);
        // The event is looked up by title here, since the id from addEvent wasn't kept. value()
        // returns strings, so the colour is compared as text.
        assertTrue(TestHost.idleUntil(() -> String.valueOf(color).equals(value(TestHost.eventId("Dentist"), CalendarContract.Events.EVENT_COLOR))));
    }

    @Test
    public void cancelsAndUncancelsOnlyWithPro() {
        long id = addEvent(mHome, "Dentist", 0, 9);
        openAgenda();
        select("Dentist");
        action(R.id.agenda_cancel_event);
        // Without Pro the cancel hint dialog does not show.
        assertNull(findDialog("TAG:message.dialog.fragment.popup.cancel.event.hint"));

        SettingsHelper.ProStatus.setSimpleCalendarProStatus(mActivity, true);
        action(R.id.agenda_cancel_event);
        positive(dialog("TAG:message.dialog.fragment.popup.cancel.event.hint"));
        // Cancelling prefixes the title with text ending in ": " and marks the description. Both
        // are undone by uncancelling below.
        assertTrue(TestHost.idleUntil(() -> value(id, CalendarContract.Events.TITLE).endsWith(": Dentist")));
        assertTrue(value(id, CalendarContract.Events.DESCRIPTION).contains("Cancelled"));

        // Taking it back needs no confirmation.
        select("Dentist");
        // While a cancelled event is selected, the same menu item reads as uncancel.
        assertEquals(getString(R.string.uncancel_event), actionMode().getMenu().findItem(R.id.agenda_cancel_event).getTitle().toString());
        action(R.id.agenda_cancel_event);
        assertTrue(TestHost.idleUntil(() -> value(id, CalendarContract.Events.TITLE).equals("Dentist")));
        assertFalse(value(id, CalendarContract.Events.DESCRIPTION).contains("Cancelled"));
    }

    @Test
    public void sharesAsTextAndAsAnIcsFile() throws Exception {
        addEvent(mHome, "Dentist", 0, 9);
        // Registers a fake activity that accepts plain-text ACTION_SEND, so the share dialog lists
        // it as a target that clickShareTarget can find.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(mail, filter);
        openAgenda();

        select("Dentist");
        action(R.id.agenda_share);
        View share = dialog("TAG:dialog.fragment.share.events");
        ((CheckBox) share.findViewById(R.id.add_file)).setChecked(false);
        clickShareTarget(share, mail);
        // getNextStartedActivity removes the recorded intent, so the second share's intent is the
        // next one found.
        Intent text = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(mail, text.getComponent());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Dentist"));
        assertFalse(text.hasExtra(Intent.EXTRA_STREAM));

        select("Dentist");
        action(R.id.agenda_share);
        share = dialog("TAG:dialog.fragment.share.events");
        // The choice is kept from the last share.
        assertFalse(((CheckBox) share.findViewById(R.id.add_file)).isChecked());
        ((CheckBox) share.findViewById(R.id.add_file)).setChecked(true);
        clickShareTarget(share, mail);
        // The file is written in the background, so the test waits with peek, which leaves the
        // intent in place for the next line to take.
        assertTrue(TestHost.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null));
        Intent file = shadowOf(mActivity).getNextStartedActivity();
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream points at the app's FileProvider authority, and the test reads it back
        // through the resolver.
        assertEquals("com.welmerel.calendar.fileprovider2", uri.getAuthority());
        String ics;
        try (InputStream in = TestHost.resolver().openInputStream(uri)) {
            // The "\\A" delimiter makes the Scanner return the whole stream as one token.
            ics = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The file's text is the assertion message, so a failure prints the whole file.
        assertTrue(ics, ics.contains("SUMMARY:Dentist"));
        // icsTime stops at minutes, so it matches as a prefix of a time value that also has
        // seconds.
        assertTrue(ics, ics.contains("DTSTART") && ics.contains(icsTime(at(0, 9))));
        assertTrue(ics, ics.contains("DTEND") && ics.contains(icsTime(at(0, 10))));
    }

    @Test
    public void weekSelectionAddsTextToTitlesAndAnAttendeeToTwoEvents() {
        // A synced calendar whose owner organises its events, so that they can invite.
        long team = TestHost.addCalendar("me@example.com", "com.google", "Team", Color.GREEN);
        // Today's midnight, since the day view shows today's events.
        Calendar today = TestHost.midnight(0);
        // Review runs today from 10:00 to 11:00 and Planning from 13:00 to 14:00.
        long first = TestHost.addEvent(team, "Review", today.getTimeInMillis() + 10 * HOUR, today.getTimeInMillis() + 11 * HOUR, false, null);
        long second = TestHost.addEvent(team, "Planning", today.getTimeInMillis() + 13 * HOUR, today.getTimeInMillis() + 14 * HOUR, false, null);
        // Sets the organizer to the calendar's owner account from addCalendar, which lets the app
        // add attendees to these events.
        setOrganizer(first);
        setOrganizer(second);
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(TestHost.app(), true);
        MultiDayView view = openDay();

        // Turns on the week view's multi-selection through its toolbar item.
        mActivity.getToolbar().getMenu().performIdentifierAction(R.id.week_multi_selection, 0);
        TestHost.idle();
        // 10:30 and 13:30 fall inside Review and Planning, so each tap selects one of them.
        tapMinute(view, 10 * 60 + 30);
        tapMinute(view, 13 * 60 + 30);
        action(R.id.week_multi_selection_add_attendees);
        View attendees = dialog("TAG:dialog.fragment.add.attendees");
        ((EditText) attendees.findViewById(R.id.attendee_card_add)).setText("ann@example.com");
        positive(attendees);
        // One attendee row for each selected event makes two.
        assertTrue(TestHost.idleUntil(() -> count(CalendarContract.Attendees.CONTENT_URI,
                CalendarContract.Attendees.ATTENDEE_EMAIL + "='ann@example.com'") == 2));
        assertEquals(1, count(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.EVENT_ID + "=" + first
                + " AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "='ann@example.com'"));

        // Starts a second selection, this time of only Review.
        mActivity.getToolbar().getMenu().performIdentifierAction(R.id.week_multi_selection, 0);
        TestHost.idle();
        tapMinute(view, 10 * 60 + 30);
        action(R.id.week_multi_selection_add_text_to_title);
        // This action opens a DialogActivity for a result. Robolectric only records the intent, so
        // the test builds that activity itself and hands its result back by hand.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) dialog.findViewById(R.id.dialog_radio_button_2)).performClick();
        ((EditText) dialog.findViewById(R.id.dialog_text)).setText("(room 2)");
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        ShadowLooper.idleMainLooper();
        // Delivers the dialog's result code and intent to MainActivity, as the system would when
        // the dialog finishes.
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue(TestHost.idleUntil(() -> value(first, CalendarContract.Events.TITLE).equals("Review (room 2)")));
        // Changing the title leaves the start time as it was.
        assertEquals(today.getTimeInMillis() + 10 * HOUR, TestHost.eventTimes(first)[0]);
        // Planning was not part of this selection, so its title stays unchanged.
        assertEquals("Planning", value(second, CalendarContract.Events.TITLE));
    }

    // ---------------------------------------------------------------------------------------------

    private long addEvent(long calendar, String title, int day, int hour) {
        // A one-hour, non-all-day event with no recurrence rule.
        return TestHost.addEvent(calendar, title, at(day, hour), at(day, hour + 1), false, null);
    }

    /** A time on the day this many days after tomorrow. */
    private long at(int day, int hour) {
        // Works on a clone so mTomorrow stays the same for later calls. For example, at(1, 9) is
        // 9:00 the day after tomorrow.
        Calendar calendar = (Calendar) mTomorrow.clone();
        calendar.add(Calendar.DAY_OF_YEAR, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    private void openAgenda() {
        // Drawer row 4 opens the agenda.
        mActivity = TestHost.openFromDrawer(4);
        ((StickyListHeadersListView) mActivity.findViewById(R.id.agenda_list)).setSelection(0);
        TestHost.idle();
    }

    /** Taps the time box of the row showing the title (the n-th such row), which selects it. */
    private void select(String title, int n) {
        // Lets 100 ms of main-looper time pass before the rows are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        StickyListHeadersListView list = mActivity.findViewById(R.id.agenda_list);
        // Only attached rows are searched, so a title that is not on screen ends in the
        // AssertionError below.
        for (int i = 0; i < list.getListChildCount(); i++) {
            View row = ((WrapperView) list.getListChildAt(i)).getItem();
            TextView name = row.findViewById(R.id.agenda_item_name);
            // The post-decrement only runs for matching rows, because of the short-circuit. For
            // example, n = 2 skips two Standup rows and selects the third.
            if (name != null && title.contentEquals(name.getText()) && n-- == 0) {
                row.findViewById(R.id.agenda_item_timebox).performClick();
                TestHost.idle();
                // Checks that the tap started the action mode that action() reads its menu from.
                assertTrue(((AgendaAdapter) list.getAdapter()).isActionModeActive());
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void select(String title) {
        select(title, 0);
    }

    private ActionMode actionMode() {
        try {
            // Reads MainActivity's private action mode through reflection. Renaming that field
            // makes every action() fail with an AssertionError.
            Field field = MainActivity.class.getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(mActivity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an item of the running action mode's menu, as a tap on it does. */
    private void action(int id) {
        // performIdentifierAction returns false when no item with the id handles the pick, which
        // fails the test right here.
        assertTrue(actionMode().getMenu().performIdentifierAction(id, 0));
        TestHost.idle();
    }

    /**
     * The dialog shown under the tag, in the main or the top wrapper (a dialog the app shows at its
     * start, such as the ads consent, may hold the main one), or null.
     */
    private Fragment findDialog(String tag) {
        TestHost.idle();
        // Looks in the main wrapper first and then the top one. Both the wrapper and the content
        // fragment must be added to count.
        for (String wrapperTag : new String[]{WrapperDialogFragment.TAG, TopDialogContentFragment.TAG_WRAPPER}) {
            Fragment wrapper = mActivity.getSupportFragmentManager().findFragmentByTag(wrapperTag);
            Fragment content = wrapper != null && wrapper.isAdded() ? wrapper.getChildFragmentManager().findFragmentByTag(tag) : null;
            if (content != null && content.isAdded()) {
                return content;
            }
        }
        return null;
    }

    private View dialog(String tag) {
        Fragment content = findDialog(tag);
        assertNotNull(tag, content);
        // requireView throws if the fragment has no view yet.
        return content.requireView();
    }

    private static void positive(View dialog) {
        dialog.findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
    }

    private String getString(int id) {
        return TestHost.app().getString(id);
    }

    /** Taps the day of the time in a month view (6 weeks), drawn first as a frame would. */
    private void tapDay(MonthView month, long time) {
        TestHost.idle();
        // Draws onto a bitmap of the view's own size first, so the month view has sizes and a
        // start day to compute from.
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        // Cell index from the first shown day. For example, a time 9.5 days after getStartDay
        // gives 9.5 - 0.5 = 9, so column 9 % 7 = 2 and row 9 / 7 = 1, and the tap lands at the
        // centre (2.5 w/7, 1.5 h/6).
        int cell = (int) Math.round((time - month.getStartDay()) / 86400000d - 0.5);
        TestHost.tap(month, (cell % 7 + 0.5f) * month.getWidth() / 7f, (cell / 7 + 0.5f) * month.getHeight() / 6f);
    }

    /** Taps the app's entry in the share dialog's grid. */
    private static void clickShareTarget(View share, ComponentName target) {
        GridView grid = share.findViewById(R.id.share_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid item's content is a flattened component name, so the target is matched
            // against the same form.
            if (target.flattenToString().equals(((HistoryItem) grid.getAdapter().getItem(i)).getContent())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no share target " + target);
    }

    private static String icsTime(long time) {
        // Formats to minutes in the default zone, the same local time the events were created in.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmm", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(time);
    }

    // The day view with today's events, drawn once so that its sizes are known.

    private MultiDayView openDay() {
        mActivity = TestHost.openFromDrawer(3);
        MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
        // Drawn once so the view has the sizes that TestHost.minuteY and the taps rely on.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        TestHost.idle();
        return view;
    }

    private void tapMinute(MultiDayView view, int minuteOfDay) {
        // Taps 8 px in from the right edge, at the height that TestHost.minuteY gives for the
        // minute of the day.
        TestHost.tap(view, view.getWidth() - 8, TestHost.minuteY(view, minuteOfDay));
    }

    // The provider as another app reads and writes it.

    private static void setOrganizer(long event) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.ORGANIZER, "me@example.com");
        TestHost.resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event), values, null, null);
    }

    private static int count(String where) {
        return count(CalendarContract.Events.CONTENT_URI, where);
    }

    private static int count(Uri uri, String where) {
        // The null projection returns all columns, but only the row count is used.
        try (Cursor cursor = TestHost.resolver().query(uri, null, where, null, null)) {
            return cursor.getCount();
        }
    }

    private static String value(long event, String column) {
        try (Cursor cursor = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{column},
                CalendarContract.Events._ID + "=" + event, null, null)) {
            assertTrue(cursor.moveToFirst());
            // A null column comes back as an empty string, so callers can use contains and
            // endsWith without a null check.
            return cursor.isNull(0) ? "" : cursor.getString(0);
        }
    }

    private static int instances(long event) {
        // Instances queries need a begin and an end appended to the URI. The window from a day ago
        // to 30 days ahead covers all five daily instances.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, System.currentTimeMillis() - 86400000L);
        ContentUris.appendId(builder, System.currentTimeMillis() + 30 * 86400000L);
        return count(builder.build(), CalendarContract.Instances.EVENT_ID + "=" + event);
    }
}
