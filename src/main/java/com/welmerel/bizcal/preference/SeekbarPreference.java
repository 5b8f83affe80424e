/*
 * Stores an integer chosen with a seek bar, limited by a minimum, maximum and step read from
 * styled attributes. The bar works in step units: binding turns the stored value into a progress
 * position, dragging turns progress back into a value and updates only the summary, and releasing
 * the bar commits that value through setValue. setValue checks the range, asks the change
 * listener, persists and refreshes. The summary comes from a plurals resource if one is set, else
 * from a format string, else from the bare number.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.PreferenceViewHolder;

import com.welmerel.calendar.R;

import java.util.Locale;

public class SeekbarPreference extends BasePreference {

    private int mMinNumber;
    private int mMaxNumber;
    private int mIncrement;
    private int mSummaryBase;
    private int mSummaryBasePlural;

    private int mValue = 0;

    public SeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs, 0);
    }

    @SuppressWarnings("ResourceType")
    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, com.welmerel.bizcal.R.styleable.SeekPreference, defStyle, defStyle);

        // A resource id of -1 means the attribute was absent, and setPluralSummary uses that to
        // choose its fallback.
        mSummaryBasePlural = a.getResourceId(3, -1);
        mSummaryBase = a.getResourceId(2, -1);
        mIncrement = a.getInt(0, 1);
        mMinNumber = a.getInt(2, 0);
        mMaxNumber = a.getInt(1, 100);

        // The typed array is recycled only after every value has been copied into fields.
        a.recycle();

        setWidgetLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Progress counts steps rather than raw values, so min 0, max 100 and increment 5 give a
        // bar with 20 positions.
        seekBar.setMax((mMaxNumber - mMinNumber) / mIncrement);
        // With those settings a value of 35 maps to progress 7. Integer division drops any value
        // lying between two steps.
        seekBar.setProgress((mValue - mMinNumber) / mIncrement);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release of the bar stores the dragged value. If the change listener
                // refuses it, nothing is persisted.
                setValue(mValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // This inverts the binding map, so progress 7 gives 7 * 5 + 0 = 35.
                    mValue = (progress * mIncrement) + mMinNumber;
                    setPluralSummary(mValue);
                }
            }
        });
        seekBar.setEnabled(mIsPreferenceEnabled);
    }

    public void setValue(int value) {

        // An out-of-range or vetoed value is ignored, and the stored value and summary stay as
        // they were.
        if (value >= mMinNumber && value <= mMaxNumber && callChangeListener(value)) {
            mValue = value;
            setPluralSummary(value);
            persistInt(value);
            notifyChanged();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setPluralSummary(int number) {
        if (mSummaryBasePlural != -1) {
            // The number both picks the plural form and is formatted into the text.
            setSummary(getContext().getResources().getQuantityString(mSummaryBasePlural, number, number));
        } else if (mSummaryBase != -1) {
            setSummary(getContext().getResources().getString(mSummaryBase, number));
        } else {
            setSummary(String.format(Locale.getDefault(), "%d", number));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both the restored and the default value pass through setValue, so they are range-checked
        // and shown in the summary.
        setValue(restoreValue ? getPersistedInt(0) : (int) defaultValue);
    }
}
