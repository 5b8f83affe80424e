/*
 * Exercises the calendar import and export screens end to end against the calendar provider. setUp
 * fills a Work calendar with a one-hour meeting, an all-day event, and a weekly event that has
 * four occurrences, a reminder and an attendee; it also adds an empty Home calendar. Each test
 * opens a screen from a settings row or from another app's intent, picks calendars and files in
 * its lists, presses execute, and waits for the progress DialogActivity to show its result. Export
 * writes .ics files into the app's documents folder, which the import file list reads back. The
 * checks look at the file text and at the provider's events, instances, reminders and attendees.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendars exported to an .ics file and imported from one, through the import/export screen
 * the settings open, its progress dialog and the task behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportCalendarsTest {

    /**
     * One hour is 3,600,000 ms; DAY is 24 times that, 86,400,000 ms, with no daylight-saving
     * adjustment.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;
    /** Monday 2030-03-04 00:00 UTC. */
    private static final long MONDAY_UTC = 1898812800000L;

    /**
     * Ids of the calendars made in setUp; imports go into mHome so that copies can be told apart
     * from the originals in mWork.
     */
    private long mWork;
    private long mHome;
    /**
     * 10:00 local time on 4 March 2030, kept so imported start and end times can be compared
     * exactly.
     */
    private long mMeetingStart;

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.forgetFileProviderRoots();
        // The app folder is named once per test run; files of earlier tests are removed.
        File[] old = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).listFiles();
        // listFiles gives null when the folder doesn't exist yet.
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        mWork = TestHost.addCalendar("Work", 0xff3366cc);
        mHome = TestHost.addCalendar("Home", 0xff33aa33);
        mMeetingStart = local(4, 10);
        TestHost.addEvent(mWork, "Team meeting", mMeetingStart, mMeetingStart + HOUR, false, null);
        // MONDAY_UTC plus 2 days is 6 March 00:00 UTC and plus 3 days is the next midnight, so
        // this one-day all-day event exports as DTSTART;VALUE=DATE:20300306.
        TestHost.addEvent(mWork, "Company holiday", MONDAY_UTC + 2 * DAY, MONDAY_UTC + 3 * DAY, true, null);
        // 5 March 14:00 to 15:00 local time, repeating weekly four times: 5, 12, 19 and 26 March.
        long review = TestHost.addEvent(mWork, "Weekly review", local(5, 14), local(5, 15), false, "FREQ=WEEKLY;COUNT=4");
        // 15 minutes before, which exports as TRIGGER:-P0DT0H15M0S.
        TestHost.addReminder(review, 15);
        ContentValues attendee = new ContentValues();
        attendee.put(CalendarContract.Attendees.EVENT_ID, review);
        attendee.put(CalendarContract.Attendees.ATTENDEE_NAME, "Anna Berg");
        attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "anna@example.com");
        attendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        attendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        // An accepted required attendee of the weekly event, exported as an ATTENDEE line with
        // PARTSTAT=ACCEPTED.
        TestHost.resolver().insert(CalendarContract.Attendees.CONTENT_URI, attendee);
        // As the app's editor saves them: confirmed, and marked when they have attendees.
        ContentValues confirmed = new ContentValues();
        confirmed.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        // Every Work event gets STATUS_CONFIRMED, while the cancelled-event test later sets its
        // own event to STATUS_CANCELED.
        TestHost.resolver().update(CalendarContract.Events.CONTENT_URI, confirmed, CalendarContract.Events.CALENDAR_ID + "=?",
                new String[]{String.valueOf(mWork)});
        ContentValues hasAttendees = new ContentValues();
        hasAttendees.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        TestHost.resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, review), hasAttendees, null, null);
    }

    @Test
    public void exportedCalendarImportsIntoAnotherCalendar() throws Exception {
        ImportExportActivity export = open("export_calendars");
        assertEquals(export.getString(R.string.export_calendars), export.getToolbar().getTitle().toString());
        ListView calendars = export.findViewById(R.id.list);
        click(calendars, "Work");
        DialogActivity progress = runTask(export, R.id.calendars_im_export_execute_btn);
        // Three events: the recurring one counts once, not per instance.
        assertEquals("3 events exported to " + FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG, resultMessage(progress));
        closeResult(export, progress);
        assertTrue(export.isFinishing());

        // Exactly one file is expected; the folder was emptied in setUp.
        File file = onlyIcsFile();
        String ics = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Lines end in CRLF, and the file ends right after END:VCALENDAR with no final line break.
        assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\n"));
        assertTrue(ics, ics.contains("SUMMARY:Team meeting\r\n"));
        assertTrue(ics, ics.contains("SUMMARY:Company holiday\r\n"));
        assertTrue(ics, ics.contains("DTSTART;VALUE=DATE:20300306\r\n"));
        assertTrue(ics, ics.contains("RRULE:FREQ=WEEKLY;COUNT=4\r\n"));
        assertTrue(ics, ics.contains("BEGIN:VALARM\r\nDESCRIPTION:This is an event reminder\r\nACTION:DISPLAY\r\nTRIGGER:-P0DT0H15M0S\r\nEND:VALARM\r\n"));
        assertTrue(ics, ics.contains("ATTENDEE;TYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;CN=Anna Berg:MAILTO:anna@example.com\r\n"));
        assertTrue(ics, ics.endsWith("END:VCALENDAR"));

        // Instance starts of the original series, which expand the rule to all four dates, for
        // comparison with the import.
        List<Long> before = instanceStarts(mWork, "Weekly review");

        ImportExportActivity importer = open("import_calendars");
        ListView files = importer.findViewById(R.id.base_import_file_lv);
        // The file list fills asynchronously, so the test idles until a row appears.
        assertTrue(TestHost.idleUntil(() -> files.getAdapter().getCount() > 0));
        click(files, file.getName());
        click(importer.findViewById(R.id.import_calendars_list), "Home");
        // Clicks the attendee option; the attendee check below expects attendees to be imported.
        importer.findViewById(R.id.import_calendars_attendees).performClick();
        progress = runTask(importer, R.id.calendars_im_export_execute_btn);
        assertEquals("3 events imported", resultMessage(progress));
        closeResult(importer, progress);

        assertEquals(List.of("Company holiday", "Team meeting", "Weekly review"), titles(mHome));
        // Equal lists mean the imported rule yields the same four start instants in Home as in
        // Work.
        assertEquals(before, instanceStarts(mHome, "Weekly review"));
        assertEquals(4, before.size());
        long review = eventId(mHome, "Weekly review");
        try (Cursor c = TestHost.resolver().query(CalendarContract.Reminders.CONTENT_URI, null,
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(review)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(c.getColumnIndexOrThrow(CalendarContract.Reminders.MINUTES)));
            // The VALARM comes back as a 15-minute alert reminder.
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
            // The timed meeting keeps its exact start and its one-hour end after the round trip.
            assertEquals(mMeetingStart, c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)));
            assertEquals(mMeetingStart + HOUR, c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTEND)));
        }
    }

    @Test
    public void calendarMailedAsIcsIsImportedWhenOpenedWithTheApp() {
        ImportExportActivity export = open("export_calendars");
        click(export.findViewById(R.id.list), "Work");
        // Send as email makes the progress dialog start a chooser and finish itself, so the test
        // waits for it to finish rather than for a result message.
        click(export.findViewById(R.id.file_export_list), export.getString(R.string.send_as_email));
        ((Button) export.findViewById(R.id.calendars_im_export_execute_btn)).performClick();
        DialogActivity progress = Robolectric.buildActivity(DialogActivity.class,
                shadowOf(export).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(TestHost.idleUntil(progress::isFinishing));
        Intent chooser = shadowOf(progress).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND whose stream is a content URI under the app's
        // file-provider authority.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.welmerel.calendar.fileprovider2", stream.getAuthority());

        // Another app opens the mailed file with the app.
        ImportExportActivity importer = openFromOtherApp(new Intent(Intent.ACTION_VIEW).setDataAndType(stream, "text/calendar"));
        assertEquals(importer.getString(R.string.import_calendars), importer.getToolbar().getTitle().toString());
        // openFromOtherApp already waited for the incoming file to be selected, so only the target
        // calendar is picked.
        click(importer.findViewById(R.id.import_calendars_list), "Home");
        DialogActivity result = runTask(importer, R.id.calendars_im_export_execute_btn);
        assertEquals("3 events imported", resultMessage(result));
        assertEquals(List.of("Company holiday", "Team meeting", "Weekly review"), titles(mHome));
    }

    @Test
    public void fileThatIsNotICalendarImportsNothing() throws Exception {
        // The file sits under filesDir/sharedEvents, where the file provider gives it a URI; its
        // name ends in .ics, but its content is plain text.
        File shared = new File(TestHost.app().getFilesDir(), "sharedEvents");
        shared.mkdirs();
        File notes = new File(shared, "notes.ics");
        Files.write(notes.toPath(), "Shopping list\nMilk\nBread\n".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(TestHost.app(), "com.welmerel.calendar.fileprovider2", notes);

        ImportExportActivity importer = openFromOtherApp(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar"));
        click(importer.findViewById(R.id.import_calendars_list), "Home");
        DialogActivity result = runTask(importer, R.id.calendars_im_export_execute_btn);
        // The invalid-file message in its quantity form for 0 events; Home stays empty.
        assertEquals(importer.getResources().getQuantityString(R.plurals.import_calendars_invalid_ics_file, 0, 0), resultMessage(result));
        assertEquals(List.of(), titles(mHome));
    }

    @Test
    public void filePickedWithTheSystemPickerIsCopiedAndSelected() throws Exception {
        File shared = new File(TestHost.app().getFilesDir(), "sharedEvents");
        shared.mkdirs();
        File notes = new File(shared, "notes.txt");
        File trip = new File(shared, "trip.ics");
        Files.write(notes.toPath(), "Milk".getBytes(StandardCharsets.UTF_8));
        Files.write(trip.toPath(), "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8));

        ImportExportActivity importer = open("import_calendars");
        FileBaseAdapter files = (FileBaseAdapter) ((ListView) importer.findViewById(R.id.base_import_file_lv)).getAdapter();
        pick(importer, notes);
        // The text file is refused with a toast naming the accepted endings, and the list stays
        // empty.
        assertEquals(importer.getString(R.string.saf_picked_file_wrong_type, "notes.txt", ".ics, .ical, .icalendar"),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(0, files.getCount());

        pick(importer, trip);
        assertEquals(1, files.getCount());
        assertEquals(0, files.getSelectedPosition());
        // The picked file is copied into the app's documents folder, listed, and selected at
        // position 0.
        assertEquals(new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG, "trip.ics").getPath(), files.getFilePath(0));
        assertTrue(new File(files.getFilePath(0)).isFile());
    }

    @Test
    public void calendarWithOnlyACancelledEventExportsNothing() {
        // A calendar of its own, so its single cancelled event is the only one considered.
        long trips = TestHost.addCalendar("Trips", 0xffaa3333);
        long trip = TestHost.addEvent(trips, "Cancelled trip", mMeetingStart, mMeetingStart + HOUR, false, null);
        ContentValues cancelled = new ContentValues();
        cancelled.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
        TestHost.resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, trip), cancelled, null, null);

        ImportExportActivity export = open("export_calendars");
        click(export.findViewById(R.id.list), "Trips");
        DialogActivity result = runTask(export, R.id.calendars_im_export_execute_btn);
        assertEquals(export.getString(R.string.export_no_items), resultMessage(result));
        // No .ics file is written; setUp emptied the folder, so any file here would have come from
        // this export.
        assertEquals(0, icsFiles().length);
    }

    @Test
    public void exceptionForThisAndFollowingInstancesEndsTheSeries() throws Exception {
        // The default zone, so the TZID times here match the local() values used in the
        // assertions.
        String zone = TimeZone.getDefault().getID();
        // A series of ten weekly events from 5 March 14:00, plus a THISANDFUTURE exception that
        // moves the 19 March instance and all later ones to 16:00, plus an event with a
        // RECURRENCE-ID but no UID.
        writeIcs("series.ics", "BEGIN:VCALENDAR",
                "VERSION:2.0",
                "BEGIN:VEVENT",
                "UID:series-1@example.com",
                "SUMMARY:Weekly review",
                "DTSTART;TZID=" + zone + ":20300305T140000",
                "DTEND;TZID=" + zone + ":20300305T150000",
                "RRULE:FREQ=WEEKLY;COUNT=10",
                "END:VEVENT",
                "BEGIN:VEVENT",
                "UID:series-1@example.com",
                "RECURRENCE-ID;RANGE=THISANDFUTURE:" + utc(local(19, 14)),
                "SUMMARY:Weekly review (new room)",
                "DTSTART;TZID=" + zone + ":20300319T160000",
                "DTEND;TZID=" + zone + ":20300319T170000",
                "END:VEVENT",
                // a changed instance that names no series is kept as an event of its own
                "BEGIN:VEVENT",
                "RECURRENCE-ID:" + utc(local(12, 14)),
                "SUMMARY:Moved review",
                "DTSTART;TZID=" + zone + ":20300312T180000",
                "DTEND;TZID=" + zone + ":20300312T190000",
                "END:VEVENT",
                "END:VCALENDAR");

        ImportExportActivity importer = open("import_calendars");
        ListView files = importer.findViewById(R.id.base_import_file_lv);
        assertTrue(TestHost.idleUntil(() -> files.getAdapter().getCount() > 0));
        click(files, "series.ics");
        click(importer.findViewById(R.id.import_calendars_list), "Home");
        runTask(importer, R.id.calendars_im_export_execute_btn);

        // The series is cut before 19 March, so only 5 and 12 March remain; the 12 March instance
        // stays because the moved review names no series.
        assertEquals(List.of(local(5, 14), local(12, 14)), instanceStarts(mHome, "Weekly review"));
        // The new-room part imports as a single event, not as the rest of the ten-week rule.
        assertEquals(1, instanceStarts(mHome, "Weekly review (new room)").size());
        // The event without a UID keeps its own time, 12 March 18:00.
        assertEquals(List.of(local(12, 18)), instanceStarts(mHome, "Moved review"));
    }

    // ---- driving the screens

    /** Taps the import or export row of the settings and opens the screen it starts. */
    private static ImportExportActivity open(String preferenceKey) {
        // Built with no intent; its settings fragment offers the import and export rows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestHost.idle();
        settings.mFragment.findPreference(preferenceKey).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ImportExportActivity.class.getName(), intent.getComponent().getClassName());
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    /** An intent of another app, resolved to the app's screen as the device would. */
    private static ImportExportActivity openFromOtherApp(Intent intent) {
        // Resolves the intent through the package manager as the device would, requires exactly
        // one match, ImportExportActivity, and then starts it by class name.
        List<ResolveInfo> targets = TestHost.app().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, targets.size());
        assertEquals(ImportExportActivity.class.getName(), targets.get(0).activityInfo.name);
        intent.setClassName(TestHost.app(), targets.get(0).activityInfo.name);
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class, intent).setup().get();
        ListView files = activity.findViewById(R.id.base_import_file_lv);
        FileBaseAdapter adapter = (FileBaseAdapter) files.getAdapter();
        // -1 means no selection; the wait ends once the screen has selected the incoming file.
        assertTrue(TestHost.idleUntil(() -> adapter.getSelectedPosition() != -1));
        return activity;
    }

    /** Taps "pick a file" and returns the file the user chose in the system picker. */
    private static void pick(ImportExportActivity importer, File file) {
        importer.findViewById(R.id.base_saf_pick_file_button).performClick();
        Intent request = shadowOf(importer).getNextStartedActivityForResult().intent;
        // The screen asks the system for a document of type text/calendar; the chosen file comes
        // back as a content URI in the result, which is delivered by hand.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("text/calendar", request.getType());
        Uri picked = FileProvider.getUriForFile(TestHost.app(), "com.welmerel.calendar.fileprovider2", file);
        shadowOf(importer).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        TestHost.idle();
    }

    private static void writeIcs(String name, String... lines) throws Exception {
        File folder = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
        folder.mkdirs();
        // Lines are joined with CRLF plus a final CRLF and written into the documents folder that
        // the import list reads.
        Files.write(new File(folder, name).toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A wall-clock time of March 2030 in the device's zone. */
    private static long local(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are zero and two calls for
        // the same day and hour give equal values.
        calendar.clear();
        calendar.set(2030, Calendar.MARCH, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    private static String utc(long time) {
        // Formats an instant as an iCalendar UTC time with a trailing Z, the form used for
        // RECURRENCE-ID.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // File rows match by their name, all other rows by their string value.
            String name = item instanceof FileItem ? ((FileItem) item).getName() : String.valueOf(item);
            if (text.equals(name)) {
                // The click is made without a view, and the position serves as the id as well.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing entry fails the test at once instead of clicking nothing.
        throw new AssertionError(text + " not listed");
    }

    /** Presses the screen's execute button and runs the task the progress dialog starts. */
    private static DialogActivity runTask(Activity screen, int buttonId) {
        ((Button) screen.findViewById(buttonId)).performClick();
        // The execute button starts the progress DialogActivity for a result, and the recorded
        // intent builds it.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(request);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        TextView message = dialog.findViewById(R.id.calendars_im_export_result_message);
        // The wait ends once the result message is visible and has text.
        assertTrue(TestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE && message.getText().length() > 0));
        return dialog;
    }

    private static String resultMessage(DialogActivity dialog) {
        return ((TextView) dialog.findViewById(R.id.calendars_im_export_result_message)).getText().toString();
    }

    private static void closeResult(Activity screen, DialogActivity dialog) {
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's own intent is passed as the request, so the screen receives the result of
        // the request that started the dialog.
        shadowOf(screen).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        TestHost.idle();
    }

    private static File[] icsFiles() {
        // Only names ending in .ics count; listFiles gives null if the folder is missing, which
        // fails the assert.
        File[] files = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).listFiles((dir, name) -> name.endsWith(".ics"));
        assertNotNull(files);
        return files;
    }

    private static File onlyIcsFile() {
        File[] files = icsFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static List<String> titles(long calendarId) {
        List<String> titles = new ArrayList<>();
        // Sorted by title, so the lists compare in alphabetical order whatever the insert order.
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
            // Takes the first matching event; the test fails when the calendar has none with that
            // title.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private static List<Long> instanceStarts(long calendarId, String title) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The window runs from a week before MONDAY_UTC to 120 days after, which covers every
        // instance the tests create in March.
        ContentUris.appendId(builder, MONDAY_UTC - 7 * DAY);
        ContentUris.appendId(builder, MONDAY_UTC + 120 * DAY);
        List<Long> starts = new ArrayList<>();
        // Sorted by start, so instance lists compare in time order.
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
