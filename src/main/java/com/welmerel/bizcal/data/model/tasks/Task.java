/*
 * Models a task of the app's tasks provider as a BaseItem. fromCursor maps a TasksContract row
 * onto the shared item fields, folding the single due date into every begin and end field, and
 * toValues maps the task's own columns back. The save, trash and delete methods wrap those values
 * in ContentProviderOperations inside CalendarOperation objects and hand them to a new
 * CalendarQueryHandler, while saveBlocking and saveStatus call the ContentResolver directly. New
 * tasks receive their id before the values are built, so the insert carries it. moveOverdueToToday
 * and restoreValuesBeforeMoveToToday shift an overdue task's dates in memory and back, keeping the
 * earlier begin and all-day flag in fields that are parcelled but not written to the provider.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

@SuppressWarnings({"serial", "UnusedDeclaration"})
public class Task extends BaseItem {

    // Written as TASK_PARENT_ID and passed to getContentUriTrash when a trash URI is built.
    private String parentTaskId;
    private boolean status;
    private int priority;
    private boolean useCompletionDate;
    private boolean trashed;
    private boolean hasSubTasks;
    // Null until getSubTasks(Context) loads it or a parcel supplies it; valuesEqual compares
    // subtasks only once it is non-null.
    private ArrayList<Task> subTasks;
    private boolean extraSubtask;

    // Starts expanded and keeps that value when the cursor has no expand column.
    private boolean isSubTasksExpanded = true;

    // Set by moveOverdueToToday. The two fields below keep the begin and all-day flag from before
    // the move, for restoreValuesBeforeMoveToToday.
    private boolean movedToToday;
    private boolean allDayBeforeMoveToToday;
    private long beginBeforeMoveToToday;
    private String emoticon;
    // Written as TASK_BEFORE_ID. This is distinct from the beforeTaskId parameter of the save
    // methods, which instead becomes the id of a new task.
    private String beforeTaskId;

    public Task() {
    }

    /**
     * Reads a task row of the tasks or the reminders table by column name; columns the cursor
     * lacks (the reminders rows carry no expand state) keep their defaults.
     */
    public Task fromCursor(Cursor c, Context context) {
        // Every column except the expand state is looked up without checking the index, so the
        // cursor must carry all of them.
        accountName = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.ACCOUNT_NAME.getName()));
        accountType = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.ACCOUNT_TYPE.getName()));
        collectionId = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_ID.getName()));
        collectionName = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_NAME.getName()));
        collectionColor = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_COLOR.getName()));
        collectionTimeZone = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_TIMEZONE.getName()));
        collectionRingtoneUri = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_CUSTOM_RINGTONE.getName()));
        collectionVisible = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_VISIBILITY.getName())) == 1;
        collectionFavorite = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_FAVORITE.getName()));
        collectionIsPrimary = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_IS_PRIMARY.getName())) == 1;
        collectionAccessLevel = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASKLIST_ACCESS_LEVEL.getName()));
        // A list whose access level is CAL_ACCESS_OVERRIDE or higher makes the task editable.
        canModify = collectionAccessLevel >= CalendarContract.Calendars.CAL_ACCESS_OVERRIDE;

        id = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_ID.getName()));
        // itemId is kept equal to id here and wherever this class assigns a new id.
        itemId = id;
        parentTaskId = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_PARENT_ID.getName()));
        beforeTaskId = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_BEFORE_ID.getName()));

        title = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_TITLE.getName()));
        if (title == null) {
            title = "";
        }
        location = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_LOCATION.getName()));
        description = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_DESCRIPTION.getName()));
        rrule = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_RRULE.getName()));

        // A task colour of 0 means the task follows its list's colour.
        int taskColor = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_COLOR.getName()));
        // The second argument is true on a light theme.
        setColor(taskColor != 0 ? taskColor : collectionColor, !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)));

        timeZone = c.getString(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_TIMEZONE.getName()));
        if (timeZone == null) {
            // A task without its own time zone is read in the device's zone.
            timeZone = TimeZone.getDefault().getID();
        }
        allDay = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_ALLDAY.getName())) == 1;

        // A task is a point in time at its due date; Long.MAX_VALUE marks a task without one. The
        // provider keeps the local due day and minute next to it.
        dtstart = c.getLong(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_DUEDATE.getName()));
        // Every begin, end and shadow copy equals the due date, and the multi-day duplicate state
        // is reset, so the task never spans a range.
        dtend = dtstart;
        begin = dtstart;
        end = dtstart;
        fakeBegin = begin;
        fakeEnd = end;
        fakeTimes = false;
        startDay = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_DUEDAY.getName()));
        startMinute = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_DUEMINUTE.getName()));
        endDay = startDay;
        endMinute = startMinute;
        multiDayDuplicate = false;
        multiDayOriginalBegin = begin;
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = startMinute;

        status = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_STATUS.getName())) == 1;
        priority = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_PRIORITY.getName()));
        useCompletionDate = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_REPEAT_USE_COMPLETION_TIME.getName())) == 1;
        trashed = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_TRASHED.getName())) == 1;
        hasReminders = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_HAS_REMINDERS.getName())) == 1;
        // Any positive value sets this flag, whereas the flags above require exactly 1.
        hasSubTasks = c.getInt(c.getColumnIndex(TasksContract.Tasks.Columns.TASK_HAS_SUBTASKS.getName())) > 0;

        int expandedIndex = c.getColumnIndex(TasksContract.Tasks.Columns.TASK_SUBTASKS_EXPANDED.getName());
        if (expandedIndex != -1) {
            isSubTasksExpanded = c.getInt(expandedIndex) == 1;
        }

        return this;
    }

    /**
     * The columns of the tasks table this task owns; the provider adds the local due values, the
     * reminder and subtask flags and the sync flags.
     */
    public ContentValues toValues(Context context) {
        ContentValues values = new ContentValues();
        values.put(TasksContract.Tasks.Columns.TASK_ID.getName(), id);
        values.put(TasksContract.Tasks.Columns.TASKLIST_ID.getName(), collectionId);
        values.put(TasksContract.Tasks.Columns.TASK_PARENT_ID.getName(), parentTaskId);
        values.put(TasksContract.Tasks.Columns.TASK_BEFORE_ID.getName(), beforeTaskId);
        values.put(TasksContract.Tasks.Columns.TASK_TITLE.getName(), title);
        // Mirrors the read in fromCursor: a colour equal to the list's is stored as 0, so the task
        // keeps following its list. Example: with list colour C and task colour C, 0 is stored,
        // and a later read gives C, or the list's new colour if it has changed.
        values.put(TasksContract.Tasks.Columns.TASK_COLOR.getName(), color != collectionColor ? color : 0);
        values.put(TasksContract.Tasks.Columns.TASK_DUEDATE.getName(), dtstart);
        values.put(TasksContract.Tasks.Columns.TASK_ALLDAY.getName(), allDay ? 1 : 0);
        values.put(TasksContract.Tasks.Columns.TASK_TIMEZONE.getName(), timeZone);
        values.put(TasksContract.Tasks.Columns.TASK_LOCATION.getName(), location);
        values.put(TasksContract.Tasks.Columns.TASK_DESCRIPTION.getName(), description);
        values.put(TasksContract.Tasks.Columns.TASK_RRULE.getName(), rrule);
        values.put(TasksContract.Tasks.Columns.TASK_STATUS.getName(), status ? 1 : 0);
        values.put(TasksContract.Tasks.Columns.TASK_PRIORITY.getName(), priority);
        values.put(TasksContract.Tasks.Columns.TASK_REPEAT_USE_COMPLETION_TIME.getName(), useCompletionDate ? 1 : 0);
        values.put(TasksContract.Tasks.Columns.TASK_TRASHED.getName(), trashed ? 1 : 0);
        values.put(TasksContract.Tasks.Columns.TASK_SUBTASKS_EXPANDED.getName(), isSubTasksExpanded ? 1 : 0);
        return values;
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        return null;
    }

    @Override
    public boolean valuesEqual(Context context, BaseItem item) {
        // Casts item to Task for the emoticon, priority and subtask checks, so item must be a
        // Task. After fromCursor, title is never null, because a null title is turned into an
        // empty string.
        if (!title.equals(item.getTitle())) {
            return false;
        }
        if ((emoticon != null && ((Task) item).getEmoticon() == null) || (emoticon == null && ((Task) item).getEmoticon() != null)) {
            return false;
        }
        if (emoticon != null && ((Task) item).getEmoticon() != null && !emoticon.equals(((Task) item).getEmoticon())) {
            return false;
        }
        if (priority != ((Task) item).getPriority()) {
            return false;
        }
        // The other item's subtasks are reloaded from the provider by its item id, and titles are
        // compared pair by pair in load order. This check runs only when this task's list is
        // already loaded.
        if (subTasks != null && subTasks.size() != ItemContentLoaderHelper.loadSubTasks(item.getItemId(), context).size()) {
            return false;
        }
        if (subTasks != null && subTasks.size() == ItemContentLoaderHelper.loadSubTasks(item.getItemId(), context).size()) {
            ArrayList<Task> tempList = ItemContentLoaderHelper.loadSubTasks(item.getItemId(), context);
            for (int i = 0; i < subTasks.size(); i++) {
                if (!subTasks.get(i).getTitle().equals(tempList.get(i).getTitle())) {
                    return false;
                }
            }
        }
        // The BaseItem comparison decides only after every task-specific check has passed.
        return super.valuesEqual(context, item);
    }

    // Reads in exactly the order writeToParcel writes. A new field must be added at the same place
    // in both.
    protected Task(Parcel in) {
        super.baseItem(in);
        parentTaskId = in.readString();
        beforeTaskId = in.readString();
        status = in.readByte() != 0;
        priority = in.readInt();
        useCompletionDate = in.readByte() != 0;
        trashed = in.readByte() != 0;
        hasSubTasks = in.readByte() != 0;
        // Subtasks are rebuilt recursively through this class's own CREATOR.
        subTasks = in.createTypedArrayList(CREATOR);
        extraSubtask = in.readByte() != 0;
        isSubTasksExpanded = in.readByte() != 0;
        movedToToday = in.readByte() != 0;
        beginBeforeMoveToToday = in.readLong();
        allDayBeforeMoveToToday = in.readByte() != 0;
        reminders = in.createTypedArrayList(TaskReminder.CREATOR);
        emoticon = in.readString();
    }

    @Override
    public void save(Context context, int widgetId, String beforeTaskId) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperations(widgetId, context, beforeTaskId));
    }

    @Override
    public CalendarOperation getSaveContentProviderOperations(int widgetId, Context context, String beforeTaskId) {
        // Takes the update path only when both ids are set and widgetId is not -1; every other
        // case inserts. The insert path replaces id and itemId before toValues runs, so the
        // inserted row carries the new id. A non-null beforeTaskId becomes that id, otherwise a
        // random UUID is used. Example: a task with id "abc" saved with widgetId -1 and no
        // beforeTaskId is inserted under a fresh UUID.
        if (id != null && itemId != null && widgetId != -1) {
            // update - beforeTaskId does not have to be handled here as its not the first time creating the Task
            Uri uri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(id).build();
            return new CalendarOperation(this, 3,
                    ContentProviderOperation.newUpdate(uri)
                            .withValues(toValues(context))
                            .build());
        } else {
            // new
            if (beforeTaskId != null) {
                id = beforeTaskId;
            } else {
                id = UUID.randomUUID().toString();
            }
            itemId = id;
            return new CalendarOperation(this, 2,
                    ContentProviderOperation.newInsert(TasksContract.Tasks.CONTENT_URI)
                            .withValues(toValues(context))
                            .build());
        }
    }

    @Override
    public void save(Context context, int widgetId, String beforeTaskId, boolean notifyChange) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperations(context, widgetId, beforeTaskId, notifyChange));
    }

    // The delegate returns a new operation on both paths, so setting the notify flag never meets
    // null.
    public CalendarOperation getSaveContentProviderOperations(Context context, int widgetId, String beforeTaskId, boolean notifyChange) {
        CalendarOperation result = getSaveContentProviderOperations(widgetId, context, beforeTaskId);
        result.setNotifyChange(notifyChange);
        return result;
    }

    // Runs the insert or update on the calling thread through the ContentResolver rather than the
    // query handler, and returns early on a null context. Its insert test differs from
    // getSaveContentProviderOperations: itemId is not checked, so only a null id or a widgetId of
    // -1 leads to an insert.
    public void saveBlocking(Context context, int widgetId, String beforeTaskId, boolean notifyChange) {
        if (context == null) {
            return;
        }

        if (id == null || widgetId == -1) {
            // new
            if (beforeTaskId != null) {
                id = beforeTaskId;
            } else {
                id = UUID.randomUUID().toString();
            }
            itemId = id;
            context.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, toValues(context));
        } else {
            // update - beforeTaskId does not have to be handled here as its not the first time creating the Task
            Uri uri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(id).build();
            context.getContentResolver().update(uri, toValues(context), null, null);
        }
        if (notifyChange) {
            // Notifies observers of the whole tasks URI without asking for a network sync.
            context.getContentResolver().notifyChange(TasksContract.Tasks.CONTENT_URI, null, false);
        }
    }

    // The status to set is encoded in the URI from getContentUriCheck, which is why the update
    // sends empty values. Observers are then notified through TasksProvider.
    public static void saveStatus(Context parent, String collectionId, String id, boolean status) {
        Uri uri = TasksContract.Tasks.getContentUriCheck(collectionId, id, status, false);
        parent.getContentResolver().update(uri, new ContentValues(), null, null);
        TasksProvider.notifyChangeTaskPrompt(parent, TasksContract.Tasks.CONTENT_URI, true);
    }

    public CalendarOperation getTrashContentProviderOperation(Context context, boolean trash) {
        // The trash flag travels in the URI, while the body carries all of the task's current
        // values.
        Uri uri = TasksContract.Tasks.getContentUriTrash(collectionId, id, parentTaskId, trash);

        return new CalendarOperation(this, 3,
                ContentProviderOperation.newUpdate(uri)
                        .withValues(toValues(context))
                        .build());
    }

    @Override
    public void delete(Context context, int widgetId)
    {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation(widgetId, context));
    }

    @Override
    public CalendarOperation getDeleteContentProviderOperation(int widgetId, Context context)
    {
        Uri deleteUri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(id).build();
        return new CalendarOperation(this, 4,
                ContentProviderOperation.newDelete(deleteUri).build());
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        // set completion
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isUseCompletionDate() {
        return useCompletionDate;
    }

    public boolean isHasSubTasks() {
        return hasSubTasks;
    }

    public ArrayList<Task> getSubTasks() {
        return subTasks;
    }


    // Loads from the provider only when the flag says subtasks exist and none are cached;
    // otherwise a missing list becomes empty. The flag is then recomputed from the actual size, so
    // a true flag turns false if nothing loads.
    public ArrayList<Task> getSubTasks(Context context) {
        if (subTasks == null && hasSubTasks) {
            subTasks = ItemContentLoaderHelper.loadSubTasks(itemId, context);
        } else if (subTasks == null) {
            subTasks = new ArrayList<Task>();
        }
        hasSubTasks = subTasks.size() > 0;
        return subTasks;
    }

    public boolean isExtraSubtask() {
        return extraSubtask;
    }

    public void setExtraSubtask(boolean value) {
        extraSubtask = value;
    }

    public boolean isMovedToToday() {
        return movedToToday;
    }

    public void setMovedToToday(boolean movedToToday) {
        this.movedToToday = movedToToday;
    }


    public boolean getAllDayBeforeMoveToToday() {
        return allDayBeforeMoveToToday;
    }

    public void setAllDayBeforeMoveToToday(boolean allDayBeforeMoveToToday) {
        this.allDayBeforeMoveToToday = allDayBeforeMoveToToday;
    }

    public long getBeginBeforeMoveToToday() {
        return beginBeforeMoveToToday;
    }

    public void setBeginBeforeMoveToToday(long beginBeforeMoveToToday) {
        this.beginBeforeMoveToToday = beginBeforeMoveToToday;
    }

    // Resets every time field from the saved begin, then recomputes the local day and minute.
    // All-day tasks are read in UTC with minute 0, and timed ones in the task's zone. Example: a
    // timed begin at 14:30 in the task's zone gives startMinute 14*60+30 = 870.
    public void restoreValuesBeforeMoveToToday() {
        begin = beginBeforeMoveToToday;
        end = beginBeforeMoveToToday;
        dtstart = beginBeforeMoveToToday;
        dtend = beginBeforeMoveToToday;
        allDay = allDayBeforeMoveToToday;
        multiDayOriginalBegin = beginBeforeMoveToToday;

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(allDay ? "UTC" : timeZone));
        cal.setTimeInMillis(begin);
        startDay = SharedDateTimeUtil.getJulianDay(cal);
        int startMin = allDay ? 0 : cal.get(Calendar.HOUR_OF_DAY)
                * 60 + cal.get(Calendar.MINUTE);
        startMinute = startMin;
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = startMin;
        endDay = startDay;
        endMinute = startMin;

    }


    // Builds the overload's arguments from the device clock. todayMillis is local midnight shifted
    // by the zone offset, which is the UTC instant whose UTC wall time is today's 00:00; this
    // matches the UTC reading of all-day times in restoreValuesBeforeMoveToToday. Example: at
    // UTC+2, local midnight is 22:00 UTC the day before, and adding 2 hours gives 00:00 UTC today.
    public void moveOverdueToToday() {
        Calendar cal = Calendar.getInstance();
        long timeMillis = cal.getTimeInMillis();
        int julianToday = SharedDateTimeUtil.getJulianDay(cal);

        SharedDateTimeUtil.setToMidnight(cal);
        moveOverdueToToday(cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()), julianToday, timeMillis);
    }

    // Acts only on open tasks due today or earlier. A task from an earlier day becomes an all-day
    // task at todayMillis with minute 0, while a timed task already past today keeps its time and
    // is only flagged. Both cases first save the old begin and all-day flag, so that
    // restoreValuesBeforeMoveToToday can undo the move.
    public void moveOverdueToToday(long todayMillis, int julianToday, long timeMillis) {
        if (!status && startDay <= julianToday) {
            if (getStartDay() != julianToday) {
                setAllDayBeforeMoveToToday(isAllDay());
                setBeginBeforeMoveToToday(getBegin());

                setDtstart(todayMillis);
                setDtend(getDtstart());
                setBegin(getDtstart());
                setEnd(getDtstart());

                setStartDay(julianToday);
                setEndDay(julianToday);
                setMultiDayOriginalBegin(getDtstart());
                setMultiDayOriginalStartDay(julianToday);

                setAllDay(true);
                setStartMinute(0);
                setEndMinute(0);

                setMovedToToday(true);
            } else if (getStartDay() == julianToday && !isAllDay() &&
                    getDtstart() < timeMillis) {
                setAllDayBeforeMoveToToday(isAllDay());
                setBeginBeforeMoveToToday(getBegin());

                setMovedToToday(true);
            }
        }
    }

    public boolean hasDueDate() {
        return dtstart != Long.MAX_VALUE;
    }

    public String getEmoticon() {
        return emoticon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Task(Parcel) depends on this order: the BaseItem part, then these fields, with booleans
        // as single bytes and subtasks and reminders as typed lists.
        super.writeToParcel(dest, flags);
        dest.writeString(parentTaskId);
        dest.writeString(beforeTaskId);
        dest.writeByte(status ? (byte) 0x01 : (byte) 0x00);
        dest.writeInt(priority);
        dest.writeByte(useCompletionDate ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(trashed ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(hasSubTasks ? (byte) 0x01 : (byte) 0x00);
        dest.writeTypedList(subTasks);
        dest.writeByte(extraSubtask ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(isSubTasksExpanded ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(movedToToday ? (byte) 0x01 : (byte) 0x00);
        dest.writeLong(beginBeforeMoveToToday);
        dest.writeByte(allDayBeforeMoveToToday ? (byte) 0x01 : (byte) 0x00);
        dest.writeTypedList(reminders);
        dest.writeString(emoticon);
    }

    // Also used by Task(Parcel) to rebuild the subtask list.
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
