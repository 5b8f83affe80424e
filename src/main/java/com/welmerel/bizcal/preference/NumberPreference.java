/*
 * Integer preference limited to a range taken from the NumberPreference attributes, with index 1
 * as the minimum and index 0 as the maximum. setValue accepts only values inside the range,
 * persists them and builds the summary from a plurals resource, a format string or the plain
 * number. A click opens NumberPickerDialogFragment, whose result comes back through
 * setValueFromDialog into setValue.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.dialogs.NumberPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

import java.util.Locale;

public class NumberPreference extends BasePreference {

    private int mValue = 0;
    private int mSummaryBase;
    private int mSummaryBasePlural;

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    private int mMinNumber;
    private int mMaxNumber;

    private void initAttrs(AttributeSet attrs, int styleID) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NumberPreference, styleID, styleID);

        // -1 marks an absent resource; the branches in setValue rely on it.
        mSummaryBasePlural = a.getResourceId(3, -1);
        mSummaryBase = a.getResourceId(2, -1);
        mMinNumber = a.getInt(1, 0);
        // Unset bounds default to 0 through Integer.MAX_VALUE.
        mMaxNumber = a.getInt(0, Integer.MAX_VALUE);
        a.recycle();
    }

    public void setValue(int value) {
        // we only want values between a certain range
        if (!(value < mMinNumber || value > mMaxNumber)) {
            boolean changed = callChangeListener(value);
            if (changed) {

                mValue = value;
                persistInt(mValue);
                notifyChanged();

                // The plurals resource wins over the plain format string when both are set, and
                // each receives the value as its format argument.
                if (mSummaryBasePlural != -1) {
                    setSummary(getContext().getResources().getQuantityString(mSummaryBasePlural, value, value));
                } else if (mSummaryBase != -1){
                    setSummary(getContext().getResources().getString(mSummaryBase, value));
                } else {
                    setSummary(String.format(Locale.getDefault(), "%d", value));
                }
            }
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // The context must be a SettingsActivity, since the cast throws for any other host.
        NumberPickerDialogFragment.showDialog((SettingsActivity) getContext(),
                null, "TAG:dialog.fragment.number.preference", this::setValueFromDialog, getTitle().toString(), mMinNumber, mMaxNumber, mValue, false, false, false);
    }

    @SuppressWarnings("unused")
    public void setValueFromDialog(Bundle args, boolean resultOk) {
        if (!resultOk && args != null) {
            setValue(args.getInt("extra.content.selected.number"));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring falls back to 0, which setValue drops when the minimum is above 0.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
