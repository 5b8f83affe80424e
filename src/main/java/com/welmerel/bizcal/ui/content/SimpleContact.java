/*
 * Holds a contact's email, name and photo thumbnail URI as plain strings and lets the contact be
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel
 * handle the three strings in the same order, since a Parcel has no field names.
 */
package com.welmerel.bizcal.ui.content;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleContact implements Parcelable {
    protected String email;
    protected String name;
    protected String photoThumbnailUri;

    public SimpleContact() {
    }

    public SimpleContact(String email, String name, String photoThumbnailUri) {
        this.email = email;
        this.name = name;
        this.photoThumbnailUri = photoThumbnailUri;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    public void setPhotoThumbnailUri(String photoThumbnailUri) {
        this.photoThumbnailUri = photoThumbnailUri;
    }


    // Parcelable..

    protected SimpleContact(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them; any new field needs the
        // same position in both.
        email = in.readString();
        name = in.readString();
        photoThumbnailUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(photoThumbnailUri);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags apply.
        return 0;
    }

    /**
     * The framework looks for this public static field named CREATOR to rebuild instances and
     * typed arrays.
     */
    public static final Creator<SimpleContact> CREATOR = new Creator<SimpleContact>() {
        @Override
        public SimpleContact createFromParcel(Parcel in) {
            return new SimpleContact(in);
        }

        @Override
        public SimpleContact[] newArray(int size) {
            return new SimpleContact[size];
        }
    };
}
