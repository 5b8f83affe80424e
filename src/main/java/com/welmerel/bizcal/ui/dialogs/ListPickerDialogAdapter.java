/*
 * Backs a dialog list with one row per entry in a primary string array, optionally showing a
 * second line, a colour swatch, a contact badge and a radio button or check box per row. The
 * owning dialog passes selection state in through setSelectedPositions and setSelectablePositions,
 * changes it with selectPosition and the select-all helpers, and reads it back with
 * getSelectedPositions. Each of these mutators ends by calling notifyDataSetChanged, so getView
 * redraws every row from the shared selected and not-selectable position lists. A hint row, if
 * set, is kept in the not-selectable list and has its title and selection controls hidden. getView
 * picks the row layout from the padding flag, the dialog type, and whether secondary text or pro
 * labels are present.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ExtendedQuickContactBadge;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListPickerDialogAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Fragment mFragment;
    private final Context mContext;
    private String[] mPrimary;
    private String[] mSecondary;
    /**
     * Positions currently checked, in the order they were added; getSelectedPositions returns them
     * in that order, so in single-select mode index 0 is the choice.
     */
    private final ArrayList<Integer> mSelectedPositions = new ArrayList<>();
    /**
     * Positions whose radio button or check box is drawn disabled and which selectPosition
     * ignores; the hint position is kept here too.
     */
    private ArrayList<Integer> mNotSelectablePositions = new ArrayList<>();
    private final boolean mShowSelection;
    private final boolean mRightToLeftLayout;
    private boolean mNoPadding = false;
    /**
     * Position of a hint row whose title and selection controls are hidden; -1 means there is
     * none.
     */
    private int mHintPosition = -1;
    private boolean mMultiSelect;
    /**
     * True when the stored theme setting equals 1; getView then inflates rows through a wrapper
     * themed with the app style when the owner is a DialogContentFragment.
     */
    private final boolean mDarkTheme;
    private int[] mColors;
    private boolean[] mProPositions;
    /**
     * Coloured label shown as secondary text on pro rows while the feature is off.
     */
    private SpannableString mProString;
    private boolean mIsProFeatureEnabled;
    private ContextThemeWrapper mContextThemeWrapper;
    private final boolean mAttendeeMode;
    private boolean mHistoryDialogShown;
    private HashMap<String, Uri> mPhotoThumbUris;

    /**
     * The caller's list becomes the not-selectable list itself, so setSelectablePositions later
     * clears and refills that same list object.
     */
    public ListPickerDialogAdapter(final Context context, final Fragment fragment,
                                   final String[] primary, final ArrayList<Integer> notSelectablePositions,
                                   final boolean showSelection) {
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
        mPrimary = primary;
        mNotSelectablePositions = notSelectablePositions;
        mShowSelection = showSelection;
        mRightToLeftLayout = Util.isRightToLeft(context);
        mAttendeeMode = false;
        mDarkTheme = Settings.Themecolor.getTheme(mContext) == 1;
    }

    /**
     * When the owner is a HistoryDialogFragment, getView uses the history layouts; attendee mode
     * shows a contact badge on each row.
     */
    public ListPickerDialogAdapter(final Context context, final Fragment fragment, final String[] primary, final boolean showSelection, boolean attendeeMode) {
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
        if (fragment instanceof HistoryDialogFragment) {
            mHistoryDialogShown = true;
        }
        mPrimary = primary;
        mShowSelection = showSelection;
        mRightToLeftLayout = Util.isRightToLeft(context);
        mAttendeeMode = attendeeMode;
        mDarkTheme = Settings.Themecolor.getTheme(mContext) == 1;
    }

    /**
     * A hint of -1 means none; any other hint is added to the not-selectable list so it can never
     * be selected. The pro label is coloured over its whole length.
     */
    public ListPickerDialogAdapter(final Context context, final Fragment fragment, final String[] primary, final String[] secondary, final int[] colors,
                                   final int[] images, final boolean[] proListPositions, boolean proFeatureEnabled, final boolean showSelection, int hint) {
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
        mPrimary = primary;
        mColors = colors;
        mProPositions = proListPositions;
        mProString = new SpannableString(context.getString(R.string.pro_feature));
        mProString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_pro)), 0, mProString.length(), 0);
        mIsProFeatureEnabled = proFeatureEnabled;
        mSecondary = secondary;
        mShowSelection = showSelection;
        mHintPosition = hint;
        if (hint > -1) {
            mNotSelectablePositions.add(hint);
        }
        mRightToLeftLayout = Util.isRightToLeft(context);
        mAttendeeMode = false;
        mDarkTheme = Settings.Themecolor.getTheme(mContext) == 1;
    }

    public void setNoPaddingBetweenItems() {
        mNoPadding = true;
        notifyDataSetChanged();
    }

    public boolean hasNoPaddingBetweenItems() {
        return mNoPadding;
    }

    public void setColors(final int[] colors) {
        mColors = colors;
        notifyDataSetChanged();
    }

    public int[] getColors() {
        return mColors;
    }

    public String[] getPrimary() {
        return mPrimary;
    }

    public ArrayList<Integer> getNotSelectablePositions() {
        return mNotSelectablePositions;
    }

    /**
     * Copies the selection into a new array, so callers cannot change the adapter's list;
     * selections added as 3 then 1 give {3, 1}.
     */
    public int[] getSelectedPositions() {
        final int size = mSelectedPositions.size();
        final int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = mSelectedPositions.get(i);
        }
        return array;
    }

    public boolean isShowSelection() {
        return mShowSelection;
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    /**
     * Adds to the current selection rather than replacing it, skipping -1 entries that mean
     * nothing selected; {2, -1} adds only 2. A null array leaves the selection alone but still
     * sets the mode.
     */
    public void setSelectedPositions(final int[] positions, final boolean multiSelect) {
        if (positions != null) {
            for (final int position : positions) {
                if (position != -1) {
                    mSelectedPositions.add(position);
                }
            }
            notifyDataSetChanged();
        }
        mMultiSelect = multiSelect;
    }

    /**
     * Rebuilds the not-selectable list from one flag per position, and with selectAll also
     * replaces the selection: {true, false, true} selects 0 and 2 and disables 1. The hint is
     * re-added because the clear removed it.
     */
    public void setSelectablePositions(final boolean[] selectable, boolean selectAll) {
        mNotSelectablePositions.clear();
        if (selectAll) {
            mSelectedPositions.clear();
        }
        for (int i = 0; i < selectable.length; i++) {
            if (!selectable[i]) {
                mNotSelectablePositions.add(i);
            } else if (selectAll) {
                mSelectedPositions.add(i);
            }
        }
        if (mHintPosition > -1) {
            mNotSelectablePositions.add(mHintPosition);
        }
        notifyDataSetChanged();
    }

    /**
     * Multi-select toggles the position and -1 clears all; single-select replaces the selection,
     * with -1 leaving nothing selected. Not-selectable positions are ignored in both modes.
     */
    public void selectPosition(final Integer position) {
        if (mMultiSelect && !mNotSelectablePositions.contains(position)) {
            if (mSelectedPositions.contains(position)) {
                // Removes by value because position is an Integer; an int argument would pick
                // remove(int index) instead.
                mSelectedPositions.remove(position);
            } else if (position != -1) {
                mSelectedPositions.add(position);
            } else {
                mSelectedPositions.clear();
            }
        } else if(!mNotSelectablePositions.contains(position)) {
            mSelectedPositions.clear();
            if (position != -1) {
                mSelectedPositions.add(position);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Acts only in multi-select mode, selecting every row not in the not-selectable list.
     */
    public void selectAllPositions() {
        if (mMultiSelect) {
            mSelectedPositions.clear();
            for (int i = 0; i < getCount(); i++) {
                if (!mNotSelectablePositions.contains(i)) {
                    mSelectedPositions.add(i);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void deselectAllPositions() {
        if (mMultiSelect) {
            mSelectedPositions.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Compares counts only: with 5 rows of which 1 is not selectable, 4 selected positions count
     * as all selected.
     */
    public boolean areAllPositionsSelected() {
        return mMultiSelect && mSelectedPositions.size() == (getCount() - mNotSelectablePositions.size());
    }

    /**
     * Replaces both texts but keeps the selection, so selected indices now refer to the new
     * arrays.
     */
    public void setItems(final String[] mPrimary, final String[] mSecondary) {
        this.mPrimary = mPrimary;
        this.mSecondary = mSecondary;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
         // A null primary array gives an empty list.
         return mPrimary != null ? mPrimary.length : 0;
    }

    @Override
    public String getItem(final int position) {
        // -1 is the nothing-selected marker and maps to null instead of indexing the array.
        if (position == -1) {
            return null;
        }
        return mPrimary[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view; a recycled view keeps the layout
        // chosen when it was first built.
        if (v == null) {
            int resId;
            // The two-line layouts are used whenever secondary text exists or pro labels must be
            // shown because the feature is off; otherwise a single-line layout suffices.
            if (mNoPadding) {
                resId = R.layout.adapter_import_export_item;
            } else {
                if (mHistoryDialogShown) {
                    if (mSecondary == null &&
                        (mProPositions == null || mIsProFeatureEnabled)) {
                        resId = R.layout.dialog_list_item_single_text;
                    } else {
                        resId = R.layout.dialog_list_twolineitem_history_attendees;
                    }
                } else {
                    if (mSecondary == null && (mProPositions == null || mIsProFeatureEnabled)) {
                        resId = R.layout.dialog_list_item;
                    } else {
                        resId = R.layout.dialog_list_twolineitem;
                    }
                }
            }

            // Inflates through a cached ContextThemeWrapper over the fragment's context, with no
            // parent, so the row takes the app style instead of the inflater's context.
            if (mDarkTheme && mFragment instanceof DialogContentFragment && mFragment.getContext() != null) {
                if (mContextThemeWrapper == null) {
                    mContextThemeWrapper = new ContextThemeWrapper(mFragment.getContext(), R.style.Theme_BizCal);
                }
                v = View.inflate(mContextThemeWrapper, resId, null);
            } else {
                v = mInflater.inflate(resId, parent, false);
            }

            // Views missing from the chosen layout come back null, which is why each optional view
            // is null-checked below.
            holder = new ViewHolder();
            holder.colorView = v.findViewById(R.id.dialog_list_color);
            holder.primaryView = (TextView) v.findViewById(R.id.dialog_list_primary);
            holder.badge = (ExtendedQuickContactBadge) v.findViewById(R.id.dialog_attendee_image);
            holder.button = (RadioButton) v.findViewById(R.id.dialog_list_radio);
            holder.box = (CheckBox) v.findViewById(R.id.dialog_list_check);
            holder.secondaryView = (TextView) v.findViewById(R.id.dialog_list_secondary);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Every property below is reset on each call because a recycled view still carries the
        // state of the row it last showed.
        holder.position = position;
        final boolean selectable = !mNotSelectablePositions.contains(position);

        final boolean isHint = position == mHintPosition;

        if (holder.colorView != null) {
            // When colours are given there must be one per position; the swatch is hidden for the
            // hint row.
            holder.colorView.setBackgroundColor(mColors != null ? mColors[position] : Color.TRANSPARENT);
            holder.colorView.setVisibility(mColors != null && !isHint ? View.VISIBLE : View.GONE);
        }

        holder.primaryView.setText(mPrimary[position]);
        holder.primaryView.setVisibility(!isHint ? View.VISIBLE : View.GONE);

        if (mRightToLeftLayout) {
            holder.primaryView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        final Uri photoUri;
        if (holder.badge != null) {
            if (mAttendeeMode) {
                holder.badge.setVisibility(View.VISIBLE);
                // In attendee mode the secondary text is the key into the thumbnail map, so
                // mSecondary must be set.
                photoUri = getPhotoThumbUriFromList(mSecondary[position]);
                if(photoUri != null){
                    holder.badge.setImageToDefault();
                }
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }

        // The radio button appears only in single-select mode and the check box only in
        // multi-select mode, each only when selection is shown and the row is not the hint.
        if (holder.button != null) {
            holder.button.setChecked(mSelectedPositions.contains(position));
            holder.button.setVisibility(mShowSelection && !mMultiSelect && !isHint ? View.VISIBLE : View.GONE);
            holder.button.setEnabled(selectable);
        }

        if (holder.box != null) {
            holder.box.setChecked(mSelectedPositions.contains(position));
            holder.box.setVisibility(mShowSelection && mMultiSelect && !isHint ? View.VISIBLE : View.GONE);
            holder.box.setEnabled(selectable);
        }

        // Empty secondary text hides its view; on the hint row the text may wrap over several
        // lines.
        if (mSecondary != null) {
            holder.secondaryView.setText(mSecondary[position]);
            holder.secondaryView.setVisibility(!TextUtils.isEmpty(mSecondary[position]) ? View.VISIBLE : View.GONE);
            if (mRightToLeftLayout) {
                holder.secondaryView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (isHint) {
                holder.secondaryView.setSingleLine(false);
            }
        } else if (mProPositions != null) {
            if (!mIsProFeatureEnabled) {
                if (mProPositions[position]) {
                    holder.secondaryView.setText(mProString);
                }else {
                    holder.secondaryView.setText("");
                }
            }
        }

        return v;
    }

    /**
     * Returns null when no thumbnail map is set or the key is absent.
     */
    private Uri getPhotoThumbUriFromList(String email) {
        if(mPhotoThumbUris == null){
            return null;
        }
        return mPhotoThumbUris.get(email);
    }

    /**
     * Caches a row's views in its tag so recycled rows skip the lookups; position records the row
     * last bound.
     */
    public static class ViewHolder {
        private View colorView;
        private TextView primaryView;
        public ExtendedQuickContactBadge badge;
        private RadioButton button;
        private CheckBox box;
        private TextView secondaryView;
        public int position;
    }
}
