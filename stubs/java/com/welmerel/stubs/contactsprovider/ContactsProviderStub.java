/*
 * Stand-in for the device's contacts provider (authority com.android.contacts, ContactsContract),
 * which Robolectric lacks. It is not part of the app: the start command and the tests register it
 * (Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY)); the
 * app's manifest does not name it. SQLite-backed, with only the URIs and columns the app uses: the
 * email rows of contacts (attendee suggestions, members of a contact group), the data rows
 * (group memberships) and the group summaries (contact group suggestions). Contacts are put in as
 * a sync adapter would: a raw contact, then its data rows (name, email, group membership), and
 * groups; each raw contact stands for one contact.
 */
package com.welmerel.stubs.contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProviderStub extends ContentProvider {

    private static final String DATABASE_NAME = "contacts_provider_stub.db";

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int EMAILS = 3;
    private static final int GROUPS = 4;
    private static final int GROUPS_SUMMARY = 5;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "groups_summary", GROUPS_SUMMARY);
    }

    private DatabaseHelper mDatabaseHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
                    + "photo_thumb_uri TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                    + "mimetype TEXT NOT NULL, data1 TEXT)");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");

            // Data rows carry their contact's name and photo, as the provider's data view does.
            db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id, "
                    + "data.raw_contact_id AS contact_id, data.mimetype AS mimetype, data.data1 AS data1, "
                    + "raw_contacts.display_name AS display_name, raw_contacts.photo_thumb_uri AS photo_thumb_uri "
                    + "FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
            db.execSQL("CREATE VIEW view_groups_summary AS SELECT groups._id AS _id, groups.title AS title, "
                    + "(SELECT COUNT(*) FROM data WHERE data.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
                    + "' AND data.data1 = groups._id) AS summ_count FROM groups");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        String table;
        // Only data, email and group-summary URIs can be queried in this stub; the raw_contacts
        // and groups URIs, which the platform contacts provider also serves for queries, throw
        // here.
        switch (URI_MATCHER.match(uri)) {
            case DATA:
                table = "view_data";
                break;
            case EMAILS:
                table = "view_data";
                selection = DatabaseUtils.concatenateWhere("mimetype = ?", selection);
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] {Email.CONTENT_ITEM_TYPE}, selectionArgs);
                break;
            case GROUPS_SUMMARY:
                table = "view_groups_summary";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long id;
        switch (URI_MATCHER.match(uri)) {
            case RAW_CONTACTS:
                // This stub ignores every given value, account columns included, and stores an
                // empty row; the platform provider keeps them.
                id = db.insertOrThrow("raw_contacts", "display_name", new ContentValues());
                break;
            case DATA:
                // Only the raw contact id, MIME type and data1 are kept; the platform provider
                // also stores the other data columns.
                ContentValues row = new ContentValues();
                row.put("raw_contact_id", values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                row.put("mimetype", values.getAsString(ContactsContract.Data.MIMETYPE));
                row.put("data1", values.getAsString(ContactsContract.Data.DATA1));
                id = db.insertOrThrow("data", null, row);
                // The name row gives the contact its display name.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", row.getAsString("data1"));
                    db.update("raw_contacts", name, "_id = ?", new String[] {String.valueOf(row.getAsLong("raw_contact_id"))});
                }
                break;
            case GROUPS:
                ContentValues group = new ContentValues();
                group.put("title", values.getAsString(ContactsContract.Groups.TITLE));
                id = db.insertOrThrow("groups", null, group);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform provider supports updates, but this stub always throws.
        throw new UnsupportedOperationException("Not used by the app: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes also always throw here, unlike the platform provider.
        throw new UnsupportedOperationException("Not used by the app: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns a MIME type for its URIs; this stub gives null for all of
        // them.
        return null;
    }
}
