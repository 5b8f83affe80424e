/*
 * Holds a birthday account's id, type and visibility flag and lets the object be passed in a
 * Parcel.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.os.Parcel;
import android.os.Parcelable;

public class BirthdayAccount implements Parcelable {

    private String id;
    private String type;
    private boolean isVisible;

    public BirthdayAccount() {
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this so the setter can be chained onto the constructor.
     */
    public BirthdayAccount setId(String id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and the Parcel constructor must write and read the same fields in the same
        // order; at present the pair carries just the visibility byte.
        dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
    }

    protected BirthdayAccount(Parcel in) {
        // Any nonzero byte reads back as visible.
        this.isVisible = in.readByte() != 0;
    }

    public static final Creator<BirthdayAccount> CREATOR = new Creator<BirthdayAccount>() {
        @Override
        public BirthdayAccount createFromParcel(Parcel source) {
            return new BirthdayAccount(source);
        }

        @Override
        public BirthdayAccount[] newArray(int size) {
            return new BirthdayAccount[size];
        }
    };
}
