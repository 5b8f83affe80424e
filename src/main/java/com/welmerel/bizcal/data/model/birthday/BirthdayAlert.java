/*
 * Wraps one birthday reminder row as a BaseAlert that can be snoozed, updated and passed in a
 * Parcel. fromCursor builds both a Birthday and a BirthdayReminder from the same reminders row.
 * Every state change is forwarded to that reminder and written back through its save. The two
 * static queries read the reminders table directly: one lists alarms that fired in the last three
 * days, the other finds the next pending alarm to schedule.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.welmerel.bc2contract.TasksContract.BirthdayReminders;
import com.welmerel.bc2contract.TasksContract.BirthdayReminders.Columns;
import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;

public class BirthdayAlert extends BaseAlert {
    /**
     * The reminder row behind this alert; snooze, update and setAlertState act on it rather than
     * on the birthday.
     */
    private BirthdayReminder birthdayReminder;

    @Override
    public boolean hasCustomNotificationChannel(Context context) {
        return false;
    }

    /**
     * The cursor must hold the full reminders column layout, because Birthday reads columns by
     * name but BirthdayReminder and the channel version below read by fixed index.
     */
    protected BirthdayAlert fromCursor(Cursor cursor, Context context) {
        BaseItem item = new Birthday().fromCursor(cursor, context);
        if (item == null) return null;
        alertItem = item;
        birthdayReminder = new BirthdayReminder().fromCursor(cursor);
        alertId = birthdayReminder.getReminderId();
        alarmTime = birthdayReminder.getAlarmTime();
        alertState = birthdayReminder.getStatus();
        customRingtoneUri = item.getCollectionRingtoneUri();
        // The fixed index holds only because the active-alert query passes a null projection and
        // so gets every column.
        customNotificationChannelVersion = cursor.getInt(Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getIndex());
        return this;
    }

    @Override
    public void snoozeAlert(long snoozeAlarmTime, Context context) {
        // The delay is counted from the current alarm time in whole minutes: snoozing from 09:00
        // to 09:10 gives 600,000 ms, or 10 minutes, while 90 seconds gives 1.5, which rounds to 2.
        int snoozedMinutes = Math.round((snoozeAlarmTime - alarmTime) / 1000.0F / 60.0F);
        // Status 0 is the one the next-alarm query looks for, so the reminder goes back among
        // those waiting to fire.
        birthdayReminder.setStatus(0);
        // Snoozes add up, so snoozing 10 and then 5 minutes adds 15 to any earlier value.
        birthdayReminder.setSnoozedMinutes(birthdayReminder.getSnoozedMinutes() + snoozedMinutes);
        birthdayReminder.save(context);
    }

    @Override
    public void update(ContentValues contentValues, Context context) {
        // The content values are ignored; whatever the reminder holds at this point, such as a
        // status set through setAlertState, is what gets saved.
        birthdayReminder.save(context);
    }

    @Override
    public void setAlertState(int status) {
        this.alertState = status;
        // The status is copied into the reminder but not saved; it is stored only by a later
        // update or snooze.
        birthdayReminder.setStatus(status);
    }

    public static ArrayList<BirthdayAlert> getActiveBirthdayAlerts(Context context) {
        long currentTime = System.currentTimeMillis();

        // Matches reminders of untrashed birthdays in visible types and accounts whose status is 1
        // or 0 and whose alarm falls between three days ago and now.
        String selection = "birthday_trashed=0 AND (reminder_status=? OR reminder_status=?) AND reminder_alarm_time>=? AND reminder_alarm_time<=? AND birthdaytype_visibility=1 AND birthday_account_visibility=1";
        // With the current time T, the window runs from T minus 259,200,000 ms up to T, both ends
        // included.
        String[] selectionArgs = new String[]{Integer.toString(1),
                Integer.toString(0),
                String.valueOf(currentTime - (DateUtils.DAY_IN_MILLIS * 3)),
                String.valueOf(currentTime)};

        Uri.Builder builder = BirthdayReminders.CONTENT_URI.buildUpon();

        Cursor cursor = null;
        try {
            // A null projection returns every column, which the fixed-index reads in fromCursor
            // need; a failing query is logged and leaves cursor null.
            cursor = context.getContentResolver().query(builder.build(),
                    null, selection,
                    selectionArgs, "birthday_month DESC, birthday_day_of_month DESC");
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        // A failed query and an empty result both give null rather than an empty list, so callers
        // must check for null.
        if (cursor != null && cursor.getCount() != 0) {
            ArrayList<BirthdayAlert> alerts = new ArrayList<>();

            // Rewinding to -1 makes the first moveToNext land on the first row whatever position
            // the cursor came back at.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                BirthdayAlert alert = new BirthdayAlert().fromCursor(cursor, context);
                if (alert != null) alerts.add(alert);
            }
            cursor.close();
            return alerts;
        } else {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    /**
     * Returns the earliest pending alarm within the next 28 days, or Long.MAX_VALUE when there is
     * none.
     */
    public static long getNextBirthdayAlertTime(Context context) {
        long alarmTime = Long.MAX_VALUE;
        long currentTimeInMillis = System.currentTimeMillis();

        // 28 days is 2,419,200,000 ms after the current time.
        long fourWeeksLaterMillis = System.currentTimeMillis() + (DateUtils.DAY_IN_MILLIS * 28);

        String[] selectionArgs = {String.valueOf(currentTimeInMillis), String.valueOf(fourWeeksLaterMillis)};
        Uri.Builder builder = BirthdayReminders.CONTENT_URI.buildUpon();

        // Only the alarm time is fetched, so it is read at index 0 below.
        String[] projection = {Columns.REMINDER_ALARM_TIME.getName()};
        String selection = "reminder_status=0 AND birthday_trashed=0 AND reminder_alarm_time>=? AND reminder_alarm_time <=? AND birthdaytype_visibility=1 AND birthday_account_visibility=1";
        String sortOrder = "reminder_alarm_time ASC";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(builder.build(), projection, selection, selectionArgs, sortOrder);
        } catch (Exception ignored) {
        }

        // The ascending sort makes the first row the earliest alarm.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            alarmTime = cursor.getLong(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        // A found alarm is no earlier than the query time, so Math.max only moves it forward when
        // the clock has passed it meanwhile: an alarm at T+5 ms checked at T+10 ms returns T+10
        // ms.
        return Math.max(System.currentTimeMillis(), alarmTime);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The reminder follows the BaseAlert fields, and the Parcel constructor reads it back in
        // the same order.
        dest.writeParcelable(this.birthdayReminder, flags);
    }

    /**
     * Instances are made only through fromCursor or the Parcel creator.
     */
    private BirthdayAlert() {
    }

    private BirthdayAlert(Parcel in) {
        super.baseAlert(in);
        this.birthdayReminder = in.readParcelable(BirthdayAlert.class.getClassLoader());
    }

    public static final Parcelable.Creator<BirthdayAlert> CREATOR = new Parcelable.Creator<BirthdayAlert>() {
        @Override
        public BirthdayAlert createFromParcel(Parcel source) {
            return new BirthdayAlert(source);
        }

        @Override
        public BirthdayAlert[] newArray(int size) {
            return new BirthdayAlert[size];
        }
    };
}
