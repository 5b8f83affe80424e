package com.welmerel.bizcal.ui.settings.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * J18: calendars exported to an .ics file and imported from one, through the import/export screen
 * the settings open, its progress dialog and the task behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportCalendarsTest {

    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;
    /** Monday 2030-03-04 00:00 UTC. */
    private static final long MONDAY_UTC = 1898812800000L;

    private long mWork;
    private long mHome;
    private long mMeetingStart;
    private long mReviewStart;

    @Before
    public void setUp() {
        TestHost.device();
        mWork = TestHost.addCalendar("Work", 0xff3366cc);
        mHome = TestHost.addCalendar("Home", 0xff33aa33);
        long localMonday = MONDAY_UTC - TimeZone.getDefault().getOffset(MONDAY_UTC);
        mMeetingStart = localMonday + 10 * HOUR;
        TestHost.addEvent(mWork, "Team meeting", mMeetingStart, mMeetingStart + HOUR, false, null);
        TestHost.addEvent(mWork, "Company holiday", MONDAY_UTC + 2 * DAY, MONDAY_UTC + 3 * DAY, true, null);
        mReviewStart = localMonday + DAY + 14 * HOUR;
        long review = TestHost.addEvent(mWork, "Weekly review", mReviewStart, mReviewStart + HOUR, false, "FREQ=WEEKLY;COUNT=4");
        TestHost.addReminder(review, 15);
        ContentValues attendee = new ContentValues();
        attendee.put(CalendarContract.Attendees.EVENT_ID, review);
        attendee.put(CalendarContract.Attendees.ATTENDEE_NAME, "Anna Berg");
        attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "anna@example.com");
        attendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        attendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        TestHost.resolver().insert(CalendarContract.Attendees.CONTENT_URI, attendee);
        // As the app's editor saves them: confirmed, and marked when they have attendees.
        ContentValues confirmed = new ContentValues();
        confirmed.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        TestHost.resolver().update(CalendarContract.Events.CONTENT_URI, confirmed, CalendarContract.Events.CALENDAR_ID + "=?",
                new String[]{String.valueOf(mWork)});
        ContentValues hasAttendees = new ContentValues();
        hasAttendees.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        TestHost.resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, review), hasAttendees, null, null);
    }

    @Test
    public void exportedCalendarImportsIntoAnotherCalendar() throws Exception {
        ImportExportActivity export = open(ImportExportActivity.MODE_EXPORT_CALENDARS);
        assertEquals(export.getString(R.string.export_calendars), export.getToolbar().getTitle().toString());
        ListView calendars = export.findViewById(R.id.list);
        click(calendars, "Work");
        DialogActivity progress = runTask(export, R.id.calendars_im_export_execute_btn);
        assertEquals("3 events exported to " + FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG, resultMessage(progress));
        closeResult(export, progress);
        assertTrue(export.isFinishing());

        File file = onlyIcsFile();
        String ics = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\n"));
        assertTrue(ics, ics.contains("SUMMARY:Team meeting\r\n"));
        assertTrue(ics, ics.contains("SUMMARY:Company holiday\r\n"));
        assertTrue(ics, ics.contains("DTSTART;VALUE=DATE:20300306\r\n"));
        assertTrue(ics, ics.contains("RRULE:FREQ=WEEKLY;COUNT=4\r\n"));
        assertTrue(ics, ics.contains("BEGIN:VALARM\r\nDESCRIPTION:This is an event reminder\r\nACTION:DISPLAY\r\nTRIGGER:-P0DT0H15M0S\r\nEND:VALARM\r\n"));
        assertTrue(ics, ics.contains("ATTENDEE;TYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;CN=Anna Berg:MAILTO:anna@example.com\r\n"));
        assertTrue(ics, ics.endsWith("END:VCALENDAR"));

        List<Long> before = instanceStarts(mWork, "Weekly review");

        ImportExportActivity importer = open(ImportExportActivity.MODE_IMPORT_CALENDARS);
        ListView files = importer.findViewById(R.id.base_import_file_lv);
        assertTrue(TestHost.idleUntil(() -> files.getAdapter().getCount() > 0));
        click(files, file.getName());
        click(importer.findViewById(R.id.import_calendars_list), "Home");
        importer.findViewById(R.id.import_calendars_attendees).performClick();
        progress = runTask(importer, R.id.calendars_im_export_execute_btn);
        assertEquals("3 events imported", resultMessage(progress));
        closeResult(importer, progress);

        assertEquals(List.of("Company holiday", "Team meeting", "Weekly review"), titles(mHome));
        assertEquals(before, instanceStarts(mHome, "Weekly review"));
        assertEquals(4, before.size());
        long review = eventId(mHome, "Weekly review");
        try (Cursor c = TestHost.resolver().query(CalendarContract.Reminders.CONTENT_URI, null,
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(review)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(c.getColumnIndexOrThrow(CalendarContract.Reminders.MINUTES)));
            assertEquals(CalendarContract.Reminders.METHOD_ALERT, c.getInt(c.getColumnIndexOrThrow(CalendarContract.Reminders.METHOD)));
        }
        try (Cursor c = TestHost.resolver().query(CalendarContract.Attendees.CONTENT_URI, null,
                CalendarContract.Attendees.EVENT_ID + "=?", new String[]{String.valueOf(review)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("anna@example.com", c.getString(c.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL)));
            assertEquals("Anna Berg", c.getString(c.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME)));
        }
        try (Cursor c = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.TITLE + "=?",
                new String[]{String.valueOf(mHome), "Team meeting"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mMeetingStart, c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)));
            assertEquals(mMeetingStart + HOUR, c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTEND)));
        }
    }

    // ---- driving the screens

    private static ImportExportActivity open(int mode) {
        Intent intent = new Intent(TestHost.app(), ImportExportActivity.class).putExtra(ImportExportActivity.KEY_MODE, mode);
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String name = item instanceof FileItem ? ((FileItem) item).getName() : String.valueOf(item);
            if (text.equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Presses the screen's execute button and runs the task the progress dialog starts. */
    private static DialogActivity runTask(Activity screen, int buttonId) {
        ((Button) screen.findViewById(buttonId)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(request);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        TextView message = dialog.findViewById(R.id.calendars_im_export_result_message);
        assertTrue(TestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE && message.getText().length() > 0));
        return dialog;
    }

    private static String resultMessage(DialogActivity dialog) {
        return ((TextView) dialog.findViewById(R.id.calendars_im_export_result_message)).getText().toString();
    }

    private static void closeResult(Activity screen, DialogActivity dialog) {
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(screen).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        TestHost.idle();
    }

    private static File onlyIcsFile() {
        File[] files = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).listFiles((dir, name) -> name.endsWith(".ics"));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    private static List<String> titles(long calendarId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE},
                CalendarContract.Events.CALENDAR_ID + "=?", new String[]{String.valueOf(calendarId)}, CalendarContract.Events.TITLE)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private static long eventId(long calendarId, String title) {
        try (Cursor c = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.TITLE + "=?",
                new String[]{String.valueOf(calendarId), title}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private static List<Long> instanceStarts(long calendarId, String title) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, MONDAY_UTC - 7 * DAY);
        ContentUris.appendId(builder, MONDAY_UTC + 120 * DAY);
        List<Long> starts = new ArrayList<>();
        try (Cursor c = TestHost.resolver().query(builder.build(), new String[]{CalendarContract.Instances.BEGIN},
                CalendarContract.Instances.CALENDAR_ID + "=? AND " + CalendarContract.Instances.TITLE + "=?",
                new String[]{String.valueOf(calendarId), title}, CalendarContract.Instances.BEGIN)) {
            while (c.moveToNext()) {
                starts.add(c.getLong(0));
            }
        }
        return starts;
    }
}
