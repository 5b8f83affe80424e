/*
 * Lets the user pick a snooze length and returns it to the host activity, with the minutes under
 * "snoozeMinutes" and the chosen tab index under "snoozeType". onCreate turns resource minute
 * arrays into row labels and values, and the pager shows them as one list per tab. Tapping a row
 * sets mSelectedMinutes. Tapping the last row opens a custom-time picker, whose result reaches
 * setReminderTime and is written into a reserved slot of the tab's array before the rows are
 * rebuilt. OK calls finish, which records a custom choice in history, may remember the tab, and
 * returns the result. Cancel returns RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SnoozeDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Cleared in onCreate when there is no second tab, so a one-tab dialog never overwrites the
     * remembered tab.
     */
    private boolean mSaveTabUse = true;

    /**
     * Index of the first -2 marker in the matching array, or 0 if there is none; the custom-value
     * slot is three entries after it.
     */
    private int mNumRealTimesSnoozeFor;
    private int mNumRealTimesSnoozeUntil;
    /**
     * Unsorted minute arrays read from resources; addValueToList writes custom values into them in
     * place.
     */
    private int[] mTimesSnoozeFor;
    private int[] mTimesSnoozeUntil;
    private ArrayList<String> mTimeStringsSnoozeFor;
    private ArrayList<String> mTimeStringsSnoozeUntil;
    /**
     * Parallel to the string lists, row for row, so a list position maps straight to its minutes.
     */
    private ArrayList<Integer> mTimeValuesSnoozeFor;
    private ArrayList<Integer> mTimeValuesSnoozeUntil;
    private ListPickerDialogAdapter mAdapterSnoozeFor;
    private ListPickerDialogAdapter mAdapterSnoozeUntil;
    private ListView mListViewSnoozeFor;
    private ListView mListViewSnoozeUntil;
    private ViewPager mViewPager;
    /**
     * Stays -1 until a row or custom time is chosen; finish then falls back to the first row's
     * value.
     */
    private int mSelectedMinutes = -1;

    /**
     * The start time in epoch milliseconds is the only argument this fragment reads. A value in
     * the past or 0 leaves the dialog with only the "for" tab.
     */
    public static Bundle createBundle(long lastStartTime) {
        Bundle extras = new Bundle();
        extras.putLong("lastStartTime", lastStartTime);
        return extras;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.snooze);
    }

    @Override
    public void callFinish() {
        // Ends the host with no result Intent.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTimesSnoozeFor = getResources().getIntArray(R.array.snooze_minutes);
        mNumRealTimesSnoozeFor = getNumRealTimes(mTimesSnoozeFor);
        mTimeStringsSnoozeFor = new ArrayList<>(mTimesSnoozeFor.length);
        mTimeValuesSnoozeFor = new ArrayList<>(mTimesSnoozeFor.length);

        loadStrings(0, mTimesSnoozeFor, mTimeStringsSnoozeFor, mTimeValuesSnoozeFor);
        mAdapterSnoozeFor = new ListPickerDialogAdapter(mActivity, this, mTimeStringsSnoozeFor.toArray(new String[0]), true, false);

        // While the event's start is still ahead, a second tab offers times relative to it, and the
        // tab last used is remembered.
        if (getArguments() != null && getArguments().getLong("lastStartTime") > System.currentTimeMillis()) {
            // These fields stay null without a future start, and the null until-adapter is what
            // getContentView and getCount use to show a single tab.
            mTimesSnoozeUntil = getResources().getIntArray(R.array.snooze_minutes_until);
            mNumRealTimesSnoozeUntil = getNumRealTimes(mTimesSnoozeUntil);
            mTimeStringsSnoozeUntil = new ArrayList<>(mTimesSnoozeUntil.length);
            mTimeValuesSnoozeUntil = new ArrayList<>(mTimesSnoozeUntil.length);
            loadStrings(1, mTimesSnoozeUntil, mTimeStringsSnoozeUntil, mTimeValuesSnoozeUntil);
            mAdapterSnoozeUntil = new ListPickerDialogAdapter(mActivity, this, mTimeStringsSnoozeUntil.toArray(new String[0]), true, false);
        } else {
            mSaveTabUse = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = super.onCreateView(inflater, container, savedInstanceState);

        setPositiveButton(R.string.ok, (View v) -> finish());
        setNegativeButton(R.string.cancel, (View v) -> callFinish());

        return dialog;
    }

    /**
     * Rebuilds both output lists from scratch in sorted order. Sorting a copy keeps the caller's
     * array, and so its slot index, unchanged.
     */
    private void loadStrings(int currentTab, int[] timeValues, ArrayList<String> timeStrings, ArrayList<Integer> timeIntegers) {
        timeValues = Arrays.copyOf(timeValues, timeValues.length);
        Arrays.sort(timeValues);

        timeIntegers.clear();
        timeStrings.clear();

        long startMillis = 0;
        if (getArguments() != null) {
            startMillis = getArguments().getLong("lastStartTime");
        }

        // Negative when the start has passed, which filters out every until-row except 0.
        long diffInMillis = startMillis - System.currentTimeMillis();

        for (int minute : timeValues) {
            // The -2 marker is never shown as a row. The 999999999 marker becomes the custom-time row.
            if (minute == -2) {
                continue;
            }
            if (minute == 999999999) {
                timeStrings.add(getString(R.string.individual_reminder));
                timeIntegers.add(minute);
                continue;
            }

            // Tab 0 lists every value. Tab 1 keeps an entry only if it still fits before the
            // start, or if no start was given. With the start 45 minutes away (diff 2,700,000 ms),
            // 30 minutes (1,800,000) stays and 60 minutes (3,600,000) is dropped. A 0 on tab 1
            // becomes the "until event starts" row.
            if (minute == 0 && currentTab == 1) {
                timeStrings.add(getString(R.string.snooze_until_event_starts));
                timeIntegers.add(minute);
            } else if (currentTab == 0) {
                timeStrings.add(DateTimeUtil.formatMinutes(mActivity, minute, false));
                timeIntegers.add(minute);
            } else if (startMillis == 0 || diffInMillis >= (minute * 60000L)) {
                timeStrings.add(getString(R.string.snooze_until_time, DateTimeUtil.formatMinutes(mActivity, minute, false)));
                timeIntegers.add(minute);
            }
        }
    }

    /**
     * Example: {5, 10, 15, -2, ...} gives 3, so the custom slot is index 6.
     */
    private int getNumRealTimes(int[] times) {
        int num = 0;
        for (int i = 0; i < times.length; i++) {
            if (times[i] == -2) {
                num = i;
                break;
            }
        }
        return num;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_snooze, container, false);

        mViewPager = root.findViewById(R.id.dialog_snooze_pager);
        SnoozePagerAdapter adapter = new SnoozePagerAdapter();
        mViewPager.setAdapter(adapter);

        SlidingTabLayout tabs = root.findViewById(R.id.dialog_snooze_tabs);
        // Tabs are wired and coloured only when the until-tab exists. The remembered tab is then
        // restored.
        if (mAdapterSnoozeUntil != null) {
            tabs.setViewPager(mViewPager);

            TypedValue tv = new TypedValue();
            // Resolves the theme attribute to a colour resource for the tab indicator.
            mActivity.getTheme().resolveAttribute(R.attr.active_indicator , tv, true);

            tabs.setSelectedIndicatorColors(ContextCompat.getColor(mActivity, tv.resourceId));
            mViewPager.setCurrentItem(SettingsHelper.Reminder.getLastOpenedSnoozeTab(mActivity));
        } else {
            tabs.setVisibility(View.GONE);
        }

        return root;
    }

    public class SnoozePagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        public SnoozePagerAdapter() {
            mInflater = LayoutInflater.from(mActivity);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.snooze_for : R.string.snooze_until);
        }

        @Override
        public int getCount() {
            // One page without a future start, otherwise "for" and "until".
            return mAdapterSnoozeUntil != null ? 2 : 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mInflater.inflate(R.layout.dialog_snooze_list, container, false);
            container.addView(view);

            ListView listView = view.findViewById(R.id.dialog_list);
            listView.setAdapter(position == 0 ? mAdapterSnoozeFor : mAdapterSnoozeUntil);
            listView.setOnItemClickListener(SnoozeDialogFragment.this);

            if (position == 0) {
                // The list view is kept so addValueToList can scroll it. Each newly built page
                // highlights its first row.
                mListViewSnoozeFor = listView;
                mAdapterSnoozeFor.selectPosition(0);
            } else {
                mListViewSnoozeUntil = listView;
                mAdapterSnoozeUntil.selectPosition(0);
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Records the minutes as the selection. If they are new and nonzero, it puts them in the
     * array's single custom slot, replacing any earlier custom value. It then rebuilds the rows
     * and highlights the matching one.
     */
    private void addValueToList(int minutes, int currentTab, int[] result, int numRealTimes, ArrayList<String> timeStrings, ArrayList<Integer> timeValues) {
        mSelectedMinutes = minutes;

        // True means the minutes are absent from the array and nonzero, despite the variable name.
        boolean isValueInList = getShouldAdd(minutes, result);
        if (isValueInList) {
            result[numRealTimes + 3] = minutes;
            loadStrings(currentTab, result, timeStrings, timeValues);
            if (currentTab == 0) {
                mAdapterSnoozeFor.setItems(timeStrings.toArray(new String[0]), null);
                // Only changes to the "for" list flag the settings for syncing to the watch.
                SettingsHelper.Watch.setSyncSettingsToWatch(mActivity, true);
            } else {
                mAdapterSnoozeUntil.setItems(timeStrings.toArray(new String[0]), null);
            }
        }

        // Runs even when nothing was added, so a custom value equal to an existing entry just
        // selects that row. If no row matches, nothing is highlighted.
        for (int i = 0; i < timeValues.size(); i++) {
            int m = timeValues.get(i);
            if (m == minutes) {
                if (currentTab == 0) {
                    mAdapterSnoozeFor.selectPosition(i);
                    mListViewSnoozeFor.smoothScrollToPosition(i);
                } else {
                    mAdapterSnoozeUntil.selectPosition(i);
                    mListViewSnoozeUntil.smoothScrollToPosition(i);
                }
                break;
            }
        }
    }

    /**
     * Returns false when the minutes already appear anywhere in the array, markers and slot
     * included, or are 0.
     */
    private boolean getShouldAdd(int minutes, int[] result) {
        boolean add = true;
        for (int m :  result) {
            if (m == minutes) {
                add = false;
                break;
            }
        }

        if (minutes == 0) {
            add = false;
        }

        return add;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int currentTab = mViewPager.getCurrentItem();
        // The last row is taken as the custom-time row. Sorting puts 999999999 last unless a
        // larger value is present.
        if ((currentTab == 0 && position == mTimeStringsSnoozeFor.size() - 1) || (currentTab == 1 && position == mTimeStringsSnoozeUntil.size() - 1)) {
            DayMinuteHourDialogFragment.showDialog(mActivity, this, "TAG:dialog.fragment.edit.reminder.time", this::setReminderTime, getString(R.string.individual_reminder), 0, true, true);
        } else {
            // A normal row only updates the selection; nothing is added to the arrays.
            mSelectedMinutes = currentTab == 0 ? mTimeValuesSnoozeFor.get(position) : mTimeValuesSnoozeUntil.get(position);
            if (currentTab == 0) {
                mAdapterSnoozeFor.selectPosition(position);
            } else {
                mAdapterSnoozeUntil.selectPosition(position);
            }
        }
    }

    /**
     * Callback from the custom-time picker. A null bundle leaves minutes at -1, and nothing
     * changes.
     */
    public void setReminderTime(Bundle args) {
        int minutes = -1;
        if (args != null) {
            minutes = args.getInt("extra.content.time.picker.minutes");
        }

        int currentTab = mViewPager.getCurrentItem();
        if (minutes != -1 && currentTab == 0) {
            addValueToList(minutes, currentTab, mTimesSnoozeFor, mNumRealTimesSnoozeFor, mTimeStringsSnoozeFor, mTimeValuesSnoozeFor);
        } else if (minutes != -1) {
            long startMillis = 0;
            if (getArguments() != null) {
                startMillis = getArguments().getLong("lastStartTime");
            }

            long diffInMillis = startMillis - System.currentTimeMillis();
            // On tab 1, a time beyond the start is rejected with a toast showing the minutes left,
            // rounded. A diff of 1,530,000 ms is 25.5 minutes and shows as 26.
            if (startMillis != 0 && diffInMillis < (minutes * 60000L)) {
                int diffInMinutes = Math.round(diffInMillis / 60000f);
                Toast.makeText(mActivity, getString(R.string.invalid_because_event_starts_in, DateTimeUtil.formatMinutes(mActivity, diffInMinutes, false)), Toast.LENGTH_LONG).show();
            } else {
                addValueToList(minutes, currentTab, mTimesSnoozeUntil, mNumRealTimesSnoozeUntil, mTimeStringsSnoozeUntil, mTimeValuesSnoozeUntil);
            }
        }
    }

    private void finish() {
        int currentTab = mViewPager.getCurrentItem();
        if (currentTab == 0) {
            // The second argument to saveToHistory is the history type: one value per tab.
            saveToHistory(mTimesSnoozeFor, mNumRealTimesSnoozeFor, 6);
        } else {
            saveToHistory(mTimesSnoozeUntil, mNumRealTimesSnoozeUntil, 9);
        }

        if (mSaveTabUse) {
            SettingsHelper.Reminder.setLastOpenedSnoozeTab(mActivity, currentTab);
        }
        // With no explicit choice, the first row is used. On tab 0 that is the smallest listed
        // value.
        if (mSelectedMinutes < 0) {
            mSelectedMinutes = currentTab == 0 ? mTimeValuesSnoozeFor.get(0) : mTimeValuesSnoozeUntil.get(0);
        }

        Intent result = new Intent();
        result.putExtra("snoozeMinutes", mSelectedMinutes);
        result.putExtra("snoozeType", currentTab);

        mActivity.finish(Activity.RESULT_OK, result);
    }

    /**
     * Counts a use only when the selection equals the value in the custom slot. That item's count
     * goes up by one and its timestamp is set to now, or a new item is created if none exists for
     * this type and value.
     */
    private void saveToHistory(int[] result, int numRealTimes, int type) {
        int minutes = mSelectedMinutes;
        int finalValue = result[numRealTimes + 3];
        if (minutes == finalValue) {
            String minutesString = String.valueOf(finalValue);

            HistoryManager historyManager = new HistoryManager(mActivity);

            HistoryItem historyItem = historyManager.getItem(type, minutesString);
            if (historyItem == null) {
                historyItem = new HistoryItem(type, minutesString);
            }

            historyItem.setTimestamp(System.currentTimeMillis());
            historyItem.setCount(historyItem.getCount() + 1);
            historyManager.addOrEditItem(historyItem);
        }
    }
}
