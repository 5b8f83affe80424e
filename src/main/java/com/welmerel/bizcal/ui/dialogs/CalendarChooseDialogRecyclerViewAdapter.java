/*
 * Feeds a sticky-header list of calendar collections in which each row shows a colored checkbox
 * with the collection's name, and headers group rows by account. getHeaderId gives every row a
 * group id, HeaderViewHolder turns an account into a label, and CollectionViewHolder reports
 * clicks to a CollectionClickedListener. In multi-select mode the adapter also keeps a list of
 * selected positions. It uses that list to toggle a check mark on click and to restore the mark
 * when a holder is rebound.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.androidextensions.stickyrecyclerview.BindableViewHolder;
import com.welmerel.androidextensions.stickyrecyclerview.StickyHeadersRecyclerViewAdapter;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorCheckbox;
import com.welmerel.calendar.R;

import java.util.ArrayList;

public class CalendarChooseDialogRecyclerViewAdapter extends StickyHeadersRecyclerViewAdapter {

    protected BaseActivity mActivity;
    protected Fragment mFragment;
    /**
     * Backing array that getHeaderId, getNumberOfDifferentItemViewTypes and the header holder all
     * index by adapter position.
     */
    protected Object[] mItems;
    private CollectionClickedListener mCollectionClickedListener;
    /**
     * Selects the sub-header layout, which adds a top text shown only above the first header.
     */
    private boolean mShowHeaderAsSubHeader;
    private boolean mMultiSelect;
    /**
     * Adapter positions currently checked. The list is filled only in multi-select mode and never
     * holds a duplicate, because a position is added only when it is absent.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();

    private final boolean mRightToLeftLayout;

    private String mTemplateEvent;
    private String mTemplateTask;

    int mDefaultIconColor;

    public CalendarChooseDialogRecyclerViewAdapter(BaseActivity activity, Fragment fragment, Object[] items, CollectionClickedListener collectionClickedListener) {
        this(activity, fragment, items, collectionClickedListener, false, false);
    }

    public CalendarChooseDialogRecyclerViewAdapter(BaseActivity activity, Fragment fragment, Object[] items, CollectionClickedListener collectionClickedListener, boolean showHeaderAsSubHeader, boolean multiSelect) {
        super(activity);
        mActivity = activity;
        mFragment = fragment;
        mItems = items;
        mCollectionClickedListener = collectionClickedListener;
        mShowHeaderAsSubHeader = showHeaderAsSubHeader;
        mMultiSelect = multiSelect;

        // The iconColor theme attribute resolves to a color resource id, which is then turned into
        // a color value.
        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.iconColor, value, true);
        mDefaultIconColor = ContextCompat.getColor(activity, value.resourceId);

        mRightToLeftLayout = Util.isRightToLeft(mActivity);

        mTemplateEvent = mActivity.getString(R.string.template_event);
        mTemplateTask = mActivity.getString(R.string.template_task);

        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            String proString = " (" + mActivity.getString(R.string.pref_themecolor_color_view_pro_text) + ")";
            mTemplateEvent = mTemplateEvent + proString;
            mTemplateTask = mTemplateTask + proString;
        }

        setItems(mItems, false);
    }

    @Override
    public long getHeaderId(int position) {
        Object baseModel = mItems[position];
        if (baseModel instanceof BaseCollection) {
            BaseCollection collection = (BaseCollection) baseModel;
            if (collection.getAccountType().equals("LOCAL")) {
                if (collection.getAccountName() != null && collection.getAccountName().startsWith("holidays_account")) {
                    return 2056767753;
                } else if (collection.getAccountName() != null && collection.getAccountName().startsWith("school_holidays")) {
                    return 1991334790;
                } else {
                    return 72607563;
                }
            } else {
                   return collection.getAccountName().hashCode();
            }
        } else {
            return -1;
        }
    }

    @Override
    public int getNumberOfDifferentItemViewTypes(int position) {
        // Collections report 1 and any other item reports 2.
        if(mItems[position] instanceof BaseCollection) {
            return 1;
        }
        return 2;
    }

    @Override
    public BindableViewHolder getHeaderViewHolderInstance(ViewGroup parent, int headerType) {
        // The chosen layout must contain the view ids that HeaderViewHolder looks up.
        return new HeaderViewHolder(DialogContentFragment.inflateThemedView(mActivity, mShowHeaderAsSubHeader ? R.layout.fragment_manage_subheader : R.layout.fragment_manage_header, parent, false));
    }

    @Override
    public BindableViewHolder[] getItemViewHolderInstances(ViewGroup parent, int viewType) {
        return new BindableViewHolder[] {
                new CollectionViewHolder(DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_editevent_calendarchoose_item, parent, false))
        };
    }

    class HeaderViewHolder extends BindableViewHolder {

        TextView topHeaderText;
        TextView name;
        View divider;

        HeaderViewHolder(View view) {
            super(view);

            // topHeaderText stays null unless the sub-header layout is used, so every access to it
            // is guarded by the same flag.
            if (mShowHeaderAsSubHeader) {
                topHeaderText = (TextView) view.findViewById(R.id.manage_header_tasklist_text);
            }
            name = (TextView) view.findViewById(R.id.manage_header_text);
            divider = view.findViewById(R.id.manage_account_divider);

            // RTL layout
            if (mRightToLeftLayout) {
                name.setTextDirection(TextView.TEXT_DIRECTION_RTL);
            }
        }

        @Override
        public void bind(Context context, Object item, int position) {

            if (mShowHeaderAsSubHeader) {
                // show topHeaderText only for the first header
                if(position == 0) {
                    topHeaderText.setVisibility(View.VISIBLE);
                } else {
                    topHeaderText.setVisibility(View.GONE);
                }
            }

            // The label comes from mItems at this position rather than from the item argument.
            Object baseModel = mItems[position];

            if (baseModel instanceof BaseCollection) {

                BaseCollection collection = (BaseCollection) baseModel;

                // Localized labels also require a CalendarModel, while other LOCAL collections
                // show their raw account name.
                if (collection.getAccountType().equals("LOCAL") && collection instanceof CalendarModel) {
                    if (collection.getAccountName() != null && collection.getAccountName().startsWith("holidays_account")) {
                        name.setText(mActivity.getString(R.string.holidays));
                    } else if (collection.getAccountName() != null && collection.getAccountName().startsWith("school_holidays")) {
                        name.setText(mActivity.getString(R.string.school_holidays));
                    } else {
                        name.setText(mActivity.getString(R.string.local_calendar));
                    }
                } else {
                    String accountName = collection.getAccountName();
                    name.setText(accountName);
                }
            }
            // The divider is hidden on every bind, so headers in this list never show it.
            divider.setVisibility(View.GONE);
        }
    }

    class CollectionViewHolder extends BindableViewHolder {

        View view;
        ColorCheckbox box;
        CheckBox btnCheckBox;

        CollectionViewHolder(View view) {
            super(view);

            this.view = view;
            box = (ColorCheckbox) view.findViewById(R.id.manage_item_checkbox);
            btnCheckBox = view.findViewById(R.id.manage_item_check);

            // RTL layout
            if (mRightToLeftLayout) {
                box.setTextDirection(TextView.TEXT_DIRECTION_RTL);
            }
        }

        @Override
        public void bind(Context context, Object item, int position) {

            // The item must be a BaseCollection, or the cast throws.
            BaseCollection collection = (BaseCollection) item;
            box.setCheckboxSize(mActivity.getResources().getDimensionPixelSize(R.dimen.editevent_choose_calendar_checkbox));
            box.setText(collection.getName());
            box.setBackgroundColor(collection.getColor());
            box.setFilled(true);

            // Holders are recycled, so the check state is reset from mSelectedPositions on every
            // bind instead of being kept in the view.
            btnCheckBox.setVisibility(mMultiSelect ? View.VISIBLE : View.GONE);
            if (mMultiSelect) btnCheckBox.setChecked(mSelectedPositions.contains(position));

            view.setOnClickListener(v -> {
                if (mMultiSelect) {
                    // Example: with selections [3, 5], clicking row 5 removes the value 5. The
                    // Integer cast makes remove match by value, whereas remove(5) would take index
                    // 5 and throw on a two-element list.
                    if (mSelectedPositions.contains(position)) {
                        btnCheckBox.setChecked(false);
                        mSelectedPositions.remove((Integer) position);
                    } else {
                        btnCheckBox.setChecked(true);
                        mSelectedPositions.add(position);
                    }
                }

                // The listener hears every click in both modes, after any selection change has
                // been applied.
                if (mCollectionClickedListener != null) {
                    mCollectionClickedListener.onCollectionClicked(collection);
                }
            });
        }
    }

    public interface CollectionClickedListener {
        void onCollectionClicked(BaseCollection collection);
    }
}
