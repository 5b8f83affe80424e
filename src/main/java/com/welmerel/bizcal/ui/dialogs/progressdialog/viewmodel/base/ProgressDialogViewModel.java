/*
 * Base for progress dialog view models that run one job on a worker thread and publish its state
 * and progress as LiveData. The first in-progress state given to setViewState starts
 * executeBackgroundTask. The job reports through updateProgressData, and its Bundle lands in
 * mReturnValues. A finished state is then posted, unless cancelOperation has already shut the
 * executor down. Subclasses read results back through getData.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ProgressDialogViewModel extends ViewModel {

    private final Application mApplication;

    /**
     * Single worker thread; once cancelOperation or onCleared shuts it down, it takes no new task.
     */
    private final ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<ViewModelViewState> mLiveDataViewState;
    private final MutableLiveData<ViewModelProgress> mLiveDataProgress;

    protected Bundle mReturnValues;

    public ProgressDialogViewModel(@NonNull Application application) {
        this.mApplication = application;

        mLiveDataViewState = new MutableLiveData<>();
        mLiveDataProgress = new MutableLiveData<>();

        mLiveDataViewState.setValue(new ViewModelViewState(false, false, false, false));
        mLiveDataProgress.setValue(new ViewModelProgress(0));
    }

    @NonNull
    public LiveData<ViewModelViewState> getViewStateLiveData() {
        return mLiveDataViewState;
    }

    @NonNull
    public LiveData<ViewModelProgress> getProgressLiveData() {
        return mLiveDataProgress;
    }

    @NonNull
    public ViewModelViewState getViewStateData() {
        return mLiveDataViewState.getValue();
    }

    @NonNull
    public ViewModelProgress getProgressData() {
        return mLiveDataProgress.getValue();
    }

    public abstract Bundle executeBackgroundTask(ViewModelMethods viewModelMethods);

    public abstract Object getData();

    public void cancelOperation() {
        mThreadExecutor.shutdownNow();
        mLiveDataViewState.postValue(new ViewModelViewState(false, false, false, true));
    }

    /**
     * Must be called on the main thread, as setValue requires. Example: from the initial state,
     * passing (false, true, false, false) marks it started. Because the stored state was not in
     * progress, the job is submitted, and (true, true, false, false) is stored.
     */
    public void setViewState(@NonNull ViewModelViewState viewState) {
        if (!getViewStateData().isStarted() && viewState.isInProgress()) {
            viewState.setStarted(true);
        } else if (getViewStateData().isStarted() && getViewStateData().isInProgress() && viewState.isCancelled()) {
            viewState.setInProgress(false);
        }

        if (!getViewStateData().isInProgress() && viewState.isInProgress()) {
            mThreadExecutor.submit(() -> {
                // The method reference adapts updateProgressData to ViewModelMethods, so progress
                // is posted from the worker thread.
                mReturnValues = executeBackgroundTask(this::updateProgressData);
                if (!mThreadExecutor.isShutdown()) {
                    mLiveDataViewState.postValue(new ViewModelViewState(false, false, true, false));
                }
            });
        }

        mLiveDataViewState.setValue(viewState);
    }

    @Override
    protected void onCleared() {
        mThreadExecutor.shutdown();
    }

    public void updateProgressData(int progress) {
        mLiveDataProgress.postValue(new ViewModelProgress(progress));
    }

    @NonNull
    public <T extends Application> T getApplication() {
        //noinspection unchecked
        return (T) mApplication;
    }
}
