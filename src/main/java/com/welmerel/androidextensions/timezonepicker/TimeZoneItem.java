/*
 * Holds one selectable time zone together with its country, city and offset labels. Callers build
 * it around a TimeZone and fill the other fields through setters. The filter copies items with
 * clone, and the Parcel constructor and writeToParcel move every field through a Parcel in one
 * fixed order.
 */
package com.welmerel.androidextensions.timezonepicker;

import android.icu.util.TimeZone;
import android.os.Parcel;
import android.os.Parcelable;

public class TimeZoneItem implements Cloneable, Parcelable {
    private TimeZone mTimeZone;
    // "Canada Pacific Standard Time (12:30 AM, UTC-07:00)"
    private String mDisplayableTimeZoneName;
    // "CA"
    private String mCountryCode2Digits;
    // "CAN"
    private String mCountryCode3Digits;
    // "UK"
    private String mCountryCodeExceptionalDigits;
    // "Germany"
    private String mDisplayableCountryName;
    // "Deutschland (Germany)"
    private String mDisplayableCountryNameEnglish;
    // "Berlin"
    private String mEnglishCityName;
    // "Berlin"
    private String mDisplayableCityName;
    /**
     * Used as the sort key for filtered results. It is compared together with mRawOffset when the
     * filter looks for duplicate entries, and only callers set either value.
     */
    private int mOffset;
    private int mRawOffset;
    // "UTC-07:00"
    private String mDisplayableOffset;
    // "12:30 AM"
    private String mCurrentTime;

    /**
     * Only the zone is set here. Every string field starts null and both offsets start at 0 until
     * the setters run.
     */
    public TimeZoneItem(TimeZone timeZone) {
        this.mTimeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public String getDisplayableTimeZoneName() {
        return mDisplayableTimeZoneName;
    }

    public void setDisplayableTimeZoneName(String displayableTimeZoneName) {
        this.mDisplayableTimeZoneName = displayableTimeZoneName;
    }

    public String getCountryCode2Digits() {
        return mCountryCode2Digits;
    }

    public void setCountryCode2Digits(String countryCode2Digits) {
        this.mCountryCode2Digits = countryCode2Digits;
    }

    public String getCountryCode3Digits() {
        return mCountryCode3Digits;
    }

    public void setCountryCode3Digits(String countryCode3Digits) {
        this.mCountryCode3Digits = countryCode3Digits;
    }

    public String getCountryCodeExceptionalDigits() {
        return mCountryCodeExceptionalDigits;
    }

    public void setCountryCodeExceptionalDigits(String countryCodeExceptionalDigits) {
        this.mCountryCodeExceptionalDigits = countryCodeExceptionalDigits;
    }

    public String getDisplayableCountryName() {
        return mDisplayableCountryName;
    }

    public void setDisplayableCountryName(String displayableCountryName) {
        this.mDisplayableCountryName = displayableCountryName;
    }

    public String getDisplayableCountryNameEnglish() {
        return mDisplayableCountryNameEnglish;
    }

    public void setDisplayableCountryNameEnglish(String displayableCountryNameEnglish) {
        this.mDisplayableCountryNameEnglish = displayableCountryNameEnglish;
    }

    public String getEnglishCityName() {
        return mEnglishCityName;
    }

    public void setEnglishCityName(String englishCityName) {
        this.mEnglishCityName = englishCityName;
    }

    public String getDisplayableCityName() {
        return mDisplayableCityName;
    }

    public void setDisplayableCityName(String displayableCityName) {
        this.mDisplayableCityName = displayableCityName;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getRawOffset() {
        return mRawOffset;
    }

    public void setRawOffset(int rawOffset) {
        this.mRawOffset = rawOffset;
    }

    public String getDisplayableOffset() {
        return mDisplayableOffset;
    }

    public void setDisplayableOffset(String displayableOffset) {
        this.mDisplayableOffset = displayableOffset;
    }

    public String getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.mCurrentTime = currentTime;
    }

    @Override
    public TimeZoneItem clone() {
        try {
            return (TimeZoneItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later value.
     */
    protected TimeZoneItem(Parcel in) {
        // Only the zone id travels through the Parcel, and the zone object is looked up again by
        // that id.
        this.mTimeZone = TimeZone.getTimeZone(in.readString());
        this.mDisplayableTimeZoneName = in.readString();
        this.mCountryCode2Digits = in.readString();
        this.mCountryCode3Digits = in.readString();
        this.mCountryCodeExceptionalDigits = in.readString();
        this.mDisplayableCountryName = in.readString();
        this.mDisplayableCountryNameEnglish = in.readString();
        this.mEnglishCityName = in.readString();
        this.mDisplayableCityName = in.readString();
        this.mOffset = in.readInt();
        this.mRawOffset = in.readInt();
        this.mDisplayableOffset = in.readString();
        this.mCurrentTime = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mTimeZone must be non-null here. The string fields may be null, because Parcel carries
        // null strings and readString returns them as null.
        dest.writeString(this.mTimeZone.getID());
        dest.writeString(this.mDisplayableTimeZoneName);
        dest.writeString(this.mCountryCode2Digits);
        dest.writeString(this.mCountryCode3Digits);
        dest.writeString(this.mCountryCodeExceptionalDigits);
        dest.writeString(this.mDisplayableCountryName);
        dest.writeString(this.mDisplayableCountryNameEnglish);
        dest.writeString(this.mEnglishCityName);
        dest.writeString(this.mDisplayableCityName);
        dest.writeInt(this.mOffset);
        dest.writeInt(this.mRawOffset);
        dest.writeString(this.mDisplayableOffset);
        dest.writeString(this.mCurrentTime);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single items and arrays of them from a
     * Parcel.
     */
    public static final Creator<TimeZoneItem> CREATOR = new Creator<TimeZoneItem>() {
        @Override
        public TimeZoneItem createFromParcel(Parcel source) {
            return new TimeZoneItem(source);
        }

        @Override
        public TimeZoneItem[] newArray(int size) {
            return new TimeZoneItem[size];
        }
    };
}
