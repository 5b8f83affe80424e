/*
 * Exports the given events to a calendar file with ExportCalendars on a background thread, then
 * notifies a listener. The export error flag is reset first, the export runs only when both the
 * ids and the exporter are non-null, and the result passed on is always null.
 */
package com.welmerel.bizcal.ui.dialogs.eventshare;

import android.os.AsyncTask;

import com.welmerel.bizcal.ui.settings.importexport.calendars.ExportCalendars;

public class IcsFileExportTask extends AsyncTask<Boolean, Void, Boolean> {

    private final String[] mEventIds;
    private final ExportCalendars mExportCalendars;
    private OnPostExecuteListener mOnPostExecuteListener;

    public IcsFileExportTask(String[] eventIds, ExportCalendars exportCalendars, OnPostExecuteListener listener) {
        mEventIds = eventIds;
        mExportCalendars = exportCalendars;
        mOnPostExecuteListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mExportCalendars.setExportError(false);
    }

    @Override
    protected Boolean doInBackground(Boolean... args) {
        if (mEventIds != null && mExportCalendars != null) {
            // args[0] must be supplied, or this throws. It is passed through as export's first
            // flag.
            mExportCalendars.export(args[0], true, mEventIds);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // onPostExecute runs on the main thread, so the listener may touch UI objects.
        if (mOnPostExecuteListener != null) {
            mOnPostExecuteListener.onPostExecuted();
        }
    }


    public interface OnPostExecuteListener {
        void onPostExecuted();
    }
}
