/*
 * Shared base for the import and export fragments. onCreate casts the host to ImportExportActivity
 * and, if external storage is not mounted, shows a toast and finishes the activity. saveAdapter
 * and initListView round-trip a ListPickerDialogAdapter through a Bundle. Every key gets the
 * adapter id as a suffix, so two adapters can share one bundle. initListView rebuilds an adapter
 * from that state or creates it from ListViewData. In both cases it attaches the adapter to the
 * ListView and maps item clicks to selectPosition.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.calendar.R;

import java.util.ArrayList;

public abstract class BaseImportExportFragment extends Fragment {

    /**
     * Appended to the key strings, so for example the primary items go under "adapter_primary0"
     * and "adapter_primary1".
     */
    public static final int ADAPTER_LIST_ID = 0;
    public static final int ADAPTER_EXPORT_ID = 1;
    protected static final String ADAPTER_PRIMARY_KEY = "adapter_primary";
    protected static final String ADAPTER_NON_SELECTABLE_POS_KEY = "adapter_not_selectable_positions";
    protected static final String ADAPTER_SELECTED_POS_KEY = "adapter_selected_positions";
    protected static final String ADAPTER_COLORS = "adapter_colors";
    protected static final String ADAPTER_MULTI_SELECT = "adapter_multi_select";
    protected static final String ADAPTER_NO_PADDING_BETWEEN_ITEMS = "adapter_no_padding_between_items";
    protected ImportExportActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mActivity = (ImportExportActivity) getActivity();
        // Only a mounted state passes; any other storage state closes the host activity.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mActivity, getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();
            mActivity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2342 with RESULT_OK closes the activity; every other result is left to
        // the superclass.
        if (requestCode == 2342) {
            if (resultCode == Activity.RESULT_OK) {
                mActivity.finish();
            }
        }
    }

    /**
     * The adapter must be non-null. Each of its six properties goes under its own key plus the id.
     */
    protected void saveAdapter(Bundle outState, ListPickerDialogAdapter adapter, int id) {
        outState.putStringArray(ADAPTER_PRIMARY_KEY + id, adapter.getPrimary());
        outState.putIntegerArrayList(ADAPTER_NON_SELECTABLE_POS_KEY + id, adapter.getNotSelectablePositions());
        outState.putIntArray(ADAPTER_SELECTED_POS_KEY + id, adapter.getSelectedPositions());
        outState.putIntArray(ADAPTER_COLORS + id, adapter.getColors());
        outState.putBoolean(ADAPTER_MULTI_SELECT + id, adapter.isMultiSelect());
        outState.putBoolean(ADAPTER_NO_PADDING_BETWEEN_ITEMS + id, adapter.hasNoPaddingBetweenItems());
    }

    protected ListPickerDialogAdapter initListView(Bundle savedInstanceState, ListView listView, final int id) {
        ListPickerDialogAdapter listAdapter = null;
        if (savedInstanceState != null) {
            String[] primary = savedInstanceState.getStringArray(ADAPTER_PRIMARY_KEY + id);
            ArrayList<Integer> notSelectablePositions = savedInstanceState.getIntegerArrayList(ADAPTER_NON_SELECTABLE_POS_KEY + id);
            int[] selectedPositions = savedInstanceState.getIntArray(ADAPTER_SELECTED_POS_KEY + id);
            int[] colors = savedInstanceState.getIntArray(ADAPTER_COLORS + id);
            boolean multiSelect = savedInstanceState.getBoolean(ADAPTER_MULTI_SELECT + id);
            boolean noPaddingBetweenItems = savedInstanceState.getBoolean(ADAPTER_NO_PADDING_BETWEEN_ITEMS + id);

            // Saved state is used only if primary items and selected positions exist. The list
            // adapter also needs non-selectable positions or colors, while the export adapter
            // needs neither. Anything else falls through to a fresh build.
            if (primary != null && selectedPositions != null && (notSelectablePositions != null || colors != null || id == ADAPTER_EXPORT_ID)) {
                // Without saved colors, the adapter is rebuilt with its non-selectable positions.
                // With colors, the other constructor is used and non-selectable positions are
                // passed as null.
                if (colors == null) {
                    listAdapter = new ListPickerDialogAdapter(mActivity, this, primary, notSelectablePositions, true);
                } else {
                    listAdapter = new ListPickerDialogAdapter(mActivity, this, primary, null, colors, null, null, false, true, -1);
                }

                listAdapter.setSelectedPositions(selectedPositions, multiSelect);
                listAdapter.setNoPaddingBetweenItems();
                listView.setAdapter(listAdapter);
                listView.setScrollbarFadingEnabled(false);

                if (noPaddingBetweenItems && id == ADAPTER_LIST_ID) {
                    listAdapter.setNoPaddingBetweenItems();
                }

                final ListPickerDialogAdapter listAdapterFinal = listAdapter;
                // The adapter is copied to a final local so the click lambda can capture it.
                listView.setOnItemClickListener((parent, view, position, id1) -> listAdapterFinal.selectPosition(position));
                return listAdapter;
            }
        }

        ListViewData data;
        // The export options are two entries, with position 0 (save on device) preselected and
        // single selection.
        if (id == ADAPTER_EXPORT_ID) {
            String sendAsEmail = getString(R.string.send_as_email);
            data = new ListViewData(new int[]{0}, new String[]{getString(R.string.save_on_device), sendAsEmail}, null, false, false);
        } else {
            data = getListViewData();
        }

        listAdapter = new ListPickerDialogAdapter(mActivity, this, data.items, true, false);
        // Colors are applied only to the main list, never to the export options.
        if (data.colors != null && id == ADAPTER_LIST_ID) {
            listAdapter.setColors(data.colors);
        }
        listAdapter.setSelectedPositions(data.selectedPositions, data.multiSelect);
        listAdapter.setNoPaddingBetweenItems();
        listView.setAdapter(listAdapter);
        listView.setScrollbarFadingEnabled(false);

        final ListPickerDialogAdapter listAdapterFinal = listAdapter;
        listView.setOnItemClickListener((parent, view, position, id1) -> listAdapterFinal.selectPosition(position));

        // Padding and deselect flags apply only to the main list. deselectAllItems passes an
        // all-false boolean array as long as the item list.
        if (id == ADAPTER_LIST_ID) {
            if (data.noPaddingBetweenItems) {
                listAdapter.setNoPaddingBetweenItems();
            }

            if (data.deselectAllItems) {
                listAdapter.setSelectablePositions(new boolean[data.items.length], false);
            }
        }
        return listAdapter;
    }

    public abstract ListViewData getListViewData();

    /**
     * The five-argument constructor keeps the given selection. The three-argument one leaves
     * colors null and padding off, and sets deselectAllItems.
     */
    public static class ListViewData {
        int[] selectedPositions;
        String[] items;
        int[] colors;
        boolean multiSelect;
        boolean noPaddingBetweenItems;
        boolean deselectAllItems;

        public ListViewData(int[] selectedPositions, String[] items, int[] colors, boolean multiSelect, boolean noPaddingBetweenItems) {
            this.selectedPositions = selectedPositions;
            this.items = items;
            this.colors = colors;
            this.multiSelect = multiSelect;
            this.noPaddingBetweenItems = noPaddingBetweenItems;
            this.deselectAllItems = false;
        }

        public ListViewData(int[] selectedPositions, String[] items, boolean multiSelect) {
            this.selectedPositions = selectedPositions;
            this.items = items;
            this.multiSelect = multiSelect;
            this.deselectAllItems = true;
        }
    }
}
