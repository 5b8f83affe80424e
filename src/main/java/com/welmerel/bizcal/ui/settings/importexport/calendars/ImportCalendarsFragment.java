/*
 * Lets the user pick an iCalendar file from the list of found files and one writable calendar from
 * a second list, then hands both to the import task. onCreate loads the calendars once, and
 * onCreateView builds their list and the attendees checkbox in the right column. getListViewData
 * turns the calendars into names, colours and a preselected position. importData checks that a
 * valid calendar is chosen, packs the file path, the calendar as JSON and the checkbox state into
 * a bundle, and opens the progress dialog. Adapter and checkbox state go through the
 * saved-instance bundle.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportFragment;
import com.welmerel.bizcal.ui.settings.importexport.FileBaseAdapter;
import com.welmerel.bizcal.ui.settings.importexport.ImportExportActivity;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.io.File;

/**
 * Imports one iCalendar file into one writable calendar. The files found on the storage are
 * listed on the left, the calendars on the right; the import itself runs in
 * ImportExportCalendarsTask behind the progress dialog.
 */
public class ImportCalendarsFragment extends BaseImportFragment {

    /**
     * Bundle key for the attendees checkbox, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String KEY_IMPORT_ATTENDEES = "import_attendees";

    /**
     * Never null once onCreate has run, so the length checks in getListViewData and importData can
     * rely on it.
     */
    private CalendarModel[] mCalendars;
    private ListPickerDialogAdapter mCalendarAdapter;
    private CheckBox mImportAttendees;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only calendars the user may write to can take the imported events.
        mCalendars = CalendarLoaderHelper.loadCalendars(mActivity, true, true, false);
        // A failed load becomes an empty array, so the list shows no calendars and importData asks
        // the user to select one.
        if (mCalendars == null) {
            mCalendars = new CalendarModel[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated straight into the right column of the base layout, which is why the returned
        // view is not added again.
        View calendarsView = inflater.inflate(R.layout.fragment_import_calendars, mRightColumnLayout, true);
        ListView calendarsListView = (ListView) calendarsView.findViewById(R.id.import_calendars_list);
        mImportAttendees = (CheckBox) calendarsView.findViewById(R.id.import_calendars_attendees);
        // Only a recreated fragment restores the checkbox; a fresh one keeps the layout's default
        // state.
        if (savedInstanceState != null) {
            mImportAttendees.setChecked(savedInstanceState.getBoolean(KEY_IMPORT_ATTENDEES));
        }

        // Uses the same ADAPTER_LIST_ID as saveAdapter, so the chosen calendar survives
        // recreation.
        mCalendarAdapter = initListView(savedInstanceState, calendarsListView, ADAPTER_LIST_ID);

        return view;
    }

    /**
     * The writable calendars in their colours, single choice, with the default calendar for new
     * events preselected.
     */
    @Override
    public ListViewData getListViewData() {
        String[] names = new String[mCalendars.length];
        int[] colors = new int[mCalendars.length];
        // Stays -1 when no calendar matches the default calendar setting.
        int selectedPosition = -1;
        // The setting is turned into text because calendar ids are compared as strings: setting 5
        // matches the calendar whose id is "5".
        String standardCalendarId = String.valueOf(Settings.EventDefaults.getStandardCalendar(mActivity));

        for (int i = 0; i < mCalendars.length; i++) {
            names[i] = mCalendars[i].getName();
            colors[i] = mCalendars[i].getColor();
            if (standardCalendarId.equals(mCalendars[i].getId())) {
                // If several calendars matched, the last one would be selected.
                selectedPosition = i;
            }
        }

        return new ListViewData(new int[]{selectedPosition}, names, colors, false, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either view field may still be null if state is saved before onCreateView has run.
        if (mCalendarAdapter != null) {
            saveAdapter(outState, mCalendarAdapter, ADAPTER_LIST_ID);
        }
        if (mImportAttendees != null) {
            outState.putBoolean(KEY_IMPORT_ATTENDEES, mImportAttendees.isChecked());
        }
    }

    @Override
    protected int getHeadline() {
        return R.string.calendar_files;
    }

    @Override
    protected String[] searchFileExtensions() {
        return new String[]{".ics", ImportCalendars.ICS_EXTENSION_ICAL, ImportCalendars.ICS_EXTENSION_ICALENDAR};
    }

    @Override
    protected boolean fileSelected(String givenFilePath) {
        // Only an existing regular file counts as a selection; a null path or a folder does not.
        return givenFilePath != null && new File(givenFilePath).isFile();
    }

    @Override
    protected void importData(FileBaseAdapter adapter) {
        int[] selectedCalendars = mCalendarAdapter.getSelectedPositions();
        // Rejects both no selection and a position beyond the calendars; with an empty array any
        // position fails, so the toast appears.
        if (selectedCalendars.length == 0 || selectedCalendars[0] >= mCalendars.length) {
            Toast.makeText(mActivity, getString(R.string.select_calendar_to_import_into), Toast.LENGTH_LONG).show();
            return;
        }

        String filePath = adapter.getFilePath(adapter.getSelectedPosition());
        // The calendar travels through the bundle as a JSON string.
        String selectedCalendar = Util.getGson().toJson(mCalendars[selectedCalendars[0]]);

        Bundle args = ImportExportCalendarsTask.createImportBundle(mImportAttendees.isChecked(), filePath, selectedCalendar);
        // The result comes back to BaseImportExportFragment, which closes the screen once the
        // progress dialog is confirmed.
        DialogActivity.open(this, ImportExportActivity.REQUEST_PROGRESS, ImportExportProgressDialogFragment.class, args);
    }
}
