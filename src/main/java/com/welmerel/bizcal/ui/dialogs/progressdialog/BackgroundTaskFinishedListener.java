/*
 * Callback through which a finished background task hands back its results as varargs.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog;

public interface BackgroundTaskFinishedListener {
    void onTaskFinished(Object... objects);
}
