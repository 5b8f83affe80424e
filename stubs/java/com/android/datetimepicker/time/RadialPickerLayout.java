// Stand-in for com.android.datetimepicker.time.RadialPickerLayout of the AOSP datetimepicker
// library (not served by any registry): the clock face of the time picker. It hands the work on to
// the platform's android.widget.TimePicker.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    private android.widget.TimePicker mClock;

    public RadialPickerLayout(Context context) {
        super(context);
        mClock = new android.widget.TimePicker(context);
        addView(mClock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("deprecation")
    void initialize(int hourOfDay, int minute, boolean is24HourMode) {
        mClock.setIs24HourView(is24HourMode);
        // The Integer setters and getters work from API 1 on, the int ones only from API 23.
        mClock.setCurrentHour(hourOfDay);
        mClock.setCurrentMinute(minute);
    }

    @SuppressWarnings("deprecation")
    int getHours() {
        return mClock.getCurrentHour();
    }

    @SuppressWarnings("deprecation")
    int getMinutes() {
        return mClock.getCurrentMinute();
    }
}
