/*
 * Maps a task list to the tasklists table of the tasks provider, using the collection fields from
 * BaseCollection. toValues keys every field by its contract column name. Both save variants save
 * the ringtone first and then queue an insert or update through CalendarQueryHandler, and delete
 * queues a removal by id. A null id means the list is not stored yet: it gets a UUID and is
 * inserted, while any other id updates the row at the tasklists URI with the id appended.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;

import java.util.UUID;

public class Tasklist extends BaseCollection {

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(TasksContract.Tasklists.Columns.TASKLIST_ID.getName(), id);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_NAME.getName(), name);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_COLOR.getName(), color);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_TIMEZONE.getName(), timeZone);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_RINGTONE.getName(), ringtoneUri);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName(), customNotificationChannelVersion);
        // Visibility and primary flags are stored as 1 or 0. The active task alert query keeps
        // reminders whose list has visibility 1 or favorite 1.
        values.put(TasksContract.Tasklists.Columns.TASKLIST_VISIBILITY.getName(), visible ? 1 : 0);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_FAVORITE.getName(), favorite);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_IS_PRIMARY.getName(), isPrimary ? 1 : 0);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_ACCESS_LEVEL.getName(), accessLevel);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_ETAG.getName(), etag);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_ACCOUNT_NAME.getName(), accountName);
        values.put(TasksContract.Tasklists.Columns.TASKLIST_ACCOUNT_TYPE.getName(), accountType);

        return values;
    }

    @Override
    public void save(Context context) {
        // The ringtone is saved before the operation and its values are built, so anything
        // saveRingtone sets on this object ends up in the stored row.
        saveRingtone(context);
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation());
    }

    public CalendarOperation getSaveContentProviderOperation() {
        CalendarOperation operation = null;

        if (id == null) {
            // The id is set before toValues so the inserted row carries it and the next save
            // becomes an update.
            id = UUID.randomUUID().toString();
            ContentProviderOperation operation1 = ContentProviderOperation.newInsert(TasksContract.Tasklists.CONTENT_URI).withValues(toValues()).build();
            operation = new CalendarOperation(this, 2, operation1);
        } else {
            Uri uri = TasksContract.Tasklists.CONTENT_URI.buildUpon().appendPath(id).build();
            operation = new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri).withValues(toValues()).build());
        }

        return operation;
    }

    @Override
    public void save(Context context, boolean broadcast) {
        saveRingtone(context);
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation(broadcast));
    }

    public CalendarOperation getSaveContentProviderOperation(boolean broadcast) {
        // The base variant always returns an operation, so setNotifyChange can be called without a
        // null check; broadcast is handed straight to it.
        CalendarOperation operation = getSaveContentProviderOperation();
        operation.setNotifyChange(broadcast);
        return operation;
    }

    @Override
    public void delete(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        CalendarOperation operation = null;
        Uri uri = TasksContract.Tasklists.CONTENT_URI.buildUpon().appendPath(id).build();
        operation = new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());

        return operation;
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // Task lists supply no base id for a custom notification channel, so callers get null.
        return null;
    }

    public Tasklist() {
    }

    protected Tasklist(Parcel in) {
        // All state is restored by the BaseCollection constructor, because this class adds no
        // fields of its own.
        super(in);
    }

    public static final Parcelable.Creator<Tasklist> CREATOR = new Parcelable.Creator<Tasklist>() {
        public Tasklist createFromParcel(Parcel source) {
            return new Tasklist(source);
        }

        public Tasklist[] newArray(int size) {
            return new Tasklist[size];
        }
    };
}
