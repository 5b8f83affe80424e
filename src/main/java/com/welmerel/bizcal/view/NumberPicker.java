/*
 * A numeric keypad view that builds a non-negative whole number one digit at a time, shows it in a
 * text field, and flags it when it is below a set minimum. Digits are kept least significant first
 * in mInput, and mInputPointer marks the highest entered digit. Taps reach onClick and hardware
 * keys reach handleShortcuts; both go to onNumberClicked or onDeleteClicked, which shift the
 * buffer and then call updateTime. updateTime redraws the text, the error and the colour, then
 * setKeyRange enables only the digit keys that keep the number within the maximum. These refresh
 * paths use the text field and buttons that onFinishInflate looks up.
 */
package com.welmerel.bizcal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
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

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    protected final Context mContext;
    protected ImageButton mDelete;
    protected TextView mEnteredTime;

    // Number of 'digits' required to enter the max value
    protected int mInputSize = 7;

    // Buffer to store input, as we randomly access the chars
    protected int mInput[] = new int[mInputSize];

    // Position inside the buffer
    protected int mInputPointer = -1;

    // Numeric keypad buttons
    protected final Button[] mNumbers = new Button[10];

    /**
     * Only drives the error shown on the text field; it never blocks input.
     */
    private int mMinNumber = 0;
    /**
     * Caps the number through setKeyRange, which disables digit keys that would push the value
     * past it.
     */
    private int mMaxNumber = Integer.MAX_VALUE;

    /**
     * When false, a value of zero is greyed out and the 0 key stays disabled while nothing is
     * entered.
     */
    private boolean mAcceptZeroInput = false;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the keypad layout as its children.
        inflater.inflate(R.layout.view_numberpicker, this);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mEnteredTime = findViewById(R.id.entered_number);
        mDelete = findViewById(R.id.delete);
        mDelete.setOnClickListener(this);
        mDelete.setOnLongClickListener(this);
        // In right-to-left layouts the delete icon is mirrored.
        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            mDelete.getDrawable().setAutoMirrored(true);
        }
        View numpad = findViewById(R.id.first);
        View numpad2 = findViewById(R.id.second);
        View numpad3 = findViewById(R.id.third);
        View numpadBottom = findViewById(R.id.fourth);


        mNumbers[1] = numpad.findViewById(R.id.key_left);
        mNumbers[2] = numpad.findViewById(R.id.key_middle);
        mNumbers[3] = numpad.findViewById(R.id.key_right);

        mNumbers[4] = numpad2.findViewById(R.id.key_left);
        mNumbers[5] = numpad2.findViewById(R.id.key_middle);
        mNumbers[6] = numpad2.findViewById(R.id.key_right);

        mNumbers[7] = numpad3.findViewById(R.id.key_left);
        mNumbers[8] = numpad3.findViewById(R.id.key_middle);
        mNumbers[9] = numpad3.findViewById(R.id.key_right);

        // The bottom row uses only its middle key, for 0; the side keys are hidden but keep their
        // space.
        numpadBottom.findViewById(R.id.key_left).setVisibility(View.INVISIBLE);
        mNumbers[0] = numpadBottom.findViewById(R.id.key_middle);
        numpadBottom.findViewById(R.id.key_right).setVisibility(View.INVISIBLE);

        for (int i = 0; i < 10; i++) {
            mNumbers[i].setOnClickListener(this);
            mNumbers[i].setText(String.format("%d", i));
            // The digit stored as the tag is how doOnClick tells digit keys apart from the delete
            // button.
            mNumbers[i].setTag(i);
        }
        updateTime();
    }

    public void updateDeleteButton() {
        // Delete is enabled only while at least one digit has been entered.
        boolean enabled = mInputPointer != -1;
        if (mDelete != null) {
            mDelete.setEnabled(enabled);
        }
    }

    /**
     * Maps hardware keys 0 to 9 and DEL onto the keypad actions and returns true only when it
     * handled the key.
     */
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            onNumberClicked(keyCode - KeyEvent.KEYCODE_0);
            updateDeleteButton();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            onDeleteClicked();
            updateDeleteButton();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        doOnClick(v);
        updateDeleteButton();
    }

    private void onNumberClicked(int number) {
        // A 0 typed into an empty buffer is dropped, so the highest stored digit is never a
        // leading zero.
        if (mInputPointer == -1 && number == 0) {
            return;
        }

        // Input stops once all mInputSize slots are filled, which caps entry at seven digits (at
        // most 9999999).
        if (mInputPointer < this.mInputSize - 1) {
            /* If there's an old number, bump it up */
            if (mInputPointer + 1 >= 0) System.arraycopy(mInput, 0, mInput, 1, mInputPointer + 1);
            mInputPointer++;
            mInput[0] = number;
            updateTime();
        }
    }

    private void onDeleteClicked() {
        if (mInputPointer >= 0) {
            // Moving the digits down one slot drops the units digit, and the old top slot is
            // zeroed: 123 becomes 12.
            System.arraycopy(mInput, 1, mInput, 0, mInputPointer);
            mInput[mInputPointer] = 0;
            mInputPointer--;
            updateTime();
        }
    }

    protected void doOnClick(View v) {
        // The delete button has no Integer tag, so a null tag sends the click to the delete
        // branch.
        Integer tag = (Integer) v.getTag();
        if (tag != null) {
            onNumberClicked(tag);
        } else if (v == mDelete) {
            // Delete
            onDeleteClicked();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on delete clears the whole entry at once.
        if (v == mDelete) {
            // Reset
            reset();
            updateDeleteButton();
            return true;
        }
        return false;
    }

    @SuppressLint("SetTextI18n")
    protected void updateTime() {
        TypedValue outVal = new TypedValue();
        int input = getNumber();
        mEnteredTime.setText(Integer.toString(getNumber()));
        if (input < mMinNumber) {
            mEnteredTime.setError(getContext().getString(R.string.minimum_number, mMinNumber));
            //Make sure that error icon is shown.
            mEnteredTime.post(() -> {
                mEnteredTime.setFocusable(true);
                mEnteredTime.setFocusableInTouchMode(true);
                mEnteredTime.requestFocus();
            });
        } else {
            if(mEnteredTime.getError() != null) {
                mEnteredTime.setError(null);
            }
        }
        // A zero the picker does not accept is drawn in the disabled colour.
        if (getNumber() == 0 && !mAcceptZeroInput) {
            mContext.getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, outVal, true);
        } else {
            mContext.getTheme().resolveAttribute(R.attr.numberpicker_number_entered, outVal, true);
        }
        // resolveAttribute resolves references, so resourceId holds the colour resource the theme
        // points to.
        mEnteredTime.setTextColor(ContextCompat.getColor(mContext, outVal.resourceId));
        setKeyRange(input);
    }

    // Enables only the keys whose digit can still be appended without exceeding the maximum
    private void setKeyRange(int enteredNumber) {
        // Both bounds stay at -1 when the buffer is full, so the loop below disables every key.
        int first = -1, last = -1;
        TypedValue outVal = new TypedValue();
        if (mInputPointer < mInputSize - 1) {
            first = 0;
            if (enteredNumber == 0 && !mAcceptZeroInput) {
                first = 1;
            }

            // The largest usable digit d satisfies entered*10 + d <= max: with max 250, entering
            // 25 gives 0 so only 0 is enabled, and entering 2 gives 230, capped to 9. A negative
            // result enables no key.
            last = mMaxNumber - enteredNumber * 10;
            if (last >= 0) {
                last = Math.min(last, 9);
            }
        }
        for (int i = 0; i < mNumbers.length; i++) {
            if (i >= first && i <= last) {
                mNumbers[i].setEnabled(true);
                mContext.getTheme().resolveAttribute(R.attr.numberpicker_number_dialpad, outVal, true);
            } else {
                mNumbers[i].setEnabled(false);
                mContext.getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, outVal, true);
            }
            mNumbers[i].setTextColor(ContextCompat.getColor(mContext, outVal.resourceId));
        }
    }

    /**
     * Clears the entered number
     */
    public void reset() {
        // All digits are zeroed and the pointer is set back to empty, so getNumber returns 0.
        for (int i = 0; i < mInputSize; i++) mInput[i] = 0;
        mInputPointer = -1;
        updateTime();
    }

    public int getNumber() {
        int result = 0;
        for (int i = 0; i < mInputSize; i++) {
            // Each digit is weighted by its power of ten: [3,2,1] gives 3 + 20 + 100 = 123.
            result = (int) (result + mInput[i] * Math.pow(10, i));
        }
        return result;
    }

    /**
     * Sets the number to mInput.
     *
     * @param number Number between min and max.
     */
    public void setNumber(int number) {
        // The number is split with repeated % 10, lowest digit first, and the pointer ends on the
        // highest nonzero digit: 1020 gives [0,2,0,1,0,0,0] with pointer 3. Zero leaves it at -1,
        // and digits beyond seven are dropped.
        mInputPointer = -1;
        for (int i = 0; i < mInputSize; i++) {
            mInput[i] = number % 10;
            if (mInput[i] != 0) {
                mInputPointer = i;
            }
            number = number / 10;
        }
        updateTime();
    }

    /**
     * Set minimum and maximum values.
     *
     * @param min min value
     * @param max max value
     */
    public void setMinMax(int min, int max) {
        mMinNumber = min;
        mMaxNumber = max;
        // Refreshing right away updates the error and the enabled keys for the new limits.
        updateTime();
    }

    public void acceptZeroInput(boolean enabled) {
        mAcceptZeroInput = enabled;
        updateTime();
    }

    public void saveEntryState(Bundle bundle, String key) {
        // Only the raw digit buffer is saved; restoreEntryState works out the pointer again.
        bundle.putIntArray(key, mInput);
    }

    public void saveAcceptZeroState(Bundle bundle, String key) {
        bundle.putBoolean(key, mAcceptZeroInput);
    }
    /**
     * Methods for state saving and restoring
     **/

    public void restoreEntryState(Bundle map, String key) {
        int[] inputValues = map.getIntArray(key);
        // An array is restored only if its length matches the buffer, and the pointer moves to the
        // index of the highest nonzero digit found.
        if (inputValues != null && mInputSize == inputValues.length) {
            for (int i = 0; i < mInputSize; i++) {
                mInput[i] = inputValues[i];
                if (mInput[i] != 0) {
                    mInputPointer = i;
                }
            }
            updateTime();
        }
    }
}
