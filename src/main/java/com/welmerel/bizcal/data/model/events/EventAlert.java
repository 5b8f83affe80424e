package com.welmerel.bizcal.data.model.events;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;

/**
 * Alert row of the calendar provider (CalendarAlerts). The event is read from the same row, which
 * carries the event and calendar columns next to the alert columns.
 */
public class EventAlert extends BaseAlert {

    /**
     * The instance columns in ItemLoaderHelper order, so Event.fromCursor can read the row, then
     * the alert columns. Index 6 (_id) is the alert id here.
     */
    private static final String[] ALERT_PROJECTION = new String[ItemLoaderHelper.INSTANCE_PROJECTION.length + 3];
    private static final int INDEX_STATE = ItemLoaderHelper.INSTANCE_PROJECTION.length;
    private static final int INDEX_ALARM_TIME = INDEX_STATE + 1;
    private static final int INDEX_MINUTES = INDEX_STATE + 2;
    static {
        System.arraycopy(ItemLoaderHelper.INSTANCE_PROJECTION, 0, ALERT_PROJECTION, 0, ItemLoaderHelper.INSTANCE_PROJECTION.length);
        ALERT_PROJECTION[INDEX_STATE] = CalendarAlerts.STATE;
        ALERT_PROJECTION[INDEX_ALARM_TIME] = CalendarAlerts.ALARM_TIME;
        ALERT_PROJECTION[INDEX_MINUTES] = CalendarAlerts.MINUTES;
    }

    private int minutes;

    protected EventAlert fromCursor(Cursor cursor, Context context) {
        Event item = new Event().fromCursor(cursor, context);
        alertItem = item;
        alertId = item.getId();
        alertState = cursor.getInt(INDEX_STATE);
        alarmTime = cursor.getLong(INDEX_ALARM_TIME);
        minutes = cursor.getInt(INDEX_MINUTES);
        customRingtoneUri = item.getCollectionRingtoneUri();
        // Calendars keep their channel version in the preferences, under the channel base id.
        customNotificationChannelVersion = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).getInt(item.getCustomNotificationChannelBaseId(), 0);
        return this;
    }

    /**
     * Writes the given values into this alert's row.
     */
    @Override
    public void update(ContentValues values, Context context) {
        try {
            context.getContentResolver().update(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, Long.parseLong(alertId)), values, null, null);
        } catch (SecurityException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Schedules a new alert for the same instance at the snooze time; this one is dismissed by the
     * caller.
     */
    @Override
    public void snoozeAlert(long snoozeAlarmTime, Context context) {
        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.EVENT_ID, getItemId());
        values.put(CalendarAlerts.BEGIN, getBegin());
        values.put(CalendarAlerts.END, getEnd());
        values.put(CalendarAlerts.ALARM_TIME, snoozeAlarmTime);
        values.put(CalendarAlerts.CREATION_TIME, System.currentTimeMillis());
        values.put(CalendarAlerts.RECEIVED_TIME, 0);
        values.put(CalendarAlerts.NOTIFY_TIME, 0);
        values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
        values.put(CalendarAlerts.MINUTES, minutes);
        try {
            context.getContentResolver().insert(CalendarAlerts.CONTENT_URI, values);
        } catch (SecurityException e) {
            LogUtil.logException(e);
        }
    }

    public boolean getDeclined() {
        return ((Event) alertItem).getSelfAttendeeStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
    }

    /**
     * Scheduled, fired and dismissed alerts of the last three days up to now. Dismissed ones are
     * returned so shown notifications of alerts dismissed elsewhere can be removed. Returns null,
     * not an empty list, when nothing matches or the query fails.
     */
    public static ArrayList<EventAlert> getActiveEventAlerts(Context context) {
        long currentTime = System.currentTimeMillis();
        String selection = "(" + CalendarAlerts.STATE + "=? OR " + CalendarAlerts.STATE + "=? OR " + CalendarAlerts.STATE + "=?) AND "
                + CalendarAlerts.ALARM_TIME + "<=? AND " + CalendarAlerts.ALARM_TIME + ">=?";
        String[] selectionArgs = new String[] {
                Integer.toString(CalendarAlerts.STATE_SCHEDULED),
                Integer.toString(CalendarAlerts.STATE_FIRED),
                Integer.toString(CalendarAlerts.STATE_DISMISSED),
                Long.toString(currentTime + 1000),
                Long.toString(currentTime - 3 * 24 * 60 * 60 * 1000L)
        };
        return query(context, selection, selectionArgs, CalendarAlerts.BEGIN + " DESC, " + CalendarAlerts.END + " DESC");
    }

    /**
     * All scheduled alerts, earliest alarm first.
     */
    public static ArrayList<EventAlert> getScheduledEventAlerts(Context context) {
        return query(context, CalendarAlerts.STATE + "=?", new String[] {Integer.toString(CalendarAlerts.STATE_SCHEDULED)},
                CalendarAlerts.ALARM_TIME + " ASC");
    }

    /**
     * The scheduled alerts of one event at one alarm time.
     */
    public static ArrayList<EventAlert> getScheduledEventAlerts(Context context, String eventId, long alarmTime) {
        String selection = CalendarAlerts.STATE + "=? AND " + CalendarAlerts.EVENT_ID + "=? AND " + CalendarAlerts.ALARM_TIME + "=?";
        String[] selectionArgs = new String[] {Integer.toString(CalendarAlerts.STATE_SCHEDULED), eventId, Long.toString(alarmTime)};
        return query(context, selection, selectionArgs, CalendarAlerts.ALARM_TIME + " ASC");
    }

    private static ArrayList<EventAlert> query(Context context, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI, ALERT_PROJECTION, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (cursor != null && cursor.getCount() != 0) {
            ArrayList<EventAlert> alerts = new ArrayList<>();

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                alerts.add(new EventAlert().fromCursor(cursor, context));
            }
            cursor.close();
            return alerts;
        } else {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    /**
     * Returns Long.MAX_VALUE when no scheduled alarm falls in the next 28 days.
     */
    public static long getNextEventAlertTime(Context context) {
        long alarmTime = Long.MAX_VALUE;
        long currentTime = System.currentTimeMillis();
        long fourWeeksLater = currentTime + 1000L * 60 * 60 * 24 * 28;

        String selection = CalendarAlerts.STATE + "=? AND " + CalendarAlerts.ALARM_TIME + ">=? AND " + CalendarAlerts.ALARM_TIME + "<=?";
        String[] selectionArgs = new String[] {Integer.toString(CalendarAlerts.STATE_SCHEDULED), Long.toString(currentTime), Long.toString(fourWeeksLater)};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI, new String[] {CalendarAlerts.ALARM_TIME},
                    selection, selectionArgs, CalendarAlerts.ALARM_TIME + " ASC");
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            alarmTime = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return Math.max(System.currentTimeMillis(), alarmTime);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(minutes);
    }

    private EventAlert() {
    }

    private EventAlert(Parcel in) {
        super.baseAlert(in);
        minutes = in.readInt();
    }

    public static final Parcelable.Creator<EventAlert> CREATOR = new Parcelable.Creator<EventAlert>() {
        @Override
        public EventAlert createFromParcel(Parcel source) {
            return new EventAlert(source);
        }

        @Override
        public EventAlert[] newArray(int size) {
            return new EventAlert[size];
        }
    };
}
