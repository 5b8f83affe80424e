/*
 * Multi-choice list preference whose value is a set of strings saved with putStringSet. Labels
 * come from attribute 0, but values must be supplied with setEntryValues because the attributes
 * provide only labels. A click turns the stored set into the indexes of matching entry values and
 * opens ListPickerDialogFragment with them. onActivityResult maps the returned indexes back to
 * values and calls setValues, which clears the cached indexes so the next click rebuilds them.
 */
package com.welmerel.bizcal.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class MultiSelectListPreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    private String[] mEntries;
    private String[] mEntryValues;
    private int[] mColors;
    /**
     * Starts as an empty set so the first restore has a non-null fallback.
     */
    private Set<String> mValues = new HashSet<>();
    /**
     * Cached indexes of the selected entries; null means they must be rebuilt from mValues.
     */
    private int[] mValuesPositions;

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
            }

        } finally { a.recycle(); }
    }

    @SuppressWarnings("unused")
    public void setEntries(String[] entries) {
        mEntries = entries;
    }

    @SuppressWarnings("unused")
    public void setEntryValues(String[] values) {
        mEntryValues = values;
    }

    @SuppressLint("NewApi")
    public void setValues(Set<String> values) {
        // Cleared before the listener check, so even a rejected change forces a rebuild on the
        // next click.
        mValuesPositions = null;
        boolean changed = callChangeListener(values);
        if (changed) {
            mValues = values;
            persistStringSet(mValues);
            notifyChanged();
        }
    }

    public void setValues(String[] values) {
        mValuesPositions = null;
        // A TreeSet drops duplicates and sorts the values, e.g. {"b", "a", "b"} becomes {"a",
        // "b"}.
        setValues(new TreeSet<>(Arrays.asList(values)));
    }

    @SuppressWarnings("unused")
    public void executeOnClick() {
        onClickPass();
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        if (mValuesPositions == null) {
            // When value was set without opening dialog
            Set<String> filterColorsList = mValues;
            // The array is sized to the set; entries are scanned in array order and only matching
            // ones are recorded.
            mValuesPositions = new int[filterColorsList.size()];
            int counter = 0;
            // mEntryValues must be set before the first click, and a stored value without an entry
            // is skipped.
            for (int i = 0; i < mEntryValues.length; i++) {
                if (filterColorsList.contains(mEntryValues[i])) {
                    mValuesPositions[counter] = i;
                    counter++;
                }
            }
            // Trims unused slots: with values {"b", "x"} and entry values {"a", "b", "c"} the
            // array starts with length 2, only index 1 is filled, and the result is {1}.
            mValuesPositions = Arrays.copyOf(mValuesPositions, counter);
        }

        Bundle args;
        if (mColors == null) {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuesPositions);
        } else {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, null, mColors, mValuesPositions);
        }

        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The returned positions are mapped to values; the next click rebuilds positions
            // from the stored set.
            mValuesPositions = data.getIntArrayExtra("selected_positions");
            if (mValuesPositions != null) {
                // Each returned index must lie inside mEntryValues.
                Set<String> values = new HashSet<>(mValuesPositions.length);
                for (int mValuesPosition : mValuesPositions) {
                    values.add(mEntryValues[mValuesPosition]);
                }
                setValues(values);
            }
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Set<String> values = null;
        // Only a Set default is used; any other default leaves values null, which setValues hands
        // to persistStringSet.
        if (defaultValue instanceof Set<?>) {
            values = (Set<String>) defaultValue;
        }

        // Restoring uses the current mValues as the fallback, which is an empty set on first use.
        setValues(restoreValue ? getPersistedStringSet(mValues) : values);
    }

    @Override
    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        // With persistence off, the fallback is returned without reading storage.
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        return getSharedPreferences().getStringSet(getKey(), defaultReturnValue);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean persistStringSet(Set<String> values) {
        if (shouldPersist()) {
            // A null set removes the key instead of storing it.
            if (values == null) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.remove(getKey());
                editor.apply();
                return true;
            }
            // Compares with the stored set and skips the write when they are equal.
            if (values.equals(getPersistedStringSet(null))) {
                // It's already there, so the same as persisting
                return true;
            }
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putStringSet(getKey(), values);
            editor.apply();
            return true;
        }
        // false signals that nothing was persisted because persistence is off.
        return false;
    }
}
