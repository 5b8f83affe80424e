/*
 * Shows a month grid for picking one date or a date range, and hands the chosen start and end back
 * as milliseconds in a Bundle. The static showDialog overloads first shift the incoming times by
 * time zone offsets, then pass them with the color, flags and hint to the base class. Those values
 * reach the varargs constructor, which fills the two calendars, or onCreate refills them from
 * saved state. getContentView sets up the MonthView with this fragment as its listener, and the
 * selection callbacks and the OK handler keep the calendars current until returnValues reads them.
 * MonthView load requests go to EventLoader2, and its results go back into the month view.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class DatePickerDialogFragment extends DialogContentFragment implements
        MonthView.OnMonthViewChangedListener,
        MonthView.LoadRequestListener,
        MonthView.OnSingleDaySelectionChangedListener,
        MonthView.OnMultiDaysSelectedListener,
        EventLoader2.LoadCompleteListener {

    private int mColor;
    private final Calendar mStartCalendar = Calendar.getInstance();
    private final Calendar mEndCalendar = Calendar.getInstance();
    private boolean mEndDatePressed;
    private String mHint;
    private boolean mOnlySingleDay;

    private int mStartDay;
    private int mEndDay;
    private MonthView mMonthViewDatePicker;
    private EventLoader2 mEventLoader;
    private boolean mShowHandles;

    public static void showDialog(BaseActivity callerActivity, Fragment callerFragment, String tag,
                                  OnDialogFinishedListener finishedListener, long startDate, long endDate,
                                  int color, boolean endDatePressed, boolean allDayEvents, String taskTimeZone, String hint) {
        // Timed events from another zone are moved so that local wall-clock time shows the task
        // zone's wall clock. For example, with local UTC+2 and task UTC-5 the offset is 7 hours,
        // so 15:00 UTC (10:00 in the task zone) becomes 08:00 UTC, which displays as 10:00
        // locally. Both ends move by the offset taken at startDate.
        if (!allDayEvents && taskTimeZone != null) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            if (!taskTimeZone.equals(currentTimeZone.getID())) {
                TimeZone taskTimeZoneObj = TimeZone.getTimeZone(taskTimeZone);

                long offset = currentTimeZone.getOffset(startDate) - taskTimeZoneObj.getOffset(startDate);
                startDate -= offset;
                endDate -= offset;
            }
        } else if (allDayEvents) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            long offset = currentTimeZone.getOffset(startDate);
            startDate -= offset;
            endDate -= currentTimeZone.getOffset(endDate);
        }
        // The six trailing values fill data[0] to data[5] in the constructor, in this order. The
        // last value, false, allows range selection.
        showDialog(DatePickerDialogFragment.class, callerActivity, callerFragment, tag,
                R.string.cancel, R.string.ok, null, null, null, finishedListener,
                startDate, endDate, color, endDatePressed, hint, false);
    }

    /**
     * Go-to variant with start equal to end, no positive button text (0), no hint and single-day
     * mode. Horizontal events get the same all-day shift, and timed events in another zone get the
     * zone shift.
     */
    public static void showDialog(BaseActivity callerActivity, Fragment callerFragment, String tag,
                                  OnDialogFinishedListener finishedListener, long scrollTime,
                                  int color, boolean horizontalEvent, String taskTimeZone) {
        if (horizontalEvent) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            long offset = currentTimeZone.getOffset(scrollTime);
            scrollTime -= offset;
        } else if (taskTimeZone != null) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            if (!taskTimeZone.equals(currentTimeZone.getID())) {
                TimeZone taskTimeZoneObj = TimeZone.getTimeZone(taskTimeZone);

                long offset = currentTimeZone.getOffset(scrollTime) - taskTimeZoneObj.getOffset(scrollTime);
                scrollTime -= offset;
            }
        }
        showDialog(DatePickerDialogFragment.class, callerActivity, callerFragment, tag,
                R.string.cancel, 0, null, null, null, finishedListener,
                scrollTime, scrollTime, color, false, null, true);
    }

    @SuppressWarnings("unused") // called by android
    public DatePickerDialogFragment() {
    }

    @SuppressWarnings("unused") // used via reflection in form of #showDialog;
    public DatePickerDialogFragment(int requestCode,
                                    int resultCode,
                                    Fragment callerFragment,
                                    OnPositiveButtonClickedListener positiveButtonClickedListener,
                                    OnNegativeButtonClickedListener negativeButtonClickedListener,
                                    OnCancelledListener onCancelledListener,
                                    OnDialogFinishedListener onDialogFinishedListener,
                                    Object... data) {
        super(requestCode, resultCode, callerFragment, positiveButtonClickedListener, negativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        // Any other data length leaves the defaults in place, and both calendars keep the time
        // they were created with. The casts throw if a slot holds the wrong type.
        if (data != null && data.length == 6) {
            long startTime = (long) data[0];
            long endTime = (long) data[1];
            mColor = (int) data[2];
            mEndDatePressed = (boolean) data[3];
            mHint = (String) data[4];
            mOnlySingleDay = (boolean) data[5];

            mStartCalendar.setTimeInMillis(startTime);
            mEndCalendar.setTimeInMillis(endTime);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys must match onSaveInstanceState; on restore these values replace whatever the
        // constructor set.
        if (savedInstanceState != null) {
            long startTime = savedInstanceState.getLong("key.extra.time.start");
            long endTime = savedInstanceState.getLong("key.extra.time.end");
            mColor = savedInstanceState.getInt("key.extra.color");
            mEndDatePressed = savedInstanceState.getBoolean("key.extra.end.date.pressed");
            mHint = savedInstanceState.getString("key.extra.hint");
            mOnlySingleDay = savedInstanceState.getBoolean("key.extra.only.single.day");

            mStartCalendar.setTimeInMillis(startTime);
            mEndCalendar.setTimeInMillis(endTime);
        }

        // The Julian days are computed after any restore and are not reassigned in this class, so
        // they always describe the range the dialog opened with. onSingleDaySelectionChanged
        // relies on that.
        mStartDay = SharedDateTimeUtil.getJulianDay(mStartCalendar);
        mEndDay = SharedDateTimeUtil.getJulianDay(mEndCalendar);

        mEventLoader = EventLoader2.getInstance(mActivity.getApplicationContext());
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_date_picker);
        mMonthViewDatePicker = view.findViewById(R.id.dialog_datepicker);

        MonthView.addWeekdaysToHeaderLayout(mActivity, LayoutInflater.from(mActivity),
                view.findViewById(R.id.month_header_weekdays), true);

        TextView hint = view.findViewById(R.id.dialog_datepicker_hint);
        if (!TextUtils.isEmpty(mHint)) {
            hint.setText(mHint);
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
        }

        // Six rows fit any month. A 31-day month starting in the last weekday column needs 1 row
        // plus 5 more for the remaining 30 days.
        int monthWeeks = 6;

        // a single-day picker registers no multi-day selection listener
        if (!mOnlySingleDay) {
            mMonthViewDatePicker.init(mStartCalendar.getTimeInMillis(), monthWeeks,
                    this, this, this, this, null, null);
        } else {
            mMonthViewDatePicker.init(mStartCalendar.getTimeInMillis(), monthWeeks,
                    this, this, null, this, null, null);
        }

        // Handles show when the opening range spans days or the end date was pressed. For example,
        // days 10 to 12 show handles, while 10 to 10 with no end press shows none, so a single tap
        // closes the dialog.
        mShowHandles = mStartDay != mEndDay || mEndDatePressed;
        mMonthViewDatePicker.initDatePicker(mStartDay, mEndDay, mColor, mShowHandles, mEndDatePressed);


        return view;
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        switch (tag) {
            case "TAG:date.picker.dialog.fragment.edit.date.from.to":
                if (mActivity instanceof EditActivity) {
                    setDialogFinishedListener(((EditActivity) mActivity)::setStartAndEndTime);
                }
                break;
            case "TAG:date.picker.dialog.fragment.main.mark.date.range":
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener((bundle, wasCancelled) -> ((MainActivity) mActivity).markDateRangeWithNewStartEnd(bundle));
                }
                break;
            case "TAG:date.picker.dialog.fragment.main.go.to":
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener((bundle, wasCancelled) -> ((MainActivity) mActivity).setStartShownTime(bundle));
                }
                break;
            case "TAG:date.picker.dialog.fragment.recurrence.date":
                if (mCallerFragment instanceof RecurrencePickerDialogFragment) {
                    setDialogFinishedListener((bundle, wasCancelled) -> ((RecurrencePickerDialogFragment) mCallerFragment).setEndDate(bundle));
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are read back in onCreate; the base state is saved last.
        savedInstanceState.putLong("key.extra.time.start", mStartCalendar.getTimeInMillis());
        savedInstanceState.putLong("key.extra.time.end", mEndCalendar.getTimeInMillis());
        savedInstanceState.putInt("key.extra.color", mColor);
        savedInstanceState.putBoolean("key.extra.end.date.pressed", mEndDatePressed);
        savedInstanceState.putString("key.extra.hint", mHint);
        savedInstanceState.putBoolean("key.extra.only.single.day", mOnlySingleDay);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getTitleSpinnerButtonTitle() {
        // Starts with the month of the start date; onMonthChanged replaces the text as the grid
        // scrolls.
        return SharedDateTimeUtil.formatMonthYear(mActivity, mStartCalendar);
    }

    @Override
    protected void onTitleSpinnerButtonClicked() {
        // The month/year picker reports back through scrollTo, which moves the grid only and does
        // not change the selection.
        MonthYearPickerDialogFragment.showDialog(mActivity, DatePickerDialogFragment.this, "TAG:dialog.fragment.date.picker.go.to",
                this::scrollTo, mMonthViewDatePicker.getStartTimeCurrentMonth(), true);
    }

    public void scrollTo(Bundle bundle, boolean wasCancelled) {
        // Cancelled results and a null bundle are ignored.
        if (!wasCancelled) {
            if (bundle != null) {
                long time = bundle.getLong("content_selected_time");
                mMonthViewDatePicker.scrollToDate(time);
            }
        }
    }

    @Override
    public int getTitleBarBackgroundColor() {
        String tag = getTag();
        // An empty or null tag falls back to the event color, as does any tag not listed below.
        if (TextUtils.isEmpty(tag))
            return mColor;

        switch (tag) {
            case "TAG:date.picker.dialog.fragment.main.go.to":
            case "TAG:date.picker.dialog.fragment.main.mark.date.range":
            case "TAG:date.picker.dialog.fragment.tasklist.choose.start":
                return 0;
            default:
                return mColor;
        }
    }

    @Override
    protected int getActionIconDrawable() {
        return 0;
    }

    @Override
    protected int getActionIcon2Drawable() {
        // The second action icon acts as the "today" button (see onActionIcon2Clicked); the first
        // has no drawable.
        return R.drawable.ic_event_24dp;
    }

    @Override
    protected String getActionIconToolTip() {
        return null;
    }

    @Override
    protected String getActionIcon2ToolTip() {
        return mActivity.getString(R.string.today);
    }

    @Override
    protected boolean showFullscreenInLandscapeOnPhones() {
        return true;
    }

    @Override
    public void onActionIcon2Clicked() {
        long time = Calendar.getInstance().getTimeInMillis();
        mMonthViewDatePicker.scrollToDate(time);
    }

    @Override
    public void onActionIconClicked() {
        refreshActionIcon();
    }

    @Override
    public void onLoadRequest(int startJulianDay, int endJulianDay, int requestId, int tag) {
        // The loader is set in onCreate; any request before that is dropped.
        if (mEventLoader != null)
            mEventLoader.loadEvents(startJulianDay, endJulianDay, requestId, tag, null, false);
    }

    @Override
    public void onLoadComplete(List<BaseItem> events, HashMap<Integer, Integer> nonExistentEventItemIds, boolean dateChanged, String timeZone, int startDay, int endDay) {
        // Only the event list is used; the other results of the load are ignored.
        mMonthViewDatePicker.setEvents(events);
    }

    @Override
    public void onMonthChanged(Calendar monthCalendar) {
        setTitleSpinnerButtonText(SharedDateTimeUtil.formatMonthYear(mActivity, monthCalendar));
    }

    @Override
    public void onFirstWeekChanged(int firstDayJulianDay, boolean dateChanged) {
    }

    @Override
    public void onMouseOrKeyboardScrollInitiated() {
    }

    @Override
    public void onSingleDaySelectionChanged(long time, boolean multiDaySelectionChanged, int yPosition, Rect allDayRect) {
        // A tap commits only when the selection changed, no end date was pressed, and the opening
        // range was one day. Both calendars then take the tapped time. While no handles are shown,
        // the dialog closes at once. After onMultiDaysSelected turns handles on, taps just update
        // the calendars and the user confirms with OK.
        if (multiDaySelectionChanged && !mEndDatePressed && mStartDay == mEndDay) {
            mStartCalendar.setTimeInMillis(time);
            mEndCalendar.setTimeInMillis(time);
            if (!mShowHandles) {
                finishDialogAndPopFragment(false);
            }
        }
    }

    @Override
    public void onMultiDaysSelected(long startTime, long endTime, int startDay, int endDay) {
        // Turning on handles makes onPositiveButtonClicked read the final range from the month
        // view.
        mStartCalendar.setTimeInMillis(startTime);
        mEndCalendar.setTimeInMillis(endTime);
        mShowHandles = true;
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // With handles, the month view's selection bundle holds the final range and overwrites the
        // calendars. Without handles, the calendars already hold the tapped date. Either way they
        // are set before the base class finishes the click.
        if (mShowHandles) {
            BaseBundle datePickerSelection = mMonthViewDatePicker.getDatePickerSelectionBundle();
            mStartCalendar.setTimeInMillis(datePickerSelection.getLong("month.view.date.picker.selection.time.start"));
            mEndCalendar.setTimeInMillis(datePickerSelection.getLong("month.view.date.picker.selection.time.end"));
        }

        return super.onPositiveButtonClicked();
    }

    @Override
    protected Bundle returnValues() {
        // Callers read these two keys; both come from the calendars as the selection last set
        // them.
        Bundle bundle = new Bundle();
        bundle.putLong("content_objects_time_start", mStartCalendar.getTimeInMillis());
        bundle.putLong("content_objects_time_end", mEndCalendar.getTimeInMillis());
        return bundle;
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Ctrl+Down moves to the next month, Ctrl+Up to the previous one, and Ctrl+T goes to
        // today. Each is gated by its keyboard setting. Unhandled keys return false so that other
        // handlers can process them.
        if (event.isCtrlPressed()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (Settings.KeyboardShortcuts.getKeyboardShortcutNextPrevious(mActivity)) {

                    boolean next = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;

                    mMonthViewDatePicker.goToNextPreviousMonth(next);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_T) {
                if (Settings.KeyboardShortcuts.getKeyboardShortcutToday(mActivity)) {
                    long time = Calendar.getInstance().getTimeInMillis();
                    mMonthViewDatePicker.scrollToDate(time);
                    return true;
                }
            }
        }
        return false;
    }
}
