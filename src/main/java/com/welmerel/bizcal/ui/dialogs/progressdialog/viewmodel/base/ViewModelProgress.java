/*
 * Holds one progress value, which ProgressDialogViewModel wraps and publishes through its LiveData
 * on each update.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base;

public class ViewModelProgress {

    private int progress;

    public ViewModelProgress(int progress) {
        this.progress = progress;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }
}
