/*
 * Declares a content provider whose four URIs (calendar, event, birthday and newId) are built from
 * one authority. Every operation stores nothing and returns null or 0. All four paths are
 * registered in the matcher with the same code.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CustomListenerProvider extends ContentProvider {

    /**
     * The matcher below repeats this authority as a literal string. The two must stay identical
     * for a URI built here to match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.welmerel.calendar.custom.listener.provider");

    public static final Uri CALENDAR_URI = CONTENT_URI.buildUpon()
            .appendPath("calendar")
            .build();
    public static final Uri EVENT_URI = CONTENT_URI.buildUpon()
            .appendPath("event")
            .build();
    public static final Uri BIRTHDAY_URI = CONTENT_URI.buildUpon()
            .appendPath("birthday")
            .build();
    public static final Uri ID_UPDATE_URI = CONTENT_URI.buildUpon()
            .appendPath("newId")
            .build();

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // All four paths share code 1, so a match cannot tell them apart. Only the exact paths are
        // registered, so a URI with an extra segment, such as event/5, gives NO_MATCH.
        URI_MATCHER.addURI("com.welmerel.calendar.custom.listener.provider", "calendar", 1);
        URI_MATCHER.addURI("com.welmerel.calendar.custom.listener.provider", "event", 1);
        URI_MATCHER.addURI("com.welmerel.calendar.custom.listener.provider", "birthday", 1);
        URI_MATCHER.addURI("com.welmerel.calendar.custom.listener.provider", "newId", 1);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded successfully. There is no setup to do.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers get a null cursor, so any query against this provider needs a null check.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
