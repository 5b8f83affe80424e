/*
 * Keeps the tasks, birthdays and reminder tables consistent when rows are written through a
 * content provider. Insert, bulk insert and update fill in derived columns (local due day and
 * minute, reminder alarm time) and sync flags before writing. Afterwards they reset the owner's
 * has_reminders or has_subtasks flag. Checking a main task done spreads its status to its subtasks
 * and, when it has a recurrence rule, inserts the next instance with rescheduled copies of its
 * subtasks and reminders. Deletes from callers that are not sync adapters become soft deletes
 * through the sync flags. Two static Calendar objects are shared by every instance and call.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.EventRecurrence;
import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;
import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bc2contract.TasksContract.Table;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public abstract class TasksProviderLogic extends ContentProvider {

    /**
     * Created on first use and reused by both the due value and alarm helpers. It keeps whatever
     * time and zone the last call set, so each helper sets the instant and zone it needs before
     * reading fields.
     */
    private static Calendar mCalendar;
    /**
     * Reads all-day dates as UTC calendar dates, so an all-day value stored at 00:00 UTC gives
     * that same day in any device zone.
     */
    private static Calendar mUtcCalendar;


    /**
     * Returns the new row id, or -1 when a constraint fails. The has_reminders and has_subtasks
     * flags of a new task or birthday are always forced to 0, whatever the caller supplied; only
     * adding child rows sets them.
     */
    protected long insert(SQLiteDatabase sqLiteDatabase, Table table, Uri uri, ContentValues values) {

        // Set default values
        if(table == Table.TASKS) {
            // Derives task_dueday and task_dueminute, but only when task_duedate is among the
            // values.
            addLocalDueValuesToTask(values);
            values.put("task_has_reminders", 0);
            values.put("task_has_subtasks", 0);
        } else if(table == Table.BIRTHDAY) {
            values.put("birthday_has_reminders", 0);
        } else if(table == Table.REMINDERS || table == Table.BIRTHDAY_REMINDERS) {
            // Reads the owning task or birthday to compute reminder_alarm_time. A reminder whose
            // task_id matches no task throws IllegalStateException, so nothing is inserted.
            addLocalAlarmValuesToReminder(sqLiteDatabase, values);
        }

        // Either sync query parameter makes the row count as written by a sync adapter, which
        // leaves sync_changed_flag at 0.
        boolean isSyncAdapter = isCallerSyncAdapter(uri);
        if(addSyncContents(table)) {
            addSyncContentValues(isSyncAdapter, values, false);
        }

        long id;

        // Insert into the database
        try {
            // insertOrThrow raises SQLiteConstraintException on a constraint violation instead of
            // returning quietly, so this catch is how -1 reaches the caller.
            id = sqLiteDatabase.insertOrThrow(table.getTable(), null, values);
        } catch (SQLiteConstraintException e) {
            LogUtil.logException(e);
            return -1;
        }

        // Update has_subtasks column of parent task
        if(table == Table.TASKS) {

            // Marks the parent as having subtasks. A main task has no task_parent_id, and
            // String.valueOf turns the missing value into the quoted text 'null', so the update
            // only hits a row whose id is that text.
            ContentValues cv = new ContentValues(1);
            cv.put("task_has_subtasks", 1);
            // Sets the parent back to open no matter which status the new subtask has.
            cv.put("task_status", 0);
            String where = getSelectionString(null, "task_id", "=", values.getAsString("task_parent_id"));

            sqLiteDatabase.update("tasks", cv, where, null);
        } else if(table == Table.REMINDERS) {

            ContentValues cv = new ContentValues(1);
            cv.put("task_has_reminders", 1);

            // Adding a reminder always sets the owning task's flag to 1; it is only recounted on
            // update.
            sqLiteDatabase.update("tasks", cv, getSelectionString(null, "task_id", "=", values.getAsString("task_id")), null);
        } else if(table == Table.BIRTHDAY_REMINDERS) {

            ContentValues cv = new ContentValues(1);
            cv.put("birthday_has_reminders", 1);

            // Same as for tasks, but the owner lives in the birthdays table and is matched by
            // birthday_id.
            sqLiteDatabase.update("birthdays", cv, getSelectionString(null, "birthday_id", "=", values.getAsString("birthday_id")), null);
        }

        return id;
    }

    /**
     * Applies the same defaults as insert to each row and returns how many rows went in. The first
     * constraint failure ends the loop, so the count covers only the rows before it and later rows
     * are skipped.
     */
    protected int bulkInsert(SQLiteDatabase sqLiteDatabase, Table table, Uri uri, ContentValues[] valueArray ) {

        int numInserted = 0;

        // A null or empty array inserts nothing and returns 0.
        if(valueArray != null && valueArray.length > 0) {

            // Worked out once, since every row shares the same URI.
            boolean isSyncAdapter = isCallerSyncAdapter(uri);
            ContentValues values;

            try {

                // Insert each of the content values
                for(int i = 0, size = valueArray.length; i < size; i++) {
                    values = valueArray[i];

                    // Set default values
                    if(table == Table.TASKS) {
                        // Unlike insert, a supplied task_has_subtasks is kept here. Only reminders
                        // get alarm values and an update of the owner's flag.
                        addLocalDueValuesToTask(values);
                        values.put("task_has_reminders", 0);
                        if(!values.containsKey("task_has_subtasks")) {
                            values.put("task_has_subtasks", 0);
                        }
                    } else if(table == Table.BIRTHDAY) {
                        values.put("birthday_has_reminders", 0);
                    } else if(table == Table.REMINDERS || table == Table.BIRTHDAY_REMINDERS) {
                        addLocalAlarmValuesToReminder(sqLiteDatabase, values);
                    }

                    if(addSyncContents(table)) {
                        addSyncContentValues(isSyncAdapter, values, false);
                    }

                    // Counts a row only when a row id comes back.
                    if(sqLiteDatabase.insertOrThrow(table.getTable(), null, values) != -1) {
                        numInserted++;
                    }

                    if(table == Table.REMINDERS) {
                        ContentValues cv = new ContentValues(1);
                        cv.put("task_has_reminders", 1);

                        sqLiteDatabase.update("tasks", cv, getSelectionString(null, "task_id", "=", values.getAsString("task_id")), null);
                    } else if(table == Table.BIRTHDAY_REMINDERS) {
                        ContentValues cv = new ContentValues(1);
                        cv.put("birthday_has_reminders", 1);

                        sqLiteDatabase.update("birthdays", cv, getSelectionString(null, "birthday_id", "=", values.getAsString("birthday_id")), null);
                    }
                }

            } catch (SQLiteConstraintException e) {
                // The exception is logged without details; numInserted still holds the rows
                // written before the failure.
                LogUtil.logE("BC2_TaskProvider", "SQL Bulk Insertion failed");
            }
        }

        return numInserted;
    }

    /**
     * Updates one row picked by the id in the second path segment. Afterwards it recomputes the
     * reminder alarms and owner flags this change can affect. Returns the number of rows changed,
     * or 0 on a constraint failure.
     */
    protected int update(SQLiteDatabase sqLiteDatabase, Table table, Uri uri, ContentValues values) {
        if(table == Table.TASKS) {
            // Due values are only recomputed when task_duedate is part of this update.
            addLocalDueValuesToTask(values);
        } else if(table == Table.REMINDERS || table == Table.BIRTHDAY_REMINDERS) {
            addLocalAlarmValuesToReminder(sqLiteDatabase, values);
        }

        boolean isSyncAdapter = isCallerSyncAdapter(uri);
        if(addSyncContents(table)) {
            addSyncContentValues(isSyncAdapter, values, false);
        }

        // Built on the table's primary key. For tasks the same selection and argument are reused
        // below against the reminders table, so the reminders there must carry that column.
        String where = table.getPrimaryId() + "= ?";
        String[] whereArgs = new String[] { uri.getPathSegments().get(1) };

        int affectedRows;
        try {
            affectedRows = sqLiteDatabase.update(table.getTable(), values, where, whereArgs);
        } catch (SQLiteConstraintException e) {
            LogUtil.logException(e);
            return 0;
        }

        if(table == Table.TASKS) {
            // Alarm times depend on both fields, so reminders are only rescheduled when both are
            // written together.
            if(values.containsKey("task_duedate") && values.containsKey("task_allday")) {
                updateReminders(sqLiteDatabase, where, whereArgs, values.getAsLong("task_duedate"), values.getAsBoolean("task_allday"));
            }

            // Read after the update, so a soft delete routed here from delete() is already
            // visible. For example, when the last subtask gets sync_deleted_flag 1, the count
            // below is 0 and the parent's flag drops to 0.
            String parentTaskId = getOwnerId(sqLiteDatabase, table, "task_parent_id", whereArgs, values);
            if(!TextUtils.isEmpty(parentTaskId)) {
                // Counts the parent's children that are not soft deleted, including the row just
                // updated.
                Cursor cursor = sqLiteDatabase.query("tasks", null, "task_parent_id=? AND sync_deleted_flag=0", new String[] { parentTaskId }, null, null, null);

                ContentValues cv = new ContentValues(1);
                cv.put("task_has_subtasks", cursor.getCount() > 0 ? 1 : 0);
                cursor.close();

                sqLiteDatabase.update("tasks", cv, "task_id=?", new String[] { parentTaskId });
            }

        } else if(table == Table.REMINDERS) {
            // A task id missing from the values is read from the updated row.
            String taskId = getOwnerId(sqLiteDatabase, table, "task_id", whereArgs, values);

            // Counts this task's live reminders after the update, so soft deleting the last one
            // clears task_has_reminders.
            Cursor data = sqLiteDatabase.query("reminders", null, "task_id=? AND sync_deleted_flag=0", new String[] { String.valueOf(taskId) }, null, null, null);

            ContentValues cv = new ContentValues(1);
            cv.put("task_has_reminders", data.getCount() > 0 ? 1 : 0);
            data.close();

            // Only a task that is not soft deleted gets its flag rewritten.
            sqLiteDatabase.update("tasks", cv, "task_id=? AND sync_deleted_flag=0", new String[] { String.valueOf(taskId) });

        } else if(table == Table.BIRTHDAY_REMINDERS) {
            // Works like the task reminder branch above, for the reminder's owning birthday.
            String birthdayId = getOwnerId(sqLiteDatabase, table, "birthday_id", whereArgs, values);

            Cursor data = sqLiteDatabase.query("birthday_reminders", null, "birthday_id=? AND sync_deleted_flag=0", new String[] { String.valueOf(birthdayId) }, null, null, null);

            ContentValues cv = new ContentValues(1);
            cv.put("birthday_has_reminders", data.getCount() > 0 ? 1 : 0);
            data.close();

            sqLiteDatabase.update("birthdays", cv, "birthday_id=? AND sync_deleted_flag=0", new String[] { String.valueOf(birthdayId) });
        }

        return affectedRows;
    }

    /**
     * Takes the owner id from the values being written when present. Otherwise it reads the stored
     * column from the row with the given primary key. Returns null when that row does not exist.
     */
    private String getOwnerId(SQLiteDatabase sqLiteDatabase, Table table, String ownerColumn, String[] whereArgs, ContentValues values) {
        if(values.containsKey(ownerColumn)) {
            return values.getAsString(ownerColumn);
        }

        // Runs after the update, so it sees the row's current owner column.
        Cursor cursor = sqLiteDatabase.query(table.getTable(), new String[] { ownerColumn }, table.getPrimaryId() + "= ?", whereArgs, null, null, null);
        String ownerId = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();

        return ownerId;
    }

    /**
     * The path holds the task id in segment 1, the parent id or the literal text "null" in segment
     * 2, and the new status in segment 3. Status 0 means undone and 1 means done. Every row
     * touched gets sync_changed_flag 1, even for sync adapter callers. Returns the total of all
     * rows updated.
     */
    protected int checkTask(SQLiteDatabase sqLiteDatabase, Table table, Uri uri) {
        String taskId = uri.getPathSegments().get(1);
        String parentTaskId = uri.getPathSegments().get(2);
        // A status segment that is not a number throws NumberFormatException before anything is
        // written.
        int status = Integer.parseInt(uri.getPathSegments().get(3));
        String where;

        ContentValues values = new ContentValues(3);
        values.put("task_status", status);
        values.put("sync_changed_flag", 1);

        // Check this task
        where = getSelectionString(null, "task_id", "=", taskId);
        // Writes the new status to the checked task first; the rest of the method builds on this.
        int count = sqLiteDatabase.update(table.getTable(), values, where, null);

        // A main task passes its status to all its subtasks and then, once done, creates its next
        // instance if it has a rule.
        if("null".equals(parentTaskId)) {
            /* This is a main task
             * Check its subtasks */
            where = getSelectionString(null, "task_parent_id", "=", taskId);

            // Subtasks take the same status in both directions, so unchecking a main task reopens
            // all of them too.
            count = count + sqLiteDatabase.update(table.getTable(), values, where, null);

            // Runs after the main task and its subtasks are stored as done, because repeatTask
            // reads them back through query.
            if(status == 1) {
                repeatTask(sqLiteDatabase, taskId);
            }

        } else {
            /* This is a subtask
             * Check its parent */

            Cursor cursor = null;

            // Check if all subtasks of its main task are now done/deleted
            // But Only if this one is now checked done or deleted, since the only other option is undone
            if(status != 0) {
                // Finds open siblings other than this subtask. For example, with subtasks A and B
                // under P and B still open, checking A finds B, so P stays as it is. Checking B
                // afterwards finds none, so P is marked done.
                String parent = getSelectionString(null, "task_parent_id", "=", parentTaskId);
                // mergeSelections puts the newest condition first, giving (task_id != X) AND
                // ((task_status = '0') AND ((task_parent_id = P))).
                String statusOfChecked = getSelectionString(parent, "task_status", "=", "0");
                where = getSelectionString(statusOfChecked, "task_id", "!=", taskId);
                // The query is only made for done or other non-zero statuses.
                cursor = sqLiteDatabase.query(table.getTable(), null, where, null, null, null, null);
            }

            // When the subtask is reopened the cursor stays null, so its parent is always reopened
            // with it.
            if(cursor == null || cursor.getCount() == 0) {
                where = getSelectionString(null, "task_id", "=", parentTaskId);

                count = count + sqLiteDatabase.update(table.getTable(), values, where, null);

                // If status is done, repeat the parent task
                if(status == 1) {
                    // The parent is only repeated when its last open subtask is checked done.
                    repeatTask(sqLiteDatabase, parentTaskId);
                }
            }
            // The cursor is null when the status was 0.
            if(cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * The path holds the task id in segment 1 and the 0/1 expanded state in segment 2. No sync
     * column is written, so expanding or collapsing never marks a task changed for sync.
     */
    protected int setExpandState(SQLiteDatabase sqLiteDatabase, Table table, Uri uri) {
        String taskId = uri.getPathSegments().get(1);
        int isExpanded = Integer.parseInt(uri.getPathSegments().get(2));
        String where;

        ContentValues values = new ContentValues();
        values.put("task_is_expanded", isExpanded);

        where = getSelectionString(null, "task_id", "=", taskId);

        return sqLiteDatabase.update(table.getTable(), values, where, null);
    }

    /**
     * Called once a task is done. It reads the task back and does nothing when it has no rule. It
     * lowers a COUNT limit by one, clears the rule on the finished row and finds the next date. It
     * then inserts a copy with a new id, the new start and open status. Its reminders and subtasks
     * are copied, and every subtask start is shifted by the same gap.
     */
    private void repeatTask(SQLiteDatabase sqLiteDatabase, String taskId) {
        String where = getSelectionString(null, "task_id", "=", taskId);
        Uri currentTaskUri = Uri.parse(TasksContract.Tasks.CONTENT_URI + "/" + taskId);

        // Goes through the provider's own query method; a null result stops the repeat with no
        // change.
        Cursor taskData = query(currentTaskUri, TasksContract.Tasks.PROJECTION, null, null, null);

        if(taskData == null) {
            return;
        }

        taskData.moveToFirst();
        // Task reads the row from the cursor's first position.
        Task task = new Task().fromCursor(taskData, getContext());
        taskData.close();

        if(TextUtils.isEmpty(task.getRrule())) {
            // It is a normal task with no recurrence
            return;
        }

        // The count is read between the last "COUNT=" and the following ";" or the end of the
        // rule. Example:
        // "FREQ=DAILY;COUNT=3;INTERVAL=1" reads 3 and is rewritten to COUNT=2 for the next
        // instance.
        if(task.getRrule().contains("COUNT")) {
            // Applies only when the rule has a COUNT; rules without one go straight to computing
            // the next date.
            final String COUNT_PREFIX = "COUNT=";
            final String NUMBER_ONLY = "[^0-9]+";
            final String INTERVAL_PREFIX = ";INTERVAL";
            final String WKST_PREFIX = ";WKST";

            String countString;

            // lastIndexOf picks the final COUNT= when the text occurs more than once.
            int countStart = task.getRrule().lastIndexOf(COUNT_PREFIX);
            int countEnd = task.getRrule().indexOf(';', countStart);

            if(countEnd == -1) {
                countString = task.getRrule().substring(countStart);
            } else {
                countString = task.getRrule().substring(countStart, countEnd);
            }

            // Strips "COUNT=" so only digits remain, for example "COUNT=3" becomes "3".
            countString = countString.replaceAll(NUMBER_ONLY, "");
            int intCount = Integer.parseInt(countString);

            // Java evaluates arguments left to right, so the first argument still holds the old
            // count and the second the decremented one. For example, COUNT=3 becomes COUNT=2.
            task.setRrule(task.getRrule().replaceAll(COUNT_PREFIX + intCount, COUNT_PREFIX + --intCount));

            // A rule that started at COUNT=1 is used up. The task is saved with its rule cleared
            // and no further instance is created.
            if(intCount == 0) {
                task.setRrule(null);
                task.save(getContext(), 2, UUID.randomUUID().toString());
                return;
            }
        }

        // Remove rrule from current task so it doesn't get duplicated, too
        ContentValues oldTask = new ContentValues();
        // This happens before the next date is computed, so even when no next date is found the
        // finished row has already lost its rule and will not repeat again.
        oldTask.putNull("task_rrule");
        sqLiteDatabase.update("tasks", oldTask, where, null);

        // Get next recurrence date instance
        long newDate = getNextRecurrenceDate(task.getRrule(), task.getDtstart(), task.getTimeZone(), task.isUseCompletionDate());
        // 0 comes back when the expansion failed, and -1 when the next date is after the rule's
        // UNTIL day.
        if(newDate <= 0) {
            return;
        }

        // Difference between next date and old date
        long dif = newDate - task.getDtstart();

        // The same Task object becomes the new instance; its rule, already decremented, moves to
        // the new row.
        task.setId(UUID.randomUUID().toString());
        task.setDtstart(newDate);
        task.setStatus(false);

        // Subtasks
        Uri subtasksUri = TasksContract.Tasks.CONTENT_URI;
        where = getSelectionString(null, "task_parent_id", "=", taskId);
        // Selects the old task's subtasks by the old id. New subtasks get the new id as parent, so
        // they never appear in this cursor.
        Cursor oldSubtaskCursor = query(subtasksUri, TasksContract.Tasks.PROJECTION, where, null, null);

        // New task
        ContentValues newTask = task.toValues(getContext());
        addLocalDueValuesToTask(newTask);
        newTask.put("task_has_reminders", task.isHasReminders() ? 1 : 0);
        // Stores the number of old subtasks rather than a 0/1 flag, so any non-zero value means
        // there are subtasks.
        newTask.put("task_has_subtasks", oldSubtaskCursor != null ? oldSubtaskCursor.getCount() : 0);
        newTask.put("sync_changed_flag", 1);
        newTask.put("sync_deleted_flag", 0);

        // Not wrapped in a catch, so a constraint failure here leaves this method and checkTask by
        // exception. The old task's reminders are then copied to the new instance.
        sqLiteDatabase.insertOrThrow("tasks", null, newTask);

        // New reminders of the new task
        repeatTaskReminders(taskId, task, sqLiteDatabase);

        // New subtasks (copies of the current ones, but rescheduled)
        if(oldSubtaskCursor != null) {

            // Moves the cursor back before the first row so that the loop visits every row.
            oldSubtaskCursor.moveToPosition(-1);
            while(oldSubtaskCursor.moveToNext()) {
                // Get old task to clone it
                Task sub = new Task().fromCursor(oldSubtaskCursor, getContext());
                String oldTaskId = sub.getId();

                sub.setId(UUID.randomUUID().toString());
                sub.setParentTaskId(task.getId());
                // Long.MAX_VALUE marks a subtask with no due date. Adding the gap to it would
                // overflow into a negative time, so it is left as is.
                if(sub.getDtstart() < Long.MAX_VALUE) {
                    sub.setDtstart(sub.getDtstart() + dif);
                }
                sub.setStatus(false);

                ContentValues newSub = sub.toValues(getContext());
                addLocalDueValuesToTask(newSub);
                newSub.put("task_has_reminders", sub.isHasReminders() ? 1 : 0);
                // Copies start with no children, since only the main task's direct subtasks are
                // copied.
                newSub.put("task_has_subtasks", 0);
                newSub.put("sync_changed_flag", 1);
                newSub.put("sync_deleted_flag", 0);

                // Each copied subtask then gets copies of its own reminders, read by its old id.
                sqLiteDatabase.insertOrThrow("tasks", null, newSub);

                // New reminders of the new subtask
                repeatTaskReminders(oldTaskId, sub, sqLiteDatabase);
            }
            oldSubtaskCursor.close();
        }
    }

    /**
     * Returns the second instance of the rule, counting from the start, in milliseconds. It
     * returns -1 when that instance falls on a day after the rule's UNTIL, and 0 when the
     * expansion fails or yields fewer than two dates.
     */
    private long getNextRecurrenceDate(String rrule, long dStart, String timezone, boolean repeatFromCompleted) {
        long date = 0;

        EventRecurrence event = new EventRecurrence();
        event.parse(rrule);
        // With the count forced to 2, the expansion yields at most the start and the next
        // instance, whatever COUNT the stored rule has.
        event.count = 2;

        int untilJulianDay = 0;
        Calendar until = null;

        if(event.until != null) {

            // UNTIL is read in the task's own time zone, then turned into a Julian day through a
            // default-zone Calendar.
            Time untilTime = new Time();
            untilTime.timezone = timezone;
            untilTime.parse(event.until);
            long untilMillis = untilTime.normalize(false);

            until = Calendar.getInstance();
            until.setTimeInMillis(untilMillis);
            untilJulianDay = SharedDateTimeUtil.getJulianDay(until);
        }

        // Dropping UNTIL keeps the expansion from ending early; the limit is checked by day
        // afterwards. For example, UNTIL at 00:00 on day D still allows an instance at 09:00 on D,
        // because both share the same Julian day.
        event.until = null;
        Calendar start;

        Time recurTime = new Time();
        recurTime.timezone = timezone;

        // With repeat-from-completion, the next instance counts from today instead of from the
        // stored start.
        if(repeatFromCompleted) {

            Calendar now = Calendar.getInstance();
            Calendar taskDate = Calendar.getInstance();
            taskDate.setTimeInMillis(dStart);

            // Recur from today at the task's time of day
            if(dStart < System.currentTimeMillis()) {
                // For a start in the past, the recurrence is anchored to today at the task's time
                // of day. The range start passed to expand stays the old dStart.
                recurTime.set(taskDate.get(Calendar.SECOND),
                        taskDate.get(Calendar.MINUTE),
                        taskDate.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.DATE),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.YEAR));
            } else {
                // For a start that is still ahead, dStart itself moves to today at the task's time
                // of day, so the range start matches the anchor.
                now.set(Calendar.SECOND, taskDate.get(Calendar.SECOND));
                now.set(Calendar.MINUTE, taskDate.get(Calendar.MINUTE));
                now.set(Calendar.HOUR_OF_DAY, taskDate.get(Calendar.HOUR_OF_DAY));

                dStart = now.getTimeInMillis();

                recurTime.set(now.get(Calendar.SECOND),
                        now.get(Calendar.MINUTE),
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.DATE),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.YEAR));
            }
        } else {
            // Otherwise the recurrence counts from the stored start.
            recurTime.set(dStart);
        }

        // Built from the changed rule text, which has count 2 and no UNTIL.
        RecurrenceSet recur = new RecurrenceSet(event.toString(), null, null, null);
        RecurrenceProcessor rp = new RecurrenceProcessor();

        try {
            // Expands from the anchor time, with dStart as the start of the range.
            long[] recurringDates = rp.expand(recurTime, recur, dStart, -1);

            // The RuntimeException is caught below, so too few dates ends with 0 being returned.
            if (recurringDates.length < 2) {
                throw new RuntimeException("Not exactly two repetitions");
            } else if(untilJulianDay != 0) {
                // If date[1] past the until date, don't repeat.
                start = Calendar.getInstance();
                start.setTimeInMillis(recurringDates[1]);

                int startJulianDay = SharedDateTimeUtil.getJulianDay(start);

                // An UNTIL day that is before the next instance's day means the series has ended.
                if(untilJulianDay < startJulianDay)
                    return -1;

                date = recurringDates[1];
            } else {
                // Get date of second occurrence (date[0] is same as dStart)
                date = recurringDates[1];
            }
        } catch (DateException e) {
            // Both catch branches only log; date stays 0 and the caller treats that as no next
            // instance.
            LogUtil.logException(e);
            if(getContext() != null) {
                FlurryUtil.logNonFatalException(" Error Misc", "Exception thrown while generating next recurrence date for task", e, getContext());
            }
        } catch (RuntimeException e) {
            LogUtil.logException(e);
            if(getContext() != null) {
                FlurryUtil.logNonFatalException(" Error Misc", "Exception thrown while generating next recurrence date for task", e, getContext());
            }
        }

        return date;
    }

    /**
     * Copies every reminder of the task with id from onto the task to. Each copy gets a new id,
     * status 0, no snooze and an alarm time worked out again from the new task's start and all-day
     * flag.
     */
    private void repeatTaskReminders(String from, Task to, SQLiteDatabase sqLiteDatabase) {
        String where = getSelectionString(null, "task_id", "=", from);
        // Goes through the provider's own query; a null cursor copies nothing.
        Cursor reminderCursor = query(TasksContract.Reminders.CONTENT_URI, TasksContract.Reminders.PROJECTION, where, null, null);
        if(reminderCursor != null) {
            TaskReminder reminder;

            reminderCursor.moveToPosition(-1);
            while(reminderCursor.moveToNext()) {
                reminder = new TaskReminder().fromCursor(reminderCursor);

                reminder.setReminderId(UUID.randomUUID().toString());
                reminder.setItemId(to.getId());

                reminder.setStatus(0);
                reminder.setSnoozedMinutes(0);
                // Cleared first; the real alarm time is put into the values by the helper below.
                reminder.setAlarmTime(0L);

                ContentValues newReminderValues = reminder.toValues();
                // Snooze has just been set to 0, so the alarm is the new start minus the
                // reminder's minutes.
                addLocalAlarmValuesToReminder(newReminderValues, to.getDtstart(), to.isAllDay(), reminder.getMinutes(), reminder.getSnoozedMinutes());
                newReminderValues.put("sync_changed_flag", 1);
                newReminderValues.put("sync_deleted_flag", 0);

                // Inserted straight into the table, so the owner's has_reminders flag is not
                // touched here; the new task already took it from the old one.
                sqLiteDatabase.insertOrThrow("reminders", null, newReminderValues);
            }
            reminderCursor.close();
        }
    }


    /**
     * The path holds the task id in segment 1 and the new parent id, or the text "null" for a main
     * task, in segment 2. Returns the number of rows moved.
     */
    protected int moveTask(SQLiteDatabase sqLiteDatabase, Table table, Uri uri) {
        String taskId = uri.getPathSegments().get(1);
        String newParentId = uri.getPathSegments().get(2);
        String where;

        ContentValues values = new ContentValues(4);

        if(!isCallerSyncAdapter(uri)) {
            // Moves made by a sync adapter do not mark the task changed.
            values.put("sync_changed_flag", 1);
        }

        // Move this task
        where = getSelectionString(null, "task_id", "=", taskId);

        if("null".equals(newParentId)) {
            // The cast selects the String overload of put, so the column is stored as null.
            values.put("task_parent_id", (String) null);
        } else {
            values.put("task_parent_id", newParentId);
        }

        Cursor cursor = sqLiteDatabase.query(table.getTable(), new String[] { "task_parent_id" }, where, null, null, null, null);
        // The old parent is read before the update, so it can still be found afterwards; it is
        // null when the task does not exist.
        String oldParentId = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();

        // Writes the new parent, then both parents have their flags recounted.
        int count = sqLiteDatabase.update(table.getTable(), values, where, null);

        // Both the old and the new parent get their subtask flag recomputed.
        updateHasSubtasks(sqLiteDatabase, oldParentId);
        // Gives the new parent id, or null for a main task, which updateHasSubtasks ignores.
        updateHasSubtasks(sqLiteDatabase, values.getAsString("task_parent_id"));

        return count;
    }

    /**
     * Does nothing for a null or empty id. Otherwise it sets the flag to 1 when the parent has any
     * child that is not soft deleted, else 0.
     */
    private void updateHasSubtasks(SQLiteDatabase sqLiteDatabase, String parentTaskId) {
        if(TextUtils.isEmpty(parentTaskId)) {
            return;
        }

        Cursor cursor = sqLiteDatabase.query("tasks", null, "task_parent_id=? AND sync_deleted_flag=0", new String[] { parentTaskId }, null, null, null);

        ContentValues cv = new ContentValues(1);
        cv.put("task_has_subtasks", cursor.getCount() > 0 ? 1 : 0);
        cursor.close();

        sqLiteDatabase.update("tasks", cv, "task_id=?", new String[] { parentTaskId });
    }

    /**
     * Reads one segment deeper than the other task methods: task id in segment 2, parent id or
     * "null" in segment 3, and the 0/1 trashed flag in segment 4. Returns the total rows changed.
     */
    protected int trashTask(SQLiteDatabase sqLiteDatabase, Table table, Uri uri) {
        String taskId = uri.getPathSegments().get(2);
        String parentId = uri.getPathSegments().get(3);
        int isTrashed = Integer.parseInt(uri.getPathSegments().get(4));
        String where;

        ContentValues values = new ContentValues(3);
        values.put("task_trashed", isTrashed);

        if(!isCallerSyncAdapter(uri)) {
            values.put("sync_changed_flag", 1);
        }

        // Trash this task
        where = getSelectionString(null, "task_id", "=", taskId);

        int count = 0;
        // The task itself is trashed or restored first.
        count = count + sqLiteDatabase.update(table.getTable(), values, where, null);

        // A main task passes both trashing and restoring on to all its subtasks.
        if("null".equals(parentId)) {
            /* This is a main task
             * Trash its subtasks, too */
            where = getSelectionString(null, "task_parent_id", "=", taskId);
            count = count + sqLiteDatabase.update(table.getTable(), values, where, null);
        } else {
            /* This is a subtask
             * If it is restored, restore its trashed parent, too */
            if(isTrashed == 0) {
                where = getSelectionString(null, "task_id", "=", parentId);
                where = getSelectionString(where, "task_trashed", "=", "1");
                // The extra task_trashed = '1' condition means a parent that is not trashed is
                // neither touched nor counted.
                count = count + sqLiteDatabase.update(table.getTable(), values, where, null);
            }
        }
        return count;
    }

    /**
     * Recomputes the local due day and minute of every task that has a due date, and the alarm
     * times of their reminders, for the current default time zone. Returns the combined number of
     * task and reminder rows updated.
     */
    protected int updateTimezone(SQLiteDatabase sqLiteDatabase) {
        ContentValues values = new ContentValues();
        String[] whereArgs = new String[1];

        // The number is Long.MAX_VALUE, the no-due-date marker, so undated tasks are skipped.
        Cursor tasks = sqLiteDatabase.query("tasks", null, "task_duedate < 9223372036854775807", null, null, null, null);
        tasks.moveToPosition(-1);

        int dueDayColumn = tasks.getColumnIndex("task_duedate");
        int allDayColumn = tasks.getColumnIndex("task_allday");
        int idColumn = tasks.getColumnIndex("task_id");
        int reminderColumn = tasks.getColumnIndex("task_has_reminders");

        boolean allDay;
        int affectedRows = 0;

        while(tasks.moveToNext()) {
            long dueTime = tasks.getLong(dueDayColumn);
            allDay = tasks.getInt(allDayColumn) == 1;

            // The same values object is reused for every row; both due keys are overwritten each
            // time, so nothing from the previous task remains.
            addLocalDueValuesToTask(values, dueTime, allDay);
            whereArgs[0] = tasks.getString(idColumn);
            affectedRows += sqLiteDatabase.update("tasks", values, "task_id = ?", whereArgs);

            // Only tasks flagged as having reminders are checked for reminders to move.
            if(tasks.getInt(reminderColumn) == 1) {
                /* Get reminders for task and update them, too */
                affectedRows += updateReminders(sqLiteDatabase, "task_id = ?", whereArgs, dueTime, allDay);
            }
        }
        tasks.close();

        return affectedRows;
    }

    /**
     * Recomputes reminder_alarm_time for each reminder matched by the selection from the given due
     * date and all-day flag. It writes each one by reminder_id and returns how many were written.
     */
    private int updateReminders(SQLiteDatabase sqLiteDatabase, String selection, String[] selectionArgs, long dueDate, boolean allDay) {
        ContentValues values = new ContentValues();
        String[] whereArgs = new String[1];

        Cursor tasks = sqLiteDatabase.query("reminders", null, selection, selectionArgs, null, null, null);
        tasks.moveToPosition(-1);

        int minutesColumn = tasks.getColumnIndex("reminder_minutes");
        int snoozedMinutesColumn = tasks.getColumnIndex("reminder_snoozed_minutes");
        int reminderIdColumn = tasks.getColumnIndex("reminder_id");

        int minutes;
        int snoozedMinutes;
        int affectedRows = 0;

        while(tasks.moveToNext()) {
            // Cleared for each reminder because reminder_status is only put when the alarm is
            // still ahead; without this, one reminder's status would leak into the next.
            values.clear();
            minutes = tasks.getInt(minutesColumn);
            snoozedMinutes = tasks.getInt(snoozedMinutesColumn);
            addLocalAlarmValuesToReminder(values, dueDate, allDay, minutes, snoozedMinutes);

            whereArgs[0] = tasks.getString(reminderIdColumn);
            affectedRows += sqLiteDatabase.update("reminders", values, "reminder_id = ?", whereArgs);
        }
        tasks.close();

        return affectedRows;
    }

    /**
     * Adds one to the custom notification channel version of every task list or birthday type
     * whose version is above 0, for example 3 becomes 4. Rows at 0 are left alone.
     */
    protected void incrementNotificationChannelVersions(SQLiteDatabase sqLiteDatabase, boolean isTasklist) {
        String tableName = isTasklist ? "tasklists" : "birthdaytypes";
        String updateColumn = isTasklist ? TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName() : TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName();

        // A single UPDATE statement raises the value in place, with no read first.
        String updateString =  updateColumn + " = " + updateColumn + " + 1";
        String whereString =  updateColumn + " > 0";
        String sql = "UPDATE " + tableName + " SET " + updateString + " WHERE "+ whereString;
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * For a caller that is not a sync adapter, on a table with sync columns other than HISTORY,
     * the row is only flagged as deleted. Otherwise it is really removed by the id in path segment
     * 1. Returns the rows affected.
     */
    public int delete(SQLiteDatabase sqLiteDatabase, Table table, Uri uri) {
        if(!isCallerSyncAdapter(uri) && addSyncContents(table) && table != Table.HISTORY) {
            // Instead of deleting, set deleted flag and sync changed flag
            // unless the caller is a sync adapter

            ContentValues values = new ContentValues();
            addSyncContentValues(false, values, true);

            // Going through update() recounts the owner's has_subtasks or has_reminders flag. The
            // sync_deleted_flag of 1 set here is kept there, because the default is only added
            // when the key is missing.
            return update(sqLiteDatabase, table, uri, values);
        }

        String where = table.getPrimaryId() + "= ?";
        String[] arguments = new String[] { uri.getPathSegments().get(1) };

        return sqLiteDatabase.delete(table.getTable(), where, arguments);
    }

    /**
     * Same choice as above, but for a free selection. The soft delete goes straight to the
     * database, so owner flags are not recounted here.
     */
    public int delete(SQLiteDatabase sqLiteDatabase, Table table, Uri uri, String where, String[] arguments) {
        if(!isCallerSyncAdapter(uri) && addSyncContents(table) && table != Table.HISTORY) {
            // Instead of deleting, set deleted flag and sync changed flag
            // unless the caller is a sync adapter

            ContentValues values = new ContentValues();
            addSyncContentValues(false, values, true);

            return sqLiteDatabase.update(table.getTable(), values, where, arguments);
        }
        return sqLiteDatabase.delete(table.getTable(), where, arguments);
    }

    /**
     * The value is quoted by sqlEscapeString, and String.valueOf makes a null value the quoted
     * text 'null'. For example, ("task_id", "=", "abc") gives (task_id = 'abc'), which is ANDed
     * with any existing selection.
     */
    protected String getSelectionString(String existingSelection, String fieldName, String fieldOperator, String fieldValue) {
        String selection = fieldName + " " + fieldOperator + " " + DatabaseUtils.sqlEscapeString(String.valueOf(fieldValue));

        return mergeSelections(existingSelection, selection);
    }

    /**
     * The new condition comes first. For example, existing "a" and new "b" give "(b) AND (a)", a
     * single one is wrapped in parentheses, and two empty ones give null.
     */
    private String mergeSelections(String existingSelection, String newSelection) {
        String mergedSelection = null;

        if(TextUtils.isEmpty(existingSelection) && TextUtils.isEmpty(newSelection)) {
            return mergedSelection;
        } else if(!TextUtils.isEmpty(existingSelection) && !TextUtils.isEmpty(newSelection)) {
            mergedSelection = "(" + newSelection + ") AND (" + existingSelection + ")";
        } else if(TextUtils.isEmpty(existingSelection) && !TextUtils.isEmpty(newSelection)) {
            mergedSelection = "(" + newSelection + ")";
        } else if(!TextUtils.isEmpty(existingSelection) && TextUtils.isEmpty(newSelection)) {
            mergedSelection = "(" + existingSelection + ")";
        }

        return mergedSelection;
    }

    /**
     * Only the presence of either parameter matters, not its value.
     */
    public static boolean isCallerSyncAdapter(Uri uri) {
        return Util.getQueryParameter(uri, "caller_is_sync_adapter") != null
                || Util.getQueryParameter(uri, "caller_is_syncadapter") != null;
    }

    /**
     * Adds the table's filter for hidden rows to a query selection, based on the caller's sync
     * mode. Raises IllegalArgumentException when caller_is_sync_adapter has an unknown value.
     */
    protected String addSyncSelection(Uri uri, String where, Table table) {

        // This spelling of the parameter skips all filtering.
        if(Util.getQueryParameter(uri, "caller_is_syncadapter") != null) {
            return where;
        }

        String syncModus = Util.getQueryParameter(uri, "caller_is_sync_adapter");

        if(syncModus == null) {
            // no sync mode given, don't return deleted or removed items
            return mergeSelections(where, table.getSelection());

        } else if(syncModus.equals("welmerel")) {
            // caller is the welmerel sync adapter, don't return deleted items
            return mergeSelections(where, table.getSelectionSync());

        } else if(syncModus.equals("google")) {
            // caller is Google, don't return deleted items
            return mergeSelections(where, table.getSelectionSync());

        } else if(syncModus.equals("none")) {
            // caller is no sync adapter, return all items
            return where;
        }

        throw new IllegalArgumentException("Illegal query parameter");
    }

    /* Sync adapter functions */

    private void addSyncContentValues(boolean isSyncAdapter, ContentValues values, boolean delete) {
        // A sync adapter write clears the changed flag and leaves sync_deleted_flag as given.
        if(isSyncAdapter) {
            values.put("sync_changed_flag", 0);

        } else {
            values.put("sync_changed_flag", 1);

            // Other callers always mark the row changed. A delete sets the deleted flag, and any
            // other write defaults it to 0 only when the caller did not supply one.
            if(delete) {
                values.put("sync_deleted_flag", 1);
            } else if(!values.containsKey("sync_deleted_flag")) {
                values.put("sync_deleted_flag", 0);
            }
        }
    }

    /**
     * These three tables have no sync columns, so sync flags are never added to them.
     */
    private boolean addSyncContents(Table table) {
        return table != Table.EVENT_CATEGORIES && table != Table.TASK_CATEGORIES && table != Table.SHARED_MICROSOFT_USERS;
    }

    /**
     * When task_duedate is present, task_allday must be present too, since its Integer value is
     * unboxed for the comparison.
     */
    private void addLocalDueValuesToTask(ContentValues values) {
        if(values.containsKey("task_duedate")) {
            addLocalDueValuesToTask(values, values.getAsLong("task_duedate"), values.getAsInteger("task_allday") == 1);
        }
    }

    /**
     * Stores the due date as a Julian day plus minutes after midnight. Long.MAX_VALUE gives day
     * Integer.MAX_VALUE and minute 0. All-day dates are read in UTC and timed dates in the
     * device's default zone. For example, 14:30 local becomes minute 870.
     */
    private void addLocalDueValuesToTask(ContentValues values, long dueDate, boolean allDay) {
        if(mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        if(mUtcCalendar == null) {
            mUtcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }

        if(dueDate == Long.MAX_VALUE) {
            values.put("task_dueday", Integer.MAX_VALUE);
            values.put("task_dueminute", 0);
        } else if(allDay) {
            mUtcCalendar.setTimeInMillis(dueDate);

            values.put("task_dueday", SharedDateTimeUtil.getJulianDay(mUtcCalendar));
            values.put("task_dueminute", mUtcCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mUtcCalendar.get(Calendar.MINUTE));
        } else {
            mCalendar.setTimeInMillis(dueDate);
            // The instant stays the same while its fields are recomputed in the current default
            // zone, which is needed because the shared calendar may still hold an earlier zone.
            mCalendar.setTimeZone(TimeZone.getDefault());

            values.put("task_dueday", SharedDateTimeUtil.getJulianDay(mCalendar));
            values.put("task_dueminute", mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE));
        }
    }

    /**
     * Works out the alarm from the reminder's owner. For a task it uses the stored due date and
     * all-day flag and throws when the task is missing. For a birthday it uses the next birthday
     * and leaves the values unchanged when the birthday is missing.
     */
    private void addLocalAlarmValuesToReminder(SQLiteDatabase sqLiteDatabase, ContentValues values) {
        if(values.containsKey("task_id")) {
            Cursor cursor = sqLiteDatabase.query("tasks", null, "task_id = ?", new String[] {values.getAsString("task_id")}, null, null, null);

            if(!cursor.moveToFirst()) {
                cursor.close();
                throw new IllegalStateException("Does not exist");
            }

            // reminder_minutes and reminder_snoozed_minutes must be among the values, since both
            // are unboxed to int.
            addLocalAlarmValuesToReminder(values, cursor.getLong(cursor.getColumnIndex("task_duedate")), cursor.getLong(cursor.getColumnIndex("task_allday")) == 1, values.getAsInteger("reminder_minutes"), values.getAsInteger("reminder_snoozed_minutes"));
            cursor.close();
        } else if(values.containsKey("birthday_id")) {
            Cursor cursor = sqLiteDatabase.query("birthdays", null, "birthday_id = ?", new String[] {values.getAsString("birthday_id")}, null, null, null);

            if(cursor.moveToFirst()) {

                int minutes = values.getAsInteger("reminder_minutes");
                int status = values.getAsInteger("reminder_status");
                int snoozedMinutes = values.getAsInteger("reminder_snoozed_minutes");

                Calendar calendar = Calendar.getInstance();
                long currentDate = calendar.getTimeInMillis();
                // Local midnight on the birthday's month and day in the current year.
                calendar.set(calendar.get(Calendar.YEAR), cursor.getInt(cursor.getColumnIndex("birthday_month")), cursor.getInt(cursor.getColumnIndex("birthday_day_of_month")), 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Adding the zone offset turns local midnight into midnight UTC of the same date,
                // matching how all-day dates are stored. For example, in UTC+2 local midnight is
                // 22:00 UTC the day before, and plus two hours gives 00:00 UTC.
                long date = calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis());

                // The calendar now holds this year's alarm moment.
                calendar.add(Calendar.MINUTE, -minutes);

                // When this year's alarm has passed, the reminder is pending and not snoozed, the
                // alarm moves to next year: the year is added, the minutes are added back, and the
                // UTC-midnight value is worked out again.
                if(currentDate > calendar.getTimeInMillis() && status == 0 && snoozedMinutes == 0) {
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.MINUTE, minutes);
                    date = calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
                }

                addLocalAlarmValuesToReminder(values, date, true, minutes, snoozedMinutes);
            }
            cursor.close();
        }
    }

    /**
     * The alarm is the due moment minus the reminder minutes plus the snoozed minutes, with
     * seconds and milliseconds cut off. An all-day date is taken as local midnight of its UTC
     * calendar day, so 60 minutes gives 23:00 local on the day before. The status is reset to 0
     * only when the alarm is still ahead; past alarms keep any status passed in.
     */
    private void addLocalAlarmValuesToReminder(ContentValues values, long dueDate, boolean allDay, int minutes, int snoozedMinutes) {
        if(mCalendar == null) {
            mCalendar = Calendar.getInstance();
        } else {
            // The shared calendar is moved to the current default zone on each call, because the
            // zone may have changed since it was created.
            mCalendar.setTimeZone(TimeZone.getDefault());
        }

        if(mUtcCalendar == null) {
            mUtcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }

        if(allDay) {
            mUtcCalendar.setTimeInMillis(dueDate);
            // set with these fields leaves the milliseconds as they were; they are cleared further
            // down.
            mCalendar.set(mUtcCalendar.get(Calendar.YEAR), mUtcCalendar.get(Calendar.MONTH), mUtcCalendar.get(Calendar.DATE), 0, 0, 0);
        } else {
            mCalendar.setTimeInMillis(dueDate);
        }

        // For example, a due time of 10:00 with 30 minutes and a snooze of 10 gives 09:40.
        mCalendar.add(Calendar.MINUTE, -minutes + snoozedMinutes);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        long theTime = mCalendar.getTimeInMillis();

        values.put("reminder_alarm_time", mCalendar.getTimeInMillis());

        // Compared with the current time when the method runs.
        if(theTime > System.currentTimeMillis()) {
            values.put("reminder_status", 0);
        }
    }
}
