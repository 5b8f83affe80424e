/*
 * Stores a time of day as minutes since midnight and shows it in the device's 12- or 24-hour
 * style. Clicking opens a time picker only when the preference sits in the widget configuration or
 * settings activity. A confirmed pick goes through setTimeValue, which turns hours and minutes
 * into minutes and calls setValue. setValue consults the change listener, persists the value and
 * rewrites the summary.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.calendar.R;

import java.util.Locale;

public class TimePreference extends BasePreference {
	private int mValue = 0;
	private Context mContext = null;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	public void setValue(int value) {
		if (callChangeListener(value)) {
			mValue = value;
			persistInt(value);
			notifyChanged();

			// A value of a day or more wraps around, so 1500 becomes 60 and shows as 01:00.
			int intValue = mValue % 1440;
			if (DateFormat.is24HourFormat(mContext)) {
				setSummary(String.format(Locale.getDefault(),"%02d:%02d", (intValue / 60), (intValue % 60)));
			} else {
				int hours = intValue / 60;
				int minutes = intValue % 60;
				// For 810 minutes, hour 13 is pm and becomes 1, giving "1:30 pm". Midnight, 0,
				// gives "12 am".
				String postfix = mContext.getString((hours >= 12) ? R.string.pm : R.string.am).toLowerCase();
				hours = hours % 12;
				if (hours == 0) {
					hours = 12;
				}

				// A whole hour drops the minutes, giving "9 am" rather than "9:00 am".
				if (minutes == 0) {
					setSummary(String.valueOf(hours).concat(" ").concat(postfix));
				} else {
					setSummary(String.format(Locale.getDefault(),"%d:%02d ", hours, minutes).concat(postfix));
				}
			}
		}
	}

	@Override
	protected void onClickPass() {
		super.onClickPass();

		BaseActivity activity;
		Context context = getContext();
		// From any other host context no dialog is shown and the click does nothing more.
		activity = (context instanceof WidgetConfigureActivity) ? (WidgetConfigureActivity) context
				: (context instanceof SettingsActivity) ? (SettingsActivity) context : null;

		if (activity != null) {
			int intValue = mValue % 1440;
			TimePickerDialogFragment.showDialog(activity, null, null, (args, canceled) -> {
				if (!canceled) {
					setTimeValue(args);
				}
			}, getTitle().toString(), (intValue / 60), (intValue % 60), false, false);
		}
	}

	public void setTimeValue(Bundle args) {
		int intValue = mValue % 1440;
		// With no bundle the current time is set again, reduced to within one day.
		setValue(args == null ?
				(intValue / 60) * 60 + (intValue % 60) :
				args.getInt("extra.content.time.picker.hours") * 60 + args.getInt("extra.content.time.picker.minutes"));
	}

	// ---------- Overwritten methods ----------

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue(restoreValue ? getPersistedInt(0) : (int) defaultValue);
	}
}
