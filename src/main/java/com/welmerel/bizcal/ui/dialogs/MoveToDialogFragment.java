/*
 * Shows a month calendar in a dialog where the user picks one target day (move or copy) or several
 * days (multi-copy) for a set of events and tasks, previews the result, and on confirmation writes
 * it as one batch of calendar operations. The items are cloned in the constructor, flagged as
 * copies in onCreate and handed to the MonthView; loader results arrive in onLoadComplete, where
 * copy mode merges the clones into mItems and multi-copy builds mLoadedItems from mItems plus
 * per-day clones. Selecting days calls onDateSelected, which shifts items by whole days while
 * keeping their offsets from mLowestDay; the optional time row then adjusts start and end minutes.
 * The positive button runs finish(), which turns each item into operations through finishItem,
 * starts them, shows a toast and re-saves task reminders, while cancel() undoes the preview
 * through resetAllMoveEvents.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.ContentResolver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.MassiveCalendarOperations;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.CircularTextView;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;
import com.codetroopers.betterpickers.datepicker.DateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Dialog to select the day(s) to which the items should be moved or copied.
 */
public class MoveToDialogFragment extends DialogContentFragment implements CompoundButton.OnCheckedChangeListener,
        MonthView.OnMonthViewChangedListener, MonthView.LoadRequestListener, MonthView.OnSingleDaySelectionChangedListener,
        MonthView.OnMultiSingleDaysSelectedListener, EventLoader2.LoadCompleteListener, View.OnClickListener {

    /**
     * Listener tags that handleListenersOrientationChange maps back to MainActivity callbacks
     * after the dialog is recreated.
     */
    private static final String TAG_DIALOG_FRAGMENT_LISTENER_MOVE_EVENTS_TO = "TAG:move.to.dialog.fragment.move.events.to";
    private static final String TAG_DIALOG_FRAGMENT_LISTENER_COPY_EVENTS = "TAG:move.to.dialog.fragment.copy.events";
    private static final String TAG_DIALOG_FRAGMENT_LISTENER_COPY_EVENTS_TO_MULTIPLE_DAYS = "TAG:move.to.dialog.fragment.copy.events.to.multiple.days";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same key per value.
     */
    private static final String EXTRA_KEY_ITEM_LIST = "key.extra.move.items";
    private static final String EXTRA_KEY_COPY = "key.extra.copy";
    private static final String EXTRA_KEY_COPY_MULTI = "key.extra.copy.multi";
    private static final String EXTRA_KEY_DONT_MOVE_CHECKED_SUBTASKS = "key.extra.dont.move.checked.subtasks";
    private static final String EXTRA_KEY_SHOW_TIME_SELECTION = "key.extra.show.time.selection";
    /**
     * Copy to a single day: the clones in mMoveItems are added to the loaded list and shifted
     * there, while the originals stay in place.
     */
    private boolean mCopy;
    /**
     * Copy to several days picked by multi-selection: each picked day gets its own set of clones
     * in mMoveItemsToAdditionalDays.
     */
    private boolean mCopyMulti;
    /**
     * In plain move mode, done subtasks whose parent task is also being moved are skipped by both
     * the preview and finish().
     */
    private boolean mDontMoveCheckedSubtasks;
    private CheckBox mMoveToOneDayCheckbox;
    private MonthView mMonthViewDatePicker;
    private EventLoader2 mEventLoader;
    /**
     * Clones of the passed items. In copy modes they are the drawn and saved objects; in move mode
     * they keep the original days and times that resetAllMoveEvents restores from, while the
     * preview shifts the matching entries of mItems.
     */
    private BaseItem[] mMoveItems;
    /**
     * Midnight millis of the selected days, in the device time zone; one entry outside multi-copy,
     * null when nothing is selected.
     */
    private long[] mSelectedDates;
    /**
     * Row i holds a fresh clone of every mMoveItems entry, destined for mSelectedDates[i].
     */
    private BaseItem[][] mMoveItemsToAdditionalDays;
    /**
     * List last handed over by the loader; in copy mode the clones are appended to this same list.
     */
    private List<BaseItem> mItems;
    /**
     * Multi-copy only: mItems plus every per-day clone. Set to null on each load request and
     * rebuilt in onLoadComplete.
     */
    private List<BaseItem> mLoadedItems;
    /**
     * Smallest Julian start day among the items, ignoring subtasks whose parent is also in the
     * set; Integer.MAX_VALUE when nothing counts. It anchors the target day so items keep their
     * spacing.
     */
    private int mLowestDay;
    /**
     * Start day of the last main item adjusted by the time controls; the multi-day duplicate parts
     * handled after it take this value.
     */
    private int mDatePickerEventMultiDayOriginalStartDay;
    private String mTitle;
    private int mTextColorPrimary, mTextColorSecondary;
    private TextView mTextViewScheduleTimeFrom, mTextViewScheduleTimeFromAmPm, mTextViewScheduleTimeTo, mTextViewScheduleTimeToAmPm;
    private CircularTextView mCircularTextViewMinus60, mCircularTextViewMinus15, mCircularTextViewMinus5,
                                 mCircularTextViewPlus5, mCircularTextViewPlus15, mCircularTextViewPlus60;
    private IconImageButton mButtonTimepicker;
    /**
     * Start and end edited by the time row; only created when mShowTimeSelection is true.
     */
    private Calendar mCalendarStart, mCalendarEnd;
    /**
     * True when the start field has focus; the ± buttons and the time picker then act on the
     * start, otherwise on the end.
     */
    private boolean mStartTimeSelected;
    private boolean mIs24HourMode;
    /**
     * Ids of parent tasks in the selection, plus the new parent ids that finishItem creates for
     * copied parents.
     */
    private ArrayList<String> mParentTasksIds;
    private boolean mShowTimeSelection;

    /**
     * Used when the framework recreates the fragment; onCreate then fills the fields from the
     * saved bundle.
     */
    public MoveToDialogFragment() {}

    /**
     * The last five arguments travel as varargs and must stay in this order, since the constructor
     * reads them by index 0 to 4.
     */
    public static void showDialog(BaseActivity activity, Fragment target, String tag, OnDialogFinishedListener onDialogFinishedListener, BaseItem[] itemList, boolean isCopy, boolean isCopyMulti, boolean showTimeSelection, boolean dontMoveCheckedSubtasks) {
        showDialog(MoveToDialogFragment.class,
                activity,
                target,
                tag,
                R.string.cancel,
                R.string.ok,
                null,
                null,
                null,
                onDialogFinishedListener,
                itemList,
                isCopy,
                isCopyMulti,
                showTimeSelection,
                dontMoveCheckedSubtasks);
    }

    /**
     * Parameters are only taken when exactly five are given. The stored items are the results of
     * cloneSimple(), not the caller's objects.
     */
    public MoveToDialogFragment(int positiveButtonText, int negativeButtonText, Fragment target, OnPositiveButtonClickedListener onPositiveButtonClicked, OnNegativeButtonClickedListener onNegativeButtonClicked, OnCancelledListener onCancelled, OnDialogFinishedListener onDialogFinishedListener, Object... params) {
        super(positiveButtonText, negativeButtonText, target, onPositiveButtonClicked, onNegativeButtonClicked, onCancelled, onDialogFinishedListener);

        //parameters are expected in the same order as they are passed by showDialog
        if (params != null && params.length == 5) {
            BaseItem[] itemList = (BaseItem[]) params[0];

            mMoveItems = new BaseItem[itemList.length];
            for (int i = 0; i < itemList.length; i++) {
                mMoveItems[i] = itemList[i].cloneSimple();
            }

            mCopy = (boolean) params[1];
            mCopyMulti = (boolean) params[2];

            mShowTimeSelection = (boolean) params[3];

            mDontMoveCheckedSubtasks = (boolean) params[4];
        }

        // With several items, the time row is dropped as soon as one of them is a subtask that has
        // a start date (dtstart other than Long.MAX_VALUE); a single item always keeps it.
        if (mShowTimeSelection) {
            if (mMoveItems.length > 1) {
                for (BaseItem item : mMoveItems) {
                    if (item instanceof Task) {
                        Task task = (Task) item;
                        if ((!TextUtils.isEmpty(task.getParentTaskId())) && (item.getDtstart() != Long.MAX_VALUE)) {
                            mShowTimeSelection = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On recreation the item array and flags come from the bundle because the no-argument
     * constructor sets none of them. Every item is then flagged as a copy, events are marked not
     * cancelled and parent task ids are collected. computeLowestDay must run after the restore so
     * it sees the final items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mMoveItems = savedInstanceState.getParcelableArrayList(EXTRA_KEY_ITEM_LIST).toArray(new BaseItem[0]);
            mCopy = savedInstanceState.getBoolean(EXTRA_KEY_COPY);
            mCopyMulti = savedInstanceState.getBoolean(EXTRA_KEY_COPY_MULTI);
            mShowTimeSelection = savedInstanceState.getBoolean(EXTRA_KEY_SHOW_TIME_SELECTION);
            mDontMoveCheckedSubtasks = savedInstanceState.getBoolean(EXTRA_KEY_DONT_MOVE_CHECKED_SUBTASKS);
        }

        mParentTasksIds = new ArrayList<>();

        for (BaseItem moveItem : mMoveItems) {
            // The copy flag lets resetAllMoveEvents tell the untouched loaded originals apart from
            // these clones.
            moveItem.setEventCopy(true);

            if (moveItem instanceof Event) {
                ((Event) moveItem).setEventCancelled(false);
            } else if (moveItem instanceof Task) {
                Task task = (Task) moveItem;
                if (task.isHasSubTasks()) {
                    mParentTasksIds.add(moveItem.getId());
                }
            }
        }

        // The loader is the shared instance for the application context; listeners are attached in
        // onResume.
        computeLowestDay();
        mEventLoader = EventLoader2.getInstance(mActivity.getApplicationContext());
        mIs24HourMode = DateFormat.is24HourFormat(mActivity);

        //Get text colors
        TypedValue outValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.content_dialog_title, outValue, true);
        mTextColorPrimary = ContextCompat.getColor(mActivity, outValue.resourceId);

        mActivity.getTheme().resolveAttribute(R.attr.content_dialog_subtitle, outValue, true);
        mTextColorSecondary = ContextCompat.getColor(mActivity, outValue.resourceId);
    }

    /**
     * Builds the dialog body: the one-day option, the month picker, and the time row, which is
     * shown only when time selection is on and is seeded from the first item. It ends by handing
     * the items and listeners to the month view and taking the title from the starting month.
     */
    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View contentView = inflateThemedView(mActivity, R.layout.dialog_moveto);

        LinearLayout oneDayLayout = contentView.findViewById(R.id.dialog_onedaylayout);
        mMoveToOneDayCheckbox = contentView.findViewById(R.id.dialog_onedaycheckbox);
        TextView oneDayTextView = contentView.findViewById(R.id.dialog_move_copy_to_one_day_textview);
        // The one-day label depends on whether the action is a copy or a move.
        oneDayTextView.setText(mCopy ? mActivity.getString(R.string.copy_to_singleday) : mActivity.getString(R.string.move_to_singleday));
        mMoveToOneDayCheckbox.setOnCheckedChangeListener(this);

        mMonthViewDatePicker = contentView.findViewById(R.id.dialog_datepicker);

        MonthView.addWeekdaysToHeaderLayout(mActivity, LayoutInflater.from(mActivity), (LinearLayout) contentView.findViewById(R.id.dialog_move_to_month_header_weekdays), true);

        LinearLayout timeLayout = contentView.findViewById(R.id.dialog_datepicker_schedule_time_layout);
        mTextViewScheduleTimeFrom = contentView.findViewById(R.id.dialog_datepicker_schedule_time_from);
        mTextViewScheduleTimeFromAmPm = contentView.findViewById(R.id.dialog_datepicker_schedule_time_from_ampm);
        LinearLayout timeToLayout = contentView.findViewById(R.id.dialog_datepicker_schedule_time_to_layout);
        mTextViewScheduleTimeTo = contentView.findViewById(R.id.dialog_datepicker_schedule_time_to);
        mTextViewScheduleTimeToAmPm = contentView.findViewById(R.id.dialog_datepicker_schedule_time_to_ampm);
        mButtonTimepicker = contentView.findViewById(R.id.dialog_datepicker_schedule_timepicker);
        mButtonTimepicker.setOnClickListener(this);

        if (!mShowTimeSelection) {
            timeLayout.setVisibility(View.GONE);
        } else {
            BaseItem item = mMoveItems[0];

            // Both calendars use the first item's time zone, so the hours and minutes shown are in
            // that zone.
            mCalendarStart = Calendar.getInstance(TimeZone.getTimeZone(item.getTimeZone()));
            mCalendarEnd = Calendar.getInstance(TimeZone.getTimeZone(item.getTimeZone()));
            // The multi-day original begin is used, so a multi-day item shows its real start, not
            // the start of one of its day parts.
            mCalendarStart.setTimeInMillis(item.getMultiDayOriginalBegin());

            if (mIs24HourMode) {
                mTextViewScheduleTimeFromAmPm.setVisibility(View.GONE);
            } else {
                mTextViewScheduleTimeFromAmPm.setVisibility(View.VISIBLE);
                mTextViewScheduleTimeFromAmPm.setTextColor(mTextColorPrimary);
            }

            mTextViewScheduleTimeFrom.setTextColor(mTextColorPrimary);
            mTextViewScheduleTimeFrom.setClickable(false);
            mTextViewScheduleTimeFrom.setOnClickListener(this);

            mCalendarEnd.setTimeInMillis(item.getEnd());

            if (mIs24HourMode) {
                mTextViewScheduleTimeToAmPm.setVisibility(View.GONE);
            } else {
                mTextViewScheduleTimeToAmPm.setVisibility(View.VISIBLE);
                mTextViewScheduleTimeToAmPm.setTextColor(mTextColorSecondary);
            }

            // Tasks carry only a start time, so the "to" row is hidden for them.
            if (item instanceof Task) {
                timeToLayout.setVisibility(View.GONE);
            }

            // Start has focus first: its field is not clickable while the end field is, matching
            // the toggle in onClick.
            mStartTimeSelected = true;

            // Marks the item's start day as active; onPositiveButtonClicked accepts an active day
            // in place of a selected one.
            mMonthViewDatePicker.setJulianActiveDay(SharedDateTimeUtil.getJulianDay(mCalendarStart));

            updateTimes();
        }

        // These run even when the time row is hidden, so the end field is always wired to onClick.
        mTextViewScheduleTimeTo.setTextColor(mTextColorSecondary);
        mTextViewScheduleTimeTo.setClickable(true);
        mTextViewScheduleTimeTo.setOnClickListener(this);

        mCircularTextViewMinus60 = contentView.findViewById(R.id.dialog_datepicker_schedule_time_minus_60);
        mCircularTextViewMinus15 = contentView.findViewById(R.id.dialog_datepicker_schedule_time_minus_15);
        mCircularTextViewMinus5 = contentView.findViewById(R.id.dialog_datepicker_schedule_time_minus_5);

        mCircularTextViewPlus5 = contentView.findViewById(R.id.dialog_datepicker_schedule_time_plus_5);
        mCircularTextViewPlus15 = contentView.findViewById(R.id.dialog_datepicker_schedule_time_plus_15);
        mCircularTextViewPlus60 = contentView.findViewById(R.id.dialog_datepicker_schedule_time_plus_60);

        // Set the "+" and "-" to differentiate plus and minus. Automatically
        // add language specific digit
        mCircularTextViewMinus60.setText("-" + DateView.getLanguageSpecificDigit(60));
        mCircularTextViewMinus15.setText("-" + DateView.getLanguageSpecificDigit(15));
        mCircularTextViewMinus5.setText("-" + DateView.getLanguageSpecificDigit(5));
        mCircularTextViewPlus5.setText("+" + DateView.getLanguageSpecificDigit(5));
        mCircularTextViewPlus15.setText("+" + DateView.getLanguageSpecificDigit(15));
        mCircularTextViewPlus60.setText("+" + DateView.getLanguageSpecificDigit(60));

        mCircularTextViewMinus60.setOnClickListener(this);
        mCircularTextViewMinus15.setOnClickListener(this);
        mCircularTextViewMinus5.setOnClickListener(this);

        mCircularTextViewPlus5.setOnClickListener(this);
        mCircularTextViewPlus15.setOnClickListener(this);
        mCircularTextViewPlus60.setOnClickListener(this);

        // Pulses the start field after 500 ms to show it has focus.
        animateViewClick(mTextViewScheduleTimeFrom, 500);

        // Starts at today and moves to the first item's begin when it has one; Long.MAX_VALUE
        // marks an item with no date.
        Calendar calendar = Calendar.getInstance();

        if (mMoveItems.length > 0) {
            long beginMillis = mMoveItems[0].getBegin();
            if (beginMillis != Long.MAX_VALUE) {
                calendar.setTimeInMillis(beginMillis);
            }

            // Load the attendees of the events to be copied
            if (mCopy || mCopyMulti) {
                ContentResolver contentResolver = mActivity.getContentResolver();
                for (BaseItem item : mMoveItems) {
                    // Attendees are loaded once per event, so the multi-day duplicate parts of the
                    // same event are skipped.
                    if (item instanceof Event && !item.isMultiDayDuplicate()) {
                        Event event = (Event) item;
                        event.getAttendees(contentResolver);
                        EventUtil.removeUnnecessaryExchangeAttendee(item);
                    }
                }
            }

            // Multi-copy and single-day modes hand the items to different MonthView setters.
            if (mCopyMulti) {
                mMonthViewDatePicker.setMoveEventsMultiCopy(mMoveItems, true);
            } else {
                mMonthViewDatePicker.setMoveEvents(mMoveItems, mCopy);
            }

            // The one-day option is hidden when every item, subtasks aside, already starts on
            // mLowestDay (e.g. all on day 2460000), because collapsing them changes nothing; it is
            // always hidden in multi-copy.
            boolean mMoveToOneDayPreSelected = true;
            for (BaseItem mMoveItem : mMoveItems) {
                // subtasks are not taken into account
                if (mMoveItem.getMultiDayOriginalStartDay() != mLowestDay && !(mMoveItem instanceof Task && !TextUtils.isEmpty(((Task) mMoveItem).getParentTaskId()))) {
                    mMoveToOneDayPreSelected = false;
                    break;
                }
            }

            if (mMoveToOneDayPreSelected || mCopyMulti) {
                oneDayLayout.setVisibility(View.GONE);
            }
        }

        // The multi-day selection listener is passed only in multi-copy, so
        // onMultiSingleDaysSelected is wired up only in that mode.
        mMonthViewDatePicker.init(
                calendar.getTimeInMillis(),
                6,
                this,
                this,
                null,
                this,
                null,
                mCopyMulti ? this : null);

        mTitle = SharedDateTimeUtil.formatMonthYear(mActivity, calendar);

        return contentView;
    }

    /**
     * The listener is registered before the first load so its results reach onLoadComplete;
     * onPause removes it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        mEventLoader.addLoadCompleteListener(this);

        mMonthViewDatePicker.initialLoad();
    }

    @Override
    public void onPause() {
        super.onPause();

        mEventLoader.removeLoadCompleteListener(this);
    }

    /**
     * Re-attaches the matching MainActivity callback; other activities or unknown tags leave the
     * listener as it is.
     */
    @Override
    protected void handleListenersOrientationChange(String tag) {
        switch (tag) {
            case TAG_DIALOG_FRAGMENT_LISTENER_MOVE_EVENTS_TO:
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener(((MainActivity) mActivity)::moveEvents);
                }
                break;
            case TAG_DIALOG_FRAGMENT_LISTENER_COPY_EVENTS:
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener(((MainActivity) mActivity)::copyEvents);
                }
                break;
            case TAG_DIALOG_FRAGMENT_LISTENER_COPY_EVENTS_TO_MULTIPLE_DAYS:
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener(((MainActivity) mActivity)::copyEventsMultiple);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the item clones and the four flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(EXTRA_KEY_ITEM_LIST, mMoveItems != null ? new ArrayList<>(Arrays.asList(mMoveItems)) : null);
        outState.putBoolean(EXTRA_KEY_COPY, mCopy);
        outState.putBoolean(EXTRA_KEY_COPY_MULTI, mCopyMulti);
        outState.putBoolean(EXTRA_KEY_DONT_MOVE_CHECKED_SUBTASKS, mDontMoveCheckedSubtasks);
        outState.putBoolean(EXTRA_KEY_SHOW_TIME_SELECTION, mShowTimeSelection);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected int getActionIconDrawable() {
        return 0;
    }

    @Override
    public void onActionIconClicked() {
        refreshActionIcon();
    }

    @Override
    protected String getActionIconToolTip() {
        return null;
    }

    /**
     * The second title-bar icon jumps the month view to today; see onActionIcon2Clicked.
     */
    @Override
    protected int getActionIcon2Drawable() {
        return R.drawable.ic_event_24dp;
    }

    @Override
    protected String getActionIcon2ToolTip() {
        return mActivity.getString(R.string.today);
    }

    @Override
    public int getTitleBarBackgroundColor() {
        return 0;
    }

    @Override
    public void onActionIcon2Clicked() {
        mMonthViewDatePicker.scrollToDate(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Tapping a time field gives it focus: it turns primary and non-clickable while the other
     * field turns secondary and clickable, so tapping the focused field again does nothing. The
     * picker button opens a picker with the focused time, and the round buttons shift it by their
     * minute value.
     */
    @Override
    public void onClick(View v) {
        if (v == mTextViewScheduleTimeFrom) {
            animateViewClick(mTextViewScheduleTimeFrom, 0);

            mTextViewScheduleTimeFrom.setTextColor(mTextColorPrimary);
            mTextViewScheduleTimeFrom.setClickable(false);
            mTextViewScheduleTimeTo.setTextColor(mTextColorSecondary);
            mTextViewScheduleTimeTo.setClickable(true);

            if (!mIs24HourMode) {
                mTextViewScheduleTimeFromAmPm.setTextColor(mTextColorPrimary);
                mTextViewScheduleTimeToAmPm.setTextColor(mTextColorSecondary);
            }

            mStartTimeSelected = true;
        } else if (v == mTextViewScheduleTimeTo) {
            animateViewClick(mTextViewScheduleTimeTo, 0);

            mTextViewScheduleTimeFrom.setTextColor(mTextColorSecondary);
            mTextViewScheduleTimeFrom.setClickable(true);
            mTextViewScheduleTimeTo.setTextColor(mTextColorPrimary);
            mTextViewScheduleTimeTo.setClickable(false);

            if (!mIs24HourMode) {
                mTextViewScheduleTimeFromAmPm.setTextColor(mTextColorSecondary);
                mTextViewScheduleTimeToAmPm.setTextColor(mTextColorPrimary);
            }

            mStartTimeSelected = false;
        } else if (v == mButtonTimepicker) {
            // Reads the hour and minute of whichever time has focus, so the picker opens on that
            // value; the result arrives in updateCalendarTimes.
            int hour = (mStartTimeSelected ? mCalendarStart : mCalendarEnd).get(Calendar.HOUR_OF_DAY);
            int minutes = (mStartTimeSelected ? mCalendarStart : mCalendarEnd).get(Calendar.MINUTE);

            TimePickerDialogFragment.showDialog(
                    mActivity,
                    this,
                    "TAG:dialog.fragment.move.to",
                    this::updateCalendarTimes,
                    mActivity.getString(mStartTimeSelected ? R.string.editevent_from : R.string.editevent_to),
                    hour,
                    minutes,
                    false,
                    true
            );
        } else if (v == mCircularTextViewMinus60) {
            animateViewClick(mCircularTextViewMinus60, 0);
            addTimeToEvent(-60);
        } else if (v == mCircularTextViewMinus15) {
            animateViewClick(mCircularTextViewMinus15, 0);
            addTimeToEvent(-15);
        } else if (v == mCircularTextViewMinus5) {
            animateViewClick(mCircularTextViewMinus5, 0);
            addTimeToEvent(-5);
        } else if (v == mCircularTextViewPlus5) {
            animateViewClick(mCircularTextViewPlus5, 0);
            addTimeToEvent(5);
        } else if (v == mCircularTextViewPlus15) {
            animateViewClick(mCircularTextViewPlus15, 0);
            addTimeToEvent(15);
        } else if (v == mCircularTextViewPlus60) {
            animateViewClick(mCircularTextViewPlus60, 0);
            addTimeToEvent(60);
        }
    }

    /**
     * Applies the current selection again in the new mode. Copy mode restores the clones first so
     * mLowestDay and the offsets are measured from the original days again; move mode needs no
     * reset because the offsets come from mMoveItems, which keep their original days.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mSelectedDates != null && mSelectedDates.length > 0) {
            if (mCopy) {
                resetAllMoveEvents();
            }

            onDateSelected(mSelectedDates[0], mMoveItems);
        }
    }

    /**
     * Receives each load. In copy mode the clones are appended to the delivered list, which is the
     * same object as mItems. Multi-copy builds a new mLoadedItems from it plus the per-day clones.
     * Plain move draws the list as delivered. onMultiSingleDaysSelected also calls this directly
     * with mItems to rebuild.
     */
    @Override
    public void onLoadComplete(List<BaseItem> itemList, HashMap<Integer, Integer> eventsPerDay, boolean moveTo1stWeek, String viewType, int startDate, int endDate) {
        mItems = itemList;

        if (mCopy) {
            if (mMoveItems != null && mMoveItems.length > 0) {
                itemList.addAll(Arrays.asList(mMoveItems));
            }

            EventUtil.sortEvents(mItems);
            EventUtil.computePositions(mItems, 0, false, true);

            // Re-applying the selection leaves clones that were already shifted in place:
            // mLowestDay was recomputed from their shifted days, so daysMoved comes out 0.
            if (mSelectedDates != null) {
                onDatesSelected();
            }

            mMonthViewDatePicker.setEvents(mItems);
        } else {
            if (mCopyMulti) {
                mLoadedItems = new ArrayList<>();
                mLoadedItems.addAll(mItems);

                // Per-day clones are merged only while days are selected.
                if (mSelectedDates != null && mMoveItemsToAdditionalDays != null && mMoveItemsToAdditionalDays.length > 0){
                    for (BaseItem[] items : mMoveItemsToAdditionalDays) {
                        mLoadedItems.addAll(Arrays.asList(items));
                    }
                }

                EventUtil.sortEvents(mLoadedItems);
                EventUtil.computePositions(mLoadedItems, 0, false, true);
                mMonthViewDatePicker.setEvents(mLoadedItems);
            } else {
                mMonthViewDatePicker.setEvents(itemList);
            }
        }
    }

    @Override
    public void onMonthChanged(Calendar newSelectedMonth) {
        mTitle = SharedDateTimeUtil.formatMonthYear(mActivity, newSelectedMonth);
        setTitle(mTitle);
    }

    /**
     * Drops mLoadedItems so the next onLoadComplete rebuilds it for the new range.
     */
    @Override
    public void onLoadRequest(int startDay, int startMonth, int endDay, int endMonth) {
        if (mEventLoader != null) {
            mLoadedItems = null;
            mEventLoader.loadEvents(startDay, startMonth, endDay, endMonth, null, false);
        }
    }

    /**
     * Single-day selection drives move and copy; deselecting clears the selection and puts the
     * previewed items back.
     */
    @Override
    public void onSingleDaySelectionChanged(long selectedDate, boolean selected, int override, Rect selectedRect) {
        if (!mCopyMulti) {
            if (selected) {
                mSelectedDates = new long[]{selectedDate};
                onDateSelected(selectedDate, mMoveItems);
            } else {
                mSelectedDates = null;
                resetAllMoveEvents();
            }
        }

        //single day selection is ignored in multi copy mode
    }

    /**
     * The days are Julian day numbers. Each one is turned into midnight millis by stepping a
     * calendar from today: with today at 2460100 and a selected day of 2460103, three days are
     * added. Every call makes fresh clones for every day, so earlier shifts are dropped. The list
     * is rebuilt with the clones before onDatesSelected shifts them, because that method re-sorts
     * mLoadedItems.
     */
    @Override
    public void onMultiSingleDaysSelected(List<Integer> days) {
        if (mCopyMulti) {
            if (days != null && days.size() > 0) {
                int size = days.size();
                mSelectedDates = new long[size];
                mMoveItemsToAdditionalDays = new BaseItem[size][];

                Calendar calendar = SharedDateTimeUtil.setToMidnight(Calendar.getInstance());
                int endDay;

                for (int i = 0; i < size; i++) {
                    endDay = days.get(i);
                    // The calendar carries over between iterations; the difference is taken
                    // against its current Julian day, so each step lands on days.get(i).
                    calendar.add(Calendar.DAY_OF_YEAR, endDay - SharedDateTimeUtil.getJulianDay(calendar));
                    mSelectedDates[i] = calendar.getTimeInMillis();

                    mMoveItemsToAdditionalDays[i] = new BaseItem[mMoveItems.length];
                    for (int index = 0; index < mMoveItems.length; index++) {
                        mMoveItemsToAdditionalDays[i][index] = mMoveItems[index].cloneItem(mActivity, true, true);
                    }
                }

                onLoadComplete(mItems, null, false, null, 0, 0);

                onDatesSelected();
            } else {
                mSelectedDates = null;
                mMoveItemsToAdditionalDays = null;

                resetAllMoveEvents();

                onLoadComplete(mItems, null, false, null, 0, 0);
            }
        }

        //ignore input on regular move/copy mode
    }

    /**
     * Finds the anchor day for moves. Example: items starting on days 10 and 12, plus a subtask on
     * day 8 whose parent is the day-12 task, give 10, because the subtask follows its parent.
     */
    private void computeLowestDay() {
        ArrayList<String> parentIds = new ArrayList<>();
        for (BaseItem moveItem : mMoveItems) {
            if (moveItem instanceof Task) {
                Task task = (Task) moveItem;
                if (task.isHasSubTasks()) {
                    parentIds.add(moveItem.getItemId());
                }
            }
        }

        // Stays at Integer.MAX_VALUE for an empty array; callers check for it before adding
        // offsets.
        mLowestDay = Integer.MAX_VALUE;
        if (mMoveItems != null && mMoveItems.length > 0) {
            for (BaseItem mMoveItem : mMoveItems) {
                if ((mMoveItem instanceof Task) &&
                        (!TextUtils.isEmpty(((Task) mMoveItem).getParentTaskId())) &&
                        parentIds.contains(((Task) mMoveItem).getParentTaskId())) {
                    continue;
                }
                mLowestDay = Math.min(mMoveItem.getMultiDayOriginalStartDay(), mLowestDay);
            }
        }
    }

    /**
     * The AM/PM label is chosen from the 24-hour field: an hour of 12 or more is PM.
     */
    private void updateTimes() {
        mTextViewScheduleTimeFrom.setText(DateTimeUtil.getTimeAsTextWithoutAMPM(mIs24HourMode, mCalendarStart));
        mTextViewScheduleTimeTo.setText(DateTimeUtil.getTimeAsTextWithoutAMPM(mIs24HourMode, mCalendarEnd));

        if (!mIs24HourMode) {
            mTextViewScheduleTimeFromAmPm.setText(mCalendarStart.get(Calendar.HOUR_OF_DAY) >= 12 ? R.string.pm : R.string.am);
            mTextViewScheduleTimeToAmPm.setText(mCalendarEnd.get(Calendar.HOUR_OF_DAY) < 12 ? R.string.am : R.string.pm);
        }
    }

    /**
     * Applies mCalendarStart and mCalendarEnd to the preview: in copy mode to every clone, in move
     * mode to every loaded entry whose id matches the first item (all of its day parts). It then
     * re-sorts and redraws, and does nothing before the first load.
     */
    private void updateDatePickerEvent(boolean moveStart, int move) {
        if (mItems != null) {
            if (mCopy) {
                for (BaseItem mMoveItem : mMoveItems) {
                    updateDatePickerEvent(mMoveItem, moveStart, move);
                }
            } else {
                for (BaseItem mItem : mItems) {
                    if (mItem.getId().equals(mMoveItems[0].getId())) {
                        updateDatePickerEvent(mItem, moveStart, move);
                    }
                }
            }

            EventUtil.sortEvents(mItems);
            EventUtil.computePositions(mItems, 0, false, true);

            mMonthViewDatePicker.invalidate();
        }
    }

    /**
     * Main parts take the new times and move their day when the shift crosses midnight. Example
     * with move = 15: a start of 23:50 becomes 00:05, so startMinutes 5 < 15 and the day advances.
     * With move = -15, 00:05 becomes 23:50, so 1430 ≥ -15 + 1440 and the day goes back. The end
     * day uses the same tests whether or not the start was being moved.
     */
    private void updateDatePickerEvent(BaseItem item, boolean moveStart, int move) {
        if (!item.isMultiDayDuplicate()) {
            item.setBegin(mCalendarStart.getTimeInMillis());
            item.setMultiDayOriginalBegin(mCalendarStart.getTimeInMillis());
            item.setEnd(mCalendarEnd.getTimeInMillis());

            int startMinutes = (mCalendarStart.get(Calendar.HOUR_OF_DAY) * 60) + mCalendarStart.get(Calendar.MINUTE);
            int endMinutes = (mCalendarEnd.get(Calendar.HOUR_OF_DAY) * 60) + mCalendarEnd.get(Calendar.MINUTE);

            item.setStartMinute(startMinutes);
            item.setEndMinute(endMinutes);

            // update event move indicator day if it now jumps another day
            if (moveStart && startMinutes < move) { // next day
                item.setStartDay(item.getStartDay() + 1);
                item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + 1);

                mMonthViewDatePicker.setJulianActiveDay(SharedDateTimeUtil.getJulianDay(mCalendarStart));
            } else if (moveStart && startMinutes >= move + (24 * 60)) { // prev day
                item.setStartDay(item.getStartDay() - 1);
                item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() - 1);

                mMonthViewDatePicker.setJulianActiveDay(SharedDateTimeUtil.getJulianDay(mCalendarStart));
            }

            if (endMinutes < move) { // next day
                item.setEndDay(item.getEndDay() + 1);
            }

            if (endMinutes >= move + (24 * 60)) { // prev day
                item.setEndDay(item.getEndDay() - 1);
            }

            // Remembered for the duplicate parts handled after this item.
            mDatePickerEventMultiDayOriginalStartDay = item.getMultiDayOriginalStartDay();
        } else {
            // Duplicate parts follow the main part's start and take their end day from
            // mCalendarEnd.
            item.setMultiDayOriginalBegin(mCalendarStart.getTimeInMillis());
            item.setMultiDayOriginalStartDay(mDatePickerEventMultiDayOriginalStartDay);
            item.setEnd(mCalendarEnd.getTimeInMillis());
            item.setEndMinute((mCalendarEnd.get(Calendar.HOUR_OF_DAY) * 60) + mCalendarEnd.get(Calendar.MINUTE));
            item.setEndDay(SharedDateTimeUtil.getJulianDay(mCalendarEnd));

            // A duplicate part keeps its start day only when the original start is exactly the day
            // before it and the end is not before it; otherwise its start day is set to
            // Integer.MAX_VALUE.
            if (item.getMultiDayOriginalStartDay() >= item.getStartDay() ||
                    item.getMultiDayOriginalStartDay() < item.getStartDay() - 1 ||
                    item.getEndDay() < item.getStartDay()) {
                item.setStartDay(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * In multi-copy, each selected day shifts its own row of clones, then the combined list is
     * sorted and redrawn once. Otherwise only the first date is applied.
     */
    private void onDatesSelected() {
        if (mSelectedDates != null && mSelectedDates.length > 0) {
            if (mCopyMulti) {
                for (int i = 0; i < mSelectedDates.length; i++) {
                    onDateSelected(mSelectedDates[i], mMoveItemsToAdditionalDays[i]);
                }

                EventUtil.sortEvents(mLoadedItems);
                EventUtil.computePositions(mLoadedItems, 0, false, true);
                mMonthViewDatePicker.invalidate();

                return;
            }

            onDateSelected(mSelectedDates[0], mMoveItems);
        }

        EventUtil.sortEvents(mLoadedItems);
        EventUtil.computePositions(mLoadedItems, 0, false, true);
        mMonthViewDatePicker.invalidate();
    }

    /**
     * Shifts items by whole days to the selected date. The target for each item is the selected
     * midnight plus the item's offset from mLowestDay, unless the one-day box is checked. Example:
     * items on days 100 and 102 with day 200 picked go to 200 and 202; with the box checked both
     * go to 200. Move mode shifts the loaded originals, and copy modes shift the given clones.
     */
    private void onDateSelected(long selectedDate, BaseItem[] moveItems) {
        int daysMoved;
        Calendar calendar = Calendar.getInstance();
        TimeZone baseTimeZone = calendar.getTimeZone();

        if (!mCopy && !mCopyMulti) {
            //loop through all moveItems and move them to the selected day
            for (BaseItem moveItem : moveItems) {
                // Items without a start date are not moved in the preview.
                if (moveItem.getDtstart() == Long.MAX_VALUE) {
                    continue;
                }

                // Done subtasks of a parent that is also being moved stay where they are.
                if (mDontMoveCheckedSubtasks && (moveItem instanceof Task)) {
                    Task task = (Task) moveItem;
                    if (!TextUtils.isEmpty(task.getParentTaskId())) {
                        if (task.isStatus() && mParentTasksIds.contains(task.getParentTaskId())) {
                            continue;
                        }
                    }
                }

                // Every loaded entry with this id is shifted, which covers all day parts of a
                // multi-day item.
                for (BaseItem mItem : mItems) {
                    if (mItem.getId().equals(moveItem.getId())) {
                        calendar.setTimeZone(baseTimeZone);
                        calendar.setTimeInMillis(selectedDate);
                        SharedDateTimeUtil.setToMidnight(calendar);

                        int newStartDay = mLowestDay;

                        // The offset uses the clone's unchanged original start day, so it does not
                        // drift after earlier moves.
                        if (!mMoveToOneDayCheckbox.isChecked() && mLowestDay != Integer.MAX_VALUE) {
                            calendar.add(Calendar.DAY_OF_YEAR, moveItem.getMultiDayOriginalStartDay() - newStartDay);
                        }

                        // Measured from the loaded entry's current day, so choosing another day
                        // moves it only by the difference.
                        daysMoved = SharedDateTimeUtil.getJulianDay(calendar) - mItem.getMultiDayOriginalStartDay();

                        // All-day items are shifted in UTC, where their stored times live, so
                        // adding days keeps them on midnight.
                        if (moveItem.isAllDay()) {
                            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }

                        //handle start day
                        calendar.setTimeInMillis(mItem.getBegin());
                        calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                        mItem.setBegin(calendar.getTimeInMillis());
                        mItem.setStartDay(mItem.getStartDay() + daysMoved);

                        //handle multi day original start day
                        calendar.setTimeInMillis(mItem.getMultiDayOriginalBegin());
                        calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                        mItem.setMultiDayOriginalBegin(calendar.getTimeInMillis());
                        mItem.setMultiDayOriginalStartDay(mItem.getMultiDayOriginalStartDay() + daysMoved);

                        //handle end day
                        calendar.setTimeInMillis(mItem.getEnd());
                        calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                        mItem.setEnd(calendar.getTimeInMillis());
                        mItem.setEndDay(mItem.getEndDay() + daysMoved);

                        // The time row follows the main part of a top-level item.
                        if (mShowTimeSelection && !mItem.isMultiDayDuplicate() && !isSubTaskOfIncludedParent(mItem)) {
                            mCalendarStart.setTimeInMillis(mItem.getMultiDayOriginalBegin());
                            mCalendarEnd.setTimeInMillis(mItem.getEnd());
                        }
                    }
                }
            }
        } else {
            //loop through all moveItems and move them to the selected day
            for (BaseItem moveItem : moveItems) {
                calendar.setTimeZone(baseTimeZone);
                calendar.setTimeInMillis(selectedDate);
                SharedDateTimeUtil.setToMidnight(calendar);

                int newStartDay = mLowestDay;

                if (!mMoveToOneDayCheckbox.isChecked() && mLowestDay != Integer.MAX_VALUE) {
                    calendar.add(Calendar.DAY_OF_YEAR, moveItem.getMultiDayOriginalStartDay() - newStartDay);
                }

                // Measured from the clone's current day; onDateSelected changes clones in place.
                daysMoved = SharedDateTimeUtil.getJulianDay(calendar) - moveItem.getMultiDayOriginalStartDay();

                if (moveItem.isAllDay()) {
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                //handle start day
                calendar.setTimeInMillis(moveItem.getBegin());
                calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                moveItem.setBegin(calendar.getTimeInMillis());
                moveItem.setStartDay(moveItem.getStartDay() + daysMoved);

                //handle multi day original start day
                calendar.setTimeInMillis(moveItem.getMultiDayOriginalBegin());
                calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                moveItem.setMultiDayOriginalBegin(calendar.getTimeInMillis());
                moveItem.setMultiDayOriginalStartDay(moveItem.getMultiDayOriginalStartDay() + daysMoved);

                //handle end day
                calendar.setTimeInMillis(moveItem.getEnd());
                calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                moveItem.setEnd(calendar.getTimeInMillis());
                moveItem.setEndDay(moveItem.getEndDay() + daysMoved);

                if (mShowTimeSelection && !moveItem.isMultiDayDuplicate() && !isSubTaskOfIncludedParent(moveItem)) {
                    mCalendarStart.setTimeInMillis(moveItem.getMultiDayOriginalBegin());
                    mCalendarEnd.setTimeInMillis(moveItem.getEnd());
                }
            }

            // Recomputed so that mLowestDay follows the shifted clones and later selections
            // measure offsets from there.
            computeLowestDay();
        }

        // In multi-copy, onDatesSelected sorts and redraws once after all days.
        if (!mCopyMulti) {
            EventUtil.sortEvents(mItems);
            EventUtil.computePositions(mItems, 0, false, true);
            mMonthViewDatePicker.invalidate();
        }
    }

    /**
     * True only for a task whose parent id is in mParentTasksIds; false for events and for tasks
     * without a parent.
     */
    private boolean isSubTaskOfIncludedParent(BaseItem item) {
        boolean subTaskOfIncludedParent = false;
        if (item instanceof Task) {
            Task task = (Task) item;
            if (task.getParentTaskId() != null) {
                subTaskOfIncludedParent = mParentTasksIds.contains(task.getParentTaskId());
            }
        }

        return subTaskOfIncludedParent;
    }

    /**
     * Reset all events that are visible and move them back to their original position.
     */
    private void resetAllMoveEvents() {
        if (mItems == null) {
            return;
        }

        if (mCopyMulti) {
            return;
        }

        // Copy mode: the untouched original is found in mItems by id, by the same multi-day part
        // number and by not being flagged as a copy, and the clone takes back its days, times and
        // minutes. mLowestDay is then recomputed.
        if (mCopy) {
            for (BaseItem moveItem : mMoveItems) {
                BaseItem originalItem = null;

                for (BaseItem item : mItems) {
                    if (item.getId().equals(moveItem.getId()) && item.getDayOfMultiDayEvent() == moveItem.getDayOfMultiDayEvent() && !item.isEventCopy()) {
                        originalItem = item;
                        break;
                    }
                }

                if (originalItem != null) {
                    moveItem.setBegin(originalItem.getBegin());
                    moveItem.setStartDay(originalItem.getStartDay());
                    moveItem.setMultiDayOriginalBegin(originalItem.getMultiDayOriginalBegin());
                    moveItem.setMultiDayOriginalStartDay(originalItem.getMultiDayOriginalStartDay());
                    moveItem.setEnd(originalItem.getEnd());
                    moveItem.setEndDay(originalItem.getEndDay());
                    moveItem.setStartMinute(originalItem.getStartMinute());
                    moveItem.setEndMinute(originalItem.getEndMinute());

                    if (mShowTimeSelection && !originalItem.isMultiDayDuplicate() && !isSubTaskOfIncludedParent(originalItem)) {
                        mCalendarStart.setTimeInMillis(originalItem.getMultiDayOriginalBegin());
                        mCalendarEnd.setTimeInMillis(originalItem.getEnd());

                        updateTimes();
                    }
                }
            }

            computeLowestDay();
        } else {
            // Move mode: the loaded entries are restored from mMoveItems, which still hold the
            // original positions.
            for (BaseItem moveItem : mMoveItems) {
                for (BaseItem item : mItems) {
                    if (item.getId().equals(moveItem.getId())) {
                        // Restore the original values
                        if (item.isMultiDayDuplicate()) {
                            // A duplicate part is rebuilt from the original start: its day is the
                            // original start day plus its part number minus one (part 3 of an item
                            // starting on day 50 lands on 52), starting at minute 0.
                            item.setBegin(moveItem.getMultiDayOriginalBegin());
                            int day = (item.getDayOfMultiDayEvent() + moveItem.getMultiDayOriginalStartDay() - 1);
                            item.setStartDay(day);
                            item.setStartMinute(0);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(item.getBegin());
                            calendar.add(Calendar.DAY_OF_MONTH, item.getDayOfMultiDayEvent() - 1);

                            item.setBegin(calendar.getTimeInMillis());
                        } else {
                            item.setBegin(moveItem.getMultiDayOriginalBegin());
                            item.setStartDay(moveItem.getMultiDayOriginalStartDay());
                            item.setStartMinute(moveItem.getMultiDayOriginalStartMinute());
                        }

                        item.setMultiDayOriginalBegin(moveItem.getMultiDayOriginalBegin());
                        item.setMultiDayOriginalStartDay(moveItem.getMultiDayOriginalStartDay());
                        item.setEnd(moveItem.getEnd());
                        item.setEndDay(moveItem.getEndDay());
                        item.setEndMinute(moveItem.getEndMinute());

                        if (mShowTimeSelection && !item.isMultiDayDuplicate() && !isSubTaskOfIncludedParent(item)) {
                            mCalendarStart.setTimeInMillis(item.getMultiDayOriginalBegin());
                            mCalendarEnd.setTimeInMillis(item.getEnd());

                            updateTimes();
                        }
                    }
                }
            }
        }

        // Re-sorted so the next draw uses the restored order.
        EventUtil.sortEvents(mItems);
        EventUtil.computePositions(mItems, 0, false, true);
    }

    /**
     * Applies the picker result to the focused time. Changing the start moves the end by the same
     * amount to keep the length: 9:00–10:00 with the start set to 9:30 becomes 9:30–10:30.
     * Changing the end clamps it so it never falls before the start. The preview is then updated
     * with moveStart false, so only the end-day checks apply.
     */
    public void updateCalendarTimes(Bundle extras, boolean isCancelled) {
        if (!isCancelled) {
            int hour = -1;
            int minute = -1;

            if (extras != null) {
                // Keys the time picker uses for its result; hour and minute stay -1 when no extras
                // arrive.
                hour = extras.getInt("extra.content.time.picker.hours");
                minute = extras.getInt("extra.content.time.picker.minutes");
            }

            long deltaTime = 0;

            if (mStartTimeSelected) {
                long oldStartTime = mCalendarStart.getTimeInMillis();
                mCalendarStart.set(Calendar.HOUR_OF_DAY, hour);
                mCalendarStart.set(Calendar.MINUTE, minute);
                deltaTime = mCalendarStart.getTimeInMillis() - oldStartTime;
                mCalendarEnd.setTimeInMillis(mCalendarEnd.getTimeInMillis() + deltaTime);
            } else {
                mCalendarEnd.set(Calendar.HOUR_OF_DAY, hour);
                mCalendarEnd.set(Calendar.MINUTE, minute);

                if (mCalendarStart.getTimeInMillis() > mCalendarEnd.getTimeInMillis()) {
                    mCalendarEnd.setTimeInMillis(mCalendarStart.getTimeInMillis());
                }
            }

            updateDatePickerEvent(false, (int) deltaTime / 1000 / 60);
            updateTimes();
        }
    }

    /**
     * Shrinks to 90% over 100 ms, grows to 110% over 150 ms, then settles at full size over 50 ms;
     * the delay applies only to the first step.
     */
    private void animateViewClick(final View view, long delay) {
        view.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(100)
                .setStartDelay(delay)
                .withEndAction(() -> view.animate()
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(150)
                        .setStartDelay(0)
                        .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(50).setStartDelay(0)));
    }

    /**
     * With start focused, both ends move so the length is kept; with end focused, only the end
     * moves and is clamped to the start. When no day is active yet, the new start day becomes
     * active, which lets the positive button accept a time-only change.
     */
    private void addTimeToEvent(int minutes) {
        if (mStartTimeSelected) {
            mCalendarStart.add(Calendar.MINUTE, minutes);
            mCalendarEnd.add(Calendar.MINUTE, minutes);
        } else {
            mCalendarEnd.add(Calendar.MINUTE, minutes);

            if (mCalendarStart.getTimeInMillis() > mCalendarEnd.getTimeInMillis()) {
                mCalendarEnd.setTimeInMillis(mCalendarStart.getTimeInMillis());
            }
        }

        updateDatePickerEvent(mStartTimeSelected, minutes);
        updateTimes();

        if (mMonthViewDatePicker.getJulianActiveDay() == -1) {
            mMonthViewDatePicker.setJulianActiveDay(SharedDateTimeUtil.getJulianDay(mCalendarStart));
        }
    }

    /**
     * Collects the operations for every item to save and runs them as one batch. Multi-copy walks
     * each day's clones with that day's date and row index; the other modes walk mMoveItems with
     * the first selected date. Duplicate parts are skipped because the main part carries the whole
     * item, and the collection of the first recurring event is remembered for the EMUI step.
     */
    public void finish() {
        Calendar calendar = Calendar.getInstance();
        TimeZone baseTimeZone = calendar.getTimeZone();
        List<CalendarOperation> calendarOperationList = new ArrayList<>();
        int count = 0;
        String modifiedRecurringEventCollectionId = null;

        if (mCopyMulti) {
            for (int i = 0; i < mMoveItemsToAdditionalDays.length; i++) {
                for (BaseItem moveItem : mMoveItemsToAdditionalDays[i]) {
                    if (!moveItem.isMultiDayDuplicate()) {
                        count += finishItem(moveItem, calendar, baseTimeZone, mSelectedDates[i], calendarOperationList, i);

                        if (modifiedRecurringEventCollectionId == null) {
                            if (moveItem instanceof Event) {
                                if (!TextUtils.isEmpty(moveItem.getRrule())) {
                                    modifiedRecurringEventCollectionId = moveItem.getCollectionId();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // -1 tells finishItem to leave the calendar's current time instead of setting a
            // selected date.
            long selectedDate = mSelectedDates != null && mSelectedDates.length > 0 ? mSelectedDates[0] : -1;
            for (BaseItem moveItem : mMoveItems) {
                if (!mCopy && mDontMoveCheckedSubtasks && (moveItem instanceof Task)) {
                    Task task = (Task) moveItem;
                    if (!TextUtils.isEmpty(task.getParentTaskId())) {
                        if (task.isStatus() && mParentTasksIds.contains(task.getParentTaskId())) {
                            continue;
                        }
                    }
                }

                if (!moveItem.isMultiDayDuplicate()) {
                    count += finishItem(moveItem, calendar, baseTimeZone, selectedDate, calendarOperationList, -1);

                    if (modifiedRecurringEventCollectionId == null) {
                        if (moveItem instanceof Event) {
                            if (!TextUtils.isEmpty(moveItem.getRrule())) {
                                modifiedRecurringEventCollectionId = moveItem.getCollectionId();
                            }
                        }
                    }
                }
            }
        }

        // Count is raised to at least 1, so the plural has a positive number even when only
        // subtasks, which are not counted, were saved.
        if (calendarOperationList.size() > 0) {
            if (count == 0) {
                count = 1;
            }
            new MassiveCalendarOperations(mActivity).startOperation(calendarOperationList);

            Toast.makeText(mActivity, mCopy ? getResources().getQuantityString(R.plurals.events_copied, count, count) :
                            mCopyMulti ? getResources().getQuantityString(R.plurals.events_multi_copied, count, count) :
                                    getResources().getQuantityString(R.plurals.events_moved, count, count)
                    , Toast.LENGTH_SHORT).show();

            // Recurring event changes get an extra step on devices with an EMUI ROM.
            if (modifiedRecurringEventCollectionId != null && EventUtil.deviceHasEmuiRom()) {
                EventUtil.executeWorkaroundForEmuiRoms(mActivity, modifiedRecurringEventCollectionId);
            }

            // move existing reminders for moved tasks
            for (BaseItem baseItem : mMoveItems) {
                if (baseItem instanceof Task) {
                    // Each task's reminders are saved again with the task's item id, and task
                    // reminders lose any snooze.
                    for (BaseReminder reminder : baseItem.getReminders(mActivity.getContentResolver())) {
                        reminder.setItemId(baseItem.getItemId());
                        if (reminder instanceof TaskReminder) {
                            ((TaskReminder) reminder).setSnoozedMinutes(0);
                        }
                        reminder.save(mActivity);
                    }
                }
            }
        }
    }

    /**
     * Prepares one non-duplicate item for saving and appends its operations, plus copied task
     * reminders, to the list. It returns 1 for a top-level item and 0 otherwise. index is the row
     * in mMoveItemsToAdditionalDays, or -1 when the item comes from mMoveItems.
     */
    private int finishItem(BaseItem moveItem, Calendar calendar, TimeZone baseTimeZone, long selectedDate, List<CalendarOperation> calendarOperationList, int index) {
        int daysMoved;
        int count = 0;

        if (moveItem instanceof Event) {
            ((Event) moveItem).setEventCancelled(false);
        }

        if (!moveItem.isMultiDayDuplicate()) {
            calendar.setTimeZone(baseTimeZone);
            if (selectedDate != -1) {
                calendar.setTimeInMillis(selectedDate);
            }
            SharedDateTimeUtil.setToMidnight(calendar);

            if (moveItem instanceof Task && moveItem.getDtstart() == Long.MAX_VALUE) {
                Task task = (Task) moveItem;
                // An undated subtask whose parent is in the set stays undated.
                if (task.getParentTaskId() == null || !mParentTasksIds.contains(task.getParentTaskId())) {
                    // Task without date: place it on the selected day, lasting one day from midnight (UTC)
                    Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    startCalendar.set(Calendar.MILLISECOND, 0);
                    moveItem.setDtstart(startCalendar.getTimeInMillis());
                    moveItem.setMultiDayOriginalBegin(moveItem.getDtstart());
                    moveItem.setBegin(moveItem.getDtstart());
                    startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    moveItem.setDtend(startCalendar.getTimeInMillis());
                    moveItem.setEnd(moveItem.getDtend());

                    //Set the duration in seconds
                    moveItem.setDuration("P" + (moveItem.getEnd() - moveItem.getBegin()) / 1000L + "S");
                }
            } else {
                // Finds the same target day as the preview in onDateSelected.
                int newStartDay = mLowestDay;

                if (!mMoveToOneDayCheckbox.isChecked() && mLowestDay != Integer.MAX_VALUE) {
                    calendar.add(Calendar.DAY_OF_YEAR, moveItem.getMultiDayOriginalStartDay() - newStartDay);
                }

                // Copies were already shifted in the preview, so they move 0 days here. Move mode
                // shifts the clone, which still holds its original day, by the full distance.
                if (!mCopy && !mCopyMulti) {
                    daysMoved = SharedDateTimeUtil.getJulianDay(calendar) - moveItem.getMultiDayOriginalStartDay();
                } else {
                    daysMoved = 0;
                }

                if (moveItem.isAllDay()) {
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                //handle start day
                if (!mShowTimeSelection) {
                    calendar.setTimeInMillis(moveItem.getMultiDayOriginalBegin());
                    calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                    moveItem.setStartDay(moveItem.getStartDay() + daysMoved);
                    moveItem.setMultiDayOriginalStartDay(moveItem.getMultiDayOriginalStartDay() + daysMoved);
                } else {
                    calendar.setTimeInMillis(mCalendarStart.getTimeInMillis());
                    moveItem.setStartDay(SharedDateTimeUtil.getJulianDay(calendar));
                    moveItem.setMultiDayOriginalStartDay(moveItem.getStartDay());
                }

                moveItem.setDtstart(calendar.getTimeInMillis());
                moveItem.setMultiDayOriginalBegin(moveItem.getDtstart());

                // Tasks also take the new begin; event begins are not changed here.
                if (moveItem instanceof Task) {
                    moveItem.setBegin(moveItem.getDtstart());
                }

                //handle end day
                if (!mShowTimeSelection) {
                    calendar.setTimeInMillis(moveItem.getEnd());
                    calendar.add(Calendar.DAY_OF_YEAR, daysMoved);
                    moveItem.setEndDay(moveItem.getEndDay() + daysMoved);
                } else {
                    calendar.setTimeInMillis(mCalendarEnd.getTimeInMillis());
                    moveItem.setEndDay(SharedDateTimeUtil.getJulianDay(calendar));
                }

                moveItem.setDtend(calendar.getTimeInMillis());
                moveItem.setEnd(moveItem.getDtend());

                //Set the duration in seconds
                moveItem.setDuration("P" + (moveItem.getEnd() - moveItem.getBegin()) / 1000L + "S");
            }

            // A copied parent task gets a new random id. The subtasks in the same batch (this
            // day's row, or mMoveItems) whose parent id is the original parent's id are pointed at
            // the new one.
            String newParentId = null;
            if (moveItem instanceof Task) {
                if ((mCopy || mCopyMulti)) {
                    Task task = (Task) moveItem;
                    if (task.isHasSubTasks()) {
                        newParentId = UUID.randomUUID().toString();
                        // Added to the set so that rewired subtasks still count as having an
                        // included parent, including in the undated-task check above.
                        mParentTasksIds.add(newParentId);

                        for (Task subTask : task.getSubTasks()) {
                            if (index > -1) {
                                for (BaseItem mMoveItem : mMoveItemsToAdditionalDays[index]) {
                                    if (mMoveItem instanceof Task) {
                                        if (mMoveItem.getId() != null) {
                                            Task mTask = (Task) mMoveItem;
                                            if (mTask.getParentTaskId() != null &&
                                                    mMoveItem.getId().equals(subTask.getId()) &&
                                                    mTask.getParentTaskId().equals(moveItem.getId())) {
                                                mTask.setParentTaskId(newParentId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                for (BaseItem mMoveItem : mMoveItems) {
                                    if (mMoveItem instanceof Task) {
                                        if (mMoveItem.getId() != null) {
                                            Task mTask = (Task) mMoveItem;
                                            if (mTask.getParentTaskId() != null &&
                                                    mMoveItem.getId().equals(subTask.getId()) &&
                                                    mTask.getParentTaskId().equals(moveItem.getId())) {
                                                mTask.setParentTaskId(newParentId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A copy keeps no id, item id or recurrence rule, and copied tasks are unchecked.
            if (mCopy || mCopyMulti) {
                moveItem.setId(null);
                moveItem.setItemId(null);
                moveItem.setRrule(null);

                if (moveItem instanceof Task) {
                    ((Task) moveItem).setStatus(false);

                    // A copied task with reminders also gets a new id when it has no subtasks; the
                    // same id is passed to the save operation and written into each of its
                    // reminders below.
                    if (moveItem.getReminders() != null && newParentId == null) {
                        newParentId = UUID.randomUUID().toString();
                    }
                }
            }

            calendarOperationList.add(moveItem.getSaveContentProviderOperations(0, mActivity, newParentId));

            if (mCopy || mCopyMulti) {
                if (moveItem instanceof Task && moveItem.getReminders() != null) {
                    for (BaseReminder reminder : moveItem.getReminders()) {
                        reminder.setReminderId(null);
                        reminder.setItemId(newParentId);

                        calendarOperationList.add(reminder.getSaveContentProviderOperation());
                    }
                }
            }

            // Only events and top-level tasks count toward the toast number.
            if (!(moveItem instanceof Task) || TextUtils.isEmpty(((Task) moveItem).getParentTaskId())) {
                count++;
            }
        }

        return count;
    }

    /**
     * Per-day clones are cleared first; resetAllMoveEvents returns early in multi-copy, and in the
     * other modes it puts the previewed items back.
     */
    @Override
    public void cancel() {
        mMoveItemsToAdditionalDays = null;

        resetAllMoveEvents();

        super.cancel();
    }

    /**
     * Proceeds when a day is selected, or when the time row is shown and a day is active;
     * otherwise it behaves like cancel and keeps the dialog's default handling from running by
     * returning false.
     */
    @Override
    public boolean onPositiveButtonClicked() {
        if ((mSelectedDates != null && mSelectedDates.length > 0) || (mShowTimeSelection && (mMonthViewDatePicker.getJulianActiveDay() != -1))) {
            finish();

            return super.onPositiveButtonClicked();
        } else {
            cancel();
        }

        return false;
    }

    /**
     * Hands the clones back to the listener under this key.
     */
    @Override
    protected Bundle returnValues() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("content_objects_move_to_items",
                mMoveItems != null ? new ArrayList<>(Arrays.asList(mMoveItems)) : null);
        return bundle;
    }

    /**
     * Ctrl+Up/Down changes the month and Ctrl+T jumps to today, each only when its shortcut is
     * enabled in the settings; other keys return false.
     */
    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent keyEvent) {
        if (keyEvent.isCtrlPressed()) {
            //Up/Down
            if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                if (Settings.KeyboardShortcuts.getKeyboardShortcutNextPrevious(mActivity)) {
                    mMonthViewDatePicker.goToNextPreviousMonth(keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_T) {
                if (Settings.KeyboardShortcuts.getKeyboardShortcutToday(mActivity)) {
                    mMonthViewDatePicker.scrollToDate(Calendar.getInstance().getTimeInMillis());
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * The month view's first-week change needs no action in this dialog.
     */
    @Override
    public void onFirstWeekChanged(int firstWeek, boolean animate) {

    }

    /**
     * Scroll starts from the mouse or keyboard need no action here.
     */
    @Override
    public void onMouseOrKeyboardScrollInitiated() {

    }

    @Override
    protected boolean showFullscreenInLandscapeOnPhones() {
        return true;
    }
}
