/*
 * Runs either an export or an import on a background thread and reports a single result code to a
 * ProgressListener on the UI thread. The direction and the email option come from the argument
 * bundle. Subclasses do the work in exportData or importData. During an export they may call
 * noItemsToExport, which makes onPostExecute report EXPORT_NO_ITEMS instead of calling
 * exportFinished. Otherwise exportFinished or importFinished supplies the code. progressChanged
 * sends intermediate values through the same listener method.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.calendar.R;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Minimum time in milliseconds that doInBackground takes; faster runs sleep for the rest.
     */
    private static final long MIN_WAIT_TIME = 3000L;
    protected static final String KEY_EXPORT = "importData";
    protected static final String KEY_SEND_EMAIL = "email";
    private final boolean mExport;
    private final boolean mSendEmail;
    /**
     * Set only by noItemsToExport during the background work and read in onPostExecute to pick the
     * result code.
     */
    private boolean mNoItemsToExport;
    protected WeakReference<Activity> mActivity;
    protected ProgressListener mProgressListener;
    public WeakReference<Context> mContext;

    /**
     * Missing bundle keys read as false, so a bundle without them runs an import without email.
     * The activity must be non-null here because its application context is fetched immediately.
     */
    public BaseAsyncTask(Activity activity, Bundle arguments) {
        mActivity = new WeakReference<>(activity);
        mExport = arguments.getBoolean(KEY_EXPORT);
        mSendEmail = arguments.getBoolean(KEY_SEND_EMAIL);
        mContext = new WeakReference<>(mActivity.get().getApplicationContext());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        long startTime = System.currentTimeMillis();
        if (mExport) {
            exportData();
        } else {
            importData();
        }
        long endTime = System.currentTimeMillis();
        // For example, a run of 1200 ms gives 3000 - 1200 = 1800 ms of sleep; a run of 3500 ms
        // gives -500, so there is no sleep.
        long waitTime = MIN_WAIT_TIME - (endTime - startTime);
        if (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; it is logged and the method still returns
                // null.
                LogUtil.logException(e);
            }
        }
        return null;
    }

    /**
     * call the exporting function
     */
    protected abstract void exportData();

    /**
     * call the importing function
     */
    protected abstract void importData();

    @Override
    protected void onPostExecute(Void aVoid) {
        int resultCode;
        // The no-items flag takes priority over exportFinished, which is then not called at all.
        if (mExport) {
            if (mNoItemsToExport) {
                resultCode = ProgressListener.EXPORT_NO_ITEMS;
            } else {
                resultCode = exportFinished(mSendEmail);
            }
        } else {
            resultCode = importFinished();
        }
        // With no listener set, the result code is computed but dropped.
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(resultCode);
        }
    }

    /**
     * @return true if the file should be sent as attachment of an email
     */
    protected boolean sendMail() {
        return mSendEmail;
    }
    /**
     * marks that there is nothing to export
     */
    protected void noItemsToExport() {
        mNoItemsToExport = true;
    }

    /**
     * start send mail intent
     */
    protected void startMail(File file) {
        // The file is shared as a FileProvider content URI with temporary read permission, so the
        // receiving app can open it. The chooser title and startActivity both use the activity,
        // which must still be alive.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext.get(), "com.welmerel.calendar.fileprovider2", file));
        intent.setType("plain/text");
        mActivity.get().startActivity(Intent.createChooser(intent, mActivity.get().getString(R.string.send_email)));
    }

    /**
     * called after the export; returns the result code passed to the progress listener
     */
    protected abstract int exportFinished(boolean sendMail);

    /**
     * call method that indicates the current progress
     */
    protected void progressChanged(int value) {
        // Intermediate values and final result codes arrive through the same onProgressChanged
        // call.
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(value);
        }
    }

    protected abstract int importFinished();

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * The result codes are distinct negative values from -1 to -11.
     */
    public interface ProgressListener {

        int IMPORT_ERROR_INVALID_FILE = -1;
        int IMPORT_ERROR_INVALID_ITEMS = -3;
        int IMPORT_ERROR_PARTLY_IMPORTED = -4;
        int IMPORT_SUCCESS = -5;
        int IMPORT_SUCCESS_WITH_RECURRING = -11;
        int EXPORT_ERROR = -6;
        int EXPORT_STORAGE_ERROR = -7;
        int EXPORT_SUCCESS_MAIL = -8;
        int EXPORT_SUCCESS_FILE = -9;
        int EXPORT_NO_ITEMS = -10;
        int IMPORT_ERROR_INVALID_FILE_PLURAL = -2;

        void setMax(int length);

        void onProgressChanged(int progress);
    }
}
