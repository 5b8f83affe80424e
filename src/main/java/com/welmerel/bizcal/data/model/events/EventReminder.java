/*
 * Represents one reminder of a calendar event. It reads its row from a Reminders cursor by
 * position and writes minutes and method back through CalendarContract.Reminders. The id fields
 * inherited from BaseReminder hold strings: itemId is the event id and reminderId the reminder row
 * id. Whether save inserts or updates hinges on reminderId once negative ids are cleared. save and
 * delete each build their operation and pass it to a fresh CalendarQueryHandler, and parcel
 * reading is left entirely to BaseReminder.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.util.LogUtil;

public class EventReminder extends BaseReminder {

    /**
     * Column positions are fixed: reminder id, event id, minutes, then method.
     */
    public EventReminder fromCursor(Cursor cursor) {
        reminderId = cursor.getString(0);
        itemId = cursor.getString(1);
        minutes = cursor.getInt(2);
        method = cursor.getInt(3);
        return this;
    }

    /**
     * The reminder id is not written; on update it travels in the URI.
     */
    public ContentValues toValues() {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, itemId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, method);
        return values;
    }

    @Override
    public void save(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        if (itemId == null) {
            return null;
        }
        // A negative numeric id stands for a reminder not yet in the provider and is cleared so
        // that the insert branch runs. Example: "-1" becomes null and leads to an insert, while
        // "42" stays and leads to an update of Reminders.CONTENT_URI/42.
        if (reminderId != null) {
            try {
                long value = Long.parseLong(reminderId);
                if (value < 0) {
                    reminderId = null;
                }
            } catch (NumberFormatException e) {
                LogUtil.logE("EventReminder", e.getMessage());
            }
        }
        if (reminderId == null) {
            // New
            return new CalendarOperation(this, 2,
                    ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                            .withValues(toValues())
                            .build());
        } else {
            // update
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, Long.parseLong(reminderId));
            return new CalendarOperation(this, 3,
                    ContentProviderOperation.newUpdate(eventUri)
                            .withValues(toValues())
                            .build());
        }
    }

    @Override
    public void delete(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        // Needs both ids, and reminderId must parse as a long here. Negative ids are not cleared
        // on this path.
        if (reminderId != null && itemId != null) {
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, Long.parseLong(reminderId));
            return new CalendarOperation(this, 4,
                    ContentProviderOperation.newDelete(deleteUri).build());
        } else {
            return null;
        }
    }

    public EventReminder() {
    }

    /**
     * Adds no parcelled fields of its own; everything is read by BaseReminder.
     */
    protected EventReminder(Parcel in) {
        super.baseReminder(in);
    }

    /**
     * Typed to BaseReminder, so createFromParcel hands back an EventReminder through a
     * BaseReminder reference, and newArray returns a BaseReminder array.
     */
    public static final Parcelable.Creator<BaseReminder> CREATOR = new Parcelable.Creator<BaseReminder>() {
        @Override
        public BaseReminder createFromParcel(Parcel source) {
            return new EventReminder(source);
        }

        @Override
        public BaseReminder[] newArray(int size) {
            return new BaseReminder[size];
        }
    };


}
