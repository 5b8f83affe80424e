/*
 * Integer-valued list preference whose labels and int values come from the IntListPreference
 * styled attributes or from the setters, with the chosen value stored as an int. setValue persists
 * the value, finds its index in mEntryValues and shows the matching label as the summary.
 * mValuePosition caches that index, with -1 meaning not yet found. A click opens
 * ListPickerDialogFragment with the labels and current index, and onActivityResult maps the
 * returned index back to an int value through setValue.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

public class IntListPreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    public IntListPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public IntListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    private String[] mEntries;
    private int[] mEntryValues;
    private int mValue;
    /**
     * Index of mValue in mEntryValues, or -1 when unknown or absent; getEntry and onClickPass
     * search again whenever it is -1.
     */
    private int mValuePosition = -1;

    private void initAttrs(AttributeSet attrs, int styleID) {

        TypedArray a =
                getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, styleID, styleID);

        try {

            CharSequence[] entries = a.getTextArray(0);

            // Values are loaded only when labels are given; without attribute 0 both arrays stay
            // null and the summary stays empty.
            if (entries != null) {

                mEntries = new String[entries.length];

                for (int i = 0; i < entries.length; i++) {
                    mEntries[i] = entries[i].toString();
                }

                // Get resource id of entryvalues
                int resID = a.getResourceId(1, 0);
                // Attribute 1 must reference an integer-array resource paired by index with the
                // labels, e.g. labels {"15 min", "30 min"} with values {15, 30}.
                mEntryValues = getContext().getResources().getIntArray(resID);
            }

        } finally { a.recycle(); }
    }

    @SuppressWarnings("unused")
    public void setEntriesAndEntryValues(String[] entries, int[] values) {
        mEntries = entries;
        mEntryValues = values;
        // New values can move the stored value to another index, so the cached position is dropped
        // and found again by getEntry.
        mValuePosition = -1;
        setSummary(getEntry());
    }

    @SuppressWarnings("unused")
    public void setEntries(String[] entries) {
        // Only labels change here, so the cached index still points at the same value and is kept.
        mEntries = entries;
        setSummary(getEntry());
    }

    @SuppressWarnings("unused")
    public void setEntryValues(int[] values) {
        mEntryValues = values;
        mValuePosition = -1;
        setSummary(getEntry());
    }

    public void setValue(int value) {
        // Nothing is stored or shown unless the change listener accepts the value.
        boolean changed = callChangeListener(value);
        if (changed) {

            mValue = value;
            persistInt(mValue);

            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    /**
     * Linear search returning the first matching index; with values {15, 30, 60} a value of 30
     * gives 1 and 45 gives -1.
     */
    private int findValuePosition(int value) {
        if(mEntryValues == null) {
            return -1;
        }

        for (int i = 0; i < mEntryValues.length; i++) {
            if(mEntryValues[i] == value) {
                return i;
            }
        }

        return -1;
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // When value was set without opening dialog
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }
        Bundle args =  ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition, false);

        // The picker opens only from these two activities, and any other context makes the click
        // do nothing; this preference is passed along as the result receiver.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing extra falls back to the current index, so the same value is set again.
            int newPosition = data.getIntExtra("selected_position", mValuePosition);
            if (newPosition != -1) {
                // The returned index must lie inside mEntryValues.
                setValue(mEntryValues[newPosition]);
            }

        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads the stored int with 0 as fallback; otherwise the Integer default from
        // onGetDefaultValue is unboxed, so a null default would throw.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public int getValue() {
        return mValue;
    }

    public String getEntry() {
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        // A value with no matching entry shows an empty summary.
        return mValuePosition != -1 ? mEntries[mValuePosition] : "";
    }
}
