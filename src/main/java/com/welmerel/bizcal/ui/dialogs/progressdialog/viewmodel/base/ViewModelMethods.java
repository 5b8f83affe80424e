/*
 * Callback through which a background job reports its progress value.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base;

public interface ViewModelMethods {
    void updateProgress(int newProgress);
}
