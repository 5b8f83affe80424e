/*
 * Stand-in for the device's calendar provider (authority com.android.calendar, CalendarContract),
 * which Robolectric lacks. It is not part of the app: the start command and the tests register it
 * (e.g. Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY));
 * the app's manifest does not name it. SQLite-backed, with only the URIs, columns and operations
 * the app uses. Repeating events are expanded into Instances with the same recurrence code the app
 * uses (the com.android.calendarcommon2 stand-in), and reminders of upcoming instances become
 * CalendarAlerts rows plus an AlarmManager alarm that broadcasts
 * android.intent.action.EVENT_REMINDER, as on a device.
 */
package com.welmerel.stubs.calendarprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;
import android.util.Log;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProviderStub extends ContentProvider {

    private static final String TAG = "CalendarProviderStub";
    private static final String DATABASE_NAME = "calendar_provider_stub.db";
    private static final long DAY = 24L * 3600 * 1000;
    /** Reminders are turned into CalendarAlerts rows for alarm times up to this far ahead. */
    private static final long ALERT_WINDOW = 7 * DAY;
    /** Julian day number of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static final int CALENDARS = 1;
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENTS_ID = 4;
    private static final int INSTANCES = 5;
    private static final int INSTANCES_BY_DAY = 6;
    private static final int REMINDERS = 7;
    private static final int REMINDERS_ID = 8;
    private static final int ATTENDEES = 9;
    private static final int ATTENDEES_ID = 10;
    private static final int CALENDAR_ALERTS = 11;
    private static final int CALENDAR_ALERTS_ID = 12;
    private static final int EXTENDED_PROPERTIES = 14;
    private static final int EXTENDED_PROPERTIES_ID = 15;
    private static final int COLORS = 16;
    private static final int TIME = 17;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = CalendarContract.AUTHORITY;
        sUriMatcher.addURI(authority, "calendars", CALENDARS);
        sUriMatcher.addURI(authority, "calendars/#", CALENDARS_ID);
        sUriMatcher.addURI(authority, "events", EVENTS);
        sUriMatcher.addURI(authority, "events/#", EVENTS_ID);
        sUriMatcher.addURI(authority, "instances/when/#/#", INSTANCES);
        sUriMatcher.addURI(authority, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
        sUriMatcher.addURI(authority, "reminders", REMINDERS);
        sUriMatcher.addURI(authority, "reminders/#", REMINDERS_ID);
        sUriMatcher.addURI(authority, "attendees", ATTENDEES);
        sUriMatcher.addURI(authority, "attendees/#", ATTENDEES_ID);
        sUriMatcher.addURI(authority, "calendar_alerts", CALENDAR_ALERTS);
        sUriMatcher.addURI(authority, "calendar_alerts/#", CALENDAR_ALERTS_ID);
        sUriMatcher.addURI(authority, "extendedproperties", EXTENDED_PROPERTIES);
        sUriMatcher.addURI(authority, "extendedproperties/#", EXTENDED_PROPERTIES_ID);
        sUriMatcher.addURI(authority, "colors", COLORS);
        sUriMatcher.addURI(authority, "time/#", TIME);
    }

    // Table columns as "name definition"; the names are the CalendarContract column names.
    private static final String[] CALENDARS_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "account_name TEXT", "account_type TEXT", "_sync_id TEXT",
            "dirty INTEGER", "mutators TEXT", "deleted INTEGER NOT NULL DEFAULT 0", "name TEXT", "calendar_displayName TEXT",
            "calendar_color INTEGER", "calendar_color_index TEXT", "calendar_access_level INTEGER",
            "visible INTEGER NOT NULL DEFAULT 1", "sync_events INTEGER NOT NULL DEFAULT 0", "calendar_location TEXT",
            "calendar_timezone TEXT", "ownerAccount TEXT", "isPrimary INTEGER", "canOrganizerRespond INTEGER NOT NULL DEFAULT 1",
            "canModifyTimeZone INTEGER DEFAULT 1", "canPartiallyUpdate INTEGER DEFAULT 0", "maxReminders INTEGER DEFAULT 5",
            "allowedReminders TEXT DEFAULT '0,1'", "allowedAvailability TEXT DEFAULT '0,1'",
            "allowedAttendeeTypes TEXT DEFAULT '0,1,2'", "cal_sync1 TEXT", "cal_sync2 TEXT", "cal_sync3 TEXT",
            "cal_sync4 TEXT", "cal_sync5 TEXT", "cal_sync6 TEXT", "cal_sync7 TEXT", "cal_sync8 TEXT", "cal_sync9 TEXT",
            "cal_sync10 TEXT" };

    private static final String[] EVENTS_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "_sync_id TEXT", "dirty INTEGER", "mutators TEXT",
            "lastSynced INTEGER DEFAULT 0", "calendar_id INTEGER NOT NULL", "title TEXT", "eventLocation TEXT",
            "description TEXT", "eventColor INTEGER", "eventColor_index TEXT", "eventStatus INTEGER",
            "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0", "dtstart INTEGER", "dtend INTEGER", "eventTimezone TEXT",
            "eventEndTimezone TEXT", "duration TEXT", "allDay INTEGER NOT NULL DEFAULT 0",
            "accessLevel INTEGER NOT NULL DEFAULT 0", "availability INTEGER NOT NULL DEFAULT 0",
            "hasAlarm INTEGER NOT NULL DEFAULT 0", "hasExtendedProperties INTEGER NOT NULL DEFAULT 0", "rrule TEXT",
            "rdate TEXT", "exrule TEXT", "exdate TEXT", "original_id INTEGER", "original_sync_id TEXT",
            "originalInstanceTime INTEGER", "originalAllDay INTEGER", "lastDate INTEGER",
            "hasAttendeeData INTEGER NOT NULL DEFAULT 0", "guestsCanModify INTEGER NOT NULL DEFAULT 0",
            "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1", "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1",
            "organizer TEXT", "isOrganizer INTEGER", "deleted INTEGER NOT NULL DEFAULT 0", "customAppPackage TEXT",
            "customAppUri TEXT", "uid2445 TEXT", "sync_data1 TEXT", "sync_data2 TEXT", "sync_data3 TEXT",
            "sync_data4 TEXT", "sync_data5 TEXT", "sync_data6 TEXT", "sync_data7 TEXT", "sync_data8 TEXT",
            "sync_data9 TEXT", "sync_data10 TEXT" };

    private static final String[] REMINDERS_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "event_id INTEGER", "minutes INTEGER DEFAULT -1",
            "method INTEGER NOT NULL DEFAULT 0" };

    private static final String[] ATTENDEES_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "event_id INTEGER", "attendeeName TEXT", "attendeeEmail TEXT",
            "attendeeStatus INTEGER", "attendeeRelationship INTEGER", "attendeeType INTEGER", "attendeeIdentity TEXT",
            "attendeeIdNamespace TEXT" };

    private static final String[] ALERTS_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "event_id INTEGER", "begin INTEGER NOT NULL", "end INTEGER NOT NULL",
            "alarmTime INTEGER NOT NULL", "creationTime INTEGER NOT NULL DEFAULT 0",
            "receivedTime INTEGER NOT NULL DEFAULT 0", "notifyTime INTEGER NOT NULL DEFAULT 0",
            "state INTEGER NOT NULL DEFAULT 0", "minutes INTEGER" };

    private static final String[] EXTENDED_PROPERTIES_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "event_id INTEGER", "name TEXT", "value TEXT" };

    private static final String[] COLORS_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "account_name TEXT NOT NULL", "account_type TEXT NOT NULL",
            "data TEXT", "color_type INTEGER NOT NULL", "color_index TEXT NOT NULL", "color INTEGER NOT NULL" };

    private static final String[] INSTANCES_COLUMNS = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT", "event_id INTEGER", "begin INTEGER", "end INTEGER",
            "startDay INTEGER", "endDay INTEGER", "startMinute INTEGER", "endMinute INTEGER" };

    /** Calendar columns the event, instance and alert rows carry, besides the computed isPrimary. */
    private static final String[] EVENT_CALENDAR_COLUMNS = {
            "account_name", "account_type", "calendar_color", "calendar_color_index", "calendar_displayName",
            "calendar_access_level", "visible", "sync_events", "calendar_timezone", "ownerAccount",
            "canOrganizerRespond", "canModifyTimeZone", "canPartiallyUpdate", "maxReminders", "allowedReminders",
            "allowedAvailability", "allowedAttendeeTypes", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4",
            "cal_sync5", "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10" };

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P?(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?", Pattern.CASE_INSENSITIVE);

    private final Object mLock = new Object();
    private final Map<String, Set<String>> mColumns = new HashMap<>();
    private final Set<Uri> mPendingNotifications = new LinkedHashSet<>();
    private DatabaseHelper mDatabaseHelper;
    private int mWriteDepth;
    private boolean mPendingAlarmSchedule;
    /** The expanded range of the Instances table, empty while min > max. */
    private long mInstancesMin = Long.MAX_VALUE;
    private long mInstancesMax = Long.MIN_VALUE;
    private String mInstancesTimeZone;
    private PendingIntent mAlarmIntent;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTable("Calendars", CALENDARS_COLUMNS, null));
            db.execSQL(createTable("Events", EVENTS_COLUMNS, null));
            db.execSQL(createTable("Reminders", REMINDERS_COLUMNS, null));
            db.execSQL(createTable("Attendees", ATTENDEES_COLUMNS, null));
            db.execSQL(createTable("CalendarAlerts", ALERTS_COLUMNS, "UNIQUE (alarmTime, begin, event_id)"));
            db.execSQL(createTable("ExtendedProperties", EXTENDED_PROPERTIES_COLUMNS, null));
            db.execSQL(createTable("Colors", COLORS_COLUMNS, null));
            db.execSQL(createTable("Instances", INSTANCES_COLUMNS, "UNIQUE (event_id, begin, end)"));

            List<String> calendarColumns = new ArrayList<>();
            for (String column : names(CALENDARS_COLUMNS)) {
                calendarColumns.add(column.equals("isPrimary") ? primaryColumn() : "Calendars." + column + " AS " + column);
            }
            db.execSQL("CREATE VIEW view_calendars AS SELECT " + join(calendarColumns) + " FROM Calendars");

            List<String> eventColumns = new ArrayList<>();
            for (String column : names(EVENTS_COLUMNS)) {
                eventColumns.add(column.equals("isOrganizer")
                        ? "COALESCE(Events.isOrganizer, Events.organizer = Calendars.ownerAccount) AS isOrganizer"
                        : "Events." + column + " AS " + column);
            }
            eventColumns.add("COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor");
            for (String column : EVENT_CALENDAR_COLUMNS) {
                eventColumns.add("Calendars." + column + " AS " + column);
            }
            eventColumns.add(primaryColumn());
            db.execSQL("CREATE VIEW view_events AS SELECT " + join(eventColumns)
                    + " FROM Events JOIN Calendars ON Calendars._id = Events.calendar_id");

            db.execSQL("CREATE VIEW view_instances AS SELECT " + join(joinedColumns("Instances", INSTANCES_COLUMNS))
                    + " FROM Instances JOIN view_events ON view_events._id = Instances.event_id");
            db.execSQL("CREATE VIEW view_alerts AS SELECT " + join(joinedColumns("CalendarAlerts", ALERTS_COLUMNS))
                    + " FROM CalendarAlerts JOIN view_events ON view_events._id = CalendarAlerts.event_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private static String primaryColumn() {
            return "COALESCE(Calendars.isPrimary, Calendars.ownerAccount = Calendars.account_name) AS isPrimary";
        }

        /**
         * The table's own columns, then every event column the table does not have itself.
         */
        private static List<String> joinedColumns(String table, String[] tableColumns) {
            List<String> columns = new ArrayList<>();
            Set<String> own = new HashSet<>(names(tableColumns));
            for (String column : own) {
                columns.add(table + "." + column + " AS " + column);
            }
            for (String column : eventViewColumns()) {
                if (!own.contains(column)) {
                    columns.add("view_events." + column + " AS " + column);
                }
            }
            return columns;
        }

        private static String createTable(String table, String[] columns, String constraint) {
            return "CREATE TABLE " + table + " (" + join(Arrays.asList(columns)) + (constraint != null ? ", " + constraint : "") + ")";
        }
    }

    private static List<String> names(String[] columns) {
        List<String> names = new ArrayList<>();
        for (String column : columns) {
            names.add(column.substring(0, column.indexOf(' ')));
        }
        return names;
    }

    private static List<String> eventViewColumns() {
        List<String> columns = names(EVENTS_COLUMNS);
        columns.add("displayColor");
        columns.addAll(Arrays.asList(EVENT_CALENDAR_COLUMNS));
        columns.add("isPrimary");
        return columns;
    }

    private static String join(List<String> parts) {
        StringBuilder s = new StringBuilder();
        for (String part : parts) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(part);
        }
        return s.toString();
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        mColumns.put("Calendars", new HashSet<>(names(CALENDARS_COLUMNS)));
        mColumns.put("Events", new HashSet<>(names(EVENTS_COLUMNS)));
        mColumns.put("Reminders", new HashSet<>(names(REMINDERS_COLUMNS)));
        mColumns.put("Attendees", new HashSet<>(names(ATTENDEES_COLUMNS)));
        mColumns.put("CalendarAlerts", new HashSet<>(names(ALERTS_COLUMNS)));
        mColumns.put("ExtendedProperties", new HashSet<>(names(EXTENDED_PROPERTIES_COLUMNS)));
        mColumns.put("Colors", new HashSet<>(names(COLORS_COLUMNS)));
        mColumns.put("view_calendars", new HashSet<>(names(CALENDARS_COLUMNS)));
        mColumns.put("view_events", new HashSet<>(eventViewColumns()));
        Set<String> instanceColumns = new HashSet<>(eventViewColumns());
        instanceColumns.addAll(names(INSTANCES_COLUMNS));
        mColumns.put("view_instances", instanceColumns);
        Set<String> alertColumns = new HashSet<>(eventViewColumns());
        alertColumns.addAll(names(ALERTS_COLUMNS));
        mColumns.put("view_alerts", alertColumns);
        return true;
    }

    /**
     * The types intents resolve against: an event (the editor's filters) and a time (the launch
     * alias).
     */
    @Override
    public String getType(Uri uri) {
        // Only event and time URIs get a type in this stub. Reminders, calendar alerts, instances
        // and any other URI give null, while the device's calendar provider names types for
        // reminders, alerts and instances and throws IllegalArgumentException for a URI it does
        // not know.
        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/event";
            case EVENTS_ID:
                return "vnd.android.cursor.item/event";
            case TIME:
                return "time/epoch";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = sUriMatcher.match(uri);
        String view;
        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                view = "view_calendars";
                break;
            case EVENTS:
            case EVENTS_ID:
                view = "view_events";
                break;
            case INSTANCES:
            case INSTANCES_BY_DAY:
                view = "view_instances";
                break;
            case REMINDERS:
            case REMINDERS_ID:
                view = "Reminders";
                break;
            case ATTENDEES:
            case ATTENDEES_ID:
                view = "Attendees";
                break;
            case CALENDAR_ALERTS:
            case CALENDAR_ALERTS_ID:
                view = "view_alerts";
                break;
            case EXTENDED_PROPERTIES:
            case EXTENDED_PROPERTIES_ID:
                view = "ExtendedProperties";
                break;
            case COLORS:
                view = "Colors";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        if (projection != null) {
            for (String column : projection) {
                if (IDENTIFIER.matcher(column).matches() && !mColumns.get(view).contains(column)) {
                    throw new IllegalArgumentException("Invalid column " + column);
                }
            }
        }

        if (match == INSTANCES || match == INSTANCES_BY_DAY) {
            List<String> segments = uri.getPathSegments();
            long first = Long.parseLong(segments.get(2));
            long last = Long.parseLong(segments.get(3));
            String rangeSelection;
            if (match == INSTANCES_BY_DAY) {
                ZoneId zone = TimeZone.getDefault().toZoneId();
                long begin = LocalDate.ofEpochDay(first - EPOCH_JULIAN_DAY).atStartOfDay(zone).toInstant().toEpochMilli();
                long end = LocalDate.ofEpochDay(last + 1 - EPOCH_JULIAN_DAY).atStartOfDay(zone).toInstant().toEpochMilli();
                ensureInstances(begin - DAY, end + DAY);
                rangeSelection = "startDay<=? AND endDay>=?";
            } else {
                ensureInstances(first, last);
                rangeSelection = "begin<=? AND end>=?";
            }
            selection = DatabaseUtils.concatenateWhere(rangeSelection, selection);
            selectionArgs = prependArgs(new String[] { Long.toString(last), Long.toString(first) }, selectionArgs);
        } else if (match == CALENDAR_ALERTS || match == CALENDAR_ALERTS_ID) {
            // Like the device's alarm manager, every look at the alerts brings the next days up to date.
            synchronized (mLock) {
                if (mWriteDepth == 0) {
                    scheduleAlarms();
                    flushNotifications();
                }
            }
        }

        if (isIdUri(match)) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = prependArgs(new String[] { uri.getLastPathSegment() }, selectionArgs);
        }

        Cursor cursor = getDatabase().query(view, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    private static String[] prependArgs(String[] first, String[] rest) {
        if (rest == null || rest.length == 0) {
            return first;
        }
        String[] args = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, args, first.length, rest.length);
        return args;
    }

    private static boolean isIdUri(int match) {
        return match == CALENDARS_ID || match == EVENTS_ID || match == REMINDERS_ID || match == ATTENDEES_ID
                || match == CALENDAR_ALERTS_ID || match == EXTENDED_PROPERTIES_ID;
    }

    private SQLiteDatabase getDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    // ---------------------------------------------------------------------------------------------
    // Writes: every entry point runs in one transaction; notifications and alarm scheduling follow
    // once the outermost one (e.g. a whole applyBatch) has ended.

    private interface Write<T> {
        T run(SQLiteDatabase db);
    }

    private <T> T write(Write<T> write) {
        synchronized (mLock) {
            SQLiteDatabase db = beginWrite();
            try {
                T result = write.run(db);
                db.setTransactionSuccessful();
                return result;
            } finally {
                endWrite(db);
            }
        }
    }

    private SQLiteDatabase beginWrite() {
        SQLiteDatabase db = getDatabase();
        mWriteDepth++;
        db.beginTransaction();
        return db;
    }

    private void endWrite(SQLiteDatabase db) {
        db.endTransaction();
        mWriteDepth--;
        if (mWriteDepth == 0) {
            if (mPendingAlarmSchedule) {
                mPendingAlarmSchedule = false;
                scheduleAlarms();
            }
            flushNotifications();
        }
    }

    private void flushNotifications() {
        List<Uri> uris = new ArrayList<>(mPendingNotifications);
        mPendingNotifications.clear();
        if (!uris.isEmpty()) {
            uris.add(CalendarContract.CONTENT_URI);
        }
        for (Uri uri : uris) {
            // syncToNetwork is always false in this stub, so no change here requests a sync. The
            // device's calendar provider requests one when the change was not made by a sync
            // adapter.
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        synchronized (mLock) {
            SQLiteDatabase db = beginWrite();
            try {
                ContentProviderResult[] results = super.applyBatch(operations);
                db.setTransactionSuccessful();
                return results;
            } finally {
                endWrite(db);
            }
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return write(db -> super.bulkInsert(uri, values));
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        return write(db -> insertInTransaction(db, uri, initialValues == null ? new ContentValues() : new ContentValues(initialValues)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return write(db -> updateInTransaction(db, uri, new ContentValues(values), selection, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return write(db -> deleteInTransaction(db, uri, selection, selectionArgs));
    }

    private static boolean isSyncAdapter(Uri uri) {
        String value = uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    private void checkColumns(String table, ContentValues values) {
        for (String column : values.keySet()) {
            if (!mColumns.get(table).contains(column)) {
                throw new IllegalArgumentException("Invalid column " + column + " for " + table);
            }
        }
    }

    private Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        long id;
        switch (match) {
            case CALENDARS:
                checkColumns("Calendars", values);
                fillColorFromKey(db, values, Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_COLOR, Colors.TYPE_CALENDAR,
                        values.getAsString(Calendars.ACCOUNT_NAME), values.getAsString(Calendars.ACCOUNT_TYPE));
                id = db.insertOrThrow("Calendars", null, values);
                changed(Calendars.CONTENT_URI, false);
                return ContentUris.withAppendedId(Calendars.CONTENT_URI, id);
            case EVENTS:
                checkColumns("Events", values);
                // This stub checks only DTSTART and CALENDAR_ID. The device's calendar provider
                // also rejects an app's event insert that has no eventTimezone, or that has
                // neither DTEND nor DURATION, so such events are stored here without complaint.
                if (values.getAsLong(Events.DTSTART) == null) {
                    throw new IllegalArgumentException("DTSTART cannot be empty.");
                }
                if (values.getAsLong(Events.CALENDAR_ID) == null) {
                    throw new IllegalArgumentException("CALENDAR_ID cannot be empty.");
                }
                if (!syncAdapter) {
                    values.put(Events.DIRTY, 1);
                }
                fillEventColor(db, values, values.getAsLong(Events.CALENDAR_ID));
                id = db.insertOrThrow("Events", null, values);
                eventChanged(db, id);
                return ContentUris.withAppendedId(Events.CONTENT_URI, id);
            case REMINDERS:
            case ATTENDEES:
            case EXTENDED_PROPERTIES: {
                String table = tableOf(match);
                checkColumns(table, values);
                Long eventId = values.getAsLong("event_id");
                if (eventId == null) {
                    throw new IllegalArgumentException("event_id cannot be empty.");
                }
                id = db.insertOrThrow(table, null, values);
                eventDetailsChanged(db, match, Arrays.asList(eventId), syncAdapter);
                changed(baseUri(match), true);
                return ContentUris.withAppendedId(baseUri(match), id);
            }
            case CALENDAR_ALERTS:
                checkColumns("CalendarAlerts", values);
                id = db.insertOrThrow("CalendarAlerts", null, values);
                changed(CalendarAlerts.CONTENT_URI, true);
                return ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, id);
            // Any caller may insert colours in this stub, and the account is taken from the
            // values. The device's calendar provider allows colour writes only from a sync
            // adapter.
            case COLORS:
                checkColumns("Colors", values);
                id = db.insertOrThrow("Colors", null, values);
                changed(Colors.CONTENT_URI, false);
                return ContentUris.withAppendedId(Colors.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String table = tableOf(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        checkColumns(table, values);
        List<Long> ids = selectIds(db, uri, match, selection, selectionArgs);
        if (ids.isEmpty()) {
            return 0;
        }

        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                for (long id : ids) {
                    ContentValues calendarValues = new ContentValues(values);
                    String[] account = getAccount(db, "SELECT account_name, account_type FROM Calendars WHERE _id=?", id);
                    fillColorFromKey(db, calendarValues, Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_COLOR,
                            Colors.TYPE_CALENDAR, account[0], account[1]);
                    db.update("Calendars", calendarValues, "_id=?", new String[] { Long.toString(id) });
                }
                changed(Calendars.CONTENT_URI, true);
                changed(Events.CONTENT_URI, false);
                return ids.size();
            case EVENTS:
            case EVENTS_ID:
                for (long id : ids) {
                    ContentValues eventValues = new ContentValues(values);
                    if (!syncAdapter) {
                        eventValues.put(Events.DIRTY, 1);
                    }
                    List<Long> calendarIds = selectLongs(db, "SELECT calendar_id FROM Events WHERE _id=?", id);
                    fillEventColor(db, eventValues, eventValues.containsKey(Events.CALENDAR_ID)
                            ? eventValues.getAsLong(Events.CALENDAR_ID) : calendarIds.isEmpty() ? null : calendarIds.get(0));
                    db.update("Events", eventValues, "_id=?", new String[] { Long.toString(id) });
                    eventChanged(db, id);
                }
                return ids.size();
            case REMINDERS:
            case REMINDERS_ID:
            case ATTENDEES:
            case ATTENDEES_ID:
            case EXTENDED_PROPERTIES:
            case EXTENDED_PROPERTIES_ID: {
                List<Long> eventIds = eventIdsOf(db, table, ids);
                for (long id : ids) {
                    db.update(table, values, "_id=?", new String[] { Long.toString(id) });
                }
                eventIds.addAll(eventIdsOf(db, table, ids));
                eventDetailsChanged(db, match, eventIds, syncAdapter);
                changed(baseUri(match), true);
                return ids.size();
            }
            default:
                for (long id : ids) {
                    db.update(table, values, "_id=?", new String[] { Long.toString(id) });
                }
                changed(baseUri(match), match == CALENDAR_ALERTS || match == CALENDAR_ALERTS_ID);
                return ids.size();
        }
    }

    private int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String table = tableOf(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        List<Long> ids = selectIds(db, uri, match, selection, selectionArgs);
        if (ids.isEmpty()) {
            return 0;
        }

        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                for (long id : ids) {
                    for (long eventId : selectLongs(db, "SELECT _id FROM Events WHERE calendar_id=?", id)) {
                        deleteEventRow(db, eventId);
                    }
                    db.delete("Calendars", "_id=?", new String[] { Long.toString(id) });
                }
                changed(Calendars.CONTENT_URI, true);
                changed(Events.CONTENT_URI, false);
                resetInstances();
                return ids.size();
            case EVENTS:
            case EVENTS_ID:
                for (long id : ids) {
                    String[] account = getAccount(db, "SELECT account_name, account_type FROM view_events WHERE _id=?", id);
                    List<Long> rows = selectLongs(db, "SELECT _id FROM Events WHERE original_id=?", id);
                    rows.add(0, id);
                    for (long row : rows) {
                        if (syncAdapter || CalendarContract.ACCOUNT_TYPE_LOCAL.equals(account[1])) {
                            deleteEventRow(db, row);
                        } else {
                            // Left for the sync adapter: marked deleted and dirty, as the device does.
                            ContentValues deleted = new ContentValues();
                            deleted.put(Events.DELETED, 1);
                            deleted.put(Events.DIRTY, 1);
                            db.update("Events", deleted, "_id=?", new String[] { Long.toString(row) });
                            db.delete("CalendarAlerts", "event_id=?", new String[] { Long.toString(row) });
                        }
                    }
                }
                changed(Events.CONTENT_URI, true);
                resetInstances();
                return ids.size();
            case REMINDERS:
            case REMINDERS_ID:
            case ATTENDEES:
            case ATTENDEES_ID:
            case EXTENDED_PROPERTIES:
            case EXTENDED_PROPERTIES_ID: {
                List<Long> eventIds = eventIdsOf(db, table, ids);
                for (long id : ids) {
                    db.delete(table, "_id=?", new String[] { Long.toString(id) });
                }
                eventDetailsChanged(db, match, eventIds, syncAdapter);
                changed(baseUri(match), true);
                return ids.size();
            }
            default:
                for (long id : ids) {
                    db.delete(table, "_id=?", new String[] { Long.toString(id) });
                }
                changed(baseUri(match), match == CALENDAR_ALERTS || match == CALENDAR_ALERTS_ID);
                return ids.size();
        }
    }

    /**
     * Ids of the rows the URI and selection name; the selection may use the joined columns.
     */
    private List<Long> selectIds(SQLiteDatabase db, Uri uri, int match, String selection, String[] selectionArgs) {
        String view = tableOf(match);
        if (match == CALENDARS || match == CALENDARS_ID) {
            view = "view_calendars";
        } else if (match == EVENTS || match == EVENTS_ID) {
            view = "view_events";
        }
        if (isIdUri(match)) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = prependArgs(new String[] { uri.getLastPathSegment() }, selectionArgs);
        }
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(view, new String[] { "_id" }, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    private static String tableOf(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                return "Calendars";
            case EVENTS:
            case EVENTS_ID:
                return "Events";
            case REMINDERS:
            case REMINDERS_ID:
                return "Reminders";
            case ATTENDEES:
            case ATTENDEES_ID:
                return "Attendees";
            case CALENDAR_ALERTS:
            case CALENDAR_ALERTS_ID:
                return "CalendarAlerts";
            case EXTENDED_PROPERTIES:
            case EXTENDED_PROPERTIES_ID:
                return "ExtendedProperties";
            case COLORS:
                return "Colors";
            default:
                return null;
        }
    }

    private static Uri baseUri(int match) {
        switch (match) {
            case REMINDERS:
            case REMINDERS_ID:
                return Reminders.CONTENT_URI;
            case ATTENDEES:
            case ATTENDEES_ID:
                return Attendees.CONTENT_URI;
            case CALENDAR_ALERTS:
            case CALENDAR_ALERTS_ID:
                return CalendarAlerts.CONTENT_URI;
            case EXTENDED_PROPERTIES:
            case EXTENDED_PROPERTIES_ID:
                return ExtendedProperties.CONTENT_URI;
            default:
                return Colors.CONTENT_URI;
        }
    }

    private void changed(Uri uri, boolean rescheduleAlarms) {
        mPendingNotifications.add(uri);
        if (rescheduleAlarms) {
            mPendingAlarmSchedule = true;
        }
    }

    private void deleteEventRow(SQLiteDatabase db, long id) {
        String[] args = { Long.toString(id) };
        db.delete("Reminders", "event_id=?", args);
        db.delete("Attendees", "event_id=?", args);
        db.delete("ExtendedProperties", "event_id=?", args);
        db.delete("CalendarAlerts", "event_id=?", args);
        db.delete("Events", "_id=?", args);
    }

    private static List<Long> selectLongs(SQLiteDatabase db, String sql, long arg) {
        List<Long> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(arg) })) {
            while (cursor.moveToNext()) {
                values.add(cursor.getLong(0));
            }
        }
        return values;
    }

    private static String[] getAccount(SQLiteDatabase db, String sql, long id) {
        try (Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(id) })) {
            if (cursor.moveToFirst()) {
                return new String[] { cursor.getString(0), cursor.getString(1) };
            }
        }
        return new String[2];
    }

    private static List<Long> eventIdsOf(SQLiteDatabase db, String table, List<Long> ids) {
        List<Long> eventIds = new ArrayList<>();
        for (long id : ids) {
            eventIds.addAll(selectLongs(db, "SELECT event_id FROM " + table + " WHERE _id=?", id));
        }
        return eventIds;
    }

    /**
     * After a change of reminders, attendees or extended properties: the event's hasAlarm follows
     * its reminders, its selfAttendeeStatus follows the attendee row of the calendar's owner, and a
     * change by the app (not a sync adapter) marks the event dirty.
     */
    private void eventDetailsChanged(SQLiteDatabase db, int match, List<Long> eventIds, boolean syncAdapter) {
        for (long eventId : new LinkedHashSet<>(eventIds)) {
            String[] args = { Long.toString(eventId) };
            if (match == REMINDERS || match == REMINDERS_ID) {
                db.execSQL("UPDATE Events SET hasAlarm = EXISTS (SELECT 1 FROM Reminders WHERE event_id=?) WHERE _id=?",
                        new Object[] { eventId, eventId });
            } else if (match == ATTENDEES || match == ATTENDEES_ID) {
                db.execSQL("UPDATE Events SET selfAttendeeStatus = (SELECT Attendees.attendeeStatus FROM Attendees, Calendars"
                        + " WHERE Attendees.event_id = Events._id AND Calendars._id = Events.calendar_id"
                        + " AND Attendees.attendeeEmail = Calendars.ownerAccount COLLATE NOCASE ORDER BY Attendees._id DESC LIMIT 1)"
                        + " WHERE _id=? AND EXISTS (SELECT 1 FROM Attendees, Calendars WHERE Attendees.event_id = Events._id"
                        + " AND Calendars._id = Events.calendar_id AND Attendees.attendeeEmail = Calendars.ownerAccount COLLATE NOCASE)",
                        args);
            }
            if (!syncAdapter) {
                db.execSQL("UPDATE Events SET dirty = 1 WHERE _id=?", args);
            }
        }
        changed(Events.CONTENT_URI, false);
    }

    /**
     * After an event insert or update: links an exception to its series (original_id from
     * original_sync_id and back), stores lastDate and drops the expanded instances.
     */
    private void eventChanged(SQLiteDatabase db, long id) {
        String[] args = { Long.toString(id) };
        db.execSQL("UPDATE Events SET original_id = (SELECT master._id FROM Events AS master"
                + " WHERE master._sync_id = Events.original_sync_id AND master.calendar_id = Events.calendar_id)"
                + " WHERE _id=? AND original_id IS NULL AND original_sync_id IS NOT NULL", args);
        db.execSQL("UPDATE Events SET original_sync_id = (SELECT master._sync_id FROM Events AS master"
                + " WHERE master._id = Events.original_id) WHERE _id=? AND original_id IS NOT NULL AND original_sync_id IS NULL", args);

        try (Cursor cursor = db.rawQuery("SELECT dtstart, dtend, duration, eventTimezone, allDay, rrule, rdate, exrule, exdate"
                + " FROM Events WHERE _id=?", args)) {
            if (cursor.moveToFirst()) {
                ContentValues lastDate = new ContentValues();
                Long last = getLastDate(cursor);
                if (last == null) {
                    lastDate.putNull(Events.LAST_DATE);
                } else {
                    lastDate.put(Events.LAST_DATE, last);
                }
                db.update("Events", lastDate, "_id=?", args);
            }
        }
        changed(Events.CONTENT_URI, true);
        resetInstances();
    }

    /**
     * End of the last instance, null for a series without end or a rule that cannot be read.
     */
    private static Long getLastDate(Cursor cursor) {
        if (cursor.isNull(0)) {
            return null;
        }
        long dtstart = cursor.getLong(0);
        long duration = getDuration(cursor.isNull(1) ? null : cursor.getLong(1), cursor.getString(2), dtstart);
        if (!isRecurring(cursor.getString(5), cursor.getString(6))) {
            return dtstart + duration;
        }
        try {
            long last = new RecurrenceProcessor().getLastOccurence(getStartTime(dtstart, cursor.getString(3), cursor.getInt(4) == 1),
                    new RecurrenceSet(cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8)));
            return last == -1 ? null : last + duration;
        } catch (DateException | RuntimeException e) {
            Log.w(TAG, "cannot expand event", e);
            return null;
        }
    }

    private static boolean isRecurring(String rrule, String rdate) {
        return (rrule != null && rrule.trim().length() > 0) || (rdate != null && rdate.trim().length() > 0);
    }

    /**
     * DTEND - DTSTART when DTEND is set, else the RFC 5545 DURATION ("P1D", "PT1H", "P3600S"), else 0.
     */
    private static long getDuration(Long dtend, String duration, long dtstart) {
        if (dtend != null) {
            return Math.max(0, dtend - dtstart);
        }
        if (duration == null) {
            return 0;
        }
        Matcher matcher = DURATION.matcher(duration.trim());
        if (!matcher.matches()) {
            return 0;
        }
        long seconds = 0;
        long[] factors = { 7 * 86400, 86400, 3600, 60, 1 };
        for (int i = 0; i < factors.length; i++) {
            if (matcher.group(i + 2) != null) {
                seconds += Long.parseLong(matcher.group(i + 2)) * factors[i];
            }
        }
        return "-".equals(matcher.group(1)) ? 0 : seconds * 1000;
    }

    private static Time getStartTime(long dtstart, String timeZone, boolean allDay) {
        String zone = allDay ? Time.TIMEZONE_UTC : (timeZone != null ? timeZone : TimeZone.getDefault().getID());
        ZonedDateTime start = Instant.ofEpochMilli(dtstart).atZone(allDay ? ZoneOffset.UTC : TimeZone.getTimeZone(zone).toZoneId());
        Time time = new Time(zone);
        time.year = start.getYear();
        time.month = start.getMonthValue() - 1;
        time.monthDay = start.getDayOfMonth();
        time.hour = start.getHour();
        time.minute = start.getMinute();
        time.second = start.getSecond();
        time.allDay = allDay;
        return time;
    }

    /**
     * Sets the colour from the Colors table when a colour key is written and the account has it.
     */
    private static void fillColorFromKey(SQLiteDatabase db, ContentValues values, String keyColumn, String colorColumn,
                                         int colorType, String accountName, String accountType) {
        String key = values.getAsString(keyColumn);
        if (key == null || accountName == null || accountType == null) {
            return;
        }
        try (Cursor cursor = db.rawQuery("SELECT color FROM Colors WHERE account_name=? AND account_type=? AND color_type=?"
                + " AND color_index=?", new String[] { accountName, accountType, Integer.toString(colorType), key })) {
            // A colour key that has no Colors row for the account is kept without setting a colour
            // in this stub, unlike the device's calendar provider, which throws
            // IllegalArgumentException for a key that does not exist for the account.
            if (cursor.moveToFirst()) {
                values.put(colorColumn, cursor.getInt(0));
            }
        }
    }

    private static void fillEventColor(SQLiteDatabase db, ContentValues values, Long calendarId) {
        if (values.getAsString(Events.EVENT_COLOR_KEY) == null || calendarId == null) {
            return;
        }
        String[] account = getAccount(db, "SELECT account_name, account_type FROM Calendars WHERE _id=?", calendarId);
        fillColorFromKey(db, values, Events.EVENT_COLOR_KEY, Events.EVENT_COLOR, Colors.TYPE_EVENT, account[0], account[1]);
    }

    // ---------------------------------------------------------------------------------------------
    // Instances

    private void resetInstances() {
        mInstancesMin = Long.MAX_VALUE;
        mInstancesMax = Long.MIN_VALUE;
    }

    /**
     * Makes the Instances table hold every instance overlapping [begin, end], expanding only the
     * part not held yet. Any event change empties it.
     */
    private void ensureInstances(long begin, long end) {
        synchronized (mLock) {
            String timeZone = TimeZone.getDefault().getID();
            if (!timeZone.equals(mInstancesTimeZone)) {
                mInstancesTimeZone = timeZone;
                resetInstances();
            }
            if (mInstancesMin <= begin && end <= mInstancesMax) {
                return;
            }
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                if (mInstancesMin > mInstancesMax) {
                    db.delete("Instances", null, null);
                    expandInstances(db, begin, end);
                    mInstancesMin = begin;
                    mInstancesMax = end;
                } else {
                    if (begin < mInstancesMin) {
                        expandInstances(db, begin, mInstancesMin);
                        mInstancesMin = begin;
                    }
                    if (end > mInstancesMax) {
                        expandInstances(db, mInstancesMax, end);
                        mInstancesMax = end;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Adds the instances overlapping [begin, end]: single events by DTSTART/DTEND, series by
     * RRULE/RDATE minus EXDATE/EXRULE and minus the instances that exception rows replace.
     * Cancelled exceptions and deleted events get none.
     */
    private void expandInstances(SQLiteDatabase db, long begin, long end) {
        Map<Long, Set<Long>> replaced = new HashMap<>();
        try (Cursor cursor = db.rawQuery("SELECT original_id, originalInstanceTime FROM Events WHERE original_id IS NOT NULL"
                + " AND originalInstanceTime IS NOT NULL AND deleted = 0", null)) {
            while (cursor.moveToNext()) {
                Set<Long> times = replaced.get(cursor.getLong(0));
                if (times == null) {
                    times = new HashSet<>();
                    replaced.put(cursor.getLong(0), times);
                }
                times.add(cursor.getLong(1));
            }
        }

        RecurrenceProcessor processor = new RecurrenceProcessor();
        try (Cursor cursor = db.rawQuery("SELECT _id, dtstart, dtend, duration, eventTimezone, allDay, rrule, rdate, exrule,"
                + " exdate, original_id, originalInstanceTime, eventStatus FROM Events WHERE deleted = 0 AND dtstart IS NOT NULL"
                + " AND dtstart <= ? AND (lastDate IS NULL OR lastDate >= ?)", new String[] { Long.toString(end), Long.toString(begin) })) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long dtstart = cursor.getLong(1);
                boolean allDay = cursor.getInt(5) == 1;
                boolean exception = !cursor.isNull(10) && !cursor.isNull(11);
                if (exception && !cursor.isNull(12) && cursor.getInt(12) == Events.STATUS_CANCELED) {
                    continue;
                }
                long duration = getDuration(cursor.isNull(2) ? null : cursor.getLong(2), cursor.getString(3), dtstart);

                if (!isRecurring(cursor.getString(6), cursor.getString(7))) {
                    addInstance(db, id, dtstart, dtstart + duration, allDay, begin, end);
                    continue;
                }
                try {
                    long[] starts = processor.expand(getStartTime(dtstart, cursor.getString(4), allDay),
                            new RecurrenceSet(cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9)),
                            begin - duration, end + 1);
                    Set<Long> replacedTimes = replaced.get(id);
                    for (long start : starts) {
                        if (replacedTimes == null || !replacedTimes.contains(start)) {
                            addInstance(db, id, start, start + duration, allDay, begin, end);
                        }
                    }
                } catch (DateException | RuntimeException e) {
                    Log.w(TAG, "cannot expand event " + id, e);
                }
            }
        }
    }

    /**
     * Days and minutes are local for timed events and UTC for all-day events; an all-day end is
     * the next midnight, so its last day is the day before.
     */
    private static void addInstance(SQLiteDatabase db, long eventId, long begin, long end, boolean allDay, long rangeBegin, long rangeEnd) {
        if (begin > rangeEnd || (end < rangeBegin && begin < rangeBegin)) {
            return;
        }
        ZoneId zone = allDay ? ZoneOffset.UTC : TimeZone.getDefault().toZoneId();
        ZonedDateTime start = Instant.ofEpochMilli(begin).atZone(zone);
        ZonedDateTime finish = Instant.ofEpochMilli(end).atZone(zone);
        ZonedDateTime lastDay = allDay && end > begin ? Instant.ofEpochMilli(end - 1).atZone(zone) : finish;

        ContentValues values = new ContentValues();
        values.put(Instances.EVENT_ID, eventId);
        values.put(Instances.BEGIN, begin);
        values.put(Instances.END, end);
        values.put(Instances.START_DAY, start.toLocalDate().toEpochDay() + EPOCH_JULIAN_DAY);
        values.put(Instances.END_DAY, lastDay.toLocalDate().toEpochDay() + EPOCH_JULIAN_DAY);
        values.put(Instances.START_MINUTE, start.getHour() * 60 + start.getMinute());
        values.put(Instances.END_MINUTE, finish.getHour() * 60 + finish.getMinute());
        db.insertWithOnConflict("Instances", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // ---------------------------------------------------------------------------------------------
    // Reminders at the device

    /**
     * Keeps a SCHEDULED CalendarAlerts row for each alert reminder of a visible instance whose
     * alarm falls in the next days (or has passed while the instance has not begun yet), drops
     * such rows that no longer match a reminder (snoozed rows stay), and sets one alarm for the
     * earliest one that broadcasts android.intent.action.EVENT_REMINDER with data
     * content://com.android.calendar/<alarmTime>. All-day alarms count from local midnight.
     */
    private void scheduleAlarms() {
        SQLiteDatabase db = getDatabase();
        long now = System.currentTimeMillis();
        long windowEnd = now + ALERT_WINDOW;
        long maxMinutes = 0;
        try (Cursor cursor = db.rawQuery("SELECT MAX(minutes) FROM Reminders", null)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                maxMinutes = Math.min(cursor.getLong(0), 60L * 24 * 60);
            }
        }
        ensureInstances(now - DAY, windowEnd + maxMinutes * 60000 + DAY);

        Map<String, ContentValues> wanted = new HashMap<>();
        try (Cursor cursor = db.rawQuery("SELECT Instances.event_id, Instances.begin, Instances.end, view_events.allDay,"
                + " Reminders.minutes FROM Instances JOIN view_events ON view_events._id = Instances.event_id"
                + " JOIN Reminders ON Reminders.event_id = Instances.event_id WHERE view_events.visible = 1"
                + " AND Reminders.method IN (?, ?, ?) AND Reminders.minutes >= 0 AND Instances.end >= ?",
                new String[] { Integer.toString(Reminders.METHOD_DEFAULT), Integer.toString(Reminders.METHOD_ALERT),
                        Integer.toString(Reminders.METHOD_ALARM), Long.toString(now) })) {
            while (cursor.moveToNext()) {
                long begin = cursor.getLong(1);
                long alarmTime = getAlarmTime(begin, cursor.getInt(3) == 1, cursor.getInt(4));
                if (alarmTime <= windowEnd && (alarmTime >= now || localBegin(begin, cursor.getInt(3) == 1) > now)) {
                    ContentValues values = new ContentValues();
                    values.put(CalendarAlerts.EVENT_ID, cursor.getLong(0));
                    values.put(CalendarAlerts.BEGIN, begin);
                    values.put(CalendarAlerts.END, cursor.getLong(2));
                    values.put(CalendarAlerts.ALARM_TIME, alarmTime);
                    values.put(CalendarAlerts.MINUTES, cursor.getInt(4));
                    wanted.put(cursor.getLong(0) + "/" + begin + "/" + alarmTime, values);
                }
            }
        }

        boolean changed = false;
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("SELECT CalendarAlerts._id, CalendarAlerts.event_id, CalendarAlerts.begin,"
                + " CalendarAlerts.alarmTime, CalendarAlerts.state, CalendarAlerts.minutes, Events.allDay FROM CalendarAlerts"
                + " LEFT JOIN Events ON Events._id = CalendarAlerts.event_id", null)) {
            while (cursor.moveToNext()) {
                String key = cursor.getLong(1) + "/" + cursor.getLong(2) + "/" + cursor.getLong(3);
                existing.add(key);
                boolean fromReminder = !cursor.isNull(5) && !cursor.isNull(6)
                        && cursor.getLong(3) == getAlarmTime(cursor.getLong(2), cursor.getInt(6) == 1, cursor.getInt(5));
                if (cursor.getInt(4) == CalendarAlerts.STATE_SCHEDULED && cursor.getLong(3) > now
                        && (cursor.isNull(6) || fromReminder) && !wanted.containsKey(key)) {
                    db.delete("CalendarAlerts", "_id=?", new String[] { Long.toString(cursor.getLong(0)) });
                    changed = true;
                }
            }
        }

        long nextAlarm = Long.MAX_VALUE;
        for (Map.Entry<String, ContentValues> entry : wanted.entrySet()) {
            if (!existing.contains(entry.getKey())) {
                ContentValues values = entry.getValue();
                values.put(CalendarAlerts.CREATION_TIME, now);
                values.put(CalendarAlerts.RECEIVED_TIME, 0);
                values.put(CalendarAlerts.NOTIFY_TIME, 0);
                values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
                db.insertWithOnConflict("CalendarAlerts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                nextAlarm = Math.min(nextAlarm, Math.max(now, values.getAsLong(CalendarAlerts.ALARM_TIME)));
                changed = true;
            }
        }
        if (changed) {
            mPendingNotifications.add(CalendarAlerts.CONTENT_URI);
        }

        try (Cursor cursor = db.rawQuery("SELECT MIN(alarmTime) FROM CalendarAlerts WHERE state=? AND alarmTime>?",
                new String[] { Integer.toString(CalendarAlerts.STATE_SCHEDULED), Long.toString(now) })) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                nextAlarm = Math.min(nextAlarm, cursor.getLong(0));
            }
        }
        setAlarm(nextAlarm);
    }

    private static long localBegin(long begin, boolean allDay) {
        return allDay ? begin - TimeZone.getDefault().getOffset(begin) : begin;
    }

    private static long getAlarmTime(long begin, boolean allDay, int minutes) {
        return localBegin(begin, allDay) - minutes * 60000L;
    }

    private void setAlarm(long alarmTime) {
        Context context = getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        if (mAlarmIntent != null) {
            alarmManager.cancel(mAlarmIntent);
            mAlarmIntent = null;
        }
        if (alarmTime == Long.MAX_VALUE) {
            return;
        }
        Intent intent = new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                ContentUris.withAppendedId(CalendarContract.CONTENT_URI, alarmTime));
        intent.putExtra(CalendarAlerts.ALARM_TIME, alarmTime);
        // The package restriction means only receivers in the package the stub runs in get the
        // reminder broadcast. On a device, EVENT_REMINDER also reaches calendar apps in other
        // packages.
        intent.setPackage(context.getPackageName());
        mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, mAlarmIntent);
        } catch (SecurityException e) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, mAlarmIntent);
        }
    }
}
