/*
 * Loads the calendars once when the fragment is created and lists them by name and colour for a
 * multiple choice, with an attendees checkbox added below the list. On export, the chosen list
 * positions become matching arrays of calendar ids and titles. These go, with the checkbox state
 * and the email choice, into a bundle for the progress dialog. The checkbox state survives
 * recreation through the saved instance bundle.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;
import com.welmerel.bizcal.ui.settings.importexport.ImportExportActivity;
import com.welmerel.calendar.R;

/**
 * Exports the chosen calendars into one iCalendar file, saved on the device or sent by email. The
 * export itself runs in ImportExportCalendarsTask behind the progress dialog.
 */
public class ExportCalendarsFragment extends BaseExportFragment {

    private static final String KEY_EXPORT_ATTENDEES = "export_attendees";

    private CalendarModel[] mCalendars;
    private CheckBox mExportAttendees;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCalendars = CalendarLoaderHelper.loadCalendars(mActivity, false, true, false);
        // A null result becomes an empty array, so getListViewData and exportData can size and
        // index it without null checks.
        if (mCalendars == null) {
            mCalendars = new CalendarModel[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mExportAttendees = new CheckBox(mActivity);
        mExportAttendees.setText(R.string.export_attendees);
        // On first creation the box starts checked; after recreation it takes the saved value,
        // which falls back to true when the key is missing.
        mExportAttendees.setChecked(savedInstanceState == null || savedInstanceState.getBoolean(KEY_EXPORT_ATTENDEES, true));
        // mListViewExportLayout comes from the base class view built just above, so this must run
        // after super.onCreateView.
        mListViewExportLayout.addView(mExportAttendees);

        return view;
    }

    /**
     * All calendars in their colours, several may be chosen; none is preselected.
     */
    @Override
    public ListViewData getListViewData() {
        String[] names = new String[mCalendars.length];
        int[] colors = new int[mCalendars.length];
        for (int i = 0; i < mCalendars.length; i++) {
            names[i] = mCalendars[i].getName();
            colors[i] = mCalendars[i].getColor();
        }

        return new ListViewData(new int[0], names, colors, true, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mExportAttendees stays null until onCreateView has run, so the flag is only saved once
        // the view exists.
        if (mExportAttendees != null) {
            outState.putBoolean(KEY_EXPORT_ATTENDEES, mExportAttendees.isChecked());
        }
    }

    @Override
    public int getHeadline() {
        return R.string.select_calendars;
    }

    /**
     * adapter0 holds the calendars, adapter1 the output: position 1 sends the file by email.
     */
    @Override
    public void exportData(ListPickerDialogAdapter adapter0, ListPickerDialogAdapter adapter1) {
        int[] selected = adapter0.getSelectedPositions();
        // The first pass counts the valid selections to size the arrays. With three calendars, the
        // selections 0, 2 and 5 give a count of 2, because position 5 is skipped.
        int count = 0;
        for (int position : selected) {
            if (position < mCalendars.length) {
                count++;
            }
        }
        if (count == 0) {
            Toast.makeText(mActivity, getString(R.string.select_calendars_to_export), Toast.LENGTH_LONG).show();
            return;
        }

        String[] calendarIds = new String[count];
        String[] calendarTitles = new String[count];
        int i = 0;
        // The second pass uses the same bound check as the count, so i ends at count and ids and
        // titles stay paired in selection order.
        for (int position : selected) {
            if (position < mCalendars.length) {
                calendarIds[i] = mCalendars[position].getId();
                calendarTitles[i] = mCalendars[position].getName();
                i++;
            }
        }

        boolean sendMail = false;
        // Only a selected position 1 turns on email. Any other choice, or no choice, keeps the
        // file on the device.
        for (int position : adapter1.getSelectedPositions()) {
            if (position == 1) {
                sendMail = true;
            }
        }

        Bundle args = ImportExportCalendarsTask.createExportBundle(mExportAttendees.isChecked(), calendarIds, calendarTitles, sendMail);
        // The progress dialog runs the export, and its result comes back under REQUEST_PROGRESS.
        DialogActivity.open(this, ImportExportActivity.REQUEST_PROGRESS, ImportExportProgressDialogFragment.class, args);
    }
}
