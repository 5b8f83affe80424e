// Stand-in for com.android.datetimepicker.time.TimePicker of the AOSP datetimepicker library (not
// served by any registry): a clock time picker view (a RadialPickerLayout) with its own cancel and
// done buttons, reporting to an OnTimeSetListener.
package com.android.datetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TimePicker extends LinearLayout {
    private OnTimeSetListener mCallback;
    private RadialPickerLayout mTimePicker;
    private LinearLayout mButtonBar;

    public interface OnTimeSetListener {
        /**
         * @param done true when the user finished with the done button or the caller asked to
         *             finish; false when the time is only handed over.
         */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, boolean done);

        void onAbort();
    }

    public TimePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);

        mTimePicker = new RadialPickerLayout(context);
        addView(mTimePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mButtonBar = new LinearLayout(context);
        mButtonBar.setOrientation(HORIZONTAL);
        mButtonBar.setGravity(Gravity.END);

        Button cancel = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onAbort();
                }
            }
        });
        mButtonBar.addView(cancel);

        Button done = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimeAndFinish(true);
            }
        });
        mButtonBar.addView(done);

        addView(mButtonBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The theme value is the app's colour theme setting; the views take their colours from the
     * context's theme, which the app sets from the same setting.
     */
    public void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode, int theme) {
        mCallback = callback;
        mTimePicker.initialize(hourOfDay, minute, is24HourMode);
    }

    /**
     * Shows or hides the picker's own cancel and done buttons.
     */
    public void setButtonVisibility(boolean visible) {
        mButtonBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Hands the shown time to the listener, telling it whether the picking is finished.
     */
    public void setTimeAndFinish(boolean finish) {
        if (mCallback != null) {
            mCallback.onTimeSet(mTimePicker, mTimePicker.getHours(), mTimePicker.getMinutes(), finish);
        }
    }
}
