/*
 * Shows the user's calendars, task lists, birthdays and collection groups in four RecyclerView
 * adapters paged by a ViewPager, and offers menu actions to add calendars, task lists, holiday
 * calendars and accounts. Loaders 0 and 1 produce results that onLoadFinished hands to
 * SyncOrDataChangedHandler. A sync status listener (active only between onResume and onPause) and
 * a calendar ContentObserver (from onActivityCreated to onDestroy) send messages to that handler
 * or restart the loaders. The options menu lists accounts found in the loaded adapters, and the
 * index of each account is its submenu item id. Dialog results for request codes 326, 328 and 331
 * drive creating, editing and deleting collections.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarFeatures;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.HolidaysDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ImportantMessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.NetworkUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ManageFragment extends BaseContentFragment
        implements LoaderManager.LoaderCallbacks<AsyncTaskLoaderItemsWrapper> {
    /**
     * Cast in onCreate; every method here assumes the host is a MainActivity.
     */
    protected MainActivity mActivity;
    /**
     * All four adapters stay null when calendar permission is mandatory and missing, because
     * onActivityCreated returns before creating them.
     */
    protected ManageFragmentRecyclerViewAdapter mCalendarAdapter;
    protected ManageFragmentRecyclerViewAdapter mTasklistAdapter;
    private ManageFragmentRecyclerViewAdapter mBirthdayAdapter;
    private ManageFragmentRecyclerViewAdapter mCollectionGroupsAdapter;

    /**
     * Rebuilt on each onCreateOptionsMenu; its index is the item id of the add-calendar submenu
     * entries, so a selection resolves against the list built for the current menu.
     */
    private List<Account> mGoogleCalendarAccounts;
    /**
     * Same index scheme as the calendar list, looked up for menu group 144.
     */
    private List<Account> mGoogleTasklistsAccounts;

    /**
     * Computed once in onCreate; controls the school holidays menu item and is passed to every
     * loader.
     */
    private boolean mShowAddSchoolHolidays;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();

        // Check if the "add school holidays" button should be shown
        mShowAddSchoolHolidays = SettingsHelper.Setup.getCountriesWithSchoolHolidays(mActivity).
                contains(LocationUtil.getUserCountry(mActivity).toLowerCase());


        // Each sync status change, whatever its mask, is forwarded as message 1234 to the handler
        // rather than handled in the callback itself.
        if(mSyncStatusObserver == null) {
            mSyncStatusObserver = status -> {
                mSyncOrDataChangedHandler.sendMessageToHandler(1234, false);
            };

            mSyncOrDataChangedHandler = new SyncOrDataChangedHandler(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called once by hand so the current sync state is applied before any real status change
        // arrives.
        mSyncStatusObserver.onStatusChanged(0);
        // Listens for changes to sync settings, pending syncs and active syncs.
        int mask = ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS | ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
        // The handle is needed to remove the listener in onPause, so sync updates are received
        // only while resumed.
        mSyncHandle = ContentResolver.addStatusChangeListener(mask, mSyncStatusObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSyncHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncHandle);
            mSyncHandle = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returning here leaves adapters, observers and loaders unset when the required permission
        // is absent.
        if(StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }

        mCalendarAdapter = new ManageFragmentRecyclerViewAdapter(mActivity, this);
        mTasklistAdapter = new ManageFragmentRecyclerViewAdapter(mActivity, this);
        mBirthdayAdapter = new ManageFragmentRecyclerViewAdapter(mActivity, this);
        mCollectionGroupsAdapter = new ManageFragmentRecyclerViewAdapter(mActivity, this);

        ContentResolver contentResolver = mActivity.getContentResolver();
        if(PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            // Both URIs are watched with descendants, so changes to individual calendars also
            // trigger a reload.
            contentResolver.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true, mObserver);
            contentResolver.registerContentObserver(CustomListenerProvider.CALENDAR_URI, true, mObserver);
        }

        // initLoader reuses an existing loader with the same id; onCreateLoader builds the same
        // loader type for both ids.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);


        View fragmentView = getView();
        if (fragmentView != null) {

            ViewPager viewPager = fragmentView.findViewById(R.id.manage_pager);
            // The pager receives the same adapter instances that the menu code later reads
            // collections from.
            viewPager.setAdapter(new ManageFragmentPagerAdapter(mActivity, mCalendarAdapter, mTasklistAdapter, mBirthdayAdapter, mCollectionGroupsAdapter));

            TypedValue activeIndicatorValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.active_indicator, activeIndicatorValue, true);
        }

    }

    @Override
    public void updateShownTime(boolean selectTodayFirst, boolean keepNavigationInitList) {
        // Do nothing
    }

    @Override
    public boolean showUpIndicator() { return true; }

    @Override
    public boolean showMainMenu() { return false; }

    @Override
    public int getFragmentPosition() { return 6; }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivity.getContentResolver().unregisterContentObserver(mObserver);
    }


    @Override
    public Loader<AsyncTaskLoaderItemsWrapper> onCreateLoader(int id, Bundle args) {
        // Neither the id nor the args bundle is read; each loader is built only from the activity
        // and the school holidays flag.
        return new CalendarAsyncTaskLoader(mActivity, mShowAddSchoolHolidays);
    }

    @Override
    public void onLoadFinished(Loader<AsyncTaskLoaderItemsWrapper> loader, AsyncTaskLoaderItemsWrapper itemsWrapper) {
        // The result is stored in the handler first, then message 1235 is sent so the handler acts
        // on the stored data.
        if (loader instanceof CalendarAsyncTaskLoader) {
            mSyncOrDataChangedHandler.setCalendars(itemsWrapper);
            mSyncOrDataChangedHandler.sendMessageToHandler(1235, true);
        }
    }


    @Override
    public void onLoaderReset(Loader<AsyncTaskLoaderItemsWrapper> loader) {}


    /**
     * isAdded guards calls from observers or dialog results that arrive when the fragment is
     * detached, where the loader manager must not be used.
     */
    public void reloadCalendarsAndTasklists(String removedCalendarId, String removedTasklistId) {
        if(isAdded()) {
            Bundle calendarsBundle = null;
            if(!TextUtils.isEmpty(removedCalendarId)) {
                calendarsBundle = new Bundle();
                calendarsBundle.putString("loader.bundle.arg.removed.calendar.id", removedCalendarId);
            }
            // restartLoader discards the current loader and its data; the bundle stays null unless
            // a removed calendar id was given.
            getLoaderManager().restartLoader(0, calendarsBundle, this);

            Bundle tasklistsBundle = null;
            if(!TextUtils.isEmpty(removedTasklistId)) {
                tasklistsBundle = new Bundle();
                tasklistsBundle.putString("loader.bundle.arg.removed.tasklist.id", removedTasklistId);
            }
            getLoaderManager().restartLoader(1, tasklistsBundle, this);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 326 is the request code used when the edit dialog is opened for a new local calendar or
        // any task list.
        if(requestCode == 326) {
            if (resultCode == Activity.RESULT_OK) {
                if(data.getAction() != null) {
                    // Read once before branching because both the delete and save branches use it.
                    BaseCollection collection = data.getParcelableExtra("extra_collection");

                    if(data.getAction().equals("action_delete_calendar")) {

                        data.getBooleanExtra("extra_type_calendar", true);
                        boolean isGoogleCalendar = data.getBooleanExtra("extra_type_google_calendar", false);

                        // Non-Google calendars get an in-app confirmation; the collection travels
                        // in bundle b so deleteCollection can read it back.
                        if(!isGoogleCalendar) {
                            Bundle b = new Bundle();
                            b.putParcelable("dialog.extra.bundle.collection", collection);
                            MessageDialogFragment.showDialog(mActivity,
                                    this,
                                    "",
                                    R.string.cancel,
                                    R.string.delete,
                                    this::deleteCollection,
                                    null,
                                    getString(R.string.delete),
                                    getString(R.string.calendar_delete_confirm),
                                    b);
                        } else {
                            // Example: access level 700 (owner) picks the own-calendar message;
                            // 200 (read) picks the shared-calendar message.
                            boolean ownGoogleCalendar = collection.getAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_OWNER;
                            String googleMessage = getString(ownGoogleCalendar ? R.string.calendar_delete_confirm_google : R.string.calendar_delete_confirm_shared_google, collection.getName());
                            // The collection is serialized to JSON with Gson; the request 328
                            // branch below reads it back from the untouched_value_1 extra and
                            // deserializes it.
                            DialogActivity.open(this,
                                    328,
                                    ImportantMessageDialogFragment.class,
                                    ImportantMessageDialogFragment.createBundle(
                                        getString(R.string.delete),
                                        googleMessage,
                                        getString(R.string.calendar_delete_confirm_google_checkbox),
                                        getString(R.string.delete),
                                        getString(R.string.cancel),
                                        false),
                                    Util.getGson().toJson(collection));
                        }
                    } else if(data.getAction().equals("action_save_calendar")) {
                        // A new collection only triggers a toast here; an edit restarts both
                        // loaders instead.
                        if(data.getBooleanExtra("extra_create_mode", false)) {
                            String message = null;

                            if(collection instanceof CalendarModel) {
                                // Only local calendars get a toast; a new calendar in another
                                // account gets no message.
                                if (collection.getAccountType().equals("LOCAL")) {
                                    message = getString(R.string.local_calendar_added);
                                }
                            } else if(collection instanceof Tasklist) {
                                if (collection.getAccountType().equals("LOCAL")) {
                                    message = getString(R.string.local_task_list_added);
                                } else {
                                    message = getString(R.string.google_task_list_added);
                                }
                            }

                            if (message != null) {
                                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        } else if(data.getBooleanExtra("extra_edit_mode", false)) {
                            reloadCalendarsAndTasklists(null, null);
                        }
                    }
                }
            }
        } else if(requestCode == 328) {
            if(resultCode == Activity.RESULT_OK) {
                // The choice extra carries the user's confirmation; without it nothing is deleted.
                if(data.getBooleanExtra("choice", false)) {
                    String collectionString = data.getStringExtra("untouched_value_1");

                    BaseCollection collection = Util.getGson().fromJson(collectionString, BaseCollection.class);
                    collection.delete(mActivity);
                }
            }
            // Runs whether the dialog was confirmed, declined or cancelled.
            reloadCalendarsAndTasklists(null, null);
        } else if(requestCode == 331) {
            if(resultCode == Activity.RESULT_OK) {
                // 331 is the request code addAccount and the permission request use.
                Toast.makeText(mActivity, R.string.googlesync_account_manage_success_add, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * A null bundle is ignored; otherwise the collection stored under the dialog key is deleted.
     */
    public void deleteCollection(Bundle bundle) {
        if(bundle != null) {
            BaseCollection collection = bundle.getParcelable("dialog.extra.bundle.collection");

            collection.delete(mActivity);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_manage, menu);

        // One content color from the current theme is applied to every action icon so they match
        // the action bar.
        int actionBarColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        menu.findItem(R.id.manage_accounts).setIcon(Util.colorizeDrawable(menu.findItem(R.id.manage_accounts).getIcon(), actionBarColor));
        menu.findItem(R.id.add_collection).setIcon(Util.colorizeDrawable(menu.findItem(R.id.add_collection).getIcon(), actionBarColor));

        if(mActivity.isGoogleCalendarSyncEnabled()) {
            menu.findItem(R.id.add_account)
                .setIcon(Util.colorizeDrawable(menu.findItem(R.id.add_account).getIcon(), actionBarColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Manage accounts is shown only when Google sync and Microsoft sync are both enabled.
        menu.findItem(R.id.manage_accounts).setVisible(mActivity.isGoogleCalendarSyncEnabled() && BizCalApplication.isMicrosoftSyncEnabled());


        Menu subMenu;
        int i;

        // Collects non-local accounts from loaded task lists, skipping entries without id, name or
        // type; Account equality on name and type removes duplicates.
        mGoogleTasklistsAccounts = new ArrayList<>();
        if(mTasklistAdapter != null && mTasklistAdapter.getCollections() != null && mTasklistAdapter.getCollections().length > 0) {
            for(BaseCollection collection : mTasklistAdapter.getCollections()) {
                if(collection.getId() != null && collection.getAccountName() != null && collection.getAccountType() != null) {
                    if(!collection.getAccountType().equals("LOCAL")) {
                        Account account = new Account(collection.getAccountName(), collection.getAccountType());
                        if(!mGoogleTasklistsAccounts.contains(account)) {
                            mGoogleTasklistsAccounts.add(account);
                        }
                    }
                }

            }
        }

        if(mGoogleTasklistsAccounts.size() > 0) {
            // Sorted by type, then name, and the local entry is appended last, e.g. (b,
            // com.google) and (a, com.google) become a, b, then local.
            mGoogleTasklistsAccounts.sort(Comparator.comparing((Account account) -> account.type).thenComparing(account -> account.name));
            mGoogleTasklistsAccounts.add(new Account(getString(R.string.local_tasklist), "LOCAL"));
        }


        mGoogleCalendarAccounts = new ArrayList<>();
        if(mCalendarAdapter != null && mCalendarAdapter.getCollections() != null && mCalendarAdapter.getCollections().length > 0) {
            for(BaseCollection collection : mCalendarAdapter.getCollections()) {
                // Unlike task lists, calendars need only an id and account type here.
                if(collection.getId() != null && collection.getAccountType() != null) {
                    if(!collection.getAccountType().equals("LOCAL")) {
                        // An account is offered when CalendarFeatures allows inserting calendars
                        // for it, or when it is a Google account.
                        boolean canInsert = CalendarFeatures.canInsertCalendars(collection.getAccountName(), collection.getAccountType());
                        boolean isGoogle = collection.getAccountType().equals("com.google");
                        if(canInsert || isGoogle) {
                            Account account = new Account(collection.getAccountName(), collection.getAccountType());
                            if(!mGoogleCalendarAccounts.contains(account)) {
                                mGoogleCalendarAccounts.add(account);
                            }
                        }
                    }
                }
            }
        }

        if(mGoogleCalendarAccounts.size() > 0) {
            mGoogleCalendarAccounts.sort(Comparator.comparing((Account account) -> account.type).thenComparing(account -> account.name));
            mGoogleCalendarAccounts.add(new Account(getString(R.string.local_calendar), "LOCAL"));

            // With accounts present the add-calendar submenu replaces the plain add-local-calendar
            // item.
            menu.findItem(R.id.add_calendar).setVisible(true);
            menu.findItem(R.id.add_local_calendar).setVisible(false);

            subMenu = menu.findItem(R.id.add_calendar).getSubMenu();
            // Item id and order are both the list index, and group 145 marks these items for
            // onOptionsItemSelected.
            for(i = 0; i < mGoogleCalendarAccounts.size(); i++) {
                String title = mGoogleCalendarAccounts.get(i).name;
                // At most one of the two display suffixes is stripped, and only when the activity
                // asks to hide it.
                if(mActivity.hideGoogleCalendarAccountSuffix() && title.endsWith(" (Google)")) {
                    title = title.replace(" (Google)", "");
                } else if(mActivity.hideGoogleWebCalendarAccountSuffix() && title.endsWith(" (Google Web)")) {
                    title = title.replace(" (Google Web)", "");
                }
                subMenu.add(145, i, i, title);
            }
        } else {
            menu.findItem(R.id.add_calendar).setVisible(false);
            menu.findItem(R.id.add_local_calendar).setVisible(true);
        }

        // Add school holidays
        menu.findItem(R.id.add_school_holidays_calendar).setVisible(mShowAddSchoolHolidays);
    }

    /**
     * This runs before every display of the menu, after onCreateOptionsMenu, so these three items
     * are set each time it is shown to match the accounts found when the menu was created.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean hasCalendarAccounts = mGoogleCalendarAccounts != null && mGoogleCalendarAccounts.size() > 0;
        menu.findItem(R.id.add_calendar).setVisible(hasCalendarAccounts);
        menu.findItem(R.id.add_local_calendar).setVisible(!hasCalendarAccounts);
        menu.findItem(R.id.manage_accounts).setVisible(mActivity.isGoogleCalendarSyncEnabled() && BizCalApplication.isMicrosoftSyncEnabled());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Groups 144 and 145 are the generated account submenus, where the item id is an index
        // into the matching account list.
        int groupId = item.getGroupId();
        if(groupId == 144) {
            String accountType = mGoogleTasklistsAccounts.get(item.getItemId()).type;
            // A LOCAL or null account type leads to the local creation path instead of the edit
            // dialog.
            if(accountType == null || accountType.equals("LOCAL")) {
                addLocalTaskList();
            } else {
                BaseCollection collection = new Tasklist();
                collection.setAccountName(mGoogleTasklistsAccounts.get(item.getItemId()).name);
                collection.setAccountType(accountType);

                DialogActivity.open(this,
                        326,
                        CalendarEditDialogFragment.class,
                        CalendarEditDialogFragment.createBundle(collection));
            }

            return true;
        } else if(groupId == 145) {
            // The network check covers every entry in this submenu, including the local calendar
            // entry.
            if(!NetworkUtil.checkNetworkConnection(mActivity)) {
                Toast.makeText(mActivity, R.string.connect_to_create_calendar, Toast.LENGTH_LONG).show();
            } else {
                // An item with no title does nothing but is still reported as handled.
                if(item.getTitle() != null) {
                    String accountType = mGoogleCalendarAccounts.get(item.getItemId()).type;
                    if(accountType == null || accountType.equals("LOCAL")) {
                        addLocalCalendar();
                    } else {
                        BaseCollection collection = new CalendarModel();
                        collection.setAccountName(mGoogleCalendarAccounts.get(item.getItemId()).name);
                        collection.setAccountType(accountType);

                        // New calendars in an account use request code 325, unlike the 326 used
                        // for local calendars.
                        DialogActivity.open(this,
                                325,
                                CalendarEditDialogFragment.class,
                                CalendarEditDialogFragment.createBundle(collection));
                    }
                }
            }
            return true;
        }

        int id = item.getItemId();
        if(id == R.id.add_local_calendar) {
            addLocalCalendar();
            return true;
        } else if(id == R.id.add_holidays_calendar) {
            addPublicOrSchoolHolidays(true, false);
            return true;
        } else if(id == R.id.add_school_holidays_calendar) {
            addPublicOrSchoolHolidays(true, true);
            return true;
        } else if(id == R.id.add_account) {
            addAccount();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void addAccount() {
        // Without calendar permission, permission is requested with 331; with permission, the
        // add-account settings screen opens only when neither Google nor Microsoft sync is
        // enabled.
        if(!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            mActivity.requestCalendarPermission(331);
        } else if (!mActivity.isGoogleCalendarSyncEnabled() && !BizCalApplication.isMicrosoftSyncEnabled()) {
            startActivityForResult(Util.isKindleFireDevice() ? IntentUtil.getIntentAddAccountOnFireTablets() : new Intent("android.settings.ADD_ACCOUNT_SETTINGS"), 331);
        }
    }

    public void addPublicOrSchoolHolidays(boolean createNewCalendar, boolean isSchool) {
        // 1441 marks a school holidays request and 1440 a public holidays request, for both the
        // permission request and the dialog.
        int requestCode = isSchool ? 1441 : 1440;
        if(!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            mActivity.requestCalendarPermission(requestCode);
        } else {
            DialogActivity.open(this,
                    requestCode,
                    HolidaysDialogFragment.class,
                    HolidaysDialogFragment.createBundle(createNewCalendar, isSchool));
        }
    }


    /**
     * The fixed account name local_account and type LOCAL are the values the menu code treats as
     * local.
     */
    public void addLocalCalendar() {
        if(!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            mActivity.requestCalendarPermission(1442);
        } else {
            BaseCollection collection = new CalendarModel();
            collection.setAccountName("local_account");
            collection.setAccountType("LOCAL");

            DialogActivity.open(this,
                    326,
                    CalendarEditDialogFragment.class,
                    CalendarEditDialogFragment.createBundle(collection));
        }
    }


    /**
     * Unlike addLocalCalendar, this opens the dialog without a permission check.
     */
    private void addLocalTaskList() {
        BaseCollection collection = new Tasklist();
        collection.setAccountName("local_account");
        collection.setAccountType("LOCAL");

        DialogActivity.open(this,
                326,
                CalendarEditDialogFragment.class,
                CalendarEditDialogFragment.createBundle(collection));
    }


    /** SYNC STUFF */

    private SyncStatusObserver mSyncStatusObserver;
    /**
     * Non-null only between onResume and onPause.
     */
    private Object mSyncHandle;
    private SyncOrDataChangedHandler mSyncOrDataChangedHandler;
    /**
     * The Handler binds to the thread constructing the fragment, so onChange runs there and may
     * restart loaders directly.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A null URI or a change under the calendar provider or the custom listener URI
            // restarts both loaders.
            if(uri == null || uri.toString().startsWith(CalendarContract.CONTENT_URI.toString()) || uri.toString().startsWith(CustomListenerProvider.CALENDAR_URI.toString())) {
                reloadCalendarsAndTasklists(null, null);
            }
            if(uri == null || uri.toString().startsWith(TasksContract.Tasklists.CONTENT_URI.toString())) {
                reloadCalendarsAndTasklists(null, null);
            }
        }
    };

}
