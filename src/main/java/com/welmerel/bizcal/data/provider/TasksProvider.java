/*
 * Serves the app's tasks, task lists, reminders, templates, history, birthdays, categories,
 * attachments and related tables as an Android content provider. Each request URI is matched to an
 * integer code, and that code becomes an index into TasksContract.Table. The database work for a
 * request runs inside one SQLite transaction. After a write, change notifications go through a
 * lazily created handler thread, where a newer message for the same first path segment replaces a
 * pending one. Each notification is then delivered to content observers and broadcast to two app
 * receivers.
 */
package com.welmerel.bizcal.data.provider;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.BizCalReceiver;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.reminder.alerts.AlertReceiver;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Row-level work comes from TasksProviderLogic: insert, bulkInsert, update, delete, checkTask,
 * moveTask, trashTask, getSelectionString and addSyncSelection. The methods here pick the table,
 * rewrite special URI codes, manage the transaction and notify.
 */
public class TasksProvider extends TasksProviderLogic {

    /**
     * Started on the first notifyChange call and kept afterward; its looper runs NotifyHandler.
     */
    private HandlerThread mNotifyHandlerThread;
    private NotifyHandler mNotifyHandler;
    /**
     * Maps the first path segment of a notified URI to a message code, given as 0, 1, 2 and so on
     * in order of first use, so that pending messages for one segment can be removed by code.
     */
    private final HashMap<String, Integer> mUriMap = new HashMap<String, Integer> ();

    /**
     * The methods below rely on this code scheme. Codes 1 to 19 are collection URIs whose code is
     * the TasksContract.Table index, 21 to 39 address one row of the same table (index plus 20),
     * and 40 and above are action URIs. For example, "tasks" gives 2 and "tasks/abc" gives 22, and
     * both reach Table.values()[2].
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasklists", 1);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasklists/*", 21);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasklists-incChannelVersion", 46);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasks", 2);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasks/*", 22);
        // Action URIs with wildcard segments; their segments are read by the inherited action
        // methods that update calls.
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasks-check/*/*/*", 40);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasks-expandstate/*/*", 48);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasks-move/*/*/*", 41);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "tasks-trash/*/*/*/*", 42);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "reminders", 3);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "reminders/*", 23);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "reminders-task/*", 43);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "templates", 4);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "templates/*", 24);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "history", 5);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "history/*", 25);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "history/*", 25);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthday_accounts", 6);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthday_accounts/*", 26);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthdaytypes", 7);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthdaytypes/*", 27);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthdaytypes-incChannelVersion", 47);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthdays", 8);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthdays/*", 28);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthday_reminders", 9);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthday_reminders/*", 29);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "birthday_reminders-birthday/*", 44);

        // Handled only by update, which calls updateTimezone for it.
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "timezone-update", 45);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "collectiongroups", 10);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "collectiongroups/*", 30);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "categories", 11);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "categories/*", 31);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "event_categories",  12);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "event_categories/*",  32);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "task_categories",  13);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "task_categories/*",  33);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "event_attachments", 14);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "event_attachments/*", 34);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "task_attachments", 15);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "task_attachments/*", 35);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "shared_microsoft_users", 16);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "shared_microsoft_users/*", 36);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "recurrent_all_day_events_duration", 17);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "recurrent_all_day_events_duration/*", 37);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "colorized_days", 18);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "colorized_days/*", 38);

        URI_MATCHER.addURI(TasksContract.AUTHORITY, "locations", 19);
        URI_MATCHER.addURI(TasksContract.AUTHORITY, "locations/*", 39);
    }

    private TasksDatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Opens the database right away
        mDbHelper = new TasksDatabaseHelper(getContext());
        // Any work the helper does when the database is first opened therefore runs at provider
        // start, not on the first request.
        mDbHelper.getWritableDatabase();
        return true;
    }

    /**
     * Builds the MIME type from the table name: "vnd.android.cursor.item/<table>" for an id URI
     * and "vnd.android.cursor.dir/<table>" for a collection. For example, "reminders/xyz" matches
     * 23, becomes index 3 and yields an item type for that table.
     */
    @Override
    public String getType(Uri uri){
        int main = URI_MATCHER.match(uri);

        // action uris (40 and above) have no type
        if (main >= 40) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular and id uris");
        }

        boolean isIdUri = main >= 20;
        if (isIdUri) {
            main -= 20;
        }

        return "vnd.android.cursor."
                + (isIdUri ? "item" : "dir")
                + "/" + TasksContract.Table.values()[main].getTable();
    }

    /**
     * Resolves the table, narrows the selection for id and lookup URIs, lets addSyncSelection
     * adjust it, then queries. If the query throws, the exception is logged and the cursor
     * assigned so far is returned; that is null when db.query itself failed, so callers must
     * handle a null result.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        int main = URI_MATCHER.match(uri);

        // "reminders-task/<taskId>" is served as a reminders query limited to that task; rewriting
        // the code to 3 makes the steps below treat it as a plain collection query.
        if (main == 43) {
            selection = getSelectionString(selection, "task_id", "=", uri.getPathSegments().get(1));
            main = 3;
        } else if (main == 44) {
            // Same pattern for the reminders of one birthday, rewritten to the birthday reminders
            // collection code 9.
            selection = getSelectionString(selection, "birthday_id", "=", uri.getPathSegments().get(1));
            main = 9;
        } else if (main >= 40) {
            // all other action uris should not be matched
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular and id uris");
        }

        boolean isIdUri = main >= 20;
        if (isIdUri) {
            main -= 20;
        }

        TasksContract.Table table = TasksContract.Table.values()[main];

        if (isIdUri) {
            // The second path segment (for "tasks/abc", that is "abc") is matched against the
            // table's primary id column.
            selection = getSelectionString(selection, table.getPrimaryId(), "=", uri.getPathSegments().get(1));
        }

        selection = addSyncSelection(uri, selection, table);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor c = null;

        try {

            // A null projection uses the table's default column list from the contract.
            if (projection == null) {
                c = db.query(table.getFrom(), table.getProjection(), selection, selectionArgs, null, null, sortOrder);
            } else {
                c = db.query(table.getFrom(), projection, selection, selectionArgs, null, null, sortOrder);
            }

            // Ties the cursor to the table's content URI, so a later notifyChange on that URI
            // tells observers to requery.
            c.setNotificationUri(mDbHelper.mContext.getContentResolver(), table.getContentUri());
            c.moveToFirst();
        }
        catch (Exception e) {
            LogUtil.logException(e);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs are accepted for inserts.
        int main = URI_MATCHER.match(uri);

        if (main >= 20) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular uris");
        }

        TasksContract.Table table = TasksContract.Table.values()[main];

        // A missing string id for a task list, task or reminder is filled with a random UUID. The
        // caller's ContentValues is modified in place, so it carries the generated id afterward.
        if (table == TasksContract.Table.TASKLISTS && !values.containsKey("tasklist_id")) {
            values.put("tasklist_id", UUID.randomUUID().toString());
        }
        else if (table == TasksContract.Table.TASKS && !values.containsKey("task_id")) {
            values.put("task_id", UUID.randomUUID().toString());
        }
        else if (table == TasksContract.Table.REMINDERS && !values.containsKey("reminder_id")) {
            values.put("reminder_id", UUID.randomUUID().toString());
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long newId = 0;
        try {
            // If the inherited insert throws, setTransactionSuccessful is skipped, and
            // endTransaction rolls the insert back before the exception propagates.
            db.beginTransaction();

            newId = insert(db, table, uri, values);

            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        // immediate is false, so delivery waits one second, and a burst of inserts under the same
        // first path segment ends in one notification.
        notifyChange(uri, false);

        // The request URI with the row id from the inherited insert appended; for example,
        // "…/tasks" with id 42 becomes "…/tasks/42".
        return ContentUris.withAppendedId(uri, newId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int main = URI_MATCHER.match(uri);

        if (main >= 20) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular uris");
        }

        TasksContract.Table table = TasksContract.Table.values()[main];
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int insertCount = 0;

        try {
            // All rows go in within one transaction, so a failure in any row rolls all of them
            // back.
            db.beginTransaction();

            insertCount = bulkInsert(db, table, uri, values);

            db.setTransactionSuccessful();
            notifyChange(uri, false);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Posting again replaces the message posted inside the try, because notifyChange removes
        // pending messages with the same code; one delayed notification remains.
        notifyChange(uri, false);
        return insertCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Accepts id and action URIs. Two collection URIs are allowed through rewriting: birthdays
        // (8), and task lists (1) when a selection is given. Both become direct table updates that
        // use the caller's selection.
        int main = URI_MATCHER.match(uri);

        boolean hasReminders = false;

        // Rewriting to 28 makes the table index below 8, and hasReminders sends the request to a
        // plain db.update with the caller's selection.
        if (main == 8) {
            main = 28;
            hasReminders = true;
        }

        // A task list update with a selection takes the same direct path; without a selection the
        // collection URI is rejected below.
        if (main == 1 && selection != null) {
            main = 21;
            hasReminders = true;
        }

        // Rejects the remaining collection URIs and the reminder lookup URI, which only query
        // supports.
        if (main < 20 || main == 43) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for id uris");
        }

        // "notify_change=false" suppresses notification, and a missing parameter keeps it on.
        // Boolean.parseBoolean turns any value other than a case-insensitive "true" into false.
        String sNotify = Util.getQueryParameter(uri, "notify_change");
        boolean notify = true;
        if (sNotify != null) {
            notify = Boolean.parseBoolean(sNotify);
        }

        // Task list and birthday type updates (21 and 27) skip the one-second delay, and so does a
        // task list collection update rewritten to 21.
        boolean immediate = main == 27 || main == 21;

        // action uris all work on the tasks table
        TasksContract.Table table = TasksContract.Table.values()[(main >= 40 ? 22 : main) - 20];

        // The table above resolves to index 2 for every action code (41 → 22 → 2) and to the code
        // minus 20 for id codes (24 → 4).
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int updatedRows = 0;

        try {

            db.beginTransaction();

            // For check, move and trash, the notification URI becomes the tasks collection URI, so
            // observers of tasks hear of the change instead of observers of the action path.
            if (main == 40) {
                updatedRows = checkTask(db, table, uri);
                uri = TasksContract.Tasks.CONTENT_URI;
            } else if (main == 48) {
                updatedRows = setExpandState(db, table, uri);
            } else if (main == 41) {
                updatedRows = moveTask(db, table, uri);
                uri = TasksContract.Tasks.CONTENT_URI;
            } else if (main == 42) {
                updatedRows = trashTask(db, table, uri);
                uri = TasksContract.Tasks.CONTENT_URI;
            } else if (main == 45) {
                updatedRows = updateTimezone(db);
            } else if (hasReminders) {
                updatedRows = db.update(table.getTable(), values, selection, selectionArgs);
            } else if (main == 46 || main == 47) {
                incrementNotificationChannelVersions(db, main == 46);
            } else {
                // Remaining URIs use the inherited update, which receives the URI and values but
                // not the caller's selection.
                updatedRows = update(db, table, uri, values);
            }

            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Notifying after the transaction ends means observers that requery see committed data.
        if (notify) {
            notifyChange(uri, immediate);
        }

        return updatedRows;
    }

    @SuppressLint("range")
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int main = URI_MATCHER.match(uri);

        boolean updateBirthdays = false;
        if ((main == 9)) {
            main = 29;
            updateBirthdays = true;
        }

        if (main >= 40) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for id uris");
        }

        boolean isIdUri = main >= 20;

        if (isIdUri) {

            TasksContract.Table table = TasksContract.Table.values()[main - 20];
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            int deletedRows = 0;

            try {

                db.beginTransaction();

                // Birthday reminders are deleted by the caller's selection. birthday_has_reminders
                // is then recomputed for each birthday inside the same transaction, so the flag
                // matches the rows that remain.
                if (updateBirthdays) {
                    deletedRows = db.delete(table.getTable(), selection, selectionArgs);

                    // refresh birthday_has_reminders for every birthday
                    Cursor cursor = db.query(true, "birthdays", new String[] { "birthday_id" }, null, null, null, null, null, null);

                    if (cursor != null) {
                        // Resets the position so the loop starts from the first row.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            String birthdayId = cursor.getString(cursor.getColumnIndex("birthday_id"));
                            String[] birthdayArgs = new String[] { String.valueOf(birthdayId) };

                            Cursor birthdayCursor = db.query("birthday_reminders", null, "birthday_id=? AND sync_deleted_flag=0", birthdayArgs, null, null, null);

                            ContentValues birthdayValues = new ContentValues(1);
                            // Set to 1 when at least one non-deleted reminder remains for the
                            // birthday, else 0; a birthday whose two reminders were both just
                            // deleted gets 0.
                            birthdayValues.put("birthday_has_reminders", birthdayCursor.getCount() > 0 ? 1 : 0);

                            birthdayCursor.close();

                            // Only birthdays not flagged as deleted receive the new value.
                            db.update("birthdays", birthdayValues, "birthday_id=? AND sync_deleted_flag=0", birthdayArgs);
                        }

                        cursor.close();
                    }
                } else {
                    deletedRows = delete(db, table, uri);
                }

                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }

            // Notifies at once unless isCallerSyncAdapter reports a sync adapter caller, in which
            // case the one-second delay applies.
            notifyChange(uri, !isCallerSyncAdapter(uri));

            return deletedRows;

        } else {
            TasksContract.Table table = TasksContract.Table.values()[main];
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            int deleteCount = 0;

            try {

                db.beginTransaction();

                // Collection deletes go to the inherited delete with the caller's selection.
                deleteCount = delete(db, table, uri, selection, selectionArgs);

                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }

            // A collection delete notifies only when caller_is_sync_adapter equals
            // "pretend_to_be_syncadapter"; otherwise nothing is posted from here.
            String sNotify = Util.getQueryParameter(uri, "caller_is_sync_adapter");
            if (TextUtils.equals(sNotify, "pretend_to_be_syncadapter")) {
                notifyChange(uri, !isCallerSyncAdapter(uri));
            }

            return deleteCount;
        }
    }

    /**
     * Synchronized because provider calls can arrive on several binder threads, while this method
     * lazily creates the thread and handler and grows mUriMap. A URI with no path segments is
     * notified at once on the calling thread.
     */
    private synchronized void notifyChange(Uri uri, boolean immediate) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments == null || pathSegments.size() <= 0) {
            notifyChangePrompt(mDbHelper.mContext, uri);
            return;
        }

        // Keying by the first path segment gives "tasks/a" and "tasks/b" the same code, while
        // "reminders/x" gets its own.
        String authority = pathSegments.get(0);
        Integer uriCode = mUriMap.get(authority);
        if (uriCode == null) {
            uriCode = mUriMap.size();
            mUriMap.put(authority, uriCode);
        }

        // Pending messages are dropped by code, so if a change for tasks/a is still waiting when
        // tasks/b arrives, only tasks/b is delivered. Right after creation nothing can be pending.
        if (mNotifyHandler == null) {
            if (mNotifyHandlerThread == null) {
                mNotifyHandlerThread = new HandlerThread("NotifyHandlerThread");
                mNotifyHandlerThread.start();
            }
            if (mNotifyHandlerThread.isAlive()) {
                mNotifyHandler = new NotifyHandler(mNotifyHandlerThread.getLooper());
            } else {
                // If the notification thread can't start for some reason, use the main looper for notifications
                mNotifyHandler = new NotifyHandler(Looper.getMainLooper());
            }
        } else {
            // If the handler already existed, clear out pending messages as we add a new one below
            mNotifyHandler.removeMessages(uriCode);
        }

        // The message carries the URI as a string in its data bundle and the segment code in what,
        // which is the value removeMessages matches.
        Message msg = mNotifyHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("notify.uri", uri.toString());

        msg.setData(bundle);
        msg.what = uriCode;

        // Immediate messages are queued at once. Others wait 1000 ms, which gives later changes
        // under the same segment time to replace them.
        if (immediate) {
            mNotifyHandler.sendMessage(msg);
        } else {
            mNotifyHandler.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * Runs on the notify thread's looper, or the main looper as fallback. It turns each message
     * that survived back into a URI for notifyChangePrompt.
     */
    private final class NotifyHandler extends Handler {
        NotifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                Uri uri = Uri.parse(bundle.getString("notify.uri"));
                if (uri != null) {
                    notifyChangePrompt(mDbHelper.mContext, uri);
                }
            }
        }
    }

    /**
     * Notifies observers and also sends the receiver broadcasts; a null context does nothing.
     */
    public static void notifyChangePrompt(Context context, Uri uri) {
        if (context != null) {
            notifyChangePromptReceivers(context, uri, true, Settings.ReminderOngoing.getIsEnabled(context));
        }
    }

    /**
     * Lets the caller skip the broadcasts. Unlike notifyChangePrompt it does not check context, so
     * context must not be null.
     */
    public static void notifyChangeTaskPrompt(Context context, Uri uri, boolean sendBroadcastToAlertReceiver) {
        notifyChangePromptReceivers(context, uri, sendBroadcastToAlertReceiver, Settings.ReminderOngoing.getIsEnabled(context) && Settings.Ui.getTasksHideCompleted(context));
    }

    private static void notifyChangePromptReceivers(Context context, Uri uri, boolean sendBroadcastToAlertReceiver, boolean withOngoingNotification) {
        // The third argument is syncToNetwork. It is false for changes made by a sync adapter, so
        // those changes do not request another sync.
        context.getContentResolver().notifyChange(uri, null, !isCallerSyncAdapter(uri));
        if (sendBroadcastToAlertReceiver) {
            // Explicit broadcasts that carry the changed URI as data, one to BizCalReceiver and
            // one to AlertReceiver.
            context.sendBroadcast(new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", uri, context, BizCalReceiver.class));
            context.sendBroadcast(new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", uri, context, AlertReceiver.class));
        }
    }
}
