/*
 * Holds one attendee of a calendar event. It is filled from an Attendees query cursor by column
 * position, turns its fields into CalendarContract.Attendees ContentValues, and builds insert,
 * update or delete operations. save and delete hand those operations to a new
 * CalendarQueryHandler. Whether a save inserts or updates depends only on attendeeId still holding
 * -1. The object also travels as a Parcelable, appending its own fields after the SimpleContact
 * part, and valuesEqual lets callers tell whether an edited attendee differs from a stored one.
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

import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.ui.content.SimpleContact;

public class EventAttendee extends SimpleContact
{

    /**
     * -1 marks an attendee with no provider row yet: getSaveContentProviderOperation inserts while
     * it holds, and getDeleteContentProviderOperation builds no delete.
     */
    private long attendeeId = -1;
    /**
     * Kept as a string and written as the EVENT_ID column; while it is null, neither a save nor a
     * delete operation is built.
     */
    private String eventId;
    private int status;
    private int relationship;
    private int type;

    public EventAttendee() {
    }

    /**
     * Reads by position, so the query projection must list attendee id, event id, name, email,
     * status, relationship and type in exactly this order. The name and email fields belong to
     * SimpleContact.
     */
    public EventAttendee fromCursor(Cursor cursor)
    {
        attendeeId = cursor.getLong(0);
        eventId = cursor.getString(1);
        name = cursor.getString(2);
        email = cursor.getString(3);
        status = cursor.getInt(4);
        relationship = cursor.getInt(5);
        type = cursor.getInt(6);
        return this;
    }

    /**
     * attendeeId is not written here; on update it travels in the URI instead.
     */
    public ContentValues toValues()
    {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, status);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, type);
        return values;
    }

    public void setEventId(String value) {
        this.eventId = value;
    }

    public long getAttendeeId() {
        return attendeeId;
    }

    public void setAttendeeId(long attendeeId) {
        this.attendeeId = attendeeId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void save(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation());
    }

    /**
     * Returns null when no event is set, so save may pass null on to the query handler. Example:
     * attendeeId 17 gives an update of Attendees.CONTENT_URI/17 carrying all values from toValues.
     */
    public CalendarOperation getSaveContentProviderOperation() {
        if (eventId == null) {
            return null;
        }
        if (attendeeId == -1) {
            // New
            return new CalendarOperation(this, 2,
                    ContentProviderOperation.newInsert(CalendarContract.Attendees.CONTENT_URI)
                            .withValues(toValues())
                            .build());
        } else {
            // update
            Uri attendeeUri = ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, attendeeId);
            return new CalendarOperation(this, 3,
                    ContentProviderOperation.newUpdate(attendeeUri)
                            .withValues(toValues())
                            .build());
        }
    }

    public void delete(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation());
    }

    /**
     * Needs both a stored row id and an event id; otherwise it returns null.
     */
    public CalendarOperation getDeleteContentProviderOperation() {
        if (attendeeId != -1 && eventId != null) {
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, attendeeId);
            return new CalendarOperation(this, 4,
                    ContentProviderOperation.newDelete(deleteUri).build());
        } else {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // EventAttendee(Parcel) must read in this same order: the SimpleContact part first, then
        // eventId, attendeeId, status, relationship and type.
        super.writeToParcel(dest, flags);
        dest.writeString(eventId);
        dest.writeLong(attendeeId);
        dest.writeInt(status);
        dest.writeInt(relationship);
        dest.writeInt(type);
    }

    protected EventAttendee(Parcel in) {
        super(in);
        eventId = in.readString();
        attendeeId = in.readLong();
        status = in.readInt();
        relationship = in.readInt();
        type = in.readInt();
    }

    public static final Parcelable.Creator<EventAttendee> CREATOR = new Parcelable.Creator<EventAttendee>() {
        @Override
        public EventAttendee createFromParcel(Parcel source) {
            return new EventAttendee(source);
        }

        @Override
        public EventAttendee[] newArray(int size) {
            return new EventAttendee[size];
        }
    };

    /**
     * Compares row id, name, email, relationship and type, and treats two nulls as equal. Status
     * takes no part, so two attendees that differ only in response status count as equal.
     */
    public boolean valuesEqual(EventAttendee contact)
    {
        if(this.attendeeId != contact.getAttendeeId())
            return false;
        if((name != null && contact.getName() == null) || (name == null && contact.getName() != null) || (name != null && contact.getName() != null && !name.equals(contact.getName())))
            return false;
        if(email == null ? contact.getEmail() != null : !email.equals(contact.getEmail()))
            return false;
        if(relationship != contact.getRelationship())
            return false;
        if(type != contact.getType())
            return false;


        return true;
    }
}
