/*
 * A list dialog for choosing one or several string items, optionally colored, opened through
 * DialogContentFragment's showDialog. The constructor unpacks a positional params array into
 * fields and picks one of three modes from selectedPosition and selectedPositions. The mode
 * decides whether a click finishes the dialog at once or a positive button confirms the choice.
 * getContentView hands titles, colors and selection to a ListPickerDialogAdapter, which then holds
 * the selection; item clicks, the select-all action icon, returnValues and onSaveInstanceState all
 * work through the adapter. Fields are saved and restored in onCreate, and
 * handleListenersOrientationChange sets listeners again for two known tags.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.calendar.R;

public class ListPickerAndroidDialogFragment extends DialogContentFragment implements AdapterView.OnItemClickListener {

    private String mTitle;
    private String[] mTitles;
    private int[] mColors;
    private boolean mShowHomeIcon;
    private int[] mSelectedPositions;
    private boolean mMultiSelect;
    private boolean mForceLtr;
    private boolean mSelectOnClick;
    private OnStringItemClickedListener mOnStringItemClickedListener;
    private OnPositionClickedListener mOnPositionClickedListener;
    private Bundle mBundleToReturn;

    protected ListPickerDialogAdapter mAdapter;

    /**
     * The params follow the constructor's order: title, items, colors, showHomeIcon,
     * selectedPosition, selectedPositions, forceLtr, then the string listener. The string listener
     * is called only in click-to-finish mode, that is with selectedPosition -1 and null
     * selectedPositions.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String dialogTag, OnPositiveButtonClickedListener listener,
                                  String title, String[] items, int[] colors, boolean showHomeIcon, int selectedPosition, int[] selectedPositions,
                                  boolean forceLtr, ListPickerAndroidDialogFragment.OnStringItemClickedListener onStringItemClickedListener) {
        showDialog(ListPickerAndroidDialogFragment.class, activity, callerFragment, dialogTag, R.string.cancel, R.string.ok, listener,
                null, null, null, title, items, colors, showHomeIcon, selectedPosition, selectedPositions, forceLtr, onStringItemClickedListener);
    }

    /**
     * The fixed -1 and null arguments always give click-to-finish mode. bundleToReturn travels as
     * the eighth param, is passed to a position listener and is added to the returned values.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String dialogTag, String title, String[] items, int[] colors,
                                  boolean showHomeIcon, boolean forceLtr, Bundle bundleToReturn, OnDialogFinishedListener listener) {
        showDialog(ListPickerAndroidDialogFragment.class, activity, callerFragment, dialogTag, R.string.cancel, R.string.ok, null,
                null, null, listener, title, items, colors, showHomeIcon, -1, null, forceLtr, bundleToReturn);
    }

    /**
     * Used when the dialog is recreated; the fields then come from the saved state in onCreate.
     */
    public ListPickerAndroidDialogFragment() {}

    public ListPickerAndroidDialogFragment(int titleId, int positiveButtonTextId, Fragment callerFragment, OnPositiveButtonClickedListener positiveButtonClickedListener,
                                           OnNegativeButtonClickedListener negativeButtonClickedListener, OnCancelledListener cancelledListener, OnDialogFinishedListener dialogFinishedListener,
                                           Object... params) {
        super(titleId, positiveButtonTextId, callerFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, dialogFinishedListener);

        int selectedPosition = 0;
        // With fewer than seven params the fields stay null and selectedPosition stays 0, which
        // gives single select with item 0 pre-selected. The eighth param is told apart by type;
        // any other type is ignored.
        if (params != null && params.length >= 7) {
            mTitle = (String) params[0];
            mTitles = (String[]) params[1];
            mColors = (int[]) params[2];
            mShowHomeIcon = (boolean) params[3];
            selectedPosition = (int) params[4];
            mSelectedPositions = (int[]) params[5];
            mForceLtr = (boolean) params[6];
            if (params.length == 8) {
                if (params[7] instanceof OnStringItemClickedListener) {
                    mOnStringItemClickedListener = (OnStringItemClickedListener) params[7];
                } else if (params[7] instanceof OnPositionClickedListener) {
                    mOnPositionClickedListener = (OnPositionClickedListener) params[7];
                } else if (params[7] instanceof Bundle) {
                    mBundleToReturn = (Bundle) params[7];
                }
            }
        }

        // Examples: selectedPositions {1, 3} gives multi-select; selectedPosition 2 gives single
        // select with {2}; -1 with null selectedPositions gives click-to-finish.
        if (mSelectedPositions != null) {
            // multi-select
            mMultiSelect = true;
            mSelectOnClick = false;
        } else if (selectedPosition != -1) {
            // single select with pre-selected item
            mSelectedPositions = new int[]{selectedPosition};
            mMultiSelect = false;
            mSelectOnClick = false;
        } else {
            // single select: finish dialog when a list item is selected
            mSelectedPositions = new int[]{};
            mMultiSelect = false;
            mSelectOnClick = true;
        }
        // In click-to-finish mode the positive button text id is set to 0, because a click
        // finishes the dialog.
        setPositiveButtonText(mSelectOnClick ? 0 : positiveButtonTextId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners and mForceLtr are not part of the saved state, so only the values below
        // come back after recreation.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("key.extra.title");
            mTitles = savedInstanceState.getStringArray("key.extra.titles");
            mColors = savedInstanceState.getIntArray("key.extra.colors");
            mShowHomeIcon = savedInstanceState.getBoolean("key.extra.show.home.icon");
            mSelectedPositions = savedInstanceState.getIntArray("key.extra.selected.positions");
            mMultiSelect = savedInstanceState.getBoolean("key.extra.multi.select");
            mSelectOnClick = savedInstanceState.getBoolean("key.extra.select.on.click");
            mBundleToReturn = savedInstanceState.getBundle("key.extra.bundle");
        } else if (mForceLtr) {
            // The direction is applied to the whole activity window's decor view, not just the
            // list.
            mActivity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_listpicker);
        mAdapter = new ListPickerDialogAdapter(mActivity, this, mTitles, null, mColors,
                null, null, true, !mSelectOnClick, -1);
        // From here on the adapter owns the selection; the field is only the starting value.
        mAdapter.setSelectedPositions(mSelectedPositions, mMultiSelect);
        ListView list = (ListView) view.findViewById(R.id.dialog_list);
        list.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
        // When the adapter draws the selection itself, the list's own highlight is replaced by a
        // transparent selector.
        if (mAdapter.isShowSelection()) {
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
        // Scrolls to the pre-selected item in single select with a preset choice.
        if (!mSelectOnClick && !mMultiSelect && mSelectedPositions != null && mSelectedPositions.length > 0) {
            list.setSelection(mSelectedPositions[0]);
        }
        // Only the GPS address list gets 1 dp dividers; every other list has none.
        if (getTag() != null && getTag().equals("TAG:listpicker.dialog.fragment.multiple.gps.addresses")) {
            list.setDividerHeight(ColorUtil.dpToPx(mActivity.getResources(), 1));
        } else {
            list.setDivider(null);
            list.setDividerHeight(0);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("key.extra.title", mTitle);
        outState.putStringArray("key.extra.titles", mTitles);
        outState.putIntArray("key.extra.colors", mColors);
        outState.putBoolean("key.extra.show.home.icon", mShowHomeIcon);
        // The selection is read from the adapter, so the user's current picks survive recreation.
        // This needs getContentView to have run, since mAdapter is created there.
        outState.putIntArray("key.extra.selected.positions", mAdapter.getSelectedPositions());
        outState.putBoolean("key.extra.multi.select", mMultiSelect);
        outState.putBoolean("key.extra.select.on.click", mSelectOnClick);
        outState.putBundle("key.extra.bundle", mBundleToReturn);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // For the delete-events tag, a finish without cancel passes the extras to
        // EventUtil.handleDeleteEvents. For the load-history tag, the positive button calls the
        // history fragment's loadHistoryAndRefreshView. Other tags get no listener.
        switch (tag) {
            case "TAG:listpicker.dialog.fragment.delete.events":
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener((extras, isCancelled) -> {
                        if (!isCancelled) {
                            EventUtil.handleDeleteEvents((MainActivity) mActivity,  extras);
                        }
                    });
                }
                break;
            case "TAG:listpicker.dialog.fragment.load.history":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    setOnPositiveButtonClickedListener(((HistoryDialogFragment) mCallerFragment)::loadHistoryAndRefreshView);
                }
                break;
        }
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection and the action icon are updated before the mode check, so in the other
        // modes a click only toggles the selection.
        mAdapter.selectPosition(position);
        refreshActionIcon();
        if (mSelectOnClick) {
            // The string listener takes precedence and gets null when the position is outside
            // mTitles; otherwise the position listener gets the position and the return bundle.
            // The dialog then finishes in either case.
            if (mOnStringItemClickedListener != null) {
                String item = mTitles != null && mTitles.length > position ? mTitles[position] : null;
                mOnStringItemClickedListener.onStringItemClicked(item);
            } else if (mOnPositionClickedListener != null) {
                mOnPositionClickedListener.onPositionClicked(position, mBundleToReturn);
            }
            finishDialogAndPopFragment(false);
        }
    }

    @Override
    protected boolean showHomeIcon() {
        return mShowHomeIcon;
    }

    @Override
    protected boolean showCancelButton() {
        // A cancel button is shown only when a negative button text id is set.
        return mNegativeButtonText != 0;
    }

    @Override
    protected int getActionIconDrawable() {
        // Only multi-select shows an action icon; it switches between select-all and deselect-all
        // with the current state.
        if (mMultiSelect) {
            return mAdapter.areAllPositionsSelected() ? R.drawable.ic_deselect_all_24dp : R.drawable.ic_select_all_24dp;
        } else {
            return 0;
        }
    }

    @Override
    protected String getActionIconToolTip() {
        return mAdapter.areAllPositionsSelected() ? mActivity.getString(R.string.birthdays_deselect_all) : mActivity.getString(R.string.birthdays_select_all);
    }

    @Override
    public void onActionIconClicked() {
        // A single click selects everything unless all items are already selected, in which case
        // it clears them all.
        if (mAdapter.areAllPositionsSelected()) {
            mAdapter.deselectAllPositions();
        } else {
            mAdapter.selectAllPositions();
        }
        refreshActionIcon();
    }

    @Override
    protected Bundle returnValues() {
        Bundle b = new Bundle();
        // Multi-select returns the whole position array. Single select returns one position and
        // its title, or -1 and an empty title when nothing is selected; for example, a selection
        // of {2} returns 2 and the adapter's item at 2.
        if (mMultiSelect) {
            b.putIntArray("content_selected_positions", mAdapter.getSelectedPositions());
        } else {
            int[] selectedPositions = mAdapter.getSelectedPositions();
            b.putInt("content_selected_position", selectedPositions.length == 0 ? -1 : selectedPositions[0]);
            b.putString("content_selected_title", selectedPositions.length == 0 ? "" : mAdapter.getItem(selectedPositions[0]));
        }
        if (mBundleToReturn != null) {
            b.putBundle("extra.content.bundle.to.return", mBundleToReturn);
        }
        return b;
    }

    public interface OnStringItemClickedListener {
        void onStringItemClicked(String title);
    }

    public interface OnPositionClickedListener {
        void onPositionClicked(int position, Bundle bundle);
    }
}
