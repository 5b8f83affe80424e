/*
 * Asks the user for a duration in minutes using a DayHourMinutePicker. showDialog passes the
 * title, the starting minutes, whether the hours field starts active, and whether to show the home
 * icon. These reach the varargs constructor in that order. After recreation, the title and icon
 * flag come from the saved bundle, while the picker saves and restores its own entry state under
 * one key. On OK, returnValues reads the picker's current minutes, and Enter acts as OK while that
 * button is enabled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.view.DayHourMinutePicker;
import com.welmerel.calendar.R;

public class DayMinuteHourDialogFragment extends DialogContentFragment {

    private String mTitle;
    private boolean mShowHomeIcon;
    private int mMinutes;
    private boolean mStartWithHours;
    private DayHourMinutePicker mTimePicker;


    public static void showDialog(BaseActivity callerActivity, Fragment callerFragment, String tag,
                                  OnPositiveButtonClickedListener onPositiveButtonClickedListener, String title, int reminderMinutes,
                                  boolean startWithHours, boolean showHomeIcon) {
        showDialog(DayMinuteHourDialogFragment.class, callerActivity, callerFragment, tag,
                R.string.cancel, R.string.ok, onPositiveButtonClickedListener, null, null, null,
                title, reminderMinutes, startWithHours, showHomeIcon);
    }

    @SuppressWarnings("unused") // called by android
    public DayMinuteHourDialogFragment() {
    }

    @SuppressWarnings("unused") // used via reflection in form of #showDialog;
    public DayMinuteHourDialogFragment(int requestCode,
                                       int resultCode,
                                       Fragment callerFragment,
                                       OnPositiveButtonClickedListener positiveButtonClickedListener,
                                       OnNegativeButtonClickedListener negativeButtonClickedListener,
                                       OnCancelledListener onCancelledListener,
                                       OnDialogFinishedListener onDialogFinishedListener,
                                       Object... data) {
        super(requestCode, resultCode, callerFragment, positiveButtonClickedListener, negativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);

        // Any other data length leaves all four fields at their defaults. The casts throw if a
        // slot holds the wrong type.
        if (data != null && data.length == 4) {
            mTitle = (String) data[0];
            mMinutes = (int) data[1];
            mStartWithHours = (boolean) data[2];
            mShowHomeIcon = (boolean) data[3];
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the title and icon flag are restored here. The minutes come back through the
        // picker's own state in getContentView, and mStartWithHours is only needed on first
        // creation.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("key.extra.title");
            mShowHomeIcon = savedInstanceState.getBoolean("key.extra.show.home.icon");
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_dayhourminute);
        mTimePicker = view.findViewById(R.id.dialog_dayhourminute);

        // On recreation, the picker's saved entry state wins over mMinutes. On first creation, the
        // picker starts from the given minutes, with hours active if requested.
        if (savedInstanceState != null) {
            mTimePicker.restoreEntryState(savedInstanceState, "key.extra.minutes");
        } else {
            mTimePicker.setMinutes(mMinutes, false);
            if (mStartWithHours) {
                mTimePicker.makeHoursActive();
            }
        }

        return view;
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // Reattaches the positive listener to whichever reminder or snooze dialog opened this one,
        // but only for the reminder-time tag. Any other caller or tag leaves the listener unset.
        if (mCallerFragment instanceof ReminderDialogFragment) {
            if ("TAG:dialog.fragment.edit.reminder.time".equals(tag)) {
                setOnPositiveButtonClickedListener(((ReminderDialogFragment) mCallerFragment)::setReminderTime);
            }
        } else if (mCallerFragment instanceof SnoozeDialogFragment) {
            if ("TAG:dialog.fragment.edit.reminder.time".equals(tag)) {
                setOnPositiveButtonClickedListener(((SnoozeDialogFragment) mCallerFragment)::setReminderTime);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("key.extra.title", mTitle);
        savedInstanceState.putBoolean("key.extra.show.home.icon", mShowHomeIcon);

        // Uses the same key that getContentView restores from; the base state is saved last.
        mTimePicker.saveEntryState(savedInstanceState, "key.extra.minutes");
        super.onSaveInstanceState(savedInstanceState);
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
    protected Bundle returnValues() {
        Bundle bundle = new Bundle();
        // Read at return time, so the result reflects the picker's state when OK is pressed.
        bundle.putInt("extra.content.time.picker.minutes", mTimePicker.getMinutes());
        return bundle;
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Enter clicks OK only when that button is enabled. Otherwise Enter, like every other key,
        // goes to the picker, and the picker's answer decides whether the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (isPositiveButtonEnabled()) {
                mPositiveButton.performClick();
                return true;
            }
        }
        return mTimePicker.handleShortcuts(keyCode, event);
    }
}
