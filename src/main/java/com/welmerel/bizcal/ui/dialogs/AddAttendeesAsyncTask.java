/*
 * Runs the add-attendees update for a list of events off the main thread by handing the stored
 * events, new attendees and remove flag to
 * AddAttendeesProgressDialogFragment.handleEventsAndAttendees. The context is held weakly, so the
 * task does not keep it alive, and the result is always true.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.Context;
import android.os.AsyncTask;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.ui.dialogs.progressdialog.AddAttendeesProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class AddAttendeesAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Weak so a running task does not pin the context; get() can return null once it has been
     * collected.
     */
    private final WeakReference<Context> mContext;
    private final List<Event> mEvents;
    private final List<EventAttendee> mNewAttendees;
    private final boolean mRemoveExistingAttendees;

    public AddAttendeesAsyncTask(Context context, List<Event> events, List<EventAttendee> newAttendees, boolean removeExistingAttendees) {
        mContext = new WeakReference<>(context);
        mEvents = events;
        mNewAttendees = newAttendees;
        mRemoveExistingAttendees = removeExistingAttendees;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The fifth argument is passed as null here.
        AddAttendeesProgressDialogFragment.handleEventsAndAttendees(mContext.get(), mEvents, mNewAttendees, mRemoveExistingAttendees, null);
        return true;
    }
}
