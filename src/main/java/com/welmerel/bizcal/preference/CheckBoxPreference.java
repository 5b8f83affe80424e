/*
 * A checkbox preference that keeps its value in mChecked, persists it as a boolean and mirrors it
 * onto a checkbox widget. The widget itself is not clickable. A row click passes BasePreference's
 * gating into onClickPass, which asks the change listener and then calls setChecked. Dependents
 * are disabled while unchecked. Instance state is parceled only when the preference is not
 * persistent.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.welmerel.calendar.R;

public class CheckBoxPreference extends BasePreference {
    private CheckBox mCheckBox;

    /**
     * Package-visible checked value. The widget only mirrors it.
     */
    boolean mChecked;
    /**
     * False until the first setChecked, so the first call persists even when the value equals the
     * default false.
     */
    private boolean mCheckedSet;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_checkbox);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        // For these two keys the summary may run to 100 lines, so long explanatory text is not cut
        // short.
        if (getKey() != null && (getKey().equals("analytics_opt_in") || getKey().equals("crashlytics_opt_in"))) {
            TextView textView = (TextView) view.findViewById(android.R.id.summary);
            if (textView != null) {
                textView.setMaxLines(100);
            }
        }

        // Assumes the widget layout contains a checkbox with this id.
        mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        mCheckBox.setChecked(mChecked);
        mCheckBox.setEnabled(mIsPreferenceEnabled);
        // Not clickable, so taps reach the row and travel through onClick to onClickPass.
        mCheckBox.setClickable(false);
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        boolean newValue = !isChecked();
        // The listener may veto the change, in which case nothing is persisted or redrawn.
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    public void setChecked(boolean checked) {
        final boolean changed = mChecked != checked;
        // On a fresh instance, setChecked(false) persists false and sets mCheckedSet without
        // notifying. A second setChecked(false) does nothing. setChecked(true) then persists,
        // updates the widget and notifies dependents and listeners.
        if (changed || !mCheckedSet) {
            mChecked = checked;
            mCheckedSet = true;
            persistBoolean(checked);
            if (mCheckBox != null) {
                mCheckBox.setChecked(mChecked);
            }
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public boolean shouldDisableDependents() {
        boolean shouldDisable = !mChecked;
        return shouldDisable || super.shouldDisableDependents();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, it reads the persisted boolean, with the current mChecked as fallback.
        // Otherwise it uses the XML default from onGetDefaultValue.
        setChecked(restoreValue ? getPersistedBoolean(mChecked) :
                (Boolean) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.checked = isChecked();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required. Any other state goes to super unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setChecked(myState.checked);
    }

    static class SavedState extends BaseSavedState {
        boolean checked;

        SavedState(Parcel source) {
            super(source);
            checked = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass fields and read back in the same order by the Parcel
            // constructor.
            dest.writeInt(checked ? 1 : 0);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable needs this creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
