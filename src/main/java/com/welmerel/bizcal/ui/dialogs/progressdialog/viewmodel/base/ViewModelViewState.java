/*
 * Four flags that describe where a progress dialog's background job stands.
 * ProgressDialogViewModel creates fresh instances for the initial, finished and cancelled states.
 * It also adjusts the started and in-progress flags of incoming states. The setters return this,
 * so calls can be chained.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base;

public class ViewModelViewState {

    private boolean isStarted;
    private boolean isInProgress;
    private boolean isFinished;
    private boolean isCancelled;

    public ViewModelViewState(boolean isStarted, boolean isInProgress, boolean isFinished, boolean isCancelled) {
        this.isStarted = isStarted;
        this.isInProgress = isInProgress;
        this.isFinished = isFinished;
        this.isCancelled = isCancelled;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public ViewModelViewState setStarted(boolean started) {
        isStarted = started;
        return this;
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    public ViewModelViewState setInProgress(boolean inProgress) {
        isInProgress = inProgress;
        return this;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isCancelled() {
        return isCancelled;
    }
}
