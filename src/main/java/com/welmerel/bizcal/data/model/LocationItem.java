/*
 * Parcelable record of a stored location. It holds the raw location text, address parts, an
 * optional custom name, a lat/lng string, a quality score, a timestamp and a count. It is filled
 * from a database cursor row, from the six-argument constructor or from a parcel. Only location
 * has a getter, and timestamp and count have setters.
 */
package com.welmerel.bizcal.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationItem implements Parcelable {

    private String id, location, address, addressLine, customName, latLng;
    private int quality;
    private long timestamp;
    private int count;

    public String getLocation() {
        return location;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads columns by position, so the cursor's projection must list id, location, address,
     * address line, custom name, latLng, quality, timestamp and count in exactly that order. It
     * returns this so it can be chained after new LocationItem().
     */
    public LocationItem fromCursor(Cursor cursor) {
        this.id = cursor.getString(0);
        this.location = cursor.getString(1);
        this.address = cursor.getString(2);
        this.addressLine = cursor.getString(3);
        this.customName = cursor.getString(4);
        this.latLng = cursor.getString(5);
        this.quality = cursor.getInt(6);
        this.timestamp = cursor.getLong(7);
        this.count = cursor.getInt(8);

        return this;
    }

    public LocationItem() {
    }

    /**
     * Leaves id null and timestamp and count at 0; the two setters can fill the last two.
     */
    public LocationItem(String location, String address, String addressLine, String customName, String latLng, int quality) {
        this.location = location;
        this.address = address;
        this.addressLine = addressLine;
        this.customName = customName;
        this.latLng = latLng;
        this.quality = quality;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.location);
        dest.writeString(this.address);
        dest.writeString(this.addressLine);
        dest.writeString(this.customName);
        dest.writeString(this.latLng);
        dest.writeInt(this.quality);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.count);
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected LocationItem(Parcel in) {
        this.id = in.readString();
        this.location = in.readString();
        this.address = in.readString();
        this.addressLine = in.readString();
        this.customName = in.readString();
        this.latLng = in.readString();
        this.quality = in.readInt();
        this.timestamp = in.readLong();
        this.count = in.readInt();
    }

    /**
     * Android uses this to rebuild instances from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<LocationItem> CREATOR = new Parcelable.Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel source) {
            return new LocationItem(source);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };
}
