/*
 * Loads the contacts of one contact group as a progress dialog's background job and hands them
 * back through a Bundle. executeBackgroundTask fetches the list, reporting progress, and stores it
 * under a key. getData reads the same key from mReturnValues once the base class has saved the
 * result.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.welmerel.bizcal.ui.dialogs.progressdialog.ContactGroupLoaderProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ProgressDialogViewModel;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ViewModelMethods;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupLoaderProgressDialogViewModel extends ProgressDialogViewModel {

    private final int mGroupId;

    public ContactGroupLoaderProgressDialogViewModel(@NonNull Application application, int groupId) {
        super(application);
        mGroupId = groupId;
    }

    /**
     * Yields null until the background run has stored its Bundle in mReturnValues.
     */
    @Override
    public Object getData() {
        if (mReturnValues != null) {
            return mReturnValues.getParcelableArrayList("bundle.data.simple.contacts");
        }
        return null;
    }

    @Override
    public Bundle executeBackgroundTask(ViewModelMethods viewModelMethods) {
        Bundle returnBundle = new Bundle();
        List contacts = ContactGroupLoaderProgressDialogFragment.getContactsFromGroupCursorData(getApplication(), mGroupId, viewModelMethods);
        // Copied into an ArrayList because the Bundle accepts only that type; the key must match
        // the one read in getData.
        returnBundle.putParcelableArrayList("bundle.data.simple.contacts", new ArrayList<>(contacts));
        return returnBundle;
    }
}
