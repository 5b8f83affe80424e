/*
 * Abstract parcelable model of a collection that holds account, name, color, time zone,
 * visibility, access and ringtone settings, with identity based only on id. Subclasses implement
 * saving, deleting and the notification-channel base id. The ringtoneChanged flag decides whether
 * getRingtoneUri re-reads the channel's ringtone, and saveRingtone pushes a pending change into
 * the channel. The custom channel version is incremented to create a channel and negated on
 * removal, with the negated value stored in shared preferences under the base id.
 */
package com.welmerel.bizcal.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;

public abstract class BaseCollection implements Parcelable {

    protected String accountName;
    protected String accountType;
    protected String databaseName;
    protected String id;
    protected String name;
    protected int color;
    protected int originalColor;
    protected String timeZone;
    protected String ringtoneUri;
    protected int favorite = -1;
    protected boolean isPrimary;
    protected boolean visible;
    protected int accessLevel;
    protected String etag;
    /**
     * Positive while a custom channel exists, negative after removeCustomNotificationChannel, and
     * 0 by default; hasCustomNotificationChannel is true only when it is positive.
     */
    protected int customNotificationChannelVersion;
    /**
     * Set by setRingtoneUri and cleared by saveRingtone; while it is set, getRingtoneUri returns
     * the local value instead of asking the channel.
     */
    protected boolean ringtoneChanged;
    protected boolean accountDeletedButCollectionStillInDatabase;
    public BaseCollection(){

    }
    @Override

    public int describeContents(){
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseCollection that = (BaseCollection) o;

        // Equal only when both share a non-null id, so two distinct objects with null ids differ;
        // hashCode uses 0 for a null id to stay consistent.
        return id != null && id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
    public abstract void save(Context context);
    public abstract void save(Context context, boolean createCustomNotificationChannel);

    public abstract void delete(Context context);

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOriginalColor(int color) {
        originalColor = color;
    }

    public int getOriginalColor() {
        return originalColor;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getRingtoneUri(Context context) {
        // Until the ringtone is changed locally, a non-null ringtone from the channel replaces the
        // stored value; a null from the channel keeps it.
        if(!ringtoneChanged) {
            String ringtoneUri = NotificationChannelUtil.getRingtone(context, this);
            if(ringtoneUri != null){
                this.ringtoneUri = ringtoneUri;
            }
        }

        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        ringtoneChanged = true;
        this.ringtoneUri = ringtoneUri;
    }

    public boolean hasCustomNotificationChannel(){
        return customNotificationChannelVersion > 0;
    }

    public int getCustomNotificationChannelVersion() {
        return customNotificationChannelVersion;
    }

    /**
     * Example: after removal the version is -2, it becomes 2 and 3 is returned; from 0 the first
     * call returns 1. The context is not used.
     */
    public int nextCustomNotificationChannelVersion(Context context) {
        if (customNotificationChannelVersion < 0) {
            customNotificationChannelVersion *= -1;
        }

        return ++customNotificationChannelVersion;
    }

    public abstract String getCustomNotificationChannelBaseId();

    // has to remember the version to be able to delete it later on if necessary
    public int removeCustomNotificationChannel(Context context) {
        int currentVersion = customNotificationChannelVersion;

        // Negating keeps the magnitude, so a later nextCustomNotificationChannelVersion continues
        // past it and hasCustomNotificationChannel turns false. Example: 3 becomes -3, -3 is
        // stored and 3 is returned.
        customNotificationChannelVersion *= -1;
        String preferenceKey = getCustomNotificationChannelBaseId();
        // Stored under the base id in the NotificationChannelIds preferences; apply writes in the
        // background.
        context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).edit().putInt(preferenceKey, customNotificationChannelVersion).apply();

        return currentVersion;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public boolean isLocalCalendarAccount(){
        // Only the account types LOCAL and com.htc.pcsc count, and a null type does not.
        return accountType != null && (accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc"));
    }

    /**
     * Every account type except those EventUtil classes as Exchange is treated as supporting HTML.
     */
    public boolean supportsHTMLFormatting() {
        return !isExchangeAccount();
    }

    public boolean isExchangeAccount() {
        return EventUtil.isExchangeAccount(accountType);
    }

    protected boolean saveRingtone(Context context){
        // Returns false and does nothing without an id, a context or a pending ringtone change.
        if(id == null || context == null || !ringtoneChanged){
            return false;
        }

        // The flag is cleared before the channel update, so getRingtoneUri reads from the channel
        // again afterwards.
        ringtoneChanged = false;

        NotificationChannelUtil.updateCollectionNotificationChannel(context, this, ringtoneUri, false, null, null);

        return true;
    }

    public boolean getAccountDeletedButCollectionStillInDatabase(){
        return accountDeletedButCollectionStillInDatabase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.accountName);
        dest.writeString(this.accountType);
        dest.writeString(this.databaseName);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.color);
        dest.writeInt(this.originalColor);
        dest.writeString(this.timeZone);
        dest.writeString(this.ringtoneUri);
        // Booleans are written as single bytes, and the parcel constructor treats any non-zero
        // byte as true.
        dest.writeByte(this.isPrimary ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeInt(this.favorite);
        dest.writeInt(this.accessLevel);
        dest.writeString(this.etag);
        dest.writeInt(this.customNotificationChannelVersion);
        dest.writeByte(this.ringtoneChanged ? (byte) 1 : (byte) 0);
        dest.writeByte(this.accountDeletedButCollectionStillInDatabase ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the same order writeToParcel writes; a change to either method must be mirrored in
     * the other.
     */
    protected BaseCollection(Parcel in) {
        this.accountName = in.readString();
        this.accountType = in.readString();
        this.databaseName = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        this.color = in.readInt();
        this.originalColor = in.readInt();
        this.timeZone = in.readString();
        this.ringtoneUri = in.readString();
        this.isPrimary = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.favorite = in.readInt();
        this.accessLevel = in.readInt();
        this.etag = in.readString();
        this.customNotificationChannelVersion = in.readInt();
        this.ringtoneChanged = in.readByte() != 0;
        this.accountDeletedButCollectionStillInDatabase = in.readByte() != 0;
    }
}
