/*
 * Holds one row of the tasks provider's reminders table: the base id, task id, minutes and method,
 * plus status, snoozed minutes and alarm time. fromCursor reads every field, while toValues writes
 * all of them except alarm time. Saving either wraps an insert or update in a CalendarOperation
 * queued on CalendarQueryHandler, or runs it directly on the ContentResolver through saveBlocking.
 * Both paths insert with a fresh UUID when the reminder id is null or a negative number, and
 * otherwise update the row addressed by the id.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;

import java.util.UUID;

public class TaskReminder extends BaseReminder {

    private int status;
    private int snoozedMinutes;
    private long alarmTime;

    /**
     * The creator is declared for BaseReminder and newArray builds a BaseReminder array, while
     * createFromParcel still returns a TaskReminder.
     */
    public static final Parcelable.Creator<BaseReminder> CREATOR = new Parcelable.Creator<BaseReminder>() {
        public TaskReminder createFromParcel(Parcel source) {
            return new TaskReminder(source);
        }

        public BaseReminder[] newArray(int size) {
            return new BaseReminder[size];
        }
    };

    public TaskReminder fromCursor(Cursor cursor) {
        reminderId = cursor.getString(TasksContract.Reminders.Columns.REMINDER_ID.getIndex());
        itemId = cursor.getString(TasksContract.Reminders.Columns.TASK_ID.getIndex());
        minutes = cursor.getInt(TasksContract.Reminders.Columns.REMINDER_MINUTES.getIndex());
        method = cursor.getInt(TasksContract.Reminders.Columns.REMINDER_METHOD.getIndex());
        setStatus(cursor.getInt(TasksContract.Reminders.Columns.REMINDER_STATUS.getIndex()));
        setSnoozedMinutes(cursor.getInt(TasksContract.Reminders.Columns.REMINDER_SNOOZED_MINUTES.getIndex()));
        // Alarm time is loaded here but not written by toValues, so saves from this class leave
        // the stored reminder_alarm_time column unchanged.
        setAlarmTime(cursor.getLong(TasksContract.Reminders.Columns.REMINDER_ALARM_TIME.getIndex()));
        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminderId);
        values.put("task_id", itemId);
        values.put("reminder_minutes", minutes);
        values.put("reminder_method", method);
        values.put("reminder_status", getStatus());
        values.put("reminder_snoozed_minutes", getSnoozedMinutes());

        return values;
    }

    @Override
    public void save(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // With no task id there is no operation to build, and the method returns null.
        if (itemId == null) {
            return null;
        }

        if (reminderId != null) {
            try {
                // A negative numeric id, such as "-1", is treated as not yet stored and cleared so
                // the reminder is inserted. A UUID id fails to parse and is kept, and a
                // non-negative number is kept too; both lead to an update.
                if (Long.parseLong(reminderId) < 0) {
                    reminderId = null;
                }
            } catch (NumberFormatException ex) {
                // Do nothing
            }
        }

        if (reminderId == null) {
            // The UUID is assigned before toValues runs, so the inserted row carries it and later
            // saves take the update branch.
            reminderId = UUID.randomUUID().toString();
            Uri uri = TasksContract.Reminders.CONTENT_URI;
            ContentProviderOperation operation = ContentProviderOperation.newInsert(uri).withValues(toValues()).build();
            return new CalendarOperation(this, 2, operation);
        } else {
            Uri uri = Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, reminderId);
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri).withValues(toValues()).build();
            return new CalendarOperation(this, 3, operation);
        }
    }

    /**
     * Repeats the id rules of getSaveContentProviderOperation but writes on the calling thread. It
     * returns without writing when context or task id is null, and the two routines must change
     * together.
     */
    public void saveBlocking(Context context) {
        if (context == null) {
            return;
        }

        if (itemId == null) {
            return;
        }

        if (reminderId != null) {
            try {
                if (Long.parseLong(reminderId) < 0) {
                    reminderId = null;
                }
            } catch (NumberFormatException ex) {
                // Do nothing
            }
        }

        if (reminderId == null) {
            reminderId = UUID.randomUUID().toString();
            context.getContentResolver().insert(TasksContract.Reminders.CONTENT_URI, toValues());
        } else {
            Uri uri = Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, reminderId);
            context.getContentResolver().update(uri, toValues(), null, null);
        }
    }

    @Override
    public void delete(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        CalendarOperation operation = null;

        // Deletion needs both ids, so a reminder with no id gets no delete operation.
        if (reminderId == null || itemId == null) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, reminderId);
        operation = new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());

        return operation;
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

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Status, snoozed minutes and alarm time follow the base fields, in the same order the
        // Parcel constructor reads them.
        dest.writeInt(this.status);
        dest.writeInt(this.snoozedMinutes);
        dest.writeLong(this.alarmTime);
    }

    public TaskReminder() {
    }

    protected TaskReminder(Parcel in) {
        super.baseReminder(in);
        this.status = in.readInt();
        this.snoozedMinutes = in.readInt();
        this.alarmTime = in.readLong();
    }

    @Override
    public boolean valuesEqual(BaseReminder reminder) {
        // The argument is cast to TaskReminder, so any other BaseReminder subclass throws
        // ClassCastException. Status and alarm time are compared here and snoozed minutes are not.
        if (status != ((TaskReminder) reminder).getStatus()) {
            return false;
        }
        if (alarmTime != ((TaskReminder) reminder).getAlarmTime()) {
            return false;
        }
        return super.valuesEqual(reminder);
    }
}
