// Stand-in for com.codetroopers.betterpickers.timepicker.TimePicker of the betterpickers library
// (the served 3.x needs the old support library): the number pad of the app's NumberPadTimePicker.
// Digits fill the time from the right ("9", "93", "930" -> 9:30); in 12-hour mode AM/PM keys pick
// the half of the day. The set button is enabled only while the entry is a valid time.
package com.codetroopers.betterpickers.timepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.codetroopers.betterpickers.R;
import com.codetroopers.betterpickers.datepicker.DateView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class TimePicker extends LinearLayout {
    private static final int MAX_DIGITS = 4;
    private static final int HALF_NONE = 0;
    private static final int HALF_AM = 1;
    private static final int HALF_PM = 2;

    private final boolean mIs24HourMode;
    private final int[] mInput = new int[MAX_DIGITS];
    private int mInputSize = 0;
    private int mHalfDay = HALF_NONE;

    private TextView mEnteredTime;
    private Button mDelete;
    private Button mAm;
    private Button mPm;
    private final List<Button> mKeys = new ArrayList<>();
    private final List<View> mDividers = new ArrayList<>();
    private Button mSetButton;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIs24HourMode = DateFormat.is24HourFormat(context);
        setOrientation(VERTICAL);

        // Entered time with the delete key beside it.
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        mEnteredTime = new TextView(context);
        mEnteredTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        mEnteredTime.setGravity(Gravity.CENTER);
        header.addView(mEnteredTime, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mDelete = makeKey("\u232B");
        mDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        mDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearInput();
                return true;
            }
        });
        header.addView(mDelete, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addDivider();

        // Keys 1-9 in three rows, then AM, 0, PM (AM and PM only in 12-hour mode).
        String[] ampm = new DateFormatSymbols().getAmPmStrings();
        mAm = makeKey(ampm[0]);
        mPm = makeKey(ampm[1]);
        mAm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setHalfDay(HALF_AM);
            }
        });
        mPm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setHalfDay(HALF_PM);
            }
        });
        for (int row = 0; row < 4; row++) {
            LinearLayout keyRow = new LinearLayout(context);
            keyRow.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                Button key;
                if (row < 3) {
                    key = makeDigitKey(row * 3 + column + 1);
                } else if (column == 1) {
                    key = makeDigitKey(0);
                } else {
                    key = column == 0 ? mAm : mPm;
                    // In 24-hour mode this stub hides the two side keys of the last row and gives
                    // them no digit input, unlike the library's picker, which shows them in that
                    // mode as keys that enter :00 and :30.
                    key.setVisibility(mIs24HourMode ? INVISIBLE : VISIBLE);
                }
                keyRow.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addDivider();

        setTheme(-1);
        updateTime();
    }

    /**
     * The set button whose enabled state follows the validity of the entry.
     */
    public void setSetButton(Button setButton) {
        mSetButton = setButton;
        updateSetButton();
    }

    /**
     * Colours from a BetterPickersDialogFragment style, or the built-in dark ones for -1.
     */
    public void setTheme(int themeResId) {
        ColorStateList textColor = getResources().getColorStateList(R.color.dialog_text_color_holo_dark);
        int buttonBackgroundResId = R.drawable.button_background_dark;
        int dividerColor = getResources().getColor(R.color.default_divider_color_dark);

        if (themeResId != -1) {
            TypedArray a = getContext().obtainStyledAttributes(themeResId, R.styleable.BetterPickersDialogFragment);
            ColorStateList themeTextColor = a.getColorStateList(R.styleable.BetterPickersDialogFragment_bpTextColor);
            if (themeTextColor != null) {
                textColor = themeTextColor;
            }
            buttonBackgroundResId = a.getResourceId(R.styleable.BetterPickersDialogFragment_bpButtonBackground, buttonBackgroundResId);
            dividerColor = a.getColor(R.styleable.BetterPickersDialogFragment_bpDividerColor, dividerColor);
            a.recycle();
        }

        mEnteredTime.setTextColor(textColor);
        for (Button key : mKeys) {
            key.setTextColor(textColor);
            key.setBackgroundResource(buttonBackgroundResId);
        }
        for (View divider : mDividers) {
            divider.setBackgroundColor(dividerColor);
        }
    }

    /**
     * Digits (top row and number pad), delete, and A/P in 12-hour mode. Returns whether the key was
     * used.
     */
    public boolean handleShortCuts(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            addDigit(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            addDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteDigit();
            return true;
        }
        if (!mIs24HourMode && keyCode == KeyEvent.KEYCODE_A) {
            setHalfDay(HALF_AM);
            return true;
        }
        if (!mIs24HourMode && keyCode == KeyEvent.KEYCODE_P) {
            setHalfDay(HALF_PM);
            return true;
        }
        return false;
    }

    /**
     * Hour of day (0-23) of the entry; only meaningful while the entry is valid.
     */
    public int getHours() {
        int hours = getEnteredHours();
        if (mIs24HourMode) {
            return hours;
        }
        // 12 AM is midnight, 12 PM noon.
        return hours % 12 + (mHalfDay == HALF_PM ? 12 : 0);
    }

    public int getMinutes() {
        return getEnteredMinutes();
    }

    private Button makeKey(String text) {
        Button key = new Button(getContext());
        key.setText(text);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        key.setAllCaps(false);
        mKeys.add(key);
        return key;
    }

    private Button makeDigitKey(final int digit) {
        Button key = makeKey(DateView.getLanguageSpecificDigit(digit));
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(digit);
            }
        });
        return key;
    }

    private void addDivider() {
        View divider = new View(getContext());
        int height = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        mDividers.add(divider);
    }

    private void addDigit(int digit) {
        if (mInputSize == MAX_DIGITS) {
            return;
        }
        mInput[mInputSize++] = digit;
        updateTime();
    }

    private void deleteDigit() {
        if (mInputSize > 0) {
            mInputSize--;
        } else {
            mHalfDay = HALF_NONE;
        }
        updateTime();
    }

    private void clearInput() {
        mInputSize = 0;
        mHalfDay = HALF_NONE;
        updateTime();
    }

    private void setHalfDay(int halfDay) {
        mHalfDay = halfDay;
        updateTime();
    }

    /**
     * The digits before the last two; with one or two digits typed, those are the hour ("9" is 9
     * o'clock).
     */
    private int getEnteredHours() {
        if (mInputSize <= 2) {
            return toNumber(0, mInputSize);
        }
        return toNumber(0, mInputSize - 2);
    }

    private int getEnteredMinutes() {
        if (mInputSize <= 2) {
            return 0;
        }
        return toNumber(mInputSize - 2, mInputSize);
    }

    private int toNumber(int from, int to) {
        int number = 0;
        for (int i = from; i < to; i++) {
            number = number * 10 + mInput[i];
        }
        return number;
    }

    private boolean isValid() {
        if (mInputSize == 0 || getEnteredMinutes() > 59) {
            return false;
        }
        int hours = getEnteredHours();
        if (mIs24HourMode) {
            return hours <= 23;
        }
        return hours >= 1 && hours <= 12 && mHalfDay != HALF_NONE;
    }

    private void updateTime() {
        StringBuilder text = new StringBuilder();
        if (mInputSize == 0) {
            text.append("--:--");
        } else {
            text.append(DateView.getLanguageSpecificDigit(getEnteredHours()));
            text.append(':');
            int minutes = getEnteredMinutes();
            if (minutes < 10) {
                text.append(DateView.getLanguageSpecificDigit(0));
            }
            text.append(DateView.getLanguageSpecificDigit(minutes));
        }
        if (!mIs24HourMode && mHalfDay != HALF_NONE) {
            text.append(' ').append(mHalfDay == HALF_AM ? mAm.getText() : mPm.getText());
        }
        mEnteredTime.setText(text);
        mDelete.setEnabled(mInputSize > 0 || mHalfDay != HALF_NONE);
        updateSetButton();
    }

    private void updateSetButton() {
        if (mSetButton != null) {
            mSetButton.setEnabled(isValid());
        }
    }
}
