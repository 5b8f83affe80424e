/*
 * Shows a dialog that lists the recurring events among the given items and lets the user choose,
 * per event, whether to delete the selected occurrence (status 0), future occurrences (1) or all
 * of them (2). onCreate sorts the items into the recurring events shown in the list and the
 * non-recurring items. The row adapter records each choice in a map keyed by list position.
 * returnValues packs both lists and that map for the positive-button listener. showDialog passes
 * the item array and the title as the two extras the constructor reads, and after recreation they
 * come back from saved state instead.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DeleteRecurringEventsDialogFragment extends DialogContentFragment {

    private static final String KEY_EXTRA_ITEMS = "key.extra.items";
    private static final String KEY_EXTRA_TITLE = "key.extra.title";

    private static final String EXTRA_CONTENT_NON_RECURRING_ITEMS = "extra.content.non.recurring.items";
    private static final String EXTRA_CONTENT_EVENT_STATUS = "extra.content.event.status";

    private static final String TAG_DELETE_RECURRING_EVENTS_DIALOG_MAIN_ACTIVITY = "TAG:delete.recurring.events.dialog.main.activity";

    /**
     * Recurring events shown as rows; an event's index here is its adapter position and its key in
     * mEventStatus.
     */
    private ArrayList<Event> mEvents;
    /**
     * Maps a row position to the chosen status 0, 1 or 2; a position with no entry counts as 0
     * through getStatusOrDefault.
     */
    private HashMap<Integer, Integer> mEventStatus;

    private ArrayList<BaseItem> mNonRecurringItems;

    /**
     * The unsorted input; it is what onSaveInstanceState stores, so the sorting in onCreate runs
     * again after recreation.
     */
    private BaseItem[] mItems;
    private String mTitle;


    /**
     * Appends the items and the title, in that order, as the trailing extras, matching extra[0]
     * and extra[1] in the constructor; there is no caller fragment, and the negative, cancel and
     * finished listeners are null.
     */
    public static void showDialog(BaseActivity activity,
                                  OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                  BaseItem[] items, String title) {
        DialogContentFragment.showDialog(DeleteRecurringEventsDialogFragment.class,
                activity,
                null,
                TAG_DELETE_RECURRING_EVENTS_DIALOG_MAIN_ACTIVITY,
                R.string.cancel,
                R.string.ok,
                onPositiveButtonClickedListener,
                null, null, null,
                items, title);
    }

    public DeleteRecurringEventsDialogFragment() {
        super();
    }

    public DeleteRecurringEventsDialogFragment(int negativeButtonText, int positiveButtonText,
                                               Fragment callerFragment,
                                               OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                               OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                               OnCancelledListener onCancelledListener,
                                               OnDialogFinishedListener onDialogFinishedListener,
                                               Object... extra) {
        super(negativeButtonText, positiveButtonText,
                callerFragment,
                onPositiveButtonClickedListener,
                onNegativeButtonClickedListener,
                onCancelledListener,
                onDialogFinishedListener);

        // The extras are taken only when exactly two are passed, in the order showDialog supplies
        // them.
        if (extra != null && extra.length == 2) {
            mItems = (BaseItem[]) extra[0];
            mTitle = (String) extra[1];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved items and title replace whatever the constructor set.
        if (savedInstanceState != null) {
            mItems = savedInstanceState.getParcelableArrayList(KEY_EXTRA_ITEMS).toArray(new BaseItem[0]);
            mTitle = savedInstanceState.getString(KEY_EXTRA_TITLE);
        }

        mEvents = new ArrayList<>(mItems.length);
        mNonRecurringItems = new ArrayList<>(mItems.length);

        // An Event with an rrule that is not a multi-day duplicate becomes a row; any item without
        // an rrule is kept as non-recurring; a recurring multi-day duplicate or a recurring
        // non-Event goes into neither list.
        for (BaseItem item : mItems) {
            if (item instanceof Event && item.getRrule() != null && !item.isMultiDayDuplicate()) {
                mEvents.add((Event) item);
            } else if (item.getRrule() == null) {
                mNonRecurringItems.add(item);
            }
        }

        // Starts empty on every creation, so each event reads as status 0 until its row is bound
        // or clicked.
        mEventStatus = new HashMap<>(mEvents.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The array is wrapped in an ArrayList because the Bundle stores parcelables as a list.
        outState.putParcelableArrayList(KEY_EXTRA_ITEMS, new ArrayList<>(Arrays.asList(mItems)));
        outState.putString(KEY_EXTRA_TITLE, mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // Only the tag used by showDialog, hosted in MainActivity, gets its positive listener
        // rebuilt; it forwards the result bundle to handleDeleteRecurringEvents.
        if (TAG_DELETE_RECURRING_EVENTS_DIALOG_MAIN_ACTIVITY.equals(tag) && mActivity instanceof MainActivity) {
            setOnPositiveButtonClickedListener(content -> ((MainActivity) mActivity).handleDeleteRecurringEvents(content));
        }
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected View getContentView(Bundle content) {
        View rootView = inflateThemedView(mActivity, R.layout.dialog_recurring_events);

        ListView lv = rootView.findViewById(R.id.dialog_list);
        lv.setAdapter(new Adapter());

        return rootView;
    }

    @Override
    protected Bundle returnValues() {
        Bundle extra = new Bundle();
        // The events are appended after the non-recurring items, so status key i refers to index
        // nonRecurringCount + i; with 2 non-recurring items and 3 events the list holds 5 entries
        // and key 0 is entry 2.
        mNonRecurringItems.addAll(mEvents);
        extra.putParcelableArrayList(EXTRA_CONTENT_NON_RECURRING_ITEMS, mNonRecurringItems);
        extra.putSerializable(EXTRA_CONTENT_EVENT_STATUS, mEventStatus);

        return extra;
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public Object getItem(int position) {
            return mEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mEvents.get(position).getId().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view and listener below is set again on each bind.
            if (convertView == null) {
                convertView = inflateThemedView(mActivity, R.layout.dialog_deleterecurring_item);
            }

            TextView tvTitle = convertView.findViewById(R.id.deleterecurring_item_title);
            ColoredBox cbItem = convertView.findViewById(R.id.deleterecurring_item_colored_box);
            LinearLayout llSelected = convertView.findViewById(R.id.deleterecurring_item_selected);
            LinearLayout llFuture = convertView.findViewById(R.id.deleterecurring_item_future);
            LinearLayout llAll = convertView.findViewById(R.id.deleterecurring_item_all);

            // The default is written only while the stored status is 0 or absent, so a later pick
            // of 1 or 2 is kept across rebinds.
            if (mEvents.get(position).getSyncId() == null && getStatusOrDefault(position) == 0) {
                //Without a sync id the "selected" option is hidden, so future events is the default status
                mEventStatus.put(position, 1);
            }

            // Position -1 refreshes the radio buttons without writing to the status map.
            setRecurringEvents(-1, getStatusOrDefault(position), llSelected, llFuture, llAll);
            tvTitle.setText(mEvents.get(position).getTitle());
            cbItem.setBackgroundColor(mEvents.get(position).getColor());
            if (mEvents.get(position).getSyncId() == null) {
                llSelected.setVisibility(View.GONE);
            } else {
                llSelected.setVisibility(View.VISIBLE);
            }
            // The listeners capture this bind's position, so a recycled row writes to the event it
            // currently shows.
            llSelected.setOnClickListener(view -> setRecurringEvents(position, 0, llSelected, llFuture, llAll));
            llFuture.setOnClickListener(view -> setRecurringEvents(position, 1, llSelected, llFuture, llAll));
            llAll.setOnClickListener(view -> setRecurringEvents(position, 2, llSelected, llFuture, llAll));

            return convertView;
        }

        /**
         * Expects each option layout to hold its RadioButton as child 1; exactly one button ends
         * up checked for status 0, 1 or 2, and the map is written only for a real position.
         */
        private void setRecurringEvents(int position, int status, LinearLayout llSelected, LinearLayout llFuture, LinearLayout llAll) {
            ((RadioButton) llSelected.getChildAt(1)).setChecked(status == 0);
            ((RadioButton) llFuture.getChildAt(1)).setChecked(status == 1);
            ((RadioButton) llAll.getChildAt(1)).setChecked(status == 2);

            if (position != -1) {
                mEventStatus.put(position, status);
            }
        }
    }

    /**
     * An absent entry yields 0, the "selected occurrence" option.
     */
    private int getStatusOrDefault(int position) {
        Integer status = mEventStatus.get(position);
        return status != null ? status : 0;
    }

}
