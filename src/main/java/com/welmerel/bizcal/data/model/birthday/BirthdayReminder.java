/*
 * Models one birthday reminder row: how many minutes before the birthday it fires, its status, its
 * accumulated snooze and the alarm time the table reports. fromCursor fills it from fixed column
 * indexes, and toValues turns the editable fields back into a row. The save and delete helpers
 * wrap those values into a CalendarOperation that a CalendarQueryHandler starts. Whether a save
 * becomes an insert or an update depends on reminderId, which an insert assigns, so later saves of
 * the same object update that row.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bc2contract.TasksContract.BirthdayReminders;
import com.welmerel.bc2contract.TasksContract.BirthdayReminders.Columns;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.util.LogUtil;

import java.util.UUID;

public class BirthdayReminder extends BaseReminder {
    // states
    private int status;
    /**
     * Read from the cursor but left out of toValues, so saving never writes it.
     */
    private long alarmTime;
    private int snoozedMinutes;

    public BirthdayReminder() {
    }

    /**
     * Reads by the contract's fixed indexes, so the cursor must have the full reminders column
     * layout, as a query with a null projection gives.
     */
    public BirthdayReminder fromCursor(Cursor cursor) {
        reminderId = cursor.getString(Columns.REMINDER_ID.getIndex());
        itemId = cursor.getString(Columns.BIRTHDAY_ID.getIndex());
        minutes = cursor.getInt(Columns.REMINDER_MINUTES.getIndex());
        method = cursor.getInt(Columns.REMINDER_METHOD.getIndex());
        status = cursor.getInt(Columns.REMINDER_STATUS.getIndex());
        snoozedMinutes = cursor.getInt(Columns.REMINDER_SNOOZED_MINUTES.getIndex());
        alarmTime = cursor.getLong(Columns.REMINDER_ALARM_TIME.getIndex());
        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // Keys are literal column names and must match the names used in the query selections.
        values.put("reminder_id", reminderId);
        values.put("birthday_id", itemId);
        values.put("reminder_minutes", minutes);
        values.put("reminder_method", method);
        values.put("reminder_status", status);
        values.put("reminder_snoozed_minutes", snoozedMinutes);
        return values;
    }

    @Override
    public void save(Context context) {
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // Without a birthday id there is no row to attach to, so null is returned instead of an
        // operation.
        if (itemId == null) return null;

        // A negative numeric id such as -3 is cleared so the reminder is inserted; an id that is
        // not a number, such as a UUID made below, throws NumberFormatException, is logged and
        // kept, so that reminder is updated.
        if (reminderId != null) {
            try {
                // a negative id marks a reminder that is not stored yet
                if (Long.parseLong(reminderId) < 0)
                    reminderId = null;
            } catch (NumberFormatException e) {
                LogUtil.logE("BirthdayReminder", e.getMessage());
            }
        }
        if (reminderId == null) {
            // create an insert operation
            reminderId = UUID.randomUUID().toString();
            ContentProviderOperation intent = ContentProviderOperation.newInsert(BirthdayReminders.CONTENT_URI)
                    .withValues(toValues())
                    .build();
            return new CalendarOperation(this, 2, intent);
        } else {
            // create an update operation
            ContentProviderOperation intent = ContentProviderOperation
                    .newUpdate(Uri.withAppendedPath(BirthdayReminders.CONTENT_URI,
                            reminderId))
                    .withValues(toValues())
                    .build();
            return new CalendarOperation(this, 3, intent);
        }
    }

    @Override
    public void delete(Context context) {
        new CalendarQueryHandler(context).startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        // Both ids are needed; a reminder missing either one gives null.
        if (reminderId == null || itemId == null) return null;
        ContentProviderOperation intent = ContentProviderOperation.newDelete(Uri
                .withAppendedPath(BirthdayReminders.CONTENT_URI, reminderId)).build();
        return new CalendarOperation(this, 4, intent);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSnoozedMinutes() {
        return snoozedMinutes;
    }

    public void setSnoozedMinutes(int snoozedMinutes) {
        this.snoozedMinutes = snoozedMinutes;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // After the BaseReminder part come status, snoozed minutes and alarm time, which the
        // Parcel constructor below reads back in the same order.
        dest.writeInt(this.status);
        dest.writeInt(this.snoozedMinutes);
        dest.writeLong(this.alarmTime);
    }

    protected BirthdayReminder(Parcel in) {
        super.baseReminder(in);
        this.status = in.readInt();
        this.snoozedMinutes = in.readInt();
        this.alarmTime = in.readLong();
    }

    /**
     * The creator is typed on BaseReminder but always builds a BirthdayReminder.
     */
    public static final Parcelable.Creator<BaseReminder> CREATOR = new Parcelable.Creator<BaseReminder>() {
        @Override
        public BaseReminder createFromParcel(Parcel source) {
            return new BirthdayReminder(source);
        }

        @Override
        public BaseReminder[] newArray(int size) {
            return new BaseReminder[size];
        }
    };

    @Override
    public boolean valuesEqual(BaseReminder reminder) {
        // The argument is cast to BirthdayReminder, so passing another BaseReminder subclass
        // throws ClassCastException; status and alarm time are checked here and the remaining
        // fields are left to BaseReminder.valuesEqual.
        if (this.status != ((BirthdayReminder) reminder).getStatus()) return false;
        if (this.alarmTime != ((BirthdayReminder) reminder).getAlarmTime()) return false;
        return super.valuesEqual(reminder);
    }
}
