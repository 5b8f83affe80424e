/*
 * Stores a ringtone URI as a string and shows the ringtone's title as the summary. While
 * mProcessClicks is true, a click opens RingtonePickerDialogFragment with the current URI, and
 * onActivityResult stores the string it returns and refreshes the title. The title comes from
 * RingtoneManager, and the silent label is used for an empty URI or a ringtone that cannot be
 * resolved.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.RingtonePickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.calendar.R;

public class RingtonePreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    String mUri;

    /**
     * When false, clicks open no picker.
     */
    boolean mProcessClicks = true;

    public RingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Only persists and notifies; callers set the summary afterwards with getRingtoneTitle.
     */
    public void setValue(String value) {
        boolean changed = callChangeListener(value);
        if (changed) {

            mUri = value;
            persistString(mUri);
            notifyChanged();
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        if (mProcessClicks) {
            // The context must be a SettingsActivity for the cast to succeed.
            Bundle args = RingtonePickerDialogFragment.createBundle(getTitle().toString(), mUri, true);
            ((SettingsActivity) getContext()).callStartActivityForResult(this, RingtonePickerDialogFragment.class, args);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The new value is read from the "primary_titles" extra, and the summary is refreshed
            // after it is stored.
            setValue(data.getStringExtra("primary_titles"));
            setSummary(getRingtoneTitle());
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // Restoring falls back to an empty string, which shows the silent label.
        setValue(restoreValue ? getPersistedString("") : (String) defaultValue);
        setSummary(getRingtoneTitle());
    }

    private String getRingtoneTitle() {

        // TextUtils.isEmpty covers both null and "".
        if(!TextUtils.isEmpty(mUri)) {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(mUri));
            // Handle unavailable default ringtones
            if(ringtone != null) {
                return ringtone.getTitle(getContext());
            } else {
                return getContext().getString(R.string.silent);
            }
        } else {
            return getContext().getString(R.string.silent);
        }
    }
}
