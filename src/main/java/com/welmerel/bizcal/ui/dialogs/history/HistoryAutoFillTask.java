/*
 * Gathers past titles, locations, attendee "name <email>" strings or task titles from calendars or
 * task lists into the history store. doInBackground builds an IN selection over the given ids, or
 * over every calendar from getCalendarIds when none are given. It then queries events or tasks and
 * passes each value to addContent, which raises that entry's count and timestamp. For the attendee
 * type it runs one attendee query per event. Progress runs 1, 5, then up to 99, padded so a run
 * lasts about a second; progress and completion callbacks are dropped once cancelled.
 */
package com.welmerel.bizcal.ui.dialogs.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.util.LogUtil;

import java.lang.ref.WeakReference;

public class HistoryAutoFillTask extends AsyncTask<String, Integer, Void> {

    /**
     * Held weakly so a finished screen can be collected; if it is gone by query time, no rows are
     * read.
     */
    private final WeakReference<Context> mContextRef;
    private final int mHistoryType;
    private final ProgressListener mProgressListener;


    public HistoryAutoFillTask(Context context, int historyType, ProgressListener progressListener) {
        mContextRef = new WeakReference<>(context);
        mHistoryType = historyType;
        mProgressListener = progressListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mProgressListener != null) {
            mProgressListener.onPreExecute();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected Void doInBackground(String... collectionIds) {
        long taskStartTime = System.currentTimeMillis();

        // The opening 1% is only published when a listener exists; the 5% below is always
        // published but ignored without one.
        if (mProgressListener != null) {
            publishProgress(1);
        }

        String[] calendarIds;
        if (collectionIds == null || collectionIds.length == 0) {
            calendarIds = getCalendarIds();

            if (calendarIds == null || calendarIds.length == 0) {
                // A null or empty calendar list ends the run before any selection is built, which
                // also keeps the suffix replacement below from cutting into the column name.
                return null;
            }
        } else {
            calendarIds = collectionIds;
        }

        // history type 5: task titles
        boolean isTask = mHistoryType == 5;
        
        // calendar ids
        String columnCalendarId = isTask ? "tasklist_id"
                : CalendarContract.Events.CALENDAR_ID;
        
        // Example: ids "3","7" for titles give "calendar_id IN (3, 7) AND title IS NOT NULL AND
        // title != ''"; for tasks the ids are quoted, as in "tasklist_id IN ('3', '7') AND ...".
        StringBuilder selection = new StringBuilder(columnCalendarId);
        selection.append(" IN (");
        for (String projection : calendarIds) {
            if (isTask) {
                selection.append("'");
            }
            selection.append(projection);
            if (isTask) {
                selection.append("'");
            }
            selection.append(", ");
        }
        // replace last ", " with ") AND "
        selection.replace(selection.length() - 2, selection.length(), ") AND ");


        if (mHistoryType == 2) {
            selection.append(CalendarContract.Events.TITLE).append(" IS NOT NULL AND ").append(CalendarContract.Events.TITLE).append(" != ''");
        } else if (mHistoryType == 5) {
            selection.append("task_title").
                    append(" IS NOT NULL AND ").append("task_title").append(" != ''");
        } else if (mHistoryType == 3) {
            selection.append(CalendarContract.Events.EVENT_LOCATION)
                    .append(" IS NOT NULL AND ")
                    .append(CalendarContract.Events.EVENT_LOCATION)
                    .append(" != ''");
        } else if (mHistoryType == 4) {
            selection.append(CalendarContract.Events.HAS_ATTENDEE_DATA + " = 1");
        } else {
            // Any type other than 2 to 5 is rejected here, before any query runs.
            throw new IllegalStateException("The history dialog only supports title and location");
        }

        Uri queryUri = isTask ? TasksContract.Tasks.CONTENT_URI : CalendarContract.Events.CONTENT_URI;

        Cursor cursor = null;
        float currentProgress = 5f;

        Context context = mContextRef.get();
        if (context != null && !isCancelled()) {
            cursor = context.getContentResolver().query(queryUri, null, selection.toString(), null, null);
        }

        publishProgress((int) currentProgress);

        try {
        if (cursor != null && !isCancelled()) {
            int index;
            if (mHistoryType == 2) {
                index = cursor.getColumnIndex(CalendarContract.Events.TITLE);
            } else if (mHistoryType == 5) {
                index = cursor.getColumnIndex("task_title");
            } else if (mHistoryType == 3) {
                index = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
            } else if (mHistoryType == 4) {
                // For the attendee type the event _ID is read, so the attendees of each event can
                // be queried by it.
                index = cursor.getColumnIndex(CalendarContract.Events._ID);
            } else {
                throw new IllegalStateException("The history dialog only supports title and location");
            }

            HistoryManager historyManager = new HistoryManager(context);

            final String[] ATTENDEES_PROJECTION = new String[] {
                    CalendarContract.Attendees.ATTENDEE_EMAIL, // 0
                    CalendarContract.Attendees.ATTENDEE_NAME, // 1
            };
            final int ATTENDEE_EMAIL_INDEX = 0;
            final int ATTENDEE_NAME_INDEX = 1;

            // Rewinding to -1 makes the first moveToNext land on row 0.
            cursor.moveToPosition(-1);
            float maxProgressWithoutEnd = 95f;
            float progressCount = cursor.getCount();
            float progressScale = maxProgressWithoutEnd / 100f;
            while (cursor.moveToNext() && !isCancelled()) {

                String title = cursor.getString(index);
                if (mHistoryType == 4) {
                    // The event id read as "title" is the argument of the EVENT_ID filter, so this
                    // runs one query per event row.
                    Cursor attendeeCursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, ATTENDEES_PROJECTION,
                            CalendarContract.Attendees.EVENT_ID + "=?", new String[]{title}, null);
                    if (attendeeCursor != null) {
                        attendeeCursor.moveToPosition(-1);
                        while (attendeeCursor.moveToNext() && !isCancelled()) {

                            String email = attendeeCursor.getString(ATTENDEE_EMAIL_INDEX);
                            if (!TextUtils.isEmpty(email)) {
                                String name = attendeeCursor.getString(ATTENDEE_NAME_INDEX);
                                addContent(context, name + " <" + email + ">", historyManager, mHistoryType);
                            }

                        }
                        attendeeCursor.close();
                    }
                } else {
                    addContent(context, title, historyManager, mHistoryType);
                }
                if (mProgressListener != null) {
                    // Example: 200 rows at position 99 gives 99/200 × 0.95 × 100 + 5 = 52.0; the
                    // last row, position 199, gives 99.525, capped to 99 so 100 is never reported.
                    float progress = (((float) cursor.getPosition() / progressCount) * progressScale) * 100f + 5f;
                    currentProgress = Math.min(99f, progress);
                    publishProgress(Math.round(currentProgress));
                }
            }
            cursor.close();
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (mProgressListener != null) {
            // let the task take at least a second so the progress stays visible
            long taskTime = System.currentTimeMillis() - taskStartTime;
            final long TASK_MIN_TIME = 1000;
            if (taskTime < TASK_MIN_TIME && !isCancelled()) {
                float denominator = 100;
                // Example: a 300 ms run leaves 700 ms, giving 7 ms per step over 100 steps, while
                // progress climbs from its last value toward 99 in equal increments. Integer
                // division drops the remainder, so the padding can fall a few ms short of the full
                // second.
                long waitTimeInc = (long) (TASK_MIN_TIME - taskTime) / (long) denominator;
                float progressDiff = 99f - currentProgress;
                float progressInc = progressDiff / denominator;
                float progress = currentProgress;
                for (int j = 0; j < denominator && !isCancelled(); j++) {

                    try {
                        Thread.sleep(waitTimeInc);
                    } catch (InterruptedException e) {
                        LogUtil.logException(e);
                    }
                    progress += progressInc;
                    progress = Math.min(99f, progress);
                    publishProgress(Math.round(progress));
                }
            }
        }
        return null;
    }

    /**
     * Builds the array at the cursor's row count and fills it by row position, ordered by calendar
     * display name. It returns null when no cursor comes back, which makes doInBackground stop
     * early.
     */
    private String[] getCalendarIds() {
        final String[] CALENDAR_PROJECTION = new String[] {
                CalendarContract.Calendars._ID, // 0
        };

        String sortOrder = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC";
        Cursor calendarCursor = CalendarLoaderHelper.getCalendarCursor(mContextRef.get(), CALENDAR_PROJECTION, null, null, sortOrder, false);

        String[] calendarIds = null;
        if (calendarCursor != null) {
            calendarIds = new String[calendarCursor.getCount()];

            calendarCursor.moveToPosition(-1);
            while (calendarCursor.moveToNext()) {
                String calendarId = calendarCursor.getString(0);
                calendarIds[calendarCursor.getPosition()] = calendarId;
            }
            calendarCursor.close();
        }
        return calendarIds;
    }

    /**
     * Null or empty input is ignored. Otherwise the existing entry for this type and text is
     * looked up, or a new one is made. Its count rises by one per call and its timestamp is set to
     * now before saving, so repeated values accumulate rather than duplicate.
     */
    public static void addContent(Context context, String input, HistoryManager historyManager, int historyType) {
        if (input != null && !input.isEmpty()) {

            HistoryItem historyItem = historyManager.getItem(historyType, input);
            if (historyItem == null) {
                historyItem = new HistoryItem(historyType, input);
            }
            historyItem.setCount(historyItem.getCount() + 1);
            historyItem.setTimestamp(System.currentTimeMillis());
            historyManager.addOrEditItem(historyItem);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progressValue) {
        // Updates that arrive after cancellation are not forwarded.
        if (!isCancelled()) {
            if (mProgressListener != null) mProgressListener.onProgressUpdate(progressValue[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!isCancelled()) {
            if (mProgressListener != null) {
                mProgressListener.onPostExecute();
            }
        }
    }

    /**
     * AsyncTask delivers these callbacks on the main thread, so implementations can touch views
     * directly.
     */
    public interface ProgressListener {
        void onPreExecute();
        void onProgressUpdate(int progress);
        void onPostExecute();
    }
}
