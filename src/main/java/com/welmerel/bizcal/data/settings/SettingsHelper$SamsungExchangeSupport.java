package com.welmerel.bizcal.data.settings;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.preference.PreferenceManager;

public class SettingsHelper$SamsungExchangeSupport {
    /**
     * After the first call the result is cached in "samsung_exchange". A stored value, including
     * one written by setPrefSamsungExchangeSupport, always wins over probing.
     */
    public static boolean getSamsungExchangeSupport(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean samsungExchange;

        if (prefs.contains("samsung_exchange")) {
            samsungExchange = prefs.getBoolean("samsung_exchange", false);
        } else {
            // Probe whether the calendar provider knows the Samsung-specific column
            try {
                Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, 0);
                // Queries event id 0 only to learn whether the provider accepts the column; no
                // matching row is needed.
                Cursor c = context.getContentResolver().query(builder.build(), new String[]{"availabilityStatus"}, null, null, null);
                if (c != null) {
                    c.close();
                }
                // A null cursor also counts as support. Only IllegalArgumentException counts as no
                // support.
                samsungExchange = true;
            } catch (IllegalArgumentException exception) {
                // The provider rejected the unknown column.
                samsungExchange = false;
            }
            // Any other exception propagates and nothing is stored, so the probe runs again on the
            // next call.
            setPrefSamsungExchangeSupport(context, samsungExchange);
        }
        return samsungExchange;
    }

    public static void setPrefSamsungExchangeSupport(Context context, boolean supportAvailable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("samsung_exchange", supportAvailable).apply();
    }
}
