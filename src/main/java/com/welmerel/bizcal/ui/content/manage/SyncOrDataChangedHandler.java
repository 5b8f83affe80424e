/*
 * Coalesces refresh requests for the manage screen and applies them on the handler's thread to the
 * fragment's calendar and tasklist adapters. The fragment is held through a weak reference, so
 * messages that arrive after it is gone do nothing. Message 1234 redraws both adapters, 1235
 * pushes the calendar wrapper's items, and 1236 pushes tasklist items. sendMessageToHandler
 * decides whether each message runs at once or after a one-second delay, based on when a message
 * was last handled.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class SyncOrDataChangedHandler extends Handler {
    /**
     * Static, so every handler instance shares it. It is stamped whenever a message is handled for
     * a live fragment.
     */
    private static long mLastTimeSyncChangedFired = 0;
    private AsyncTaskLoaderItemsWrapper mCalendars;
    private AsyncTaskLoaderItemsWrapper mTasklists;
    private final WeakReference<ManageFragment> mContextReference;

    SyncOrDataChangedHandler(ManageFragment context) {
        mContextReference = new WeakReference<>(context);
    }

    public void setCalendars(AsyncTaskLoaderItemsWrapper accounts) {
        mCalendars = accounts;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void handleMessage(Message msg) {
        ManageFragment fragment = mContextReference.get();
        if (fragment != null) {
            mLastTimeSyncChangedFired = System.currentTimeMillis();
            if (msg.what == 1234) {
                if (fragment.mCalendarAdapter != null) {
                    fragment.mCalendarAdapter.notifyDataSetChanged();
                }

                if (fragment.mTasklistAdapter != null) {
                    fragment.mTasklistAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == 1235) {
                // Passes false for force, so the adapter still applies its own two-second
                // notification throttle.
                if (fragment.mCalendarAdapter != null && mCalendars != null) {
                    fragment.mCalendarAdapter.setItems(mCalendars.getItems(), mCalendars.getPosition(), false);
                }
            } else if (msg.what == 1236) {
                if (fragment.mTasklistAdapter != null && mTasklists != null) {
                    // When either sync option is enabled, a single placeholder account is set
                    // first, so the adapter shows its add-account section under one header.
                    if (fragment.mActivity.isGoogleTaskSyncEnabled() || BizCalApplication.isMicrosoftSyncEnabled()) {
                        ArrayList<BirthdayAccount> list = new ArrayList<>();
                        list.add(new BirthdayAccount().setId("tasklists.add.accounts.placeholder.id"));
                        fragment.mTasklistAdapter.setBirthdayAccounts(list);
                    }
                    fragment.mTasklistAdapter.setItems(mTasklists.getItems(), mTasklists.getPosition(), false);
                }
            }
            fragment.mActivity.invalidateOptionsMenu();
        }
    }

    void sendMessageToHandler(int type, boolean instantForWhatYouSee) {

        // A pending message of the same type is dropped, so repeated requests collapse into one.
        if (hasMessages(type)) {
            removeMessages(type);
        }

        // For example, a request 400 ms after the last handled message is delayed by 1000 ms. Only
        // types 1235 and 1236 with instantForWhatYouSee set, while the fragment still exists, skip
        // that delay.
        if (System.currentTimeMillis() - mLastTimeSyncChangedFired > 1000) {
            sendEmptyMessage(type);
        } else {
            ManageFragment fragment = mContextReference.get();
            if (fragment == null || !instantForWhatYouSee || type != 1235 && type != 1236) {
                sendEmptyMessageDelayed(type, 1000);
            } else {
                sendEmptyMessage(type);
            }
        }
    }
}
