/*
 * Lets the user copy or move one or more calendar events or tasks into another calendar or task
 * list. The constructor stores the items as simple clones. onCreate restores them after
 * recreation, decides between tasks mode and calendar mode from the first item, loads the
 * collections into the list adapter and splits the spinner strings into titles and entries.
 * Tapping a collection runs finish, which builds save operations, appends delete or trash
 * operations when moving, starts them all in one batch, shows a count toast, stores the chosen
 * mode and notifies the listener. Spinner position 1 means move; any other position means copy.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.MassiveCalendarOperations;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class TransferToCollectionDialogFragment extends DialogContentFragment implements CalendarChooseDialogRecyclerViewAdapter.CollectionClickedListener {

    private CalendarChooseDialogRecyclerViewAdapter mCollectionAdapter;

    private String[] mToolbarTitles;
    private String[] mToolbarEntries;
    private int mToolbarSpinnerPosition;
    /**
     * Each entry is the result of cloneSimple on a passed item; finish rewrites these entries in
     * place.
     */
    private BaseItem[] mItems;
    /**
     * Set when the first item is a Task; it selects the task-list string arrays.
     */
    private boolean mTransferToTasksList;
    /**
     * Decides whether a moved event calls notifyNewIdListener and whether the first item is handed
     * back to the listener.
     */
    private boolean mStartedFromDetailFragment;

    /**
     * Not written to the saved state; after recreation it is set again only through
     * handleListenersOrientationChange.
     */
    private OnCollectionSelectedListener mOnCollectionSelectedListener;

    public static void showDialog(BaseActivity activity, Fragment caller, String key, BaseItem[] items, boolean startedFromDetailFragment, OnCollectionSelectedListener listener) {
        // The positive button id is 0, so only Cancel is offered; the arguments arrive in the
        // order items, detail flag, listener.
        DialogContentFragment.showDialog(TransferToCollectionDialogFragment.class, activity, caller, key, R.string.cancel, 0, null, null, null, null, items, startedFromDetailFragment, listener);
    }

    public TransferToCollectionDialogFragment() {}

    public TransferToCollectionDialogFragment(final int dialogId, final int buttonSet, final Fragment parentFragment, final DialogContentFragment.OnPositiveButtonClickedListener onPositiveButtonClickedListener, final DialogContentFragment.OnNegativeButtonClickedListener onNegativeButtonClickedListener, final DialogContentFragment.OnCancelledListener onCancelledListener,
                                              final DialogContentFragment.OnDialogFinishedListener onDialogFinishedListener, final Object... arguments) {

        super(dialogId, buttonSet, parentFragment, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        // At least two arguments are needed, and the listener is an optional third; the items
        // array and its elements must be non-null because each element is cloned.
        if (arguments != null && arguments.length >= 2) {
            BaseItem[] items = (BaseItem[]) arguments[0];
            mItems = new BaseItem[items.length];
            for (int i = 0; i < items.length; i++) {
                mItems[i] = items[i].cloneSimple();
            }
            mStartedFromDetailFragment = (boolean) arguments[1];
            if (arguments.length == 3) {
                mOnCollectionSelectedListener = (OnCollectionSelectedListener) arguments[2];
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // A fresh dialog starts on the last stored move/copy mode; a recreated one restores
            // the position saved in onSaveInstanceState.
            mToolbarSpinnerPosition = SettingsHelper.Detail.getTransferToCalendarMode(mActivity);
        } else {
            mItems = savedInstanceState.<BaseItem>getParcelableArrayList("key.extra.items").toArray(new BaseItem[0]);
            mToolbarSpinnerPosition = savedInstanceState.getInt("key.extra.toolbar.spinner.position");
            mStartedFromDetailFragment = savedInstanceState.getBoolean("key.extra.started.from.detail.fragment");
        }

        // At least one item is required, and the type of the first item decides tasks mode for the
        // whole batch.
        if (mItems[0] instanceof Task) {
            mTransferToTasksList = true;
        }

        // The collections are loaded once per onCreate, and this fragment is also passed as the
        // adapter's click listener.
        CalendarModel[] collections = CalendarLoaderHelper.loadCalendars(mActivity, true, true, false);
        mCollectionAdapter = new CalendarChooseDialogRecyclerViewAdapter(mActivity, this, collections, this);
        setTitlesAndEntries();
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        RecyclerView collectionList = (RecyclerView) DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_transfer_to_calendar);
        collectionList.setLayoutManager(new LinearLayoutManager(mActivity));
        collectionList.setAdapter(mCollectionAdapter);
        return collectionList;
    }

    /**
     * Each raw entry is split on ", ". For example, "Copy, into list" becomes the title "Copy" and
     * the entry "into list". If there are not exactly two entries, or either one lacks ", " or
     * splits into other than two parts, the titles stay null and the entries remain the raw
     * strings.
     */
    private void setTitlesAndEntries() {
        String[] temp = mActivity.getResources().getStringArray(mTransferToTasksList ? R.array.transfer_to_tasks_list_move_or_copy : R.array.transfer_to_calendar_move_or_copy);
        mToolbarEntries = temp;
        if (temp != null && temp.length == 2) {
            String entry0 = temp[0];
            String entry1 = temp[1];
            if (!TextUtils.isEmpty(entry0) && !TextUtils.isEmpty(entry1) && entry0.contains(", ") && entry1.contains(", ")) {
                String[] tmpEntry0 = entry0.split(", ");
                String[] tmpEntry1 = entry1.split(", ");
                if (tmpEntry0.length == 2 && tmpEntry1.length == 2) {
                    mToolbarTitles = new String[] {tmpEntry0[0], tmpEntry1[0]};
                    mToolbarEntries = new String[] {tmpEntry0[1], tmpEntry1[1]};
                }
            }
        }
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected int getSpinnerInitPosition() {
        return mToolbarSpinnerPosition;
    }

    @Override
    protected String[] showSpinnerTitles() {
        return mToolbarTitles;
    }

    @Override
    protected String[] showSpinnerEntries() {
        return mToolbarEntries;
    }

    @Override
    protected String[] showSpinnerDropdownEntries() {
        // The dropdown always shows the unsplit strings.
        return mActivity.getResources().getStringArray(mTransferToTasksList ? R.array.transfer_to_tasks_list_move_or_copy : R.array.transfer_to_calendar_move_or_copy);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelableArrayList("key.extra.items", new ArrayList<Parcelable>(Arrays.<BaseItem>asList(mItems)));
        outState.putBoolean("key.extra.started.from.detail.fragment", mStartedFromDetailFragment);
        // Saves the current spinner selection rather than the initial position, so the user's
        // choice survives recreation.
        outState.putInt("key.extra.toolbar.spinner.position", getSpinnerTitleSelection());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String dialogFragmentListenerTag) {
        // Only this tag re-attaches the listener, and the activity must then be a MainActivity
        // because of the cast.
        if ("TAG:transfer.collection.dialog.fragment".equals(dialogFragmentListenerTag)) {
            setOnCollectionSelectedListener(((MainActivity) mActivity)::handleCollection);
        }
    }

    @Override
    public void onCollectionClicked(BaseCollection selectedCollection) {
        // The transfer operations are started and the listener is called before the dialog is
        // closed.
        finish(selectedCollection);
        finishDialogAndPopFragment(false);
    }

    private void finish(BaseCollection selectedCollection) {
        ArrayList<CalendarOperation> operations = new ArrayList<>();
        ArrayList<CalendarOperation> contentProviderDeleteOperations = new ArrayList<>();
        // Records item ids that were already handled, so each id is transferred only once.
        HashMap<String, Boolean> usedIds = new HashMap<>();

        // The color-key map is loaded only for calendar targets and stays null for task lists.
        LinkedHashMap<String, Integer> eventColorKeyMap = null;
        if (selectedCollection instanceof CalendarModel) {
            eventColorKeyMap = EventUtil.loadEventColorKeyMap(mActivity, selectedCollection);
        }

        boolean move = getSpinnerTitleSelection() == 1;
        int itemsCount = 0;
        for (BaseItem item : mItems) {
            // Three kinds of item are skipped: multi-day duplicates, ids already handled, and
            // items already in the target collection. For example, the same event listed twice
            // produces one save.
            if (item.isMultiDayDuplicate()) {
                continue;
            }
            if (usedIds.containsKey(item.getItemId())) {
                continue;
            }
            if (item.getCollectionId() != null && item.getCollectionId().equals(selectedCollection.getId())) {
                continue;
            }
            usedIds.put(item.getItemId(), true);

            boolean isEvent = item instanceof Event;
            // This runs while the item still carries its original ids, which are cleared below; it
            // is skipped when the fragment has no context.
            if (isEvent && getContext() != null) {
                ((Event)item).getAttendees(getContext().getContentResolver());
                EventUtil.removeUnnecessaryExchangeAttendee(item);
            }
            // The delete and trash operations are built here from the original item, before its
            // ids are set to null.
            if (move) {
                if (isEvent) {
                    contentProviderDeleteOperations.add(item.getDeleteContentProviderOperation(2, mActivity));
                } else if (item instanceof Task) {
                    contentProviderDeleteOperations.add(((Task) item).getTrashContentProviderOperation(mActivity, true));
                }
            }
            String newParentId = null;
            // A parent task with subtasks gets a fresh UUID, and any subtask in mItems that still
            // points at the parent's old id is retargeted to that UUID.
            if (item instanceof Task && ((Task) item).isHasSubTasks()) {
                newParentId = UUID.randomUUID().toString();

                // Point the copied sub tasks to the new id of their parent task
                for (Task subTask : ((Task) item).getSubTasks()) {
                    for (BaseItem itemTmp : mItems) {
                        if (itemTmp instanceof Task && ((Task) itemTmp).getId() != null && ((Task) itemTmp).getParentTaskId() != null) {
                            if (((Task) itemTmp).getId().equals(subTask.getId()) && ((Task) itemTmp).getParentTaskId().equals(item.getId())) {
                                ((Task) itemTmp).setParentTaskId(newParentId);
                                break;
                            }
                        }
                    }
                }
            }


            // The old collection color is captured before the collection fields are overwritten,
            // so the code can tell whether the item's color was simply the collection's color.
            int oldColor = item.getCollectionColor();
            item.setCollectionId(selectedCollection.getId());
            item.setCollectionName(selectedCollection.getName());
            item.setCollectionColor(selectedCollection.getColor());
            item.setAccountName(selectedCollection.getAccountName());
            item.setAccountType(selectedCollection.getAccountType());
            //noinspection ConstantConditions
            item.setCanInvite(!selectedCollection.getAccountType().equals("LOCAL") && !selectedCollection.getAccountType().equals("com.htc.pcsc"));
            // The ids are cleared only after the delete operations above were built from them.
            item.setId(null);
            item.setItemId(null);

            if (mStartedFromDetailFragment && move && isEvent) {
                ((Event) item).notifyNewIdListener();
            }

            if (isEvent) {
                // An item whose color equals its old collection color takes the new collection's
                // color, while a custom color is kept; the second argument is true for non-dark
                // themes.
                if (oldColor == item.getColor()) {
                    item.setColor(selectedCollection.getColor(), !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)));
                }
                // The color key is looked up from the event's final color in the target calendar's
                // map.
                String colorKey = EventUtil.getColorKeyFromEventColorValue(eventColorKeyMap, item.getColor());
                ((Event) item).setColorKey(colorKey);
            }

            if (item instanceof Task) {
                if (oldColor == item.getColor()) {
                    item.setColor(selectedCollection.getColor(), !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)));
                }
                // A task with reminders but no new parent UUID yet gets one, so that its reminders
                // can be linked through it below.
                if (item.getReminders() != null && newParentId == null) {
                    newParentId = UUID.randomUUID().toString();
                }
            }
            operations.add(item.getSaveContentProviderOperations(-1, mActivity, newParentId));
            if (item instanceof Task && item.getReminders() != null) {
                for (BaseReminder reminder : item.getReminders()) {
                    reminder.setReminderId(null);
                    reminder.setItemId(newParentId);
                    operations.add(reminder.getSaveContentProviderOperation());
                }
            }
            itemsCount++;
        }

        // The deletes are appended after all saves, so they run after the copies are queued; if
        // every item was skipped, nothing runs and no toast is shown.
        if (operations.size() > 0) {
            operations.addAll(contentProviderDeleteOperations);
            CalendarOperation[] operationArray = operations.toArray(new CalendarOperation[0]);
            new MassiveCalendarOperations(mActivity).startOperation(operationArray);

            Toast.makeText(mActivity, move ? getResources().getQuantityString(R.plurals.events_moved, itemsCount, itemsCount) :
                    getResources().getQuantityString(R.plurals.events_copied, itemsCount, itemsCount), Toast.LENGTH_SHORT).show();
        }

        // The mode is stored even when nothing was transferred, so the next dialog starts on it.
        SettingsHelper.Detail.setTransferToCalendarMode(mActivity, getSpinnerTitleSelection());

        // The first item is passed only for a move started from the detail fragment, and the
        // collection only when it is not visible; otherwise null is passed.
        mOnCollectionSelectedListener.onCollectionSelected((mStartedFromDetailFragment && move) ? mItems[0] : null, move, selectedCollection.isVisible() ? null : selectedCollection);
    }

    private void setOnCollectionSelectedListener(OnCollectionSelectedListener onCollectionSelectedListener) {
        mOnCollectionSelectedListener = onCollectionSelectedListener;
    }

    public interface OnCollectionSelectedListener {
        /**
         * item is the moved item or null, moved reports a move rather than a copy, and newD is the
         * target collection when it is hidden or null.
         */
        void onCollectionSelected(BaseItem item, boolean moved, BaseCollection newD);
    }


}
