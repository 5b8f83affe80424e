/*
 * Abstract parcelable reminder that ties a minutes offset and a method to an item id, leaving
 * saving, deleting and building a CalendarOperation to subclasses. equals compares the item id and
 * reminder id null-safely. valuesEqual compares the item id, minutes and method and ignores the
 * reminder id.
 */
package com.welmerel.bizcal.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welmerel.bizcal.data.ops.CalendarOperation;

public abstract class BaseReminder implements Parcelable {

    protected String reminderId;
    protected String itemId;
    protected int minutes;
    protected int method;

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract void save(Context context);

    public abstract void delete(Context context);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseReminder that = (BaseReminder) o;

        // TextUtils.equals treats two nulls as equal, so reminders with null ids on the same item
        // compare equal.
        if(!TextUtils.equals(itemId, that.itemId)) return false;

        return TextUtils.equals(reminderId, that.reminderId);

    }

    public abstract CalendarOperation getSaveContentProviderOperation();


    public String getReminderId() {
        return reminderId;
    }

    public void setReminderId(String reminderId) {
        this.reminderId = reminderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.reminderId);
        dest.writeString(this.itemId);
        dest.writeInt(this.minutes);
        dest.writeInt(this.method);
    }

    /**
     * Restores fields in writeToParcel's order, for subclasses reading from a parcel.
     */
    protected void baseReminder(Parcel in) {
        this.reminderId = in.readString();
        this.itemId = in.readString();
        this.minutes = in.readInt();
        this.method = in.readInt();
    }

    /**
     * Unlike equals, this requires a non-null itemId or throws a NullPointerException. The
     * reminder id is not compared, so a copy without an id matches when its values agree.
     */
    public boolean valuesEqual(BaseReminder test) {
        if(!itemId.equals(test.getItemId())) return false;

        if(minutes != test.getMinutes()) return false;

        if(method != test.getMethod()) return false;

        return true;
    }
}
