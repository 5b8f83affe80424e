package com.welmerel.bizcal.data.model.birthday;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.CalendarOperation;

// not implemented for birthdays
@SuppressLint("ParcelCreator")
public class Birthday extends BaseItem {
    /**
     * Reads nothing from the cursor and hands back this same instance, so the result is never
     * null.
     */
    public Birthday fromCursor(Cursor cursor, Context context) {
        return this;
    }

    @Override
    public void save(Context context, int callerId, String connectedAccountType) {

    }

    @Override
    public void save(Context context, int callerId, String connectedAccountType, boolean syncChanges) {

    }

    @Override
    public void delete(Context context, int callerId) {

    }

    /**
     * Callers get null here and from the two methods below; no provider operation is built for
     * this type.
     */
    @Override
    public CalendarOperation getSaveContentProviderOperations(int callerId, Context context, String connectedAccountType) {
        return null;
    }

    @Override
    public CalendarOperation getDeleteContentProviderOperation(int callerId, Context context) {
        return null;
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        return null;
    }
}
