/*
 * Lets the user pick how far ahead a reminder fires and, optionally, whether it alerts by
 * notification or email, editing the passed-in reminder in place. onCreate fills in default
 * minutes, builds an int array of preset times whose slots after the first -2 hold up to three
 * recent history values plus one custom value, then loadStrings turns that array into parallel
 * label and value lists for the list adapter. Clicks, number-picker results and time-picker
 * results change the reminder's minutes and reselect the matching row. On OK, a custom value is
 * counted in history before the reminder and its minutes are returned in a Bundle.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ReminderDialogFragment extends DialogContentFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String REMINDER = "key.extra.reminder";
    private static final String SHOW_TYPE = "key.extra.show.type";
    private static final String IS_ALL_DAY = "key.extra.is.allday";

    protected ArrayList<String> mTimeStrings;
    protected ArrayList<Integer> mTimeValues;
    private ListPickerDialogAdapter mAdapter;
    private BaseReminder mReminder;
    private ListView mListView;
    private boolean mShowType, mIsBirthdayReminder, mIsAllDayReminder;
    protected int[] mTimes;
    protected int mNumRealTimes;
    private View mNotiActive, mEmailActive;

    /**
     * Passes the reminder, show-type flag and all-day flag as trailing values, in the order the
     * values constructor unpacks them.
     */
    public static void showDialog(BaseActivity activity, Fragment targetFragment, String tag, OnPositiveButtonClickedListener listener,
                                  BaseReminder reminder, boolean showType, boolean isAllDayReminder) {
        showDialog(ReminderDialogFragment.class, activity, targetFragment, tag, R.string.cancel, R.string.ok, listener, null, null, null,
                reminder, showType, isAllDayReminder);
    }

    public ReminderDialogFragment() {
        // needed by System
    }

    public ReminderDialogFragment(int cancelTextId, int okTextId, Fragment targetFragment, OnPositiveButtonClickedListener positiveButtonClickedListener,
                                  OnNegativeButtonClickedListener negativeButtonClickedListener, OnCancelledListener cancelledListener,
                                  OnDialogFinishedListener finishedListener, Object... values) {
        super(cancelTextId, okTextId, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, finishedListener);

        // Values are read by position: reminder, show-type flag, all-day flag; any other count
        // leaves these fields at their defaults.
        if (values != null && values.length == 3) {
            mReminder = (BaseReminder) values[0];
            mShowType = (boolean) values[1];
            mIsAllDayReminder = (boolean) values[2];
        }
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // nothing needed here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the saved copies replace whatever the constructor set; the
        // birthday flag below is recomputed from the reminder's type instead of being saved.
        if (savedInstanceState != null) {
            mReminder = savedInstanceState.getParcelable(REMINDER);
            mShowType = savedInstanceState.getBoolean(SHOW_TYPE);
            mIsAllDayReminder = savedInstanceState.getBoolean(IS_ALL_DAY);

        }

        mIsBirthdayReminder = mReminder instanceof BirthdayReminder;

        // Only a reminder without an id gets defaults: a negative minute count is first replaced
        // by the per-type default from settings, and if that is still negative it becomes 0,
        // except that birthday reminders keep -480 or -720.
        if (mReminder.getReminderId() == null) {
            if (mReminder.getMinutes() < 0) {
                if (mReminder instanceof EventReminder) {
                    mReminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeEvents(mActivity));

                } else if (mReminder instanceof TaskReminder) {
                    mReminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeTasks(mActivity));
                } else {
                    mReminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeBirthdays(mActivity));
                }
            }

            if (mReminder.getMinutes() < 0) {
                if (mReminder instanceof BirthdayReminder) {
                    if (mReminder.getMinutes() != -480 && mReminder.getMinutes() != -720) {
                        mReminder.setMinutes(0);
                    }
                } else {
                    mReminder.setMinutes(0);
                }
            }
        }

        mTimes = mIsBirthdayReminder ? getResources().getIntArray(R.array.birthday_reminder_minutes) : getTimes();
        mNumRealTimes = 0;

        // The index of the first -2 marks where the resource's real presets end; later slots are
        // overwritten with history and custom values.
        for (int i = 0; i < mTimes.length; i++) {
            if (mTimes[i] == -2) {
                mNumRealTimes = i;
                break;
            }
        }

        HistoryManager historyManager = new HistoryManager(mActivity);
        ArrayList<HistoryItem> items = historyManager.getItems(getHistoryType(), 2);

        // Up to three history entries are copied, parsed as integers, into the slots right after
        // the presets.
        for (int i = 0; i < Math.min(3, items.size()); i++) {
            mTimes[mNumRealTimes + i] = Integer.parseInt(items.get(i).getContent());
        }

        // A non-birthday reminder whose minutes are not already offered is put in the custom slot,
        // three past the presets, so it can be listed and selected.
        if (!mIsBirthdayReminder) {
            int minutes = mReminder.getMinutes();
            if (getShouldAdd(minutes)) {
                mTimes[mNumRealTimes + 3] = minutes;
            }
        }

        mTimeStrings = new ArrayList<>(mTimes.length - 1);
        mTimeValues = new ArrayList<>(mTimes.length - 1);

        loadStrings();
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View layout = inflateThemedView(mActivity, R.layout.dialog_reminder);

        layout.findViewById(R.id.reminders_type_header).setVisibility(mShowType ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.reminders_type_layout).setVisibility(mShowType ? View.VISIBLE : View.GONE);
        if (mShowType) {
            layout.findViewById(R.id.reminders_type_noti).setOnClickListener(this);

            mNotiActive = layout.findViewById(R.id.reminders_type_noti_active);
            mNotiActive.setVisibility(mReminder.getMethod() == CalendarContract.Reminders.METHOD_ALERT ? View.VISIBLE : View.INVISIBLE);

            layout.findViewById(R.id.reminders_type_email).setOnClickListener(this);

            mEmailActive = layout.findViewById(R.id.reminders_type_email_active);
            mEmailActive.setVisibility(mReminder.getMethod() == CalendarContract.Reminders.METHOD_EMAIL ? View.VISIBLE : View.INVISIBLE);
        }

        // Adapter positions match mTimeValues indexes, which onItemClick and the selection loops
        // depend on.
        mAdapter = new ListPickerDialogAdapter(mActivity, this, mTimeStrings.toArray(new String[0]), true, false);
        mListView = (ListView) layout.findViewById(R.id.dialog_list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Preselects the row equal to the reminder's minutes; if none matches, nothing is
        // selected.
        int minutes = mReminder.getMinutes();
        for (int i = 0; i < mTimeValues.size(); i++) {
            if (mTimeValues.get(i) == minutes) {
                mAdapter.selectPosition(i);
                break;
            }
        }

        return layout;
    }

    public void onClick(View v) {
        // Only the two type views get this listener, so anything other than the notification view
        // means email; the two markers are kept mutually exclusive.
        if (v.getId() == R.id.reminders_type_noti) {
            mReminder.setMethod(CalendarContract.Reminders.METHOD_ALERT);

            mNotiActive.setVisibility(View.VISIBLE);
            mEmailActive.setVisibility(View.INVISIBLE);

        } else {
            mReminder.setMethod(CalendarContract.Reminders.METHOD_EMAIL);

            mNotiActive.setVisibility(View.INVISIBLE);
            mEmailActive.setVisibility(View.VISIBLE);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mReminder.setMinutes(mTimeValues.get(position));
        mAdapter.selectPosition(position);
    }

    /**
     * Only a result with addToHistory false is applied, by converting the picker fields to minutes
     * and updating the list.
     */
    public void setReminderMinutes(Bundle data, boolean addToHistory) {
        if (!addToHistory) {
            int minutes = getReminderMinutesFromNumberPicker(data);
            updateList(minutes);
        }
    }

    /**
     * Position 0 gives a negative offset, minus the hours and minutes; a positive position counts
     * back from midnight and adds whole days. Example: position 0, 9:30 gives -570; position 1,
     * 9:00 gives 1440 - 540 = 900; position 2, 9:00 gives 900 + 1440 = 2340. Null data or any
     * missing field returns -1.
     */
    public static int getReminderMinutesFromNumberPicker(Bundle data) {
        if (data != null) {
            int numberPosition = data.getInt("extra.content.selected.number", -1);
            int hours = data.getInt("extra.content.hours", -1);
            int minutes = data.getInt("extra.content.minutes", -1);

            if (numberPosition != -1 && hours != -1 && minutes != -1) {
                int minutesCompiled;

                if (numberPosition > 0) {
                    minutesCompiled = (24 * 60) - ((hours * 60) + minutes);

                } else {
                    minutesCompiled = (((hours * 60) + minutes) * -1);
                }

                if (numberPosition > 0) {
                    minutesCompiled += ((numberPosition - 1) * 24 * 60);
                }

                return minutesCompiled;
            }
        }

        return -1;
    }

    public void setReminderTime(Bundle data) {
        int minutes = mReminder.getMinutes();
        // Bundle.getInt yields 0 when the key is absent.
        if (data != null) {
            minutes = data.getInt("extra.content.time.picker.minutes");
        }
        mReminder.setMinutes(minutes);

        boolean shouldAdd = getShouldAdd(minutes);

        // A value not yet in mTimes replaces the custom slot, and the labels are rebuilt before
        // the row is searched for, so the new value can be found and scrolled to.
        if (shouldAdd) {
            mTimes[mNumRealTimes + 3] = minutes;
            loadStrings();
            mAdapter.setItems(mTimeStrings.toArray(new String[0]), null);
        }

        for (int i = 0; i < mTimeValues.size(); i++) {
            if (mTimeValues.get(i) == minutes) {
                mAdapter.selectPosition(i);
                mListView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Same steps as setReminderTime, but with minutes already converted from the number picker.
     */
    private void updateList(int minutes) {
        mReminder.setMinutes(minutes);

        boolean shouldAdd = true;

        for (int time : mTimes) {
            if (time == minutes) {
                shouldAdd = false;
                break;
            }
        }


        if (shouldAdd) {
            mTimes[mNumRealTimes + 3] = minutes;
            loadStrings();
            mAdapter.setItems(mTimeStrings.toArray(new String[0]), null);
        }

        for (int i = 0; i < mTimeValues.size(); i++) {
            if (mTimeValues.get(i) == minutes) {
                mAdapter.selectPosition(i);
                mListView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * True when the value is absent from every slot of mTimes, including history and custom slots
     * and the last slot that loadStrings leaves out.
     */
    protected boolean getShouldAdd(int minutes) {
        boolean shouldAdd = true;

        for (int time : mTimes) {
            if (time == minutes) {
                shouldAdd = false;
                break;
            }
        }
        return shouldAdd;
    }

    /**
     * Chooses the all-day preset array or the regular one; birthday reminders use their own array
     * in onCreate instead.
     */
    protected int[] getTimes() {
        if (mIsAllDayReminder) {
            return getResources().getIntArray(R.array.reminder_minutes_all_day);
        } else {
            return getResources().getIntArray(R.array.reminder_minutes);
        }
    }

    protected void loadStrings() {

        // The last slot of mTimes is left out of the copy, so it never appears in the list.
        int[] times = Arrays.copyOf(mTimes, mTimes.length - 1);

        // Birthday and all-day lists use the custom order below; other lists sort numerically, so
        // negative values come before 0 and positive ones.
        if (mIsBirthdayReminder || mIsAllDayReminder) {
            sortBirthdayAndAllDayReminders(times);

        } else {
            Arrays.sort(times);
        }

        mTimeValues.clear();
        mTimeStrings.clear();

        // Every -2 entry is skipped. Labels and values are added together so both lists keep the
        // same indexes. Outside all-day mode, 0 gets the on-time label.
        for (int minutes : times) {
            if (minutes != -2) {
                if (minutes == 0 && !mIsAllDayReminder) {
                    mTimeStrings.add(mActivity.getString(R.string.pref_eventdefaults_remindertime_ontime));
                    mTimeValues.add(minutes);
                } else {
                    if (mIsBirthdayReminder || mIsAllDayReminder) {
                        mTimeStrings.add(DateTimeUtil.formatBirthdayAndAllDayReminderTime(mActivity, minutes));
                    } else {
                        mTimeStrings.add(DateTimeUtil.formatMinutes(mActivity, minutes, false));
                    }
                    mTimeValues.add(minutes);
                }
            }
        }
    }

    private void sortBirthdayAndAllDayReminders(int[] times) {
        Integer boxedTimes[] = new Integer[times.length];

        int i = 0;
        for (int b : times) boxedTimes[i++] = b;

        // Order: 0 first, then negative values from nearest to zero (-480 before -720), then
        // positive values. Positive values are grouped by hours_a and hours_b, each being minutes
        // / 1440 rounded up; within a group an exact multiple of 1440 comes first, then larger
        // remainders. Example: 1440 and 900 both give 1; 1440 has remainder 0 and comes first; 900
        // comes before 600.
        Arrays.sort(boxedTimes, (a, b) -> {
            if (a.equals(b)) {
                return 0;
            } else if (a == 0) {
                return -1;
            } else if (b == 0) {
                return 1;

            } else if (a <= 0 && b <= 0) {
                return a < b ? 1 : -1;

            } else if (a >= 0 && b < 0) {
                return 1;

            } else if (b >= 0 && a < 0) {
                return -1;
            }

            int days_a = a;
            int hours_a = days_a / (60 * 24);
            int rest_a = days_a % (60 * 24);

            if (rest_a != 0) {
                hours_a += 1;
            }

            int days_b = b;
            int hours_b = days_b / (60 * 24);
            int rest_b = days_b % (60 * 24);

            if (rest_b != 0) {
                hours_b += 1;
            }

            if (hours_a > hours_b) {
                return 1;
            } else if (hours_a < hours_b) {
                return -1;
            }

            if (rest_a == 0) {
                return -1;
            } else if (rest_b == 0) {
                return 1;
            }

            if (rest_a > rest_b) {
                return -1;

            } else {
                return 1;
            }
        });

        // Copies the sorted order back into the caller's array, which loadStrings then reads.
        i = 0;
        for (int b : boxedTimes) times[i++] = b;
    }

    /**
     * @return the history type under which recently used reminder times are stored
     */
    protected int getHistoryType() {
        // Birthday is checked before all-day, so a birthday reminder always uses 7 even when the
        // all-day flag is set.
        return mIsBirthdayReminder ? 7 :
                mIsAllDayReminder ? 10 : 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the three values onCreate reads back; they must use the same keys.
        outState.putParcelable(REMINDER, mReminder);
        outState.putBoolean(SHOW_TYPE, mShowType);
        outState.putBoolean(IS_ALL_DAY, mIsAllDayReminder);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitle() {
        // A reminder with no id counts as new, and so does a null reminder.
        return mReminder == null || mReminder.getReminderId() == null ? mActivity.getString(R.string.new_reminder) : mActivity.getString(R.string.change_reminder);
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // History is written before the base class handles the click and delivers returnValues.
        saveToHistory();
        return super.onPositiveButtonClicked();
    }

    private void saveToHistory() {
        int minutes = mReminder.getMinutes();
        // Only a choice that matches the custom slot is recorded; picking a preset or a history
        // row that is not also in that slot records nothing.
        if (minutes == mTimes[mNumRealTimes + 3]) {
            String content = String.valueOf(mTimes[mNumRealTimes + 3]);

            HistoryManager manager = new HistoryManager(mActivity);
            // An existing entry for this content is reused, so repeated use raises its count and
            // refreshes its timestamp instead of adding a duplicate.
            HistoryItem item = manager.getItem(getHistoryType(), content);
            if (item == null) {
                item = new HistoryItem(getHistoryType(), content);
            }
            item.setTimestamp(System.currentTimeMillis());
            item.setCount(item.getCount() + 1);
            manager.addOrEditItem(item);
        }
    }

    @Override
    protected Bundle returnValues() {
        // The minutes are also stored on their own, next to the whole reminder, under a separate
        // key.
        Bundle data = new Bundle();
        data.putParcelable("content_reminder", mReminder);
        data.putInt("content_minutes", mReminder.getMinutes());
        return data;
    }
}
