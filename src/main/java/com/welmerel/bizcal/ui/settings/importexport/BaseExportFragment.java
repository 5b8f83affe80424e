/*
 * Base screen for exporting, with two picker lists: one filled from the subclass's
 * getListViewData, and a fixed list of output options (save on device or send as email). The
 * export button hands both adapters to the subclass's exportData. Both adapters are saved in
 * onSaveInstanceState and rebuilt through initListView, keyed by ADAPTER_LIST_ID and
 * ADAPTER_EXPORT_ID.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.calendar.R;

public abstract class BaseExportFragment extends BaseImportExportFragment {

    TextView mListHeadline;
    ListView mListView;
    Button mExportButton;
    ListView mListViewExport;
    protected ViewGroup mListViewExportLayout;
    protected ViewGroup mListViewLayout;
    private ListPickerDialogAdapter mListAdapter;
    private ListPickerDialogAdapter mExportAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_base_export, container, false);

        mListHeadline = (TextView) layout.findViewById(R.id.list_headline);
        mListViewLayout = (ViewGroup) layout.findViewById(R.id.import_export_list_layout);
        mListView = (ListView) layout.findViewById(R.id.list);
        mListViewExportLayout = (ViewGroup) layout.findViewById(R.id.export_file_options_layout);
        mListViewExport = (ListView) layout.findViewById(R.id.file_export_list);
        mExportButton = (Button) layout.findViewById(R.id.calendars_im_export_execute_btn);
        // The lambda reads the adapter fields at click time, so it sees the adapters assigned
        // further down in this method.
        mExportButton.setOnClickListener(v -> exportData(mListAdapter, mExportAdapter));
        mListHeadline.setText(getHeadline());
        mExportButton.setText(getString(R.string.export_file));

        Bundle bundle = savedInstanceState == null ? null : savedInstanceState;
        // Each adapter is restored from saved state when usable, otherwise built fresh. The id
        // keeps the two sets of bundle keys apart.
        mListAdapter = initListView(bundle, mListView, ADAPTER_LIST_ID);
        mExportAdapter = initListView(bundle, mListViewExport, ADAPTER_EXPORT_ID);

        return layout;
    }

    public abstract int getHeadline();

    public abstract void exportData(ListPickerDialogAdapter adapter0, ListPickerDialogAdapter adapter1);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveAdapter reads each adapter directly, so both must have been created in onCreateView
        // before state is saved.
        saveAdapter(outState, mListAdapter, ADAPTER_LIST_ID);
        saveAdapter(outState, mExportAdapter, ADAPTER_EXPORT_ID);
    }
}
