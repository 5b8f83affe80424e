/*
 * Builds the two progress dialog view models with constructor arguments, which the default
 * no-argument factory cannot supply. Each constructor fills only the fields its view model needs:
 * the int one serves ContactGroupLoaderProgressDialogViewModel, and the list one serves
 * AddAttendeesProgressDialogViewModel. create picks by class and falls back to the parent factory
 * for any other type.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;

import java.util.List;

public class ProgressDialogViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Application mApplication;
    private int mParamInt;

    private List<Event> mParamEvents;
    private List<EventAttendee> mParamAttendees;
    private boolean mParamBoolean;

    public ProgressDialogViewModelFactory(@NonNull Application application, int paramInt) {
        mApplication = application;
        mParamInt = paramInt;
    }

    public ProgressDialogViewModelFactory(@NonNull Application application, List<Event> params, List<EventAttendee> newAttendees, boolean removeExistingAttendees) {
        mApplication = application;
        mParamEvents = params;
        mParamAttendees = newAttendees;
        mParamBoolean = removeExistingAttendees;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Matches the view model class itself or a subclass of it; fields that the constructor in
        // use did not set keep their defaults of null, zero or false.
        if (ContactGroupLoaderProgressDialogViewModel.class.isAssignableFrom(modelClass)) {
            return (T) new ContactGroupLoaderProgressDialogViewModel(mApplication, mParamInt);
        }

        if (AddAttendeesProgressDialogViewModel.class.isAssignableFrom(modelClass)) {
            return (T) new AddAttendeesProgressDialogViewModel(mApplication, mParamEvents, mParamAttendees, mParamBoolean);
        }

        return super.create(modelClass);
    }
}
