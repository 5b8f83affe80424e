/*
 * String-valued variant of the same list flow, in which labels and values are both text arrays
 * read from the IntListPreference attributes and the value is persisted as a string. setValue
 * stores the value, caches its index and sets the matching label as the summary. A click sends the
 * labels and index to ListPickerDialogFragment, and the chosen index comes back through
 * onActivityResult. When mColors is set, the dialog bundle also carries colors.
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

public class ListPreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    private String[] mEntries;
    private String[] mEntryValues;
    private int[] mColors;
    private String mValue;
    /**
     * -1 means the index of mValue is not known yet or the value is not among the entry values.
     */
    private int mValuePosition = -1;

    @SuppressLint("CustomViewStyleable")
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    private void initAttrs(AttributeSet attrs, int styleID) {

        // Uses the IntListPreference attribute set: the labels, attribute 0, and the array of the
        // matching values, attribute 1, read as text.
        TypedArray a =
                getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, styleID, styleID);

        try {

            CharSequence[] entries = a.getTextArray(0);

            if (entries != null) {

                mEntries = new String[entries.length];

                for (int i = 0; i < entries.length; i++) {
                    mEntries[i] = entries[i].toString();
                }

                // Attribute 1 is read whenever labels exist, so both attributes must be given
                // together and be the same length for indexes to pair up.
                CharSequence[] entryValues = a.getTextArray(1);
                mEntryValues = new String[entryValues.length];
                for (int i = 0; i < entryValues.length; i++) {
                    mEntryValues[i] = entryValues[i].toString();
                }
            }

        } finally { a.recycle(); }
    }

    public void setValue(String value) {
        // The listener can veto the change, in which case nothing is stored and the summary is
        // unchanged.
        boolean changed = callChangeListener(value);
        if (changed) {
            mValue = value;
            persistString(mValue);

            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    private int findValuePosition(String value) {
        if(mEntryValues == null) {
            return -1;
        }

        for (int i = 0; i < mEntryValues.length; i++) {
            // Matching uses equals on each entry value, so a null value never matches and gives
            // -1.
            if(mEntryValues[i].equals(value)) {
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
        // Two bundle forms: labels only, or labels with a null second array plus the colors.
        if (mColors == null) {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition, false);
        } else {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, null, mColors, mValuePosition);
        }

        // Only these two hosts open the picker; in any other context the click does nothing.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing extra falls back to the current index, re-setting the same value.
            int newPosition = data.getIntExtra("selected_position", mValuePosition);
            if (newPosition != -1) {
                setValue(mEntryValues[newPosition]);
            }

        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default comes from the XML attribute as a string, null if absent.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring falls back to an empty string, which only matches an entry whose value is "".
        setValue(restoreValue ? getPersistedString("") : (String) defaultValue);
    }

    public String getEntry() {
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        // A value with no matching entry shows an empty summary.
        return mValuePosition != -1 ? mEntries[mValuePosition] : "";
    }
}
