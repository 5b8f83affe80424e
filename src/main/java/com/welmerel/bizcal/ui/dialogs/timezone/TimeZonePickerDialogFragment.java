/*
 * Shows a searchable list of time zones in a dialog, where a tap picks a zone and a long press on
 * a history entry offers to delete it from the stored history. onCreate prepares the history,
 * device and home zone items, or restores them from the saved Bundle, and starts observing the
 * full zone list that TimeZonesViewModel loads in the background. getContentView builds the
 * adapter from those prepared items, so onCreate must run first. Text typed in the search field
 * drives the adapter's filter, and the adapter's empty and non-empty callbacks show or hide the
 * empty view. A tap stores the chosen ID and finishes the dialog, and returnValues hands that ID
 * back.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.icu.util.TimeZone;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.welmerel.androidextensions.timezonepicker.TimeZoneItem;
import com.welmerel.androidextensions.timezonepicker.TimeZoneUtil;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.calendar.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class TimeZonePickerDialogFragment extends DialogContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer<List<TimeZoneItem>> {
    private int mHighlightColor;
    /**
     * History items shown in the list; the device and home zones are removed from it in onCreate
     * so each zone appears only once.
     */
    private ArrayList<TimeZoneItem> mHistoryTimeZones = null;
    private TimeZoneItem mSystemTimeZone = null;
    private TimeZoneItem mHomeTimeZone = null;
    /**
     * Set only through the constructor's extra objects and not written to the saved Bundle, so it
     * is read only on a fresh start in onCreate.
     */
    private String mEventTimeZoneId;

    /**
     * Stays null until a row is tapped; returnValues passes it on as is, so a cancelled dialog
     * returns null.
     */
    private String mSelectedTimeZoneId = null;

    private AppCompatAutoCompleteTextView mAutoCompleteTextView;
    private LinearLayout mEmptyView;
    private TimeZonePickerDialogAdapter mListAdapter;

    /**
     * Only the cancel label is given (0 for the other button), and the event zone ID and highlight
     * color are passed as the two trailing objects the constructor expects.
     */
    public static void showDialog(final BaseActivity baseActivity, final Fragment fragment, final String tag,
                                  final OnDialogFinishedListener onDialogFinishedListener, final String eventTimeZoneId, final int highlightColor) {
        DialogContentFragment.showDialog(TimeZonePickerDialogFragment.class, baseActivity, fragment, tag, R.string.cancel, 0, null,
                null, null, onDialogFinishedListener, eventTimeZoneId, highlightColor);
    }

    public TimeZonePickerDialogFragment(final int containerId, final int backStackEntryCount, final Fragment callerFragment,
                                        final OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                        final OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                        final OnCancelledListener onCancelledListener,
                                        final OnDialogFinishedListener onDialogFinishedListener,
                                        final Object... objects) {
        super(containerId, backStackEntryCount, callerFragment, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);
        // The extras are read only when exactly two are given, in this order: the event zone ID as
        // a String, then the highlight color as an int. Otherwise both fields keep their defaults,
        // null and 0.
        if (objects != null && objects.length == 2) {
            mEventTimeZoneId = (String) objects[0];
            mHighlightColor = (int) objects[1];
        }
    }

    /**
     * Leaves the event zone ID and highlight color at their defaults; the color is restored from
     * the saved Bundle in onCreate.
     */
    public TimeZonePickerDialogFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean is24hFormat = DateFormat.is24HourFormat(mActivity);
        final String am = getString(R.string.am);
        final String pm = getString(R.string.pm);

        // The ViewModel is scoped to this fragment, so the zone list is loaded once per ViewModel
        // and onChanged fires when the background load posts its result.
        TimeZonesViewModel timeZonesViewModel = new ViewModelProvider(this).get(TimeZonesViewModel.class);
        LiveData<List<TimeZoneItem>> timeZoneList = timeZonesViewModel.getTimeZoneList();
        timeZoneList.observe(this, this);

        // On a fresh start the history is loaded and the device and home items are added; on
        // recreation the four saved values are restored instead.
        if (savedInstanceState == null) {
            mHistoryTimeZones = new HistoryManager(mActivity).loadHistoryTimeZones(is24hFormat, am, pm);

            String systemTimeZoneID = TimeZone.getDefault().getID();
            // The device zone gets its own row only when it differs from the event's zone. If it
            // is found, its history entry is dropped; for example, a device in Europe/Berlin with
            // an event in America/New_York gives a Berlin device row and removes Berlin from the
            // history.
            if (!systemTimeZoneID.equals(mEventTimeZoneId)) {
                mSystemTimeZone = TimeZoneUtil.getTimeZoneItemById(systemTimeZoneID, false,
                        is24hFormat, am, pm);
                if (mSystemTimeZone != null) {
                    mHistoryTimeZones.removeIf(timeZoneItem -> timeZoneItem.getTimeZone().getID().equals(systemTimeZoneID));
                }
            }

            if (Settings.Time.getUseHomeTimeZone(mActivity)) {
                String homeTimeZoneID = Settings.Time.getHomeTimeZone(mActivity);
                // The home zone is skipped when it equals the event zone or the device zone, so
                // one zone never shows as both home and device.
                if (!homeTimeZoneID.equals(mEventTimeZoneId) && !homeTimeZoneID.equals(systemTimeZoneID)) {
                    mHomeTimeZone = TimeZoneUtil.getTimeZoneItemById(homeTimeZoneID, false,
                            is24hFormat, am, pm);
                    if (mHomeTimeZone != null) {
                        mHistoryTimeZones.removeIf(timeZoneItem -> timeZoneItem.getTimeZone().getID().equals(homeTimeZoneID));
                    }
                }
            }
        } else {
            mHighlightColor = savedInstanceState.getInt("key.extra.highlight.color");
            mHistoryTimeZones = savedInstanceState.getParcelableArrayList("key.extra.historic.time.zones");
            mSystemTimeZone = savedInstanceState.getParcelable("key.extra.device.time.zones");
            mHomeTimeZone = savedInstanceState.getParcelable("key.extra.home.time.zones");
        }
    }

    /**
     * Runs when the loaded list arrives and reapplies any search text typed before loading
     * finished. It relies on getContentView having set the adapter and the text field.
     */
    @Override
    public void onChanged(List<TimeZoneItem> timeZoneItems) {
        mListAdapter.setTimeZones(timeZoneItems);
        if (!TextUtils.isEmpty(mAutoCompleteTextView.getText())) {
            mListAdapter.performFilter(mAutoCompleteTextView.getText().toString());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys match those read back in onCreate.
        outState.putInt("key.extra.highlight.color", mHighlightColor);
        outState.putParcelableArrayList("key.extra.historic.time.zones", mHistoryTimeZones);
        outState.putParcelable("key.extra.device.time.zones", mSystemTimeZone);
        outState.putParcelable("key.extra.home.time.zones", mHomeTimeZone);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(final String tag) {
        // Rebuilds the dialog-finished listener from the dialog's tag, so the result reaches the
        // caller's setSelectedTimeZone unless the dialog was canceled. For any other tag, no
        // listener is set.
        switch (tag) {
            case "TAG:listpicker.dialog.fragment.choose.timezone.calendar.edit.dialog":
                if (mCallerFragment instanceof CalendarEditDialogFragment) {
                    setDialogFinishedListener((result, canceled) -> {
                        if (!canceled) {
                            ((CalendarEditDialogFragment) mCallerFragment).setSelectedTimeZone(result);
                        }
                    });
                }
                break;
            case "TAG:listpicker.dialog.fragment.choose.timezone.edit.activity":
                if (mActivity instanceof EditActivity) {
                    setDialogFinishedListener((result, canceled) -> {
                        if (!canceled) {
                            ((EditActivity) mActivity).setSelectedTimeZone(result);
                        }
                    });
                }
        }
    }

    @Override
    protected View getContentView(final Bundle savedInstanceState) {

        final View view = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_timezonepicker);

        final TextInputLayout textInputLayout = view.findViewById(R.id.timezonepicker_textview_inputlayout);
        mAutoCompleteTextView = view.findViewById(R.id.timezonepicker_textview);
        final ListView listView = view.findViewById(R.id.timezonepicker_list);
        mEmptyView = view.findViewById(R.id.timezonepicker_empty);

        // The adapter is built from the items prepared in onCreate.
        mListAdapter = new TimeZonePickerDialogAdapter(mActivity, mHighlightColor, mHistoryTimeZones, mSystemTimeZone, mHomeTimeZone);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // The end icon clears the search field and hides the empty view.
        textInputLayout.setEndIconOnClickListener(v -> {
            mAutoCompleteTextView.setText(null);
            mEmptyView.setVisibility(View.GONE);
        });

        mListAdapter.setFilterEmptyListener(new TimeZonePickerDialogAdapter.FilterResultsEmptyListener() {
            @Override
            public void onFilterResultsEmpty() {
                // The empty view is shown only when the search text is not empty; an empty field
                // with no results hides it.
                if (mAutoCompleteTextView.getText() != null && !TextUtils.isEmpty(mAutoCompleteTextView.getText().toString())) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFilterResultsNotEmpty() {
                // Even when the filter reports results, the empty view is shown if the adapter
                // still holds no rows.
                if (mListAdapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        });
        // Every edit in the search field is passed to the adapter's filter through
        // TimeZoneTextWatcher.
        mAutoCompleteTextView.addTextChangedListener(new TimeZoneTextWatcher(mListAdapter));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAutoCompleteTextView.requestFocus();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final TimeZoneItem item = (TimeZoneItem) mListAdapter.getItem(position);
        mSelectedTimeZoneId = item.getTimeZone().getID();

        // Finishing with false marks the dialog as not canceled, so the listener applies the ID
        // from returnValues.
        finishDialogAndPopFragment(false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final TimeZoneItem item = (TimeZoneItem) mListAdapter.getItem(position);

        // A long press on the home or device row only shows a toast naming it, and returns true to
        // consume the press. The home zone is checked first.
        if (mHomeTimeZone != null && mHomeTimeZone.getTimeZone().getID().equals(item.getTimeZone().getID())) {
            SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.pref_home_time_zone));
            return true;
        }
        if (mSystemTimeZone != null && mSystemTimeZone.getTimeZone().getID().equals(item.getTimeZone().getID())) {
            SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.device_time_zone));
            return true;
        }

        // A long press on a history row opens a confirmation, with the zone ID in the Bundle so
        // removeTimeZoneFromHistory can find it on OK. Rows that are not in the history return
        // false and leave the press unconsumed.
        if (mHistoryTimeZones != null) {
            for (TimeZoneItem historyTimeZone : mHistoryTimeZones) {
                if (historyTimeZone.equals(item)) {
                    Bundle additionLocalizedStrings = new Bundle();
                    additionLocalizedStrings.putString("dialog.extra.bundle.selected.timezone", item.getTimeZone().getID());

                    MessageDialogFragment.showDialog(mActivity, this,
                            "TAG:message.dialog.fragment.remove.timezone",
                            R.string.cancel,
                            R.string.ok,
                            this::removeTimeZoneFromHistory,
                            null,
                            mActivity.getString(R.string.delete),
                            mActivity.getString(R.string.delete_history_message),
                            additionLocalizedStrings);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes the stored history entry, then removes it from the in-memory list and refreshes the
     * adapter. Nothing changes if extras is null or no stored item matches the ID.
     */
    public void removeTimeZoneFromHistory(Bundle extras) {
        if (extras != null) {
            String selectedTimeZoneId = extras.getString("dialog.extra.bundle.selected.timezone");
            HistoryManager historyManager = new HistoryManager(mActivity);
            // 13 is the history type for time zones
            HistoryItem historyItem = historyManager.getItem(13, selectedTimeZoneId);
            if (historyItem != null) {
                historyManager.deleteItem(historyItem);
                // Matches by ID, so every history item with that zone is removed from the list.
                mHistoryTimeZones.removeIf(timeZoneItem -> timeZoneItem.getTimeZone().getID().equals(selectedTimeZoneId));
                mListAdapter.setHistoryTimeZones(mHistoryTimeZones);
            }
        }
    }

    @Override
    protected String getTitle() {
        // A null title means the dialog shows no title text.
        return null;
    }

    @Override
    protected Bundle returnValues() {
        final Bundle returnBundle = new Bundle();
        // Holds null when the dialog ended without a tap on a row.
        returnBundle.putString("content_selected_timezone_id", mSelectedTimeZoneId);
        return returnBundle;
    }

}
