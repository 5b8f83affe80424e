/*
 * Shows pending alerts in a swipeable sticky-header list inside a DialogActivity and lets the user
 * snooze, dismiss or open them, one at a time, as a selection or all at once. Alerts come in as
 * fragment arguments in onActivityCreated, or later through the local "update_popup" broadcast.
 * Both paths read either a parcelable "items" list or, when "read_prefs" is set, a Gson JSON array
 * from the "alerts" shared preferences, which is the layout createBundle writes. mAlerts is the
 * shared source: fillAdapter rebuilds the adapter's rows from it after each change, and dismissing
 * removes entries from it. When no alerts are left, the host activity finishes and the
 * notification is cancelled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.misc.SwipeDismissListViewTouchListener;
import com.welmerel.bizcal.reminder.alerts.AlertService;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NotificationPopupDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Alerts currently shown; null until loaded. Dismissing removes entries, so its size shrinks
     * as the user works through the list.
     */
    private List<BaseAlert> mAlerts;
    private StickyListHeadersListView mListView;
    private PopupAdapter mPopupAdapter;
    /**
     * Set by a cast in onCreate, so this fragment must be hosted by a DialogActivity.
     */
    private DialogActivity mActivity;
    /**
     * Written by the snooze listener and read in onActivityResult. It records whether the pending
     * snooze covers every shown alert, so the popup can close once the snooze time comes back.
     */
    private boolean mSnoozeAll;
    /**
     * Alerts chosen for the pending snooze, kept until onActivityResult applies the returned
     * minutes and type to them.
     */
    private BaseAlert[] mSelectedAlerts;
    private SwipeDismissListViewTouchListener mTouchListener;

    /**
     * Replaces mAlerts wholesale from an update broadcast. If "read_prefs" is set but no JSON is
     * stored, mAlerts keeps its previous list. If the result is still null, the popup closes and
     * the notification is cancelled.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("read_prefs", false)) {
                SharedPreferences preferences = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
                String json = preferences.getString("alerts", null);
                if (json != null) {
                    mAlerts = new ArrayList<>(Arrays.asList(Util.getGson().fromJson(json, BaseAlert[].class)));
                }
            } else {
                mAlerts = intent.getParcelableArrayListExtra("items");
            }

            if (mAlerts != null) {
                if (mPopupAdapter != null) {
                    // Runs before init so selected ids whose alerts are gone are pruned first, and
                    // the button labels and the action mode title show the pruned count.
                    mPopupAdapter.refreshActionMode();
                }
                init();
            } else {
                callFinish(true);
            }
        }
    };

    private final View.OnClickListener mSnoozeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAlerts == null || mPopupAdapter == null) {
                return;
            }

            List<String> ids = mPopupAdapter.getSelectedIds();
            int alarmCount = mAlerts.size();

            // An empty selection means every alert is snoozed, and the popup closes only when the
            // snooze call returns true.
            if (ids.size() == 0) { // snooze all
                mSelectedAlerts = new BaseAlert[alarmCount];
                mSnoozeAll = true;

                if (AlertUtils.snoozeEventsFromNotificationPopupDialog(mAlerts.toArray(mSelectedAlerts), false, -1, 0, mActivity.getApplicationContext(), mActivity)) {
                    callFinish(true);
                }
            } else { // snooze some
                mSelectedAlerts = new BaseAlert[ids.size()];

                // i counts only matched alerts, so an id with no matching alert leaves a trailing
                // slot of the array null.
                int i = 0;
                for (String id : ids) {
                    for (BaseAlert alert : mAlerts) {
                        if (alert.getAlertItem().getId().equals(id)) {
                            mSelectedAlerts[i] = alert;
                            ++i;
                            break;
                        }
                    }
                }

                // True when the selection covers every alert, for example 3 selected out of 3, so
                // onActivityResult will close the popup.
                mSnoozeAll = (mSelectedAlerts.length == alarmCount);

                boolean showedDialog = AlertUtils.snoozeEventsFromNotificationPopupDialog(mSelectedAlerts, true, -1, 0, mActivity.getApplicationContext(), mActivity);

                // Otherwise the list is refilled from mAlerts and selection mode ends. Snoozing
                // does not change mAlerts here, so the snoozed rows stay listed.
                if (mSelectedAlerts.length == alarmCount && showedDialog) {
                    callFinish(true);
                } else {
                    fillAdapter();
                    mPopupAdapter.finishActionMode();
                }
            }
        }
    };

    private final View.OnClickListener mDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty selection list makes dismissSelectedItems dismiss every alert.
            ArrayList<String> arrayList = mPopupAdapter.getSelectedIds();
            dismissSelectedItems(arrayList);
        }
    };

    /**
     * Up to 100 alerts go into the bundle as parcelables. For example, 100 go in directly, while
     * 101 are stored as JSON under "alerts" and the bundle only carries "read_prefs". commit()
     * writes synchronously, so the data is stored before the bundle is used.
     */
    @SuppressLint("ApplySharedPref")
    public static Bundle createBundle(ArrayList<BaseAlert> alerts, Context context) {
        Bundle bundle = new Bundle();

        if (alerts.size() <= 100) {
            bundle.putParcelableArrayList("items", alerts);
        } else {
            // Large lists are passed through shared preferences instead of the bundle
            String dataString = Util.getGson().toJson(alerts);
            SharedPreferences.Editor editor = context.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit();
            editor.putString("alerts", dataString).commit();

            bundle.putBoolean("read_prefs", true);
        }

        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = (StickyListHeadersListView) inflater.inflate(R.layout.dialog_notification_popup, container, false);
        mListView.setDrawingListUnderStickyHeader(false);
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered only after the view exists, because updates call init, which needs the
        // adapter. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, new IntentFilter("update_popup"));

        Bundle bundle = getArguments();

        // Missing arguments or an unreadable alert list close the host without cancelling the
        // notification.
        if (bundle == null) {
            callFinish(false);
            return;
        }

        if (bundle.getBoolean("read_prefs", false)) {
            SharedPreferences preferences = mActivity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
            String json = preferences.getString("alerts", null);
            if (json != null) {
                mAlerts = new ArrayList<>(Arrays.asList(Util.getGson().fromJson(json, BaseAlert[].class)));
            }
        } else {
            mAlerts = bundle.getParcelableArrayList("items");
        }

        if (mAlerts == null) {
            callFinish(false);
            return;
        }

        // The adapter must exist before the touch listener, whose dismiss callback and the click
        // handlers all use mPopupAdapter.
        mPopupAdapter = new PopupAdapter(mActivity, this, mListView);
        mListView.setAdapter(mPopupAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        mTouchListener = new SwipeDismissListViewTouchListener(
                mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(StickyListHeadersListView listView, int[] reverseSortedPositions) {
                        // Each swiped row is dismissed through its own one-id list; an empty list
                        // would dismiss everything. Each call refills the adapter, and descending
                        // positions keep the lower positions pointing at the same rows.
                        for (int position : reverseSortedPositions) {
                            List<String> ids = new ArrayList<>();
                            if (mPopupAdapter.getItem(position) != null) {
                                ids.add(mPopupAdapter.getItem(position).getId());
                                dismissSelectedItems(ids);
                            }
                        }

                        mPopupAdapter.notifyDataSetChanged();
                    }
                });

        mListView.setOnTouchListener(mTouchListener);
        mListView.setOnScrollListener(mTouchListener.makeScrollListener());

        init();
    }

    /**
     * Refills the list from mAlerts and sets the button labels to the current selection count,
     * which is 0 when nothing is selected.
     */
    private void init() {
        fillAdapter();

        int count = 0;
        if (mPopupAdapter != null && mPopupAdapter.getSelectedIds() != null) {
            count = mPopupAdapter.getSelectedIds().size();
        }

        updateButtons(count);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated, so no update reaches a destroyed
        // fragment.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
    }

    private void fillAdapter() {
        // Requires both mAlerts and mPopupAdapter to be non-null; callers check mAlerts first or
        // run after it was loaded.
        List<BaseItem> events = new ArrayList<>(mAlerts.size());
        for (BaseAlert alert : mAlerts) {
            events.add(alert.getAlertItem());
        }

        mPopupAdapter.setEvents(events, -1, false, 0, 0);
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.notification_popup_title);
    }

    /**
     * Cancels the alert notification first only when asked; early exits during setup skip that.
     */
    private void callFinish(boolean cancelNotification) {
        if (cancelNotification) {
            AlertUtils.cancelNotification(mActivity, null);
        }
        callFinish();
    }

    @Override
    public void callFinish() {
        mActivity.finish();
    }

    /**
     * With no selection the buttons act on every alert and use plain labels; otherwise the labels
     * are count-formatted strings built from selectedItems.
     */
    public void updateButtons(int selectedItems) {
        if (selectedItems == 0) {
            setNegativeButton(getString(R.string.snooze), mSnoozeListener);
            setPositiveButton(getString(R.string.dismiss), mDismissListener);
        } else {
            setNegativeButton(mActivity.getString(R.string.snooze_count, selectedItems), mSnoozeListener);
            setPositiveButton(mActivity.getString(R.string.dismiss_count, selectedItems), mDismissListener);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Misc stuff
    //
    //////////////////////////////////////////////////////////////////////////////////

    private void updateNotification() {
        // Update the notifications on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main looper so the notification refresh runs on the UI thread.
                AlertService.updateNotifications(mActivity);
            }
        });
    }

    /**
     * An empty id list dismisses every alert and closes the popup. Otherwise each matching alert
     * is collected and removed from mAlerts. For example, with 5 alerts and 2 ids, 3 alerts stay,
     * the list is refilled, selection mode ends and the notification is refreshed.
     */
    private void dismissSelectedItems(List<String> ids) {
        if (mAlerts == null) {
            return;
        }

        int alarmCount = mAlerts.size();

        if (ids.size() == 0) { // dismiss all
            AlertUtils.dismissAll(mAlerts.toArray(new BaseAlert[mAlerts.size()]), mActivity);
            callFinish(true);
        } else { // dismiss some
            BaseAlert[] alarmsToDismiss = new BaseAlert[ids.size()];

            int i = 0;
            for (String id : ids) {
                Iterator<BaseAlert> iterator = mAlerts.iterator();
                while (iterator.hasNext()) {
                    BaseAlert alert = iterator.next();
                    if (alert.getAlertItem().getId().equals(id)) {
                        alarmsToDismiss[i] = alert;
                        ++i;
                        iterator.remove();
                        break;
                    }
                }
            }

            AlertUtils.dismissSelectedAlarms(alarmsToDismiss, mActivity);

            // Compared with the size taken before removal, so dismissing every alert by selection
            // also closes the popup.
            if (alarmsToDismiss.length == alarmCount) {
                callFinish(true);
            } else {
                fillAdapter();

                mPopupAdapter.finishActionMode();

                updateNotification();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps that are really part of a swipe or that arrive while swipe dismissals are
        // still pending.
        if (!mTouchListener.getAcceptItemClicks() || mTouchListener.getPendingDismissesExisting()) {
            return;
        }

        // In selection mode a tap toggles the row's selection by clicking its time box instead of
        // opening the item.
        if (mPopupAdapter.isActionModeActive()) {
            view.findViewById(R.id.agenda_item_timebox).callOnClick();
            return;
        }

        // Opens the alert whose item id matches the tapped row, then refreshes the notification;
        // without alerts the popup just closes.
        String itemId = ((BaseItem) mListView.getItemAtPosition(position)).getId();
        if (mAlerts != null) {
            for (BaseAlert a : mAlerts) {
                if (a.getAlertItem().getId().equals(itemId)) {
                    AlertUtils.openItem(a, true, mActivity);
                    updateNotification();
                    break;
                }
            }
        } else {
            callFinish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press starts or extends selection through the time box, unless a swipe is in
        // progress; returning true consumes the event either way.
        if (!mTouchListener.getSwipeInProgress()) {
            view.findViewById(R.id.agenda_item_timebox).callOnClick();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing extras fall back to -1 minutes and type 0. The popup closes only if the snooze
        // covered every alert.
        if (resultCode == Activity.RESULT_OK) {
            int snoozeMinutes = data.getIntExtra("snoozeMinutes", -1);
            int snoozeType = data.getIntExtra("snoozeType", 0);

            if (mSelectedAlerts != null) {
                ArrayList<BaseAlert> alarms = new ArrayList<>(Arrays.asList(mSelectedAlerts));
                AlertUtils.snoozeWithIndividualTime(alarms, snoozeMinutes, snoozeType, mSnoozeAll, mActivity);
            }

            if (mSnoozeAll) {
                callFinish(true);
            }
        }
    }

    /**
     * Agenda adapter adapted for the popup: selection mode depends on a ProUtil feature check,
     * headers are not interactive, and time box touches feed the swipe listener.
     */
    private class PopupAdapter extends AgendaAdapter {
        private final NotificationPopupDialogFragment mFragment;

        PopupAdapter(BaseActivity activity, NotificationPopupDialogFragment fragment, StickyListHeadersListView listView) {
            super(activity, null, listView, false, false, true, false);
            mFragment = fragment;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Selection mode opens only when ProUtil reports feature 7 enabled; otherwise the mode
            // is finished at once and refused.
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mActionMode = mode;
                return true;
            } else {
                mode.finish();
                return false;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Menu clicks are consumed without action; the snooze and dismiss buttons act on the
            // selection instead.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Deselecting the last row ends selection mode. The title and button labels still show
            // the count, here zero.
            int selectedItems = mSelectedIds.size();

            if (selectedItems == 0) {
                mode.finish();
            }

            mode.setTitle(mActivity.getResources().getQuantityString(R.plurals.event_number, selectedItems, selectedItems));

            mFragment.updateButtons(mSelectedIds.size());
            return true;
        }

        void finishActionMode() {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        /**
         * Drops selected ids that no longer match any alert's item, then shows the remaining count
         * in the title.
         */
        void refreshActionMode() {
            if (mActionMode != null && mSelectedIds != null && mSelectedIds.size() > 0) {
                for (Iterator<String> iterator = mSelectedIds.iterator(); iterator.hasNext(); ) {
                    boolean goOn = false;
                    String id = iterator.next();
                    for (BaseAlert a : mAlerts) {
                        BaseItem item = a.getAlertItem();
                        if (item != null && item.getId() != null && item.getId().equals(id)) {
                            goOn = true;
                            break;
                        }
                    }
                    if (!goOn) {
                        iterator.remove();
                    }
                }
                mActionMode.setTitle(mActivity.getResources().getQuantityString(R.plurals.event_number, mSelectedIds.size(), mSelectedIds.size()));
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Ending selection mode brings the buttons back to the labels that act on every alert.
            mFragment.updateButtons(0);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = super.getHeaderView(position, convertView, parent);

            // Hides the header's create control and removes its click handler, so a header cannot
            // start new entries here.
            view.findViewById(R.id.agenda_header_create).setVisibility(View.GONE);
            view.findViewById(R.id.agenda_header_text).setOnClickListener(null);
            view.setFocusableInTouchMode(false);

            return view;
        }

        @Override
        public void tryToAddItem(String id) {
            // Adds to the selection only under the same ProUtil feature check that guards the
            // action mode.
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mSelectedIds.add(id);
            }
        }

        @Override
        public boolean timeBoxTouched(View timeBox, MotionEvent event) {
            // Forwards time box touches to the swipe listener so a swipe can start on the box.
            // Returning false leaves the box's own handling in place.
            mTouchListener.onTouch(timeBox, event);
            return false;
        }

        @Override
        protected void timeBoxClicked(BaseItem item, ColoredBox timeBox) {
            // Selecting through the time box is blocked while the swipe listener refuses item
            // clicks.
            if (mTouchListener.getAcceptItemClicks()) {
                selectItem(item, timeBox);
            }
        }
    }
}
