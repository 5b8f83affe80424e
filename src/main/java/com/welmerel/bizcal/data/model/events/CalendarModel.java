/*
 * Maps a calendar row of the Android calendar provider to an app model and writes changes back.
 * fromCursor reads the provider columns, then overlays values from SharedPreferences wherever
 * CalendarFeatures says the account cannot store a display name or colour; saveLocalValues writes
 * under the same keys, so a later read finds them. save hands an insert or update
 * CalendarOperation to CalendarQueryHandler, while insertBlocking inserts on the calling thread.
 * For local accounts, getUri marks the provider writes made here as sync-adapter calls. Parcel
 * fields follow the base class's fields in one fixed order.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.ops.CalendarFeatures;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.SharedColorUtil;

/**
 * Calendar row of the system calendar provider. Values the account cannot store itself (name,
 * colour) and the app's own values (favorite, ringtone) live in the "Name", "Color", "Favorite"
 * and "Ringtone" preferences, keyed the way Event.fromCursor reads them.
 */
public class CalendarModel extends BaseCollection {

    /**
     * Written as the owner on insert; toValues falls back to accountName when it is null. It is
     * also part of the notification channel base id.
     */
    private String ownerAccount;
    /**
     * The provider's colour key; on EMUI devices it selects the entry in the "color_key_mapping"
     * preferences.
     */
    private String colorKey;
    /**
     * The colour as stored in the provider (after the EMUI key mapping); part of the "Color"
     * preference key.
     */
    private int databaseColor;
    private boolean showNotifications;
    private boolean synchronizeGoogleDriveAttachments;

    public CalendarModel() {
    }

    /**
     * Passes the device's EMUI check to the full overload.
     */
    public CalendarModel fromCursor(Context context, Cursor cursor) {
        return fromCursor(context, cursor, EventUtil.deviceHasEmuiRom());
    }

    /**
     * Reads a row queried with CalendarLoaderHelper.CALENDAR_PROJECTION.
     */
    public CalendarModel fromCursor(Context context, Cursor cursor, boolean hasEmuiRom) {
        // Indices follow the projection: 0 id, 1 account name, 2 account type, 3 owner, 4 name, 5
        // colour, 6 colour key, then 7 to 10 below.
        id = cursor.getString(0);
        accountName = cursor.getString(1);
        accountType = cursor.getString(2);
        ownerAccount = cursor.getString(3);
        databaseName = cursor.getString(4);

        // Accounts that cannot rename a calendar keep a local name in the "Name" preferences.
        if (!CalendarFeatures.canUpdateDisplayName(accountName, accountType)) {
            // The key is id + accountName + databaseName, e.g. "5" + "Phone" + "Work" gives
            // "5PhoneWork". If the provider name changes, the key misses and the provider name is
            // shown.
            name = context.getSharedPreferences("Name", Context.MODE_PRIVATE).getString(id + accountName + databaseName, databaseName);
        } else {
            name = databaseName;
        }

        databaseColor = cursor.getInt(5);
        colorKey = cursor.getString(6);

        // Stays the provider colour unless any of the four colour capabilities is missing.
        int storedColor = databaseColor;
        if (!CalendarFeatures.canInsertColorId(accountName, accountType) ||
                !CalendarFeatures.canInsertColorWithoutId(accountName, accountType) ||
                !CalendarFeatures.canUpdateColorId(accountName, accountType) ||
                !CalendarFeatures.canUpdateColorWithoutId(accountName, accountType)) {

            if (hasEmuiRom && colorKey != null) {
                SharedPreferences sp = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
                // The mapped value replaces databaseColor, so it also becomes part of the "Color"
                // key below; a missing mapping keeps the provider colour.
                databaseColor = sp.getInt(ColorUtil.getKeyForColorKeyMapping(colorKey, 0, accountType), databaseColor);
            }

            // The key is id + accountName + databaseColor. A colour changed in the provider gives
            // a new key and falls back to that colour.
            storedColor = context.getSharedPreferences("Color", Context.MODE_PRIVATE).getInt(id + accountName + databaseColor, databaseColor);
        }

        // The stored value is kept as the original colour. A negative one is shown darker with the
        // calendar-colour theme; any other value is a negated colour that is shown as it is.
        originalColor = storedColor;
        if (storedColor < 0) {
            color = SettingsHelper.UiCalendarColors.getCalendarColorTheme(context) ? SharedColorUtil.getDarkerCalendarColor(storedColor) : storedColor;
        } else {
            // For example a stored 16711680 is shown as -16711680.
            color = storedColor * -1;
        }

        timeZone = cursor.getString(7);
        // Only 1 counts as true; any other value gives false.
        isPrimary = cursor.getInt(8) == 1;
        visible = cursor.getInt(9) == 1;
        accessLevel = cursor.getInt(10);

        // Defaults are -1 for favorite, null for ringtone and 0 for the channel version. The
        // channel line must come after the id, account and owner reads, because the base id is
        // built from them.
        favorite = context.getSharedPreferences("Favorite", Context.MODE_PRIVATE).getInt(id + accountName, -1);
        ringtoneUri = context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE).getString(id + accountName, null);
        customNotificationChannelVersion = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).getInt(getCustomNotificationChannelBaseId(), 0);

        return this;
    }

    /**
     * All values of a new calendar row.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        // The original colour is stored, not the display value in color.
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, originalColor);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, colorKey);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone);
        values.put(CalendarContract.Calendars.VISIBLE, visible ? 1 : 0);
        // New calendars are always created with event sync switched on.
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount != null ? ownerAccount : accountName);
        return values;
    }

    @Override
    public void save(Context context) {
        save(context, true);
    }

    @Override
    public void save(Context context, boolean broadcast) {
        // Preference keys contain the calendar id, so a calendar not yet inserted gets no local
        // values here.
        saveRingtone(context);
        if (id != null) {
            saveLocalValues(context, id);
        }
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        // Runs through the query handler rather than on the calling thread.
        queryHandler.startOperation(getSaveContentProviderOperation(context, broadcast));
    }

    /**
     * A calendar without an id is inserted, which only local accounts allow. Otherwise the values
     * the account can store are updated; the rest went to the preferences in save.
     */
    private CalendarOperation getSaveContentProviderOperation(Context context, boolean broadcast) {
        CalendarOperation operation;
        if (id == null) {
            operation = new CalendarOperation(this, 2, ContentProviderOperation.newInsert(getUri(CalendarContract.Calendars.CONTENT_URI)).withValues(toValues()).build());
        } else {
            ContentValues values = new ContentValues();
            // Visibility is always written. Name and colour go to the provider only when the
            // account allows it; otherwise the preferences written in save hold them.
            values.put(CalendarContract.Calendars.VISIBLE, visible ? 1 : 0);
            if (CalendarFeatures.canUpdateDisplayName(accountName, accountType)) {
                values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            }
            // Both colour update capabilities are needed; when either is missing, the colour stays
            // in the "Color" preference.
            if (CalendarFeatures.canUpdateColorId(accountName, accountType) && CalendarFeatures.canUpdateColorWithoutId(accountName, accountType)) {
                values.put(CalendarContract.Calendars.CALENDAR_COLOR, originalColor);
                values.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, colorKey);
            }
            Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath(id).build();
            operation = new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(getUri(uri)).withValues(values).build());
        }
        // When broadcast is false, the operation is told not to notify observers of the change.
        operation.setNotifyChange(broadcast);
        return operation;
    }

    /**
     * Inserts the calendar on the calling thread and takes over the new id, so events can be added
     * to it right away.
     */
    public void insertBlocking(Context context) {
        // Unlike save, this returns only after the provider has answered.
        Uri uri = context.getContentResolver().insert(getUri(CalendarContract.Calendars.CONTENT_URI), toValues());
        if (uri != null) {
            // The new row id is the last segment of the returned URI. On a null URI nothing
            // changes and id stays null.
            id = uri.getLastPathSegment();
            // toValues wrote name and originalColor to the provider, so these are the values
            // fromCursor will read back. Setting them here makes the preference keys below match
            // the keys of the next read.
            databaseName = name;
            databaseColor = originalColor;
            saveLocalValues(context, id);
        }
    }

    /**
     * Keys must match those built in fromCursor. apply makes the values visible to later reads in
     * this process before they reach disk.
     */
    private void saveLocalValues(Context context, String calendarId) {
        // Favorite and ringtone are always written, even when they hold the defaults -1 and null.
        context.getSharedPreferences("Favorite", Context.MODE_PRIVATE).edit().putInt(calendarId + accountName, favorite).apply();
        context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE).edit().putString(calendarId + accountName, ringtoneUri).apply();

        if (!CalendarFeatures.canUpdateDisplayName(accountName, accountType)) {
            context.getSharedPreferences("Name", Context.MODE_PRIVATE).edit().putString(calendarId + accountName + databaseName, name).apply();
        }
        if (!CalendarFeatures.canInsertColorId(accountName, accountType) ||
                !CalendarFeatures.canInsertColorWithoutId(accountName, accountType) ||
                !CalendarFeatures.canUpdateColorId(accountName, accountType) ||
                !CalendarFeatures.canUpdateColorWithoutId(accountName, accountType)) {
            // Keyed by databaseColor, the provider colour after EMUI mapping, just as fromCursor
            // reads it.
            context.getSharedPreferences("Color", Context.MODE_PRIVATE).edit().putInt(calendarId + accountName + databaseColor, originalColor).apply();
        }
    }

    @Override
    public void delete(Context context) {
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath(id).build();
        CalendarOperation operation = new CalendarOperation(this, 4, ContentProviderOperation.newDelete(getUri(uri)).build());
        // Calendars of synced accounts are removed on the server by their sync adapter.
        operation.setSyncToNetwork(!isLocalCalendarAccount());
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(operation);
    }

    /**
     * Local accounts have no sync adapter, so the app writes their calendars as one.
     */
    private Uri getUri(Uri uri) {
        // Calendars of synced accounts are written as a normal app, through the provider's usual
        // checks.
        if (!isLocalCalendarAccount()) {
            return uri;
        }
        // Sync-adapter calls must name the account, so the account name and type go into the query
        // next to the flag.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        return NotificationChannelUtil.getChannelBaseId("calendar", accountType, accountName, id, ownerAccount);
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public int getDatabaseColor() {
        return databaseColor;
    }

    public void setColorKey(String colorKey) {
        this.colorKey = colorKey;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public void setSynchronizeGoogleDriveAttachments(boolean synchronizeGoogleDriveAttachments) {
        this.synchronizeGoogleDriveAttachments = synchronizeGoogleDriveAttachments;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written after the base class's fields, in the order the parcel constructor
        // reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(ownerAccount);
        dest.writeString(colorKey);
        dest.writeInt(databaseColor);
        dest.writeByte(showNotifications ? (byte) 1 : (byte) 0);
        dest.writeByte(synchronizeGoogleDriveAttachments ? (byte) 1 : (byte) 0);
    }

    protected CalendarModel(Parcel in) {
        super(in);
        ownerAccount = in.readString();
        colorKey = in.readString();
        databaseColor = in.readInt();
        showNotifications = in.readByte() != 0;
        synchronizeGoogleDriveAttachments = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CalendarModel> CREATOR = new Parcelable.Creator<CalendarModel>() {
        public CalendarModel createFromParcel(Parcel source) {
            return new CalendarModel(source);
        }

        public CalendarModel[] newArray(int size) {
            return new CalendarModel[size];
        }
    };
}
