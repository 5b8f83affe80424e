/*
 * Backs an event's attendee card: it lists the attendees in six groups by whether they are the
 * organizer and by their response, lets the user add invitees by typing, picking suggestions,
 * contact groups or history entries, and lets the user set their own response. setEventEdit must
 * run before any input handler, because those handlers read mEvent, mAttendees, mTextViewAdd and
 * the adapter that it sets up. Each add goes through checkIfAttendeeIsOrganizerOrOwner and then
 * addNewAttendee, which appends to the shared mAttendees list. updateView then refreshes the
 * adapter's disabled emails, redraws the groups and notifies the listener. The host must pass
 * activity results to handleActivityResult so that dialog answers come back here.
 */
package com.welmerel.bizcal.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.content.ContactsEmailAdapter;
import com.welmerel.bizcal.ui.content.SimpleContact;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.bizcal.ui.dialogs.progressdialog.ContactGroupLoaderAsyncTask;
import com.welmerel.bizcal.ui.dialogs.progressdialog.ContactGroupLoaderProgressDialogFragment;
import com.welmerel.bizcal.util.DevicePerformance;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates its own layout and acts as the click and suggestion-pick listener for its child views.
 */
public class AttendeeCard extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set by setEvent; most methods dereference it, so they need setEventEdit to have run first.
	 */
	private Event mEvent;
	/**
	 * The live attendee list; adds and removes change it in place, and getAttendees hands out this
	 * same instance.
	 */
	private ArrayList<EventAttendee> mAttendees;
	/**
	 * Attendees removed while in edit mode, kept so the caller can delete them later; it stays
	 * null until setDeletedAttendees or the first removal creates it.
	 */
	private ArrayList<EventAttendee> mDeletedAttendees;
	/**
	 * setEvent sets this to true; when it is false, updateVisibility uses its view-mode branch and
	 * removals delete from storage at once.
	 */
	public boolean mEditScreenMode;

	private TextView mAttendingHeadline;
	private View mAttendingLayout;
	private FrameLayout mAttendingYesButton;
	private FrameLayout mAttendingMaybeButton;
	private FrameLayout mAttendingNoButton;
	private LinearLayout mOrganizerContainer;
	private TextView mOrganizerHeader;
	private LinearLayout mOrganizerNotContainer;
	private TextView mOrganizerNotHeader;
	private LinearLayout mYesContainer;
	private TextView mYesHeader;
	private LinearLayout mMaybeContainer;
	private TextView mMaybeHeader;
	private LinearLayout mNoContainer;
	private TextView mNoHeader;
	private LinearLayout mInvitedContainer;
	private TextView mInvitedHeader;
	private View mBottomDivider;
	private View mEmailAll;
	private TextInputLayout mAttendeesInputLayout;

	/**
	 * Null until initAddContainer runs, so it also marks whether the add field has been set up;
	 * performEnter returns early while it is null.
	 */
	private View mAddContainer;
	private AutoCompleteTextView mTextViewAdd;
	private ScrollView mScrollView;

	/**
	 * Suggestion source for the add field; it also holds the emails that count as already invited.
	 */
	private ContactsEmailAdapter mContactsEmailAdapter;
	private BaseActivity mActivity;
	private Fragment mFragment;
	private AttendeesChangedListener mAttendeesChangedListener;

	public AttendeeCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Only looks up views and wires the response and email-all clicks; the add field is set up
	 * later by initAddContainer.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		View root = LayoutInflater.from(getContext()).inflate(R.layout.comp_attendee_card, this, true);

		mScrollView = (ScrollView) root.findViewById(R.id.attendee_card_scrollview);

		mAttendingHeadline = (TextView) root.findViewById(R.id.attendee_card_question);
		mAttendingLayout = root.findViewById(R.id.attendee_card_question_layout);
		mAttendingYesButton = (FrameLayout) root.findViewById(R.id.attendee_card_question_yes);
		mAttendingMaybeButton = (FrameLayout) root.findViewById(R.id.attendee_card_question_maybe);
		mAttendingNoButton = (FrameLayout) root.findViewById(R.id.attendee_card_question_no);

		mOrganizerHeader = (TextView) root.findViewById(R.id.attendee_card_organizer);
		mOrganizerContainer = (LinearLayout) root.findViewById(R.id.attendee_card_organizer_container);
		mOrganizerNotHeader = (TextView) root.findViewById(R.id.attendee_card_organizer_not);
		mOrganizerNotContainer = (LinearLayout) root.findViewById(R.id.attendee_card_organizer_not_container);
		mYesHeader = (TextView) root.findViewById(R.id.attendee_card_yes);
		mYesContainer = (LinearLayout) root.findViewById(R.id.attendee_card_yes_container);
		mMaybeHeader = (TextView) root.findViewById(R.id.attendee_card_maybe);
		mMaybeContainer = (LinearLayout) root.findViewById(R.id.attendee_card_maybe_container);
		mNoHeader = (TextView) root.findViewById(R.id.attendee_card_no);
		mNoContainer = (LinearLayout) root.findViewById(R.id.attendee_card_no_container);
		mInvitedHeader = (TextView) root.findViewById(R.id.attendee_card_invited);
		mInvitedContainer = (LinearLayout) root.findViewById(R.id.attendee_card_invited_container);

		mBottomDivider = root.findViewById(R.id.attendee_card_bottom_divider);
		mEmailAll = root.findViewById(R.id.attendee_card_email);

		mAttendeesInputLayout = (TextInputLayout) root.findViewById(R.id.attendee_card_attendees_input_layout);

		//to get clicked
		mAttendingYesButton.setOnClickListener(this);
		mAttendingMaybeButton.setOnClickListener(this);
		mAttendingNoButton.setOnClickListener(this);
		mEmailAll.setOnClickListener(this);
	}

	/**
	 * Reads the add field and adds either every address in it, when it holds a space, comma or
	 * semicolon, or a single address through checkSingleAttendee.
	 */
	public void performEnter() {
		if (mAddContainer == null) {
			return;
		}
		String name_email = mTextViewAdd.getText().toString();
		if (!TextUtils.isEmpty(name_email)) {
			if (name_email.contains(" ") || name_email.contains(",") || name_email.contains(";")) {
				//we've got multiple addresses here

				//split email string by separator
				String[] addresses = name_email.split("[ ,;]");

				boolean contactAdded = false;
				boolean multipleInvalid = false;
				for (String address : addresses) {
					if (address.isEmpty()) {
						continue;
					}
					if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
						multipleInvalid = true;
						continue;
					}

					// Passing false keeps this silent so a batch does not show one toast per
					// skipped address.
					if (checkIfAttendeeIsOrganizerOrOwner(address, false)) {
						continue;
					}

					if (addNewAttendee(address, address, null)) {
						contactAdded = true;
					}
				}

				// After at least one add, an invalid-email toast still warns about the rejected
				// tokens; if nothing was added, the toast says why, with invalid addresses taking
				// priority over duplicates.
				if (contactAdded) {
					updateView();
					if (multipleInvalid) {
						Toast.makeText(mActivity, R.string.invalid_email, Toast.LENGTH_SHORT).show();
					}
				} else {
					mTextViewAdd.setText("");

					if (multipleInvalid) {
						Toast.makeText(mActivity, R.string.invalid_email, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mActivity, R.string.contact_already_invited, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				//we have just a single address
				String mail = name_email;
				String name = mail;
				String imgUri = null;
				// A typed address has no separate display name, so the address serves as the name
				// and no photo is set.
				checkSingleAttendee(mail, name, imgUri);
			}
		}
	}

	public interface AttendeeStatusListener {
	}

	public void setListener(AttendeeStatusListener listener) {
	}

	/**
	 * Loads the attendees from the calendar provider through the event, with no fragment, so
	 * history and recurring-response pickers have nothing to open from.
	 */
	public void setEventEdit(BaseActivity activity, Event event) {
		mActivity = activity;
		ArrayList<EventAttendee> attendees = event.getAttendees(getContext().getContentResolver());
		setEvent(event, attendees);
	}

	public void setEventEdit(BaseActivity activity, Fragment fragment, Event event, ArrayList<EventAttendee> attendees) {
		mActivity = activity;
		mFragment = fragment;
		// Callers that kept an earlier list, for example across a restore, pass it in; null means
		// load fresh from the provider.
		if (attendees == null) {
			attendees = event.getAttendees(getContext().getContentResolver());
		}
		setEvent(event, attendees);
	}

	/**
	 * The order matters: the add container and adapter must exist before updateVisibility and the
	 * redraw, and mEditScreenMode must already be true when updateVisibility runs.
	 */
	private void setEvent(Event event, ArrayList<EventAttendee> attendees) {
		mEvent = event;
		mAttendees = attendees;
		mEditScreenMode = true;

		//init add editText
		initAddContainer();

		updateVisibility();

		updateQuestions(mEvent);
		updateAttendeeItems();
	}

	/**
	 * Runs once; later setEvent calls keep the existing adapter and listeners.
	 */
	private void initAddContainer() {
		if (mAddContainer != null) {
			return;
		}

		//init add container
		mAddContainer = findViewById(R.id.attendee_card_add_container);
		mAddContainer.setVisibility(View.VISIBLE);
		mTextViewAdd = (AutoCompleteTextView) findViewById(R.id.attendee_card_add);

		// Starts from the current attendee emails, the same list disableEmail later passes to
		// setEmailsToDisable.
		mContactsEmailAdapter = new ContactsEmailAdapter(getContext(), attendeeListToEmailList());
		mTextViewAdd.setAdapter(mContactsEmailAdapter);
		// Returning false lets the text view also handle the Enter key as usual after performEnter
		// has run.
		mTextViewAdd.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				performEnter();
			}
			return false;
		});
		mTextViewAdd.setOnItemClickListener(this);
		findViewById(R.id.attendee_card_history).setOnClickListener(this);
		// Moves the input layout down when focused and back up when it loses focus while empty; at
		// density 2.0 that is a top margin of 24 px or -22 px.
		mTextViewAdd.setOnFocusChangeListener((v, hasFocus) -> {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mAttendeesInputLayout.getLayoutParams();
			if (hasFocus) {
				params.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
				mAttendeesInputLayout.setLayoutParams(params);
			} else {
				if (mTextViewAdd.getText() == null || mTextViewAdd.getText().length() == 0) {
					params.topMargin = (int) (-11 * getResources().getDisplayMetrics().density);
					mAttendeesInputLayout.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Takes parallel name and email arrays from the history dialog; more than one entry is added
	 * as a batch with a single toast, and exactly one goes through checkSingleAttendee for
	 * per-address feedback.
	 */
	public void fillAttendees(Bundle data) {
		if (data != null) {
			String[] names = data.getStringArray("content_attendee_names");
			String[] mails = data.getStringArray("content_attendee_mails");
			if (mails != null && names != null) {
				if (mails.length > 1) {
					boolean contactAdded = false;
					for (int i = 0; i < names.length; i++) {
						if (checkIfAttendeeIsOrganizerOrOwner(mails[i], false)) {
							continue;
						}
						if (addNewAttendee(mails[i], names[i], null)) {
							contactAdded = true;
						}
					}

					if (contactAdded) {
						updateView();
					} else {
						Toast.makeText(mActivity, R.string.contact_already_invited, Toast.LENGTH_SHORT).show();
					}
				} else {
					checkSingleAttendee(mails[0], names[0], null);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Suggestions are cursor rows of three kinds: stored history attendees, contacts and
		// contact groups, each with its own column layout.
		Cursor autoCompleteCursor = (Cursor) mContactsEmailAdapter.getItem(position);
		if (ContactsEmailAdapter.isCursorOfTypeAttendee(autoCompleteCursor)) {
			//for attendee suggestions information is coded inside email and displayed as name
			String contentInfo = autoCompleteCursor.getString(2);
			if (contentInfo != null) {
				String mail = HistoryItem.getEmailFromContent(contentInfo);
				if (mail != null) {
					String name = HistoryItem.getNameFromContent(contentInfo);
					String imgUri = null;
					checkSingleAttendee(mail, name, imgUri);
				}
			}
		} else if (ContactsEmailAdapter.isCursorOfTypeContact(autoCompleteCursor)) {
			String mail = autoCompleteCursor.getString(2);
			String name = autoCompleteCursor.getString(1);
			String imgUri = autoCompleteCursor.getString(3);
			checkSingleAttendee(mail, name, imgUri);
		} else if (ContactsEmailAdapter.isCursorOfTypeGroup(autoCompleteCursor)) {
			// A group pick adds nothing to the field, so the field is cleared at once; the members
			// arrive later through addSimpleContactsFromTask.
			mTextViewAdd.setText("");
			int groupId = autoCompleteCursor.getInt(0);
			// Column 2 holds the member count as text, and Integer.parseInt throws if it is not a
			// number.
			int count = Integer.parseInt(autoCompleteCursor.getString(2));
			boolean showProgressDialog;

			// Weaker devices show a progress dialog at lower counts: 40 members shows it on MEDIUM
			// (over 30) but not on HIGH (over 50).
			switch (DevicePerformance.getDevicePerformanceLevel(mActivity)) {
				case HIGH:
					showProgressDialog = count > 50;
					break;
				case MEDIUM:
					showProgressDialog = count > 30;
					break;
				case LOW:
					showProgressDialog = count > 10;
					break;
				default:
					showProgressDialog = false;
					break;
			}

			if (showProgressDialog) {
				ContactGroupLoaderProgressDialogFragment.showDialog(mActivity,
						mFragment,
						"TAG:progress.dialog.fragment.simple.contacts",
						R.string.cancel,
						R.string.ok,
						count,
						false,
						mActivity.getString(R.string.loading_contacts),
						this::addSimpleContactsFromTask,
						groupId);
			} else {
				// Small groups load on the thread-pool executor with no dialog and reach the same
				// callback.
				new ContactGroupLoaderAsyncTask(mActivity, groupId, this::addSimpleContactsFromTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.FALSE});
			}
		}
	}

	/**
	 * Callback for both group loaders; only a List in the first slot is used, and anything else is
	 * ignored.
	 */
	public void addSimpleContactsFromTask(Object... taskData) {
		if (taskData != null) {
			Object simpleContacts = taskData[0];
			if (simpleContacts instanceof List<?>) {
				addSimpleContacts((List<SimpleContact>) simpleContacts);
			}

		}
	}

	/**
	 * Adds every group member who is not the organizer, the owner or already invited, with no
	 * toast per member.
	 */
	private void addSimpleContacts(List<SimpleContact> simpleContacts) {
		if (simpleContacts != null) {
			boolean contactAdded = false;
			for (SimpleContact contact : simpleContacts) {
				if (checkIfAttendeeIsOrganizerOrOwner(contact.getEmail(), false)) {
					continue;
				}
				if (addNewAttendee(contact.getEmail(), contact.getName(), contact.getPhotoThumbnailUri())) {
					contactAdded = true;
				}
			}

			if (contactAdded) {
				updateView();
			} else {
				// When no member was new, one toast reports that the whole group is already
				// present.
				Toast.makeText(mActivity, R.string.all_contacts_of_group_added, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks in order: email format, then organizer or owner, then duplicate; each failure clears
	 * the field and, at most, shows one toast.
	 */
	private void checkSingleAttendee(String mail, String name, String photoUri) {
		if (mail == null || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			mTextViewAdd.setText("");
			Toast.makeText(mActivity, R.string.invalid_email, Toast.LENGTH_SHORT).show();
			return;
		}

		// With showToast true, the check itself shows the already-invited toast, so this branch
		// only clears the field.
		if (checkIfAttendeeIsOrganizerOrOwner(mail, true)) {
			mTextViewAdd.setText("");
			return;
		}

		if (addNewAttendee(mail, name, photoUri)) {
			updateView();
		} else {
			mTextViewAdd.setText("");
			Toast.makeText(mActivity, R.string.contact_already_invited, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Treats the event owner, the organizer and any email the adapter has disabled as already
	 * invited; matching is exact, case-sensitive string equality.
	 */
	private boolean checkIfAttendeeIsOrganizerOrOwner(String mail, boolean showToast) {
		if (mEvent.getOwnerAccount() != null && mEvent.getOwnerAccount().equals(mail)) {
			if (showToast) {
				Toast.makeText(mActivity, R.string.contact_already_invited, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		if (mEvent.getOrganizer() != null && mEvent.getOrganizer().equals(mail)) {
			if (showToast) {
				Toast.makeText(mActivity, R.string.contact_already_invited, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		// The adapter's disabled set mirrors mAttendees after every disableEmail call, so this
		// also catches existing attendees.
		if (mContactsEmailAdapter.isItemDisabled(mail)) {
			if (showToast) {
				Toast.makeText(mActivity, R.string.contact_already_invited, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		return false;
	}

	private boolean addNewAttendee(String mail, String name, String photoUri) {
		if (!TextUtils.isEmpty(mail)) {
			int atPos = mail.indexOf("@");
			int periodPos = mail.indexOf(".", atPos);
			boolean validEmail = atPos != -1 && periodPos > atPos;

			if (validEmail && attendeeIsNotAddedYet(mail)) {
				mAttendees.add(initAttendeeFromData(mail, name, photoUri));
				return true;
			}
		}

		return false;
	}

	/**
	 * Duplicates are found by exact email equality, so addresses that differ only in case count as
	 * different people.
	 */
	private boolean attendeeIsNotAddedYet(String mail) {
		for (EventAttendee attendee : mAttendees) {
			// Attendees in the list may have a null email; mail is never null here.
			if (mail.equals(attendee.getEmail())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared refresh after a successful add; clearing the text and notifying the listener come
	 * last so the listener sees the updated list.
	 */
	private void updateView() {
		disableEmail();
		// Posted so the scroll happens after the new rows have been laid out.
		mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
		updateVisibility();
		updateAttendeeItems();
		mTextViewAdd.setText("");
		if (mAttendeesChangedListener != null) {
			mAttendeesChangedListener.onAttendeesChanged(mAttendees);
		}
	}

	/**
	 * Can run before setEventEdit, so it looks up the field itself when initAddContainer has not
	 * run yet.
	 */
	public void hideSystemAutoSuggestions() {
		if (mTextViewAdd == null) {
			mTextViewAdd = (AutoCompleteTextView) findViewById(R.id.attendee_card_add);
		}
		mTextViewAdd.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	private void disableEmail() {
		mContactsEmailAdapter.setEmailsToDisable(attendeeListToEmailList());
	}

	/**
	 * Returns null rather than an empty list when no attendee list has been set; entries may be
	 * null for attendees without an email.
	 */
	private List<String> attendeeListToEmailList() {
		List<String> emails = null;
		if (mAttendees != null) {
			emails = new ArrayList<>();
			for (EventAttendee attendee : mAttendees) {
				emails.add(attendee.getEmail());
			}
		}
		return emails;
	}

	/**
	 * New invitees get id -1L, type 0, the attendee relationship and invited status, so
	 * updateAttendeeItems files them under the invited group.
	 */
	public static EventAttendee initAttendeeFromData(String mail, String name, String photoUri) {
		EventAttendee attendee = new EventAttendee();
		attendee.setAttendeeId(-1L);
		attendee.setEmail(mail);
		attendee.setName(name);
		attendee.setPhotoThumbnailUri(photoUri);
		attendee.setType(0);
		attendee.setRelationship(CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
		attendee.setStatus(CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
		return attendee;
	}

	public ArrayList<EventAttendee> getDeletedAttendees() {
		return mDeletedAttendees;
	}

	public ArrayList<EventAttendee> getAttendees() {
		return mAttendees;
	}

	public void setDeletedAttendees(ArrayList<EventAttendee> attendees) {
		mDeletedAttendees = attendees;
	}

	/**
	 * mDeletedAttendees must already exist here; only setDeletedAttendees or a removal in edit
	 * mode creates it.
	 */
	public void addToDeletedAttendees(ArrayList<EventAttendee> attendees) {
		mDeletedAttendees.addAll(attendees);
	}

	/**
	 * In edit mode the whole card depends only on the event's invite permission and the response
	 * and email controls are hidden; otherwise the card hides when there are no attendees or when
	 * an organizer is the only attendee.
	 */
	private void updateVisibility() {
		if (mEditScreenMode) {
			setVisibility(mEvent.isCanInvite() ? VISIBLE : GONE);
			mAttendingHeadline.setVisibility(GONE);
			mAttendingLayout.setVisibility(GONE);
			mBottomDivider.setVisibility(GONE);
			mEmailAll.setVisibility(GONE);
		} else {
			boolean organizer = mEvent.isOrganizer();
			boolean canRespond = mEvent.isCanRespond();

			boolean isOnlySelf = false;
			boolean gone = true;
			if (mEvent.getAccountName() != null && mAttendees != null) {
				// For example, a single attendee whose email equals the account name or the owner
				// account counts as the user alone.
				if (mAttendees.size() == 1 && mAttendees.get(0).getEmail() != null &&
						(mAttendees.get(0).getEmail().equals(mEvent.getAccountName())
								|| mAttendees.get(0).getEmail().equals(mEvent.getOwnerAccount()))) {
					isOnlySelf = true;
				}
				if (mAttendees.size() != 0 && !(organizer && isOnlySelf)) {
					gone = false;
				}
			} else {
				// Without an account name the response question is hidden, even if the event
				// allows responding.
				canRespond = false;
			}

			setVisibility(gone ? GONE : VISIBLE);
			mAttendingHeadline.setVisibility(canRespond ? VISIBLE : GONE);
			mAttendingLayout.setVisibility(canRespond ? VISIBLE : GONE);
			mBottomDivider.setVisibility(VISIBLE);
			mEmailAll.setVisibility(VISIBLE);
		}
	}

	/**
	 * Reads the attendees fresh from the provider rather than from mAttendees, so it shows the
	 * saved response and not unsaved edits.
	 */
	private void updateQuestions(Event currentEvent) {
		if (currentEvent.getAccountName() == null) {
			return;
		}

		int status = currentEvent.getSelfAttendeeStatus();

		ArrayList<EventAttendee> attendees = currentEvent.getAttendees(getContext().getContentResolver());
		String acountName = currentEvent.getAccountName();
		String ownerAccount = currentEvent.getOwnerAccount();
		EventAttendee self = null;
		for (EventAttendee attendee : attendees) {
			if (attendee.getEmail() != null && (attendee.getEmail().equals(acountName) ||
					attendee.getEmail().equals(ownerAccount))) {
				self = attendee;
				break;
			}
		}
		// The user's own attendee row, matched by account name or owner account, overrides the
		// event's stored self status.
		if (self != null) {
			status = self.getStatus();
		}

		((RadioButton) mAttendingYesButton.getChildAt(0)).setChecked(status == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
		((RadioButton) mAttendingMaybeButton.getChildAt(0)).setChecked(status == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
		((RadioButton) mAttendingNoButton.getChildAt(0)).setChecked(status == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
	}

	/**
	 * Rebuilds all six groups from mAttendees; the owner's own row is left out, and an attendee
	 * with any status other than accepted, tentative or declined lands in the invited group.
	 */
	private void updateAttendeeItems() {
		if (mEvent.getAccountName() == null) {
			return;
		}

		ArrayList<EventAttendee> organizer = new ArrayList<>();
		ArrayList<EventAttendee> organizerNot = new ArrayList<>();
		ArrayList<EventAttendee> yes = new ArrayList<>();
		ArrayList<EventAttendee> maybe = new ArrayList<>();
		ArrayList<EventAttendee> no = new ArrayList<>();
		ArrayList<EventAttendee> invited = new ArrayList<>();

		String ownerAccount = mEvent.getOwnerAccount();
		for (EventAttendee attendee : mAttendees) {
			if (attendee.getEmail() != null && attendee.getEmail().equals(ownerAccount)) {
				continue;
			}


			// Organizers are split only by whether they accepted; every other organizer status
			// goes to the organizer-not group.
			if (attendee.getRelationship() == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
				if (attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) {
					organizer.add(attendee);
				} else {
					organizerNot.add(attendee);
				}
			} else {
				if (attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) {
					yes.add(attendee);
				} else if (attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {
					maybe.add(attendee);
				} else if (attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
					no.add(attendee);
				} else {
					invited.add(attendee);
				}
			}
		}

		//clear views
		mOrganizerContainer.removeAllViews();
		mOrganizerNotContainer.removeAllViews();
		mYesContainer.removeAllViews();
		mMaybeContainer.removeAllViews();
		mNoContainer.removeAllViews();
		mInvitedContainer.removeAllViews();

		updateAttendeeCategory(organizer, mOrganizerContainer, mOrganizerHeader);
		updateAttendeeCategory(organizerNot, mOrganizerNotContainer, mOrganizerNotHeader);
		updateAttendeeCategory(yes, mYesContainer, mYesHeader);
		updateAttendeeCategory(maybe, mMaybeContainer, mMaybeHeader);
		updateAttendeeCategory(no, mNoContainer, mNoHeader);
		updateAttendeeCategory(invited, mInvitedContainer, mInvitedHeader);

	}

	/**
	 * Builds one item per attendee and shows the header and the container only when the group is
	 * not empty.
	 */
	private void updateAttendeeCategory(ArrayList<EventAttendee> currentAttendees, ViewGroup container, View mHeader) {
		if (currentAttendees.size() > 0) {
			//itemViews
			for (EventAttendee attendee : currentAttendees) {
				AttendeeCardItem item = new AttendeeCardItem(getContext(), container);
				item.setEventAttendee(this, attendee);
			}
			container.setVisibility(VISIBLE);
			mHeader.setVisibility(VISIBLE);
		} else {
			container.setVisibility(GONE);
			mHeader.setVisibility(GONE);
		}
	}

	/**
	 * Called when an item is removed; the view is removed from all six containers because its
	 * group is not known here, and updateAttendeeItems then rebuilds them anyway.
	 */
	public void removedAttendee(LinearLayout attendeeItemView, EventAttendee attendee) {
		mAttendees.remove(attendee);

		disableEmail();

		//mark whether the event still has attendees
		mEvent.setHasAttendees(mAttendees.size() > 0);

		mOrganizerContainer.removeView(attendeeItemView);
		mOrganizerNotContainer.removeView(attendeeItemView);
		mYesContainer.removeView(attendeeItemView);
		mMaybeContainer.removeView(attendeeItemView);
		mNoContainer.removeView(attendeeItemView);
		mInvitedContainer.removeView(attendeeItemView);


		updateVisibility();
		updateAttendeeItems();

		// Edit mode only records the removal for the caller to apply later, while view mode
		// deletes the attendee from storage right away.
		if (mEditScreenMode) {
			if (mDeletedAttendees == null) {
				mDeletedAttendees = new ArrayList<>();
			}
			mDeletedAttendees.add(attendee);
		} else {
			attendee.delete(getContext());
		}

		if (mAttendeesChangedListener != null) {
			mAttendeesChangedListener.onAttendeesChanged(mAttendees);
		}
	}

	/**
	 * Handles email-all, the history picker and the three response buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		if (view.getId() == R.id.attendee_card_email) {
			Util.emailAll(mEvent, getContext(), mFragment, mActivity, false);
		} else if (view.getId() == R.id.attendee_card_history) {
			// The chosen attendees come back through the positive button.
			HistoryDialogFragment.showDialog(mActivity, mFragment, "TAG:history.dialog.fragment.attendees", this::fillAttendees, 4, null);
		} else if (view.getId() == R.id.attendee_card_question_yes ||
				view.getId() == R.id.attendee_card_question_maybe ||
				view.getId() == R.id.attendee_card_question_no) {
			// A recurring, synced event asks first whether to change just this occurrence or all
			// of them; the answer arrives as request 43 in handleActivityResult. Without a fragment
			// there is nothing to open the picker from, so the change goes straight to mode 2.
			if (!TextUtils.isEmpty(mEvent.getRrule()) && mEvent.getSyncId() != null && mFragment != null) {
				String[] choice = new String[2];
				choice[0] = mFragment.getString(R.string.delete_recurring_single_selected);
				choice[1] = mFragment.getString(R.string.delete_recurring_single_all);

				Bundle args = ListPickerDialogFragment.createBundle(mFragment.getString(R.string.edit_recurring, mEvent.getTitle()), choice);

				DialogActivity.open(mFragment, 43, ListPickerDialogFragment.class, args, String.valueOf(view.getId()));
			} else {
				questionChanged(view.getId(), 2);
			}
		}
	}

	/**
	 * Maps the button to a response status and applies it to the user's own attendee row; mode 2
	 * saves that row, and any other mode saves a single-occurrence copy of the event with the new
	 * status.
	 */
	private void questionChanged(int viewId, int mode) {
		int status;
		if (viewId == R.id.attendee_card_question_yes) {
			status = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
		} else if (viewId == R.id.attendee_card_question_maybe) {
			status = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
		} else if (viewId == R.id.attendee_card_question_no) {
			status = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
		} else {
			throw new IllegalArgumentException("illegal view");
		}

		// Works on a fresh provider list, not mAttendees, so the card's unsaved edits are not
		// saved here.
		ArrayList<EventAttendee> attendees = mEvent.getAttendees(getContext().getContentResolver());
		String acountName = mEvent.getAccountName();
		String ownerAccount = mEvent.getOwnerAccount();
		EventAttendee self = null;
		for (EventAttendee attendee : attendees) {
			if (attendee.getEmail() != null && (attendee.getEmail().equals(acountName) ||
					attendee.getEmail().equals(ownerAccount))) {
				self = attendee;
				break;
			}
		}

		// With no matching row, a new one is made from the owner account and added to this local
		// list only.
		if (self == null) {
			self = new EventAttendee();
			self.setAttendeeId(-1L);
			self.setEventId(mEvent.getItemId());
			self.setName("");
			self.setEmail(ownerAccount);
			self.setType(0);
			attendees.add(self);
		}
		self.setStatus(status);
		self.setRelationship(mEvent.isOrganizer() ? CalendarContract.Attendees.RELATIONSHIP_ORGANIZER : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
		// Only mode 2 changes mEvent itself; the copy path leaves mEvent untouched and shows the
		// copy's status instead.
		if (mode == 2) {
			mEvent.setSelfAttendeeStatus(status);
			self.save(getContext());
			updateQuestions(mEvent);
		} else {
			Event copyEvent = (Event) mEvent.cloneItem(getContext(), true, true);
			copyEvent.setSelfAttendeeStatus(status);
			// The copy keeps just this occurrence: its start and end become the instance's begin
			// and end.
			copyEvent.setDtstart(copyEvent.getBegin());
			copyEvent.setDtend(copyEvent.getEnd());
			// The duration is written in whole seconds, so an occurrence that begins at 0 and ends
			// at 3,600,000 ms gives "P3600S".
			copyEvent.setDuration("P" + ((copyEvent.getEnd() - copyEvent.getBegin()) / 1000L) + "S");
			copyEvent.save(getContext(), 0, null);
			updateQuestions(copyEvent);
		}
	}


	/**
	 * Returns true when the request code belongs to this card, even if the result was cancelled,
	 * so the host stops looking for another handler.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1125) {
			if (resultCode == Activity.RESULT_OK) {
				String mails = data.getStringExtra("untouched_value_1");
				String eventUri = data.getStringExtra("untouched_value_2");
				String message = data.getStringExtra("title");
				if (eventUri == null) {
					eventUri = "";
				}
				// A title equal to the default own-message text counts as no message.
				if (message == null || message.equals(getContext().getString(R.string.own_message))) {
					message = "";
				}
				Util.emailAllImpl(mails, eventUri, message, getContext());
			}
			return true;
		} else
			if (requestCode == 43) {
			if (resultCode == Activity.RESULT_OK) {
				// The clicked button's id was passed as the dialog tag; if the extra is missing it
				// is 0, which questionChanged rejects with IllegalArgumentException.
				int viewId = data.getStringExtra("untouched_value_1") != null ? Integer.parseInt(data.getStringExtra("untouched_value_1")) : 0;
				int which = data.getIntExtra("selected_position", 0);
				// Picking the first entry (only this occurrence) maps to mode 0 and the copy path;
				// any other entry maps to mode 2.
				questionChanged(viewId, which != 0 ? 2 : 0);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * At most one listener is held, and it is told after every add and removal.
	 */
	public void setAttendeesChangedListener(AttendeesChangedListener attendeesChangedListener) {
		mAttendeesChangedListener = attendeesChangedListener;
	}

	/**
	 * Gets the live mAttendees list itself, not a copy.
	 */
	public interface AttendeesChangedListener {
		void onAttendeesChanged(ArrayList<EventAttendee> attendees);
	}
}
