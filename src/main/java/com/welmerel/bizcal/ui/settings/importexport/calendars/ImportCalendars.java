/*
 * Imports events from an iCalendar text file or document into a chosen Android calendar through
 * the CalendarContract provider. importFromIcal reads the file line by line. It turns each
 * VTIMEZONE block into a SimpleTimeZone through addTimezone and hands each VEVENT's lines to
 * buildEvent, which returns the event, reminder and attendee ContentValues. Non-cancelled events
 * without an RRULE are written at once by saveEvent. Events with one are held until END:VCALENDAR,
 * when executeSuccess merges the recurrence ids recorded for overrides into each master's EXDATE,
 * saves it and cuts its rule at a THISANDFUTURE range. Error flags, the imported-event count and
 * the override records stay on the object for the caller to read after the run.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.attachments.SAFUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one file. importFromIcal rebuilds the zone and recurrence lists at the start
 * of each call, but the counters and error flags are only ever set, never cleared, so a second
 * call on the same object adds to the results of the first.
 */
public class ImportCalendars {

    public static final String ICS_EXTENSION_ICAL = ".iCal";
    public static final String ICS_EXTENSION_ICALENDAR = ".icalendar";
    /**
     * Property names that end a folded value: getMultipleLineText stops joining continuation lines
     * when the next line starts with one of these names, in any case, followed by a colon or
     * semicolon. Any name starting with x- ends a value as well.
     */
    protected final String[] mIcalContents = {
                "DTSTAMP", "DTSTART", "ORGANIZER", "SUMMARY", "UID", "RECURRENCE-ID", "SEQUENCE", "ATTACH",
                "CATEGORIES", "CLASS", "COMMENT", "CONTACT", "CREATED", "DESCRIPTION", "DTEND", "DURATION",
                "EXDATE", "EXRULE", "GEO", "LAST-MODIFIED", "LOCATION", "PRIORITY", "RDATE", "RELATED-TO", "RESOURCES",
                "RRULE", "STATUS", "TRANSP", "URL", "ATTENDEE", "REQUEST-STATUS", "END", "BEGIN"
    };
    private final Context mContext;
    /**
     * Either a document Uri string or a plain file path; both importFromIcal and getNumberOfEvents
     * test it with DocumentsContract.isDocumentUri to pick the reader.
     */
    private String mCalendarFilePath;
    /**
     * Target calendar set by importFromIcal; its id, time zone, account name and account type are
     * read while building and saving every event, so it must be set before buildEvent or saveEvent
     * runs.
     */
    private BaseCollection mSelectedCalendar;
    /**
     * Index into the current event's line list of the line the buildEvent iterator returned last.
     * getMultipleLineText peeks at the following line through it and advances it together with the
     * iterator, so the two must move in step.
     */
    private int mImportCounter;
    /**
     * Counts non-recurring events that were built, cancelled ones included, plus recurring events
     * that were not cancelled when executeSuccess saves them.
     */
    private int mImportedEventCounter;
    /**
     * Set for any recoverable problem, such as an unreadable date, timezone, trigger or attendee,
     * or a file ending without END:VCALENDAR; the import goes on.
     */
    private boolean mImportError = false;
    /**
     * Set when the file has no BEGIN:VCALENDAR line, or when it ends inside a VTIMEZONE or VEVENT
     * block.
     */
    private boolean mCriticalError = false;
    /**
     * Set when an event with an exclusion date that has a time part is imported into an account of
     * type com.google, for the caller to show a notice.
     */
    private boolean mShowRecAfterSyncInfo = false;
    /**
     * Device zone ID taken once at construction; getEventTimeZoneNotNull uses it for a timed event
     * whose zone column is null.
     */
    private final String mTimezone;
    private BaseAsyncTask.ProgressListener mProgressListener;
    /**
     * Zones built from the VTIMEZONE blocks read so far. A TZID unknown to TimeZone is looked up
     * here, so a zone defined later in the file than an event is not found while that event is
     * parsed and the event falls back to UTC.
     */
    private ArrayList<SimpleTimeZone> mTimeZones;
    /**
     * One record per override event with a usable recurrence id, holding the uid, the original
     * instance time and the date to exclude from its master. executeSuccess merges these into the
     * masters and then tags each record with the master's row id.
     */
    private ArrayList<RecurringEventData> mRecEventData;
    /**
     * Records made from RECURRENCE-ID lines that carry a RANGE parameter; executeSuccess uses them
     * to end a master's rule before the changed instance.
     */
    private ArrayList<RecurringEventData> mRecRangeEventData;

    /**
     * Create ical import object and fetch current timezone
     * @param mContext current context
     * @param mCalendarFilePath ical-file with full absolute path
     */
    ImportCalendars(Context mContext, String mCalendarFilePath) {
        this.mContext = mContext;
        this.mCalendarFilePath = mCalendarFilePath;
        // The device zone is captured here once, so a later change of the device zone does not
        // affect this object's imports.
        mTimezone = Calendar.getInstance().getTimeZone().getID();
    }

    /**
     * Read ical file and save all valid events
     *
     * @param selectedCalendar which calendar to import to
     * @param attendeeImport   should attendees of the events be imported
     */
    public void importFromIcal(BaseCollection selectedCalendar, boolean attendeeImport) {
        //make calendar visible if it is invisible
        if (selectedCalendar != null) {
            // Makes the target calendar visible first: when the provider row reports it as not
            // synced or not visible, setVisible(true) is called on the collection. Any exception
            // here is logged and the import continues without it.
            try {
                Uri calUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI,Long.parseLong((selectedCalendar).getId()));
                Cursor mCalCursor = mContext.getContentResolver().query(calUri, new String[] {CalendarContract.Calendars.SYNC_EVENTS, CalendarContract.Calendars.VISIBLE}, null, null, null);
                if (mCalCursor != null) {
                    if (mCalCursor.moveToFirst()) {
                        if( mCalCursor.getInt(0) == 0 || mCalCursor.getInt(1) == 0) {
                            selectedCalendar.setVisible(true);
                        }
                    }
                    mCalCursor.close();
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }

        }

        // The list holds a single entry, so the loop below runs exactly once; the continue in the
        // read-failure handler therefore ends the import.
        ArrayList<Integer> boolList = new ArrayList<>();
        boolList.add(0);

        // These lists are rebuilt on every call, while the counters and error flags keep earlier
        // values.
        mRecEventData = new ArrayList<>();
        mRecRangeEventData = new ArrayList<>();

        mTimeZones = new ArrayList<>();
        mSelectedCalendar = selectedCalendar;

        // Progress position shared by both block kinds. Every VTIMEZONE block advances it, while a
        // VEVENT reports the current value and then advances it only when a listener is set.
        int eventCounter = 0;
        for (int i : boolList) {
            ArrayList<ArrayList<ContentValues>> events = new ArrayList<>();
            ArrayList<ArrayList<ContentValues>> recEvent = new ArrayList<>();
            ArrayList<ArrayList<ArrayList<ContentValues>>> arrayRecEvent = new ArrayList<>();

            BufferedReader in = null;
            String readLine;
            try {
                BaseAsyncTask.ProgressListener progressListener = mProgressListener;
                if (progressListener != null) {
                    // Reads the whole file a first time only to count END:VEVENT lines, so the
                    // maximum covers events but not timezone blocks.
                    int counter = getNumberOfEvents();
                    progressListener.setMax(counter);
                }

                Uri calendarFileUri = Uri.parse(mCalendarFilePath);
                // Document Uris from the storage access framework are opened through the content
                // resolver; any other string is treated as a path on the file system.
                if (DocumentsContract.isDocumentUri(mContext, calendarFileUri)) {
                    InputStream inputStream = mContext.getContentResolver().openInputStream(calendarFileUri);
                    in = new BufferedReader(new InputStreamReader(inputStream));
                } else {
                    File file = new File(mCalendarFilePath);
                    in = new BufferedReader(new FileReader(file));
                }

                readLine = in.readLine();
                // Every line before the first one containing BEGIN:VCALENDAR, in any case, is
                // skipped, and the line after it starts the main loop. Without such a line
                // readLine stays null, the loop below never runs and the run is marked critical.
                while (readLine != null && !readLine.toUpperCase().contains("BEGIN:VCALENDAR")) {
                    readLine = in.readLine();
                }

                if (readLine != null) {
                    readLine = in.readLine();
                } else {
                    mCriticalError = true;
                }
            } catch (IOException e) {
                LogUtil.logException(e);
                SAFUtil.closeQuietly(in);
                continue;
            }

            try {
                while (readLine != null) {
                    // Only the first two colon-separated parts are used, to find BEGIN:VTIMEZONE
                    // and BEGIN:VEVENT; any other line at this level, including whole blocks of
                    // other kinds, is passed over.
                    String[] splitObject = readLine.split(":");
                    //VTIMEZONE detection
                    if ("BEGIN".equalsIgnoreCase(splitObject[0])) {
                        //Timezones
                        if ("VTIMEZONE".equalsIgnoreCase(splitObject[1])) {
                            // Collects the block's inner lines, without BEGIN and END, for
                            // addTimezone. The zone is built as soon as END:VTIMEZONE is found, so
                            // it serves only events that come later in the file.
                            String timeZone = in.readLine();
                            eventCounter++;
                            LinkedList<String> timeZoneLines = new LinkedList<>();
                            while (timeZone != null && !"END:VTIMEZONE".equalsIgnoreCase(timeZone)) {
                                timeZoneLines.add(timeZone);
                                timeZone = in.readLine();
                            }
                            if (timeZone == null) {
                                mCriticalError = true;
                            } else {
                                addTimezone(timeZoneLines);
                            }
                        } else if ("VEVENT".equalsIgnoreCase(splitObject[1])) {
                            // Progress is reported before the event's lines are read, with the
                            // count of blocks passed so far.
                            String mEvent = in.readLine();
                            BaseAsyncTask.ProgressListener progressListener1 = mProgressListener;
                            if (progressListener1 != null) {
                                progressListener1.onProgressChanged(eventCounter);
                                eventCounter++;
                            }
                            ArrayList<String> lines = new ArrayList<>();
                            boolean hasRecEvent = false;
                            // The VEVENT body, VALARM lines included, is gathered up to
                            // END:VEVENT; any line starting with rrule in any case marks the event
                            // as recurring.
                            while (mEvent != null && !"END:VEVENT".equalsIgnoreCase(mEvent)) {
                                lines.add(mEvent);
                                mEvent = mEvent.toLowerCase(Locale.US);
                                if (mEvent.startsWith("rrule")) {
                                    hasRecEvent = true;
                                }
                                mEvent = in.readLine();
                            }
                            if (mEvent == null) {
                                mCriticalError = true;
                            } else if (hasRecEvent) {
                                try {
                                    recEvent = buildEvent(lines, attendeeImport);
                                    arrayRecEvent.add(recEvent);
                                } catch (Exception e) {
                                    LogUtil.logException(e);
                                    mImportError = true;
                                }
                            } else {
                                // Events without an RRULE, overrides that carry only a
                                // RECURRENCE-ID among them, are saved at once; buildEvent has
                                // already recorded any override in mRecEventData. A build failure
                                // leaves an empty list, which the size check below skips.
                                try {
                                    events = buildEvent(lines, attendeeImport);
                                } catch (Exception e) {
                                    LogUtil.logException(e);
                                    mImportError = true;
                                    events = new ArrayList<>();
                                }
                                //skip events without properties
                                if (events.size() > 0) {
                                    // A successful build has one event row at index 0, so it is
                                    // counted here even when the event is cancelled and then not
                                    // saved.
                                    if (events.get(0).size() > 0) {
                                        mImportedEventCounter++;
                                        //cancelled events are not saved
                                        if (events.get(0).get(0).getAsInteger("eventStatus") != CalendarContract.Events.STATUS_CANCELED) {
                                            saveEvent( events );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only lines read here, at the top level, are checked for END:VCALENDAR.
                    // Reaching it is the only path to executeSuccess, so recurring events are
                    // written only when that line is found; end of input without it sets
                    // mImportError and ends the loop.
                    readLine = in.readLine();
                    if (readLine == null) {
                        mImportError = true;
                    } else if ("END:VCALENDAR".equalsIgnoreCase(readLine)) {
                        executeSuccess(arrayRecEvent);
                        break;
                    }
                }
                in.close();
            } catch (IOException e) {
                LogUtil.logException(e);
            } finally {
                SAFUtil.closeQuietly(in);
            }
        }

    }

    /**
     * Builds a SimpleTimeZone from one VTIMEZONE body and adds it to mTimeZones, or sets
     * mImportError when the data can't be read. rawOffset ends as the standard offset, since
     * STANDARD's TZOFFSETTO and DAYLIGHT's TZOFFSETFROM both write it. A body with a DAYLIGHT
     * block gets DST rules from the RRULE and DTSTART lines of both blocks; one without gets a
     * fixed offset.
     */
    private void addTimezone(LinkedList<String> data) {
        Iterator<String> iterator = data.iterator();
        String tid = null;
        int rawOffset = 0;
        int dstStartMonth = 0;
        int dstStartDay = 0;
        int dstStartTime = 0;
        int dstEndMonth = 0;
        int dstEndDay = 0;
        int dayOfWeek = 0;
        int dstEndTime = 0;
        // Daylight saving amount in milliseconds, one hour by default, replaced by the offset
        // difference of whichever sub-block is read last.
        int dstAdd = 3600000;

        // Both are used as flags: dstLearned turns 1 once a DAYLIGHT block has been read, and
        // timeZoneLearned drops to 0 when a RRULE or DTSTART inside a sub-block can't be read.
        int dstLearned = 0;
        int timeZoneLearned = 1;

        while (iterator.hasNext()) {
            String line = iterator.next();

            // The property name may hold only word characters, so hyphenated names such as X-
            // extensions never match and are ignored.
            Pattern p1 = Pattern.compile("([\\w]+):(.*)",Pattern.CASE_INSENSITIVE);
            Matcher m = p1.matcher(line);
            if (m.matches()) {
                if ("TZID".equalsIgnoreCase(m.group(1))) {
                    tid = m.group(2);
                    // A TZID containing TZINFO: is cut to the text after its last TZINFO: marker.
                    if (tid != null && tid.contains("TZINFO:")) {
                        if (tid.lastIndexOf("TZINFO:") + 7 <= tid.length()) {
                            tid = tid.substring(tid.lastIndexOf("TZINFO:") + 7 );
                        }
                    }
                }
                if ("BEGIN".equalsIgnoreCase(m.group(1))) {
                    if ("STANDARD".equalsIgnoreCase(m.group(2))) {
                        // The inner loop consumes the STANDARD sub-block from the same iterator up
                        // to END:STANDARD, so the outer loop resumes after it.
                        int standardFrom = 0;
                        while (iterator.hasNext()) {
                            Pattern pStandard = Pattern.compile("([\\w]+):(.*)",Pattern.CASE_INSENSITIVE);
                            line = iterator.next();
                            if ("END:STANDARD".equalsIgnoreCase(line)) {
                                break;
                            }
                            m = pStandard.matcher(line);
                            if (m.matches()) {
                                if ("TZOFFSETFROM".equalsIgnoreCase(m.group(1))) {
                                    String offset = m.group(2);
                                    if (offset != null ) {
                                        // The sign is dropped, the first two digits are hours and
                                        // the rest minutes, then the sign of the original text is
                                        // applied: +0130 gives 3600000 + 30 * 60000 = 5400000 ms,
                                        // and -0500 gives -18000000.
                                        offset = offset.substring(1);
                                        int hours = Integer.parseInt(offset.substring(0, 2)) * 3600000;
                                        int minutes = Integer.parseInt(offset.substring(2).trim()) * 60000;
                                        standardFrom = (hours + minutes) * (m.group(2).startsWith("-") ? -1 : 1);
                                    }
                                } else if ("TZOFFSETTO".equalsIgnoreCase(m.group(1))) {
                                    String offset = m.group(2);
                                    if (offset != null ) {
                                        offset = offset.substring(1);
                                        int hours = Integer.parseInt(offset.substring(0, 2)) * 3600000;
                                        int minutes = Integer.parseInt(offset.substring(2).trim()) * 60000;
                                        rawOffset = (hours + minutes) * (m.group(2).startsWith("-") ? -1 : 1);
                                    }
                                } else if ("RRULE".equalsIgnoreCase(m.group(1))) {
                                    String rRule = m.group(2);
                                    if (rRule != null) {

                                        // BYMONTH is 1-based in iCalendar and 0-based in Calendar,
                                        // so BYMONTH=10 gives 9. STANDARD's rule is where daylight
                                        // time ends, hence the end month.
                                        Pattern rruleP = Pattern.compile(".*BYMONTH=([\\d]+).*",
                                                Pattern.CASE_INSENSITIVE);
                                        Matcher rRuleM = rruleP.matcher(rRule);
                                        if (rRuleM.matches()) {
                                            String monthS = rRuleM.group(1);
                                            if (monthS != null) {
                                                dstEndMonth = Integer.parseInt(monthS)-1;
                                            }
                                        } else {
                                            timeZoneLearned = 0;
                                        }
                                        // BYDAY needs a signed one-digit ordinal before the
                                        // two-letter weekday: BYDAY=-1SU gives day -1 and weekday
                                        // 1, Calendar.SUNDAY, which SimpleTimeZone reads as the
                                        // last Sunday of the month. A BYDAY without an ordinal
                                        // makes the zone unusable. dayOfWeek is shared with the
                                        // DAYLIGHT block, so the sub-block read last decides it.
                                        rruleP = Pattern.compile(".*BYDAY=([-+]?\\d)([\\w]{2}).*",
                                                Pattern.CASE_INSENSITIVE);
                                        rRuleM = rruleP.matcher(rRule);

                                        if (rRuleM.matches()) {
                                            String weekS = rRuleM.group(1);
                                            if (weekS != null) {
                                                dstEndDay = Integer.parseInt(weekS);
                                                weekS = rRuleM.group(2);
                                                if ("SU".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 1;
                                                } else if ("MO".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 2;
                                                } else if ("TU".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 3;
                                                } else if ("WE".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 4;
                                                } else if ("TH".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 5;
                                                } else if ("FR".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 6;
                                                } else if ("SA".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 7;
                                                }
                                            }
                                        } else {
                                            timeZoneLearned = 0;
                                        }
                                    }

                                } else if ("DTSTART".equalsIgnoreCase(m.group(1))) {
                                    String time = m.group(2);
                                    // Only the wall-clock hours and minutes of the transition are
                                    // kept, as milliseconds after midnight: 19701025T030000 gives
                                    // 3 * 3600000 = 10800000. A value that isn't eight digits, T
                                    // and six digits makes the zone unusable.
                                    Pattern timeP = Pattern.compile("[\\d]{8}T([\\d]{6})",
                                            Pattern.CASE_INSENSITIVE);
                                    if (time != null) {
                                        Matcher timeM = timeP.matcher(time);
                                        if (timeM.matches()) {
                                            String timeS = timeM.group(1);
                                            if (timeS != null) {

                                                int hours = Integer.parseInt(timeS.substring(0, 2)) * 3600000;
                                                int minutes = Integer.parseInt(timeS.substring(2, 4)) * 60000;
                                                dstEndTime = hours + minutes;
                                            }
                                        } else {
                                            timeZoneLearned = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // In STANDARD, TZOFFSETFROM is the daylight offset and TZOFFSETTO the
                        // standard one, so their difference is the saving: +0200 to +0100 gives
                        // 7200000 - 3600000 = 3600000.
                        dstAdd = Math.abs(standardFrom - rawOffset);
                    } else if ("DAYLIGHT".equalsIgnoreCase(m.group(2))) {
                        // The DAYLIGHT sub-block mirrors STANDARD, but its rule and DTSTART mark
                        // where daylight time starts.
                        int daylightTo = 0;
                        while (iterator.hasNext()) {
                            Pattern pDaylight = Pattern.compile("([\\w]+):(.*)",Pattern.CASE_INSENSITIVE);
                            line = iterator.next();
                            if ("END:DAYLIGHT".equalsIgnoreCase(line)) {
                                break;
                            }
                            m = pDaylight.matcher(line);
                            if (m.matches()) {
                                if ("TZOFFSETFROM".equalsIgnoreCase(m.group(1))) {
                                    String offset = m.group(2);
                                    if (offset != null ) {
                                        offset = offset.substring(1);
                                        int hours = Integer.parseInt(offset.substring(0, 2)) * 3600000;
                                        int minutes = Integer.parseInt(offset.substring(2).trim()) * 60000;
                                        // In DAYLIGHT, TZOFFSETFROM is the standard offset, so it
                                        // also writes rawOffset.
                                        rawOffset = (hours + minutes) * (m.group(2).startsWith("-") ? -1 : 1);
                                    }
                                } else if ("TZOFFSETTO".equalsIgnoreCase(m.group(1))) {
                                    String offset = m.group(2);
                                    if (offset != null ) {
                                        offset = offset.substring(1);
                                        int hours = Integer.parseInt(offset.substring(0, 2)) * 3600000;
                                        int minutes = Integer.parseInt(offset.substring(2).trim()) * 60000;
                                        daylightTo = (hours + minutes) * (m.group(2).startsWith("-") ? -1 : 1);
                                    }
                                } else if ("RRULE".equalsIgnoreCase(m.group(1))) {
                                    String rRule = m.group(2);
                                    Pattern rruleP = Pattern.compile(".*BYMONTH=([\\d]+).*",
                                            Pattern.CASE_INSENSITIVE);
                                    if (rRule != null) {

                                        Matcher rRuleM = rruleP.matcher(rRule);
                                        if (rRuleM.matches()) {
                                            String monthS = rRuleM.group(1);
                                            if (monthS != null) {
                                                // BYMONTH=3 gives start month 2, March, in
                                                // Calendar's 0-based numbering.
                                                dstStartMonth = Integer.parseInt(monthS)-1;
                                            }
                                        } else {
                                            timeZoneLearned = 0;
                                        }

                                        rruleP = Pattern.compile(".*BYDAY=([-+]?\\d)([\\w]{2}).*",
                                                Pattern.CASE_INSENSITIVE);
                                        rRuleM = rruleP.matcher(rRule);

                                        if (rRuleM.matches()) {
                                            String weekS = rRuleM.group(1);
                                            if (weekS != null) {
                                                dstStartDay = Integer.parseInt(weekS);
                                                weekS = rRuleM.group(2);
                                                if ("SU".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 1;
                                                } else if ("MO".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 2;
                                                } else if ("TU".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 3;
                                                } else if ("WE".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 4;
                                                } else if ("TH".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 5;
                                                } else if ("FR".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 6;
                                                } else if ("SA".equalsIgnoreCase(weekS)) {
                                                    dayOfWeek = 7;
                                                }
                                            } else {
                                                timeZoneLearned = 0;
                                            }
                                        } else {
                                            timeZoneLearned = 0;
                                        }

                                    }
                                } else if ("DTSTART".equalsIgnoreCase(m.group(1))) {
                                    String time = m.group(2);
                                    Pattern timeP = Pattern.compile("[\\d]{8}T([\\d]{6})",
                                            Pattern.CASE_INSENSITIVE);
                                    if (time != null) {
                                        Matcher timeM = timeP.matcher(time);

                                        if (timeM.matches()) {
                                            String timeS = timeM.group(1);
                                            if (timeS != null) {
                                                int hours = Integer.parseInt(timeS.substring(0, 2)) * 3600000;
                                                int minutes = Integer.parseInt(timeS.substring(2, 4)) * 60000;
                                                dstStartTime = hours + minutes;
                                            }
                                        } else {
                                            timeZoneLearned = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // Reaching the end of a DAYLIGHT block marks the zone as having DST even
                        // when some of its lines were unreadable; timeZoneLearned then decides
                        // whether it is used.
                        dstLearned = 1;
                        dstAdd = Math.abs(daylightTo - rawOffset);
                    }
                }
            }

        }

        // Equal offsets would give a zero saving, so one hour is used instead.
        if (dstLearned != 0 && dstAdd == 0) {
            dstAdd = 3600000;
        }
        //DST
        if (dstLearned != 0 && timeZoneLearned != 0) {
            // The start weekday is fixed to 1, Calendar.SUNDAY, the end weekday comes from
            // dayOfWeek, and both transition times are wall-clock milliseconds after midnight.
            mTimeZones.add(new SimpleTimeZone(rawOffset, tid, dstStartMonth, dstStartDay, 1, dstStartTime,
                    dstEndMonth, dstEndDay, dayOfWeek, dstEndTime, dstAdd));
        }
        //no DST
        else if (timeZoneLearned != 0) {
            // A fixed-offset zone is only worth keeping with a TZID, since events look zones up by
            // that ID.
            if (tid == null) {
                mImportError = true;

            } else {
                mTimeZones.add(new SimpleTimeZone(rawOffset, tid));
            }
        } else {
            mImportError = true;
        }

    }

    /**
     * Build all properties of event
     *
     * @param data event properties read from ical
     * @return event with ContentValues of Calendar site, Reminder and Attendees
     */
    private ArrayList<ArrayList<ContentValues>> buildEvent(ArrayList<String> data, boolean hasAttendees) {

        // Turns one VEVENT's lines into event, reminder and attendee ContentValues. Each line is
        // tried first as a property without parameters and, if not handled, as one with
        // parameters; for most properties the last value read wins. The line index restarts at 0
        // to match the fresh iterator below. Besides the result it may set mImportError and
        // mShowRecAfterSyncInfo and add to mRecEventData and mRecRangeEventData.
        mImportCounter = 0;
        ContentValues cv = new ContentValues();
        ArrayList<ContentValues> cvReminder = new ArrayList<>();
        ArrayList<ContentValues> cvAttendee = new ArrayList<>();
        ArrayList<ArrayList<ContentValues>> cvReturn = new ArrayList<>();
        boolean hasAlarm = false;
        ArrayList<Integer> reminderMethods = new ArrayList<>();
        ArrayList<EventAttendee> attendees = new ArrayList<>();
        ArrayList<Long> rDates = new ArrayList<>();
        ArrayList<String> exDates = new ArrayList<>();
        String title = "";
        String location = "";
        String description = "";
        String uid = null;
        String rRule = null;
        String duration = null;
        String rDate = null;
        // Stays UTC unless a DTSTART gives a floating time or a TZID; the column then holds the
        // calendar's zone or that TZID.
        String eventTimeZone = "UTC";
        // A value of 0 for access, availability and status is CalendarContract's default access
        // level, busy availability and tentative status.
        int access = 0;
        int availability = 0;
        int eventStatus = 0;

        String recurrenceIdDate = null;
        boolean hasRecurrenceId = false;
        boolean hasRange = false;
        boolean isRangeFuture = false;
        boolean isRDateDate = false;

        int isAllDay = 0;
        long originTimeDtend = 0;
        long originTimeDtStart = 0;
        long originalInstanceTime = 0;

        String organizerMail = "";

        ArrayList<String> alarmOccur = new ArrayList<>();

        // Getting alarm values
        LinkedList<ArrayList<String>> alarms = new LinkedList<>();
        Iterator<String> iterator = data.iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();

            // The BEGIN:VALARM line itself lands in the alarm's lines because hasAlarm is set
            // before the check below, while END:VALARM does not. Lines inside an alarm never reach
            // the property parsing.
            if ("BEGIN:VALARM".equalsIgnoreCase(line)) {
                //Save current alarm
                alarmOccur = new ArrayList<>();
                hasAlarm = true;
            } else if ("END:VALARM".equalsIgnoreCase(line)) {
                //add current alarm
                alarms.add(alarmOccur);
                hasAlarm = false;
            }
            if (hasAlarm) {
                alarmOccur.add(line);
                // Reminder methods are matched to alarms by position. An alarm with any other action
                // adds no entry.
                if ("ACTION:DISPLAY".equalsIgnoreCase(line)) {
                    reminderMethods.add(CalendarContract.Reminders.METHOD_ALERT);
                } else if ("ACTION:EMAIL".equalsIgnoreCase(line)) {
                    reminderMethods.add(CalendarContract.Reminders.METHOD_EMAIL);
                }
            } else {
                // properties without parameters
                Pattern p1 = Pattern.compile("([\\w-]+):(.*)", Pattern.CASE_INSENSITIVE);
                // Marks that a form without parameters handled the line, so the parameter parsing
                // below leaves it alone.
                boolean mailfound = false;
                Matcher m = p1.matcher(line);
                if (m.matches()) {
                    if ("summary".equalsIgnoreCase(m.group(1))) {
                        title = getMultipleLineText(data, iterator, m.group(2));
                        mailfound = true;
                    } else if ("dtstart".equalsIgnoreCase(m.group(1))) {
                        String mDate = m.group(2);
                        // Only a date-time of eight digits, T and six digits is accepted. A Z
                        // suffix parses it as UTC and keeps the event zone UTC; otherwise the wall
                        // time is read in the calendar's zone and the event takes that zone. A
                        // bare date such as DTSTART:20240315 sets mImportError and leaves the
                        // start at 0.
                        Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}.*",
                                Pattern.CASE_INSENSITIVE);
                        Matcher m1 = p6.matcher(mDate);
                        if (m1.matches()) {
                            if (mDate.toLowerCase(Locale.US).endsWith("z")) {
                                originTimeDtStart = parseTime(mDate, TimeZone.getTimeZone("UTC"), false);
                            } else {
                                originTimeDtStart = parseTime(mDate, null, false);
                                eventTimeZone = mSelectedCalendar.getTimeZone();
                            }
                        } else {
                            mImportError = true;
                        }
                        mailfound = true;
                    } else if ("dtend".equalsIgnoreCase(m.group(1))) {
                        String mDate = m.group(2);
                        Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}.*",
                                Pattern.CASE_INSENSITIVE);
                        Matcher m1 = p6.matcher(mDate);

                        if (m1.matches()) {
                            // Read the same way as a plain DTSTART, but the event zone is never
                            // changed by the end time.
                            originTimeDtend = mDate.toLowerCase(Locale.US).endsWith("z")
                                    ? parseTime(mDate, TimeZone.getTimeZone("UTC"), false) : parseTime(mDate,
                                    null,false);
                        } else {
                            mImportError = true;
                        }
                        mailfound = true;
                    } else if ("UID".equalsIgnoreCase(m.group(1))) {
                        uid = getMultipleLineText(data, iterator, m.group(2));
                        mailfound = true;
                    } else if ("organizer".equalsIgnoreCase(m.group(1))) {
                        String orga;
                        orga = getMultipleLineText(data, iterator, m.group(2));

                        // The address group is optional: a value that is only mailto: matches with
                        // a null address and sets organizerMail to null, and a value without the
                        // mailto: prefix leaves it empty. Line breaks from unfolding are removed
                        // first.
                        p1 = Pattern.compile("mailto:([a-z0-9!#$%&'*+/=?^_`{|}~-]" +
                                "+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
                                "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+"
                                + "[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?",
                            Pattern.CASE_INSENSITIVE);
                        orga = orga.replace("\n", "");
                        m = p1.matcher(orga);
                        if (m.matches()) {
                            organizerMail = m.group(1);
                        }
                        mailfound = true;
                    }  else if ("description".equalsIgnoreCase(m.group(1))) {
                        description = getMultipleLineText(data, iterator, m.group(2));
                        mailfound = true;
                    }  else if ("location".equalsIgnoreCase(m.group(1))) {
                        location = getMultipleLineText(data, iterator, m.group(2));
                        mailfound = true;
                    } else if ("attendee".equalsIgnoreCase(m.group(1))) {
                        String attnd = getMultipleLineText(data, iterator, m.group(2));
                        EventAttendee attendee = getAttendee(attnd);
                        if (attendee != null) {
                            attendees.add(attendee);
                        }
                        mailfound = true;
                    } else if ("transp".equalsIgnoreCase(m.group(1))) {
                        // TRANSPARENT gives availability 1, CalendarContract's free; any other
                        // value leaves the event busy.
                        if ("transparent".equalsIgnoreCase(m.group(2))) {
                            availability = 1;
                        }
                        mailfound = true;
                    } else if ("duration".equalsIgnoreCase(m.group(1))) {
                        // Kept as written and not unfolded; it feeds DURATION and DTEND at the
                        // end.
                        duration = m.group(2);
                        mailfound = true;
                    } else if ("rrule".equalsIgnoreCase(m.group(1))) {
                        rRule = getMultipleLineText(data, iterator, m.group(2));
                        mailfound = true;
                    } else if ("exdate".equalsIgnoreCase(m.group(1))) {
                        // Values are stored as written, split at commas, and joined again at the
                        // end without any zone conversion.
                        exDates.addAll(Arrays.asList(m.group(2).split(",")));
                        mailfound = true;
                    } else if ("rdate".equalsIgnoreCase(m.group(1))) {
                        // A plain RDATE is kept as raw text; dates from an RDATE with parameters
                        // replace it at the end.
                        rDate = getMultipleLineText(data, iterator, m.group(2));
                        mailfound = true;
                    } else if ("class".equalsIgnoreCase(m.group(1))) {
                        String accessValue = m.group(2);
                        if ("confidential".equalsIgnoreCase(accessValue)) {
                            // Only confidential, private and public change the level; other values
                            // keep the one read before.
                            access = CalendarContract.Events.ACCESS_CONFIDENTIAL;
                        }
                        if ("private".equalsIgnoreCase(accessValue)) {
                            access = CalendarContract.Events.ACCESS_PRIVATE;
                        }
                        if ("public".equalsIgnoreCase(accessValue)) {
                            access = CalendarContract.Events.ACCESS_PUBLIC;
                        }
                        mailfound = true;
                    } else if ("status".equalsIgnoreCase(m.group(1))) {
                        String state = m.group(2);
                        // Only cancelled and confirmed change the status; tentative and other
                        // values keep 0, which is tentative.
                        if ("cancelled".equalsIgnoreCase(state)) {
                            eventStatus = CalendarContract.Events.STATUS_CANCELED;
                        }
                        if ("confirmed".equalsIgnoreCase(state)) {
                            eventStatus = CalendarContract.Events.STATUS_CONFIRMED;
                        }
                        mailfound = true;
                    } else if ("RECURRENCE-ID".equalsIgnoreCase(m.group(1))) {
                        // Marks this VEVENT as an override of one instance of a recurring event.
                        // The raw value is kept even in an unexpected form, but only a well-formed
                        // date-time sets hasRecurrenceId and leads to an exclusion date.
                        String rRulOriginal = m.group(2);
                        Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}.*",
                                Pattern.CASE_INSENSITIVE);
                        Matcher m1 = p6.matcher(rRulOriginal);
                        if (m1.matches()) {
                            originalInstanceTime = rRulOriginal.toLowerCase(Locale.US).endsWith("z")
                                    ? parseTime(rRulOriginal, TimeZone.getTimeZone("UTC"), false)
                                    : parseTime(rRulOriginal, null, false);
                            hasRecurrenceId = true;

                        } else {
                            mImportError = true;
                        }
                        recurrenceIdDate = rRulOriginal;
                        mailfound = true;
                    }
                }
                // properties with parameters
                p1 = Pattern.compile("([\\w-]+);(.*)", Pattern.CASE_INSENSITIVE);
                m = p1.matcher(line);
                if (m.matches() && !mailfound) {
                    String dateSplit = m.group(1);

                    boolean isDefDate = "dtstart".equalsIgnoreCase(dateSplit);
                    if (isDefDate) {
                        // The greedy parameter group runs to the last colon, so group 3 is the
                        // text after it: dtstart;TZID=Europe/Berlin:20240315T100000 gives
                        // Europe/Berlin and 20240315T100000. Only the name of the first parameter
                        // is tested.
                        Pattern p4 = Pattern.compile("dtstart;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                        m = p4.matcher(line);
                        if (m.matches()) {
                            if ("TZID".equalsIgnoreCase(m.group(1))) {
                                String[] tZones = TimeZone.getAvailableIDs();
                                boolean hasDefaultTZ = false;
                                String timezone = m.group(2);
                                // A quoted TZID such as "Europe/Berlin" is unquoted before the
                                // lookup.
                                if (timezone.startsWith("\"") && timezone.endsWith("\"")) {
                                    timezone = timezone.substring(1, timezone.length() - 1);
                                }
                                // Case-insensitive check against the platform's zone IDs; the
                                // event zone keeps the spelling from the file.
                                for (String tZone : tZones) {
                                    if (tZone.equalsIgnoreCase(timezone)) {
                                        hasDefaultTZ = true;
                                        break;
                                    }
                                }

                                // IDs unknown to TimeZone are looked up among this file's
                                // VTIMEZONE zones, and with no match the time is read as UTC. The
                                // event zone then gets that zone's ID.
                                if (!hasDefaultTZ) {
                                    TimeZone tZone = TimeZone.getTimeZone("UTC");

                                    for (SimpleTimeZone tZoneList : mTimeZones) {
                                        if (tZoneList.getID().equalsIgnoreCase(timezone)) {
                                            tZone = tZoneList;
                                            break;
                                        }

                                    }
                                    eventTimeZone = tZone.getID();
                                    originTimeDtStart = parseTime(m.group(3), tZone, false);

                                } else {
                                    // A known zone parses the wall time there, so 20240315T100000
                                    // in Europe/Berlin gives 09:00 UTC.
                                    originTimeDtStart = parseTime(m.group(3),
                                            TimeZone.getTimeZone(timezone), false);
                                    eventTimeZone = timezone;
                                }
                            } else if ("VALUE".equalsIgnoreCase(m.group(1))) {
                                if ("DATE".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    // A DATE start is UTC midnight of that day and makes the event
                                    // all-day: 20240315 gives 2024-03-15T00:00Z.
                                    originTimeDtStart = parseTime(mDate, null, true);
                                    isAllDay = 1;

                                } else if ("DATE-TIME".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}.*",
                                            Pattern.CASE_INSENSITIVE);
                                    Matcher m1 = p6.matcher(mDate);
                                    if (m1.matches()) {

                                        if (mDate.toLowerCase(Locale.US).endsWith("z")) {
                                            //Time is UTC and needs to be transformed to selected TZ
                                            originTimeDtStart = parseTime(mDate, TimeZone.getTimeZone("UTC"), false);
                                            // Time fills its fields from the instant in the
                                            // device's default zone; switching to the calendar's
                                            // zone and normalizing reads that same wall clock
                                            // there. The result shifts by the difference of the
                                            // two zones and is unchanged when they are equal. The
                                            // event zone stays as it was.
                                            Time tS = new Time();
                                            tS.set(originTimeDtStart);
                                            tS.timezone = mSelectedCalendar.getTimeZone();
                                            originTimeDtStart = tS.normalize(true);
                                        } else {
                                            originTimeDtStart = parseTime(mDate, null,false);
                                            eventTimeZone = mSelectedCalendar.getTimeZone();

                                        }
                                    } else {
                                        mImportError = true;
                                    }
                                } else {
                                    mImportError = true;
                                }
                            }
                        } else {
                            mImportError = true;
                        }
                    } else if ("dtend".equalsIgnoreCase(dateSplit)) {
                        // Mirrors the parameterised DTSTART, including the lookup of unknown zones
                        // in the file's VTIMEZONE list with UTC as fallback, but never sets the
                        // event zone.
                        Pattern p4 = Pattern.compile("dtend;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                        m = p4.matcher(line);
                        if (m.matches()) {
                            if ("TZID".equalsIgnoreCase(m.group(1))) {
                                String[] tZones = TimeZone.getAvailableIDs();
                                boolean hasDefaultTZ = false;
                                String timezone = m.group(2);
                                if (timezone.startsWith("\"") && timezone.endsWith("\"")) {
                                    timezone = timezone.substring(1, timezone.length() - 1);
                                }
                                for (String tZone : tZones) {
                                    if (tZone.equalsIgnoreCase(timezone)) {
                                        hasDefaultTZ = true;
                                        break;
                                    }
                                }

                                if (hasDefaultTZ) {
                                    originTimeDtend = parseTime(m.group(3),
                                            TimeZone.getTimeZone(timezone), false);

                                } else {
                                    TimeZone tZone = TimeZone.getTimeZone("UTC");

                                    for (SimpleTimeZone tZoneList : mTimeZones) {
                                        if (tZoneList.getID().equalsIgnoreCase(timezone)) {
                                            tZone = tZoneList;
                                            break;
                                        }

                                    }
                                    originTimeDtend = parseTime(m.group(3), tZone, false);
                                }
                            } else if ("VALUE".equalsIgnoreCase(m.group(1))) {
                                if ("DATE".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    // A DATE end is UTC midnight of that day, matching a DATE
                                    // start.
                                    originTimeDtend = parseTime(mDate, null, true);
                                    SimpleDateFormat sdf =
                                            new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                } else if ("DATE-TIME".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}.*",
                                            Pattern.CASE_INSENSITIVE);
                                    Matcher m1 = p6.matcher(mDate);

                                    if (m1.matches()) {
                                        if (mDate.toLowerCase(Locale.US).endsWith("z")) {
                                            //Time is UTC and needs to be transformed to selected TZ
                                            originTimeDtend = parseTime(mDate, TimeZone.getTimeZone("UTC"), false);
                                            Time tS = new Time();
                                            tS.set(originTimeDtend);
                                            tS.timezone = mSelectedCalendar.getTimeZone();
                                            originTimeDtend = tS.normalize(true);
                                        } else {
                                            originTimeDtend = parseTime(mDate, null,false);
                                        }
                                    } else {
                                        mImportError = true;
                                    }
                                } else {
                                    mImportError = true;
                                }
                            }
                        } else {
                            mImportError = true;
                        }

                    } else if ("summary".equalsIgnoreCase(dateSplit)) {
                        String text = getMultipleLineText(data, iterator, m.group(2));
                        // The lazy pattern keeps everything after the first colon of the unfolded
                        // text, so a title containing colons survives. Description, location, UID
                        // and rrule below use a greedy pattern and keep only what follows the last
                        // colon.
                        p1 = Pattern.compile(".*?:(.*)", Pattern.CASE_INSENSITIVE);
                        m = p1.matcher(text);
                        if (m.matches()) {
                            title = m.group(1);
                        }
                    } else if ("organizer".equalsIgnoreCase(dateSplit)) {
                        String orga;
                        orga = getMultipleLineText(data, iterator, m.group(2));

                        // With parameters the address must follow a colon and mailto:, as in
                        // CN=Name:mailto:address; without a match organizerMail keeps its previous
                        // value.
                        p1 = Pattern.compile(".*:mailto:([a-z0-9!#$%&'*+/=?^_`{|}~-]" +
                                         "+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
                                         "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+"
                                         + "[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?",
                                Pattern.CASE_INSENSITIVE);
                        orga = orga.replace("\n", "");
                        m = p1.matcher(orga);
                        if (m.matches()) {
                            organizerMail = m.group(1);
                        }
                    } else if ("UID".equalsIgnoreCase(dateSplit)) {
                        String text = getMultipleLineText(data, iterator, m.group(2));
                        // A UID without any colon is kept whole.
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            uid = m.group(1);
                        } else {
                            uid = text;
                        }
                    } else if ("description".equalsIgnoreCase(dateSplit)) {
                        String text = getMultipleLineText(data, iterator, m.group(2));
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            description = m.group(1);
                        }
                    } else if ("location".equalsIgnoreCase(dateSplit)) {
                        String text = getMultipleLineText(data, iterator, m.group(2));
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            location = m.group(1);
                        }
                    } else if ("attendee".equalsIgnoreCase(dateSplit)) {
                        String attnd = getMultipleLineText(data, iterator, m.group(2));
                        EventAttendee attendee = getAttendee(attnd);
                        if (attendee != null) {
                            attendees.add(attendee);
                        }

                    } else if ("transp".equalsIgnoreCase(dateSplit)) {
                        // Unlike the plain form, transp, duration, class and status with
                        // parameters are not unfolded; their value is what follows the last colon
                        // of the line.
                        String text = m.group(2);
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            if ("transparent".equalsIgnoreCase(m.group(1))) {
                                availability = 1;
                            }
                        }
                    } else if ("duration".equalsIgnoreCase(dateSplit)) {
                        String text = m.group(2);
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            duration = m.group(1);
                        }
                    } else if ("rrule".equalsIgnoreCase(dateSplit)) {
                        // The rule text after the last colon of the unfolded value becomes the
                        // RRULE.
                        String text = getMultipleLineText(data, iterator, m.group(2));
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);
                        m = p1.matcher(text);
                        if (m.matches()) {
                            rRule = m.group(1);
                        }
                    } else if ("class".equalsIgnoreCase(dateSplit)) {
                        String text = m.group(2);
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            String accessValue = m.group(1);
                            if ("confidential".equalsIgnoreCase(accessValue)) {
                                access = CalendarContract.Events.ACCESS_CONFIDENTIAL;
                            }
                            if ("private".equalsIgnoreCase(accessValue)) {
                                access = CalendarContract.Events.ACCESS_PRIVATE;
                            }
                            if ("public".equalsIgnoreCase(accessValue)) {
                                access = CalendarContract.Events.ACCESS_PUBLIC;
                            }
                        }
                    } else if ("status".equalsIgnoreCase(dateSplit)) {
                        String text = m.group(2);
                        p1 = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE);

                        m = p1.matcher(text);
                        if (m.matches()) {
                            String state = m.group(1);
                            if ("cancelled".equalsIgnoreCase(state)) {
                                eventStatus = CalendarContract.Events.STATUS_CANCELED;
                            }
                            if ("confirmed".equalsIgnoreCase(state)) {
                                eventStatus = CalendarContract.Events.STATUS_CONFIRMED;
                            }
                        }
                    }
                    // Checked outside the chain above, so every parameterised RECURRENCE-ID line
                    // not marked as handled is read here.
                    if ("RECURRENCE-ID".equalsIgnoreCase(dateSplit)) {
                        p1 = Pattern.compile("RECURRENCE-ID;(\\w+)=(.*):(.*)",
                                Pattern.CASE_INSENSITIVE);
                        m = p1.matcher(line);
                        if (m.matches()) {

                            if ("TZID".equalsIgnoreCase(m.group(1))) {
                                String[] tZones = TimeZone.getAvailableIDs();
                                boolean hasDefaultTZ = false;
                                String timezone = m.group(2);
                                if (timezone.startsWith("\"") && timezone.endsWith("\"")) {
                                    timezone = timezone.substring(1, timezone.length() - 1);
                                }
                                for (String tZone : tZones) {
                                    if (tZone.equalsIgnoreCase(timezone)) {
                                        hasDefaultTZ = true;
                                        break;
                                    }
                                }

                                // An ID unknown to the platform is looked up among this file's
                                // VTIMEZONE zones, with UTC when none matches; the raw date is
                                // kept for the exclusion date.
                                if (!hasDefaultTZ) {
                                    TimeZone tZone = TimeZone.getTimeZone("UTC");

                                    for (SimpleTimeZone tZoneList : mTimeZones) {
                                        if (tZoneList.getID().equalsIgnoreCase(timezone)) {
                                            tZone = tZoneList;
                                            break;
                                        }

                                    }

                                    recurrenceIdDate = m.group(3);

                                    originalInstanceTime = parseTime(m.group(3), tZone, false);
                                } else {
                                    recurrenceIdDate = m.group(3);
                                    originalInstanceTime = parseTime(m.group(3), TimeZone.getTimeZone(timezone), false);
                                }
                                hasRecurrenceId = true;
                            } else if ("VALUE".equalsIgnoreCase(m.group(1))) {
                                if ("DATE".equalsIgnoreCase(m.group(2))) {
                                    // A DATE recurrence id is UTC midnight and keeps its plain
                                    // date form for EXDATE.
                                    recurrenceIdDate = m.group(3);
                                    originalInstanceTime = parseTime(m.group(3), null, true);
                                    hasRecurrenceId = true;
                                } else if ("DATE-TIME".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}.*",
                                            Pattern.CASE_INSENSITIVE);
                                    Matcher m1 = p6.matcher(mDate);
                                    if (m1.matches()) {
                                        originalInstanceTime = mDate.toLowerCase(Locale.US).endsWith("z")
                                                ? parseTime(mDate, TimeZone.getTimeZone("UTC"), false)
                                                : parseTime(mDate, null, false);
                                        recurrenceIdDate = mDate;
                                        hasRecurrenceId = true;
                                    } else {
                                        mImportError = true;
                                    }
                                } else {
                                    mImportError = true;
                                }
                            } else if ("RANGE".equalsIgnoreCase(m.group(1))) {
                                // A THISANDFUTURE range accepts only a UTC date-time. It is
                                // recorded as a range and not as an override, so hasRecurrenceId
                                // stays false and no exclusion date is made. THISANDPRIOR records
                                // a range with no instance time, and an unknown range value
                                // records one that is not marked as future.
                                if ("THISANDFUTURE".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    Pattern p6 = Pattern.compile("[\\d]{8}T[\\d]{6}Z",
                                            Pattern.CASE_INSENSITIVE);
                                    Matcher m1 = p6.matcher(mDate);
                                    if (m1.matches()) {
                                        originalInstanceTime = parseTime(mDate, TimeZone.getTimeZone("UTC"), false);
                                        recurrenceIdDate = mDate;
                                    } else {
                                        mImportError = true;
                                    }
                                    hasRange = true;
                                    isRangeFuture = true;
                                } else if ("THISANDPRIOR".equalsIgnoreCase(m.group(2))) {
                                    hasRange = true;
                                    isRangeFuture = false;
                                } else {
                                    mImportError = true;
                                    hasRange = true;
                                }
                            }
                        } else {
                            mImportError = true;
                        }
                    }
                    // Only the first parameterised RDATE line is read: once rDates holds dates,
                    // later ones are skipped. Its dates become instants here and are written back
                    // as text at the end.
                    if ("RDATE".equalsIgnoreCase(dateSplit) && rDates.size()==0) {
                        p1 = Pattern.compile("RDATE;(\\w+)=(.*):(.*)",
                                Pattern.CASE_INSENSITIVE);
                        m = p1.matcher(line);
                        if (m.matches()) {
                            if ("TZID".equalsIgnoreCase(m.group(1))) {
                                // Each comma-separated date is parsed in the named zone, in a
                                // VTIMEZONE zone from the file, or in UTC when neither knows the
                                // ID.
                                for (String dates : getMultipleLineText(data, iterator, m.group(3)).split(",")) {
                                    String[] tZones = TimeZone.getAvailableIDs();
                                    boolean hasDefaultTZ = false;
                                    for (String tZone : tZones) {
                                        if (tZone.equalsIgnoreCase(m.group(2))) {
                                            hasDefaultTZ = true;
                                            break;
                                        }
                                    }

                                    if (!hasDefaultTZ) {
                                        //timezone not known to system
                                        TimeZone tZone = TimeZone.getTimeZone("UTC");
                                        for (SimpleTimeZone tZoneList : mTimeZones) {
                                            if (tZoneList.getID()
                                                        .equalsIgnoreCase(m.group(2))) {
                                                tZone = tZoneList;
                                                break;
                                            }
                                        }
                                        rDates.add(parseTime(dates, tZone, false));
                                    } else {
                                        rDates.add(parseTime(dates, TimeZone.getTimeZone(m.group(2)), false));
                                    }
                                }

                            } else if ("VALUE".equalsIgnoreCase(m.group(1))) {
                                if ("DATE".equalsIgnoreCase(m.group(2))) {
                                    for (String dates : getMultipleLineText(data, iterator, m.group(3)).split(",")) {
                                        rDates.add(parseTime(dates, null, true));
                                    }
                                    // Date-only RDATEs are later written back as plain dates
                                    // instead of UTC date-times.
                                    isRDateDate = true;
                                } else if ("DATE-TIME".equalsIgnoreCase(m.group(2))) {
                                    String mDate = m.group(3);
                                    // The Z check on the first value decides the zone for every
                                    // date on the line.
                                    if (mDate.toLowerCase(Locale.US).endsWith("z")) {

                                        for (String dates :  getMultipleLineText(data, iterator, mDate).split(",")) {
                                            rDates.add(parseTime(dates, TimeZone.getTimeZone("UTC"), false));
                                        }
                                    } else {

                                        for (String dates :
                                                getMultipleLineText(data, iterator, mDate).split(",")) {
                                            rDates.add(parseTime(dates, null, false));
                                        }
                                    }
                                } else {
                                    mImportError = true;
                                }
                            } else {
                                mImportError = true;
                            }
                        }
                    }
                    // Parameterised EXDATE values are stored as written; a TZID is not applied to
                    // them.
                    if ("EXDATE".equalsIgnoreCase(dateSplit)) {
                        p1 = Pattern.compile("EXDATE;(\\w+)=(.*):(.*)",
                                Pattern.CASE_INSENSITIVE);
                        m = p1.matcher(line);
                        if (m.matches()) {
                            if ("TZID".equalsIgnoreCase(m.group(1))) {
                                exDates.addAll(Arrays.asList(getMultipleLineText(data, iterator, m.group(3)).split(",")));
                            } else if ("VALUE".equalsIgnoreCase(m.group(1))) {
                                if ("DATE".equalsIgnoreCase(m.group(2))) {
                                    exDates.addAll(Arrays.asList(getMultipleLineText(data, iterator, m.group(3)).split(",")));
                                } else if ("DATE-TIME".equalsIgnoreCase(m.group(2))) {
                                    exDates.addAll(Arrays.asList(getMultipleLineText(data, iterator, m.group(3)).split(",")));
                                } else {
                                    mImportError = true;
                                }
                            } else {
                                mImportError = true;
                            }
                        }
                    }

                }

            }
            // Advances the line index with the iterator; getMultipleLineText may already have
            // moved both past continuation lines.
            mImportCounter++;
        }

        // Each VALARM gives one entry, -1 when its action is neither display nor email or its
        // trigger is unreadable. saveEvent skips the -1 entries, but HAS_ALARM below only depends
        // on whether any VALARM block exists.
        ArrayList<Integer> reminderAddList = new ArrayList<>();
        for (ArrayList<String> logEvent : alarms) {
            reminderAddList.add(getAlarm(logEvent, originTimeDtStart, isAllDay == 1));
        }

        boolean reminder = reminderAddList.size() > 0;

        for (int i = 0; i < reminderAddList.size(); i++) {
            ContentValues currentReminder = new ContentValues();
            currentReminder.put(CalendarContract.Reminders.MINUTES, reminderAddList.get(i));
            // Methods are paired with alarms by position; alarms beyond the collected methods get
            // the default method.
            if (reminderMethods.size() > i) {
                currentReminder.put(CalendarContract.Reminders.METHOD, reminderMethods.get(i));
            } else {
                currentReminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);
            }

            cvReminder.add(currentReminder);
        }

        // Attendee rows are built only when attendee import is requested, leaving out the
        // organizer's address. EVENT_ID is a placeholder, since saveEvent writes new rows with the
        // real event id.
        if (hasAttendees) {
            for (EventAttendee entry : attendees) {
                //do not duplicate organizer
                if (organizerMail == null || !organizerMail.equals(entry.getEmail())) {
                    ContentValues mTmpValue = new ContentValues();
                    mTmpValue.put(CalendarContract.Attendees.EVENT_ID, "");
                    mTmpValue.put(CalendarContract.Attendees.ATTENDEE_NAME, entry.getName());
                    mTmpValue.put(CalendarContract.Attendees.ATTENDEE_EMAIL, entry.getEmail());
                    mTmpValue.put(CalendarContract.Attendees.ATTENDEE_STATUS, entry.getStatus());
                    cvAttendee.add(mTmpValue);
                }
            }
        }
        // HAS_ATTENDEE_DATA reflects the parsed attendees whether or not they are imported.
        if (attendees.size() == 0) {
            cv.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 0);
        } else {
            cv.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        }
        try {
            // For account types containing eas or exchange the owner is marked as having accepted;
            // any exception here is logged and the event is still built.
            if (mSelectedCalendar.getAccountType().contains("eas") ||
                    mSelectedCalendar.getAccountType().contains("exchange")) {
                cv.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            }
        } catch (Exception e) {
            LogUtil.logException(e);

        }

        // A range is recorded against the event's UID so executeSuccess can find the master it
        // belongs to.
        if (hasRange) {
            mRecRangeEventData.add(new RecurringEventData(uid, originalInstanceTime, isRangeFuture));
        }

        // An override produces an exclusion date for its master. A date-time recurrence id is
        // rewritten as UTC, so TZID=Europe/Berlin:20240315T100000 becomes 20240315T090000Z, while
        // a plain date such as 20240315 is kept as written.
        if (hasRecurrenceId) {
            String exDate = recurrenceIdDate;
            if (exDate.contains("T")) {
                SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                exDate = sdfUtc.format(new Date(originalInstanceTime));
            }

            mRecEventData.add(new RecurringEventData(uid, originalInstanceTime, exDate));
        }

        // Parsed RDATE instants replace any raw RDATE text and are joined with commas, as UTC
        // date-times like 20240101T090000Z,20240108T090000Z, or as plain dates in the calendar's
        // zone.
        if (rDates.size() > 0) {
            rDate = "";
            for (long date : rDates)
            {
                SimpleDateFormat sdf;
                if (!isRDateDate) {

                    sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone(mSelectedCalendar.getTimeZone()));

                }
                if (rDate.length() != 0) {
                    rDate = rDate.concat(",");
                }

                rDate = rDate.concat(sdf.format(new Date(date)));
            }
        }

        // EXDATE values are joined with commas in file order; with none the column is set to null.
        if (exDates.size() > 0) {
            String exDateImp = exDates.get(0);
            if (exDateImp.contains("T")) {
                // Only the first value is tested for a time part when deciding on the Google
                // notice.
                if (mSelectedCalendar.getAccountType().equals("com.google")) {
                    mShowRecAfterSyncInfo = true;
                }
            }
            for (int i = 1; i < exDates.size(); i++) {
                exDateImp = exDateImp.concat(",").concat( exDates.get(i) );
            }
            cv.put(CalendarContract.Events.EXDATE, exDateImp );

        } else {
            cv.putNull(CalendarContract.Events.EXDATE);
        }
        // A recurring event stores its own UID in ORIGINAL_SYNC_ID; executeSuccess reads it back
        // from that column to match overrides and ranges. An event without an RRULE does not store
        // its UID.
        if (rRule == null) {
            rRule = "";
        } else {
            if (uid != null) {
                cv.put(CalendarContract.Events.ORIGINAL_SYNC_ID, uid);
            }

        }

        // A non-recurring event keeps DTEND; an all-day event whose end equals its start is
        // stretched to one day, start plus 86400000 ms.
        if (rRule.length() == 0) {
            cv.put(CalendarContract.Events.DTEND, isAllDay == 1 && originTimeDtStart == originTimeDtend
                    ? originTimeDtend + 1000 * 60 * 60 * 24 : originTimeDtend);
            cv.putNull(CalendarContract.Events.DURATION);
        } else {
            //If no duration was given, calculate easy
            if (duration == null) {
                if (isAllDay == 1) {
                    long diff = Math.round((originTimeDtend - originTimeDtStart) / 86400000f);
                    duration = "P"  +  diff + "D";
                } else {
                    long diff =  (originTimeDtend - originTimeDtStart)/1000;
                    duration = "P"  +  diff + "S";
                }
            }
            cv.put(CalendarContract.Events.DURATION, duration);
            cv.putNull(CalendarContract.Events.DTEND);
        }

        if (rRule.length() > 0) {
            // Only the first line of a folded rule is stored.
            cv.put(CalendarContract.Events.RRULE, (rRule.contains("\n")) ? rRule.substring(0, rRule.indexOf("\n")) : rRule);
            // RDATE is only written for recurring events; a non-recurring event drops it.
            if (rDate != null) {
                cv.put(CalendarContract.Events.RDATE, rDate);
            } else {
                cv.putNull(CalendarContract.Events.RDATE);
            }
        } else {
            cv.putNull(CalendarContract.Events.RRULE);
        }

        // A one-day duration sets DTEND to start plus 24 h, for recurring events too. Otherwise a
        // known duration fills a null or zero DTEND with start plus that duration; recurring
        // events arrive here with DTEND null, so they end up with both DTEND and DURATION set.
        if ("P1D".equals(duration) || "1D".equals(duration)) {
            cv.put(CalendarContract.Events.DURATION, duration);
            cv.put(CalendarContract.Events.DTEND, originTimeDtStart + 24 * 3600 * 1000);
        } else if (duration != null && (
                cv.get(CalendarContract.Events.DTEND) == null || cv.getAsLong(
                        CalendarContract.Events.DTEND) == 0)) {
            cv.put(CalendarContract.Events.DTEND, (long) (originTimeDtStart + ImportExportCalendarUtil.durationToMilli(duration)));

        }

        if (isAllDay == 1) {
            cv.put(CalendarContract.Events.ALL_DAY, 1);
        } else {
            cv.put(CalendarContract.Events.ALL_DAY, 0);
        }

        if (reminder) {
            cv.put(CalendarContract.Events.HAS_ALARM, 1);
        } else {
            cv.put(CalendarContract.Events.HAS_ALARM, 0);
        }

        // The calendar id, start and zone are set for every event, after all the conditional
        // columns above.
        cv.put(CalendarContract.Events.CALENDAR_ID, mSelectedCalendar.getId());
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DTSTART, originTimeDtStart);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, eventTimeZone);
        // Location and description lose their iCalendar escapes here; the title keeps them.
        String eventLocation = clearEscapeCharacters(location);
        String eventDescription = clearEscapeCharacters(description);
        cv.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        cv.put(CalendarContract.Events.DESCRIPTION, eventDescription);
        //Access level of imported event: default, confidential, private, public
        cv.put(CalendarContract.Events.ACCESS_LEVEL, access);
        cv.put(CalendarContract.Events.AVAILABILITY, availability);
        //Status of imported event: tentative, confirmed, cancelled
        cv.put(CalendarContract.Events.STATUS, eventStatus);
        //Clear the original instance fields
        cv.putNull(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        cv.putNull(CalendarContract.Events.ORIGINAL_ALL_DAY);

        // The order of the returned lists is fixed: index 0 holds the single event row, 1 the
        // reminders, 2 the attendees; saveEvent and executeSuccess read them by these indexes.
        ArrayList<ContentValues> cvEvent = new ArrayList<>();
        cvEvent.add(cv);
        cvReturn.add(cvEvent);
        cvReturn.add(cvReminder);
        cvReturn.add(cvAttendee);

        return cvReturn;

    }

    /**
     * Adds the sync adapter flag, account name and account type of the selected calendar to the uri
     *
     * @param eventUri event which will be added accordingly to workaround
     * @return modified Uri
     */
    private Uri getWorkaroundUri(Uri eventUri) {
        // Inserting with caller_is_syncadapter and the calendar's account lets the provider accept
        // sync-adapter columns such as dirty and _sync_id, which ordinary callers may not write.
        return eventUri.buildUpon().appendQueryParameter( "caller_is_syncadapter", "true")
                .appendQueryParameter( "account_name", mSelectedCalendar.getAccountName())
                .appendQueryParameter( "account_type", mSelectedCalendar.getAccountType()).build();
    }

    /**
     * Clear Escape characters in String
     * @param value String with escape characters (\\n)
     * @return String without escape characters
     */
    private String clearEscapeCharacters(String value) {
        // Turns the escaped sequences backslash-n and backslash-comma into a line break and a
        // comma; other escapes such as backslash-semicolon are kept. A null value stays null.
        return value != null ? value.replaceAll("\\\\n", "\n").replaceAll("\\\\,", ",") : null;
    }

    /**
     * Reads a local date-time in the JVM default zone and writes it in UTC with a Z suffix:
     * 20240315T100000 on a device at UTC+1 gives 20240315T090000Z. Text after the parsed part is
     * ignored, and on a parse failure the input comes back unchanged.
     */
    protected String setExDateToUTCTime(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        Date date1;
        try {
            date1 = sdfSource.parse(date);
            SimpleDateFormat sdfFinal = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            sdfFinal.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (date1 != null) {

                date = sdfFinal.format(date1);
            }
        } catch (ParseException e) {
            LogUtil.logException(e);
        }
        return date;
    }

    /**
     * Save event with attendees and reminders to database
     *
     * @param values values of event
     * @return uri of the saved event or null
     */
    @SuppressLint("MissingPermission")
    private Uri saveEvent(ArrayList<ArrayList<ContentValues>> values ) {
        // Writes the event row, then its reminders and attendees under the new row id. Returns the
        // new event Uri, or null when the insert returned none or an unexpected exception
        // occurred; failed reminder or attendee inserts are only logged.
        Uri eventuri = null;
        ContentValues valueNew = values.get(0).get(0);
        Long endDateS = (Long) valueNew.get(CalendarContract.Events.DTEND);
        // A missing or zero end falls back to the start, giving an event of zero length.
        if (endDateS == null || endDateS == 0) {
            valueNew.put(CalendarContract.Events.DTEND, ((Long) valueNew.get(CalendarContract.Events.DTSTART)).longValue());
        }
        ArrayList<ContentValues> alarm = values.get(1);
        ArrayList<ContentValues> attendees = values.get(2);

        try {
            ContentResolver mContentResolver = mContext.getContentResolver();

            try {
                Uri tmpUri = CalendarContract.Events.CONTENT_URI;
                // buildEvent stores a location string in every row, possibly empty, so its rows
                // take this path: they are inserted as a sync adapter and marked dirty, and LOCAL
                // and com.htc.pcsc accounts get a random _sync_id.
                if ( valueNew.get( CalendarContract.Events.EVENT_LOCATION ) != null) {

                    valueNew.put("dirty",1);
                    valueNew.put("sync_data9",0);

                    if (mSelectedCalendar.getAccountType().equals("LOCAL") ||
                        mSelectedCalendar.getAccountType().equals("com.htc.pcsc")) {
                        UUID uuid = UUID.randomUUID();
                        valueNew.put("_sync_id", uuid.toString());
                    }
                    tmpUri = getWorkaroundUri(tmpUri);
                }
                eventuri = mContentResolver.insert(tmpUri, valueNew);
            } catch (Exception e) {
                LogUtil.logException(e);
            }

            //if event could be saved successfully, save reminders and attendees
            if (eventuri != null) {
                long eventId = 0;
                if (eventuri.getLastPathSegment() != null) {
                    // The new row id is the Uri's last path segment, 0 when there is none.
                    eventId = Long.parseLong(eventuri.getLastPathSegment());
                }

                //put reminders to db in right order
                for (ContentValues cvV : alarm) {
                    // -1 means no usable minutes: rows carrying getAlarm's -1 are not inserted.
                    // EVENT_ID is added to the caller's row in place.
                    int tmpAlarm = -1;
                    try {
                        if (cvV.getAsInteger(CalendarContract.Reminders.MINUTES) != null) {
                            tmpAlarm = cvV.getAsInteger(CalendarContract.Reminders.MINUTES);
                            cvV.put(CalendarContract.Reminders.EVENT_ID, eventId);
                        }
                        if (tmpAlarm != -1) {
                            mContentResolver.insert(CalendarContract.Reminders.CONTENT_URI, cvV);
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                }

                //put attendees to db in right order
                try {
                    // On eas and exchange accounts the attendee rows already present for the new
                    // event are searched for one with no name, not yet organizer, whose email is
                    // the account name. The last such row becomes the nameless organizer with no
                    // status.
                    if (mSelectedCalendar.getAccountType().contains("eas") ||
                            mSelectedCalendar.getAccountType().contains("exchange")) {
                        Uri.Builder mUri = CalendarContract.Attendees.CONTENT_URI.buildUpon();

                        String relative;
                        int relationship;
                        String email;
                        Cursor mCursor = mContext.getContentResolver().query(mUri.build(),
                                new String[] {CalendarContract.Attendees._ID,
                                CalendarContract.Attendees.EVENT_ID,
                                CalendarContract.Attendees.ATTENDEE_NAME,
                                CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                                CalendarContract.Attendees.ATTENDEE_EMAIL},
                                CalendarContract.Attendees.EVENT_ID+"=" + eventId, null, null);
                        if (mCursor != null) {
                            String id = "";
                            while (mCursor.moveToNext()) {
                                relative       = mCursor.getString(2);
                                relationship   = mCursor.getInt(3);
                                email          = mCursor.getString(4);
                                if (relative == null &&
                                        relationship != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER &&
                                        email.equals(mSelectedCalendar.getAccountName())) {
                                    id = mCursor.getString(0);

                                }
                            }
                            if (id.length() > 0)
                            {
                                ContentValues tmpValue = new ContentValues();
                                tmpValue.put(CalendarContract.Attendees.EVENT_ID, eventId);
                                tmpValue.putNull(CalendarContract.Attendees.ATTENDEE_NAME);
                                tmpValue.put(CalendarContract.Attendees.ATTENDEE_EMAIL, mSelectedCalendar.getAccountName());
                                tmpValue.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_NONE);
                                tmpValue.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                                try {
                                    Uri uri = ContentUris.withAppendedId(
                                            CalendarContract.Attendees.CONTENT_URI, Long.parseLong(id));
                                    mContext.getContentResolver().update(uri, tmpValue, null, null );
                                } catch (Exception e) {
                                    LogUtil.logException(e);
                                }
                            }
                            mCursor.close();
                        }

                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                // Parsed attendees are written as new rows under the real event id; the
                // placeholder EVENT_ID from buildEvent is not used.
                if (attendees != null) {
                    for (ContentValues mTmpValue : attendees) {
                        ContentValues cvv = new ContentValues();
                        cvv.put(CalendarContract.Attendees.EVENT_ID, eventId);
                        cvv.put(CalendarContract.Attendees.ATTENDEE_NAME, mTmpValue.getAsString(CalendarContract.Attendees.ATTENDEE_NAME));
                        cvv.put(CalendarContract.Attendees.ATTENDEE_EMAIL, mTmpValue.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL));
                        cvv.put(CalendarContract.Attendees.ATTENDEE_STATUS, mTmpValue.getAsInteger(CalendarContract.Attendees.ATTENDEE_STATUS));
                        // The type is none; the account's own address is the organizer, any other an
                        // attendee.
                        cvv.put(CalendarContract.Attendees.ATTENDEE_TYPE,CalendarContract.Attendees.TYPE_NONE);
                        try {
                            if (mSelectedCalendar.getAccountName()
                                    .equals(mTmpValue.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL))) {
                                cvv.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                            } else {
                                cvv.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                            }
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }

                        try {
                            mContentResolver.insert(CalendarContract.Attendees.CONTENT_URI, cvv);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }

                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
            return null;
        }
        return eventuri;
    }

    /**
     * Saves the recurring events held until END:VCALENDAR. For each one that is not cancelled it
     * merges the matching overrides' exclusion dates into EXDATE, saves it, ends its rule before a
     * THISANDFUTURE change and gives its row id to the matching override records. Matching uses
     * the UID stored in ORIGINAL_SYNC_ID by buildEvent.
     */
    private void executeSuccess(ArrayList<ArrayList<ArrayList<ContentValues>>> cvA ) throws IndexOutOfBoundsException {
        ArrayList<ArrayList<ArrayList<ContentValues>>> result = cvA;
        try {
            for (int i = 0; i < result.size(); i++) {
                // Cancelled recurring events are skipped, neither saved nor counted.
                if ( result.get(i).get(0).get(0).getAsInteger("eventStatus") != CalendarContract.Events.STATUS_CANCELED) {
                    // Every override whose uid matches this master appends its exclusion date: an
                    // EXDATE of 20240101T090000Z plus an override at 20240108T090000Z gives
                    // 20240101T090000Z,20240108T090000Z. With no EXDATE yet, the override's date
                    // stands alone.
                    for (int j = 0; j < mRecEventData.size(); j++) {
                        if (mRecEventData.get(j).getUid() != null &&
                                mRecEventData.get(j).getUid().equals(result.get(i).get(0)
                                .get(0).getAsString("original_sync_id"))) {
                            String exDate = mRecEventData.get(j).getExDate();
                            String exDateAE = result.get(i).get(0).get(0).getAsString("exdate");
                            if (exDateAE != null && exDateAE.length() > 0) {
                                exDate = exDateAE.concat(",").concat(exDate);
                            }
                            // A combined EXDATE with any time part on a com.google account asks
                            // the caller to show the notice.
                            if (exDate.contains("T")) {
                                if (mSelectedCalendar.getAccountType().equals("com.google")) {
                                    mShowRecAfterSyncInfo = true;
                                }
                            }

                            result.get(i).get(0).get(0).put("exdate", exDate);
                        }
                    }
                    mImportedEventCounter++;

                    // The master is saved only after all overrides have been merged into its row.
                    Uri result1 = saveEvent( result.get(i) ) ;
                    if (result1 != null) {
                        String id = result1.getLastPathSegment();
                        for (RecurringEventData range : mRecRangeEventData) {
                            // A range on this master whose getRange() is true cuts the saved rule
                            // so it ends one second before the changed instance: UNTIL and COUNT
                            // are removed and a new UNTIL is appended.
                            if (range.getUid() != null && range.getUid().equals(result.get(i).get(0).get(0).getAsString("original_sync_id"))
                                        && range.getRange()) {
                                // The rule text is read from the rrule column of the saved row.
                                String uid = result.get(i).get(0).get(0).getAsString("rrule");
                                uid = deleteKey(uid, "UNTIL");
                                Time time = new Time();

                                String[] tZones = TimeZone.getAvailableIDs();
                                boolean hasDefaultTZ = false;
                                for (String tZone : tZones) {
                                    if (tZone.equalsIgnoreCase(getEventTimeZoneNotNull(
                                            result.get(i).get(0).get(0).getAsString("eventTimezone"),
                                            result.get(i).get(0).get(0).getAsBoolean("allDay")))) {
                                        hasDefaultTZ = true;
                                        break;
                                    }
                                }
                                // The zone is the event's column value, or UTC for all-day and the
                                // device zone otherwise when it is null. An ID unknown to TimeZone
                                // is looked up among the file's VTIMEZONE zones, with UTC as last
                                // resort.
                                if (!hasDefaultTZ) {
                                    TimeZone tZone = TimeZone.getTimeZone("UTC");

                                    for (SimpleTimeZone tZoneList : mTimeZones) {
                                        if (tZoneList.getID().equalsIgnoreCase(
                                                getEventTimeZoneNotNull(
                                                result.get(i).get(0).get(0).getAsString("eventTimezone"),
                                                result.get(i).get(0).get(0).getAsBoolean("allDay"))
                                        )) {
                                            tZone = tZoneList;
                                            break;
                                        }

                                    }
                                    Calendar cal = Calendar.getInstance(tZone);
                                    cal.setTimeInMillis(range.getOriginalInstanceTimeAsLong());
                                    // The cut-off is the original instance time minus the zone's
                                    // offset at the event start minus one second; the Calendar
                                    // round trip keeps the milliseconds unchanged. Time formats it
                                    // in the device zone before Z is appended: an instance at
                                    // 09:00Z in a zone one hour ahead, on a device set to UTC,
                                    // gives UNTIL=...T075959Z.
                                    time.set((long) (cal.getTimeInMillis() - tZone.getOffset( result.get(i).get(0).get(0).getAsLong("dtstart") ) - 1000));

                                } else {
                                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(
                                            getEventTimeZoneNotNull(
                                                    result.get(i).get(0).get(0).getAsString("eventTimezone"),
                                                    result.get(i).get(0).get(0).getAsBoolean("allDay"))));
                                    cal.setTimeInMillis(range.getOriginalInstanceTimeAsLong());

                                    time.set((long) (cal.getTimeInMillis() - TimeZone.getTimeZone(
                                            getEventTimeZoneNotNull(
                                            result.get(i).get(0).get(0).getAsString("eventTimezone"),
                                            result.get(i).get(0).get(0).getAsBoolean("allDay")))
                                            .getOffset( result.get(i).get(0).get(0).getAsLong(
                                                    "dtstart") ) - 1000));

                                }

                                uid = deleteKey(uid, "COUNT");
                                uid = uid + ";UNTIL=" +time.format2445() + "Z";

                                // The update writes DTSTART, a duration in seconds from the stored
                                // start and end, and the shortened RRULE to the saved row; DTEND
                                // is present because buildEvent filled it from the duration.
                                ContentValues values = new ContentValues();
                                values.put( CalendarContract.Events.DTSTART,result.get(i).get(0).get(0).getAsLong(
                                        "dtstart"));
                                values.put( CalendarContract.Events.DURATION,(result.get(i).get(0).get(0).getAsLong(
                                        "dtend") - result.get(i).get(0).get(0).getAsLong(
                                        "dtstart")) /1000 +"S" );

                                values.put( CalendarContract.Events.RRULE, uid );
                                if (id != null) {
                                    Uri uri = ContentUris.withAppendedId(
                                            CalendarContract.Events.CONTENT_URI, Long.parseLong(id));
                                    mContext.getContentResolver().update(uri, values, null, null);
                                }

                            }
                        }
                        // Override records for this master that have no id yet get the saved
                        // master's row id, which the caller reads through getRecEventData.
                        for (RecurringEventData restExdate : mRecEventData) {
                            if (restExdate.getUid() != null && restExdate.getUid().equals(result.get(i).get(0).get(0).getAsString("original_sync_id")) &&  restExdate.getId() == null) {
                                restExdate.setId( id );
                            }
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Removes the first KEY=value part of a rule and tidies the separators:
     * FREQ=WEEKLY;UNTIL=20240101T000000Z;BYDAY=MO becomes FREQ=WEEKLY;;BYDAY=MO and then
     * FREQ=WEEKLY;BYDAY=MO. A rule without the key is returned unchanged.
     */
    private String deleteKey(String uid, String key)
    {
        if ( uid.contains( key ) ) {
            uid = uid.replaceFirst(key + "=" + getKeyValues(uid, key), "");
            uid = uid.replaceFirst(";;",";");
            if (uid.endsWith(";")) {
                uid = uid.substring(0, uid.length() - 1);
            }
        }

        return uid;

    }

    /**
     * Returns the text after KEY= up to the next semicolon or the end: FREQ=DAILY;COUNT=5 with
     * COUNT gives 5; without the key the result is empty.
     */
    private String getKeyValues(String uid, String keyword) {
        if ( uid.contains( keyword ) ) {
            uid = uid.substring(uid.indexOf( keyword+"=" )+keyword.length()+1);
            int point = uid.indexOf(";");
            if (point == -1) {
                point = uid.length();
            }
            uid = uid.substring( 0, point );
        } else {
            uid = "";
        }
        return uid;
    }

    /**
     * Parse timestring to long value
     *
     * @param mDate    date string in ical format
     * @param timeZone timezone of string
     * @param isDate   false for 'DATE-TIME', true for 'DATE"
     * @return Parsed date as long
     */
    private long parseTime(String mDate, TimeZone timeZone, boolean isDate) {
        // Reads digits at fixed positions, so a trailing Z or other suffix is ignored and the zone
        // argument alone decides the meaning. A date is UTC midnight; a date-time is read in the
        // given zone or, for null, in the calendar's zone, with the month made 0-based. Example:
        // 20240315T103000 in Europe/Berlin gives 2024-03-15T09:30Z.
        Calendar cal;
        if (isDate) {
            int year = Integer.parseInt(mDate.substring(0, 4));
            int month = Integer.parseInt(mDate.substring(4, 6)) - 1;
            int day = Integer.parseInt(mDate.substring(6, 8));
            cal = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
            cal.set(year, month, day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);

        } else if (timeZone != null) {
            int year = Integer.parseInt(mDate.substring(0, 4));
            int month = Integer.parseInt(mDate.substring(4, 6)) - 1;
            int day = Integer.parseInt(mDate.substring(6, 8));
            int hour = Integer.parseInt(mDate.substring(9, 11));
            int minute = Integer.parseInt(mDate.substring(11, 13));
            int second = Integer.parseInt(mDate.substring(13, 15));
            cal = Calendar.getInstance(timeZone);
            cal.set(year, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);

        } else {
            int year = Integer.parseInt(mDate.substring(0, 4));
            int month = Integer.parseInt(mDate.substring(4, 6)) - 1;
            int day = Integer.parseInt(mDate.substring(6, 8));
            int hour = Integer.parseInt(mDate.substring(9, 11));
            int minute = Integer.parseInt(mDate.substring(11, 13));
            int second = Integer.parseInt(mDate.substring(13, 15));
            cal = Calendar.getInstance(TimeZone.getTimeZone(mSelectedCalendar.getTimeZone()) );
            cal.set(year, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Returns the unfolded lines of this property
     * @param data lines of the event
     * @param iterator iterator at current position
     * @param line init state
     * @return text
     */
    private String getMultipleLineText(ArrayList<String> data, Iterator<String> iterator, String line) {
        // Unfolds a property value: while the next line, at mImportCounter + 1 in data, does not
        // start with a known property name followed by a colon or semicolon, one leading space is
        // removed and the line is appended after a line break, and both the iterator and the index
        // move past it. DESCRIPTION:Hello followed by a line holding a space and world gives
        // Hello, a line break, world. Callers that need a single line strip or cut at the line
        // break.
        String text = line;
        while (true)
        {
            if (!iterator.hasNext()) {
                break;
            }
            String nextLine = data.get(mImportCounter + 1);
            if (nextLine.startsWith(" ")) {
                nextLine = nextLine.substring(1);
            }
            // The name must be at least three characters long, so a shorter name never stops
            // unfolding.
            Pattern p4 = Pattern.compile("(^[\\w-]{3,})[:;].*", Pattern.CASE_INSENSITIVE);
            Matcher m = p4.matcher(nextLine);
            if (m.matches() && isIcalProperty(m.group(1))) {
                break;
            }
            text += "\n";
            text += nextLine;
            iterator.next();
            mImportCounter++;
        }
        return text;
    }

    /**
     * Check if it an ical reserved expression
     *
     * @param value value which need to be compared to the reserved expressions
     * @return true for a reserved word of ical, false for no
     */
    private boolean isIcalProperty(String value) {
        // The exact spelling Url is not treated as a property, though URL or url is; any name
        // starting with x- counts as one.
        if ("Url".equals(value)) {
            return false;
        }

        for (String content : mIcalContents) {
            if (value.equalsIgnoreCase(content)) {
                return true;
            }
            if (value.toLowerCase(Locale.US).startsWith("x-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns email, status, and name for attendee
     * @param attnd String with email
     * @return attendee, or null if it has no email or does not participate
     */
    private EventAttendee getAttendee(String attnd) {
        // Builds an attendee from one ATTENDEE value: the address after :mailto:, the name from CN
        // or else the address, and the status from PARTSTAT. Returns null when no address is found
        // or the role is NON-PARTICIPANT.
        int state;
        attnd = attnd.replace("\n", "");

        String email = null;
        String name = null;

        // A quoted address is rewritten as :mailto: plus the address alone, which drops the
        // parameters, so such an attendee gets its address as name and no status.
        Pattern p1 = Pattern.compile(".*:mailto:'(.*)'", Pattern.CASE_INSENSITIVE);
        Matcher m = p1.matcher(attnd);
        if (m.matches()) {
            attnd = ":mailto:" + m.group(1);
        }

        // The address group is optional: text ending in :mailto: matches with no address, and text
        // whose address doesn't fit the pattern sets mImportError; either way email stays null and
        // the method returns null.
        p1 = Pattern.compile(".*:mailto:([a-z0-9!#$%&'*+/=?^_`{|}~-]" +
                                 "+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
                                 "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+" +
                                 "[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?",
                Pattern.CASE_INSENSITIVE);
        m = p1.matcher(attnd);

        if (m.matches()) {
            email = m.group(1);
        } else {
            mImportError = true;
        }

        // A CN holding only letters, digits and spaces becomes the name; any other CN falls back
        // to the address.
        p1 = Pattern.compile(".*;CN=([\\w\\d\\s]+)[:|;]{1}.+", Pattern.CASE_INSENSITIVE);
        m = p1.matcher(attnd);
        if (m.matches()) {
            name = m.group(1);
            name = name.replace("\"","");
        } else if (email != null) {
            name = email;
        }

        // NEEDS-ACTION maps to invited, ACCEPTED, DECLINED and TENTATIVE to their own states, and
        // any other or missing PARTSTAT to none.
        p1 = Pattern.compile(".*;PARTSTAT=([\\w-]+)[:|;]{1}.+", Pattern.CASE_INSENSITIVE);

        m = p1.matcher(attnd);
        if (m.matches()) {
            String ex = m.group(1);
            if ("NEEDS-ACTION".equalsIgnoreCase(ex)) {
                state = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
            } else if ("ACCEPTED".equalsIgnoreCase(ex)) {
                state = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
            } else if ("DECLINED".equalsIgnoreCase(ex)) {
                state = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
            } else if ("TENTATIVE".equalsIgnoreCase(ex)) {
                state = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
            } else {
                state = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
            }
        } else {
            state = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        }
        p1 = Pattern.compile(".*;ROLE=NON-PARTICIPANT[:|;]{1}.+", Pattern.CASE_INSENSITIVE);
        m = p1.matcher(attnd);

        if (!m.find() && email != null) {
            EventAttendee attendee = new EventAttendee();
            attendee.setAttendeeId(0L);
            attendee.setName(name);
            attendee.setEmail(email);
            attendee.setStatus(state);
            return attendee;
        } else {
            return null;
        }
    }

    /**
     * Returns the reminder minutes of an alarm
     * @param logEvent lines of the alarm
     * @param timeStart time of start of the event in unix time
     * @return minutes before the event start, or -1 if the alarm is neither display nor email
     */
    private Integer getAlarm(ArrayList<String> logEvent, long timeStart, boolean allDay) {
        // Turns one VALARM's lines into minutes before the event start. Only a display or email
        // action makes the alarm count; otherwise -1 is returned and saveEvent skips it.
        boolean add = false;
        Pattern p1;
        Matcher m;
        int timeShift = 0;
        for (String alarmProps : logEvent) {
            if ("action:display".equalsIgnoreCase(alarmProps) | "action:email".equalsIgnoreCase(alarmProps)) {
                add = true;
            }

            // The value is what follows the last colon, so parameters such as RELATED are not read
            // and a relative trigger is measured from the start.
            p1 = Pattern.compile("TRIGGER.*:(.*)", Pattern.CASE_INSENSITIVE);
            m = p1.matcher(alarmProps);
            if (m.matches()) {
                String trigger = m.group(1);
                p1 = Pattern.compile("([-]?)P(.*)", Pattern.CASE_INSENSITIVE);
                if (trigger != null) {
                    m = p1.matcher(trigger);
                }
                // A relative trigger -PT15M gives 15 minutes before; a positive PT5M gives -5, a
                // reminder after the start.
                if (m.matches()) {
                    if ("-".equalsIgnoreCase(m.group(1))) {
                        timeShift = durationToMin(m.group(2));
                    } else {
                        timeShift = -1*durationToMin(m.group(2));
                    }
                } else {
                    p1 = Pattern.compile("[\\d]{8}T[\\d]{6}Z", Pattern.CASE_INSENSITIVE);
                    if (trigger != null) {
                        m = p1.matcher(trigger);
                    }
                    if (m.matches()) {
                        Time tS = new Time();
                        tS.set((long) (timeStart - TimeZone.getDefault().getOffset(timeStart)));

                        tS.set((long) (parseTime(trigger, TimeZone.getTimeZone("UTC"), false) -
                                TimeZone.getDefault().getOffset(timeStart)));
                        // For an absolute UTC trigger, this is the minutes from the trigger to the
                        // event start. An all-day start is UTC midnight, so the calendar zone's
                        // offset at the start time is taken off it.
                        timeShift = (int) ((timeStart - parseTime(trigger,
                                TimeZone.getTimeZone("UTC"), false) - (allDay ?
                                TimeZone.getTimeZone( mSelectedCalendar.getTimeZone() ).getOffset(timeStart) : 0)) /60000 );

                    } else {
                        // Any other trigger form drops the alarm and sets mImportError.
                        add = false;
                        mImportError = true;
                    }
                }
            }
        }

        // An alarm with no TRIGGER line still counts, with 0 minutes, if its action is display or
        // email.
        return add ? timeShift : -1;
    }

    /**
     * Converts the part of an iCalendar duration after P into whole minutes: 1D gives 1440, 1DT2H
     * gives 1440 + 120 = 1560, T1H30M gives 60 + 30 = 90, and T90S gives 90 / 60 = 1 by integer
     * division.
     */
    private Integer durationToMin(String duration) {
        int reminder = 0;
        int firstIndex;
        int secondsStart = 0;
        if (duration.lastIndexOf("D") != -1) {
            firstIndex = duration.lastIndexOf("D");
            reminder += Integer.parseInt(duration.substring(0, firstIndex)) * 24 * 60;
        }
        //T -> Time part, D -> date, in both cases time follows
        if (duration.lastIndexOf("T") != -1) {
            firstIndex = duration.lastIndexOf("T");
        } else {
            firstIndex = duration.lastIndexOf("D");
        }
        // Hours are read from after T, or after D when there is no T, up to H; minutes then start
        // after H.
        if (duration.lastIndexOf("H") != -1) {
            reminder += Integer.parseInt(duration.substring(firstIndex+1, duration.lastIndexOf("H"))) * 60;
            firstIndex = duration.lastIndexOf("H");
        }
        if (duration.lastIndexOf("M") != -1) {
            reminder += Integer.parseInt(duration.substring(firstIndex+1, duration.lastIndexOf("M")));
            secondsStart = duration.lastIndexOf("M");
        }
        // seconds are read after the minutes part, or from the second character
        if (duration.lastIndexOf("S") != -1) {
            reminder += Integer.parseInt(duration.substring(secondsStart+1, duration.lastIndexOf("S"))) / 60;
        }
        return reminder;
    }


    /**
     * Gives a zone ID for a stored event: its own value when set, otherwise UTC for all-day events
     * and the device zone captured at construction for timed ones.
     */
    private String getEventTimeZoneNotNull(String timeZone, boolean isDate) {
        if (timeZone == null) {
            if (isDate) {
                return TimeZone.getTimeZone("UTC").getID();
            } else {
                timeZone = mTimezone;
            }
        }
        return timeZone;
    }

    /**
     * Counts lines equal to END:VEVENT, in any case, by reading the whole file once. A read
     * failure returns the count so far, which is 0 when the file could not be opened.
     */
    public int getNumberOfEvents() {
        int eventCounter = 0;
        BufferedReader in = null;
        try {
            String readLine;

            Uri calendarFileUri = Uri.parse( mCalendarFilePath );
            if (DocumentsContract.isDocumentUri(mContext, calendarFileUri)) {
                InputStream inputStream = mContext.getContentResolver().openInputStream(calendarFileUri);
                in = new BufferedReader(new InputStreamReader(inputStream));
            } else {
                File inExMcal = new File(mCalendarFilePath);
                in = new BufferedReader(new FileReader(inExMcal));
            }
            readLine = in.readLine();
            while (readLine != null) {
                if ("END:VEVENT".equalsIgnoreCase(readLine)) {
                    eventCounter++;
                }
                readLine = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            LogUtil.logException(e);
            SAFUtil.closeQuietly(in);
        }

        return eventCounter;
    }

    /**
     * True when any recoverable problem occurred; events that could be read were still imported.
     */
    public boolean isImportError() {
        return mImportError;
    }

    /**
     * True when the file had no BEGIN:VCALENDAR line or ended inside a VTIMEZONE or VEVENT block.
     */
    public boolean isCriticalError() {
        return mCriticalError;
    }

    /**
     * True when a Google account received exclusion dates with a time part.
     */
    public boolean isShowRecAfterSyncInfo() {
        return mShowRecAfterSyncInfo;
    }

    /**
     * Includes cancelled non-recurring events that were read but not saved.
     */
    public int getImportedEventCounter() {
        return mImportedEventCounter;
    }

    /**
     * The override records of the last run, tagged with their master's row id when that master was
     * saved.
     */
    public ArrayList<RecurringEventData> getRecEventData() {
        return mRecEventData;
    }

    /**
     * Must be set before importFromIcal to get progress; the maximum comes from getNumberOfEvents
     * at the start of the run.
     */
    public void setProgressListener(BaseAsyncTask.ProgressListener progressListener) {
        mProgressListener = progressListener;
    }
}
