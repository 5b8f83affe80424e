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
 * Opens tasks.db and, on first creation, builds the reminders, history,
 * recurrent_all_day_events_duration and locations tables.
 */
public class TasksDatabaseHelper extends SQLiteOpenHelper {
    public Context mContext;

    TasksDatabaseHelper(Context context) {
        // Raising this version number makes existing installs run onUpgrade on next open.
        super(context, "tasks.db", null, 101200);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // With foreign keys disabled, SQLite does not enforce the CASCADE clauses declared on
        // reminders.task_id. Deleting or renaming a task id does not touch its reminders.
        db.setForeignKeyConstraintsEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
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
        sb.append("primary key (reminder_id), ");
        // SQLite accepts a reference to a table that is absent from this schema. With foreign keys
        // off, this clause has no effect.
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
        sb.append("create table if not exists recurrent_all_day_events_duration (");
        sb.append("_id text not null, ");
        sb.append("event_id text not null, ");
        sb.append("duration_millis integer not null, ");
        sb.append("sync_changed_flag integer not null, ");
        sb.append("sync_deleted_flag integer not null, ");
        sb.append("primary key (_id));");
        db.execSQL(sb.toString());

        sb = new StringBuilder();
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

        // These defaults are written only when the database is first created, not on upgrade.
        DateTimeUtil.setAgendaIndicatorsDefValues(mContext);
        StoreUtil.setStoreSpecificDefValues(mContext);
    }

    @Override
    @SuppressLint({"MissingPermission", "ApplySharedPref"})
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.log("BC2_Database", "database upgrade! old version: " + oldVersion + ", new version: " + newVersion);

        // Reset GcmId and request a forced sync
        SettingsHelper.Sync.setGcmId(mContext, null);
        // Manual plus expedited asks for an immediate sync, and do-not-retry means a failed
        // attempt is not rescheduled. A null account requests the sync for every account of the
        // authority.
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        ContentResolver.requestSync(null, TasksContract.AUTHORITY, settingsBundle);

        //Update all widgets
        WidgetProvider.updateAllWidgets(mContext, false, false);
    }
}
