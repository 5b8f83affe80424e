/*
 * A dialog content fragment that asks for a number within a range and can then ask for a time of
 * day, returning both in a bundle. showDialog passes seven values to the varargs constructor in a
 * fixed order. onSaveInstanceState and onCreate keep these values across recreation, and the
 * picker saves its own entry. When mShowTimePicker is set, OK opens TimePickerDialogFragment, and
 * this dialog closes only after that picker returns without being cancelled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.view.NumberPicker;
import com.welmerel.calendar.R;

public class NumberPickerDialogFragment extends DialogContentFragment {
    private String mTitle;
    private int mNumberMin;
    private int mNumberMax;
    private int mNumberSelected;
    private boolean mAcceptZeroInput;
    private NumberPicker mNumberPicker;
    private boolean mShowTimePicker;
    private boolean mShowHomeIcon;
    private int mTimePickerReturnValueHours;
    private int mTimePickerReturnValueMinutes;

    /**
     * Uses cancel and OK labels with no positive, negative or cancel listeners. The seven trailing
     * arguments must stay in the order the constructor reads them.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String fragmentTag, OnDialogFinishedListener onDialogFinishedListener, String title, int numberMin, int numberMax, int numberSelected, boolean acceptZeroInput, boolean showTimePicker, boolean showHomeIcon) {
        DialogContentFragment.showDialog(NumberPickerDialogFragment.class, activity, callerFragment, fragmentTag, R.string.cancel, R.string.ok, null, null, null, onDialogFinishedListener, title, numberMin, numberMax, numberSelected, acceptZeroInput, showTimePicker, showHomeIcon);
    }

    /**
     * No-argument constructor used when the fragment is recreated; fields then come from saved
     * state in onCreate.
     */
    public NumberPickerDialogFragment() {

    }

    public NumberPickerDialogFragment(int requestCode, int targetRequestCode, Fragment callerFragment, OnPositiveButtonClickedListener onPositiveButtonClickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener, OnCancelledListener onCancelledListener, OnDialogFinishedListener onDialogFinishedListener, Object... objects) {
        super(requestCode, targetRequestCode, callerFragment, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        // Fields are read only when exactly seven values are given. Otherwise they keep their
        // defaults of null, 0 and false.
        if (objects != null && objects.length == 7) {
            mTitle = (String) objects[0];
            mNumberMin = (int) objects[1];
            mNumberMax = (int) objects[2];
            mNumberSelected = (int) objects[3];
            mAcceptZeroInput = (boolean) objects[4];
            mShowTimePicker = (boolean) objects[5];
            mShowHomeIcon = (boolean) objects[6];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mNumberSelected is not restored here; the picker restores its own entry in
        // getContentView instead.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("key.extra.title");
            mNumberMin = savedInstanceState.getInt("key.extra.number.min");
            mNumberMax = savedInstanceState.getInt("key.extra.number.max");
            mShowTimePicker = savedInstanceState.getBoolean("key.extra.show.timepicker", false);
            mShowHomeIcon = savedInstanceState.getBoolean("key.extra.show.home.icon");
            mAcceptZeroInput = savedInstanceState.getBoolean("key.extra.accept.zero.input");
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View mainContainer = inflateThemedView(mActivity, R.layout.dialog_number);
        mNumberPicker = (NumberPicker) mainContainer.findViewById(R.id.dialog_number);
        // The range is set before the number, so the initial value is applied within the picker's
        // bounds.
        mNumberPicker.setMinMax(mNumberMin, mNumberMax);

        // After recreation, the picker's saved entry and zero-input state take precedence over the
        // constructor values.
        if (savedInstanceState != null) {
            mNumberPicker.restoreEntryState(savedInstanceState, "key.extra.selected.number");
            mNumberPicker.acceptZeroInput(savedInstanceState.getBoolean("key.extra.accept.zero.state", mAcceptZeroInput));
        } else {
            mNumberPicker.setNumber(mNumberSelected);
            mNumberPicker.acceptZeroInput(mAcceptZeroInput);
        }

        return mainContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("key.extra.title", mTitle);
        outState.putInt("key.extra.number.min", mNumberMin);
        outState.putInt("key.extra.number.max", mNumberMax);
        outState.putBoolean("key.extra.show.timepicker", mShowTimePicker);
        outState.putBoolean("key.extra.show.home.icon", mShowHomeIcon);
        outState.putBoolean("key.extra.accept.zero.input", mAcceptZeroInput);
        mNumberPicker.saveEntryState(outState, "key.extra.selected.number");
        mNumberPicker.saveAcceptZeroState(outState, "key.extra.accept.zero.state");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String fragmentTag) {
        // Listeners do not survive recreation, so for the reminder tag the finished listener is
        // bound again to the caller's setReminderMinutes.
        switch (fragmentTag) {
            case "TAG:dialog.fragment.reminder.dialog":
                if (mCallerFragment instanceof ReminderDialogFragment) {
                    setDialogFinishedListener(((ReminderDialogFragment) mCallerFragment)::setReminderMinutes);
                }
                break;
        }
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
    public boolean onPositiveButtonClicked() {
        // Returns false so the base class does not close the dialog yet. The time picker opens at
        // 12:00, and its callback closes this dialog when it is confirmed.
        if (mShowTimePicker) {
            TimePickerDialogFragment.showDialog(mActivity, this, "TAG:dialog.fragment.event.default", (resultBundle, wasCancelled) -> {
                if (!wasCancelled) {
                    if (resultBundle != null) {
                        // -1 is read when the time picker's result lacks the key.
                        mTimePickerReturnValueHours = resultBundle.getInt("extra.content.time.picker.hours", -1);
                        mTimePickerReturnValueMinutes = resultBundle.getInt("extra.content.time.picker.minutes", -1);
                    }
                    finishDialogAndPopFragment(false);
                }
            }, mActivity.getString(R.string.time_at_chosen_day), 12, 0, false, true);

            return false;
        } else {
            return super.onPositiveButtonClicked();
        }
    }

    @Override
    protected Bundle returnValues() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra.content.selected.number", mNumberPicker.getNumber());

        // Hours and minutes are added only when they are not -1.
        if (mTimePickerReturnValueHours != -1) {
            bundle.putInt("extra.content.hours", mTimePickerReturnValueHours);
        }

        if (mTimePickerReturnValueMinutes != -1) {
            bundle.putInt("extra.content.minutes", mTimePickerReturnValueMinutes);
        }

        return bundle;
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Key code 66 is Enter: it clicks OK when OK is enabled. Other keys go to the picker's own
        // shortcut handling.
        if (keyCode == 66 && isPositiveButtonEnabled()) { // Enter
            mPositiveButton.performClick();
            return true;
        }

        return mNumberPicker.handleShortcuts(keyCode, event);
    }
}
