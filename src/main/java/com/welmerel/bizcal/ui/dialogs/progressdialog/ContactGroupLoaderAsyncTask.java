/*
 * Loads the contacts of one contacts group off the main thread, with no progress dialog, through
 * ContactGroupLoaderProgressDialogFragment.getContactsFromGroupCursorData, and passes the list to
 * an optional listener.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog;

import android.content.Context;
import android.os.AsyncTask;

import com.welmerel.bizcal.ui.content.SimpleContact;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactGroupLoaderAsyncTask extends AsyncTask<Boolean, Object, List<SimpleContact>> {

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private final WeakReference<Context> mContext;
    private final int mGroupId;
    private final BackgroundTaskFinishedListener mBackgroundTaskFinishedListener;

    public ContactGroupLoaderAsyncTask(Context context, int groupId, BackgroundTaskFinishedListener backgroundTaskFinishedListener) {
        mContext = new WeakReference<>(context);
        mGroupId = groupId;
        mBackgroundTaskFinishedListener = backgroundTaskFinishedListener;
    }

    @Override
    protected List<SimpleContact> doInBackground(Boolean... booleans) {
        // Passing null for viewModelMethods skips all progress updates. Once the screen is gone,
        // nothing is loaded and the listener gets null.
        Context context = mContext.get();
        return context != null ? ContactGroupLoaderProgressDialogFragment.getContactsFromGroupCursorData(context, mGroupId, null) : null;
    }

    @Override
    protected void onPostExecute(List<SimpleContact> contacts) {
        // AsyncTask calls this on the main thread; without a listener the default no-op runs and
        // the list is dropped.
        if (mBackgroundTaskFinishedListener != null) {
            mBackgroundTaskFinishedListener.onTaskFinished(contacts);
        } else {
            super.onPostExecute(contacts);
        }
    }
}
