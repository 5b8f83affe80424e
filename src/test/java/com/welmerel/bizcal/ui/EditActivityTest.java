/*
 * Robolectric tests that drive the event editor the way a user reaches it from the main screen:
 * start MainActivity, click the create button or a row in today's month-day popup, then build
 * EditActivity from the intent the main screen asked to start for a result. Each test fills fields
 * through the editor's own dialogs, which are child fragments of one wrapper dialog fragment. It
 * saves with the toolbar's done button, then reads the events, reminders, attendees and instances
 * tables back through TestHost's content resolver. setUp runs before each test and adds two
 * calendars, Home and Work. The helpers at the bottom hold the shared steps and the local-time
 * arithmetic that the expected timestamps come from.
 */
package com.welmerel.bizcal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.recurrencepicker.RecurrencePicker;
import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NoCalendarsFoundDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.WrapperDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.view.ColorCheckbox;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The event editor as the running app opens it (FAB, month popup), saving into the
 * calendar provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    /**
     * Passed as the first argument when the Work calendar is added; Home is added without it.
     */
    private static final String OWNER = "me@example.com";

    /**
     * Id returned when Work is added; events are attached to it and CALENDAR_ID columns are
     * compared with it.
     */
    private long mWorkId;

    @Before
    public void setUp() {
        // Runs before the event loader is reinitialized and before any calendar exists, so each
        // test starts from the same two calendars.
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        TestHost.addCalendar("Home", 0xFF1E88E5);
        // Only Work's id is kept; Home is picked by its name when a test needs it.
        mWorkId = TestHost.addCalendar(OWNER, "com.google", "Work", 0xFF2E7D32);
    }

    /**
     * Full create path: title, Work calendar, 9:00 to 10:30, the first color swatch, a 30-minute
     * reminder and one typed attendee, checked column by column and then in the month popup.
     */
    @Test
    public void createEventWithCalendarTimesReminderAndAttendee() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);

        ((TextView) edit.findViewById(R.id.editevent_event_title)).setText("Team meeting");
        // Choosing Work is what makes the stored CALENDAR_ID equal mWorkId.
        chooseCalendar(edit, "Work");
        // The from and to pickers use different dialog tags; each call opens the picker, sets the
        // clock and confirms.
        setTime(edit, R.id.editevent_event_fromtime, "TAG:dialog.fragment.edit.time.from", 9, 0);
        setTime(edit, R.id.editevent_event_totime, "TAG:dialog.fragment.edit.time.to", 10, 30);
        // A timed event shows its time zone row, which opens the zone picker.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editevent_event_timezone).getVisibility());

        edit.findViewById(R.id.editevent_event_color).performClick();
        View colorDialog = dialogView(edit, "TAG:color.picker.dialog.fragment.edit.calendar.color");
        View swatch = ((ViewGroup) colorDialog.findViewById(R.id.dialog_colors_grid_one)).getChildAt(0);
        // The swatch's tag holds its color int, read before the click so the stored EVENT_COLOR
        // can be compared with it.
        int color = (int) swatch.getTag();
        swatch.performClick();
        positive(colorDialog);

        edit.findViewById(R.id.reminder_card_add).performClick();
        View reminderDialog = dialogView(edit, "TAG:dialog.fragment.reminder.card.add.reminder");
        ListView times = reminderDialog.findViewById(R.id.dialog_list);
        // The reminder list is searched by label, formatted with the same DateTimeUtil call, so
        // the test does not depend on where 30 minutes sits in the list.
        int position = indexOf(times, DateTimeUtil.formatMinutes(edit, 30, false));
        // The adapter's own view is passed, with the position also used as the row id.
        times.performItemClick(times.getAdapter().getView(position, null, times), position, position);
        positive(reminderDialog);

        ((TextView) edit.findViewById(R.id.attendee_card_add)).setText("ann@example.com");
        // The address is only typed, not picked from suggestions; the attendee check below expects
        // saving to invite it anyway.
        save(edit);

        long eventId = TestHost.eventId("Team meeting");
        try (Cursor event = query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_COLOR)) {
            // The moveToFirst result is not checked; if the row were missing, the getLong calls
            // would throw instead.
            event.moveToFirst();
            assertEquals(mWorkId, event.getLong(0));
            // today(9, 0) is 9:00 local time on today's date, the day the pickers work on when a
            // new event is created.
            assertEquals(today(9, 0), event.getLong(1));
            assertEquals(today(10, 30), event.getLong(2));
            assertEquals(color, event.getInt(3));
        }
        // column returns text values, so the reminder minutes are matched as the string 30.
        assertTrue(column(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES, eventId).contains("30"));
        assertTrue(column(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL, eventId).contains("ann@example.com"));

        // The main screen only shows the new event after the editor's result is handed back to it.
        returnResult(main, edit);
        ListView list = TestHost.monthDayPopup(main, Calendar.getInstance());
        assertEquals("Team meeting", ((BaseItem) list.getAdapter().getItem(0)).getTitle());
    }

    /**
     * Opening an existing event from today's popup loads its title into the editor, and saving a
     * new title replaces the old row.
     */
    @Test
    public void changedTitleIsSaved() {
        TestHost.addEvent(mWorkId, "Review", today(9, 0), today(10, 0), false, null);
        MainActivity main = startMain();
        ListView list = TestHost.monthDayPopup(main, Calendar.getInstance());
        list.getAdapter().getView(0, null, list).performClick();
        EditActivity edit = startEditor(main);

        TextView title = edit.findViewById(R.id.editevent_event_title);
        assertEquals("Review", title.getText().toString());
        title.setText("Design review");
        save(edit);

        TestHost.eventId("Design review");
        // No event keeps the old title, so the edit changed the existing row and did not leave the
        // old one beside a new one.
        assertEquals(0, count(CalendarContract.Events.TITLE + "=?", "Review"));
    }

    /**
     * The event already has an attendee with a name and no address; an address typed in the editor
     * is still saved as an invitation.
     */
    @Test
    public void addressAddedBesideAnAttendeeWithoutOneIsInvited() {
        long id = TestHost.addEvent(mWorkId, "Review", today(9, 0), today(10, 0), false, null);
        // No ATTENDEE_EMAIL is put, so the room row has a name only.
        ContentValues room = new ContentValues();
        room.put(CalendarContract.Attendees.EVENT_ID, id);
        room.put(CalendarContract.Attendees.ATTENDEE_NAME, "Room 4");
        TestHost.resolver().insert(CalendarContract.Attendees.CONTENT_URI, room);
        MainActivity main = startMain();
        ListView list = TestHost.monthDayPopup(main, Calendar.getInstance());
        list.getAdapter().getView(0, null, list).performClick();
        EditActivity edit = startEditor(main);

        ((TextView) edit.findViewById(R.id.attendee_card_add)).setText("ann@example.com");
        save(edit);

        assertTrue(column(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL, id).contains("ann@example.com"));
    }

    /**
     * Creates a weekly series, then edits only today's occurrence; the later occurrences must keep
     * the original title.
     */
    @Test
    public void weeklyEventEditedForThisInstanceOnlyKeepsTheOthers() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);
        ((TextView) edit.findViewById(R.id.editevent_event_title)).setText("Yoga");
        chooseCalendar(edit, "Home");
        setTime(edit, R.id.editevent_event_fromtime, "TAG:dialog.fragment.edit.time.from", 18, 0);
        setTime(edit, R.id.editevent_event_totime, "TAG:dialog.fragment.edit.time.to", 19, 0);
        edit.findViewById(R.id.editevent_event_repeat).performClick();
        View repeat = dialogView(edit, "TAG:recurrence.dialog.fragment.edit");
        // Selects position 2 of the first Spinner inside the recurrence picker; the RRULE check at
        // the end expects this to give a weekly rule.
        find(find(repeat, RecurrencePicker.class), Spinner.class).setSelection(2);
        // Lets the spinner's selection handler run before the dialog is confirmed.
        ShadowLooper.idleMainLooper();
        positive(repeat);
        save(edit);
        // Hands the result back so the popup below lists the new series.
        returnResult(main, edit);

        ListView list = TestHost.monthDayPopup(main, Calendar.getInstance());
        list.getAdapter().getView(0, null, list).performClick();
        // Clicking a recurring event opens a choice dialog on the main screen instead of starting
        // the editor at once.
        View choice = dialogView(main, "TAG:listpicker.dialog.fragment.main.edit.recurring");
        ListView entries = choice.findViewById(R.id.dialog_list);
        // The first entry is the option for the selected occurrence only, and it is the one
        // clicked next.
        assertEquals(main.getString(R.string.delete_recurring_single_selected), entries.getAdapter().getItem(0));
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        edit = startEditor(main);
        ((TextView) edit.findViewById(R.id.editevent_event_title)).setText("Yoga outside");
        save(edit);

        // Occurrences are looked up by start time: today 18:00, then 7 and 14 days later (7 ×
        // 86,400,000 ms = 604,800,000 ms).
        assertEquals("Yoga outside", instanceTitle(today(18, 0)));
        assertEquals("Yoga", instanceTitle(today(18, 0) + 7 * 86400000L));
        assertEquals("Yoga", instanceTitle(today(18, 0) + 14 * 86400000L));
        // Exactly one event row has a weekly rule, so the changed occurrence is stored without a
        // weekly rule of its own.
        assertEquals(1, count(CalendarContract.Events.RRULE + " LIKE ?", "FREQ=WEEKLY%"));
    }

    /**
     * Saving with no title is refused with an error; once a title is given, an end time earlier
     * than the start is stored on the next day.
     */
    @Test
    public void emptyTitleIsRefusedAndAnEarlierEndMovesToTheNextDay() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);
        setTime(edit, R.id.editevent_event_fromtime, "TAG:dialog.fragment.edit.time.from", 14, 0);
        setTime(edit, R.id.editevent_event_totime, "TAG:dialog.fragment.edit.time.to", 13, 0);

        save(edit);
        TextView title = edit.findViewById(R.id.editevent_event_title);
        // The editor stays open after the refused save.
        assertTrue(!edit.isFinishing());
        assertEquals(edit.getString(R.string.title_emtpy), String.valueOf(title.getError()));
        // count with a null selection counts every event, so nothing at all was written.
        assertEquals(0, count(null));

        title.setText("Late shift");
        save(edit);
        assertTrue(edit.isFinishing());
        try (Cursor event = query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, TestHost.eventId("Late shift")),
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND)) {
            event.moveToFirst();
            assertEquals(today(14, 0), event.getLong(0));
            // End 13:00 is before start 14:00, so it moves one day on: today 13:00 + 86,400,000
            // ms, which is tomorrow 13:00 and 23 hours after the start.
            assertEquals(today(13, 0) + 86400000L, event.getLong(1));
        }
    }

    /**
     * Turning on all-day hides the time fields, and the event is stored from UTC midnight of the
     * local date to the next UTC midnight with the UTC zone.
     */
    @Test
    public void allDayEventIsStoredFromUtcMidnightToTheNextWithItsLocationAndDescription() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);
        ((TextView) edit.findViewById(R.id.editevent_event_title)).setText("Holiday");
        edit.findViewById(R.id.editevent_event_allday_layout).performClick();
        // Lets the all-day click take effect before the time field's visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, edit.findViewById(R.id.editevent_event_fromtime).getVisibility());
        ((TextView) edit.findViewById(R.id.editevent_event_location)).setText("Beach");
        ((TextView) edit.findViewById(R.id.editevent_event_description)).setText("Bring snacks");
        save(edit);

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar local = Calendar.getInstance();
        // clear zeroes every field, so after the set below the hour, minute, second and
        // millisecond are 0 and not the current time.
        utc.clear();
        // Takes the local year, month and day but makes them midnight in UTC; for example, at
        // 23:30 on the 5th in UTC−5 (04:30 UTC on the 6th) the expected start is 00:00 UTC on the
        // 5th.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        try (Cursor event = query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, TestHost.eventId("Holiday")),
                CalendarContract.Events.ALL_DAY, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION)) {
            event.moveToFirst();
            assertEquals(1, event.getInt(0));
            assertEquals(utc.getTimeInMillis(), event.getLong(1));
            assertEquals(utc.getTimeInMillis() + 86400000L, event.getLong(2));
            assertEquals("UTC", event.getString(3));
            assertEquals("Beach", event.getString(4));
            // Checked with contains, and the stored description is the failure message.
            assertTrue(event.getString(5), event.getString(5).contains("Bring snacks"));
        }
    }

    /**
     * A plain-text share aimed at this app's package resolves to EditActivity, and the shared
     * subject becomes the title.
     */
    @Test
    public void sharedTextOpensTheEditorWithItsSubject() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Call the plumber").setPackage(TestHost.app().getPackageName());
        ResolveInfo target = TestHost.app().getPackageManager().resolveActivity(share, 0);
        assertEquals(EditActivity.class.getName(), target.activityInfo.name);

        // Makes the intent explicit so buildActivity starts exactly the resolved activity.
        share.setClassName(TestHost.app(), target.activityInfo.name);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, share).setup().get();
        assertEquals("Call the plumber", ((TextView) edit.findViewById(R.id.editevent_event_title)).getText().toString());
    }

    /**
     * With every calendar deleted, the editor finishes at once and starts a dialog activity that
     * explains there is nothing to save to.
     */
    @Test
    public void withoutWritableCalendarsTheEditorClosesAndExplains() {
        TestHost.resolver().delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        Intent insert = IntentUtil.getIntentEditView(TestHost.app(), 12399712, null, 0, false);
        ResolveInfo target = TestHost.app().getPackageManager().resolveActivity(insert, 0);
        // targetActivity is compared, not the name, so the intent resolves to an alias whose
        // target is EditActivity.
        assertEquals(EditActivity.class.getName(), target.activityInfo.targetActivity);

        EditActivity edit = Robolectric.buildActivity(EditActivity.class, insert).setup().get();
        assertTrue(edit.isFinishing());
        // The explanation is shown as a separate DialogActivity whose intent names the fragment
        // class in an extra.
        Intent explanation = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(NoCalendarsFoundDialogFragment.class.getName(), explanation.getStringExtra("mStartFragment_class"));
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, explanation).setup().get();
        // The explanation text has the calendars string formatted into it.
        assertEquals(dialog.getString(R.string.no_calendar_explanation, dialog.getString(R.string.calendars)),
                ((TextView) dialog.findViewById(R.id.no_calendars_found_explanation)).getText().toString());
    }

    /**
     * A title saved twice is offered both as an autocomplete suggestion and in the title history
     * dialog, and a pick fills the field.
     */
    @Test
    public void titleSavedTwiceIsOfferedFromHistory() {
        MainActivity main = startMain();
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.main_create_event).performClick();
            EditActivity edit = startEditor(main);
            ((TextView) edit.findViewById(R.id.editevent_event_title)).setText("Standup");
            save(edit);
            returnResult(main, edit);
        }
        // After two saves the history item for this title reports a count of 2, one for each save.
        assertEquals(2, new HistoryManager(TestHost.app()).getItem(2, "Standup").getCount());

        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);
        AutoCompleteTextView title = edit.findViewById(R.id.editevent_event_title);
        title.setText("Sta");
        // Lets the filter run so the adapter holds the matches for the typed prefix.
        ShadowLooper.idleMainLooper();
        CursorAdapter suggestions = (CursorAdapter) title.getAdapter();
        // Only one suggestion: the two saves did not add the title to the list twice.
        assertEquals(1, suggestions.getCount());
        assertEquals("Standup", suggestions.convertToString((Cursor) suggestions.getItem(0)).toString());

        // The history manager lists it too, and a pick fills the title.
        edit.findViewById(R.id.editevent_event_title_history).performClick();
        ListView history = dialogView(edit, "TAG:history.dialog.fragment.title").findViewById(R.id.history_list);
        assertEquals("Standup", history.getAdapter().getItem(0));
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        // Lets the pick reach the title field before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Standup", title.getText().toString());
    }

    @Test
    public void emptyLocationHistoryIsFilledFromTheChosenCalendar() {
        // the first start seeds the history from the events it shows; this one comes after it
        MainActivity main = startMain();
        // Inserted straight through the resolver after the first start, so it can reach the
        // location history only through the load from the Work calendar below.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, mWorkId);
        values.put(CalendarContract.Events.TITLE, "Lunch");
        values.put(CalendarContract.Events.EVENT_LOCATION, "Town hall");
        values.put(CalendarContract.Events.DTSTART, today(12, 0));
        values.put(CalendarContract.Events.DTEND, today(13, 0));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        TestHost.resolver().insert(CalendarContract.Events.CONTENT_URI, values);
        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);

        edit.findViewById(R.id.editevent_event_location_history).performClick();
        // Confirming the empty location history opens a list of calendars to load locations from.
        positive(dialogView(edit, "TAG:history.dialog.fragment.location"));
        View calendars = dialogView(edit, "TAG:listpicker.dialog.fragment.load.history");
        ListView list = calendars.findViewById(R.id.dialog_list);
        int work = indexOf(list, "Work");
        list.performItemClick(list.getAdapter().getView(work, null, list), work, work);
        positive(calendars);
        // The load finishes only after TestHost.idle, and then the history dialog is looked up
        // again.
        TestHost.idle();

        ListView history = dialogView(edit, "TAG:history.dialog.fragment.location").findViewById(R.id.history_list);
        assertEquals("Town hall", history.getAdapter().getItem(0));
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Town hall", ((TextView) edit.findViewById(R.id.editevent_event_location)).getText().toString());
    }

    /**
     * A contact group is offered with its member count, a contact is offered by name, and picking
     * that contact invites only that person.
     */
    @Test
    public void contactsAndContactGroupsAreOfferedAndAPickedContactIsInvited() {
        // Two raw contacts, each with a name row and an address row.
        long ann = addContact("Ann Lee", "ann@example.com");
        long bob = addContact("Bob Marsh", "bob@example.com");
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, "Team");
        long teamId = ContentUris.parseId(TestHost.resolver().insert(ContactsContract.Groups.CONTENT_URI, group));
        // Both join the group through GroupMembership rows whose DATA1 is the group's id.
        addData(ann, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(teamId));
        addData(bob, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(teamId));

        MainActivity main = startMain();
        main.findViewById(R.id.main_create_event).performClick();
        EditActivity edit = startEditor(main);
        ((TextView) edit.findViewById(R.id.editevent_event_title)).setText("Planning");
        chooseCalendar(edit, "Work");

        AutoCompleteTextView add = edit.findViewById(R.id.attendee_card_add);
        add.setText("Te");
        ShadowLooper.idleMainLooper();
        // Of the two contact names and the group title, only the group title starts with these
        // letters, and the adapter shows one row for it.
        assertEquals(1, add.getAdapter().getCount());
        View row = add.getAdapter().getView(0, null, (ViewGroup) add.getParent());
        assertEquals("Team", ((TextView) row.findViewById(R.id.editevent_event_attendee_name)).getText().toString());
        // The second line of a group row is the plural count of its members, 2 here.
        assertEquals(edit.getResources().getQuantityString(R.plurals.number_contacts, 2, 2),
                ((TextView) row.findViewById(R.id.editevent_event_attendee_email)).getText().toString());

        // Nothing matches: the suggestions empty.
        add.setText("Zz");
        ShadowLooper.idleMainLooper();
        assertEquals(0, add.getAdapter().getCount());

        add.setText("An");
        ShadowLooper.idleMainLooper();
        assertEquals(1, add.getAdapter().getCount());
        // The listener is called directly with null views, so the pick has to work from the
        // position alone.
        add.getOnItemClickListener().onItemClick(null, null, 0, 0);
        save(edit);

        List<String> invited = column(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL, TestHost.eventId("Planning"));
        // Only Ann's address may be stored; the list of stored addresses is the failure message.
        assertTrue(invited.toString(), invited.contains("ann@example.com") && !invited.contains("bob@example.com"));
    }

    // ---------------------------------------------------------------------------------------------

    private static long addContact(String name, String email) {
        // A raw contact with no values of its own; its id is parsed from the returned URI.
        long id = ContentUris.parseId(TestHost.resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        addData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        addData(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
        return id;
    }

    /**
     * One Data row per call, whatever the MIME type, with the value in DATA1, the column that
     * name, address and group membership rows use here.
     */
    private static void addData(long rawContactId, String mimeType, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, value);
        TestHost.resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * The instances URI takes a begin and an end; a window one minute either side of begin leaves
     * only the occurrence that starts at begin, and exactly one must be found.
     */
    private static String instanceTitle(long begin) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin - 60000L);
        ContentUris.appendId(builder, begin + 60000L);
        try (Cursor cursor = query(builder.build(), CalendarContract.Instances.TITLE)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * With a null selection the arguments are dropped too, so count(null) counts every event row.
     */
    private static int count(String selection, String... args) {
        try (Cursor cursor = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events._ID},
                selection, selection == null ? null : args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Builds MainActivity through resume, waits for TestHost's pending work, then draws it once so
     * its views have sizes before any click.
     */
    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        draw(main);
        return main;
    }

    /** The editor the main screen asked for, started with the intent it sent. */
    private static EditActivity startEditor(MainActivity main) {
        // Runs the click handlers still queued, so the start request has been recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        // setup takes the editor through create, start and resume with the exact intent the main
        // screen sent.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return edit;
    }

    private static void save(EditActivity edit) {
        // The done button lives in the editor's toolbar, reached through its mToolbar field.
        edit.mToolbar.findViewById(R.id.actionbar_done).performClick();
        // The save completes only once TestHost.idle runs, so later queries see the written rows.
        TestHost.idle();
    }

    /** Hands the editor's result to the main screen, as the system does when the editor closes. */
    private static void returnResult(MainActivity main, EditActivity edit) {
        // The editor must have finished; its result code and result intent are read from its
        // shadow and delivered to the main screen with the editor's intent.
        assertTrue(edit.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(edit);
        Shadows.shadowOf(main).receiveResult(edit.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        TestHost.idle();
        // Redrawn so the main screen's views match the new data before the popup is opened.
        draw(main);
    }

    /**
     * Opens the calendar chooser and clicks the row whose checkbox text equals the name; throws if
     * no row matches.
     */
    private static void chooseCalendar(EditActivity edit, String name) {
        edit.findViewById(R.id.editevent_calendar_spinner).performClick();
        View dialog = dialogView(edit, "TAG:calendar.choose.dialog.fragment.edit");
        RecyclerView list = dialog.findViewById(R.id.dialog_calendarchoose_list);
        // A RecyclerView creates row views only during layout, so without this the list would have
        // no children to search; only rows that fit in 1920 pixels are found.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ColorCheckbox box = list.getChildAt(i).findViewById(R.id.manage_item_checkbox);
            if (box != null && name.contentEquals(box.getText())) {
                list.getChildAt(i).performClick();
                // Lets the choice close the dialog and update the editor before the caller goes
                // on.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no calendar " + name);
    }

    private static void setTime(EditActivity edit, int viewId, String tag, int hour, int minute) {
        edit.findViewById(viewId).performClick();
        View dialog = dialogView(edit, tag);
        // The picker is found by type, so the layout can nest it at any depth in the dialog.
        android.widget.TimePicker clock = find(dialog, android.widget.TimePicker.class);
        clock.setHour(hour);
        clock.setMinute(minute);
        positive(dialog);
    }

    /**
     * Every dialog is a child fragment inside the one wrapper fragment under
     * WrapperDialogFragment.TAG; the content is found by its own tag, which also serves as the
     * failure message.
     */
    private static View dialogView(BaseActivity activity, String tag) {
        // Idles first so the dialog opened by the last click has been added.
        ShadowLooper.idleMainLooper();
        Fragment wrapper = activity.getSupportFragmentManager().findFragmentByTag(WrapperDialogFragment.TAG);
        assertNotNull(tag, wrapper);
        Fragment content = wrapper.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, content);
        return content.getView();
    }

    private static void positive(View dialog) {
        // Confirms with the dialog's positive button, then idles so its result reaches the
        // activity.
        dialog.findViewById(R.id.dialog_android_positive_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first index whose item, turned into a string with String.valueOf, equals the
     * text; throws if none does.
     */
    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                return i;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /**
     * Depth-first search that returns the view itself if it matches, else the first match among
     * its children in order, or null if none of them is of the type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Measures at exactly 1080 pixels wide and at most 1920 high, then lays the view out at its
     * measured size.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which an unmeasured decor view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
    }

    private static long today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, minute);
        // at zeroes the minute, second and millisecond, so the minutes are added as milliseconds:
        // today(10, 30) is today at 10:00 plus 1,800,000 ms.
        return at(calendar, hour) + minute * 60000L;
    }

    private static long at(Calendar day, int hour) {
        // Works on a clone, so the caller's calendar is left unchanged.
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static Cursor query(Uri uri, String... columns) {
        // Every row of the URI, with no selection or sort order; callers close the cursor.
        return TestHost.resolver().query(uri, columns, null, null, null);
    }

    private static List<String> column(Uri uri, String column, long eventId) {
        List<String> values = new ArrayList<>();
        // Filters on event_id; each row's value is added as text in cursor order, and the list is
        // empty if the event has no rows.
        try (Cursor cursor = TestHost.resolver().query(uri, new String[] {column}, "event_id=?",
                new String[] {String.valueOf(eventId)}, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }
}
