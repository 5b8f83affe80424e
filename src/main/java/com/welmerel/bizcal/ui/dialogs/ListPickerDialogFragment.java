/*
 * Shows a list picker dialog whose contents and mode come from argument bundles built by the
 * createBundle overloads, and returns the choice to the hosting DialogActivity as an Intent.
 * getContentView reads the arguments to choose between click-to-choose, single select and multi
 * select, builds a ListPickerDialogAdapter and restores any selection saved in
 * onSaveInstanceState. onActivityCreated adds OK, and for the start fragment Cancel, only when the
 * choice is not made on click. finish packs either the selected positions array or the single
 * position with its title.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.calendar.R;

public class ListPickerDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Cast in onCreate; every finish path goes through it, so the host activity must be a
     * DialogActivity.
     */
    protected DialogActivity mActivity;
    protected ListPickerDialogAdapter mAdapter;
    /**
     * True when one click picks the item and closes the dialog, with no buttons and no selection
     * controls.
     */
    private boolean mSelectOnClick;
    private boolean[] mProListPositions;
    private boolean mIsFeatureEnabled;


    /**
     * The title key is left out when null, so getTitle falls back to its default string.
     */
    public static Bundle createBundle(final String title, final String[] primaryTitles) {
        final Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        args.putStringArray("primary_titles", primaryTitles);
        return args;
    }

    /**
     * A selected position of -1 means nothing is preselected.
     */
    public static Bundle createBundle(final String title, final String[] primaryTitles, final int selectedPosition, boolean forceLayoutLtr) {
        final Bundle args = createBundle(title, primaryTitles);
        args.putInt("selected_position", selectedPosition);
        args.putBoolean("force_layout_ltr", forceLayoutLtr);
        return args;
    }

    /**
     * The presence of selected_positions is what turns on multi select in getContentView.
     */
    public static Bundle createBundle(String title, String[] primaryTitles, int[] selectedPositions) {
        final Bundle args = createBundle(title, primaryTitles);
        args.putIntArray("selected_positions", selectedPositions);
        return args;
    }

    public static Bundle createBundle(String title, String[] primaryTitles, String[] secondaryTitles, int[] colors, int selectedPosition) {
        final Bundle args = createBundle(title, primaryTitles, selectedPosition, false);
        args.putStringArray("secondary_titles", secondaryTitles);
        args.putIntArray("colors", colors);
        return args;
    }

    public static Bundle createBundle(String title, String[] primaryTitles, String[] secondaryTitles, int[] colors, int[] selectedPosition) {
        final Bundle args = createBundle(title, primaryTitles, selectedPosition);
        args.putStringArray("secondary_titles", secondaryTitles);
        args.putIntArray("colors", colors);
        return args;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_list, container, false);

        final Bundle args = getArguments();
        boolean mMultiSelect;
        int[] mSelectedPositions;
        int hint = -1;
        // Mode comes from which keys exist: selected_positions gives multi select,
        // selected_position gives single select with OK, neither gives click-to-choose.
        if (args == null || !args.containsKey("selected_positions")) {
            if (args != null && args.containsKey("selected_position")) {
                final int selectedPosition = args.getInt("selected_position", -1);
                if (selectedPosition != -1) {
                    mSelectedPositions = new int[]{selectedPosition};
                } else {
                    mSelectedPositions = new int[]{};
                }
                mMultiSelect = false;
                mSelectOnClick = false;
            } else {
                mSelectedPositions = new int[]{};
                mMultiSelect = false;
                mSelectOnClick = true;
            }
        } else {
            mSelectedPositions = args.getIntArray("selected_positions");
            mMultiSelect = true;
            mSelectOnClick = false;
        }

        // Restores the selection after recreation, except in click-to-choose mode where no
        // selection persists.
        if (!mSelectOnClick && savedInstanceState != null) {
            mSelectedPositions = savedInstanceState.getIntArray("selected_positions");
        }

        String[] primaryTitles, secondaryTitles;
        int[] colors, images;
        if (args != null) {
            if (args.getBoolean("force_layout_ltr")) {
                if(mActivity != null) {
                    mActivity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }
            primaryTitles = args.getStringArray("primary_titles");
            secondaryTitles = args.getStringArray("secondary_titles");
            colors = args.getIntArray("colors");
            images = args.getIntArray("drawable_resource_ids");

            mProListPositions = args.getBooleanArray("pro_positions");
            int featureId = args.getInt("pro_package");
            // pro_package reads as 0 when absent; this call needs mActivity, which onCreate has
            // already set.
            mIsFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, featureId);
            mProListPositions = args.getBooleanArray("pro_positions");
            if(args.containsKey("hint")) {
                hint = args.getInt("hint");
            }

            // This flag overrides any selection keys and forces click-to-choose mode.
            if (args.getBoolean("choose_item_and_close_dialog_on_item_click")) {
                mSelectedPositions = new int[]{};
                mMultiSelect = false;
                mSelectOnClick = true;
            }
        } else {
            primaryTitles = null;
            secondaryTitles = null;
            colors = null;
            images = null;
        }

        // Selection controls are shown only outside click-to-choose mode.
        mAdapter = new ListPickerDialogAdapter(mActivity, this, primaryTitles, secondaryTitles, colors, images, mProListPositions, mIsFeatureEnabled, !mSelectOnClick, hint);
        mAdapter.setSelectedPositions(mSelectedPositions, mMultiSelect);

        final ListView lv = (ListView) v.findViewById(R.id.dialog_list);
        lv.setOnItemClickListener(this);
        lv.setAdapter(mAdapter);

        // A transparent selector keeps the pressed-row highlight from competing with the radio
        // buttons or check boxes.
        if (mAdapter.isShowSelection()) {
            lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        // Scrolls the single preselected row into view.
        if (!mSelectOnClick && !mMultiSelect && mSelectedPositions.length > 0) {
            lv.setSelection(mSelectedPositions[0]);
        }

        return v;
    }

    @Override
    public String getTitle(final Resources resources) {
        if (getArguments() != null) {
            // Falls back to the select_color string when no title was passed.
            return getArguments().getString("title", resources.getString(R.string.select_color));
        }
        return "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Click-to-choose dialogs finish from onItemClick, so they get no buttons; Cancel is added
        // only when this fragment is the activity's start fragment.
        if (!mSelectOnClick) {
            setPositiveButton(R.string.ok, v -> finish(Activity.RESULT_OK));

            if (mActivity.getStartFragment().equals(getTag())) {
                setNegativeButton(R.string.cancel, v -> callFinish());
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key getContentView restores from.
        outState.putIntArray("selected_positions", mAdapter.getSelectedPositions());
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Clicking a pro row while the feature is off ends the dialog as canceled instead of
        // selecting; the pro array must cover every position.
        if (mProListPositions != null && mProListPositions[position] && !mIsFeatureEnabled) {
            finish(Activity.RESULT_CANCELED);
        } else {
            mAdapter.selectPosition(position);
            if (mSelectOnClick) {
                finish(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public void callFinish() {
        // As the start fragment, cancelling ends the activity with no data; otherwise finish still
        // reports the current selection, marked canceled.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Multi select returns the positions array; single select returns the first position and its
     * primary title, or -1 and an empty title when nothing is selected, so a selection of {2}
     * gives position 2 and the third title.
     */
    public void finish(int result) {
        final Intent data = new Intent();
        if (mAdapter.isMultiSelect()) {
            data.putExtra("selected_positions", mAdapter.getSelectedPositions());
        } else {
            final int[] selected = mAdapter.getSelectedPositions();
            data.putExtra("selected_position", selected.length == 0 ? -1 : selected[0]);
            data.putExtra("title", selected.length == 0 ? "" : mAdapter.getItem(selected[0]));
        }
        mActivity.finish(result, data);
    }
}
