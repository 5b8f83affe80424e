/*
 * Exports Android calendar-provider events as one iCalendar text stream and, when a file stream is
 * open, writes that stream to an .ics file. A caller sets options such as the progress listener
 * and line-break escaping, may call initFileStream to open the output file, and then calls export.
 * export queries the chosen events, and for each kept row saveToIcal builds one VEVENT block and
 * appends it to the open stream. The VCALENDAR header goes into the first block. export then
 * closes the stream with END:VCALENDAR, or deletes the file if no event was written. Failures do
 * not throw; they set a sticky error flag that isExportError reports.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.RecurrentAllDayEventsDurationSingleton;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportCalendars {
    /**
     * Device default zone ID, read once at construction; getEventTimeZoneNotNull falls back to it
     * for timed events that have no zone of their own.
     */
    private final String mTimezone;
    private final Context mContext;
    /**
     * Becomes true when the first block gets the VCALENDAR header, so later blocks skip it. At the
     * end of export it decides between appending END:VCALENDAR and deleting an empty file, and it
     * is then reset so a later export starts a new header.
     */
    private boolean mWritten = false;
    /**
     * Sticky: set by any failed open, write, flush, close or delete, and cleared only through
     * setExportError.
     */
    private boolean mExportError = false;
    /**
     * When true, newlines in DESCRIPTION and LOCATION are written as the two characters backslash
     * and n, so each value stays on one line.
     */
    private boolean mConcatLineBreaks = false;

    /**
     * Stays null unless initFileStream opened the file; while null, export still builds text but
     * writes nothing.
     */
    private OutputStream mOut;
    private File mFile;
    private final String[] mCalendarIds;

    /**
     * Count of rows export will emit, taken from a separate count query and given to the progress
     * listener as its maximum.
     */
    private int mNumberOfEvents;

    private BaseAsyncTask.ProgressListener mProgressListener;

    public ExportCalendars(Context context, String[] calendarIds) {
        mContext = context;
        mCalendarIds = calendarIds;
        mTimezone = Calendar.getInstance().getTimeZone().getID();
    }

    /**
     * Emits every non-deleted event of the given events (selectEventsFromUi true) or calendars
     * (false) and finishes the file if one is open. Returns the text built for the last event
     * processed, so the header is included only if that was also the first event. Returns null
     * when a provider query yields no cursor or when no event is kept.
     */
    public String export(boolean addParticipants, boolean selectEventsFromUi, String[] selectedEvents) {
        Cursor calendarCursor = CalendarLoaderHelper.getCalendarCursor(mContext, false);
        if (calendarCursor == null) {
            return null;
        }
        calendarCursor.moveToPosition(-1);
        String[] calendarIds = mCalendarIds;
        calendarCursor.close();

        // Filters by event _ID when the UI picked single events, otherwise by CALENDAR_ID. Null
        // entries in the chosen array are skipped.
        String whereIds = selectEventsFromUi ? CalendarContract.Events._ID : CalendarContract.Events.CALENDAR_ID;
        // Each id is appended followed by ", ", and the last two characters are then replaced. For
        // ids 3 and 7 the text "calendar_id IN (3, 7, " becomes "calendar_id IN (3, 7) AND deleted
        // = 0".
        StringBuilder where = new StringBuilder(whereIds).append(" IN (");

        if(selectEventsFromUi) {
            for(String id : selectedEvents){
                if(id != null){
                    where.append(id).append(", ");
                }
            }
        } else {
            for(String id : calendarIds){
                if(id != null){
                    where.append(id).append(", ");
                }
            }
        }
		where.replace(where.length()-2, where.length(), ") AND " + CalendarContract.Events.DELETED + " = 0");

        // A null projection returns every column of the Events view, including the calendar
        // display name, calendar time zone, calendar id and account type columns read below.
        Cursor myCursor = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, where.toString(), null, null);

        if (myCursor == null) {
            return null;
        }

        int title = myCursor.getColumnIndex(CalendarContract.Events.TITLE);
        int dtstart = myCursor.getColumnIndex(CalendarContract.Events.DTSTART);
        int dtend = myCursor.getColumnIndex(CalendarContract.Events.DTEND);
        int hasParticipants = myCursor.getColumnIndex(CalendarContract.Events.HAS_ATTENDEE_DATA);
        int organizer = myCursor.getColumnIndex(CalendarContract.Events.ORGANIZER);
        int originalId = myCursor.getColumnIndex(CalendarContract.Events.ORIGINAL_SYNC_ID);
        int allDay = myCursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
        int timeZone = myCursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
        int duration = myCursor.getColumnIndex(CalendarContract.Events.DURATION);
        int originalInstanceTime = myCursor.getColumnIndex(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);

        int description = myCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
        int exdate = myCursor.getColumnIndex(CalendarContract.Events.EXDATE);
        int exrule = myCursor.getColumnIndex(CalendarContract.Events.EXRULE);
        int eventLocation = myCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
        int rrule = myCursor.getColumnIndex(CalendarContract.Events.RRULE);
        int rdate = myCursor.getColumnIndex(CalendarContract.Events.RDATE);
        int eventStatus = myCursor.getColumnIndex(CalendarContract.Events.STATUS);
        int accessLevel = myCursor.getColumnIndex(CalendarContract.Events.ACCESS_LEVEL);
        int hasAlarm = myCursor.getColumnIndex(CalendarContract.Events.HAS_ALARM);
        int originalAllDay = myCursor.getColumnIndex(CalendarContract.Events.ORIGINAL_ALL_DAY);
        int availability = myCursor.getColumnIndex(CalendarContract.Events.AVAILABILITY);

        int eventId = myCursor.getColumnIndex(CalendarContract.Events._ID);

        // saveToIcal reads these indices by position (0 to 21), so this add order and the get(n)
        // calls there must change together.
        ArrayList<Integer> eventList = new ArrayList<>();
        eventList.add(title);
        eventList.add(dtstart);
        eventList.add(dtend);
        eventList.add(hasParticipants);
        eventList.add(organizer);
        eventList.add(originalId);
        eventList.add(allDay);
        eventList.add(timeZone);
        eventList.add(duration);
        eventList.add(originalInstanceTime);
        eventList.add(description);
        eventList.add(exdate);
        eventList.add(exrule);
        eventList.add(eventLocation);
        eventList.add(rrule);
        eventList.add(rdate);
        eventList.add(eventStatus);
        eventList.add(availability);
        eventList.add(hasAlarm);
        eventList.add(originalAllDay);
        eventList.add(accessLevel);
        eventList.add(eventId);

        int calendarDisplayNameId = myCursor.getColumnIndex(CalendarContract.Events.CALENDAR_DISPLAY_NAME);
        int calendarTimezoneId = myCursor.getColumnIndex(CalendarContract.Events.CALENDAR_TIME_ZONE);
        int calendarIdId = myCursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID);
        int accountTypeId = myCursor.getColumnIndex(CalendarContract.Events.ACCOUNT_TYPE);

        // Appends to the same builder, so where also changes; myCursor was already queried with
        // the shorter text. The extra clause keeps the same rows as the skip test in the loop
        // below, so the counted total matches the number of events written.
        String where_recurr = where.append(" AND (").append(CalendarContract.Events.STATUS).append(" != ").append(CalendarContract.Events.STATUS_CANCELED).append(" OR ").append(CalendarContract.Events.ORIGINAL_SYNC_ID).append(" IS NOT NULL)").toString();

        Cursor myCursorRecurr = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, where_recurr, null, null);
        if (myCursorRecurr != null) {
            mNumberOfEvents = myCursorRecurr.getCount();
            myCursorRecurr.close();
        }

        // Set before the loop so the listener knows the total before the first progress update.
        if(mProgressListener != null) {
            mProgressListener.setMax(mNumberOfEvents);
        }

        String calDisplayName;
        String calTimezone;
        int calId;
        String accountType;

        String mainString = null;
        myCursor.moveToPosition(-1);
        int i = 0;
        // Calendar name, zone, id and account type are read per row because one export can span
        // several calendars.
        while (myCursor.moveToNext()) {
            calDisplayName = myCursor.getString(calendarDisplayNameId);
            calTimezone = myCursor.getString(calendarTimezoneId);
            calId = myCursor.getInt(calendarIdId);
            accountType = myCursor.getString(accountTypeId);

            // A cancelled row with no ORIGINAL_SYNC_ID is a cancelled standalone or master event
            // and is dropped. Cancelled exceptions of a series are kept, so they are written with
            // STATUS:CANCELLED and a RECURRENCE-ID.
            if (myCursor.getInt(eventStatus) == CalendarContract.Events.STATUS_CANCELED && myCursor.getString(originalId) == null) {
                continue;
            }

            // Overwritten on each row; only the last block survives as the return value.
            mainString = saveToIcal(myCursor, eventList,
                    calId,
                    calDisplayName,
                    calTimezone,
                    accountType,
                    mOut,
                    addParticipants);

            // i counts only written events, so progress ends at mNumberOfEvents.
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(++i);
            }
        }

        myCursor.close();

        // File finishing runs only when initFileStream opened a stream.
        if (mOut != null) {
            try {
                mOut.flush();
            } catch (Exception e) {
                mExportError = true;
                LogUtil.logException(e);
            }

            // No CRLF follows END:VCALENDAR, so it is the last byte sequence in the file.
            if (mWritten) {
                try {
                    mOut.write("END:VCALENDAR".getBytes());
                } catch (Exception e) {
                    mExportError = true;
                    LogUtil.logException(e);
                }
            } else {
                // Nothing was written, so only an empty file exists; it is deleted, and a failed
                // delete counts as an export error.
                if (mFile != null) {
                    boolean result = mFile.delete();
                    if (!result) {
                        mExportError = true;
                    }
                }
            }

            try {
                mOut.flush();
                mOut.close();
            } catch (Exception e) {
                mExportError = true;
                LogUtil.logException(e);
            }
            // Reset so the next export on this instance writes a fresh VCALENDAR header.
            mWritten = false;
        }

        return mainString;
    }

    /**
     * Builds one VEVENT block for the cursor's current row, preceded by the VCALENDAR header if
     * none was written yet. It writes the block to out when out is not null and returns the block
     * text. It may run extra provider queries for reminders, attendees and, for some exceptions,
     * the series time zone.
     */
    @SuppressLint("range")
    private String saveToIcal(Cursor myCursor, ArrayList<Integer> eventList, int calId, String calDisplayName, String calTimezone, String accountType, OutputStream out, boolean addAttendees) {
        String eventTitle = myCursor.getString(eventList.get(0));
        long eventDtstart = myCursor.getLong(eventList.get(1));
        long eventDtend = myCursor.getLong(eventList.get(2));
        boolean eventHasAttendees = myCursor.getInt(eventList.get(3)) == 1;
        String eventOrganizer = myCursor.getString(eventList.get(4));
        String eventOriginalId = myCursor.getString(eventList.get(5));
        boolean eventAllDay = myCursor.getInt(eventList.get(6)) == 1;
        String eventTimeZone = myCursor.getString(eventList.get(7));
        String eventDuration = myCursor.getString(eventList.get(8));
        long eventOriginalInstanceTime = myCursor.getLong(eventList.get(9));
        String eventDescription = myCursor.getString(eventList.get(10));
        String eventExdate = myCursor.getString(eventList.get(11));
        String eventExrule = myCursor.getString(eventList.get(12));
        String eventLocation = myCursor.getString(eventList.get(13));
        String eventRrule = myCursor.getString(eventList.get(14));
        String eventRdate = myCursor.getString(eventList.get(15));
        int eventStatus = myCursor.getInt(eventList.get(16));
        // Positions 17 and 20 are swapped against the names: eventList holds AVAILABILITY at 17
        // and ACCESS_LEVEL at 20. So eventAccessLevel carries availability and eventAvailability
        // carries access level.
        int eventAccessLevel = myCursor.getInt(eventList.get(17));
        boolean eventHasAlarm = myCursor.getInt(eventList.get(18)) == 1;
        boolean eventOriginalAllDay = myCursor.getInt(eventList.get(19)) == 1;
        int eventAvailability = myCursor.getInt(eventList.get(20));
        String eventId = myCursor.getString(eventList.get(21));

        // A recurring all-day row stored with duration P0D gets a real day count. The count comes
        // from the duration cached by RecurrentAllDayEventsDurationSingleton for this event id,
        // with one day when that value is null or zero.
        if (eventRrule != null && !eventRrule.isEmpty() && eventAllDay) {
            if ("P0D".equalsIgnoreCase(eventDuration)) {
                int days = 1;
                Long duration = 24 * 60 * 60 * 1000L;
                RecurrentAllDayEventsDurationSingleton recurrentSingleton = RecurrentAllDayEventsDurationSingleton.getInstance(mContext);
                Long rawDuration = recurrentSingleton.getDurationForRecurrentAllDayEvent(eventId);
                if (rawDuration == null || rawDuration == 0) {
                    rawDuration = duration;
                } else {
                    // Example: a cached 172800000 ms gives round(172800000 / 86400000) = 2, so the
                    // duration becomes "P2D" and the end becomes start + 172800000.
                    days = Math.round(rawDuration / (24 * 60 * 60 * 1000F));
                }

                eventDuration = "P" + days + "D";
                eventDtend = eventDtstart + rawDuration;
            }
        }

        String uid;
        // The "_sync_id" column is read by name from the full projection; it may be null for local
        // events.
        String syncId = myCursor.getString(myCursor.getColumnIndex("_sync_id"));
        Calendar mCalendar = Calendar.getInstance();

        // format writes local wall time for a TZID parameter; format2 writes UTC with a trailing
        // Z. Each is reset to the needed zone just before use.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        StringBuilder sb = new StringBuilder();

        // The header names only the calendar of the first written event, even when several
        // calendars are exported into one file.
        if (!mWritten) {
            sb.append("BEGIN:VCALENDAR\r\n");
            sb.append("PRODID:-//BUSINESS-CALENDAR//WELMEREL-SOFTWARE//\r\n");
            sb.append("VERSION:2.0\r\n");
            sb.append("CALSCALE:GREGORIAN\r\n");
            sb.append("METHOD:PUBLISH\r\n");
            sb.append("X-WR-CALNAME:").append(calDisplayName).append("\r\n");
            sb.append("X-WR-TIMEZONE:").append(calTimezone).append("\r\n");

            mWritten = true;
        }

        sb.append("BEGIN:VEVENT\r\n");
        sb.append("SUMMARY:").append(eventTitle).append("\r\n");
        if (eventHasAttendees && eventOrganizer != null) {
            Pattern emailPattern = Pattern.compile(
                    "([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*" +
                            "@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = emailPattern.matcher(eventOrganizer);

            if (matcher.matches()) {
                sb.append("ORGANIZER;CN=").append(calDisplayName).append("\r\n").append(" :mailto:").append(eventOrganizer).append("\r\n");
            } else {
                sb.append("ORGANIZER:CN=").append(calDisplayName).append("\r\n");
            }
        }

        // UID source, in order: for local accounts, the original sync id; otherwise the sync id
        // cut at its last underscore; otherwise the original sync id through getUid. Each of these
        // gets "@google.com" appended.
        if ("local".equalsIgnoreCase(accountType) && eventOriginalId != null) {
            uid = eventOriginalId + "@google.com";
        } else if (syncId != null) {
            syncId = trimSyncId(syncId);
            uid = syncId + "@google.com";
        } else if (eventOriginalId != null) {
            uid = getUid(eventOriginalId);
        } else {
            uid = null;
        }

        // Timed events whose zone has a nonzero raw offset are written as local time with TZID.
        // Zero-offset zones are written in UTC form. Only the standard raw offset is checked, so
        // daylight saving plays no part in the choice. All-day events are written as a date taken
        // in UTC.
        if (!eventAllDay) {
            if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).getRawOffset() != 0) {
                format.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)));
                sb.append("DTSTART;TZID=").append(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).append(":").append(format.format(new Date(eventDtstart))).append("\r\n");
            } else {
                format2.setTimeZone(TimeZone.getTimeZone("UTC"));
                sb.append("DTSTART:").append(format2.format(new Date(eventDtstart))).append("\r\n");
            }
        } else {
            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalendar.setTimeInMillis(eventDtstart);
            sb.append("DTSTART;VALUE=DATE:").append(DateFormat.format("yyyyMMdd", mCalendar)).append("\r\n");
        }

        // DTEND comes from the stored end only when no duration is set. With a duration it is
        // start plus durationToMilli(duration). With neither, no DTEND line is written.
        if (eventDtend != 0 && eventDuration == null) {
            if (!eventAllDay) {
                if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).getRawOffset() != 0) {
                    format.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)));
                    sb.append("DTEND;TZID=").append(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).append(":").append(format.format(new Date(eventDtend))).append("\r\n");
                } else {
                    format2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sb.append("DTEND:").append(format2.format(new Date(eventDtend))).append("\r\n");
                }
            } else {
                mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                mCalendar.setTimeInMillis(eventDtend);
                sb.append("DTEND;VALUE=DATE:").append(DateFormat.format("yyyyMMdd", mCalendar)).append("\r\n");
            }
        } else if (eventDuration != null) {
            if (!eventAllDay) {
                if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).getRawOffset() != 0) {
                    format.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)));
                    sb.append("DTEND;TZID=").append(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).append(":").append(format.format(new Date(eventDtstart + ImportExportCalendarUtil.durationToMilli(eventDuration)))).append("\r\n");
                } else {
                    format2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sb.append("DTEND:").append(format2.format(new Date(eventDtstart + ImportExportCalendarUtil.durationToMilli(eventDuration)))).append("\r\n");
                }
            } else {
                mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                mCalendar.setTimeInMillis(eventDtstart + ImportExportCalendarUtil.durationToMilli(eventDuration));
                sb.append("DTEND;VALUE=DATE:").append(DateFormat.format("yyyyMMdd", mCalendar)).append("\r\n");
            }

        }

        // format2 is set to UTC again because the branches above may have left it in another
        // state; DTSTAMP is the export time.
        format2.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append("DTSTAMP:").append(format2.format(new Date())).append("\r\n");
        // If no UID was chosen above, later sources are tried, ending with a generated
        // timestamp-and-random UID.
        if (uid != null) {
            sb.append("UID:").append(uid).append("\r\n");
        } else if (eventOriginalId != null) {
            sb.append("UID:").append(getUid(eventOriginalId)).append("\r\n");
        } else if (syncId != null) {
            sb.append("UID:").append(getUid(syncId)).append("\r\n");
        } else {
            sb.append("UID:").append(generateUid()).append("\r\n");
        }
        // The RECURRENCE-ID marks which instance of the series this exception replaces, using the
        // instance's original start time. Its form follows ORIGINAL_ALL_DAY rather than this row's
        // all-day flag.
        if (eventOriginalId != null) {
            // Modified/canceled event
            if (!eventOriginalAllDay) {
                if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).getRawOffset() != 0) {
                    format.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)));
                    sb.append("RECURRENCE-ID;TZID=").append(getEventTimeZoneNotNull(eventTimeZone, eventAllDay)).append(":").append(format.format(new Date(eventOriginalInstanceTime))).append("\r\n");
                } else {
                    // When the exception's own zone has a zero raw offset, the series' zone is
                    // looked up by sync id within this calendar and decides between UTC and TZID
                    // form.
                    String originalTimeZone = getOriginalTimeZone(String.valueOf(calId), eventOriginalId);
                    if (TimeZone.getTimeZone(originalTimeZone).getRawOffset() == 0) {
                        format2.setTimeZone(TimeZone.getTimeZone("UTC"));
                        sb.append("RECURRENCE-ID:").append(format2.format(new Date(eventOriginalInstanceTime))).append("\r\n");
                    } else {
                        format.setTimeZone(TimeZone.getTimeZone(originalTimeZone));
                        sb.append("RECURRENCE-ID;TZID=").append(originalTimeZone).append(":").append(format.format(new Date(eventOriginalInstanceTime))).append("\r\n");
                    }
                }
            } else {
                mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                mCalendar.setTimeInMillis(eventOriginalInstanceTime);
                sb.append("RECURRENCE-ID;VALUE=DATE:").append(DateFormat.format("yyyyMMdd", mCalendar)).append("\r\n");
            }
            // Exceptions get sequence 1 and plain events get 0.
            sb.append("SEQUENCE:1").append("\r\n");
        } else {
            sb.append("SEQUENCE:0").append("\r\n");
        }

        // This value holds the ACCESS_LEVEL column (see the swap above): 1 confidential, 2 private
        // and 3 public, matching the CalendarContract access constants. The default level 0 writes
        // no CLASS line.
        if (eventAvailability == 1) {
            sb.append("CLASS:CONFIDENTIAL").append("\r\n");
        }
        if (eventAvailability == 2) {
            sb.append("CLASS:PRIVATE").append("\r\n");
        }
        if (eventAvailability == 3) {
            sb.append("CLASS:PUBLIC").append("\r\n");
        }

        // format is left in UTC after this line, so LAST-MODIFIED below reuses it. The Z is
        // appended by hand because format's pattern has none.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append("CREATED:").append(format.format(new Date())).append("Z").append("\r\n");

        if (eventDescription != null) {
            sb.append("DESCRIPTION:").append(mConcatLineBreaks ? eventDescription.replace("\n", "\\n") : eventDescription).append("\r\n");
        }

        // EXDATE, EXRULE, RRULE and RDATE are copied verbatim from the provider strings.
        if (eventExdate != null) {
            sb.append("EXDATE:").append(eventExdate).append("\r\n");
        }

        if (eventExrule != null) {
            sb.append("EXRULE:").append(eventExrule).append("\r\n");
        }

        sb.append("LAST-MODIFIED:").append(format.format(new Date())).append("Z").append("\r\n");

        if (eventLocation != null) {
            sb.append("LOCATION:").append(mConcatLineBreaks ? eventLocation.replace("\n", "\\n") : eventLocation).append("\r\n");
        }
        if (eventRrule != null) {
            sb.append("RRULE:").append(eventRrule).append("\r\n");
        }
        if (eventRdate != null) {
            sb.append("RDATE:").append(eventRdate).append("\r\n");
        }

        // 0, 1 and 2 are the provider's tentative, confirmed and canceled status values; any other
        // value writes no STATUS line.
        if (eventStatus == 0) {
            sb.append("STATUS:TENTATIVE").append("\r\n");
        } else if (eventStatus == 1) {
            sb.append("STATUS:CONFIRMED").append("\r\n");
        } else if (eventStatus == 2) {
            sb.append("STATUS:CANCELLED").append("\r\n");
        }

        // This value holds the AVAILABILITY column: 0 (busy) writes OPAQUE, and every other value
        // writes TRANSPARENT.
        if (eventAccessLevel == 0) {
            sb.append("TRANSP:OPAQUE").append("\r\n");
        } else {
            sb.append("TRANSP:TRANSPARENT").append("\r\n");
        }

        String eventIDStr = myCursor.getString(myCursor.getColumnIndex("_id"));

        // Reminder rows are read only when HAS_ALARM is 1; each row becomes one VALARM block.
        if (eventHasAlarm && eventIDStr != null) {
            Cursor remindersCursor = getReminderCursor(new String[]{eventIDStr});
            int minutesColumn = remindersCursor.getColumnIndex(CalendarContract.Reminders.MINUTES);
            int methodColumn = remindersCursor.getColumnIndex(CalendarContract.Reminders.METHOD);

            while (remindersCursor.moveToNext()) {
                sb.append("BEGIN:VALARM\r\n");
                sb.append("DESCRIPTION:This is an event reminder\r\n");

                if (remindersCursor.getInt(methodColumn) == CalendarContract.Reminders.METHOD_ALERT) {
                    sb.append("ACTION:DISPLAY\r\n");
                } else if (remindersCursor.getInt(methodColumn) == CalendarContract.Reminders.METHOD_EMAIL) {
                    sb.append("ACTION:EMAIL\r\n");
                    sb.append("ATTENDEE:MAILTO:xx@localhost\r\n");
                    sb.append("SUMMARY:Alarm notification\r\n");
                }

                // The trigger is built from minutes before the start. Example: 1500 minutes gives
                // 1500/1440 = 1 day and remainder 60, so it becomes "-P1DT1H0M0S". 30 minutes
                // gives "-P0DT0H30M0S", and exactly 1440 gives "-P1D".
                sb.append("TRIGGER:-P");
                if (remindersCursor.getInt(minutesColumn) / 1440 > 0) {
                    sb.append(remindersCursor.getInt(minutesColumn) / 1440).append("D");
                } else {
                    sb.append("0D");
                }

                if (remindersCursor.getInt(minutesColumn) % 1440 != 0) {
                    sb.append("T").append((remindersCursor.getInt(minutesColumn) % 1440) / 60).append("H").append(remindersCursor.getInt(minutesColumn) % 60).append("M0S");
                }
                sb.append("\r\n");
                sb.append("END:VALARM\r\n");
            }
            remindersCursor.close();
        }

        // Attendees are exported only when the caller asked for participants and the row has
        // attendee data.
        if (addAttendees && eventHasAttendees && eventIDStr != null) {
            Cursor attendeesCursor = getAttendeeCursor(new String[]{eventIDStr});
            if (attendeesCursor != null) {
                attendeesCursor.moveToPosition(-1);
                int nameColumn = attendeesCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME);
                int emailColumn = attendeesCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL);
                int statusColumn = attendeesCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS);

                while (attendeesCursor.moveToNext()) {
                    sb.append("ATTENDEE;TYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;");
                    // Status values other than these four add no PARTSTAT parameter.
                    if (attendeesCursor.getInt(statusColumn) == CalendarContract.Attendees.ATTENDEE_STATUS_INVITED) {
                        sb.append("PARTSTAT=NEEDS-ACTION;");
                    } else if (attendeesCursor.getInt(statusColumn) == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) {
                        sb.append("PARTSTAT=ACCEPTED;");
                    } else if (attendeesCursor.getInt(statusColumn) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                        sb.append("PARTSTAT=DECLINED;");
                    } else if (attendeesCursor.getInt(statusColumn) == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {
                        sb.append("PARTSTAT=TENTATIVE;");
                    }

                    sb.append("CN=").append(attendeesCursor.getString(nameColumn)).append(":MAILTO:").append(attendeesCursor.getString(emailColumn)).append("\r\n");
                }

                attendeesCursor.close();
            }
        }

        sb.append("END:VEVENT\r\n");

        // Write failures are recorded in mExportError, and the text is still returned.
        if (out != null) {
            try {
                out.flush();
                out.write(sb.toString().getBytes());
            } catch (Exception e) {
                mExportError = true;
                LogUtil.logException(e);
            }
        }

        return sb.toString();
    }

    /**
     * Queries the minutes and method of every reminder for the single event id passed as the
     * selection argument.
     */
    @SuppressLint("MissingPermission")
    private Cursor getReminderCursor(String[] id) {
        final String[] columns =
                {CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD};
        ContentResolver cr = mContext.getContentResolver();
        final Cursor cursor = cr.query(CalendarContract.Reminders.CONTENT_URI, columns,
                CalendarContract.Reminders.EVENT_ID + "=?",
                id, null);
        return cursor;
    }

    /**
     * Queries the name, email and status of every attendee of the single event id passed as the
     * selection argument.
     */
    @SuppressLint("MissingPermission")
    private Cursor getAttendeeCursor(String[] id) {
        final String[] columns =
                {CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_STATUS};
        ContentResolver cr = mContext.getContentResolver();
        final Cursor cursor = cr.query(CalendarContract.Attendees.CONTENT_URI, columns,
                android.provider.CalendarContract.Attendees.EVENT_ID + "=?", id, null);
        return cursor;
    }

    /**
     * Opens the output file in the folder from FileUtil and must run before export for anything to
     * be written. If no folder is available it returns, leaving mOut as it was; if the file cannot
     * be opened, mOut stays null and the error flag is set.
     */
    public void initFileStream(boolean isNativeExport, String[] calName, boolean isSingleCalendar) {
        File extFolder = FileUtil.createAppRelatedFolder(mContext, isNativeExport);

        if(extFolder == null){
            return;
        }

        StringBuilder sb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.US);
        // Example: for several calendars "Work" and "Home" the base is "Work-Home-", and the final
        // name is "Work-Home--" followed by the timestamp and ".ics". A single calendar "Work"
        // gives "Work.ics", which replaces any earlier file of that name.
        for(String s : calName){
            sb.append(s);
            if(!isSingleCalendar){
                sb.append("-");
            }
        }
        // The base name is cut to 80 characters before the timestamp and extension are added.
        if (sb.toString().length() > 80) {
            sb = new StringBuilder(sb.substring(0, 80));
        }

        if(!isSingleCalendar){
            mFile = new File(extFolder, sb.toString() + "-" + sdf.format(new Date()) + ".ics");
        } else {
            mFile = new File(extFolder, sb.toString() + ".ics");
        }

        mOut = null;
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(mFile));
        } catch (FileNotFoundException e) {
            mExportError = true;
            LogUtil.logException(e);
        }
    }

    /**
     * Returns the given zone if it is not null. Otherwise it returns UTC for all-day events and
     * the device zone captured at construction for timed events.
     */
    private String getEventTimeZoneNotNull(String eventTimeZone, boolean eventAllDay) {
        if (eventTimeZone == null) {
            if (eventAllDay) {
                eventTimeZone = TimeZone.getTimeZone("UTC").getID();
            } else {
                eventTimeZone = mTimezone;
            }
        }
        return eventTimeZone;
    }

    /**
     * Builds the export time as yyyyMMdd'T'HHmmss'Z', a dash, a random number from 0 to 999 and a
     * fixed domain suffix.
     */
    private String generateUid() {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        sb.append(format.format(new Date())).append("-").append((int) (Math.random() * 1000)).append("@welmerel-software.com");
        return sb.toString();
    }

    private String getUid(String uid) {
        uid = uid.substring(uid.lastIndexOf("/") + 1);
        String pattern2 = "(\\w+)_.*";
        Matcher matcher2 = Pattern.compile(pattern2, Pattern.CASE_INSENSITIVE).matcher(uid);
        if (matcher2.matches()) {
            return matcher2.group(1) + "@google.com";
        }

        return uid + "@google.com";
    }

    /**
     * Scans every event of the calendar for a row whose _sync_id equals originalSyncId and returns
     * its event time zone. If no row matches, the zone is null or no cursor is returned, it falls
     * back to the device's current default zone.
     */
    private String getOriginalTimeZone(String calId, String originalSyncId) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor mEventCursor = null;
        String[] projection = new String[]{CalendarContract.Events._SYNC_ID, CalendarContract.Events.EVENT_TIMEZONE};

        String selection = CalendarContract.Events.CALENDAR_ID + "=" + calId;

        Uri uri = Uri.parse("content://com.android.calendar/events");
        Uri.Builder uriBuilder = uri.buildUpon();
        uri = uriBuilder.build();

        mEventCursor = cr.query(uri, projection, selection, null, null);

        String timeZoneId = null;
        if (mEventCursor != null) {
            while (mEventCursor.moveToNext()) {
                if (originalSyncId.equals(mEventCursor.getString(0))) {
                    timeZoneId = mEventCursor.getString(1);
                    break;
                }
            }
            mEventCursor.close();
        }

        // A matching row whose zone column is null also ends here.
        if (timeZoneId == null) {
            return Calendar.getInstance().getTimeZone().getID();
        }
        return timeZoneId;
    }

    public File getFile() {
        return mFile;
    }

    public boolean isExportError() {
        return mExportError;
    }

    /**
     * Lets a caller clear or force the sticky error flag, for example before reusing this
     * instance.
     */
    public void setExportError(boolean exportError) {
        mExportError = exportError;
    }

    public void setConcatLineBreaks(boolean concatLineBreaks) {
        mConcatLineBreaks = concatLineBreaks;
    }

    public int getNumberOfEvents() {
        return mNumberOfEvents;
    }

    public void setProgressListener(BaseAsyncTask.ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Drops everything from the last underscore on. Example: "abc_123_456" becomes "abc_123"; text
     * without an underscore, or null, is returned unchanged.
     */
    private String trimSyncId(String syncId) {
        if (syncId == null) {
            return null;
        }
        if (syncId.contains("_")) {
            syncId = syncId.substring(0, syncId.lastIndexOf("_"));
        }
        return syncId;
    }
}
