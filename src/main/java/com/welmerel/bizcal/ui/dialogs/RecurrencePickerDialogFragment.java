/*
 * Wraps a RecurrencePicker view as a dialog for choosing a repeat rule and returns the chosen rule
 * on confirmation. Start time, time zone, rule and flags arrive as seven positional constructor
 * objects and seed the picker in onCreate. On recreation the picker restores its own parcelled
 * state, and only the flags are read back from the bundle. Choosing an end date opens a
 * DatePickerDialogFragment whose result is fed back through setEndDate, and returnValues packs the
 * picker's result into a bundle.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.calendar.recurrencepicker.RecurrencePicker;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.calendar.R;

import java.util.Calendar;

public class RecurrencePickerDialogFragment extends DialogContentFragment implements RecurrencePicker.OnShowDatePickerListener {
    private RecurrencePicker mRecurrencePicker;
    private long mStartTime;
    private String mTimeZone;
    private String mRrule;
    private boolean mRepeatForever;
    private boolean mIsTask;
    private boolean mIsUseCompletionDate;
    private boolean mShowHomeIcon;

    public static void showDialog(BaseActivity callingActivity, Fragment callingFragment, String tag, OnPositiveButtonClickedListener positiveButtonClickedListener, long startTime, String timeZone, String rrule, boolean repeatForever, boolean isTask, boolean isIsUseCompletionDate, boolean showHomeIcon) {
        showDialog(RecurrencePickerDialogFragment.class, callingActivity, callingFragment, tag, R.string.cancel, R.string.ok, positiveButtonClickedListener, null, null, null, startTime, timeZone, rrule, repeatForever, isTask, isIsUseCompletionDate, showHomeIcon);
    }

    public RecurrencePickerDialogFragment() {
        super();
    }

    public RecurrencePickerDialogFragment(int positiveButtonText, int negativeButtonText, Fragment targetFragment, DialogContentFragment.OnPositiveButtonClickedListener positiveButtonClickedListener, DialogContentFragment.OnNegativeButtonClickedListener negativeButtonClickedListener, DialogContentFragment.OnCancelledListener cancelledListener, DialogContentFragment.OnDialogFinishedListener dialogFinishedListener, Object... objects) {
        super(positiveButtonText, negativeButtonText, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, dialogFinishedListener);
        // All seven objects must be present in this order; with any other count every field keeps
        // its Java default (0, null, false).
        if(objects != null && objects.length == 7) {
            mStartTime = (long) objects[0];
            mTimeZone = (String) objects[1];
            mRrule = (String) objects[2];
            mRepeatForever = (boolean) objects[3];
            mIsTask = (boolean) objects[4];
            mIsUseCompletionDate = (boolean) objects[5];
            mShowHomeIcon = (boolean) objects[6];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = mActivity;
        // Theme value 1 gives the picker a context wrapped in Theme_BizCal; every other value uses
        // the activity directly.
        if(Settings.Themecolor.getTheme(mActivity) == 1) {
            context = new ContextThemeWrapper(mActivity, R.style.Theme_BizCal);
        }

        // Only a fresh dialog calls init with the constructor values. mStartTime, mTimeZone,
        // mRrule and mRepeatForever are not saved, so after recreation the picker's parcelled
        // state is the only source of the rule.
        if(savedInstanceState == null) {
            mRecurrencePicker = new RecurrencePicker(context, Settings.Themecolor.getTheme(context), mIsTask, mIsUseCompletionDate);
            mRecurrencePicker.init(mStartTime, mTimeZone, mRrule, mRepeatForever);
        } else {
            mIsTask = savedInstanceState.getBoolean("key.extra.is.task");
            mIsUseCompletionDate = savedInstanceState.getBoolean("key.extra.is.used.completion.date");
            // The task and completion-date flags are read first because the picker's constructor
            // takes them before its state is restored.
            mRecurrencePicker = new RecurrencePicker(context, Settings.Themecolor.getTheme(context), mIsTask, mIsUseCompletionDate);
            mRecurrencePicker.onRestoreInstanceState(savedInstanceState.getParcelable("key.extra.recurrence.picker"));
            mShowHomeIcon = savedInstanceState.getBoolean("key.extra.show.home.icon");
        }

        // The listener is set after both branches, so end-date requests reach onShowDatePicker
        // after recreation too.
        mRecurrencePicker.setOnShowDatePickerListener(this);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        return mRecurrencePicker;
    }

    @Override
    public void onShowDatePicker(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the current time of day in place and takes a zero-based month, so
        // month 0 is January.
        calendar.set(year, month, day);
        // This fragment is the calling fragment of the date picker, and its positive result bundle
        // is routed to setEndDate.
        DatePickerDialogFragment.showDialog(mActivity, this, "TAG:date.picker.dialog.fragment.recurrence.date", (bundle, positiveButton) -> setEndDate(bundle), calendar.getTimeInMillis(), ContextCompat.getColor(mActivity, R.color.month_bg_active), false, null);
    }

    public void setEndDate(Bundle bundle) {
        if(bundle != null) {
            // The chosen date comes back in milliseconds under the start-time key and is split
            // into year, zero-based month and day for the picker.
            long startTime = bundle.getLong("content_objects_time_start");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            mRecurrencePicker.setEndDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        switch(tag) {
            // Only the edit tag has a listener to rebind: after recreation the positive button is
            // pointed at EditActivity.setRepeat when that is the host, and other tags get none.
            case "TAG:recurrence.dialog.fragment.edit":
                if(mActivity instanceof EditActivity) {
                    OnPositiveButtonClickedListener positiveListener = ((EditActivity)mActivity)::setRepeat;
                    setOnPositiveButtonClickedListener(positiveListener);
                }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("key.extra.is.task", mIsTask);
        outState.putBoolean("key.extra.is.used.completion.date", mIsUseCompletionDate);
        outState.putParcelable("key.extra.recurrence.picker", mRecurrencePicker.onSaveInstanceState());
        outState.putBoolean("key.extra.show.home.icon", mShowHomeIcon);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.repetition);
    }

    @Override
    protected boolean showHomeIcon() {
        return mShowHomeIcon;
    }

    @Override
    protected Bundle returnValues() {
        Bundle bundle = new Bundle();
        bundle.putString("content_rrule", mRecurrencePicker.getRrule());
        bundle.putInt("content_repeat_from_completion_date", mRecurrencePicker.getRepeatFromCompletionDate());
        // The repeat-forever flag is set only for a non-empty rule and is true when the rule has
        // no UNTIL part; e.g. "FREQ=WEEKLY" gives true and "FREQ=WEEKLY;UNTIL=…" gives false.
        if(mRecurrencePicker.getRrule() != null && mRecurrencePicker.getRrule().length() > 0) {
            bundle.putBoolean("content_repeat_forever", !mRecurrencePicker.getRrule().contains("UNTIL"));
        }
        return bundle;
    }
}
