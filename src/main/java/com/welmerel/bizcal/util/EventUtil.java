/*
 * Static helpers that the calendar UI calls for events and tasks. They turn items into share text,
 * sort items and lay out overlapping ones into columns, and build new or edited Event objects from
 * launching Intents and the user's default settings. They also read and write color and
 * cancellation markers kept in descriptions and titles, load calendar and event color palettes
 * through CalendarContract, and drive the delete and share dialogs. Layout runs computePositions
 * over a list ordered as sortEvents leaves it, keeping a bit field of busy columns while it walks
 * the list. Intent handling goes through createItem or editEvent, which both finish with
 * applyIntentToEvent, and deletion goes from deleteEvents through a list picker to
 * handleDeleteEvents and then a batch of content provider operations.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.appcompat.view.ActionMode;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.MassiveCalendarOperations;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DeleteRecurringEventsDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerAndroidDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.eventshare.ShareDialogFragment;
import com.welmerel.calendar.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Declared abstract, so it cannot be instantiated directly; every member is static and the static
 * fields are shared by all calls.
 */
public abstract class EventUtil {

    /**
     * Scratch Calendar reused by removeNonAlldayActiveEvents to find 23:59 of an active item's
     * begin day; each use sets its time first, so no value carries over between calls.
     */
    private static final Calendar TMP_CAL = Calendar.getInstance();
    /**
     * Default-locale collator; sortEvents sets its strength to SECONDARY before each sort.
     */
    @SuppressLint("ConstantLocale")
    private static final Collator COLLATOR = Collator.getInstance(Locale.getDefault());
    // accepted first, then tentative, invited and no status
    private static final Comparator<EventAttendee> ATTENDEE_COMPARATOR = (lhs, rhs) -> {
        // Statuses are CalendarContract attendee constants: 1 accepted, 4 tentative, 3 invited, 0
        // none. Each pair of branches puts the holder of the current rank first. Two attendees
        // with the same rank, or both outside these four (declined is 2), compare as 0, so a
        // declined attendee sorts after every ranked one.
        int statusLhs = lhs.getStatus();
        int statusRhs = rhs.getStatus();

        if ((statusLhs == 1) && (statusRhs != 1)) {
            return -1;
        } else if ((statusLhs != 1) && (statusRhs == 1)) {
            return 1;
        } else if ((statusLhs == 4) && (statusRhs != 4)) {
            return -1;
        } else if ((statusLhs != 4) && (statusRhs == 4)) {
            return 1;
        } else if ((statusLhs == 3) && (statusRhs != 3)) {
            return -1;
        } else if ((statusLhs != 3) && (statusRhs == 3)) {
            return 1;
        } else if ((statusLhs == 0) && (statusRhs != 0)) {
            return -1;
        } else if ((statusLhs != 0) && (statusRhs == 0)) {
            return 1;
        }
        return 0;
    };

    /**
     * Orders events by item id read as a long, so "9" comes before "10" where string order would
     * put it after; a null or non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    private static final Comparator<Event> EVENT_COMPARATOR_ITEM_ID = (lhs, rhs) -> Long.compare(Long.parseLong(lhs.getItemId()), Long.parseLong(rhs.getItemId()));

    /**
     * The primary key is the start day. Within one day, all-day items come first, then items
     * flagged isExchangeAllDay, then multi-day duplicates, and only then ordinary timed items by
     * start minute, end minute and case-insensitive title. Among items of the same spanning kind,
     * the one that ends later is placed first, so longer bars sit above shorter ones.
     */
    private static final Comparator<BaseItem> EVENT_COMPARATOR = (lhs, rhs) -> {
        if (lhs.getStartDay() < rhs.getStartDay()) {
            return -1;
        } else if (lhs.getStartDay() > rhs.getStartDay()) {
            return 1;
        } else if ((lhs.isAllDay()) && (rhs.isAllDay())) {
            if (lhs.getEndDay() > rhs.getEndDay()) {
                return -1;
            } else if (lhs.getEndDay() < rhs.getEndDay()) {
                return 1;
            }
            return 0;
        } else if (lhs.isAllDay()) {
            return -1;
        } else if (rhs.isAllDay()) {
            return 1;
        } else if ((lhs.isExchangeAllDay()) && (rhs.isExchangeAllDay())) {
            return Integer.compare(rhs.getEndDay(), lhs.getEndDay());
        } else if (lhs.isExchangeAllDay()) {
            return -1;
        } else if (rhs.isExchangeAllDay()) {
            return 1;
        }else if ((lhs.isMultiDayDuplicate()) && (rhs.isMultiDayDuplicate())) {
            if (lhs.getEndDay() > rhs.getEndDay()) {
                return -1;
            } else if (lhs.getEndDay() < rhs.getEndDay()) {
                return 1;
            }
            return Integer.compare(rhs.getEndMinute(), lhs.getEndMinute());
        } else if (lhs.isMultiDayDuplicate()) {
            return -1;
        } else if (rhs.isMultiDayDuplicate()) {
            return 1;
        } else if (lhs.getStartMinute() < rhs.getStartMinute()) {
            return -1;
        } else if (lhs.getStartMinute() > rhs.getStartMinute()) {
            return 1;
        } else if (lhs.getEndMinute() < rhs.getEndMinute()) {
            return -1;
        } else if (lhs.getEndMinute() > rhs.getEndMinute()) {
            return 1;
        } else if ((lhs.getTitle() != null) && (rhs.getTitle() != null) && (lhs.getTitle().compareToIgnoreCase(rhs.getTitle()) < 0)) {
            return -1;
        } else if ((lhs.getTitle() != null) && (rhs.getTitle() != null) && (lhs.getTitle().compareToIgnoreCase(rhs.getTitle()) > 0)) {
            return 1;
        }
        return 0;
    };

    /**
     * Tells whether a task's parent is also in tasks, matched by item id; non-tasks and tasks
     * without a parent id give false. shareEvents uses it to skip subtasks whose text is already
     * written under their parent.
     */
    public static boolean isSubtaskOfParentInList(BaseItem baseItem, BaseItem[] tasks) {
        boolean hasParentTaskId = ((baseItem instanceof Task) && ((Task) baseItem).getParentTaskId() != null);
        if (hasParentTaskId) {
            String parentId = ((Task) baseItem).getParentTaskId();
            for (BaseItem task : tasks) {
                if (task.getItemId().equals(parentId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the parent followed by its subtasks in the order getSubTasks(context) gives them;
     * subtasks whose isStatus() is true are left out unless includeCompletedSubtasks is set.
     */
    public static Task[] getItemWithSubTasks(final Task parentTask, boolean includeCompletedSubtasks, Context context) {
        ArrayList<Task> subTasks = parentTask.getSubTasks(context);
        ArrayList<Task> result = new ArrayList<>();
        result.add(parentTask);
        for (Task subTask : subTasks) {
            if (includeCompletedSubtasks || !subTask.isStatus()) {
                result.add(subTask);
            }
        }
        return result.toArray(new Task[0]);
    }

    /**
     * Builds the text of each subtask with getEventAsText, each preceded by a dashed separator.
     * Items that are not tasks with subtasks, or whose subtask list is null, give an empty string,
     * so callers can always append the result.
     */
    public static String getSubtasksText(Context context, BaseItem item, boolean shortText) {
        StringBuilder out = new StringBuilder();
        if (item instanceof Task && ((Task) item).isHasSubTasks()) {
            ArrayList<Task> subTasks = ((Task) item).getSubTasks();
            if (subTasks != null) {
                for (Task subTask : subTasks) {
                    out.append("\n\n--------------\n\n");
                    out.append(getEventAsText(context, subTask, shortText));
                }
            }
        }
        return out.toString();
    }

    /**
     * Reorders a mixed list in place so that each parent task is directly followed by its
     * subtasks; a null list is ignored.
     */
    public static void addSubTasksCorrectlyToList(ArrayList<BaseItem> items, Context context) {
        if (items == null) {
            return;
        }
        // a single subtask is left on its own
        if ((items.size() == 1) && (items.get(0) instanceof Task) && (!TextUtils.isEmpty(((Task) items.get(0)).getParentTaskId()))) {
            return;
        }

        // Collects the ids of tasks flagged as having subtasks; only subtasks of these parents are
        // removed below.
        ArrayList<String> parentIds = new ArrayList<>();
        for (BaseItem item : items) {
            if ((item instanceof Task) && (((Task) item).isHasSubTasks())) {
                parentIds.add(item.getItemId());
            }
        }

        // remove subtasks whose parent is in the list, they are added again behind their parent
        Iterator<BaseItem> iterator = items.iterator();
        // The iterator's own remove lets the list shrink while it is walked, which a plain
        // for-each loop would reject with ConcurrentModificationException.
        while (iterator.hasNext()) {
            BaseItem item = iterator.next();
            if (item instanceof Task) {
                Task task = (Task) item;
                if ((!TextUtils.isEmpty(task.getParentTaskId())) && (parentIds.contains(task.getParentTaskId()))) {
                    iterator.remove();
                }
            }
        }

        // ListIterator.add inserts each subtask right after the current parent and before the next
        // unvisited element. The inserted subtasks are therefore not visited by this loop, and
        // they appear in the order getSubTasks returns them. Every task is asked for its subtasks
        // here, not only those collected in parentIds.
        ListIterator<BaseItem> listIterator = items.listIterator();
        while (listIterator.hasNext()) {
            BaseItem item = listIterator.next();
            if (item instanceof Task) {
                ArrayList<Task> subTasks = ((Task) item).getSubTasks(context);
                if ((subTasks != null) && (subTasks.size() > 0)) {
                    for (Task subTask : subTasks) {
                        listIterator.add(subTask);
                    }
                }
            }
        }
    }

    /**
     * Full-length form: description, priority and attendees are included.
     */
    public static String getEventAsText(Context context, BaseItem item) {
        return getEventAsText(context, item, false);
    }

    /**
     * Builds a plain-text summary: time text, then title and location, and unless shortText is
     * set, also the description, task priority and event attendees, with each block separated by a
     * blank line. For example, a timed event with a location gives "<time>: Lunch\nLocation:
     * Cafe", with the labels taken from string resources.
     */
    public static String getEventAsText(Context context, BaseItem item, boolean shortText) {
        StringBuilder out = new StringBuilder();

        // date & time
        if (item.getDtstart() != Long.MAX_VALUE) {
            // A dtstart of Long.MAX_VALUE marks an item without a date, so the time prefix and its
            // colon are left out.
            out.append(DateTimeUtil.getTimeText(context, item, false, true, false, -1, true, false, -1));
            out.append(": ");
        }

        // summary
        out.append(item.getTitle());

        // location
        if ((item.getLocation() != null) && (!item.getLocation().isEmpty())) {
            // A null or empty location adds nothing.
            out.append("\n");
            out.append(context.getString(R.string.location));
            out.append(": ");
            out.append(item.getLocation());
        }

        // description
        if ((item.getDescription() != null) && (!item.getDescription().isEmpty()) && (!shortText)) {
            // HTML descriptions are rendered through MyKnifeParser.fromHtml with a fresh TextPaint
            // and appended as text; any other description is appended verbatim.
            out.append("\n\n");
            out.append(context.getString(R.string.description));
            out.append(": ");
            if ((item.getDescription() != null) && (Util.textContainsHTML(item.getDescription()))) {
                TextPaint textPaint = new TextPaint();
                out.append(MyKnifeParser.fromHtml(item.getDescription(), textPaint, context));
            } else {
                out.append(item.getDescription());
            }
        }

        // priority (tasks)
        if ((item instanceof Task) && (((Task) item).getPriority() != 0) && (!shortText)) {
            // Priorities run from -2 to 2, and 0 is excluded by the condition above; any other
            // value writes only the label.
            out.append("\n\n");
            out.append(context.getString(R.string.priority));
            out.append(": ");
            switch (((Task) item).getPriority()) {
                case -2:
                    out.append(context.getString(R.string.priority_very_low));
                    break;
                case -1:
                    out.append(context.getString(R.string.priority_low));
                    break;
                case 0:
                    out.append(context.getString(R.string.priority_normal));
                    break;
                case 1:
                    out.append(context.getString(R.string.priority_high));
                    break;
                case 2:
                    out.append(context.getString(R.string.priority_very_high));
                    break;
            }
        }

        // attendees
        if (item instanceof Event && !shortText) {
            // organizer
            Event event = (Event) item;
            // Attendees are listed only when there is at least one and the list is not just the
            // user's own entry. If the user is the organizer and the sole attendee's email equals
            // the account name, both the organizer and the attendee blocks are skipped.
            String ownerAccount = event.getAccountName();
            List<EventAttendee> attendees = event.getAttendees(context.getContentResolver());
            int numberOfMails = (attendees != null?attendees.size():0);
            boolean isOrganizer = event.isOrganizer();
            // attendees.get(0) is reached only when numberOfMails is 1, which implies that
            // attendees is not null.
            boolean ownerIsOnlyAttendee = numberOfMails == 1 && ownerAccount != null && ownerAccount.equals(attendees.get(0).getEmail());
            boolean showAttendees = numberOfMails > 0 && (!isOrganizer || !ownerIsOnlyAttendee);
            // The organizer line needs a non-empty organizer and the same condition that shows the
            // attendees.
            if (event.getOrganizer() != null && !event.getOrganizer().isEmpty() && showAttendees) {
                out.append("\n\n");
                out.append(context.getString(R.string.organizer));
                out.append(": ");
                out.append(event.getOrganizer());
            }
            //attendees
            if (showAttendees) {
                out.append("\n\n");
                out.append(context.getString(R.string.attendees));
                out.append(":");
                for (EventAttendee attendee : attendees) {
                    out.append("\n");
                    out.append(attendee.getName());
                    out.append(" (");
                    // Maps the CalendarContract status to a word: accepted gives yes, tentative
                    // gives maybe, declined gives no, and anything else, including none, gives
                    // invited.
                    out.append(context.getString(attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED ? R.string.yes : attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE ? R.string.maybe : attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED ? R.string.no : R.string.invited));
                    out.append(")");
                    out.append(", ");
                }
                // Each attendee ends with ", ", so cutting the last two characters removes the
                // separator after the final one; the loop runs at least once because showAttendees
                // requires a non-empty list.
                out.replace(out.length() - 2, out.length(), "");
            }
        }
        return out.toString();
    }

    /**
     * Assigns each item a column, and gives it the column count of its overlap cluster, for
     * drawing. Timed items and all-day items are laid out in separate passes, so neither kind
     * affects the other's columns. Items are only compared with those still active before them, so
     * the list must already be ordered by begin.
     */
    public static void computePositions(List<BaseItem> eventsList, long minStart, boolean setAllDayPosition, boolean setNonAllDayPosition) {
        if (eventsList == null) {
            return;
        }
        if (setNonAllDayPosition) {
            doComputePositions(eventsList, minStart, false);
        }
        if (setAllDayPosition) {
            doComputePositions(eventsList, minStart, true);
        }
    }

    /**
     * Greedy column packing. For each item in order, it drops every active item that no longer
     * overlaps it and frees their column bits, puts the item in the lowest free column, and tracks
     * the largest number of items active at once. When the active set empties, the previous
     * cluster is closed. Example with minStart 0: A 9–10 gets column 0, and B 9:30–11 overlaps A
     * and gets column 1. C 10–11 frees A's column and takes column 0. All three end with
     * maxColumns 2.
     */
    private static void doComputePositions(List<BaseItem> eventsList, long minStart, boolean doAlldayEvents) {
        ArrayList<BaseItem> activeEvents = new ArrayList<>();
        ArrayList<BaseItem> groupEvents = new ArrayList<>();
        // minStart is passed on as the minimum drawn duration of a timed item; negative values are
        // treated as zero.
        if (minStart < 0){
            minStart = 0;
        }

        // Bit n set means column n is held by an active item, which limits the tracked columns to
        // 64.
        long occupiedColumnsBitField = 0L;
        int maxColumns = 0;

        for (BaseItem event : eventsList) {
            // Each pass handles only the items drawn in its own mode.
            if (event.drawAsAllDay() != doAlldayEvents) {
                continue;
            }
            // In the all-day pass, a multi-day duplicate is skipped when it is all-day or when its
            // original start lies more than one day before this piece. For example, for a timed
            // item starting on day 10, its day-11 piece is kept and its day-12 piece is skipped.
            if (doAlldayEvents && event.isMultiDayDuplicate() && (event.isAllDay() || (event.getMultiDayOriginalStartDay() < event.getStartDay() - 1))) {
                continue;
            }
            // Items marked for deletion take no column and keep no other item active.
            if (event.isMarkedForDeletion()){
                continue;
            }

            // Remove the inactive events. An event on the same day is still active.
            if (!doAlldayEvents) {
                // Both helpers return the bit field with the columns of the removed items cleared.
                occupiedColumnsBitField = removeNonAlldayActiveEvents(event, activeEvents.iterator(), minStart, occupiedColumnsBitField);
            } else {
                occupiedColumnsBitField = removeAlldayActiveEvents(event, activeEvents.iterator(), occupiedColumnsBitField);
            }

            // An empty active set means the current item overlaps nothing before it. The earlier
            // cluster is then closed: its items receive the cluster's maxColumns and the counters
            // restart.
            if (activeEvents.isEmpty()) {
                // Process results of prior cluster.
                for (BaseItem evt : groupEvents) {
                    evt.setMaxColumns(maxColumns);
                }
                groupEvents.clear();
                maxColumns = 0;
                occupiedColumnsBitField = 0;
            }

            // find the first empty column we could add this column to.
            int col = findFirstZeroBit(occupiedColumnsBitField);
            // findFirstZeroBit returns 64 when all 64 bits are set; such an item is put into
            // column 63 and shares it with the item already there.
            if (col == 64) {
                col = 63;
            }

            // Set column number for this event.
            occupiedColumnsBitField = occupiedColumnsBitField | (1L << col);
            event.setColumn(col);
            activeEvents.add(event);
            groupEvents.add(event);
            // maxColumns is the largest active-set size seen in the cluster. A column is taken
            // only when all lower ones are busy, so below 64 columns it is always larger than
            // every column index assigned in the cluster.
            int timeColumns = activeEvents.size();
            if (maxColumns < timeColumns) {
                maxColumns = timeColumns;
            }
        }
        // Process results from the earlier cluster of events at the end
        for (BaseItem ev : groupEvents) {
            ev.setMaxColumns(maxColumns);
        }
    }

    /**
     * All-day pass: an active item stops overlapping once its end day is before the current start
     * day, while a timed multi-day piece stops as soon as its end day equals the start day. E.g.
     * with the current item on day 12, an all-day item ending on day 12 stays active and a timed
     * one ending on day 12 is removed.
     */
    private static long removeAlldayActiveEvents(BaseItem event, Iterator<BaseItem> iterator, long occupiedColumnsBitField) {
        while (iterator.hasNext()) {
            BaseItem active = iterator.next();
            if (active.getEndDay() < event.getStartDay() || (!active.isAllDay() && (active.getEndDay() - 1 < event.getStartDay()))) {
                occupiedColumnsBitField &= ~(1L << active.getColumn());
                iterator.remove();
            }
        }
        return occupiedColumnsBitField;
    }

    /**
     * Timed pass: an active item is removed when its drawn end is at or before the current item's
     * begin. The drawn box uses getFakeBegin and getFakeEnd and is stretched to at least
     * minGapDurationMillis, so short items close together still get separate columns when their
     * drawn boxes would overlap.
     */
    private static long removeNonAlldayActiveEvents(BaseItem event, Iterator<BaseItem> iterator, long minGapDurationMillis, long occupiedColumnsBitField) {
        long begin = event.getFakeBegin();
        while (iterator.hasNext()) {
            BaseItem active = iterator.next();
            long activeBegin = active.getFakeBegin();
            long styleDurationMillis;
            // An active item that spans days counts as lasting until 23:59 of its begin day, and
            // at least minGapDurationMillis. E.g. one begun at 22:00 stays active for any item
            // that begins before 23:59.
            if (active.getStartDay() != active.getEndDay()) {
                TMP_CAL.setTimeInMillis(activeBegin);
                TMP_CAL.set(Calendar.HOUR_OF_DAY, 23);
                TMP_CAL.set(Calendar.MINUTE, 59);
                styleDurationMillis = TMP_CAL.getTimeInMillis() - activeBegin;
                styleDurationMillis = Math.max(styleDurationMillis, minGapDurationMillis);
            } else {
                styleDurationMillis = active.getFakeEnd() - activeBegin;
                // smallGap records that the item was stretched; only stretched items are moved
                // back below.
                boolean smallGap = styleDurationMillis < minGapDurationMillis;
                styleDurationMillis = Math.max(styleDurationMillis, minGapDurationMillis);
                // A stretched item that would now run past midnight (start minute plus drawn
                // minutes above 1440) is shifted earlier so its box ends at midnight. E.g. start
                // 23:50 (1430), 5 minutes long, with a 30-minute minimum: 1430 + 30 > 1440, so
                // activeBegin moves by 10 − 30 = −20 minutes and the box spans 23:30–24:00.
                if (smallGap && (active.getStartMinute() + styleDurationMillis / 60000L > 1440L)) {
                    activeBegin = activeBegin + (1440 - active.getStartMinute()) * 60000L - minGapDurationMillis;
                }
            }
            // Removing an item clears its column bit, so later items can reuse that column.
            if ((activeBegin + styleDurationMillis) <= begin) {
                occupiedColumnsBitField &= ~(1L << active.getColumn());
                iterator.remove();
            }
        }
        return occupiedColumnsBitField;
    }

    /**
     * Sorts in place with EVENT_COMPARATOR; null and empty lists are left alone.
     */
    public static void sortEvents(List<BaseItem> eventsList) {
        if ((eventsList != null) && (eventsList.size() > 0)) {
            COLLATOR.setStrength(Collator.SECONDARY);
            Collections.sort(eventsList, EVENT_COMPARATOR);
        }
    }

    /**
     * Builds an item for the editor. With an extra_event extra, the parcelled event becomes an
     * unsaved copy: attendee ids become -1 and reminder ids and the item's own ids are cleared, so
     * saving creates new rows. Without it, a fresh Event gets its time zone, then the default
     * settings, then the intent extras. Both paths end with modify, invite and owner access rights
     * set.
     */
    public static BaseItem createItem(Context context, Intent intent) {
        BaseItem event;
        if (intent.hasExtra("extra_event")) {
            // copy event
            event = (BaseItem) intent.getParcelableExtra("extra_event");
            // The copy path casts to Event, so extra_event must hold an Event.
            for (EventAttendee attendee : ((Event) event).getAttendees(context.getContentResolver())) {
                attendee.setAttendeeId(-1L);
            }
            for (BaseReminder reminder : event.getReminders(context.getContentResolver())) {
                reminder.setReminderId(null);
            }

            event.setId(null);
            event.setItemId(null);
            // A stored duration, as used by recurring events, is turned into a concrete end.
            // Otherwise an all-day copy whose end differs from its start has its end moved back
            // one calendar day.
            if (event.getDuration() != null && event.getDuration().length() > 0) {
                event.setDtend(getEndTimeForRecurringEvent(event.getDuration(), event.getDtstart()));
            } else if (event.isAllDay() && (event.getDtstart() != event.getDtend())) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(event.getDtend());
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                event.setDtend(calendar.getTimeInMillis());
            }

            // Intent extras are applied last, so they win over the copied values.
            applyIntentToEvent(context, intent, (Event) event);
        } else {
            event = new Event();

            // New events use the home time zone when that setting is on and the device zone
            // otherwise; applySettingsToEvent switches the zone to UTC when it makes the event
            // all-day.
            event.setTimeZone(Settings.Time.getUseHomeTimeZone(context) ? Settings.Time.getHomeTimeZone(context) : TimeZone.getDefault().getID());

            // Settings are applied before the intent, so an extra such as a begin time overrides
            // the default start taken from settings.
            applySettingsToEvent(context, (Event) event);
            applyIntentToEvent(context, intent, (Event) event);
        }
        event.setCanModify(true);
        event.setCanInvite(true);
        event.setCollectionAccessLevel(CalendarContract.Calendars.CAL_ACCESS_OWNER);
        return event;
    }

    /**
     * Prepares an item parcelled in the intent for editing, and returns null if none of the three
     * extras is present. Tasks and birthdays are returned untouched. For an Event, action 2 keeps
     * dtstart and, for a recurring event, sets dtend from the duration or to dtstart. Any other
     * action sets dtstart to getMultiDayOriginalBegin and dtend to getEnd.
     */
    public static BaseItem editEvent(Context context, Intent intent, int action) {
        BaseItem event;
        if (intent.hasExtra("extra_event")) {
            event = (BaseItem) intent.getParcelableExtra("extra_event");
        } else if (intent.hasExtra("extra_task")) {
            event = (BaseItem) intent.getParcelableExtra("extra_task");
        } else if (intent.hasExtra("extra_birthday")) {
            event = (BaseItem) intent.getParcelableExtra("extra_birthday");
        } else {
            return null;
        }
        if ((event instanceof Event)) {
            if (action == 2) {
                if ((event.getRrule() != null) && (!event.getRrule().isEmpty())) {
                    if (event.getDuration() != null) {
                        event.setDtend(EventUtil.getEndTimeForRecurringEvent(event.getDuration(), event.getDtstart()));
                    } else {
                        event.setDtend(event.getDtstart());
                    }
                }
            } else {
                event.setDtstart(event.getMultiDayOriginalBegin());
                event.setDtend(event.getEnd());
            }

            // decrease the end day of the event
            if ((event.isAllDay()) && (event.getDtend() > event.getDtstart()) && ((event.getRrule() == null) || (event.getRrule().isEmpty()))) {
                // A non-recurring all-day event whose end lies after its start has one millisecond
                // taken off its end, so an end at midnight becomes the last millisecond of the day
                // before.
                event.setDtend(event.getDtend() - 1);
            }

            applyIntentToEvent(context, intent, (Event) event);
        }
        return event;
    }

    /**
     * Turns an Events.DURATION string such as "P1D", "PT1H30M" or "P3600S" into an end time. Days
     * are added with a Calendar in the default zone, and the result then ends one millisecond
     * before that boundary. Hours, minutes and seconds add fixed milliseconds. A null or empty
     * string, or any parse error, returns the start unchanged.
     */
    public static long getEndTimeForRecurringEvent(String durationString, long startTimeMillis) {
        long endTime = startTimeMillis;
        try {
            if ((durationString != null) && (durationString.length() != 0)) {
                // Drops the leading P, and then a T that directly follows it.
                durationString = durationString.substring(1);
                if (durationString.startsWith("T")) {
                    durationString = durationString.substring(1);
                }

                long calculatedEndTime = startTimeMillis;
                int indexD = durationString.lastIndexOf("D");

                // Example "P2D": after the P is dropped indexD is 1, so two days are added and 1
                // ms is subtracted.
                if (indexD != -1) {
                    int durationDays = Integer.parseInt(durationString.substring(0, indexD));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(startTimeMillis);
                    cal.add(Calendar.DATE, durationDays);
                    calculatedEndTime = cal.getTimeInMillis() - 1;
                }

                // The hour digits start after a T or, when there is none, after the D. Trace
                // "PT1H30M": the string is now "1H30M" with no T or D left, so indexH is -1 and
                // substring(0, 1) gives 1 hour.
                int indexH = durationString.lastIndexOf("T");
                if (indexH == -1) {
                    indexH = durationString.lastIndexOf("D");
                }
                int indexHH = durationString.lastIndexOf("H");
                if (indexHH != -1) {
                    calculatedEndTime += Integer.parseInt(durationString.substring(indexH + 1, indexHH)) * 3600000L;
                }

                // Minutes are read from just after the H, or from the start of the string when
                // there is no H. Continuing the trace, substring(2, 4) gives 30 minutes, so the
                // end is the start plus 5,400,000 ms.
                int indexM = durationString.lastIndexOf("M");
                if (indexM != -1) {
                    String minutesDuration = durationString.substring(indexHH + 1, indexM);
                    calculatedEndTime += Integer.parseInt(minutesDuration.startsWith("T") ? minutesDuration.substring(1) : minutesDuration) * 60000L;
                }

                // Seconds are read from just after the M, or from the start when there is no M;
                // for example "P3600S" adds 3,600,000 ms.
                int indexS = durationString.lastIndexOf("S");
                if (indexS != -1) {
                    String secondsDuration = durationString.substring(indexM + 1, indexS);
                    calculatedEndTime += Integer.parseInt(secondsDuration.startsWith("T") ? secondsDuration.substring(1) : secondsDuration) * 1000L;
                }

                // The sum is stored only after every part has parsed, so a failure midway falls
                // back to the start time rather than to a partial sum.
                endTime = calculatedEndTime;
            }
        } catch (Exception ex) {
            // an unparsable duration keeps the start time
        }
        return endTime;
    }

    /**
     * Splits an event whose start and end days differ into one Event per day, e.g. days 100 to 102
     * give three. The first entry is a clone that keeps the original begin. Each later clone is
     * marked as a multi-day duplicate that starts at midnight of its own day, at start minute 0. A
     * single-day event is returned alone and uncloned, and null arguments give null.
     */
    public static Event[] getSeparateEventsFromOneMultiDayEvent(Context context, Event event) {
        if ((context == null) || (event == null)) {
            return null;
        }
        Event[] result;
        int numberOfEvents = event.getEndDay() - event.getStartDay();
        if (numberOfEvents > 0) {
            result = new Event[numberOfEvents + 1];


            Calendar cal = Calendar.getInstance();
            int eventNumber = 0;
            for (int i = event.getStartDay(); i <= event.getEndDay(); i++) {
                // The two flags passed to cloneItem are true only for the first day's clone.
                Event separateEvent = (Event) event.cloneItem(context, i == event.getStartDay(), i == event.getStartDay());

                // The Calendar is reset from getBegin on every pass and then moved forward by the
                // day offset, so the offsets do not add up across iterations.
                cal.setTimeInMillis(event.getBegin());
                SharedDateTimeUtil.setToMidnight(cal);
                cal.add(Calendar.DAY_OF_YEAR, i - event.getStartDay());

                separateEvent.setMultiDayDuplicate(i != event.getStartDay());
                if (separateEvent.isMultiDayDuplicate()) {
                    separateEvent.setBegin(cal.getTimeInMillis());
                    separateEvent.setStartDay(i);
                    separateEvent.setStartMinute(0);
                }

                result[eventNumber] = separateEvent;
                eventNumber++;
            }
        } else {
            result = new Event[1];
            result[0] = event;
        }

        return result;
    }

    /**
     * Fills a brand-new event from the user's defaults: calendar, start and end, all-day state,
     * one default reminder, availability and access level. A stored show-me-as or privacy value
     * outside the handled cases throws IllegalArgumentException.
     */
    private static void applySettingsToEvent(Context context, Event event) {
        applyDefaultCalendar(context, event);

        long timeMinutes = Settings.EventDefaults.getStandardEventTime(context);
        // A non-negative default duration makes a timed event that starts at the next full hour,
        // e.g. at 14:25 with 30 minutes it runs 15:00–15:30.
        if (timeMinutes >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.HOUR_OF_DAY, 1);
            event.setDtstart(cal.getTimeInMillis());
            event.setDtend(cal.getTimeInMillis() + timeMinutes * 60000);
        } else {
            // A negative default duration makes a one-day all-day event stored in UTC.
            if (event.getDtstart() == 0) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Local midnight today plus the zone offset is the UTC instant that shows today's
                // date at 00:00, which is how all-day rows in UTC are stored. E.g. in UTC+2, local
                // midnight is 22:00 UTC the day before, and adding 2 hours gives 00:00 UTC today.
                cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()));
                event.setDtstart(cal.getTimeInMillis());
            }
            event.setDtend(event.getDtstart());
            event.setAllDay(true);
            ((Event) event).setTimeZone("UTC");
        }

        // Only exactly -1 counts as all-day when the reminder default is chosen.
        boolean isAllDay = timeMinutes == -1;

        long timeReminderMinutes;
        if (isAllDay) {
            timeReminderMinutes = Settings.EventDefaults.getStandardReminderTimeEventsAllDay(context);
        } else {
            timeReminderMinutes = Settings.EventDefaults.getStandardReminderTimeEvents(context);
        }
        // Reminder settings use sentinels for no reminder: -11111 for all-day events and -1 for
        // timed ones. Any other value adds one reminder with method 1, CalendarContract's alert
        // method, and the stored minutes.
        if ((isAllDay && (timeReminderMinutes != -11111)) || (!isAllDay && (timeReminderMinutes != -1))) {
            BaseReminder reminder = new EventReminder();
            reminder.setMinutes((int) timeReminderMinutes);
            reminder.setMethod(1);
            ArrayList<BaseReminder> reminders = event.getReminders(context.getContentResolver());
            reminders.add(reminder);
        }

        // Settings 0 and 1 are passed on as CalendarContract availability busy and free.
        int showMeAs = Settings.EventDefaults.getStandardShowMeAs(context);
        switch (showMeAs) {
            case 0: {
                event.setAvailability(0);
                break;
            }
            case 1: {
                event.setAvailability(1);
                break;
            }
            default: {
                throw new IllegalArgumentException("Position doesn't exist");
            }
        }

        // Privacy positions 0, 1 and 2 map to access levels 0, 2 and 3, which are
        // CalendarContract's default, private and public.
        int classification = Settings.EventDefaults.getStandardPrivacy(context);
        switch (classification) {
            case 0: {
                event.setEventAccessLevel(0);
                break;
            }
            case 1: {
                event.setEventAccessLevel(2);
                break;
            }
            case 2: {
                event.setEventAccessLevel(3);
                break;
            }
            default: {
                throw new IllegalArgumentException("Position doesn't exist");
            }
        }
    }

    /**
     * Uses the standard calendar from settings or, when that is -1, the last used calendar; if
     * both are -1, the collection id is left as it was.
     */
    public static void applyDefaultCalendar(Context context, Event event) {
        long defaultCalendarId = Settings.EventDefaults.getStandardCalendar(context);
        if (defaultCalendarId == -1) {
            long lastUsedCalendar = SettingsHelper.Eventdefaults.getLastUsedCalendarId(context);
            if (lastUsedCalendar != -1) {
                event.setCollectionId(Long.toString(lastUsedCalendar));
            }
        } else {
            event.setCollectionId(Long.toString(defaultCalendarId));
        }
    }

    public static void applyIntentToEvent(Context context, Intent intent, Event event) {
        applyIntentToEvent(context, intent, event, false);
    }

    /**
     * Copies CalendarContract and standard Intent extras onto the event, each only when present,
     * so absent extras keep the current values. maintainOrigEndTime turns off the one-millisecond
     * end trim for all-day events.
     */
    public static void applyIntentToEvent(Context context, Intent intent, Event event, boolean maintainOrigEndTime) {

        // Overwrite the displayed data with that from the incoming intent.
        if (intent.hasExtra(CalendarContract.Events.TITLE)) {
            // Events.TITLE takes precedence over EXTRA_SUBJECT.
            String title = intent.getStringExtra(CalendarContract.Events.TITLE);
            event.setTitle(title);
        } else if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            event.setTitle(title);
        }

        if (intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME)) {
            long beginTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
            // spanDays is true when the intent says all-day, or when the event is already all-day
            // and the intent does not say otherwise.
            boolean spanDays = (intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, false)) || ((event.isAllDay()) && (intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, true)));
            // When spanDays comes only from the event's own all-day state, the device offset at
            // beginTime is added. E.g. in UTC+2, 22:00 UTC becomes 00:00 UTC of the next day.
            if (spanDays && (!intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, false))) {
                // set UTC Time
                beginTime += TimeZone.getDefault().getOffset(beginTime);
            }
            event.setDtstart(beginTime);

            // if the home time zone is used and differs from the device time zone, shift the start of non all-day events
            if ((Settings.Time.getUseHomeTimeZone(context)) && (TimeZone.getDefault().getOffset(beginTime) != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(beginTime)) && ((TimeZone.getTimeZone(event.getTimeZone()).getOffset(beginTime) == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(beginTime)) || (!intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, true)))) {
                // When the home zone's offset differs from the device's, a timed begin is moved by
                // the device offset minus the home offset, so the same wall-clock time reads in
                // the home zone. E.g. with the device at UTC+1 and home at UTC+3, 10:00 device
                // time (09:00 UTC) becomes 07:00 UTC, which is 10:00 at UTC+3. The outer condition
                // also needs the event's zone to match the home zone, or an explicit all-day false
                // extra.
                if (!spanDays) {
                    event.setDtstart(beginTime + (TimeZone.getDefault().getOffset(beginTime) - TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(beginTime)));
                }
            }

            // if the endTime isn't set, we set it to default event duration
            long durationMillis = (Settings.EventDefaults.getStandardEventTime(context) * 60000L);
            // With no default duration and no end extra, the event ends at its start. Otherwise
            // the end is the start plus either the span given by the intent or the default
            // minutes.
            if ((durationMillis < 0)
                    && (!intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME))) {
                event.setDtend(event.getDtstart());
            } else {
                if (intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME)) {
                    long startTemp = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
                    // The span is taken from the raw extras, before any shift above, so a shifted
                    // start moves the end by the same amount.
                    durationMillis = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - startTemp;
                }
                event.setDtend(event.getDtstart() + durationMillis);
            }
        }

        // An explicit all-day flag also resets the zone (UTC for all-day, otherwise the home or
        // device zone) and swaps a default reminder of the other kind through
        // replaceDefaultEventReminder.
        if (intent.hasExtra(CalendarContract.Events.ALL_DAY)) {
            event.setAllDay(intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
            if (event.isAllDay()) {
                event.setTimeZone("UTC");
            } else {
                event.setTimeZone((Settings.Time.getUseHomeTimeZone(context) ? Settings.Time.getHomeTimeZone(context) : TimeZone.getDefault().getID()));
            }
            replaceDefaultEventReminder(context, event);
            if ((event.isAllDay()) && (event.getDtend() > event.getDtstart()) && (!maintainOrigEndTime)) {
                long durationInMillis = event.getDtend() - event.getDtstart();
                // Only spans of whole days are trimmed by 1 ms; e.g. a span of 172,800,000 ms (two
                // days) loses one millisecond, while a span of 90 minutes is kept as it is. The
                // trim uses the dtend set from the begin extra above.
                if (durationInMillis % (24 * 60 * 60 * 1000) == 0){
                    event.setDtend(event.getDtend() - 1);
                }
            }
        }

        if (intent.hasExtra(CalendarContract.Events.EVENT_LOCATION)) {
            event.setLocation(intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        }

        if (intent.hasExtra(CalendarContract.Events.DESCRIPTION)) {
            String description = intent.getStringExtra(CalendarContract.Events.DESCRIPTION);
            if (!TextUtils.isEmpty(description)) {
                // The description is split on "}". When that gives two parts and the second
                // contains "@", only the first part plus the brace is kept.
                if (description.contains("Linked Contact") && description.contains("}")) {
                    String[] split = description.split("\\}");
                    if (split.length == 2 && split[1].contains("@")) {
                        description = split[0] + "}";
                    }
                }
            }
            event.setDescription(description);
        } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            // A shared text becomes the description; an empty text leaves the description as it
            // was.
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(text)) {
                // take the location from the second line of a shared maps link
                if (text.contains("\n\nhttps://goo.gl/maps/")) {
                    // When the link marker is present and there are more than three lines, the
                    // second line, if not empty, becomes the location.
                    String[] split = text.split("\n");
                    if (split.length > 3) {
                        if (!TextUtils.isEmpty(split[1])) {
                            event.setLocation(split[1]);
                        }
                    }
                }
                event.setDescription(text);
            }
        }

        // Each address in EXTRA_EMAIL becomes a new optional attendee with invited status and id
        // -1, added to the list that getAttendees returns.
        if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
            String[] attendeeNames = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (attendeeNames != null) {
                ArrayList<EventAttendee> attendees = event.getAttendees(context.getContentResolver());
                for (String attendeeName : attendeeNames) {
                    EventAttendee attendee = new EventAttendee();
                    attendee.setAttendeeId(-1L);
                    attendee.setEmail(attendeeName);
                    attendee.setRelationship(CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                    attendee.setType(CalendarContract.Attendees.TYPE_OPTIONAL);
                    attendee.setStatus(CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                    attendees.add(attendee);
                }
            }
        }

        // Recurrence, access level and availability are copied as given. The defaults passed to
        // the getters are never used, because each extra is read only when present.
        if (intent.hasExtra(CalendarContract.Events.RRULE)) {
            event.setRrule(intent.getStringExtra(CalendarContract.Events.RRULE));
        }

        if (intent.hasExtra(CalendarContract.Events.ACCESS_LEVEL)) {
            event.setEventAccessLevel(intent.getIntExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT));
        }

        if (intent.hasExtra(CalendarContract.Events.AVAILABILITY)) {
            event.setAvailability(intent.getIntExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY));
        }
    }

    /**
     * Keeps reminders in line with the all-day state. A single reminder equal to the other kind's
     * default is replaced with this kind's default: the timed default on an all-day event, or the
     * all-day default on a timed one. An event with no reminders also gets this kind's default.
     * Two or more reminders, or one non-default reminder, stay as they are.
     */
    public static void replaceDefaultEventReminder(Context context, Event event) {
        if ((event.getReminders() != null) && (event.getReminders().size() == 1)) {
            boolean replaceDefaultReminder = ((event.isAllDay()) && (event.getReminders().get(0).getMinutes() == Settings.EventDefaults.getStandardReminderTimeEvents(context))) || ((!event.isAllDay()) && (event.getReminders().get(0).getMinutes() == Settings.EventDefaults.getStandardReminderTimeEventsAllDay(context)));
            if (replaceDefaultReminder) {
                ArrayList<BaseReminder> correctReminders = getCorrectDefaultEventReminder(context, event.isAllDay());
                event.setReminders(correctReminders);
            }
        } else if ((event.getReminders() == null) || (event.getReminders().size() == 0)) {
            ArrayList<BaseReminder> correctReminders = getCorrectDefaultEventReminder(context, event.isAllDay());
            event.setReminders(correctReminders);
        }
    }

    /**
     * Returns one alert reminder set to the matching default minutes, or an empty list when the
     * setting holds its no-reminder sentinel (-11111 for all-day, -1 for timed).
     */
    private static ArrayList<BaseReminder> getCorrectDefaultEventReminder(Context context, boolean isAllDay) {
        long timeReminderMinutes;
        if (isAllDay) {
            timeReminderMinutes = Settings.EventDefaults.getStandardReminderTimeEventsAllDay(context);
        } else {
            timeReminderMinutes = Settings.EventDefaults.getStandardReminderTimeEvents(context);
        }
        ArrayList<BaseReminder> correctReminders = new ArrayList<>();
        if ((isAllDay && (timeReminderMinutes != -11111)) || (!isAllDay && (timeReminderMinutes != -1))) {
            BaseReminder reminder = new EventReminder();
            reminder.setMinutes((int) timeReminderMinutes);
            reminder.setMethod(1);
            correctReminders.add(reminder);
        }
        return correctReminders;
    }

    public static boolean useAllDayReminders(BaseItem event) {
        return useAllDayReminders(event.isAllDay());
    }

    /**
     * All-day items use all-day reminders except on devices matched by deviceHasEmuiRom.
     */
    public static boolean useAllDayReminders(boolean allDay) {
        return ((allDay) && (!deviceHasEmuiRom()));
    }

    /**
     * Replaces the reminder list with a filtered one; null and empty lists are left as they are.
     */
    public static void deleteAllDayOnlyReminder(BaseItem event) {
        if ((event.getReminders() != null) && (event.getReminders().size() > 0)) {
            event.setReminders(EventUtil.getListWithoutAllDayOnlyReminders(event.getReminders()));
        }
    }

    /**
     * Keeps reminders with zero or positive minutes and returns them in a new list, leaving the
     * argument untouched; reminders with negative minutes are dropped.
     */
    public static ArrayList<BaseReminder> getListWithoutAllDayOnlyReminders(ArrayList<BaseReminder> reminders) {
        ArrayList<BaseReminder> returnReminders = new ArrayList<>();
        for (BaseReminder reminder : reminders) {
            if (reminder.getMinutes() >= 0) {
                returnReminders.add(reminder);
            }
        }
        return returnReminders;
    }

    /**
     * Removes one KEY=values pair from an RRULE string. E.g. removing COUNT from
     * "FREQ=WEEKLY;COUNT=5;BYDAY=MO" first gives "FREQ=WEEKLY;;BYDAY=MO", and then the double
     * semicolon collapses. Removing it from "FREQ=WEEKLY;COUNT=5" leaves a trailing semicolon,
     * which is cut. A rule without the key is returned unchanged.
     */
    public static String deleteKeyFromRepetitionRule(String repetitionRule, String value) {
        String result = repetitionRule;
        if (repetitionRule.contains(value)) {
            String values = value.concat("=").concat(getKeyValues(repetitionRule, value));
            result = result.replaceFirst(values, "").replaceFirst(";;", ";");   // remove key and value and collapse the double ;
            if (result.endsWith(";")) {                                         // remove ; at end
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Returns the text after "key=" up to the next semicolon or the end of the rule, e.g. "5" for
     * COUNT in "FREQ=DAILY;COUNT=5"; an absent key gives an empty string.
     */
    private static String getKeyValues(String repetitionRule, String key) {
        String values = "";
        if (repetitionRule.contains(key)) {
            int start = repetitionRule.indexOf(key.concat("="));
            String temp = repetitionRule.substring(start + key.length() + 1);
            int end = temp.indexOf(";");
            if (end == -1) {
                values = temp;
            } else {
                values = temp.substring(0, end);
            }
        }

        return values;
    }

    /**
     * Resolves the color a calendar is drawn with. A value in the "Color" preferences, keyed by
     * account type + account name + original color, replaces the provider color. Negative values,
     * which have the alpha high bit set, may be darkened when the calendar color theme setting is
     * on, while non-negative values are negated first. A result whose alpha byte is zero is made
     * fully opaque with the same RGB.
     */
    public static int getProperCalendarColor(int calendarColor, String accountType, String accountName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Color", 0);
        int displayColor = prefs.getInt(accountType + accountName + calendarColor, calendarColor);

        if (displayColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                displayColor = SharedColorUtil.getDarkerCalendarColor(displayColor);
            }
        } else {
            // reverse Colors from the app itself
            displayColor = displayColor * -1;
        }

        if (Color.alpha(displayColor) == 0) {
            return Color.argb(255, Color.red(displayColor), Color.green(displayColor), Color.blue(displayColor));
        } else {
            return displayColor;
        }

    }

    /**
     * Returns the user's name for a calendar from the "Name" preferences, keyed by account type +
     * account name + original name, or the original name when none is stored.
     */
    public static String getProperCalendarName(String calendarName, String accountType, String accountName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Name", 0);
        String displayName = prefs.getString(accountType + accountName + calendarName, calendarName);

        return displayName;
    }

    /**
     * Queries the provider's calendar-type colors for one account, ordered by color_index read as
     * an integer. It returns null without calendar permission, and the caller must close the
     * cursor.
     */
    protected static Cursor getCalendarColorCursor(Context context, String accountType, String accountName) {
        if (PermissionGroupHelper.hasCalendarPermission(context)) {
            String[] args = new String[]{
                    accountType,
                    accountName};
            return context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI, null, "(" + CalendarContract.Colors.COLOR_TYPE + "=" + CalendarContract.Colors.TYPE_CALENDAR + " AND " + CalendarContract.Colors.ACCOUNT_TYPE + "=? AND " + CalendarContract.Colors.ACCOUNT_NAME + "=?)", args, "CAST(color_index AS INTEGER) ASC");
        } else {
            return null;
        }
    }

    /**
     * Maps color key to color for the collection's account, keeping the first color seen per key
     * in cursor order. A null context, collection or cursor gives an empty map, never null, and
     * the cursor is closed after reading.
     */
    @SuppressLint({"ObsoleteSdkInt", "Range"})
    public static LinkedHashMap<String, Integer> loadCalendarColors(Context context, BaseCollection collection) {
        Cursor cur;
        LinkedHashMap<String, Integer> colorMap = null;
        int colorColumn;

        if ((context != null) && (collection != null) && ((cur = getCalendarColorCursor(context, collection.getAccountType(), collection.getAccountName())) != null)) {
            // Rewinds before the loop so that moveToNext starts at the first row.
            cur.moveToPosition(-1);
            colorMap = new LinkedHashMap<>();
            while (cur.moveToNext()) {
                colorColumn = cur.getColumnIndex("color");
                int color = cur.getInt(colorColumn);
                String colorKey = cur.getString(cur.getColumnIndex(CalendarContract.Colors.COLOR_KEY));
                if (!colorMap.containsKey(colorKey)) {
                    colorMap.put(colorKey, color);
                }
            }

            cur.close();
        }

        if (colorMap == null) {
            colorMap = new LinkedHashMap<>();
        }

        return colorMap;
    }
    /**
     * Turns the map's colors into an int array in insertion order. With a null or empty map, the
     * shared GOOGLE_CALENDAR_COLORS array itself is returned rather than a copy, so callers must
     * not write into it.
     */
    public static int[] getArrayFromCalendarColorMap(LinkedHashMap<String, Integer> colorMap) {
        int[] colorArray;
        if ((colorMap == null) || (colorMap.size() <= 0)) {
            colorArray = GOOGLE_CALENDAR_COLORS;
        } else {
            Object[] colors = colorMap.values().toArray();
            colorArray = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                colorArray[i] = (int) colors[i];
            }
        }
        return colorArray;
    }

    /**
     * Same query as getCalendarColorCursor, but for event-type colors sorted by color key read as
     * an integer. It checks no permission itself, so callers check first, as loadEventColorKeyMap
     * does. The caller closes the cursor.
     */
    private static Cursor getEventColorCursor(Context context, String accountType, String accountName) {
        String[] args = new String[]{
                accountType,
                accountName};
        String[] projection = new String[]{
                CalendarContract.Colors.COLOR_KEY,
                CalendarContract.Colors.COLOR,
                CalendarContract.Colors.COLOR_TYPE,
                CalendarContract.Colors.ACCOUNT_TYPE,
                CalendarContract.Colors.ACCOUNT_NAME};
        return context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI, projection, CalendarContract.Colors.COLOR_TYPE + "=" + CalendarContract.Colors.TYPE_EVENT + " AND " + CalendarContract.Colors.ACCOUNT_TYPE + "=? AND " + CalendarContract.Colors.ACCOUNT_NAME + "=?", args, "CAST(" + CalendarContract.Colors.COLOR_KEY + " AS INTEGER) ASC");
    }

    /**
     * Fallback palette of opaque ARGB calendar colors, used when an account provides none.
     */
    public static final int[] GOOGLE_CALENDAR_COLORS = {
            0xFFAC725E,
            0xFFD06B64,
            0xFFF83A22,
            0xFFFA573C,
            0xFFFF7537,
            0xFFFFAD46,
            0xFF42D692,
            0xFF16A765,
            0xFF7BD148,
            0xFFB3DC6C,
            0xFFFBE983,
            0xFFFAD165,
            0xFF92E1C0,
            0xFF9FE1E7,
            0xFF9FC6E7,
            0xFF4986E7,
            0xFF9A9CFF,
            0xFFB99AFF,
            0xFFC2C2C2,
            0xFFCABDBF,
            0xFFCCA6AC,
            0xFFF691B2,
            0xFFCD74E6,
            0xFFA47AE2};
    /**
     * Fallback palette of event colors; getArrayFromEventColorMap also appends it when
     * addGoogleColors is set.
     */
    public static final int[] GOOGLE_EVENT_COLORS = {
            0xFFA4BDFC,
            0xFF7AE7BF,
            0xFFDBADFF,
            0xFFFF887C,
            0xFFFBD75B,
            0xFFFFB878,
            0xFF46D6DB,
            0xFFE1E1E1,
            0xFF5484ED,
            0xFF51B749,
            0xFFDC2127};

    /**
     * Like loadCalendarColors but for event colors: it returns null without calendar permission
     * and otherwise a possibly empty map, keeping the first color per key.
     */
    @SuppressLint({"ObsoleteSdkInt", "Range"})
    public static LinkedHashMap<String, Integer> loadEventColorKeyMap(Context context, BaseCollection collection) {
        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return null;
        }
        Cursor cur;
        LinkedHashMap<String, Integer> colorMap = new LinkedHashMap<>();
        int colorColumn;

        if ((context != null) && (collection != null) && ((cur = getEventColorCursor(context, collection.getAccountType(), collection.getAccountName())) != null)) {
            cur.moveToPosition(-1);
            colorMap = new LinkedHashMap<>();
            while (cur.moveToNext()) {
                colorColumn = cur.getColumnIndex(CalendarContract.Colors.COLOR);
                int color = cur.getInt(colorColumn);
                String colorKey = cur.getString(cur.getColumnIndex(CalendarContract.Colors.COLOR_KEY));
                if (!colorMap.containsKey(colorKey)) {
                    colorMap.put(colorKey, color);
                }
            }

            cur.close();
        }

        return colorMap;
    }

    public static int[] getArrayFromEventColorMap(LinkedHashMap<String, Integer> colorMap, boolean addGoogleColors) {
        int[] colorArray;
        // Account colors come first, in map order. With addGoogleColors, each GOOGLE_EVENT_COLORS
        // value not already in the map follows in palette order. E.g. the map {"1": A, "2": B},
        // with B in the palette, gives A, B, then the rest of the palette without B. A null or
        // empty map returns the palette array itself.
        if ((colorMap == null) || (colorMap.size() <= 0)) {
            colorArray = GOOGLE_EVENT_COLORS;
        } else {
            ArrayList<Integer> additionalColors = new ArrayList<>();
            if (addGoogleColors) {
                for (int googleEventColor : GOOGLE_EVENT_COLORS) {
                    if (!colorMap.containsValue(googleEventColor)) {
                        additionalColors.add(googleEventColor);
                    }
                }
            }

            Object[] colors = colorMap.values().toArray();
            colorArray = new int[colors.length + additionalColors.size()];
            for (int i = 0; i < colors.length; i++) {
                colorArray[i] = (int) colors[i];
            }
            for (int i = 0; i < additionalColors.size(); i++) {
                colorArray[colors.length + i] = additionalColors.get(i);
            }
        }
        return colorArray;
    }

    /**
     * Additional selectable colors, written as signed decimal ints in ARGB form.
     */
    public static final int[] ADDITIONAL_BASE_ITEM_COLORS = {
            -15,
            -592673,
            -139590,
            -2114916,
            -4414064,
            -3815995,
            -7631989,
            -12566464,
            -3020290,
            -10571012,
            -10580996,
            -15495429,
            -15505413,
            -16624482,
            -5252134,
            -8731710,
            -14313064,
            -15312037,
            -5713228,
            -11164307,
            -14839725,
            -16751842,
            -5582,
            -18638,
            -28144,
            -1485296,
            -1494512,
            -4642803,
            -9365240,
            -3330,
            -9730,
            -2905143,
            -29188,
            -5238353,
            -6746251
    };

    /**
     * Reverse lookup: returns the first key, in insertion order, whose color equals colorValue, or
     * null for a null or empty map or a color that is not in it.
     */
    public static String getColorKeyFromEventColorValue(LinkedHashMap<String, Integer> colorMap, int colorValue) {
        if ((colorMap == null) || (colorMap.size() <= 0) || (!colorMap.containsValue(colorValue))) {
            return null;
        }
        for (String key : colorMap.keySet()) {
            if (colorMap.get(key) == colorValue) {
                return key;
            }
        }
        return null;
    }

    /**
     * An item counts as cancelled when its description holds the BC2-Status marker anywhere.
     */
    public static boolean getEventCancelledFromDescription(String description) {
        if ((description == null) || (description.isEmpty())) {
            return false;
        }
        return description.contains("BC2-Status: Cancelled");
    }

    /**
     * Removes every occurrence of the marker; null and empty descriptions are returned as they
     * are.
     */
    public static String getDescriptionWithoutEventCancelled(String description) {
        if ((description == null) || (description.isEmpty())) {
            return description;
        }
        return description.replace("BC2-Status: Cancelled", "");
    }

    /**
     * Strips a leading cancelled prefix (the uppercased localized word plus a colon) and trims the
     * rest. If the current language's prefix does not match, the prefixes of every language in
     * R.array.meeting_cancelled_all_languages are tried. Null and empty titles are returned
     * unchanged.
     */
    public static String getTitleWithoutEventCancelled(String title, Context context) {
        String cancelled = getEventCancelledTitlePattern(context);
        if ((title == null) || (title.isEmpty())) {
            return title;
        }

        if (title.startsWith(cancelled)) {
            return title.replaceFirst(cancelled, "").trim();
        }

        if ((title != null) && (!title.isEmpty())) {
            return getTitleWithoutEventCancelledAllLanguages(title, context);
        }

        return title;
    }

    /**
     * Each entry is uppercased and given a colon, the same shape that
     * getEventCancelledTitlePattern builds; the first matching prefix is removed and the rest
     * trimmed.
     */
    private static String getTitleWithoutEventCancelledAllLanguages(String title, Context context) {
        String[] textList = context.getResources().getStringArray(R.array.meeting_cancelled_all_languages);
        for (String cancelled : textList) {
            cancelled = cancelled.toUpperCase();
            cancelled = cancelled + ":";

            if (title.startsWith(cancelled)) {
                return title.replaceFirst(cancelled, "").trim();
            }
        }
        return title;
    }

    /**
     * Builds the prefix that is used both to add and to detect cancellation; e.g. a resource text
     * "Cancelled" would give "CANCELLED:".
     */
    private static String getEventCancelledTitlePattern(Context context) {
        String cancelled = context.getString(R.string.meeting_cancelled);
        cancelled = cancelled.toUpperCase();
        cancelled  = cancelled + ":";
        return cancelled;
    }

    /**
     * Prepends the prefix and a space; getTitleWithoutEventCancelled removes both again.
     */
    public static String eventCancelledToTitle(String title, Context context) {
        return getEventCancelledTitlePattern(context) + " " + title;
    }

    /**
     * Reads a color stored after the "BC2-Color: " marker, up to the end of that line; e.g.
     * "Notes\n\nBC2-Color: -12345\nmore" gives -12345. A missing marker, an unparsable value (the
     * error is logged) or an empty description gives defaultColor. On every path, -1 is returned
     * as -2.
     */
    public static int getColorFromDescription(String description, int defaultColor) {
        if ((description == null) || (description.isEmpty())) {
            return (defaultColor == -1) ? -2 : defaultColor;
        }
        // Pattern.quote makes the marker match literally; only the text after the first marker is
        // read.
        String[] split = description.split(Pattern.quote("BC2-Color: "));
        String colorString = null;
        int result = defaultColor;
        if (split.length > 1) {
            colorString = split[1];
        }
        if (colorString != null) {
            try {
                colorString = colorString.trim();
                int endIndexOld = colorString.indexOf("\n");
                String colorOld = (endIndexOld != -1) ? colorString.substring(0, endIndexOld) : colorString;
                result = Integer.parseInt(colorOld);
            } catch (NumberFormatException ex) {
                LogUtil.logException(ex);
            }
        }

        // original color was white
        if (result == -1) {
            return -2;
        }

        return result;
    }

    /**
     * Returns the description without the color marker and its value line. The trimmed text before
     * the marker is joined directly with whatever follows that line; e.g. "Notes\n\nBC2-Color:
     * -12345\nmore" gives "Notesmore". Without a marker, the whole description is returned
     * trimmed.
     */
    public static String getDescriptionWithoutColor(String description) {
        if ((description == null) || (description.isEmpty())) {
            return description;
        }
        String[] split = description.split(Pattern.quote("BC2-Color: "));
        String result = split[0].trim();
        String colorString = null;
        if (split.length > 1) {
            colorString = split[1];
        }
        if (colorString != null) {
            colorString = colorString.trim();
            int endIndexOld = colorString.indexOf("\n");
            if ((endIndexOld != -1) && (colorString.length() > endIndexOld + 1)) {
                result = result + colorString.substring(endIndexOld + 1);
            }
        }
        return result;
    }

    /**
     * Decides whether a color marker should be written into the description. It needs an event
     * with no color key, whose color differs from its calendar's, and whose account type is set
     * and is not CalendarContract.ACCOUNT_TYPE_LOCAL.
     */
    public static boolean addEventColorToDescription(Event event) {
        return ((event != null) && (event.getColorKey() == null) && (event.getColor() != event.getCollectionColor()) && (event.getAccountType() != null) && (!event.getAccountType().equals(CalendarContract.ACCOUNT_TYPE_LOCAL)));
    }

    /**
     * Looks up the color of the calendar that new events go to (the standard calendar, else the
     * last used one) and applies a "Color" preference keyed by calendar id + account name + color.
     * colorResult is returned unchanged when no calendar is set, when the query throws
     * SecurityException, or when no row is found.
     */
    public static int getNewEventCalendarColor(Context context, int colorResult) {
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = null;

        long defaultCalendarId = Settings.EventDefaults.getStandardCalendar(context);
        if (defaultCalendarId == -1) {
            // fall back to the last used calendar
            defaultCalendarId = SettingsHelper.Eventdefaults.getLastUsedCalendarId(context);
        }

        if (defaultCalendarId != -1L) {
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_COLOR,
                    CalendarContract.Calendars.ACCOUNT_NAME
            };

            selection = CalendarContract.Calendars._ID + "=" + defaultCalendarId;
            try {
                cur = cr.query(uri, projection, selection, null, null);
            } catch (SecurityException ex) {
            }

            if ((cur != null) && (cur.moveToFirst())) {
                colorResult = cur.getInt(cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));

                String accountName = cur.getString(cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
                if (accountName != null) {
                    SharedPreferences prefs = context.getSharedPreferences("Color", 0);
                    colorResult = prefs.getInt(defaultCalendarId + accountName + colorResult, colorResult);
                }
            }
            // The cursor is closed whether or not a row was found.
            if (cur != null) {
                cur.close();
            }
        }
        return colorResult;
    }

    /**
     * Two items are the same drawn instance when they share the item id and the original multi-day
     * begin, are both duplicates or both not, and are drawn in the same mode; a null item or null
     * id gives false.
     */
    public static boolean eventsAreSameInstancesAndType(BaseItem event1, BaseItem event2) {
        return ((event1 != null) && (event2 != null) && (event1.getItemId() != null) && (event2.getItemId() != null) && (event1.getItemId().equals(event2.getItemId())) && (event1.getMultiDayOriginalBegin() == event2.getMultiDayOriginalBegin()) && (event1.isMultiDayDuplicate() == event2.isMultiDayDuplicate()) && (event1.drawAsAllDay() == event2.drawAsAllDay()));
    }

    /**
     * Appends the cancelled marker directly to the text, and the color marker after a blank line,
     * writing color -1 as -2 to match getColorFromDescription. When nothing is added and the text
     * is empty, the original argument is returned, so a null description stays null. event is read
     * only when addColor is set.
     */
    public static String emoticonLinkedContactAttachmentEventCancelledColorTaskPriorityToDescription(String description, boolean isEventCancelled, boolean addColor, BaseItem event) {
        String result = description;
        if (result == null) {
            result = "";
        }

        if (isEventCancelled) {
            result = result + "BC2-Status: Cancelled";
        }
        if (addColor) {
            result = result + "\n\n" + "BC2-Color: " + ((event.getColor() == -1) ? -2 : event.getColor());
        }

        if (result.length() > 0) {
            return result;
        }

        return description;
    }

    /**
     * Decides whether an item has ended. An open task shown on today because it is overdue, whose
     * original begin is more than a day ago, never counts as past. All-day ends, stored in UTC,
     * are compared with now plus the zone's raw offset, without daylight saving; timed items
     * compare their end with now.
     */
    public static boolean eventIsInPast(BaseItem event, Context context) {
        // open overdue tasks that are shown on today don't count as past
        if ((event instanceof Task) && (Settings.Ui.getTasksShowOverdueToday(context)) && (((Task) event).getBeginBeforeMoveToToday() + 86400000L < System.currentTimeMillis())) {
            if (!(((Task) event).isStatus())) {
                return false;
            }
        }

        if (event.isAllDay()) {
            return event.getEnd() < System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        } else{
            return event.getEnd() < System.currentTimeMillis();
        }
    }

    /**
     * Sets the response status on the user's own attendee entry, found by matching the account
     * name or the owner account; without such an entry nothing changes. The event's self status is
     * updated too, and the attendee is saved only when save is set.
     */
    public static void updateAttendeeStatus(Event event, boolean save, int status, Context context) {
        ArrayList<EventAttendee> attendees = event.getAttendees(context.getContentResolver());

        String myEmail, ownerAccount;
        myEmail = event.getAccountName();
        ownerAccount = event.getOwnerAccount();

        EventAttendee currentEventView = null;
        for (EventAttendee tempAttendee : attendees) {
            if ((tempAttendee.getEmail() != null) && ((tempAttendee.getEmail().equals(myEmail)) || (tempAttendee.getEmail().equals(ownerAccount)))) {
                currentEventView = tempAttendee;
                break;
            }
        }

        if (currentEventView == null) {
            return;
        }

        currentEventView.setStatus(status);
        // Relationships 2 and 1 are CalendarContract organizer and attendee.
        currentEventView.setRelationship(event.isOrganizer() ? 2 : 1);
        event.setSelfAttendeeStatus(status);
        if (save) {
            currentEventView.save(context);
        }
    }

    /**
     * Clears the attendees of an Event when none has an email other than the account name or owner
     * account. Attendees with a null email do not keep the list. Non-events and empty lists are
     * ignored.
     */
    public static void removeUnnecessaryExchangeAttendee(BaseItem item) {
        if (!(item instanceof Event)) {
            return;
        }
        Event event = (Event) item;
        if ((event.getAttendees() == null) || (event.getAttendees().size() <= 0)) {
            return;
        }
        boolean delete = true;

        for (EventAttendee attendee : event.getAttendees()) {
            // keep the attendees if anyone other than the own account is in the list
            if (attendee.getEmail() != null && !(attendee.getEmail().equals(item.getAccountName()) || attendee.getEmail().equals(((Event) item).getOwnerAccount()))) {
                delete = false;
                break;
            }
        }

        if (delete) {
            event.clearAttendees();
        }
    }

    /**
     * Matches the lowercased manufacturer against three fixed substrings and excludes one brand
     * compared ignoring case; the result controls all-day reminders and the step that runs after
     * deletions.
     */
    public static boolean deviceHasEmuiRom() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        return (manufacturer.contains("huawei") || manufacturer.contains("\u534e\u4e3a") || manufacturer.contains("honor")) && !Build.BRAND.equalsIgnoreCase("google");

    }

    /**
     * True for account types that contain "eas" or "exchange" or equal one fixed type id; null
     * gives false.
     */
    public static boolean isExchangeAccount(String accountType) {
        return ((accountType != null) && ((accountType.contains("eas")) || (accountType.contains("exchange")) || (accountType.equals("com.ninefolders.hd3"))));
    }

    /**
     * Inserts a short recurring event flagged DELETED into the given calendar and immediately
     * deletes it by the id in the returned Uri. deleteEventsImpl calls it after deletions made
     * with option 0. Any failure is only logged.
     */
    @SuppressLint("MissingPermission")
    public static void executeWorkaroundForEmuiRoms(Context context, String selectedCalendar) {
        //Set Timezone
        String timeZone = TimeZone.getDefault().getID();
        // fetch current time
        long runtime = System.currentTimeMillis();

        // standard duration 1 hour
        long duration = 3600;

        // 30 days before the current time
        long startTime = runtime - (30L * 24L * 60L * 60L * 1000L);

        ContentValues eventValues = new ContentValues();

        // The start lies 30 days back, the one-hour duration is written as "P3600S", and COUNT=1
        // limits the rule to a single occurrence.
        eventValues.put(CalendarContract.Events.TITLE, "Workaround for Huawei");
        eventValues.put(CalendarContract.Events.DTSTART, startTime);
        eventValues.put(CalendarContract.Events.DURATION, "P" + duration + "S");
        eventValues.put(CalendarContract.Events.RRULE, "FREQ=YEARLY;COUNT=1;INTERVAL=5;WKST=MO");
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
        eventValues.put(CalendarContract.Events.CALENDAR_ID, selectedCalendar);
        eventValues.put(CalendarContract.Events.ALL_DAY, false);
        eventValues.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
        eventValues.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        eventValues.put(CalendarContract.Events.DELETED, 1);

        try {
            Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, eventValues);
            if (eventUri != null) {
                String eventId = eventUri.getLastPathSegment();
                if (eventId != null) {
                    // The row id is the last path segment of the inserted row's Uri.
                    context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId)), null, null);
                }
            }
        } catch (Exception ex) {
            // the workaround is optional, only log the failure
            LogUtil.logException(ex);
        }
    }

    // Delete events
    public static void deleteEvents(final MainActivity activity, final BaseItem items[], int size, final boolean isDragAndDropItem) {

        // Shows the delete choice dialog; the items and the drag-and-drop flag travel in a Bundle
        // that the picker hands back to handleDeleteEvents. A size of 1 or more offers 'future'
        // and 'all', with a leading 'only selected' option for a drag-and-drop item, and a size
        // above 1 also offers 'specify'. A size of 0 with items present goes straight to the plain
        // confirmation.
        Bundle bundle = new Bundle();
        ArrayList<BaseItem> eventList = new ArrayList<>(Arrays.asList(items));
        bundle.putParcelableArrayList("key.bundle.events.to.delete", eventList);
        bundle.putBoolean("key.bundle.show.single", isDragAndDropItem);

        if (size == 1) {
            // The title placeholder takes the title of the last Event with a recurrence rule and
            // stays empty when there is none.
            String recurringName = "";
            for (BaseItem item : items) {
                if (item instanceof Event) {
                    if (item.getRrule() != null) {
                        recurringName = item.getTitle();
                    }
                }
            }
            // Option order decides the result: handleDeleteEvents uses the picked position as is
            // for drag-and-drop lists and adds one otherwise, so both layouts map to 0 only
            // selected, 1 future, 2 all.
            String[] items2 = isDragAndDropItem ? new String[3] : new String[2];
            items2[0] = activity.getString(isDragAndDropItem ? R.string.delete_recurring_single_selected : R.string.delete_recurring_single_future);
            items2[1] = activity.getString(isDragAndDropItem ? R.string.delete_recurring_single_future : R.string.delete_recurring_single_all);
            if (isDragAndDropItem) {
                items2[2] = activity.getString(R.string.delete_recurring_single_all);
            }
            ListPickerAndroidDialogFragment.showDialog(activity, null, "TAG:listpicker.dialog.fragment.delete.events",
                    activity.getString(R.string.delete_recurring_single, recurringName), items2,
                    null, false, false, bundle, (resultBundle, isCanceled) -> {
                        if (!isCanceled) {
                            handleDeleteEvents(activity, resultBundle);
                        }
                    });
        } else if (size > 1) {
            String text = activity.getResources().getQuantityString(R.plurals.delete_recurring_multi, size, size);
            String[] items2 = isDragAndDropItem ? new String[4] : new String[3];
            items2[0] = activity.getString(isDragAndDropItem ? R.string.delete_recurring_multi_selected : R.string.delete_recurring_mutli_future);
            items2[1] = activity.getString(isDragAndDropItem ? R.string.delete_recurring_mutli_future : R.string.delete_recurring_multi_all);
            items2[2] = activity.getString(isDragAndDropItem ? R.string.delete_recurring_multi_all : R.string.delete_recurring_multi_specify);
            if (isDragAndDropItem) {
                items2[3] = activity.getString(R.string.delete_recurring_multi_specify);
            }

            // The count is stored only here, and it is read back only for the 'specify' choice,
            // which only this branch offers.
            bundle.putInt("key.bundle.recurring.count", size);
            ListPickerAndroidDialogFragment.showDialog(activity, null, "TAG:listpicker.dialog.fragment.delete.events",
                    text, items2, null, false, false, bundle, (resultBundle, isCanceled) -> {
                        if (!isCanceled) {
                            handleDeleteEvents(activity, resultBundle);
                        }
                    });
        } else if (items.length > 0) {
            deleteEvents(activity, items);
        }
    }

    /**
     * Confirmation dialog with a plural message. On OK, the returned bundle goes to deleteItem of
     * MainActivity or EditActivity; other activity types do nothing.
     */
    public static void deleteEvents(final BaseActivity activity, final BaseItem items[]) {
        String pluralMessage = activity.getResources().getQuantityString(R.plurals.events_confirm_delete, items.length, items.length);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("dialog.extra.bundle.item.to.delete",new ArrayList<>(Arrays.asList(items)));

        MessageDialogFragment.showDialog(activity, null, "TAG:message.dialog.fragment.delete.items", R.string.cancel, R.string.ok, (resultBundle) -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).deleteItem(resultBundle);
            } else if (activity instanceof EditActivity) {
                ((EditActivity) activity).deleteItem(resultBundle);
            }
        }, null, activity.getString(R.string.delete), pluralMessage, bundle);
    }

    /**
     * Converts the picked position into a delete option, with the original bundle coming back
     * under extra.content.bundle.to.return. Drag-and-drop lists start with 'only selected', so
     * their position is the option; other lists lack it, so the position is shifted by one. E.g.
     * picking 'all' at position 1 gives option 2. Options 0–2 delete directly, and 3 opens the
     * dialog that chooses per item.
     */
    public static void handleDeleteEvents(MainActivity activity, Bundle extras) {
        if (extras != null) {
            int selectedPosition = extras.getInt("content_selected_position");
            Bundle eventBundle = extras.getBundle("extra.content.bundle.to.return");

            BaseItem items[] = eventBundle.<BaseItem>getParcelableArrayList("key.bundle.events.to.delete").toArray(new BaseItem[0]);
            boolean eventIsDragAndDropItem = eventBundle.getBoolean("key.bundle.show.single");

            int deleteOption;

            if (eventIsDragAndDropItem) {
                deleteOption = selectedPosition;
            } else {
                deleteOption = ++selectedPosition;
            }

            if (deleteOption < 3) {
                activity.deleteEventsImpl(items, null, deleteOption);
            } else {
                int size = eventBundle.getInt("key.bundle.recurring.count");
                DeleteRecurringEventsDialogFragment.showDialog(activity, (bundle) -> activity.handleDeleteRecurringEvents(bundle), items, activity.getResources().getQuantityString(R.plurals.delete_recurring_multi, size, size));
            }
        }
    }

    /**
     * Builds one content provider operation per deletable Event and runs them as one batch.
     * Multi-day duplicates are skipped when several items are deleted, and the slots for skipped
     * items and non-events stay null. exceptMap can override deleteOption for a given array index.
     */
    public static void deleteEventsImpl(Activity activity, BaseItem items[], HashMap<Integer, Integer> exceptMap, int deleteOption, ActionMode actionMode) {
        String selectedCalendar = null;
        CalendarOperation[] ops = new CalendarOperation[items.length];
        for (int i = 0; i < items.length; i++) {
            if ((items[i].isMultiDayDuplicate()) && (items.length > 1)) {
                continue;
            }

            int deleteOptionTemp = deleteOption;
            if (exceptMap != null) {
                Integer temp = exceptMap.get(i);
                if (temp != null) {
                    deleteOptionTemp = temp;
                }
            }

            if (items[i] instanceof Event) {
                // deleting the following instances from the first instance deletes all instances
                if ((deleteOptionTemp == 1) && (items[i].getDtstart() == items[i].getBegin())) {
                    deleteOptionTemp = 2;
                }
                ops[i] = items[i].getDeleteContentProviderOperation(deleteOptionTemp, activity);
                // The first calendar seen with option 0 is kept, so that the workaround runs once
                // for it after the batch on devices matched by deviceHasEmuiRom.
                if ((deleteOptionTemp == 0) && (selectedCalendar == null)){
                    selectedCalendar = items[i].getCollectionId();
                }
            }
        }

        new MassiveCalendarOperations(activity).startOperation(ops);

        if ((selectedCalendar != null) && (EventUtil.deviceHasEmuiRom())) {
            EventUtil.executeWorkaroundForEmuiRoms(activity, selectedCalendar);
        }

        // Finishing the action mode ends the selection UI once the batch has been started.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    // Share events
    public static void shareEvents(BaseItem items[], int size, final BaseActivity activity) {
        // Shares items as text, collecting calendar and item ids only for Events, so other indexes
        // stay null. A single item shares its full and short text plus subtasks under its title.
        // Several items are joined with separators, skipping multi-day duplicates and subtasks
        // whose parent is also shared. The full text then gets a closing line from
        // R.string.created_with_bc and StoreUtil.getLinkToStore.
        String calendarIds[] = new String[size];
        String itemIds[] = new String[size];

        boolean containsEvent = false;
        for (int i = 0; i < size; i++) {
            if (items[i] instanceof Event) {
                calendarIds[i] = items[i].getCollectionId();
                itemIds[i] =items[i].getItemId();
            }
        }

        if (size == 1) {
            BaseItem item = items[0];

            String shortText = getEventAsText(activity, item, true)
                    + getSubtasksText(activity, item, true);
            String text = getEventAsText(activity, item)
                    + getSubtasksText(activity, item, false);
            ShareDialogFragment.showDialog(activity, null, "TAG:dialog.fragment.share.events",
                    (bundle, b) -> {
                        // The callback finishes MainActivity's action mode only when its flag is
                        // false.
                        if ((!b) && (activity instanceof MainActivity)) {
                            ((MainActivity) activity).finishActionMode();
                        }
                    }, item.getTitle(), text, shortText, null, calendarIds, itemIds, item instanceof Event);
        } else {
            boolean isEvent = false;
            StringBuilder out = new StringBuilder();
            StringBuilder shortOut = new StringBuilder();
            for (BaseItem item : items) {
                boolean isSubTask = isSubtaskOfParentInList(item, items);
                if (!(item.isMultiDayDuplicate()) && !isSubTask) {
                    // isEvent becomes true after the first written item, so separators go only
                    // between items.
                    if (isEvent) {
                        out.append("\n\n========\n\n");
                        shortOut.append("\n\n========\n\n");
                    }
                    shortOut.append(getEventAsText(activity, item, true)
                            + getSubtasksText(activity, item, true)
                    );
                    out.append(getEventAsText(activity, item)
                            + getSubtasksText(activity, item, false)
                    );
                    isEvent = true;
                    if (item instanceof Event) {
                        containsEvent = true;
                    }
                }
            }
            out.append("\n\n========\n")
                    .append(activity.getString(R.string.created_with_bc))
                    .append("\n")
                    .append(StoreUtil.getLinkToStore());

            ShareDialogFragment.showDialog(activity, null, "TAG:dialog.fragment.share.events",
                    (bundle, b) -> {
                        if ((!b) && (activity instanceof MainActivity)) {
                            ((MainActivity) activity).finishActionMode();
                        }
                    }, "", out.toString(), shortOut.toString(), null, calendarIds, itemIds, containsEvent);
        }
    }

    /**
     * After a timed multi-day piece is changed, copies its end minute and end onto the first piece
     * of the same item in the list. The first piece is the non-duplicate with the same item id and
     * original begin. The loop stops at the first matching duplicate, so a first piece listed
     * after it is not found and nothing changes. All-day and non-duplicate items are ignored.
     */
    public static void applyEndTimeChangesToFirstInstanceOfMultiDayEvent(BaseItem event, List<BaseItem> allEventsForCurrentPosition) {
        // when multiday event, fix time (first instance in grid week) if it was changed by user
        if ((event.isMultiDayDuplicate()) && (!event.drawAsAllDay())) {
            int originEvent = -1;
            int editedEvent = -1;
            int counter = 0;
            for (BaseItem item : allEventsForCurrentPosition) {
                if (item.getItemId().equals(event.getItemId()) && item.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin() && !item.isMultiDayDuplicate()) {
                    originEvent = counter;
                } else if (item.getItemId().equals(event.getItemId()) && item.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin() && item.isMultiDayDuplicate() == event.isMultiDayDuplicate() && item.drawAsAllDay() == event.drawAsAllDay()) {
                    editedEvent = counter;
                    break;
                }
                counter++;
            }
            if ((originEvent != -1) && (editedEvent != -1)) {
                allEventsForCurrentPosition.get(originEvent).setEndMinute(allEventsForCurrentPosition.get(editedEvent).getEndMinute());
                allEventsForCurrentPosition.get(originEvent).setEnd(allEventsForCurrentPosition.get(editedEvent).getEnd());
            }
        }
    }

    /**
     * Returns the index of the lowest clear bit, or 64 when all bits are set; e.g. 0b1011 gives 2.
     */
    private static int findFirstZeroBit(final long value) {
        int col = 0;
        while (col < 64) {
            if ((((1L << col) & value)) == 0) {
                break;
            }
            col++;
        }
        return col;
    }


}
