/*
 * A LinearLayout that inflates a time-entry dialog layout, wires its set and cancel buttons to a
 * caller-supplied handler, and colors them from an optional style. initialize must be called after
 * construction: it stores the handler and theme, resolves colors, then inflates the views, so the
 * picker and button fields stay null until then. The set button is handed to the inner TimePicker,
 * and the hour and minute getters read back -1 while that button is disabled. The Enter key clicks
 * set, and other keys go to the picker.
 */
package com.codetroopers.betterpickers.timepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.codetroopers.betterpickers.R;

public class NumberPadTimePicker extends LinearLayout {

    /**
     * A value of -1 means no style was supplied, so the dark defaults chosen in initialize stay in
     * effect.
     */
    private int mTheme = -1;

    private TimePicker mPicker;
    private Button mSet;

    private NumberPadTimePickerHandler mCallBack;
    private ColorStateList mTextColor;
    private int mButtonBackgroundResId;
    private int mDividerColor;

    public NumberPadTimePicker(Context context) {
        super(context);
    }

    @SuppressLint("CustomViewStyleable")
    public void initialize(NumberPadTimePickerHandler callBack, int theme) {
        mCallBack = callBack;
        mTheme = theme;

        // Initialize our colors.
        mTextColor = getResources().getColorStateList(R.color.dialog_text_color_holo_dark);
        mButtonBackgroundResId = R.drawable.button_background_dark;
        mDividerColor = getResources().getColor(R.color.default_divider_color_dark);

        // If we're using a theme, unpack it.
        if (mTheme != -1) {
            TypedArray themeColors = getContext().obtainStyledAttributes(theme,
                    R.styleable.BetterPickersDialogFragment);
            mTextColor = themeColors.getColorStateList(R.styleable.BetterPickersDialogFragment_bpTextColor);
            // Button background and divider color fall back to the dark defaults when the style
            // does not define them.
            mButtonBackgroundResId = themeColors.getResourceId(
                    R.styleable.BetterPickersDialogFragment_bpButtonBackground,
                    mButtonBackgroundResId);
            mDividerColor = themeColors.getColor(R.styleable.BetterPickersDialogFragment_bpDividerColor,
                    mDividerColor);
            // Recycling releases the TypedArray, so it must come after the last attribute read.
            themeColors.recycle();
        }

        initView();
    }

    private void initView() {
        // Because attachToRoot is true, the inflated children are added to this layout and the
        // returned view is this layout itself.
        View view =  LayoutInflater.from(getContext()).inflate(R.layout.betterpickers_time_picker_dialog, this, true);

        mSet = (Button) view.findViewById(R.id.set_button);

        Button cancel = (Button) view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onNumberPadAbort();
            }
        });

        mPicker = (TimePicker) view.findViewById(R.id.time_picker);
        mPicker.setSetButton(mSet);
        mSet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hours and minutes are read from the picker at click time, not cached.
                mCallBack.onNumberPadTimeSet(mPicker.getHours(), mPicker.getMinutes());
            }
        });

        View divider1 = view.findViewById(R.id.divider_1);

        // Set our themes and colors
        divider1.setBackgroundColor(mDividerColor);
        mSet.setTextColor(mTextColor);
        mSet.setBackgroundResource(mButtonBackgroundResId);
        cancel.setTextColor(mTextColor);
        cancel.setBackgroundResource(mButtonBackgroundResId);
        mPicker.setTheme(mTheme);
    }

    /**
     * Returns true when the key was consumed; Enter is always consumed here, and other keys report
     * whatever the picker returns.
     */
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            mSet.performClick();
            return true;
        }
        return mPicker.handleShortCuts(keyCode, event);
    }

    public int getHours(){
    	// -1 is returned whenever the set button is disabled, so callers must check for it before
    	// using the value.
    	return mSet.isEnabled() ? mPicker.getHours() : -1;
    }
    
    public int getMinutes(){
    	return mSet.isEnabled() ? mPicker.getMinutes() : -1;
    }

    /**
     * Receives the chosen hour and minute when set is clicked, or an abort when cancel is clicked.
     */
    public interface NumberPadTimePickerHandler {
        public void onNumberPadTimeSet(int hourOfDay, int minute);
        public void onNumberPadAbort();
    }
}
