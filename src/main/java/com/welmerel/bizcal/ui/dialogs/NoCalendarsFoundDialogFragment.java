/*
 * Tells the user that no calendars were found, using an explanation string with the calendars
 * label filled in. The host must be a DialogActivity. The OK button finishes it with RESULT_OK,
 * while callFinish finishes it with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.calendar.R;

public class NoCalendarsFoundDialogFragment extends BaseDialogFragment {
    private DialogActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if the host activity is not a DialogActivity.
        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle extrasBundle) {
        View view = inflater.inflate(R.layout.dialog_no_calendars_found, container, false);
        TextView textView = view.findViewById(R.id.no_calendars_found_explanation);

        String text = getString(R.string.no_calendar_explanation, getString(R.string.calendars));
        textView.setText(text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The OK button's click listener calls finish, which reports RESULT_OK.
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.no_calendar_found);
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish() {
        mActivity.finish(Activity.RESULT_OK, null);
    }
}
