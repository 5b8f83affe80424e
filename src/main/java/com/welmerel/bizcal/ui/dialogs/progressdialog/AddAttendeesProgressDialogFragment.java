/*
 * Updates the attendee lists of a set of calendar events behind a progress dialog. The fragment
 * only carries the events, the new attendees and a removal flag into a view model built by
 * ProgressDialogViewModelFactory. The work itself is done by the static handleEventsAndAttendees:
 * it loads each event's attendees, queues delete and save operations for the calendar provider and
 * applies them in one batch. When new attendees are given, recurring events are instead inserted
 * at once as new rows and their attendees are linked to those rows. Progress is reported per event
 * through ViewModelMethods when one is passed in.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.AddAttendeesProgressDialogViewModel;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.ProgressDialogViewModelFactory;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ViewModelMethods;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AddAttendeesProgressDialogFragment extends ProgressViewModelDialogFragment {

    /**
     * Events to update; set only by the argument constructor, so it stays null after the
     * no-argument one.
     */
    private List<Event> mEvents;
    private List<EventAttendee> mNewAttendees;
    private boolean mRemoveExistingAttendees;

    /**
     * Forwards to the shared DialogContentFragment.showDialog with four null slots, appending the
     * events, the new attendees and the removal flag as trailing arguments.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String callerTag, int requestCode,
                                  @StringRes int subTitleResId, @StringRes int okResId, boolean resetBeforeCalled, String resultReceiver,
                                  BackgroundTaskFinishedListener backgroundTaskFinishedListener, List<Event> events,
                                  List<EventAttendee> newAttendees, boolean removeExistingAttendees) {
        DialogContentFragment.showDialog(AddAttendeesProgressDialogFragment.class, activity, callerFragment, callerTag, requestCode,
                subTitleResId, null, null, null,
                null, okResId, resetBeforeCalled, resultReceiver, backgroundTaskFinishedListener,
                events, newAttendees, removeExistingAttendees);
    }

    /**
     * Used when the dialog is recreated; the three fields then keep their defaults of null, null
     * and false.
     */
    public AddAttendeesProgressDialogFragment() {
        super();
    }

    public AddAttendeesProgressDialogFragment(int requestCode, int selectionType, Fragment callerFragment,
                                              OnPositiveButtonClickedListener onOkListener,
                                              OnNegativeButtonClickedListener onThirdListener,
                                              OnCancelledListener onCancelListener, OnDialogFinishedListener onFinishDialogListener, Object... args) {
        super(requestCode, selectionType, callerFragment, onOkListener, onThirdListener,
                onCancelListener, onFinishDialogListener, args);

        // Slots 0 to 3 are read by the base constructor as maximum progress, percent flag, title
        // and listener. Slots 4 to 6 hold this dialog's data, and any count other than exactly
        // seven leaves all three fields at their defaults.
        if (args != null && args.length == 7) {
            if (args[4] != null && args[4] instanceof List) {
                mEvents = (List<Event>) args[4];
            }
            if (args[5] != null && args[5] instanceof List) {
                mNewAttendees = (List<EventAttendee>) args[5];
            }
            if (args[6] != null && args[6] instanceof Boolean) {
                mRemoveExistingAttendees = (boolean) args[6];
            }
        }
    }

    @Override
    protected void initViewModel() {
        ProgressDialogViewModelFactory factory = new ProgressDialogViewModelFactory(
                mActivity.getApplication(), mEvents, mNewAttendees,
                mRemoveExistingAttendees);
        // The provider is keyed to this fragment's ViewModelStore, so a view model already stored
        // there is returned instead of a new one built from the current fields.
        mViewModel = new ViewModelProvider(this, factory).get(AddAttendeesProgressDialogViewModel.class);
    }

    /**
     * Does nothing, so no finished listener is re-attached for this dialog after it is recreated.
     */
    @Override
    protected void handleListenersOrientationChange(String callerTag) {

    }

    /**
     * Applies the attendee changes to every event; a null viewModelMethods means no progress is
     * reported at all.
     */
    public static void handleEventsAndAttendees(Context context, List<Event> events, List<EventAttendee> newAttendees,
                                                boolean removeExistingAttendees, ViewModelMethods viewModelMethods) {
        ArrayList<ContentProviderOperation> operationList;
        EventAttendee eventAttendee;
        int progress = 0;

        // Preload attendees
        for (Event event : events) {
            // Called once per event before any operation is built; the later loops read attendees
            // through the no-argument getAttendees().
            event.getAttendees(context.getContentResolver());
            if (viewModelMethods != null) {
                viewModelMethods.updateProgress(progress);
                progress++;
            }
        }

        // Add applyBatch() operations to list first
        operationList = new ArrayList<>();

        // With no new attendees there is only work when existing ones are removed; otherwise the
        // operation list stays empty and nothing is saved.
        if (newAttendees.size() == 0) {
            if (removeExistingAttendees) {
                for (Event event : events) {
                    // An empty rrule means a single event, so each attendee, organizer included,
                    // gets its own delete operation.
                    if (TextUtils.isEmpty(event.getRrule())) {
                        if (event.getAttendees() != null && event.getAttendees().size() > 0) {
                            for (EventAttendee attendee : event.getAttendees()) {
                                operationList.add(attendee.getDeleteContentProviderOperation().getContentProviderOperation());
                            }
                        }
                    } else {
                        // Recurring events get no per-attendee deletes; their start and end are
                        // set from the instance begin and end before saving.
                        event.setDtstart(event.getBegin());
                        event.setDtend(event.getEnd());
                    }
                    // In both cases the event is saved with an empty attendee list.
                    event.clearAttendees();
                    operationList.add(event.getSaveContentProviderOperations(0, context, null).getContentProviderOperation());
                    if (viewModelMethods != null) {
                        viewModelMethods.updateProgress(progress);
                        progress++;
                    }
                }
            }
        } else {

            // Add all new attendees to all events.
            for (Event event : events) {
                if (TextUtils.isEmpty(event.getRrule())) {
                    // Only non-organizer attendees whose email is missing from the new list are
                    // deleted; emails are compared with case-sensitive equals.
                    if (removeExistingAttendees && event.getAttendees() != null && event.getAttendees().size() > 0) {
                        List<EventAttendee> removeAttendees = new ArrayList<>();
                        boolean attendeeExistsInNewList;
                        for (EventAttendee attendee : event.getAttendees()) {
                            // Don't remove the owner.
                            if (attendee.getRelationship() != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                                attendeeExistsInNewList = false;
                                for (EventAttendee newAttendee : newAttendees) {
                                    if (newAttendee.getEmail().equals(attendee.getEmail())) {
                                        attendeeExistsInNewList = true;
                                        break;
                                    }
                                }
                                if (!attendeeExistsInNewList) {
                                    removeAttendees.add(attendee);
                                    operationList.add(attendee.getDeleteContentProviderOperation().getContentProviderOperation());
                                }
                            }
                        }
                        // Also drops them from the in-memory list, so the duplicate check further
                        // down sees only the attendees that remain.
                        event.removeAttendees(removeAttendees);
                    }
                    operationList.add(event.getSaveContentProviderOperations(0, context, null).getContentProviderOperation());
                } else {
                    // A recurring event is inserted at once, outside the batch, because the new
                    // row's id, taken from the returned URI's last path segment, is needed to link
                    // attendees to it.
                    event.setDtstart(event.getBegin());
                    event.setDtend(event.getEnd());
                    CalendarOperation operation = event.getSaveContentProviderOperations(0, context, null);
                    Uri uri = context.getContentResolver().insert(operation.getContentProviderOperation().getUri(), operation.getValues());
                    event.setItemId(uri.getLastPathSegment());

                    if (removeExistingAttendees) {
                        // The new row starts with no attendees, so the organizer fallback below
                        // always adds the owner.
                        event.clearAttendees();
                    } else {
                        // Kept attendees are copied to the new row: each gets the new event id and
                        // attendee id -1 before its save operation is queued.
                        for (EventAttendee attendee : event.getAttendees()) {
                            attendee.setEventId(event.getItemId());
                            attendee.setAttendeeId(-1);
                            operationList.add(attendee.getSaveContentProviderOperation().getContentProviderOperation());
                        }
                    }
                }

                // Don't create an event without any attendees
                if (event.getAttendees() == null || event.getAttendees().size() == 0) {
                    // Uses the owner account as both email and name, as an accepted organizer with
                    // type none.
                    eventAttendee = new EventAttendee();
                    eventAttendee.setEventId(event.getItemId());
                    eventAttendee.setAttendeeId(-1);
                    eventAttendee.setEmail(event.getOwnerAccount());
                    eventAttendee.setName(event.getOwnerAccount());
                    eventAttendee.setType(CalendarContract.Attendees.TYPE_NONE);
                    eventAttendee.setRelationship(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                    eventAttendee.setStatus(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                    event.addAttendee(eventAttendee);
                    operationList.add(eventAttendee.getSaveContentProviderOperation().getContentProviderOperation());
                }

                boolean attendeeExistsAlready;
                // New attendees whose email is already on the event are skipped. The same
                // newAttendee object is re-pointed to each event in turn through setEventId before
                // its save operation is built.
                for (EventAttendee newAttendee : newAttendees) {
                    attendeeExistsAlready = false;
                    for (EventAttendee eventAttendee1 : event.getAttendees()) {
                        if (newAttendee.getEmail().equals(eventAttendee1.getEmail())) {
                            attendeeExistsAlready = true;
                            break;
                        }
                    }
                    // Don't add existing attendees again
                    if (!attendeeExistsAlready) {
                        newAttendee.setEventId(event.getItemId());
                        operationList.add(newAttendee.getSaveContentProviderOperation().getContentProviderOperation());
                        // Appending here also stops a repeated email later in newAttendees from
                        // being queued twice for the same event.
                        event.addAttendeeWithoutCheck(newAttendee);
                    }
                }
                if (viewModelMethods != null) {
                    viewModelMethods.updateProgress(progress);
                    progress++;
                }
            }
        }
        // Save everything
        if (operationList.size() > 0) {
            try {
                context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, operationList);
            } catch (OperationApplicationException | RemoteException e) {
                LogUtil.logException(e);
            }
        }
        if (viewModelMethods != null) {
            // With new attendees and three events, the preload reports 0 to 2, the main loop 3 to
            // 5 and this call 7; with neither new attendees nor removal it reports 4.
            viewModelMethods.updateProgress(progress + 1);
        }
    }
}
