/*
 * Runs the attendee update for a set of events as the background job of a progress dialog. The
 * constructor stores the events, the new attendees and the flag for dropping existing attendees.
 * executeBackgroundTask passes them, with the progress callback, to a static helper on
 * AddAttendeesProgressDialogFragment. Nothing is handed back to the dialog, so getData always
 * yields null.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.ui.dialogs.progressdialog.AddAttendeesProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ProgressDialogViewModel;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ViewModelMethods;

import java.util.List;

public class AddAttendeesProgressDialogViewModel extends ProgressDialogViewModel {

    private final List<Event> mEvents;
    private final List<EventAttendee> mNewAttendees;
    private final boolean mRemoveExistingAttendees;

    public AddAttendeesProgressDialogViewModel(@NonNull Application application, List<Event> events, List<EventAttendee> newAttendees, boolean removeExistingAttendees) {
        super(application);
        mEvents = events;
        mNewAttendees = newAttendees;
        mRemoveExistingAttendees = removeExistingAttendees;
    }

    /**
     * Returns null, so the base class leaves mReturnValues null after the run; the helper reports
     * its progress through viewModelMethods.
     */
    @Override
    public Bundle executeBackgroundTask(ViewModelMethods viewModelMethods) {
        AddAttendeesProgressDialogFragment.handleEventsAndAttendees(getApplication(), mEvents, mNewAttendees, mRemoveExistingAttendees, viewModelMethods);
        return null;
    }

    @Override
    public Object getData() {
        return null;
    }
}
