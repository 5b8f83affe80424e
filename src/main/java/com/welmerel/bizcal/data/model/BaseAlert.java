/*
 * Abstract parcelable alert that pairs an alarm time and state with a BaseItem, and passes through
 * the item's title, times, location, description and id. Subclasses supply snoozing and updating.
 * They restore parcelled fields through baseAlert, which reads them in the same order
 * writeToParcel writes them. A custom ringtone URI makes hasCustomNotificationChannel create a
 * notification channel the first time it is asked.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.util.NotificationChannelUtil;

public abstract class BaseAlert implements Parcelable {
    protected String alertId;
    protected int alertState;
    protected long alarmTime;
    protected BaseItem alertItem;
    protected String customRingtoneUri;
    protected int customNotificationChannelVersion;

    public BaseAlert() {
    }

    public int getAlertState() {
        return alertState;
    }

    public abstract void snoozeAlert(long minutes, Context context);

    public void setAlertState(int dismiss) {
        this.alertState = dismiss;
    }

    public abstract void update(ContentValues cv, Context context);

    public long getAlarmTime() {
        return alarmTime;
    }

    public BaseItem getAlertItem() {
        return alertItem;
    }

    /**
     * This getter and the item-backed getters below it throw a NullPointerException if alertItem
     * is null.
     */
    public String getTitle() {
        return alertItem.getTitle();
    }

    public boolean isAllDay() {
        return alertItem.isAllDay();
    }

    public String getLocation() {
        return alertItem.getLocation();
    }

    public String getDescription() {
        return alertItem.getDescription();
    }

    public long getBegin() {
        return alertItem.getBegin();
    }

    public long getEnd() {
        return alertItem.getEnd();
    }

    public String getItemId() {
        return alertItem.getItemId();
    }

    public String getCustomRingtoneUri() {
        return customRingtoneUri;
    }

    public boolean hasCustomNotificationChannel(Context context){
        // A non-zero version means the question is already settled, and a null URI means there is
        // nothing custom to set up; in either case only a positive version answers yes.
        if(customRingtoneUri == null || customNotificationChannelVersion != 0) {
            return customNotificationChannelVersion > 0;
        }

        BaseItem baseItem = getAlertItem();
        // Without an item there is no collection name or channel base id to build the channel
        // from.
        if(baseItem == null){
            return false;
        }

        // Set before the channel is created so the first channel gets version 1, and later calls
        // return early at the check above.
        customNotificationChannelVersion = 1;

        NotificationChannelUtil.createCustomNotificationChannel(context, baseItem.getCollectionName(), customNotificationChannelVersion, customRingtoneUri,
                false, null, null, baseItem.getCustomNotificationChannelBaseId());

        // The version was set to 1 just above and passed by value, so this returns true.
        return customNotificationChannelVersion > 0;
    }

    public int getCustomNotificationChannelVersion() {
        return customNotificationChannelVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlertId() {
        return alertId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.alertId);
        dest.writeInt(this.alertState);
        dest.writeLong(this.alarmTime);
        // Written together with its class name, so baseAlert can read it back with BaseItem's
        // class loader.
        dest.writeParcelable(this.alertItem, flags);
        dest.writeString(customRingtoneUri);
        dest.writeInt(customNotificationChannelVersion);
    }

    /**
     * Protected so subclasses can restore the shared fields from a parcel; it must read in exactly
     * the order writeToParcel writes.
     */
    protected void baseAlert(Parcel in) {
        this.alertId = in.readString();
        this.alertState = in.readInt();
        this.alarmTime = in.readLong();
        this.alertItem = in.readParcelable(BaseItem.class.getClassLoader());
        customRingtoneUri = in.readString();
        customNotificationChannelVersion = in.readInt();
    }

    /**
     * Combines the alert id, alarm time and the item's displayed fields with the 17/31 scheme.
     * Null strings are skipped rather than adding 0, and alertState, the ringtone URI and the
     * channel version are left out. Example: with a null id, alarmTime 0 and no item, the result
     * is 31*17 + 0 = 527.
     */
    public int getPartialHashCode() {
        int partialHashCode = 17;
        if (alertId != null) {
            partialHashCode = 31 * partialHashCode + alertId.hashCode();
        }
        partialHashCode = 31 * partialHashCode + Long.valueOf(alarmTime).hashCode();
        if (alertItem != null) {
            if (alertItem.getTitle() != null) {
                partialHashCode = 31 * partialHashCode + alertItem.getTitle().hashCode();
            }
            partialHashCode = 31 * partialHashCode + Boolean.valueOf(alertItem.isAllDay()).hashCode();
            if (alertItem.getLocation() != null) {
                partialHashCode = 31 * partialHashCode + alertItem.getLocation().hashCode();
            }
            if (alertItem.getDescription() != null) {
                partialHashCode = 31 * partialHashCode + alertItem.getDescription().hashCode();
            }
            partialHashCode = 31 * partialHashCode + Long.valueOf(alertItem.getBegin()).hashCode();
            partialHashCode = 31 * partialHashCode + Long.valueOf(alertItem.getEnd()).hashCode();
            if (alertItem.getItemId() != null) {
                partialHashCode = 31 * partialHashCode + alertItem.getItemId().hashCode();
            }
        }
        return partialHashCode;
    }

}
