/*
 * Creates and opens the local SQLite database tasks.db at schema version 101200. onCreate builds
 * the full schema with literal SQL and then writes default preference values. The schema covers
 * tasks, lists, reminders, history, locations, templates, birthdays, categories, attachments,
 * shared users and colorized days. onConfigure turns off foreign key enforcement on every open.
 * onUpgrade leaves the tables unchanged: it logs the versions, clears the stored GCM id, requests
 * an expedited sync for the tasks authority and refreshes all widgets.
 */
package com.welmerel.bizcal.data.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.StoreUtil;

/**
 * Opens tasks.db and, on first creation, builds one table for each TasksContract.Table entry.
 */
public class TasksDatabaseHelper extends SQLiteOpenHelper {
    /**
     * This is the context passed at construction. onCreate and onUpgrade use it for preferences,
     * sync settings and widget updates.
     */
    public Context mContext;

    TasksDatabaseHelper(Context context) {
        // Raising this number runs onUpgrade, which does not alter tables, so a column added in
        // onCreate reaches only fresh databases. Opening a file with a higher version throws,
        // because onDowngrade is not overridden.
        super(context, "tasks.db", null, 101200);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on each open, before onCreate or onUpgrade. With enforcement off,
        // references between tables are never checked and cascades never run.
        db.setForeignKeyConstraintsEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // The reminders table names tasks before that table exists. SQLite accepts this forward
        // reference.
        sb.append("create table reminders (");
        sb.append("task_id text not null, ");
        sb.append("reminder_id text not null, ");
        sb.append("reminder_method integer not null, ");
        sb.append("reminder_minutes integer not null, ");
        sb.append("reminder_status integer not null, ");
        sb.append("reminder_snoozed_minutes integer not null, ");
        sb.append("reminder_alarm_time integer not null, ");
        sb.append("sync_changed_flag integer not null, ");
        sb.append("sync_deleted_flag integer not null, ");
        // Reminders are keyed by reminder_id alone, so one reminder id cannot appear under two
        // tasks.
        sb.append("primary key (reminder_id), ");
        // With foreign keys off, this clause has no effect.
        sb.append("foreign key (task_id) references tasks"
                + " (task_id) ON DELETE CASCADE ON UPDATE CASCADE);");
        db.execSQL(sb.toString());
        sb = new StringBuilder();

        sb.append("create table history (");
        sb.append("_id text not null, ");
        sb.append("type integer not null, ");
        sb.append("content text not null, ");
        sb.append("timestamp integer not null, ");
        sb.append("count integer not null,");
        sb.append("sync_changed_flag integer not null, ");
        sb.append("sync_deleted_flag integer not null, ");
        sb.append("primary key (_id));");
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        // "if not exists" makes no difference here, because onCreate only runs on an empty
        // database.
        sb.append("create table if not exists recurrent_all_day_events_duration (");
        sb.append("_id text not null, ");
        sb.append("event_id text not null, ");
        sb.append("duration_millis integer not null, ");
        sb.append("sync_changed_flag integer not null, ");
        sb.append("sync_deleted_flag integer not null, ");
        sb.append("primary key (_id));");
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        // address_line, custom_name and latLng may be null. Every other column is not null, so an
        // insert must supply all of them.
        sb.append("create table if not exists locations (");
        sb.append("_id text not null, ");
        sb.append("location text not null, ");
        sb.append("address text not null, ");
        sb.append("address_line text, ");
        sb.append("custom_name text, ");
        sb.append("latLng text, ");
        sb.append("quality integer not null, ");
        sb.append("timestamp integer not null, ");
        sb.append("count integer not null, ");
        sb.append("sync_changed_flag integer not null, ");
        sb.append("sync_deleted_flag integer not null, ");
        sb.append("primary key (_id));");
        db.execSQL(sb.toString());

        // From this table on, only the key column is declared not null, so every other column
        // accepts null.
        db.execSQL("create table tasklists (tasklist_id text not null, tasklist_name text, tasklist_color integer, tasklist_timezone text, tasklist_custom_ringtone text, tasklist_custom_notification_channel_version integer, tasklist_visibility integer, tasklist_favorite integer, tasklist_is_primary integer, tasklist_access_level integer, tasklist_etag text, tasklist_account_name text, tasklist_account_type text, sync_changed_flag integer, sync_deleted_flag integer, sync_external_id text, primary key (tasklist_id));");
        db.execSQL("create table tasks (task_id text not null, tasklist_id text, task_parent_id text, task_before_id text, task_title text, task_color integer, task_duedate integer, task_allday integer, task_timezone text, task_dueday integer, task_dueminute integer, task_location text, task_description text, task_linkedcontact text, task_rrule text, task_status integer, task_priority integer, task_repeat_use_completion_time integer, task_trashed integer, task_has_reminders integer, task_has_subtasks integer, task_is_expanded integer, task_etag text, task_assigned_to text, task_completed_date_time integer, task_owner text, task_start_date_time integer, task_status_detailed text, task_sensitivity text, sync_changed_flag integer, sync_deleted_flag integer, sync_external_id text, primary key (task_id));");
        db.execSQL("create table templates (_id text not null, template_name text, template_type integer, calendar_name_and_account text, title text, time integer, duration_days integer, location text, description text, reminder text, priority integer, guests text, show_me_as integer, privacy integer, rrule text, custom_color_key text, custom_color integer, linkedcontact text, timestamp integer, count integer, sync_changed_flag integer, sync_deleted_flag integer, emoticon text, primary key (_id));");
        db.execSQL("create table birthday_accounts (birthday_account_id text not null, birthday_account_name text, birthday_account_type text, birthday_account_visibility integer, sync_changed_flag integer, sync_deleted_flag integer, primary key (birthday_account_id));");
        db.execSQL("create table birthdaytypes (birthdaytype_id text not null, birthdaytype_type integer, birthdaytype_name text, birthdaytype_color integer, birthdaytype_custom_ringtone text, birthdaytype_custom_notification_channel_version integer, birthdaytype_visibility integer, birthdaytype_favorite integer, birthdaytype_is_primary integer, sync_changed_flag integer, sync_deleted_flag integer, primary key (birthdaytype_id));");
        db.execSQL("create table birthdays (birthday_id text not null, birthday_account_id text, birthdaytype_type integer, birthday_sync_id text, birthday_contact_id text, birthday_rawcontact_id text, birthday_data_id text, birthday_lookup_key text, birthday_name text, birthday_date text, birthday_day_of_month integer, birthday_month integer, birthday_year integer, birthday_trashed integer, birthday_color integer, birthday_description text, birthday_linked_contact text, birthday_linked_contacts text, birthday_has_reminders integer, birthday_custom_label text, sync_changed_flag integer, sync_deleted_flag integer, primary key (birthday_id));");
        // As in reminders, the key is reminder_id alone and does not include the birthday id.
        db.execSQL("create table birthday_reminders (birthday_id text not null, reminder_id text not null, reminder_method integer, reminder_minutes integer, reminder_status integer, reminder_snoozed_minutes integer, reminder_alarm_time integer, sync_changed_flag integer, sync_deleted_flag integer, primary key (reminder_id));");
        db.execSQL("create table collectiongroups (collectiongroup_id text not null, collectiongroup_name text, collectiongroup_color integer, collectiongroup_visibility integer, collectiongroup_favorite integer, collectiongroup_collections text, sync_changed_flag integer, sync_deleted_flag integer, primary key (collectiongroup_id));");
        db.execSQL("create table categories (_id text not null, name text, color integer, colorKey text, accountName text, accountType text, sync_changed_flag integer, sync_deleted_flag integer, sync_external_id text, primary key (_id));");
        // _id is the category id (joined USING (_id)), so it repeats across events and tasks.
        db.execSQL("create table event_categories (_id text not null, eventId text, categoryId text, position integer);");
        // This table has the same shape as event_categories and no primary key, so duplicate rows
        // are allowed.
        db.execSQL("create table task_categories (_id text not null, taskId text, categoryId text, position integer);");
        db.execSQL("create table event_attachments (_id text not null, eventId text, eventSyncId text, name text, mimeType text, sourceUrl text, thumbnailUrl text, isFolder integer, provider text, mail text, path text, attendee_access integer, sync_changed_flag integer, sync_deleted_flag integer, sync_external_id text, primary key (_id));");
        db.execSQL("create table task_attachments (_id text not null, taskId text, name text, mimeType text, sourceUrl text, thumbnailUrl text, isFolder integer, provider text, mail text, path text, attendee_access integer, sync_changed_flag integer, sync_deleted_flag integer, sync_external_id text, primary key (_id));");
        // Unlike most tables here, this one has no sync flag columns.
        db.execSQL("create table shared_microsoft_users (_id text not null, accountName text, accountType text, userId text, userPrincipalName text, primary key (_id));");
        // julian_day is the key, so each day holds at most one background color.
        db.execSQL("create table colorized_days (julian_day integer not null, day_bg_color integer, sync_changed_flag integer, sync_deleted_flag integer, primary key (julian_day));");

        // These defaults are written only when the database is first created, for example on a new
        // install or after the app data is cleared.
        DateTimeUtil.setAgendaIndicatorsDefValues(mContext);
        StoreUtil.setStoreSpecificDefValues(mContext);
    }

    /**
     * Runs on the thread that opens the database, whenever the stored version is lower than
     * 101200. It changes no schema and only triggers a fresh sync and a widget refresh.
     */
    @Override
    @SuppressLint({"MissingPermission", "ApplySharedPref"})
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.log("BC2_Database", "database upgrade! old version: " + oldVersion + ", new version: " + newVersion);

        // Reset GcmId and request a forced sync
        SettingsHelper.Sync.setGcmId(mContext, null);
        // The manual flag ignores the user's auto-sync setting and backoff. The expedited flag
        // asks for the sync to run ahead of others. The do-not-retry flag stops the sync from
        // being rescheduled after a soft error.
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        // A null account requests the sync for every account that syncs this authority.
        ContentResolver.requestSync(null, TasksContract.AUTHORITY, settingsBundle);

        //Update all widgets
        WidgetProvider.updateAllWidgets(mContext, false, false);
    }
}
