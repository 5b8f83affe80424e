package com.welmerel.bizcal.ui.dialogs.timezone;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the time zone list with the text typed into the search field. An empty field brings back
 * the home, device and history zones.
 */
class TimeZoneTextWatcher implements TextWatcher {
    private final TimeZonePickerDialogAdapter mAdapter;

    TimeZoneTextWatcher(TimeZonePickerDialogAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mAdapter.performFilter(s.toString());
    }
}
