/*
 * Lets the user pick a day/hour/minute offset and a direction, then shifts a set of calendar items
 * (events and tasks) by that offset and saves them. The items, the amount shown in the direction
 * labels and the subtask flag arrive as constructor args and are written to and read back from the
 * saved-state bundle when the fragment is recreated. On the positive button, finish builds one
 * save operation per movable item and runs them as one batch. It then shows a moved count and
 * re-saves task reminders. returnValues hands the edited items back to the caller.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.MassiveCalendarOperations;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.DayHourMinutePicker;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MoveByDialogFragment extends DialogContentFragment {
    private DayHourMinutePicker mTimePicker;
    private BaseItem[] mMoveItems;
    private int mAmount;
    private boolean mDontMoveCheckedSubtasks;

    public MoveByDialogFragment() {}

    /**
     * The args are read only when there are exactly three, in the order item array, int amount,
     * boolean flag; any other count leaves the fields at their defaults. Each item is replaced by
     * its cloneSimple result, and finish edits those copies.
     */
    public MoveByDialogFragment(int negativeButtonStringId, int positiveButtonStringId, Fragment target,
                                OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                OnCancelledListener onCancelledListener, OnDialogFinishedListener onDialogFinishedListener, Object... args) {
        super(negativeButtonStringId, positiveButtonStringId, target, onPositiveButtonClickedListener,
                onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        if (args != null && args.length == 3) {
            BaseItem[] moveItems = (BaseItem[]) args[0];
            mMoveItems = new BaseItem[moveItems.length];
            for (int i = 0; i < moveItems.length; i++) {
                mMoveItems[i] = moveItems[i].cloneSimple();
            }
            mAmount = (int) args[1];
            mDontMoveCheckedSubtasks = (boolean) args[2];
        }
    }

    /**
     * Passes cancel and ok as button labels and null for the other three listeners; the trailing
     * three values are given in the order the constructor's args check expects.
     */
    public static void showDialog(BaseActivity baseActivity, Fragment target, String tag,
                                  OnPositiveButtonClickedListener onPositiveButtonClickedListener, BaseItem[] moveItems, int amount, boolean dontMoveCheckedSubtasks) {
        DialogContentFragment.showDialog(MoveByDialogFragment.class, baseActivity, target, tag, R.string.cancel,
                R.string.ok, onPositiveButtonClickedListener,
                null, null, null, moveItems, amount, dontMoveCheckedSubtasks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields from the keys written in onSaveInstanceState; if the list is absent,
        // mMoveItems is null.
        if (savedInstanceState != null) {
            ArrayList<BaseItem> moveItemsList = savedInstanceState.getParcelableArrayList("key.extra.move.items");
            mMoveItems = moveItemsList != null ? moveItemsList.toArray(new BaseItem[0]) : null;
            mAmount = savedInstanceState.getInt("key.extra.amount");
            mDontMoveCheckedSubtasks = savedInstanceState.getBoolean("key.extra.dont.move.checked.subtasks");
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_moveby);
        mTimePicker = view.findViewById(R.id.dialog_dayhourminute);
        if (savedInstanceState != null) {
            // Uses the same key that onSaveInstanceState writes the picker entry under.
            mTimePicker.restoreEntryState(savedInstanceState, "key.extra.time.picker");
        }
        return view;
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.drag_to_move);
    }

    @Override
    protected String[] showSpinnerEntries() {
        // The first two labels are formatted with mAmount. finish treats index 0 as the forward
        // direction and any other index as backward.
        String[] arrayMoveDirection = mActivity.getResources().getStringArray(R.array.move_direction);
        arrayMoveDirection[0] = String.format(arrayMoveDirection[0], mAmount);
        arrayMoveDirection[1] = String.format(arrayMoveDirection[1], mAmount);
        return arrayMoveDirection;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mTimePicker is set in getContentView, so that must have run before state is saved.
        mTimePicker.saveEntryState(outState, "key.extra.time.picker");
        ArrayList<BaseItem> arrayList = mMoveItems != null ? new ArrayList<>(Arrays.asList(mMoveItems)) : null;
        outState.putParcelableArrayList("key.extra.move.items", arrayList);
        outState.putInt("key.extra.amount", mAmount);
        outState.putBoolean("key.extra.dont.move.checked.subtasks", mDontMoveCheckedSubtasks);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // Re-attaches the positive listener to MainActivity.moveEvents only for the events tag and
        // only when the host is a MainActivity.
        if ("TAG:move.by.dialog.fragment.events".equals(tag) &&
                mActivity instanceof MainActivity) {
            setOnPositiveButtonClickedListener(((MainActivity) mActivity)::moveEvents);
        }
    }

    public void finish() {
        // The first pass collects the ids of tasks that have subtasks. The second pass uses them
        // to skip done subtasks whose parent is also being moved.
        List<String> subTaskIdList = new ArrayList<>();
        for (BaseItem moveItem : mMoveItems) {
            if (moveItem instanceof Task) {
                Task task = (Task) moveItem;
                if (task.isHasSubTasks()) {
                    subTaskIdList.add(moveItem.getId());
                }
            }
        }

        int minutes = mTimePicker.getMinutes();
        // Negates the offset for any spinner choice other than index 0; for example, 90 minutes
        // with backward selected gives -90.
        minutes = minutes * (getSpinnerTitleSelection() == 0 ? 1 : -1);
        long msToAdd = 60L * 1000L * minutes;
        // All-day items move only by whole days. For example, 1500 minutes gives 1500 - 60 = 1440,
        // which is one day. Because Java's % keeps the sign, -1500 gives -1440, and 30 minutes
        // gives 0, leaving all-day items in place.
        long msToAddAllDay = 60L * 1000L * (minutes - minutes % (24 * 60));

        Calendar cal = Calendar.getInstance();

        List<CalendarOperation> operations = new ArrayList<>();
        String rrule;
        String collectionId = null;
        int movedCount = 0;
        for (BaseItem item : mMoveItems) {
            // Multi-day duplicate copies and items whose dtstart is Long.MAX_VALUE get no
            // operation and are not counted.
            if (item.isMultiDayDuplicate() || item.getDtstart() == Long.MAX_VALUE) continue;
            if (mDontMoveCheckedSubtasks && item instanceof Task) {
                Task task = (Task) item;
                if (!TextUtils.isEmpty(task.getParentTaskId())) {
                    // With the flag set, a subtask is skipped only when isStatus() is true and its
                    // parent id is in subTaskIdList.
                    if (task.isStatus() && subTaskIdList.contains(task.getParentTaskId())) {
                        continue;
                    }
                }
            }

            boolean isEvent = item instanceof Event;
            // Moving an event clears its cancelled flag.
            if (isEvent) {
                ((Event) item).setEventCancelled(false);
            }

            // Begin is shifted from getMultiDayOriginalBegin and end from getEnd, both by the same
            // offset, which is chosen by isAllDay.
            long begin = item.getMultiDayOriginalBegin() + (item.isAllDay() ? msToAddAllDay : msToAdd);
            long end = item.getEnd() + (item.isAllDay() ? msToAddAllDay : msToAdd);

            item.setDtstart(begin);
            item.setMultiDayOriginalBegin(begin);
            item.setBegin(begin);
            item.setDtend(end);
            item.setEnd(end);
            // The one Calendar in the default time zone is reused: first for the end Julian day,
            // then for the start Julian day.
            cal.setTimeInMillis(end);
            item.setEndDay(SharedDateTimeUtil.getJulianDay(cal));
            cal.setTimeInMillis(begin);
            item.setStartDay(SharedDateTimeUtil.getJulianDay(cal));
            // Duration is written in seconds, for example "P3600S" for a one-hour item.
            item.setDuration("P" + ((end - begin) / 1000) + "S");
            item.setMultiDayOriginalStartDay(item.getStartDay());

            rrule = item.getRrule();

            operations.addAll(Collections.singletonList(item.getSaveContentProviderOperations(0, mActivity, null)));

            // Keeps the collection id of the first moved event that has a non-empty rrule; it is
            // used only for the EMUI workaround below.
            if (isEvent && rrule != null && !rrule.isEmpty() && collectionId == null) {
                collectionId = item.getCollectionId();
            }

            // Counts only items that produced an operation; the toast plural uses this count.
            movedCount++;
        }

        // Execute the operations
        if (operations.size() > 0) {
            MassiveCalendarOperations massiveCalendarOperations = new MassiveCalendarOperations(mActivity);
            CalendarOperation[] calendarOperations = operations.toArray(new CalendarOperation[0]);
            massiveCalendarOperations.startOperation(calendarOperations);
            Toast.makeText(mActivity, getResources().getQuantityString(R.plurals.events_moved, movedCount, movedCount), Toast.LENGTH_SHORT).show();
            // The workaround runs only when a recurring event was moved and deviceHasEmuiRom
            // returns true.
            if (collectionId != null && EventUtil.deviceHasEmuiRom()) {
                EventUtil.executeWorkaroundForEmuiRoms(mActivity, collectionId);
            }
            // Iterates all of mMoveItems, including skipped ones. Each Task's reminders get the
            // item id and, for TaskReminder, a snooze of 0, then are saved.
            for (BaseItem item : mMoveItems) {
                if (item instanceof Task) {
                    for (BaseReminder reminder : item.getReminders(mActivity.getContentResolver())) {
                        reminder.setItemId(item.getItemId());
                        if (reminder instanceof TaskReminder) {
                            TaskReminder taskReminder = (TaskReminder) reminder;
                            taskReminder.setSnoozedMinutes(0);
                        }
                        reminder.save(mActivity);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // finish runs before the base class handles the click, and the base result is returned.
        finish();
        return super.onPositiveButtonClicked();
    }

    @Override
    protected Bundle returnValues() {
        Bundle returnBundle = new Bundle();
        ArrayList<BaseItem> arrayList = mMoveItems != null ? new ArrayList<>(Arrays.asList(mMoveItems)) : null;
        returnBundle.putParcelableArrayList("content_objects_move_to_items", arrayList);
        return returnBundle;
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Enter clicks the positive button only when it is enabled; every other key, and Enter
        // while the button is disabled, goes to the picker.
        if (keyCode == KeyEvent.KEYCODE_ENTER && isPositiveButtonEnabled()) {
            mPositiveButton.performClick();
            return true;
        } else {
            return mTimePicker.handleShortcuts(keyCode, event);
        }
    }
}
