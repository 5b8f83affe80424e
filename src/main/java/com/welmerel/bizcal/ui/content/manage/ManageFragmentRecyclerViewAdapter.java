/*
 * Feeds a sticky-header list with collections followed by birthday accounts. setItems and
 * setBirthdayAccounts store their input, and setObjects rebuilds one merged array from them and
 * hands it to the base adapter. Positions below the collection count address mCollections, and
 * every later position addresses mBirthdayAccounts. getHeaderId groups rows into header sections,
 * getNumberOfDifferentItemViewTypes picks each row's kind, and the three inner holders bind
 * headers, collection rows and add rows. Clicks route back to the owning ManageFragment or
 * MainActivity to open edit dialogs, add holiday calendars or request calendar permission.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welmerel.androidextensions.stickyrecyclerview.BindableViewHolder;
import com.welmerel.androidextensions.stickyrecyclerview.StickyHeadersRecyclerViewAdapter;
import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarFeatures;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NetworkUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorCheckbox;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.component.IconContentLoadingProgressBar;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several methods index mCollections and mBirthdayAccounts directly by adapter position, so the
 * merged list must keep every collection before every birthday account, and setItems or
 * setBirthdayAccounts must have run before any row is bound.
 */
class ManageFragmentRecyclerViewAdapter extends StickyHeadersRecyclerViewAdapter {
    private final boolean mRightToLeftLayout;
    private final MainActivity mActivity;
    private final LayoutInflater mInflater;
    private final Drawable mIcAdd;
    private final Drawable mIcAddAccount;
    private final int mTextColorActivated;
    private final int mTextColorDeactivated;
    private final int mBackgroundColor;
    private final int mBackgroundTouch;
    private final ManageFragment mFragment;
    /**
     * Wall-clock time in milliseconds of the last setItems call that asked for a full change
     * notification. It starts at 0, so the first call always notifies.
     */
    private long mLastNotifyChangedCall = 0;
    private List<BirthdayAccount> mBirthdayAccounts;

    private BaseCollection[] mCollections;
    private ArrayList<Object> mCollectionsAndBirthdayAccounts;
    /**
     * Static, so it is shared by every adapter instance, and it only ever grows: after setItems is
     * called with -1, then 3, then 1, it holds 3.
     */
    private static int sMaxFavoritePosition = -1;

    /**
     * Theme values are resolved once here. One TypedValue is reused, and each resolveAttribute
     * overwrites it, so each resourceId is read straight after its own call. The two text colours
     * are kept as resource ids and turned into colours at bind time, while the background colour
     * is resolved to a colour value now.
     */
    ManageFragmentRecyclerViewAdapter(MainActivity context, ManageFragment fragment) {
        super(context);
        mActivity = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
        mRightToLeftLayout = Util.isRightToLeft(mActivity);
        mIcAdd = Util.getThemeDrawable(mActivity, ContextCompat.getDrawable(mActivity, R.drawable.ic_add_24dp));
        mIcAddAccount = Util.getThemeDrawable(mActivity, ContextCompat.getDrawable(mActivity, R.drawable.ic_adduser_24dp));
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.detail_event_title, value, true);
        mTextColorActivated = value.resourceId;
        context.getTheme().resolveAttribute(R.attr.detail_card_headline, value, true);
        mTextColorDeactivated = value.resourceId;
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
        mBackgroundTouch = value.resourceId;
        context.getTheme().resolveAttribute(R.attr.body_bg, value, true);
        mBackgroundColor = ContextCompat.getColor(mActivity, value.resourceId);
    }

    /**
     * Throttles full change notifications to at most one per 2000 ms unless force is set. For
     * example, a call at time T notifies. A call at T+1500 passes false to the base adapter and
     * leaves the timestamp unchanged. A call at T+2500 notifies again.
     */
    void setItems(BaseCollection[] baseCollection, int newMaxFavoritePosition, boolean force) {
        sMaxFavoritePosition = Math.max(newMaxFavoritePosition, sMaxFavoritePosition);
        mCollections = baseCollection;
        long systemTime = System.currentTimeMillis();
        boolean notifyDataChanged = (systemTime - mLastNotifyChangedCall) > 2000 || force;
        if (notifyDataChanged) {
            mLastNotifyChangedCall = systemTime;
        }
        setObjects(notifyDataChanged);
    }

    /**
     * Always notifies. A null collection array is replaced by an empty one so that code reading
     * mCollections.length still works when only birthday accounts have arrived.
     */
    void setBirthdayAccounts(List<BirthdayAccount> accounts) {
        mBirthdayAccounts = accounts;
        if (mCollections == null) {
            mCollections = new BaseCollection[0];
        }
        setObjects(true);
    }

    /**
     * Builds a fresh list on every call: collections first, then birthday accounts, each skipped
     * when null or empty. With 3 collections and 2 accounts, positions 0-2 are collections and 3-4
     * are accounts.
     */
    private void setObjects(boolean notifyDataChanged) {
        mCollectionsAndBirthdayAccounts = new ArrayList<>();
        if (mCollections != null && mCollections.length > 0) {
            mCollectionsAndBirthdayAccounts.addAll(Arrays.asList(mCollections));
        }
        if (mBirthdayAccounts != null && mBirthdayAccounts.size() > 0) {
            mCollectionsAndBirthdayAccounts.addAll(mBirthdayAccounts);
        }
        setItems(mCollectionsAndBirthdayAccounts.toArray(new Object[0]), notifyDataChanged);
    }

    BaseCollection[] getCollections() {
        return mCollections;
    }

    /**
     * Returns null for a position past the end of the list, or before setObjects has run at least
     * once.
     */
    public Object getItem(int position) {
        return mCollectionsAndBirthdayAccounts != null && mCollectionsAndBirthdayAccounts.size() > position ? mCollectionsAndBirthdayAccounts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the object's hashCode, so a row keeps its id when the list order changes.
        // Before any items exist, or past the end of the list, the position itself is used.
        return mCollectionsAndBirthdayAccounts != null && mCollectionsAndBirthdayAccounts.size() > position ? mCollectionsAndBirthdayAccounts.get(position).hashCode() : position;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same id share one sticky header. Local accounts are split by account-name
        // prefix into three fixed ids. All other collections are grouped by account type plus
        // name.
        if (position < mCollections.length) {
            BaseCollection collection = mCollections[position];

            if (collection.isLocalCalendarAccount()) {
                if (collection.getAccountName() != null && collection.getAccountName().startsWith("holidays_account")) {
                    return 2056767753;
                } else if (collection.getAccountName() != null && collection.getAccountName().startsWith("school_holidays")) {
                    return 1991334790;
                } else {
                    return 72607563;
                }
            } else {
                // For example, type "x" with name "a" gives "xa".hashCode(), so every collection
                // of that account lands under one header. Any collection with a null type or name
                // gets id 0 and shares a header with the others like it.
                return (collection.getAccountName() != null && collection.getAccountType() != null) ? (collection.getAccountType()+collection.getAccountName()).hashCode() : 0;
            }
        } else {
            // Every position after the collections gets the same id, so all birthday accounts sit
            // under a single header.
            return 123456L;
        }
    }

    @Override
    public int getNumberOfDifferentItemViewTypes(int position) {
        if (position < mCollections.length) {
            if (mCollections[position].getId() != null) {
                return 1;
            } else {
                return 2;
            }
        } else {
            BirthdayAccount account = mBirthdayAccounts.get(position - mCollections.length);
            if (account.getType() != null) {
                return 3;
            } else {
                return 4;
            }
        }
    }

    @Override
    public BindableViewHolder getHeaderViewHolderInstance(ViewGroup parent, int viewType) {
        return new HeaderViewHolder(mInflater.inflate(R.layout.fragment_manage_header, parent, false));
    }

    @Override
    public BindableViewHolder[] getItemViewHolderInstances(ViewGroup parent, int viewType) {
        ItemViewHolder itemViewHolder = new ItemViewHolder(mInflater.inflate(R.layout.fragment_manage_item, parent, false));
        AddItemViewHolder calendarViewHolder = new AddItemViewHolder(mInflater.inflate(R.layout.fragment_manage_addcalendar, parent, false));
        AddItemViewHolder tasklistViewHolder = new AddItemViewHolder(mInflater.inflate(R.layout.fragment_manage_addcalendar, parent, false));
        AddItemViewHolder birthdayViewHolder = new AddItemViewHolder(mInflater.inflate(R.layout.fragment_manage_addcalendar, parent, false));
        return new BindableViewHolder[]{itemViewHolder, calendarViewHolder, tasklistViewHolder, birthdayViewHolder};
    }

    /**
     * Binds one section header. Each branch explicitly shows or hides the sync views, because a
     * recycled header may carry state from a previous binding.
     */
    private class HeaderViewHolder extends BindableViewHolder {
        private final LinearLayout accountLayout;
        private final TextView nameText;
        private final IconImageButton accountRemove;
        private final View divider;
        private final TextView syncingText;
        private final IconContentLoadingProgressBar progressSync;

        HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(mBackgroundColor);
            accountLayout = itemView.findViewById(R.id.manage_account_layout);
            nameText = itemView.findViewById(R.id.manage_header_text);
            divider = itemView.findViewById(R.id.manage_account_divider);
            syncingText = itemView.findViewById(R.id.manage_header_text_syncing);
            accountRemove = itemView.findViewById(R.id.manage_account_header_remove);
            progressSync = itemView.findViewById(R.id.manage_progressbar_sync);
        }

        @Override
        public void bind(Context context, Object item, int position) {
            // getCount comes from the base adapter. With no rows there is nothing to label, so the
            // views are left untouched.
            if (getCount() == 0) {
                return;
            }

            LogUtil.syncLog("HeaderViewHolder: position: "+position);

            accountLayout.setVisibility(View.VISIBLE);

            if (mRightToLeftLayout)
                nameText.setTextDirection(View.TEXT_DIRECTION_RTL);

            // The first header has no divider above it.
            if (position == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            if (position < mCollections.length) {
                BaseCollection collection = mCollections[position];
                // Local accounts take a fixed label chosen by account-name prefix, show no sync
                // state, and never offer removal.
                if (collection.getAccountType() != null && collection.getAccountType().equals("LOCAL")) {
                    if (collection.getAccountName() != null && collection.getAccountName().startsWith("holidays_account")) {
                        String name = mActivity.getString(R.string.holidays);
                        nameText.setText(name);
                    } else if (collection.getAccountName() != null && collection.getAccountName().startsWith("school_holidays")) {
                        String name = mActivity.getString(R.string.school_holidays);
                        nameText.setText(name);
                    } else {
                        nameText.setText(mActivity.getString(R.string.local));
                    }
                    progressSync.hide();
                    syncingText.setVisibility(View.GONE);
                    accountRemove.setVisibility(View.GONE);
                } else if (collection.getAccountType() != null && collection.getAccountType().equals("com.amazon.account.whispersync")) {
                    nameText.setText(mActivity.getString(R.string.amazon_cloud));
                    progressSync.hide();
                    syncingText.setVisibility(View.GONE);
                    accountRemove.setVisibility(View.GONE);
                } else {
                    // The header name is kept from the previous binding when the account name is
                    // null.
                    String name = collection.getAccountName();
                    if (name != null) {
                        nameText.setText(name);
                    }
                    accountRemove.setVisibility(View.GONE);

                    // For accounts flagged as deleted, the progress bar and syncing text are left
                    // as they were.
                    if (!collection.getAccountDeletedButCollectionStillInDatabase()) {
                        if (TextUtils.isEmpty(collection.getAccountType()) || collection.getAccountName() == null) {
                            progressSync.hide();
                            syncingText.setVisibility(View.GONE);
                        } else if (ContentResolver.isSyncActive(new Account(collection.getAccountName(), collection.getAccountType()), collection instanceof CalendarModel ? "com.android.calendar" : TasksContract.AUTHORITY)) {
                            progressSync.show();
                            syncingText.setText(R.string.synchronizing);
                            syncingText.setVisibility(View.VISIBLE);
                        } else {
                            progressSync.hide();
                            syncingText.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // The label for the trailing section depends on the first birthday entry. A null
                // list, a null first entry, or the placeholder id shows the add-account text. Any
                // real account shows the import title.
                if (mBirthdayAccounts == null || mBirthdayAccounts.get(0) == null || TextUtils.equals("tasklists.add.accounts.placeholder.id", mBirthdayAccounts.get(0).getId())) {
                    nameText.setText(R.string.add_new_account);
                } else {
                    nameText.setText(R.string.birthday_calendar_import_title);
                }
                progressSync.hide();
                syncingText.setVisibility(View.GONE);
                accountRemove.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one collection row: its name, a colour checkbox showing visibility, and an edit
     * button.
     */
    private class ItemViewHolder extends BindableViewHolder {
        private final TextView txtName;
        private final ColorCheckbox box;
        private final View layout;
        private final ImageButton editButton;
        private final LinearLayout itemLayout;

        ItemViewHolder(View convertView) {
            super(convertView);
            layout = convertView;
            box = convertView.findViewById(R.id.manage_item_checkbox);
            txtName = convertView.findViewById(R.id.manage_item_name);
            editButton = convertView.findViewById(R.id.manage_item_edit);
            itemLayout = convertView.findViewById(R.id.manage_item_layout);
        }

        @Override
        public void bind(Context context, Object object, int position) {

            // The item is read through getItem(position) rather than the bound object, and cast to
            // BaseCollection. That cast holds only for positions inside the collection range.
            BaseCollection item = (BaseCollection) getItem(position);
            if (mRightToLeftLayout) {
                this.txtName.setTextDirection(View.TEXT_DIRECTION_RTL);
                this.itemLayout.setPaddingRelative(0, this.itemLayout.getPaddingTop(), (int) mActivity.getResources().getDimension(R.dimen.agenda_item_padding), this.itemLayout.getPaddingBottom());
            }
            this.txtName.setText(item.getName());
            // The text colour switches between the two theme resource ids resolved in the
            // constructor, depending on visibility.
            this.box.setTextColor(ContextCompat.getColor(mActivity, item.isVisible() ? mTextColorActivated : mTextColorDeactivated));
            this.box.setBackgroundColor(item.getColor());
            this.box.setCheckboxSize(mActivity.getResources().getDimensionPixelSize(R.dimen.manage_calendar_checkbox));
            this.box.setChecked(item.isVisible());

            // Rows whose account is flagged as deleted are greyed to 35% alpha and disabled. A
            // disabled view does not fire the click listener left on it by an earlier binding.
            if (item.getAccountDeletedButCollectionStillInDatabase()) {
                layout.setEnabled(false);
                txtName.setAlpha(0.35f);
            } else {
                layout.setEnabled(true);
                txtName.setAlpha(1f);
                // A tap flips visibility from the checkbox's current state, syncs the checkbox to
                // the stored value, and saves the collection through the activity.
                layout.setOnClickListener(view -> {
                    item.setVisible(!box.isChecked());
                    box.setChecked(item.isVisible());
                    item.save(mActivity, false);
                });
            }

            // The edit button is hidden for deleted-account rows and otherwise opens the edit
            // dialog for this collection through the fragment.
            if (!item.getAccountDeletedButCollectionStillInDatabase()) {
                editButton.setVisibility(View.VISIBLE);
                this.editButton.setOnClickListener(view -> {
                    Bundle i = CalendarEditDialogFragment.createBundle(item);
                    DialogActivity.open(mFragment, 326, CalendarEditDialogFragment.class, i);
                });
            } else {
                editButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds an "add" row. A calendar model gets a label describing what kind of calendar will be
     * added. Tapping the row dispatches on account type and name.
     */
    private class AddItemViewHolder extends BindableViewHolder {
        private final IconTextView textView;
        private final IconImageView iconImageView;
        private final LinearLayout linearLayout;

        AddItemViewHolder(View convertView) {
            super(convertView);
            linearLayout = convertView.findViewById(R.id.manage_header_additem_layout);
            iconImageView = convertView.findViewById(R.id.manage_header_additem_icon);
            textView = convertView.findViewById(R.id.manage_header_additem_text);
        }

        @Override
        public void bind(Context context, Object object, int position) {
            Object item = getItem(position);

            // Clickability is set on every bind, so the isClickable check below always passes and
            // a listener is always attached.
            linearLayout.setClickable(true);
            linearLayout.setBackgroundResource(mBackgroundTouch);

            iconImageView.setImageDrawable(mIcAdd);
            iconImageView.setVisibility(View.VISIBLE);

            if (item instanceof CalendarModel) {

                BaseCollection account = (CalendarModel) item;

                // Because && binds tighter than ||, this branch runs when the account is local, or
                // when calendars cannot be inserted for that account. Inside it the label is
                // picked by type and name prefix, falling back to the local-calendar text.
                if (account.getAccountType() != null && account.getAccountType().equals("LOCAL") || !CalendarFeatures.canInsertCalendars(account.getAccountName(), account.getAccountType())) {
                    if (account.getAccountType() != null && account.getAccountType().equals("com.google")) {
                        textView.setText(R.string.add_new_google_calendar);
                    } else if (account.getAccountType() != null && account.getAccountType().equals("LOCAL") && account.getAccountName() != null && account.getAccountName().startsWith("holidays_account")) {
                        textView.setText(R.string.add_new_holidays_calendar);
                    } else if (account.getAccountType() != null && account.getAccountType().equals("LOCAL") && account.getAccountName() != null && account.getAccountName().startsWith("school_holidays")) {
                        textView.setText(R.string.add_school_holidays_calendar);
                    } else {
                        textView.setText(R.string.add_new_local_calendar);
                    }
                } else {
                    textView.setText(R.string.add_new_google_calendar);
                }
            } else if (position < getCount() - 1) {
                iconImageView.setVisibility(View.GONE);
            }

            if (linearLayout.isClickable()) {
                linearLayout.setOnClickListener(v -> {
                    // Only collection items react to a tap. Birthday-account rows get a listener
                    // that does nothing.
                    if (item instanceof BaseCollection) {
                        BaseCollection model = (BaseCollection) item;
                        // Holiday and school-holiday accounts, matched by the same name prefixes
                        // used for their headers, go to the fragment's holiday import with the
                        // second flag selecting school holidays.
                        if (model.getAccountType() != null && model.getAccountType().equals("LOCAL") && model.getAccountName() != null && model.getAccountName().startsWith("holidays_account")) {
                            mFragment.addPublicOrSchoolHolidays(false, false);
                        } else if (model.getAccountType() != null && model.getAccountType().equals("LOCAL") && model.getAccountName() != null && model.getAccountName().startsWith("school_holidays")) {
                            mFragment.addPublicOrSchoolHolidays(false, true);
                        } else if (item instanceof CalendarModel && model.getAccountType() != null && (model.getAccountType().equals("com.google") || model.getAccountType().equals("com.welmerel.calendar"))) {
                            if (NetworkUtil.checkNetworkConnection(mActivity)) {
                                Bundle i = CalendarEditDialogFragment.createBundle(model);
                                DialogActivity.open(mFragment, 325, CalendarEditDialogFragment.class, i);
                            } else {
                                Toast.makeText(mActivity, R.string.connect_to_create_calendar, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // All remaining cases need calendar permission. Without it the
                            // activity requests it and the tap ends, so the user must tap again
                            // after granting it.
                            if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
                                mActivity.requestCalendarPermission(1442);
                                return;
                            }

                            Bundle i = CalendarEditDialogFragment.createBundle(model);
                            DialogActivity.open(mFragment, 326, CalendarEditDialogFragment.class, i);
                        }
                    }
                });
            }
        }
    }
}
