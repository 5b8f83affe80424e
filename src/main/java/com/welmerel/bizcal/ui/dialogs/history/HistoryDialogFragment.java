/*
 * Shows one kind of saved history (titles, locations or attendee name/mail pairs, chosen by
 * mHistoryType) inside a dialog, reading it through HistoryManager. Tapping a row either hands its
 * text to a listener and closes the dialog or, for type 4, toggles a selection that returnValues
 * later turns into name and mail arrays. load() is the central refresh: it rebuilds parallel
 * arrays indexed by list position, feeds the adapter and switches title, spinner and buttons. Edit
 * and delete dialogs call back into the delete/update methods, which write through HistoryManager
 * and then reload. When the list is empty, or via the second action icon, a calendar picker feeds
 * HistoryAutoFillTask, whose completion posts load() again.
 */
package com.welmerel.bizcal.ui.dialogs.history;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.LocationItem;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper.Eventdefaults;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.AddAttendeesDialogFragment;
import com.welmerel.bizcal.ui.dialogs.EditTextDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerAndroidDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryDialogFragment extends DialogContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Created in onCreate. Every read and write of history entries goes through it.
     */
    private HistoryManager mHistoryManager;
    /**
     * Selects arrays, sort preference and click behaviour. Types 2 and 5 share the title sort, 3
     * uses location arrays, and 4 uses attendee arrays with multi-selection. loadSortOrder throws
     * for any other value, so load fails for it.
     */
    private int mHistoryType;
    private ListView mListView;
    private ListPickerDialogAdapter mListAdapter;

    /**
     * Parallel to mHistoryItems and indexed by list position for every type except 3. For type 4
     * it also sizes the attendee arrays.
     */
    private String[] mHistoryContents;
    private HistoryItem[] mHistoryItems;
    /**
     * Only rebuilt by load when the type is 3, so for other types these arrays keep whatever they
     * held before.
     */
    private LocationItem[] mLocationItems;
    private String[] mLocationContents;
    /**
     * Split out of each history item by setItemsToListAdapter. An entry stays null when the item
     * yields no name or mail.
     */
    private String[] mAttendeeNames;
    private String[] mAttendeeMails;
    private LinearLayout mLayoutEmptyView;
    /**
     * Calendar ids in the same order as the picker rows. It is saved in the instance state so that
     * the picker's positions can still be mapped after recreation, and it is cleared once used.
     */
    private String[] mCollectionIds;

    private ProgressBar mProgressBar;
    private TextView mProgressBarSubTitle;
    /**
     * Last started auto-fill task. cancel() stops it and reloads.
     */
    private HistoryAutoFillTask mAutoFillTask;
    private OnHistoryListItemClickedListener mOnHistoryListItemClickedListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. The
     * listeners are then reattached in handleListenersOrientationChange.
     */
    public HistoryDialogFragment() {}

    /**
     * The type and the list item listener become the two extras the constructor reads.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String tag,
                                  OnPositiveButtonClickedListener onPositiveButtonClickedListener, int historyType,
                                  OnHistoryListItemClickedListener onHistoryListItemClickedListener) {
        showDialog(HistoryDialogFragment.class, activity, callerFragment, tag, R.string.cancel, R.string.ok,
                onPositiveButtonClickedListener, null, null, null, historyType, onHistoryListItemClickedListener);
    }

    /**
     * extras[0] must be an Integer, or the cast throws. The list item listener is taken only when
     * there are exactly two extras.
     */
    public HistoryDialogFragment(int title, int positiveButtonText, Fragment callerFragment, OnPositiveButtonClickedListener onPositiveButtonClickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener, OnCancelledListener onCancelledListener, OnDialogFinishedListener onDialogFinishedListener, Object... extras) {
        super(title, positiveButtonText, callerFragment, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        if (extras != null && extras.length >= 1) {
            mHistoryType = (Integer) extras[0];
            if (extras.length == 2) {
                mOnHistoryListItemClickedListener = (OnHistoryListItemClickedListener) extras[1];
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the type and the calendar ids come back from the bundle. Listeners are not saved
        // and are reassigned by tag in handleListenersOrientationChange.
        if (savedInstanceState != null) {
            mHistoryType = savedInstanceState.getInt("key.extra.history.type");
            mCollectionIds = savedInstanceState.getStringArray("key.extra.chosen.calendar.ids");
        }
        mHistoryManager = new HistoryManager(mActivity);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_history);

        // Both flags are on only for type 4, the one type whose clicks select rows instead of
        // closing the dialog.
        mListAdapter = new ListPickerDialogAdapter(mActivity, this, null, mHistoryType == 4, mHistoryType == 4);
        // A fresh dialog starts with no selection. A recreated one restores the positions stored
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            mListAdapter.setSelectedPositions(new int[] {}, mHistoryType == 4);
        } else {
            int[] sp = savedInstanceState.getIntArray("key.extra.selected.positions");
            if (sp != null) {
                mListAdapter.setSelectedPositions(sp, mHistoryType == 4);
            }
        }

        mListView = view.findViewById(R.id.history_list);
        mListView.setAdapter(mListAdapter);
        // Attendee rows are drawn without dividers. Other types get a 1dp divider.
        if (mHistoryType == 4) {
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
        } else {
            mListView.setDividerHeight(ColorUtil.dpToPx(mActivity.getResources(), 1));
        }
        // The ListView shows this view on its own whenever the adapter is empty.
        mListView.setEmptyView(view.findViewById(R.id.history_empty));
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mLayoutEmptyView = view.findViewById(R.id.history_empty_click);
        mProgressBar = view.findViewById(R.id.history_empty_progressbar);
        mProgressBarSubTitle = view.findViewById(R.id.history_empty_progressbar_subtitle);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start keeps the list in step with changes made while the dialog was
        // stopped.
        load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("key.extra.history.type", mHistoryType);
        outState.putIntArray("key.extra.selected.positions", mListAdapter.getSelectedPositions());
        outState.putStringArray("key.extra.chosen.calendar.ids", mCollectionIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // Callbacks are rebuilt from the dialog tag. With EditActivity the tag picks the title
        // setter, the location setter or the attendee fill. Otherwise only the attendee tag with
        // an AddAttendeesDialogFragment caller is handled. Any other tag leaves the listeners as
        // they are.
        if (mActivity instanceof EditActivity) {
            switch (tag) {
                case "TAG:history.dialog.fragment.title":
                    setOnHistoryListItemClickedListener(((EditActivity) mActivity)::setTitleFromHistory);
                    break;
                case "TAG:history.dialog.fragment.location":
                    setOnHistoryListItemClickedListener(((EditActivity) mActivity)::setLocationFromHistory);
                    break;
                case "TAG:history.dialog.fragment.attendees":
                    setOnPositiveButtonClickedListener(((EditActivity) mActivity).mAttendeeCard::fillAttendees);
                    break;
            }
        } else {
            if ("TAG:history.dialog.fragment.attendees".equals(tag) && mCallerFragment instanceof AddAttendeesDialogFragment) {
                setOnPositiveButtonClickedListener(((AddAttendeesDialogFragment) mCallerFragment).mAttendeeCard::fillAttendees);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Type 4 only toggles the row, and the dialog stays open. Other types deliver the text and
        // close. Without a listener a tap does nothing.
        if (mHistoryType == 4) {
            mListAdapter.selectPosition(position);
        } else if (mOnHistoryListItemClickedListener != null) {
            // Type 3 must read mLocationContents, because load fills only the location arrays for
            // that type.
            if (mHistoryType == 3) {
                mOnHistoryListItemClickedListener.onHistoryListItemClicked(mLocationContents[position]);
            } else {
                mOnHistoryListItemClickedListener.onHistoryListItemClicked(mHistoryContents[position]);
            }
            finishDialogAndPopFragment(true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position travels in the bundle so the callback can find the entry after the child
        // dialog returns.
        Bundle extras = new Bundle();
        extras.putInt("dialog.extra.bundle.position", position);

        if (mHistoryType == 4) {
            MessageDialogFragment.showDialog(mActivity, this, "TAG:message.dialog.fragment.delete.single.item",
                    R.string.cancel, R.string.ok, this::deleteSingleItem, null,
                    mActivity.getString(R.string.delete), mActivity.getString(R.string.delete_history_message), extras);
        } else {
            // The edit dialog also gets deleteSingleItem, so an entry can be removed from there
            // too.
            String itemContent = (mHistoryType == 3) ? mLocationItems[position].getLocation() : mHistoryItems[position].getContent();
            EditTextDialogFragment.showDialog(mActivity, this, "TAG:dialog.fragment.edit.history.item", this::updateSingleItem,
                    mActivity.getString(R.string.edit_event), itemContent, extras, this::deleteSingleItem);
        }
        // Returning true consumes the long click, so onItemClick does not fire as well.
        return true;
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // With entries, the base class handles the button. When empty, load has labelled it yes,
        // so it starts the calendar fill and returns false instead of the base result.
        if (mListAdapter != null && mListAdapter.getCount() > 0) {
            return super.onPositiveButtonClicked();
        } else {
            fillHistoryFromCalendars();
            return false;
        }
    }

    @SuppressLint("Range")
    private void fillHistoryFromCalendars() {
        // The order matters: the loop below reads the columns by index 0 to 3.
        String[] projectionColumns = new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.ACCOUNT_NAME};

        String title = mActivity.getString(R.string.select_calendars);
        String[] collectionNames;
        int[] collectionColors;

        // Sorting by display name keeps the picker alphabetical, and row i of the picker matches
        // mCollectionIds[i].
        Cursor calendarCursor = CalendarLoaderHelper.getCalendarCursor(mActivity, projectionColumns, null, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC", false);
        if (calendarCursor != null) {
            // Rewinding to -1 makes the first moveToNext land on row 0.
            calendarCursor.moveToPosition(-1);
            mCollectionIds = new String[calendarCursor.getCount()];
            collectionNames = new String[calendarCursor.getCount()];
            collectionColors = new int[calendarCursor.getCount()];
            String[] mAccountNames = new String[calendarCursor.getCount()];
            while (calendarCursor.moveToNext()) {
                int position = calendarCursor.getPosition();
                mCollectionIds[position] = calendarCursor.getString(calendarCursor.getColumnIndex(projectionColumns[0]));
                collectionNames[position] = calendarCursor.getString(calendarCursor.getColumnIndex(projectionColumns[1]));
                collectionColors[position] = calendarCursor.getInt(calendarCursor.getColumnIndex(projectionColumns[2]));
                // For every type except 5, the account name is read and the name and colour are
                // passed through the EventUtil helpers. Type 5 shows the raw values.
                if (mHistoryType != 5) {
                    mAccountNames[position] = calendarCursor.getString(calendarCursor.getColumnIndex(projectionColumns[3]));
                    collectionColors[position] = EventUtil.getProperCalendarColor(collectionColors[position], mCollectionIds[position], mAccountNames[position], mActivity);
                    collectionNames[position] = EventUtil.getProperCalendarName(collectionNames[position], mCollectionIds[position], mAccountNames[position], mActivity);
                }
            }
            calendarCursor.close();
        } else {
            // With no cursor the picker gets null arrays, and loadHistoryAndRefreshView then
            // ignores its result because mCollectionIds is null.
            mCollectionIds = null;
            collectionNames = null;
            collectionColors = null;
        }

        // The picker's answer goes to loadHistoryAndRefreshView, which maps the chosen positions
        // back through mCollectionIds.
        ListPickerAndroidDialogFragment.showDialog(mActivity, this, "TAG:listpicker.dialog.fragment.load.history", this::loadHistoryAndRefreshView,
                title, collectionNames, collectionColors, true,
                -1, new int[] {}, false,
                null);
    }

    @Override
    public void cancel() {
        // A running fill is cancelled with interruption, and load shows whatever rows were already
        // written. The field is not cleared, so a later cancel repeats this.
        if (mAutoFillTask != null) {
            mAutoFillTask.cancel(true);
            load();
        }
        super.cancel();
    }

    public void loadHistoryAndRefreshView(Bundle returnBundle) {
        // A result without selected positions leaves the list untouched.
        if (returnBundle == null || !returnBundle.containsKey("content_selected_positions")) {
            return;
        }

        // Reloads the list once the auto fill task has finished
        Runnable runAfterLoadTask = this::load;

        int[] selectedPositions = returnBundle.getIntArray("content_selected_positions");
        // Picker positions become calendar ids. Example: mCollectionIds {"7","3","9"} with
        // selection {0,2} gives {"7","9"}.
        if (mCollectionIds != null) {
            String[] collectionIdsToLoad = new String[selectedPositions.length];
            for (int i = 0; i < selectedPositions.length; i++) {
                collectionIdsToLoad[i] = mCollectionIds[selectedPositions[i]];
            }
            // Cleanup
            mCollectionIds = null;
            // An empty selection starts no task, although the ids are already cleared.
            if (collectionIdsToLoad.length > 0) {
                mAutoFillTask = new HistoryAutoFillTask(mActivity, mHistoryType, new HistoryAutoFillTask.ProgressListener() {
                    @Override
                    public void onPreExecute() {
                        // While the fill runs, the list is emptied, both icons are refreshed to
                        // hidden, the plain title and progress views are shown, and the positive
                        // button is hidden.
                        mListAdapter.setItems(null, null);
                        refreshActionIcon();
                        refreshActionIcon2();
                        showSpinnerTitle(false);
                        showTitle(true);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBarSubTitle.setVisibility(View.VISIBLE);
                        mLayoutEmptyView.setVisibility(View.GONE);
                        setPositiveButtonVisible(false);
                        // Restores the original negative text, which load may have replaced with
                        // no.
                        setNegativeButtonText(mNegativeButtonText);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        // Progress values go straight to the bar; its range is the bar's own
                        // maximum.
                        mProgressBar.setProgress(progress);
                    }

                    @Override
                    public void onPostExecute() {
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarSubTitle.setVisibility(View.GONE);

                        // Posting to the main looper makes load and its view updates run on the UI
                        // thread, after this callback returns.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(runAfterLoadTask);
                    }
                });
                // The thread pool executor runs the task without waiting behind other AsyncTasks
                // on the default serial executor.
                mAutoFillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, collectionIdsToLoad);
            }
        }
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.history);
    }

    @Override
    protected int getSpinnerInitPosition() {
        // The stored sort index doubles as the spinner position: 0 alphabetical, 1 last used, 2
        // most used, matching showSpinnerEntries.
        return loadSortOrder();
    }

    @Override
    protected String[] showSpinnerEntries() {
        return new String[] {mActivity.getString(R.string.alphabetical),
                mActivity.getString(R.string.last_used), mActivity.getString(R.string.most_used)};
    }

    @Override
    protected void onSpinnerItemSelected(int which) {
        // The chosen index is stored for this kind, and load then queries again with it.
        if (mHistoryType == 2 || mHistoryType == 5) {
            Eventdefaults.setTitleHistorySort(mActivity, which);
        } else if (mHistoryType == 3) {
            Eventdefaults.setLocationHistorySort(mActivity, which);
        } else if (mHistoryType == 4) {
            Eventdefaults.setAttendeeHistorySort(mActivity, which);
        }
        load();
    }

    @Override
    protected int getActionIconDrawable() {
        // The delete icon appears only when the list has entries. 0 means no drawable.
        return ((mListAdapter != null) && (mListAdapter.getCount() > 0)) ? R.drawable.ic_delete_24dp : 0;
    }

    @Override
    protected String getActionIconToolTip() {
        return mActivity.getString(R.string.clear_history);
    }

    @Override
    public void onActionIconClicked() {
        // Nothing has been loaded yet, so there is nothing to delete.
        if (mHistoryItems == null && mLocationItems == null) {
            return;
        }

        int[] selectedPositions = mListAdapter.getSelectedPositions();
        // Without a selection, the icon offers to clear everything. With one, it deletes the
        // selected rows, with a singular message when exactly one row is chosen.
        if (selectedPositions.length == 0) {
            MessageDialogFragment.showDialog(mActivity, this, "TAG:message.dialog.fragment.delete.all.items",
                    R.string.cancel, R.string.ok, dialogBundle -> deleteAllItems(), null,
                    mActivity.getString(R.string.delete), mActivity.getString(R.string.delete_history_items_all));
        } else {
            Bundle bundle = new Bundle();
            bundle.putIntArray("dialog.extra.bundle.selected.positions", selectedPositions);
            MessageDialogFragment.showDialog(mActivity, this, "TAG:message.dialog.fragment.delete.selected.items",
                    R.string.cancel, R.string.ok, this::deleteSelectedItems, null,
                    mActivity.getString(R.string.delete),
                    (selectedPositions.length == 1) ? mActivity.getString(R.string.delete_history_message) : mActivity.getString(R.string.delete_history_items), bundle);
        }
    }

    /**
     * Deletes each entry of mHistoryItems as last loaded, then reloads so the list and icons show
     * the empty state.
     */
    public void deleteAllItems() {
        if (mHistoryItems != null) {
            for (HistoryItem item : mHistoryItems) {
                mHistoryManager.deleteItem(item);
            }
        }
        load();
    }

    public void deleteSelectedItems(Bundle returnBundle) {
        if (returnBundle != null) {
            int[] positions = returnBundle.getIntArray("dialog.extra.bundle.selected.positions");
            if (positions != null && positions.length > 0) {
                String item;
                ArrayList<String> items = new ArrayList<>();
                // Attendee entries are looked up by their combined form. Example: name "Ann" and
                // mail "M" give "Ann <M>".
                if (mHistoryType == 4) {
                    for (int position : positions) {
                        item = mAttendeeNames[position].concat(" <").concat(mAttendeeMails[position]).concat(">");
                        items.add(item);
                    }
                } else {
                    items = new ArrayList<>(Arrays.asList(mHistoryContents));
                }

                if (items.size() > 0) {
                    HistoryItem historyItem;
                    for (String historyItemToDelete : items) {
                        // Entries the manager can no longer find are skipped.
                        historyItem = mHistoryManager.getItem(mHistoryType, historyItemToDelete);
                        if (historyItem != null) {
                            mHistoryManager.deleteItem(historyItem);
                        }
                    }
                }

                // The selection is cleared before reloading, because the old positions would point
                // at shifted rows.
                mListAdapter.deselectAllPositions();
                load();
            }
        }
    }

    public void deleteSingleItem(Bundle returnBundle) {
        if (returnBundle != null) {
            // Same key that onItemLongClick put into the extras, for both the message and the edit
            // dialog.
            int selectedPosition = returnBundle.getInt("dialog.extra.bundle.position");
            String item;
            if (mHistoryType == 4) {
                // Built exactly as in deleteSelectedItems, so getItem receives the same combined
                // text.
                item = mAttendeeNames[selectedPosition].concat(" <").concat(mAttendeeMails[selectedPosition]).concat(">");
            } else if (mHistoryType == 3) {
                item = mLocationContents[selectedPosition];
            } else {
                item = mHistoryContents[selectedPosition];
            }

            // A null entry skips both the deletion and the reload.
            if (item != null) {
                HistoryItem historyItem;
                historyItem = mHistoryManager.getItem(mHistoryType, item);
                if (historyItem != null) {
                    mHistoryManager.deleteItem(historyItem);
                }
                load();
            }
        }
    }

    public void updateSingleItem(Bundle returnBundle) {
        if (returnBundle != null) {
            // The edited text comes from the edit dialog. The position is nested inside the extras
            // bundle that onItemLongClick passed to it.
            String newItem = returnBundle.getString("extra.content.text");
            Bundle bundleToReturn = returnBundle.getBundle("extra.content.bundle.to.return");
            if (bundleToReturn != null) {
                int selectedPosition = bundleToReturn.getInt("dialog.extra.bundle.position");
                String item;
                if (mHistoryType == 4) {
                    item = mAttendeeNames[selectedPosition].concat(" <").concat(mAttendeeMails[selectedPosition]).concat(">");
                } else if (mHistoryType == 3) {
                    item = mLocationContents[selectedPosition];
                } else {
                    item = mHistoryContents[selectedPosition];
                }

                if (item != null) {
                    HistoryItem historyItem = mHistoryManager.getItem(mHistoryType, item);
                    // Unchanged text causes no write and no reload.
                    if (historyItem != null && !historyItem.getContent().equals(newItem)) {
                        historyItem.setContent(newItem);
                        mHistoryManager.addOrEditItem(historyItem);
                        load();
                    }
                }
            }
        }
    }

    @Override
    protected int getActionIcon2Drawable() {
        // Uses the same rule as the delete icon: shown only when entries exist.
        return ((mListAdapter != null) && (mListAdapter.getCount() > 0)) ? R.drawable.ic_load_into_24dp : 0;
    }

    @Override
    protected String getActionIcon2ToolTip() {
        return mActivity.getString(R.string.history_fill);
    }

    @Override
    public void onActionIcon2Clicked() {
        // Lets the user add entries from calendars even when the list is not empty.
        fillHistoryFromCalendars();
    }

    private int loadSortOrder() {
        // Types 2 and 5 share the title preference. Any unknown type throws.
        if (mHistoryType == 2 || mHistoryType == 5) {
            return Eventdefaults.getTitleHistorySort(mActivity);
        } else if (mHistoryType == 3) {
            return Eventdefaults.getLocationHistorySort(mActivity);
        } else if (mHistoryType == 4) {
            return Eventdefaults.getAttendeeHistorySort(mActivity);
        } else {
            throw new IllegalArgumentException("History type can only be title or location");
        }
    }

    private void load() {
        // The sort order is read fresh on every load, so spinner changes take effect at once.
        int sortOrder = loadSortOrder();

        // Without a cursor the arrays keep their previous contents, and the adapter is filled from
        // them again.
        Cursor historyCursor = mHistoryManager.getItemsCursor(mHistoryType, sortOrder);
        if (historyCursor != null) {
            historyCursor.moveToPosition(-1);

            // Only the arrays for the current kind are rebuilt. Locations also keep their history
            // items, which deleteAllItems deletes.
            if (mHistoryType == 3) {
                mLocationItems = new LocationItem[historyCursor.getCount()];
                mLocationContents = new String[historyCursor.getCount()];
                mHistoryItems = new HistoryItem[historyCursor.getCount()];
                while (historyCursor.moveToNext()) {
                    int position = historyCursor.getPosition();
                    // Locations are history rows too, so the row is read as a history item.
                    mHistoryItems[position] = new HistoryItem().fromCursor(historyCursor);
                    // Only the location text is known from the history row. The other fields stay
                    // empty.
                    mLocationItems[position] = new LocationItem(mHistoryItems[position].getContent(), null, null, null, null, 0);
                    mLocationContents[position] = mLocationItems[position].getLocation();
                }
            } else {
                mHistoryItems = new HistoryItem[historyCursor.getCount()];
                mHistoryContents = new String[historyCursor.getCount()];
                while (historyCursor.moveToNext()) {
                    int position = historyCursor.getPosition();
                    mHistoryItems[position] = new HistoryItem().fromCursor(historyCursor);
                    mHistoryContents[position] = mHistoryItems[position].getContent();
                }
            }

            historyCursor.close();
        }

        // Once the arrays are rebuilt, the view state is refreshed; this also hides the progress
        // views left by an auto-fill.
        setItemsToListAdapter();
        mProgressBar.setVisibility(View.GONE);
        mProgressBarSubTitle.setVisibility(View.GONE);
        // Restores the empty-state prompt that onPreExecute hid. The ListView still shows it only
        // when there are no rows.
        mLayoutEmptyView.setVisibility(View.VISIBLE);
        refreshActionIcon();
        refreshActionIcon2();

        // Example: type 4 with three entries keeps its own positive text and the cancel text. An
        // empty list of any type shows yes/no, and yes then starts the calendar fill.
        boolean hasItems = mListAdapter != null && mListAdapter.getCount() > 0;
        showSpinnerTitle(hasItems);
        showTitle(!hasItems);
        if (mHistoryType == 4) {
            setTextOfPositiveButton(hasItems ? mPositiveButtonText : R.string.yes);
            setPositiveButtonVisible(true);
        } else {
            // For other types a row tap already finishes the dialog, so the positive button only
            // appears on the empty list.
            setPositiveButtonVisible(!hasItems);
            if (!hasItems) {
                setTextOfPositiveButton(R.string.yes);
            }
        }
        setNegativeButtonText(hasItems ? mNegativeButtonText : R.string.no);
    }

    private void setItemsToListAdapter() {
        if (mListAdapter != null) {
            if (mHistoryType == 4) {
                // Sized from mHistoryContents while looping over mHistoryItems. load fills both
                // with the same count in its non-location branch.
                mAttendeeNames = new String[mHistoryContents.length];
                mAttendeeMails = new String[mHistoryContents.length];
                for (int i = 0; i < mHistoryItems.length; i++) {
                    String name = mHistoryItems[i].getNameFromContent();
                    if (name != null) {
                        mAttendeeNames[i] = name;
                    }

                    String mail = mHistoryItems[i].getEmailFromContent();
                    if (mail != null) {
                        mAttendeeMails[i] = mail;
                    }
                }
                if (mHistoryType == 4) {
                    setListItemFixedHeight();
                }
                // Names are the main line of each row and mails the second.
                mListAdapter.setItems(mAttendeeNames, mAttendeeMails);
            } else if (mHistoryType == 3) {
                mListAdapter.setItems(mLocationContents, null);
            } else {
                mListAdapter.setItems(mHistoryContents, null);
            }
        }
    }

    /**
     * Height = min(screen height − four 56dp rows, entries × 56dp). Example: at 3x density a row
     * is 168px, so a 2000px screen caps at 1328px; five entries give 840px, and ten give 1328px.
     */
    private void setListItemFixedHeight() {
        int height = 0;
        Point size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(size);
        height = size.y;

        int minHeight = ColorUtil.dpToPx(mActivity.getResources(), 56);
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        height = Math.min(height - (minHeight * 4), mAttendeeNames.length * minHeight);
        params.height = height;
        mListView.setLayoutParams(params);
    }

    @Override
    protected Bundle returnValues() {
        // returns only for attendee dialog
        if (mHistoryType == 4 && mListAdapter.getSelectedPositions().length > 0) {
            String[] addNames = new String[mListAdapter.getSelectedPositions().length];
            String[] addMails = new String[mListAdapter.getSelectedPositions().length];
            for (int i = 0; i < mListAdapter.getSelectedPositions().length; i++) {
                addNames[i] = mAttendeeNames[mListAdapter.getSelectedPositions()[i]];
                addMails[i] = mAttendeeMails[mListAdapter.getSelectedPositions()[i]];
            }
            Bundle bundle = new Bundle();
            bundle.putStringArray("content_attendee_names", addNames);
            bundle.putStringArray("content_attendee_mails", addMails);
            return bundle;
        }

        return null;
    }

    /**
     * Also called by handleListenersOrientationChange to reattach the callback after recreation.
     */
    public void setOnHistoryListItemClickedListener(OnHistoryListItemClickedListener onHistoryListItemClickedListener) {
        mOnHistoryListItemClickedListener = onHistoryListItemClickedListener;
    }

    /**
     * Receives the chosen title or location text.
     */
    public interface OnHistoryListItemClickedListener {
        void onHistoryListItemClicked(String content);
    }
}
