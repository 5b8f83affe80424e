/*
 * Loads the contacts of one contacts group behind a progress dialog, keeping one email per member.
 * The dialog passes the group id into a ContactGroupLoaderProgressDialogViewModel, and the query
 * itself is the static getContactsFromGroupCursorData, which ContactGroupLoaderAsyncTask also
 * calls with no progress reporting. After recreation, the finished listener is pointed again at
 * the attendee card of the hosting activity or caller dialog, so the loaded contacts still reach
 * it.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.content.SimpleContact;
import com.welmerel.bizcal.ui.dialogs.AddAttendeesDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.ContactGroupLoaderProgressDialogViewModel;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.ProgressDialogViewModelFactory;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ViewModelMethods;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupLoaderProgressDialogFragment extends ProgressViewModelDialogFragment {

    /**
     * Group row id matched against the membership rows; stays 0 after the no-argument constructor
     * or when slot 4 is not an Integer.
     */
    private int mGroupId;

    public static void showDialog(BaseActivity activity, Fragment callerFragment, String callerTag, int requestCode,
                                  @StringRes int subTitleResId, @StringRes int okResId, boolean resetBeforeCalled, String resultReceiver,
                                  BackgroundTaskFinishedListener backgroundTaskFinishedListener, int groupId) {
        DialogContentFragment.showDialog(ContactGroupLoaderProgressDialogFragment.class, activity, callerFragment, callerTag, requestCode,
                subTitleResId, null, null, null,
                null, okResId, resetBeforeCalled, resultReceiver, backgroundTaskFinishedListener, groupId);
    }

    public ContactGroupLoaderProgressDialogFragment() {
        super();
    }

    public ContactGroupLoaderProgressDialogFragment(int requestCode, int selectionType, Fragment callerFragment,
                                                    OnPositiveButtonClickedListener onOkListener,
                                                    OnNegativeButtonClickedListener onThirdListener,
                                                    OnCancelledListener onCancelListener, OnDialogFinishedListener onFinishDialogListener, Object... args) {
        super(requestCode, selectionType, callerFragment, onOkListener, onThirdListener,
                onCancelListener, onFinishDialogListener, args);

        // Slot 4 carries the group id; at least five arguments are needed, and extra ones are
        // ignored here.
        if (args != null && args.length >= 5) {
            if (args[4] != null && args[4] instanceof Integer) {
                mGroupId = (int) args[4];
            }
        }
    }

    @Override
    protected void initViewModel() {
        ProgressDialogViewModelFactory factory = new ProgressDialogViewModelFactory(
                mActivity.getApplication(), mGroupId);
        // Scoped to this fragment's ViewModelStore, so an existing view model is reused rather
        // than rebuilt from mGroupId.
        mViewModel = new ViewModelProvider(this, factory).get(ContactGroupLoaderProgressDialogViewModel.class);
    }

    /**
     * The listener is not part of the saved state. For the simple-contacts tag it is pointed again
     * at the current attendee card's addSimpleContactsFromTask, with an EditActivity host taking
     * precedence over an AddAttendeesDialogFragment caller; other tags rebind nothing.
     */
    @Override
    protected void handleListenersOrientationChange(String callerTag) {
        if ("TAG:progress.dialog.fragment.simple.contacts".equals(callerTag)) {
            if (mActivity instanceof EditActivity) {
                setBackgroundTaskFinishedListener(((EditActivity) mActivity).mAttendeeCard::addSimpleContactsFromTask);
            } else if (mCallerFragment instanceof AddAttendeesDialogFragment) {
                setBackgroundTaskFinishedListener(((AddAttendeesDialogFragment) mCallerFragment).mAttendeeCard::addSimpleContactsFromTask);
            }
        }
    }

    /**
     * Returns null when the membership query gives no cursor and an empty list when the group has
     * no members. Example: three members, one without an email, give two contacts and progress
     * reports 0, 1 and 2, because members without an email still count.
     */
    public static List<SimpleContact> getContactsFromGroupCursorData(Context context, int groupId, ViewModelMethods viewModelMethods) {
        // Get Contacts of group
        Cursor tmpCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership._ID, ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "= ?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)}, null);

        List<SimpleContact> contacts = null;
        if (tmpCursor != null) {
            contacts = new ArrayList<>();
            // Rewinds to before the first row so the moveToNext loop starts at row one.
            tmpCursor.moveToPosition(-1);

            SimpleContact simpleContact;
            long id;

            Cursor emailsCursor;
            int progress = 0;
            while (tmpCursor.moveToNext()) {
                // Column 1 is CONTACT_ID from the projection above.
                id = tmpCursor.getLong(1);

                emailsCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA1,
                                "display_name", ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI},
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "= ?",
                        new String[]{String.valueOf(id)}, null);
                if (emailsCursor != null) {

                    // Only the first email row is used, so a member with several addresses yields
                    // one contact; the arguments are email, display name and thumbnail URI.
                    if (emailsCursor.moveToFirst()) {
                        simpleContact = new SimpleContact(emailsCursor.getString(1),
                                emailsCursor.getString(2), emailsCursor.getString(3));
                        contacts.add(simpleContact);
                    }
                    emailsCursor.close();
                    if (viewModelMethods != null) {
                        viewModelMethods.updateProgress(progress);
                        progress++;
                    }
                }
            }
            tmpCursor.close();
        }
        return contacts;
    }
}
