/*
 * Implements a keypad for entering a duration as days (up to three digits) and hours and minutes
 * (two digits each), reported as a total in minutes. Each field stores its digits lowest first,
 * together with a pointer to the highest typed digit. New digits push the existing ones up,
 * calculator style, and delete shifts them back down. Only one field is active at a time:
 * mActiveInput aliases its array, and mActiveInputPointer is a working copy of its pointer that
 * updateInputPointer writes back. Button clicks and hardware keys both lead into onNumberClicked
 * or onDeleteClicked, after which the delete button state is recomputed.
 */
package com.welmerel.bizcal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

import java.util.Arrays;

public class DayHourMinutePicker extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {

    protected TextView mActiveEntered, mEnteredDays, mEnteredHours, mEnteredMinutes;
    protected View mEnteredDaysActive, mEnteredDaysContainer;
    protected View mEnteredHoursActive, mEnteredHoursContainer;
    protected View mEnteredMinutesActive, mEnteredMinutesContainer;
    protected ImageButton mDelete;

    /**
     * Indexed by digit. Each button's tag holds the same digit, which doOnClick uses to tell digit
     * keys from other views.
     */
    protected final Button[] mNumbers = new Button[10];

    /**
     * The digits entered for days, hours and minutes, lowest digit first.
     * A pointer of -1 indicates that no digit has been entered yet.
     */
    protected int[] mDayInput = new int[3];
    protected int mDayInputPointer = -1;
    protected int[] mHourInput = new int[2];
    protected int mHourInputPointer = -1;
    protected int[] mMinuteInput = new int[2];
    protected int mMinuteInputPointer = -1;

    /**
     * Set to one of the three input arrays once onFinishInflate has run. Fields are compared by
     * reference, not by content.
     */
    protected int[] mActiveInput;
    /**
     * Working pointer of the active field. It is copied back to the field's own pointer only by
     * updateInputPointer, so any change must be followed by updateTime or makeActive to persist.
     */
    protected int mActiveInputPointer;

    protected final Context mContext;

    public DayHourMinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the keypad layout with this view as its parent; the child lookups happen in
        // onFinishInflate.
        inflater.inflate(R.layout.view_dayhourminutepicker, this);
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onFinishInflate() {
        super.onFinishInflate();

        Typeface typefaceLight = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
        mEnteredDaysContainer = findViewById(R.id.entered_days_container);
        mEnteredDaysContainer.setOnClickListener(this);
        mEnteredDays = (TextView) findViewById(R.id.entered_days);
        mEnteredDays.setTypeface(typefaceLight);
        mEnteredDaysActive = findViewById(R.id.entered_days_active);
        mEnteredHoursContainer = findViewById(R.id.entered_hours_container);
        mEnteredHoursContainer.setOnClickListener(this);
        mEnteredHours = (TextView) findViewById(R.id.entered_hours);
        mEnteredHours.setTypeface(typefaceLight);
        mEnteredHoursActive = findViewById(R.id.entered_hours_active);
        mEnteredMinutesContainer = findViewById(R.id.entered_minutes_container);
        mEnteredMinutesContainer.setOnClickListener(this);
        mEnteredMinutes = (TextView) findViewById(R.id.entered_minutes);
        mEnteredMinutes.setTypeface(typefaceLight);
        mEnteredMinutesActive = findViewById(R.id.entered_minutes_active);

        mDelete = (ImageButton) findViewById(R.id.delete);
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mDelete.getDrawable().setAutoMirrored(true);
        }
        mDelete.setOnClickListener(this);
        mDelete.setOnLongClickListener(this);

        // Days start active. mActiveInput must be set before updateTime and any click or key
        // handling, because all of them read it.
        makeActive(mDayInput);

        View leftRow = findViewById(R.id.first);
        View middleRow = findViewById(R.id.second);
        View rightRow = findViewById(R.id.third);
        View bottomRow = findViewById(R.id.fourth);

        mNumbers[1] = (Button) leftRow.findViewById(R.id.key_left);
        mNumbers[2] = (Button) leftRow.findViewById(R.id.key_middle);
        mNumbers[3] = (Button) leftRow.findViewById(R.id.key_right);

        mNumbers[4] = (Button) middleRow.findViewById(R.id.key_left);
        mNumbers[5] = (Button) middleRow.findViewById(R.id.key_middle);
        mNumbers[6] = (Button) middleRow.findViewById(R.id.key_right);

        mNumbers[7] = (Button) rightRow.findViewById(R.id.key_left);
        mNumbers[8] = (Button) rightRow.findViewById(R.id.key_middle);
        mNumbers[9] = (Button) rightRow.findViewById(R.id.key_right);

        // The bottom row shows only its middle key, which becomes 0, below a 3 by 3 grid of 1 to
        // 9.
        bottomRow.findViewById(R.id.key_left).setVisibility(View.GONE);
        mNumbers[0] = (Button) bottomRow.findViewById(R.id.key_middle);
        bottomRow.findViewById(R.id.key_right).setVisibility(View.GONE);

        for (int i = 0; i < 10; i++) {
            mNumbers[i].setOnClickListener(this);
            mNumbers[i].setText(String.format("%d", i));
            mNumbers[i].setTag(i);
        }

        updateTime();
    }

    public void updateDeleteButton() {
        // Delete stays enabled while it has work to do: a digit has been typed, the field holds a
        // nonzero value (for example from setMinutes without pointers), or there is an earlier
        // field to move back to. It is disabled only on an empty, zero days field.
        boolean enabled = mActiveInputPointer != -1
                || getNumber(mActiveInput) != 0 || mActiveInput != mDayInput;

        if (mDelete != null) {
            mDelete.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        doOnClick(v);
        updateDeleteButton();
    }

    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Digit keys map to 0 to 9 by their offset from KEYCODE_0. Left and right arrows step
        // between neighbouring fields. At the first or last field, and for any other key, false is
        // returned so the caller can handle the key.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            onNumberClicked(keyCode - KeyEvent.KEYCODE_0);
            updateDeleteButton();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            onDeleteClicked();
            updateDeleteButton();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (mActiveInput == mMinuteInput) {
                makeHoursActive();
                return true;
            } else if (mActiveInput == mHourInput) {
                makeDaysActive();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mActiveInput == mDayInput) {
                makeHoursActive();
                return true;
            } else if (mActiveInput == mHourInput) {
                makeMinutesActive();
                return true;
            }
        }
        return false;
    }

    private void onNumberClicked(int number) {
        // Example: with hours empty, pressing 0 keeps hours at zero and activates minutes; in the
        // minutes field it only clears, because makeNextActive has no field after minutes.
        if (number == 0 && mActiveInputPointer == -1) {
            // A leading zero clears the current input and moves on to the next field
            if (getNumber(mActiveInput) != 0) {
                Arrays.fill(mActiveInput, 0);
                updateTime();
            }
            makeNextActive();
            return;
        }

        // A full field ignores further digits, so days reach at most 999 and hours and minutes at
        // most 99.
        if (mActiveInputPointer >= mActiveInput.length - 1) {
            return;
        }

        // Clears the digits above the pointer, which can be nonzero after setMinutes filled the
        // field without setting its pointer; the first typed digit then replaces the whole shown
        // value.
        for (int i = mActiveInput.length - 1; i > mActiveInputPointer; i--) {
            mActiveInput[i] = 0;
        }

        if (mActiveInputPointer + 1 >= 0) {
            // Shifts the typed digits up one place before the new digit goes into the lowest
            // position. Example in hours: typing 1 gives [1,0] showing 01, then typing 2 copies
            // the 1 up and stores 2, giving [2,1] showing 12.
            System.arraycopy(mActiveInput, 0, mActiveInput, 1, mActiveInputPointer + 1);
        }
        mActiveInputPointer++;

        mActiveInput[0] = number;

        if (mActiveInputPointer >= mActiveInput.length - 1) {
            // Filling the last slot moves input to the next field. makeActive saves the finished
            // field's pointer before updateTime refreshes the display.
            makeNextActive();
        }
        updateTime();
    }

    private void onDeleteClicked() {
        // Removes the lowest typed digit by shifting the others down and zeroing the old top slot.
        // Example: [2,1] with pointer 1 becomes [1,0] with pointer 0, showing 01.
        if (mActiveInputPointer >= 0) {
            System.arraycopy(mActiveInput, 1, mActiveInput, 0, mActiveInputPointer);
            mActiveInput[mActiveInputPointer] = 0;
            mActiveInputPointer--;
            updateTime();
        } else {
            if (getNumber(mActiveInput) != 0) {
                Arrays.fill(mActiveInput, 0);
                updateTime();
            } else {
                // On an empty, zero field, delete moves back one field. If that field holds a
                // value, it deletes there by re-entering this method through doOnClick; the chain
                // stops at the days field.
                if (makeLastActive()) {
                    if (getNumber(mActiveInput) != 0) {
                        doOnClick(mDelete);
                    }
                }
            }
        }
    }

    protected void doOnClick(View v) {
        // Digit buttons carry their digit as an Integer tag, and views without a tag fall through
        // to the identity checks below.
        final Integer number = (Integer) v.getTag();
        if (number != null) {
            onNumberClicked(number);
        } else if (v == mDelete) {
            onDeleteClicked();
        } else if (v == mEnteredDaysContainer) {
            makeDaysActive();
        } else if (v == mEnteredHoursContainer) {
            makeHoursActive();
        } else if (v == mEnteredMinutesContainer) {
            makeMinutesActive();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == mDelete) {
            // A long press on delete clears only the active field, not the whole duration.
            reset();
            updateDeleteButton();
            return true;
        }
        return false;
    }

    protected void updateTime() {
        updateInputPointer();

        updateTime(mEnteredDays, mDayInput, mDayInputPointer);
        updateTime(mEnteredHours, mHourInput, mHourInputPointer);
        updateTime(mEnteredMinutes, mMinuteInput, mMinuteInputPointer);
    }

    protected void updateTime(TextView textView, int[] input, int pointer) {
        final int number = getNumber(input);
        final TypedValue outValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, outValue, true);
        final int disabledColor = ContextCompat.getColor(mContext, outValue.resourceId);
        // Zero-pads to the field width, so days show three digits and hours and minutes show two.
        final SpannableString text = new SpannableString(String.format("%0" + input.length + "d", number));
        // Greys the leading positions that were not typed; the span covers length minus pointer
        // minus one characters. Example: hours 05 with pointer 0 greys the first 0, pointer -1
        // greys the whole field, and days 012 with pointer 1 greys one digit.
        text.setSpan(new ForegroundColorSpan(disabledColor), 0, text.length() - pointer - 1, 0);
        textView.setText(text);
        textView.setContentDescription(text);
    }

    /**
     * Clear the user inputted data
     */
    public void reset() {
        // Only the active field is cleared. Its pointer returns to -1, and updateTime writes that
        // back to the field.
        Arrays.fill(mActiveInput, 0);
        mActiveInputPointer = -1;
        updateTime();
    }

    /**
     * Make the days input active.
     */
    public void makeDaysActive() {
        makeActive(mDayInput);
    }

    /**
     * Make the hours input active.
     */
    public void makeHoursActive() {
        makeActive(mHourInput);
    }

    /**
     * Make the minute input active.
     */
    public void makeMinutesActive() {
        makeActive(mMinuteInput);
    }

    private int getLastPointer() {
        if (mActiveInput == mHourInput) {
            return mDayInputPointer;
        } else if (mActiveInput == mMinuteInput) {
            return mHourInputPointer;
        }
        return -1;
    }

    private void makeNextActive() {
        if (mActiveInput == mDayInput) {
            makeActive(mHourInput);
        } else if (mActiveInput == mHourInput) {
            makeActive(mMinuteInput);
        }
    }

    private boolean makeLastActive() {
        if (mActiveInput == mHourInput) {
            makeActive(mDayInput);
            return true;
        } else if (mActiveInput == mMinuteInput) {
            makeActive(mHourInput);
            return true;
        }
        return false;
    }

    private void updateInputPointer() {
        if (mActiveInput == mDayInput) {
            mDayInputPointer = mActiveInputPointer;
        } else if (mActiveInput == mHourInput) {
            mHourInputPointer = mActiveInputPointer;
        } else if (mActiveInput == mMinuteInput) {
            mMinuteInputPointer = mActiveInputPointer;
        }
    }

    private void makeActive(int[] input) {
        // Saves the outgoing field's working pointer before the incoming field's pointer replaces
        // it. Without this, digits typed since the last refresh would lose their pointer.
        updateInputPointer();

        if (input == mDayInput) {
            mActiveInput = mDayInput;
            mActiveInputPointer = mDayInputPointer;
            mActiveEntered = mEnteredDays;
        } else if (input == mHourInput) {
            mActiveInput = mHourInput;
            mActiveInputPointer = mHourInputPointer;
            mActiveEntered = mEnteredHours;
        } else if (input == mMinuteInput) {
            mActiveInput = mMinuteInput;
            mActiveInputPointer = mMinuteInputPointer;
            mActiveEntered = mEnteredMinutes;
        }

        setActiveState(input);
    }

    private void setActiveState(int[] input) {
        mEnteredDaysActive.setVisibility(mDayInput == input ? View.VISIBLE : View.INVISIBLE);
        mEnteredHoursActive.setVisibility(mHourInput == input ? View.VISIBLE : View.INVISIBLE);
        mEnteredMinutesActive.setVisibility(mMinuteInput == input ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Get the whole time as minutes.
     */
    public int getMinutes() {
        // Days are converted to hours before the hours are added, and the sum is then converted to
        // minutes. Example: 1 day, 2 hours and 5 minutes give (24 + 2) * 60 + 5 = 1565.
        int enteredMinutes = getNumber(mDayInput) * 24;
        enteredMinutes += getNumber(mHourInput);
        enteredMinutes *= 60;
        enteredMinutes += getNumber(mMinuteInput);

        return enteredMinutes;
    }

    private int getNumber(int[] input) {
        int number = 0;
        for (int i = 0; i < input.length; i++) {
            // Digit i is weighted by 10 to the power i, so [2,1] reads as 12; the compound
            // assignment narrows the double product back to int.
            number += input[i] * Math.pow(10, i);
        }
        return number;
    }

    public void setMinutes(int num, boolean activateLastNonZero) {
        // Example: 1565 gives day 1, hour (1565 % 1440) / 60 = 2 and minute 1565 % 60 = 5.
        int day = num / (24 * 60);
        int hour = (num % (24 * 60)) / 60;
        int minute = num % 60;

        // When the flag is set, each field's pointer marks its highest nonzero digit, so set
        // values behave as typed and can be deleted digit by digit. Otherwise the pointers keep
        // their previous values.
        if (activateLastNonZero) {
            mDayInputPointer = setNumber(mDayInput, day);
            mHourInputPointer = setNumber(mHourInput, hour);
            mMinuteInputPointer = setNumber(mMinuteInput, minute);
            // Keeps the working pointer in step with the active field's new pointer, so switching
            // fields saves the right value back.
            mActiveInputPointer = mActiveInput == mDayInput ? mDayInputPointer
                    : mActiveInput == mHourInput ? mHourInputPointer : mMinuteInputPointer;
        } else {
            setNumber(mDayInput, day);
            setNumber(mHourInput, hour);
            setNumber(mMinuteInput, minute);
        }

        // The first field not yet complete becomes active: minutes if they have a digit or hours
        // are full, else hours if they have a digit or days are full, else days. Example: 10 hours
        // and 0 minutes give hour pointer 1, so minutes become active.
        if (mMinuteInputPointer != -1 || mHourInputPointer >= mHourInput.length - 1) {
            makeMinutesActive();
            mActiveInputPointer = mMinuteInputPointer;
        } else if (mHourInputPointer != -1 || mDayInputPointer >= mDayInput.length - 1) {
            makeHoursActive();
            mActiveInputPointer = mHourInputPointer;
        } else {
            makeDaysActive();
            mActiveInputPointer = mDayInputPointer;
        }

        updateDeleteButton();

        updateTime();
    }

    private int setNumber(int[] input, int number) {
        int pointer = -1;
        for (int i = 0; i < input.length; i++) {
            // Stores digits lowest first, and digits beyond the array length are dropped, so 1234
            // in the three-digit days field keeps only 234.
            input[i] = number % 10;
            number = number / 10;
            if (input[i] != 0) {
                // The returned pointer is the highest nonzero digit, or -1 for zero, so 5 in hours
                // returns 0 and 10 returns 1.
                pointer = i;
            }
        }
        return pointer;
    }

    public void saveEntryState(Bundle outState, String key) {
        // Only the total in minutes is saved. On restore, setMinutes recomputes the pointers from
        // the nonzero digits and picks the active field itself.
        outState.putInt(key, getMinutes());
    }

    public void restoreEntryState(Bundle savedInstanceState, String key) {
        final int minutes = savedInstanceState.getInt(key);
        setMinutes(minutes, true);
    }
}
