/*
 * Shows a time picker inside a dialog and returns the chosen hours and minutes in a Bundle. It
 * switches between a radial clock picker and a number-pad picker according to a stored preference.
 * The constructor unpacks five positional arguments, and onCreate replaces them with saved state
 * on recreation and reads the style preference. getContentView builds both pickers but attaches
 * only the active one. The first action icon swaps pickers and stores the new style; the second
 * finishes with an all-day flag. Each picker callback writes mHours and mMinutes before finishing,
 * and returnValues packs them.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePicker;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.calendar.R;
import com.codetroopers.betterpickers.timepicker.NumberPadTimePicker;

public class TimePickerDialogFragment extends DialogContentFragment implements TimePicker.OnTimeSetListener, NumberPadTimePicker.NumberPadTimePickerHandler {

    private String mTitle;
    private int mHours;
    private int mMinutes;
    private boolean mShowHomeIcon;
    private boolean mShowAllDayOption;
    /**
     * Set only by the all-day action icon; returnValues then adds the all-day key.
     */
    private boolean mMakeAllDay;
    /**
     * True when the stored style preference is 0 (radial clock), false for the number pad; toggled
     * by onActionIconClicked.
     */
    private boolean mClockTimePickerStyle;
    /**
     * Indexed 0 and 1 by getActionIconToolTip.
     */
    private String[] mToolTips;

    private FrameLayout mParentView;
    private TimePicker mTimePicker;
    private NumberPadTimePicker mNumberPadTimePicker;

    public static void showDialog(BaseActivity activity, Fragment caller, String key, DialogContentFragment.OnDialogFinishedListener listener, String title, int hours, int minutes, boolean showAllDayOption, boolean showHomeIcon) {
        // The trailing arguments must keep this order (title, hours, minutes, all-day flag,
        // home-icon flag) because the constructor unpacks them by position.
        DialogContentFragment.showDialog(TimePickerDialogFragment.class, activity, caller, key, R.string.cancel, R.string.ok, null, null, null, listener, title, hours, minutes, showAllDayOption, showHomeIcon);
    }

    public TimePickerDialogFragment() {  }

    public TimePickerDialogFragment(final int dialogId, final int buttonSet, final Fragment callerFragment, final OnPositiveButtonClickedListener onPositiveButtonClickedListener, final OnNegativeButtonClickedListener onNegativeButtonClickedListener, final OnCancelledListener onCancelledListener,
                                    final OnDialogFinishedListener onDialogFinishedListener, final Object... arguments) {

        super(dialogId, buttonSet, callerFragment, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        // Exactly five arguments are required; any other count leaves the defaults: null title,
        // 0:00 and all flags false.
        if (arguments != null && arguments.length == 5) {
            mTitle = (String) arguments[0];
            mHours = (int) arguments[1];
            mMinutes = (int) arguments[2];
            mShowAllDayOption = (boolean) arguments[3];
            mShowHomeIcon = (boolean) arguments[4];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the values written by onSaveInstanceState replace whatever the constructor
        // set.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("key.extra.title");
            mHours = savedInstanceState.getInt("key.extra.hours");
            mMinutes = savedInstanceState.getInt("key.extra.minutes");
            mShowHomeIcon = savedInstanceState.getBoolean("key.extra.show.home.icon");
            mShowAllDayOption = savedInstanceState.getBoolean("key.extra.show.allday.icon");
        }
        // The preference is read again on every onCreate, so a style toggled earlier through the
        // action icon is honoured after recreation.
        mClockTimePickerStyle = SettingsHelper.Eventdefaults.getTimePickerStyle(mActivity) == 0;
        mToolTips = getResources().getStringArray(R.array.pref_time_picker_style_entries);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        // Both pickers are built even though only one is attached, so a later switch to the number
        // pad can reuse this instance.
        mParentView = (FrameLayout) DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_time_picker);
        mTimePicker = new TimePicker(mActivity);
        mTimePicker.initialize(TimePickerDialogFragment.this, mHours, mMinutes, DateFormat.is24HourFormat(mActivity), Settings.Themecolor.getTheme(mActivity));
        mNumberPadTimePicker = new NumberPadTimePicker(mActivity);
        int themeId = ThemeUtil.getBetterPickersStyleThemeId(Settings.Themecolor.getTheme(mActivity));
        mNumberPadTimePicker.initialize(TimePickerDialogFragment.this, themeId);

        // The clock style relies on the dialog's own OK/Cancel buttons and hides the picker's
        // buttons; the number pad uses its own, so the dialog's buttons are hidden.
        if (mClockTimePickerStyle) {
            mParentView.addView(mTimePicker);
            hideButtonInTimePicker();
        } else {
            mParentView.addView(mNumberPadTimePicker);
            setNegativeButtonVisible(false);
            setPositiveButtonVisible(false);
        }
        return mParentView;
    }

    @Override
    protected boolean showCancelButton() {
        return mClockTimePickerStyle;
    }

    @Override
    protected boolean showPositiveButton() {
        return mClockTimePickerStyle;
    }

    @Override
    protected int getActionIconDrawable() {
        // The icon shows the style the user would switch to, not the one currently visible.
        return mClockTimePickerStyle ? R.drawable.ic_numpad_24dp : R.drawable.ic_timepicker_24dp;
    }

    @Override
    protected int getActionIcon2Drawable() {
        // Returns 0 when the caller did not request the all-day option.
        return mShowAllDayOption ? R.drawable.ic_make_allday_24dp : 0;
    }

    @Override
    protected String getActionIconToolTip() {
        // The tooltip names the other style: index 1 while the clock is shown, index 0 while the
        // number pad is shown.
        return mClockTimePickerStyle ? mToolTips[1] : mToolTips[0];
    }

    @Override
    protected String getActionIcon2ToolTip() {
        return mActivity.getString(R.string.make_all_day);
    }

    @Override
    public void onActionIconClicked() {
        if (!mClockTimePickerStyle) {
            // -1 is treated as no hours entered, so the earlier mHours and mMinutes are kept and
            // the clock opens on them.
            if (mNumberPadTimePicker.getHours() != -1) {
                mHours = mNumberPadTimePicker.getHours();
                mMinutes = mNumberPadTimePicker.getMinutes();
            }
        }
        mClockTimePickerStyle = !mClockTimePickerStyle;
        SettingsHelper.Eventdefaults.setTimePickerStyle(mActivity, mClockTimePickerStyle ? 0 : 1);
        mParentView.removeAllViews();
        if (mClockTimePickerStyle) {
            // A fresh clock picker is built on each switch so it starts from the current mHours
            // and mMinutes; the number pad instance is reused as it is.
            mTimePicker = new TimePicker(mActivity);
            mTimePicker.initialize(TimePickerDialogFragment.this, mHours, mMinutes, DateFormat.is24HourFormat(mActivity),
                    Settings.Themecolor.getTheme(mActivity));
            mParentView.addView(mTimePicker);
            hideButtonInTimePicker();
        } else {
            mParentView.addView(mNumberPadTimePicker);
            setNegativeButtonVisible(false);
            setPositiveButtonVisible(false);
        }

        refreshActionIcon();
    }

    @Override
    public void onActionIcon2Clicked() {
        // Hours and minutes are still returned alongside the all-day flag.
        mMakeAllDay = true;
        finishDialogAndPopFragment(false);
    }

    private void hideButtonInTimePicker() {
        setNegativeButtonVisible(true);
        setPositiveButtonVisible(true);
        mTimePicker.setButtonVisibility(false);
    }

    @Override
    protected void handleListenersOrientationChange(final String key) {
        // After recreation the finish listener is re-attached according to the dialog tag; the
        // number-picker tag and unknown tags leave it unchanged.
        switch (key) {
            case "TAG:dialog.fragment.edit.time.from":
                if (mActivity instanceof EditActivity) {
                    setDialogFinishedListener((values, cancelled) -> {
                        if (!cancelled) {
                            ((EditActivity) mActivity).setFromTime(values);
                        }
                    });
                }
                break;
            case "TAG:dialog.fragment.edit.time.to":
                if (mActivity instanceof EditActivity) {
                    setDialogFinishedListener((values, cancelled) -> {
                        if (!cancelled) {
                            ((EditActivity) mActivity).setToTime(values);
                        }
                    });
                }
                break;
            case "TAG:dialog.fragment.move.to":
                if (mCallerFragment instanceof MoveToDialogFragment) {
                    setDialogFinishedListener(((MoveToDialogFragment) mCallerFragment)::updateCalendarTimes);
                }
                break;
            case "TAG:dialog.fragment.number.picker":
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These keys must match the ones read back in onCreate.
        outState.putString("key.extra.title", mTitle);
        outState.putInt("key.extra.hours", mHours);
        outState.putInt("key.extra.minutes", mMinutes);
        outState.putBoolean("key.extra.show.home.icon", mShowHomeIcon);
        outState.putBoolean("key.extra.show.allday.icon", mShowAllDayOption);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected boolean showHomeIcon() {
        return mShowHomeIcon;
    }

    @Override
    public void onTimeSet(final RadialPickerLayout view, final int hour, final int minute, final boolean done) {
        mHours = hour;
        mMinutes = minute;
        // With done false only the selection is stored, and the dialog stays open.
        if (done) {
            finishDialogAndPopFragment(false);
        }
    }

    @Override
    public void onAbort() {
        finishDialogAndPopFragment(true);
    }

    @Override
    public void onNumberPadTimeSet(int hours, int minutes) {
        mHours = hours;
        mMinutes = minutes;

        finishDialogAndPopFragment(false);
    }

    @Override
    public void onNumberPadAbort() {
        finishDialogAndPopFragment(true);
    }

    @Override
    protected Bundle returnValues() {
        // Runs before the Bundle is filled, so any time the clock picker reports back through
        // onTimeSet is included.
        if (mClockTimePickerStyle)
            mTimePicker.setTimeAndFinish(false);
        Bundle b = new Bundle();
        b.putInt("extra.content.time.picker.minutes", mMinutes);
        b.putInt("extra.content.time.picker.hours", mHours);
        // The all-day key is present only when true and is absent otherwise.
        if (mMakeAllDay) {
            b.putBoolean("extra.content.time.picker.allday", true);
        }
        return b;
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Keyboard shortcuts go only to the number pad; in clock style they are reported as
        // unhandled.
        if (!mClockTimePickerStyle) {
            return mNumberPadTimePicker.handleShortcuts(keyCode, event);
        }
        return false;
    }
}
