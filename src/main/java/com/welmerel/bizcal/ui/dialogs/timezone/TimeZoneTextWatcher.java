package com.welmerel.bizcal.ui.dialogs.timezone;

import com.welmerel.bizcal.misc.CommonTextWatcher;

/**
 * Filters the time zone list with the text typed into the search field. An empty field brings back
 * the home, device and history zones.
 */
class TimeZoneTextWatcher extends CommonTextWatcher {
    private final TimeZonePickerDialogAdapter mAdapter;

    TimeZoneTextWatcher(TimeZonePickerDialogAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mAdapter.performFilter(s.toString());
    }
}
