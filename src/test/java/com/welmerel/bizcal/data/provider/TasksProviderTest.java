/*
 * Exercises the tasks content provider end to end through the app's own model classes. Helpers
 * create a task list and wait until its asynchronous insert is visible, save tasks synchronously,
 * and read a task back by id, optionally as a sync adapter. The tests check a task read back with
 * its reminder, how checking subtasks completes their parent, trashing and soft deletion, the next
 * instance created when a repeating task is checked, and the history table's merging, hard deletes
 * and seeding. Each test creates its own list, so tasks are looked up by id or by title only
 * within that test's rows.
 */
package com.welmerel.bizcal.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.HistoryInitTask;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * The tasks provider as the manifest declares it (Robolectric creates it from there), reached
 * through the ContentResolver by the app's own task, task list and reminder code.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksProviderTest {

    /**
     * One hour in milliseconds, used for due-time offsets and as the tolerance on a computed due
     * time.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * JUnit creates a new instance for every test method, so both fields are set up again for each
     * test.
     */
    private final Context mContext = TestHost.app();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Builds a local, visible, owner-access list in the default time zone. Its save is an
     * asynchronous batch, so the helper polls the provider until exactly one row with the list's
     * id exists; only then can callers rely on the row being present.
     */
    private Tasklist newTasklist(String name) {
        Tasklist list = new Tasklist();
        list.setAccountName("local_account");
        list.setAccountType("LOCAL");
        list.setName(name);
        list.setColor(0xff3366cc);
        list.setVisible(true);
        list.setTimeZone(TimeZone.getDefault().getID());
        list.setAccessLevel(CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // the list editor's save: a batch through CalendarQueryHandler
        list.save(mContext);
        TestHost.idleUntil(() -> {
            Cursor c = mResolver.query(TasksContract.Tasklists.CONTENT_URI, null, "tasklist_id = ?", new String[] {list.getId()}, null);
            int count = c.getCount();
            c.close();
            return count == 1;
        });
        return list;
    }

    /**
     * Uses the blocking save, so the row exists on return and, unlike the list helper, nothing is
     * polled. A null parentId makes a main task and a null rrule a task that does not repeat.
     */
    private Task newTask(Tasklist list, String parentId, String title, long due, String rrule) {
        Task task = new Task();
        task.setCollectionId(list.getId());
        task.setParentTaskId(parentId);
        task.setTitle(title);
        task.setDtstart(due);
        task.setTimeZone(TimeZone.getDefault().getID());
        task.setRrule(rrule);
        task.saveBlocking(mContext, 0, null, false);
        return task;
    }

    /**
     * With a non-null syncMode the query carries caller_is_sync_adapter, the form the tests use to
     * reach rows the normal query hides.
     */
    private Task readTask(String taskId, String syncMode) {
        android.net.Uri uri = TasksContract.Tasks.CONTENT_URI;
        if (syncMode != null) {
            uri = uri.buildUpon().appendQueryParameter("caller_is_sync_adapter", syncMode).build();
        }
        Cursor c = mResolver.query(uri, null, "task_id = ?", new String[] {taskId}, null);
        try {
            // An empty cursor gives null, so a task hidden by a delete reads as null; the finally
            // block closes the cursor even if fromCursor throws.
            return c.moveToFirst() ? new Task().fromCursor(c, mContext) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void taskWithDueDateAndReminderIsReadBackAsTask() {
        Tasklist list = newTasklist("Errands");
        long due = System.currentTimeMillis() + 48 * HOUR;
        // Rounds down to a whole minute so the exact comparisons below hold, e.g. 125000 ms minus
        // 125000 % 60000 = 5000 gives 120000.
        due -= due % 60000;
        Task task = newTask(list, null, "Buy milk", due, null);

        TaskReminder reminder = new TaskReminder();
        reminder.setItemId(task.getId());
        reminder.setMinutes(30);
        reminder.saveBlocking(mContext);

        Task read = readTask(task.getId(), null);
        assertEquals("Buy milk", read.getTitle());
        assertEquals(due, read.getDtstart());
        assertEquals(list.getId(), read.getCollectionId());
        // The list name is not stored on the task; it is filled in when the task is read back.
        assertEquals("Errands", read.getCollectionName());
        // The reminder was saved after the task, yet the task read back reports it; a false status
        // means the task is still open.
        assertTrue(read.isHasReminders());
        assertFalse(read.isStatus());

        ArrayList<BaseReminder> reminders = ItemContentLoaderHelper.loadTaskReminders(mResolver, task.getId());
        assertEquals(1, reminders.size());
        assertEquals(30, reminders.get(0).getMinutes());
        // The alarm time is the due time minus the offset: 30 minutes is 1800000 ms before due.
        assertEquals(due - 30 * 60000L, ((TaskReminder) reminders.get(0)).getAlarmTime());
    }

    @Test
    public void checkTrashAndDeleteActionUris() {
        Tasklist list = newTasklist("Home");
        long due = System.currentTimeMillis() + 24 * HOUR;
        due -= due % 60000;
        Task parent = newTask(list, null, "Clean", due, null);
        Task kitchen = newTask(list, parent.getId(), "Kitchen", due, null);
        Task bath = newTask(list, parent.getId(), "Bath", due, null);
        // Saving two children with this parent id is enough for the parent to report subtasks.
        assertTrue(readTask(parent.getId(), null).isHasSubTasks());
        assertEquals(2, ItemContentLoaderHelper.loadSubTasks(parent.getId(), mContext).size());

        // checking one subtask leaves the parent open; checking the last open one checks it too
        Task.saveStatus(mContext, kitchen.getId(), parent.getId(), true);
        assertTrue(readTask(kitchen.getId(), null).isStatus());
        assertFalse(readTask(parent.getId(), null).isStatus());
        Task.saveStatus(mContext, bath.getId(), parent.getId(), true);
        assertTrue(readTask(parent.getId(), null).isStatus());

        // trashing a main task trashes its subtasks (as the transfer dialog does, in a batch)
        new CalendarQueryHandler(mContext).startOperation(readTask(parent.getId(), null).getTrashContentProviderOperation(mContext, true));
        TestHost.idleUntil(() -> ItemContentLoaderHelper.loadSubTasks(parent.getId(), mContext).isEmpty());
        assertEquals(0, ItemContentLoaderHelper.loadSubTasks(parent.getId(), mContext).size());

        // a local delete is a soft delete: hidden from the app, kept for the sync adapter
        readTask(bath.getId(), null).delete(mContext, 0);
        // The delete is also asynchronous, so this waits until the normal query no longer finds
        // the task.
        TestHost.idleUntil(() -> readTask(bath.getId(), null) == null);
        assertEquals(null, readTask(bath.getId(), null));
        // The column is qualified with its table name; the sync-adapter parameter makes the
        // soft-deleted row visible again.
        Cursor c = mResolver.query(TasksContract.Tasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_sync_adapter", "welmerel").build(),
                new String[] {"tasks.sync_deleted_flag"}, "task_id = ?", new String[] {bath.getId()}, null);
        assertTrue(c.moveToFirst());
        // The row still exists, with its deleted flag at 1.
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void checkingARepeatingTaskCreatesItsNextInstance() {
        Tasklist list = newTasklist("Plants");
        long due = System.currentTimeMillis() + 24 * HOUR;
        due -= due % 60000;
        // A weekly rule with three occurrences and the week starting on Monday.
        Task task = newTask(list, null, "Water", due, "FREQ=WEEKLY;COUNT=3;WKST=MO");
        TaskReminder reminder = new TaskReminder();
        reminder.setItemId(task.getId());
        reminder.setMinutes(10);
        reminder.saveBlocking(mContext);

        // A null parent id marks a main task, so no parent is checked along with it.
        Task.saveStatus(mContext, task.getId(), null, true);

        Task done = readTask(task.getId(), null);
        assertTrue(done.isStatus());
        // The checked task loses its rule, so only the new instance carries the repetition.
        assertEquals(null, done.getRrule());
        // Filtering on open tasks with this title finds only the instance created by checking.
        Cursor c = mResolver.query(TasksContract.Tasks.CONTENT_URI, null, "task_title = ? AND task_status = 0", new String[] {"Water"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Task next = new Task().fromCursor(c, mContext);
        c.close();
        assertNotEquals(task.getId(), next.getId());
        // The next instance is due one week later, within one hour either way.
        assertEquals(due + 7 * 24 * HOUR, next.getDtstart(), HOUR);
        // The count drops from 3 to 2 because one occurrence has been completed.
        assertEquals("FREQ=WEEKLY;COUNT=2;WKST=MO", next.getRrule());
        ArrayList<BaseReminder> reminders = ItemContentLoaderHelper.loadTaskReminders(mResolver, next.getId());
        assertEquals(1, reminders.size());
        // The reminder is carried over with its offset: 10 minutes before the new due time.
        assertEquals(next.getDtstart() - 10 * 60000L, ((TaskReminder) reminders.get(0)).getAlarmTime());

        // unchecking is no completion, so no further instance follows
        Task.saveStatus(mContext, next.getId(), null, false);
        c = mResolver.query(TasksContract.Tasks.CONTENT_URI, null, "task_title = ?", new String[] {"Water"}, null);
        // Two rows, the checked original and the reopened next instance; unchecking added no
        // third.
        assertEquals(2, c.getCount());
        c.close();

        // a count at the end of the rule counts down too
        Task feed = newTask(list, null, "Feed", due, "FREQ=DAILY;COUNT=3");
        Task.saveStatus(mContext, feed.getId(), null, true);
        c = mResolver.query(TasksContract.Tasks.CONTENT_URI, null, "task_title = ? AND task_status = 0", new String[] {"Feed"}, null);
        assertTrue(c.moveToFirst());
        // Here COUNT is the last part of the rule and still goes from 3 to 2.
        assertEquals("FREQ=DAILY;COUNT=2", new Task().fromCursor(c, mContext).getRrule());
        c.close();
    }

    @Test
    public void historyCountsMergesAndIsSeededFromTasks() throws Exception {
        HistoryManager history = new HistoryManager(mContext);
        // two attendee entries with one email become one row
        history.addOrEditItem(new HistoryItem(4, "ann@example.com"));
        history.addOrEditItem(new HistoryItem(4, "Ann Lee <ann@example.com>"));
        // Both adds used type 4; the single row shows they were merged rather than stored twice.
        ArrayList<HistoryItem> attendees = history.getItems(4, 0);
        assertEquals(1, attendees.size());
        // The merged row keeps the content of the later add.
        assertEquals("Ann Lee <ann@example.com>", attendees.get(0).getContent());

        // history rows are deleted for real, not marked
        history.deleteItem(attendees.get(0));
        // Reading as a sync adapter would also show rows that are only flagged, so zero rows means
        // the row was removed.
        Cursor all = mResolver.query(TasksContract.History.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_sync_adapter", "none").build(),
                null, "type=4", null, null);
        assertEquals(0, all.getCount());
        all.close();

        // the first start seeds task titles from the loaded items
        Tasklist list = newTasklist("Shop");
        Task task = newTask(list, null, "Buy bread", System.currentTimeMillis() + 24 * HOUR, null);
        Task loaded = readTask(task.getId(), null);
        // The location is set only on the in-memory copy, so whatever history records for it must
        // come from the items handed to the init task.
        loaded.setLocation("Market Hall");
        new HistoryInitTask(new ArrayList<BaseItem>(Arrays.asList(loaded)), mContext)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        // Seeding counts each value once: the title under type 5 and the location set above under
        // type 3.
        assertEquals(1, history.getItem(5, "Buy bread").getCount());
        assertEquals(1, history.getItem(3, "Market Hall").getCount());
    }
}
