/*
 * Long-valued variant of the list flow, in which labels come from attribute 0 and values from an
 * integer-array resource in attribute 1, widened to long. The value is persisted as a long.
 * setValue stores it, caches its index and shows the matching label. A click opens
 * ListPickerDialogFragment with labels and index, and onActivityResult turns the chosen index back
 * into a long value through setValue.
 */
package com.welmerel.bizcal.preference;

import android.annotation.SuppressLint;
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

public class LongListPreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    @SuppressLint("CustomViewStyleable")
    public LongListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    private String[] mEntries;
    private long[] mEntryValues;
    private int[] mColors;
    private long mValue;
    /**
     * -1 means the index of mValue is unknown or the value has no entry; lookups repeat while it
     * stays -1.
     */
    private int mValuePosition = -1;

    private void initAttrs(AttributeSet attrs, int styleID) {

        TypedArray a =
                getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, styleID, styleID);

        try {

            CharSequence[] entries = a.getTextArray(0);

            if (entries != null) {

                mEntries = new String[entries.length];

                for (int i = 0; i < entries.length; i++) {
                    mEntries[i] = entries[i].toString();
                }

                // Attribute 1 holds the resource of the matching values, an int array.
                int[] entryValues = getContext().getResources().getIntArray(a.getResourceId(1, 0));
                // Each int is copied into a long array so values compare directly with the stored
                // long; they stay within int range.
                mEntryValues = new long[entryValues.length];
                for (int i = 0; i < entryValues.length; i++) {
                    mEntryValues[i] = entryValues[i];
                }
            }

        } finally { a.recycle(); }
    }

    public void setValue(long value) {
        // Storage, index and summary change only if the listener accepts the value.
        boolean changed = callChangeListener(value);
        if (changed) {
            mValue = value;
            persistLong(mValue);

            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    private int findValuePosition(long value) {
        if(mEntryValues == null) {
            return -1;
        }

        for (int i = 0; i < mEntryValues.length; i++) {
            // The first matching index is used, e.g. values {5, 10} with 10 give 1.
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

        Bundle args;
        if (mColors == null) {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition, false);
        } else {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, null, mColors, mValuePosition);
        }

        // Only these two hosts open the picker; any other context leaves the click without effect.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing extra falls back to the current index.
            int newPosition = data.getIntExtra("selected_position", mValuePosition);
            if (newPosition != -1) {
                setValue(mEntryValues[newPosition]);
            }

        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, which onSetInitialValue casts to Integer.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The ternary unboxes the Integer default and widens it to long to match getPersistedLong,
        // so a default of 30 becomes 30L.
        setValue(restoreValue ? getPersistedLong(0) : (Integer) defaultValue);
    }

    public String getEntry() {
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        // An empty summary is shown when the value has no entry.
        return mValuePosition != -1 ? mEntries[mValuePosition] : "";
    }
}
