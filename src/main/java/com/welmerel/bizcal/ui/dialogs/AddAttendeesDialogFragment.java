/*
 * A dialog in which the user picks attendees to add to one or more events. onCreate loads the
 * events' existing attendees, works out whether all events share one organizer and builds a
 * placeholder event from it. getContentView hands that placeholder to an AttendeeCard and shows a
 * "remove existing attendees" checkbox only when there are existing attendees. Each attendee
 * change refreshes the checkbox subtitle with the number that would be removed. returnValues packs
 * the events, the card's attendees and the checkbox state. onCreate must run before
 * getContentView, which must run before onActivityCreated, because each relies on fields the
 * previous one set.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddAttendeesDialogFragment extends DialogContentFragment implements View.OnClickListener, AttendeeCard.AttendeesChangedListener {

    private LinearLayout mLayoutCheckBox;
    private TextView mTextViewCheckBoxSubtitle;
    private CheckBox mCheckBox;

    /**
     * Attendees already on all selected events; null or empty means the remove checkbox is hidden
     * and the removal count is 0.
     */
    private ArrayList<EventAttendee> mExistingAttendees;

    /**
     * Placeholder event that the AttendeeCard edits in place of a real one; its attendee list is
     * what existing attendees are compared against when counting removals.
     */
    private Event mDummyEvent;
    public AttendeeCard mAttendeeCard;
    private AutoCompleteTextView mTextViewAdd;

    /**
     * Set either from the single constructor extra or from saved state; onCreate iterates it
     * without a null check, so one of the two must supply it.
     */
    private List<Event> mEvents;

    public static void showDialog(BaseActivity activity, Fragment targetFragment, String title, int requestCode, int resultCode, OnDialogFinishedListener dialogFinishedListener, List<Event> events) {
        // The events go in as the only extra, which is exactly what the constructor's
        // extras.length == 1 check expects.
        showDialog(AddAttendeesDialogFragment.class, activity, targetFragment, title, requestCode, resultCode, null, null, null, dialogFinishedListener, events);
    }

    // must be a public constructor
    public AddAttendeesDialogFragment() {
    }

    public AddAttendeesDialogFragment(final int requestCode, final int resultCode, final Fragment targetFragment, OnPositiveButtonClickedListener onPositiveButtonClickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener, OnCancelledListener onCancelledListener, OnDialogFinishedListener dialogFinishedListener, Object... extras) {
        super(requestCode, resultCode, targetFragment, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, dialogFinishedListener);

        // Events are taken only when there is exactly one non-null List extra; any other shape
        // leaves mEvents null. The cast to List<Event> is unchecked.
        if (extras != null && extras.length == 1) {
            if (extras[0] != null && extras[0] instanceof List<?>) {
                mEvents = (List<Event>) extras[0];
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // After recreation the no-arg constructor has run and mEvents is null, so the list is
            // read back from the key written in onSaveInstanceState.
            mEvents = savedInstanceState.getParcelableArrayList("key.extra.events");
        }

        mExistingAttendees = ItemContentLoaderHelper.loadEventsAttendees(mActivity, mEvents);

        // Finds one organizer shared by every event. For example, organizers "a", "a" give "a",
        // while "a", "b" reset it to null and stop the loop. If an event's organizer is null, the
        // next event's organizer is taken instead.
        String organizer = null;
        for (Event event : mEvents) {
            if (organizer == null) {
                organizer = event.getOrganizer();
            } else if (!event.getOrganizer().equals(organizer)) {
                organizer = null;
                break;
            }
        }

        mDummyEvent = new Event();
        // The placeholder is marked as able to invite. The organizer, account and owner are all
        // set to the shared organizer, or to empty strings when there is none.
        mDummyEvent.setCanInvite(true);
        if (organizer != null) {
            mDummyEvent.setOrganizer(organizer);
            mDummyEvent.setAccountName(organizer);
            mDummyEvent.setOwnerAccount(organizer);
        } else {
            mDummyEvent.setOrganizer("");
            mDummyEvent.setAccountName("");
            mDummyEvent.setOwnerAccount("");
        }
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.add_attendees);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves both the events and the attendees typed so far; they are read back in onCreate and
        // getContentView.
        outState.putParcelableArrayList("key.extra.events", new ArrayList<>(mEvents));
        outState.putParcelableArrayList("key.extra.event.attendees", mAttendeeCard.getAttendees());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // After an orientation change the finish listener is lost, so it is re-attached to
        // MainActivity.loadAttendeesIntoEvents, but only for this dialog's tag.
        if (mActivity instanceof MainActivity && "TAG:dialog.fragment.add.attendees".equals(tag)) {
            setDialogFinishedListener(((MainActivity) mActivity)::loadAttendeesIntoEvents);
        }
    }

    //==========================================================================================
    // DialogContent
    //==========================================================================================

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View v = inflateThemedView(mActivity, R.layout.dialog_add_attendees);

        mLayoutCheckBox = v.findViewById(R.id.dialog_attendee_check_layout);
        // The checkbox views are looked up only here. When there are no existing attendees,
        // mCheckBox stays null, which setCheckBoxSubTitle, onClick's listener registration and
        // returnValues all account for.
        if (mExistingAttendees != null && mExistingAttendees.size() > 0) {
            mCheckBox = v.findViewById(R.id.dialog_attendee_checkbox);
            mTextViewCheckBoxSubtitle = v.findViewById(R.id.dialog_attendee_subtitle);
            setCheckBoxSubTitle();
            mLayoutCheckBox.setVisibility(View.VISIBLE);
            mLayoutCheckBox.setOnClickListener(this);
        } else {
            mLayoutCheckBox.setVisibility(View.GONE);
        }

        mAttendeeCard = v.findViewById(R.id.dialog_attendee_card);
        if (EventUtil.deviceHasEmuiRom()) {
            mAttendeeCard.hideSystemAutoSuggestions();
        }
        ArrayList<EventAttendee> attendees = null;
        // Attendees entered before recreation go back into the card; on first creation this stays
        // null.
        if (savedInstanceState != null) {
            attendees = savedInstanceState.getParcelableArrayList("key.extra.event.attendees");
        }
        mAttendeeCard.setEventEdit(mActivity, this, mDummyEvent, attendees);
        mAttendeeCard.setAttendeesChangedListener(this);
        mAttendeeCard.findViewById(R.id.attendee_cardview).setBackground(null);
        mTextViewAdd = mAttendeeCard.findViewById(R.id.attendee_card_add);

        View addContainer = mAttendeeCard.findViewById(R.id.attendee_card_add_container);
        LinearLayout.LayoutParams addContainerParams = (LinearLayout.LayoutParams) addContainer.getLayoutParams();
        // Converts 9dp to pixels for the add row's start margin. At density 2.0 that is 18px. The
        // bottom margin is cleared.
        int marginStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mActivity.getResources().getDisplayMetrics());
        addContainerParams.setMarginStart(marginStart);
        addContainerParams.bottomMargin = 0;
        addContainer.setLayoutParams(addContainerParams);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus can be requested here because getContentView has already assigned mTextViewAdd.
        mTextViewAdd.requestFocus();
    }

    //==========================================================================================
    // AttendeesChangedListener
    //==========================================================================================

    @Override
    public void onAttendeesChanged(ArrayList<EventAttendee> attendees) {
        // The list argument is ignored; the removal count is recomputed from mExistingAttendees
        // and the placeholder's attendees.
        setCheckBoxSubTitle();
    }

    //==========================================================================================
    // Results back to activity
    //==========================================================================================

    @Override
    protected Bundle returnValues() {
        Bundle resultBundle = new Bundle();
        resultBundle.putParcelableArrayList("bundle.extras.return.values.events", new ArrayList<>(mEvents));
        resultBundle.putParcelableArrayList("bundle.extras.return.values.new.attendees", mAttendeeCard.getAttendees());
        // False whenever the checkbox was never shown, so nothing is removed when the events had
        // no attendees.
        resultBundle.putBoolean("bundle.extras.return.values.remove.attendees", mCheckBox != null && mCheckBox.isChecked());
        return resultBundle;
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // The card's performEnter runs before the superclass handles the click, so its effect on
        // the attendee list comes first.
        mAttendeeCard.performEnter();
        return super.onPositiveButtonClicked();
    }

    //==========================================================================================
    // CheckBox
    //==========================================================================================

    private void setCheckBoxSubTitle() {
        // Does nothing when the checkbox is hidden. When the count is 0, the row is dimmed to half
        // alpha and disabled, and the plural string receives the count both as quantity and as
        // format argument.
        if (mCheckBox != null) {
            int numberOfAttendeesToRemove = getNumberOfExistingAttendeesToBeRemoved();
            if (numberOfAttendeesToRemove == 0) {
                mLayoutCheckBox.setAlpha(0.5f);
                mLayoutCheckBox.setEnabled(false);
            } else {
                mLayoutCheckBox.setAlpha(1f);
                mLayoutCheckBox.setEnabled(true);
            }
            mTextViewCheckBoxSubtitle.setText(mActivity.getResources().getQuantityString(R.plurals.attendees_will_be_removed, numberOfAttendeesToRemove, numberOfAttendeesToRemove));
        }
    }

    /**
     * Counts existing attendees that a removal would drop, leaving out organizers and anyone whose
     * email is also among the placeholder's attendees. Entries are keyed by email, so a person on
     * several events counts once. Example: the existing list is organizer o, a, b, a, and b is
     * re-added; only a remains, giving 1.
     */
    private int getNumberOfExistingAttendeesToBeRemoved() {
        if (mExistingAttendees != null && mExistingAttendees.size() > 0) {
            HashMap<String, EventAttendee> attendees = new HashMap<>();
            boolean remove;
            for (EventAttendee existingAttendee : mExistingAttendees) {
                // the organizer is never removed, nor are attendees that are added again
                remove = existingAttendee.getRelationship() != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
                if (remove && mDummyEvent.getAttendees() != null && mDummyEvent.getAttendees().size() > 0) {
                    for (EventAttendee dummyAttendee : mDummyEvent.getAttendees()) {
                        if (dummyAttendee.getEmail().equals(existingAttendee.getEmail())) {
                            remove = false;
                            break;
                        }
                    }
                }
                if (remove) {
                    attendees.put(existingAttendee.getEmail(), existingAttendee);
                }
            }
            return attendees.size();
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v == mLayoutCheckBox) {
            // The whole row acts as the toggle; its click listener is registered only when the
            // checkbox exists.
            mCheckBox.setChecked(!mCheckBox.isChecked());
        }
    }
}
