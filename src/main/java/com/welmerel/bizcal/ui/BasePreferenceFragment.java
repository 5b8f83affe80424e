/*
 * Base preference screen that stores its host BaseActivity, removes list dividers, and forwards
 * activity results to the preference named in the result Intent. Preferences receive results only
 * by implementing OnActivityResultListener.
 */
package com.welmerel.bizcal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class BasePreferenceFragment extends PreferenceFragmentCompat {

    public interface OnActivityResultListener {
        /**
         * The returned boolean is ignored by the forwarding code below.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    protected BaseActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if(v != null && getListView() != null) {
            // A null divider removes the lines drawn between preference rows.
            setDivider(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes from 10000 up are forwarded to the preference named in the result
        if(requestCode >= 10000 && data != null) {
            // This extra names the target preference; with no key, or a preference that is not a
            // listener, nothing is forwarded, though super still runs.
            String key = data.getStringExtra("untouched_value_1");
            if(key != null) {
                Preference pref = findPreference(key);
                if(pref instanceof OnActivityResultListener) {
                    ((OnActivityResultListener) pref).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
