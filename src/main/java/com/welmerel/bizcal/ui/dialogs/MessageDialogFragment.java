/*
 * Shows a confirmation or info dialog with a title, a message and two buttons, built on the shared
 * top dialog base class. The static showDialog helpers pass their arguments to the base class's
 * generic showDialog, which builds this fragment through the varargs constructor. That constructor
 * unpacks the title, message, return bundle and two flags by position. The fields are written to
 * the saved state and read back in onCreate. Listeners cannot be saved, so
 * handleListenersOrientationChange rebinds them from the dialog's tag after recreation.
 * getContentView, getTitle, returnValues and getPositiveButtonTextColor then feed the fields to
 * the base class.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.configuration.importexport.ImportExportDialog;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.base.TopDialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.bizcal.ui.dialogs.timezone.TimeZonePickerDialogFragment;
import com.welmerel.bizcal.ui.settings.ThemeColorPreferences;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public class MessageDialogFragment extends TopDialogContentFragment {

    /**
     * Forwards to the base class's generic showDialog with this class and no cancel or finished
     * listener; title and message are resource ids, and the two button texts follow as extra
     * values.
     */
    public static void showDialog(BaseActivity activity, Fragment caller, String tag, int title, int message, OnPositiveButtonClickedListener onPositiveButtonclickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                  String positiveButtonText, String negativeButtonText) {
        showDialog(MessageDialogFragment.class, activity, caller, tag, title, message, onPositiveButtonclickedListener, onNegativeButtonClickedListener, null, null, positiveButtonText, negativeButtonText);
    }

    /**
     * Same as the overload above, but adds bundleToReturn as one more value after the button
     * texts.
     */
    public static void showDialog(BaseActivity activity, Fragment caller, String tag, int title, int message, OnPositiveButtonClickedListener onPositiveButtonclickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                  String positiveButtonText, String negativeButtonText, Bundle bundleToReturn) {
        showDialog(MessageDialogFragment.class, activity, caller, tag, title, message, onPositiveButtonclickedListener, onNegativeButtonClickedListener, null, null, positiveButtonText, negativeButtonText, bundleToReturn);
    }

    private String mTitle;
    private String mMessage;
    /**
     * Handed back unchanged by returnValues; it stays null unless a Bundle was passed at index 2
     * or restored from saved state.
     */
    private Bundle mBundleToReturn;
    /**
     * When true, getContentView parses the message as HTML instead of showing it as plain text.
     */
    private boolean mTextFromHtml;
    /**
     * When true, the positive button text takes the pro color instead of the base class color.
     */
    private boolean mPositiveButtonIsProButton;

    /**
     * Empty constructor used when the framework recreates the fragment; the fields then come only
     * from the saved state read in onCreate.
     */
    public MessageDialogFragment() {
    }

    public MessageDialogFragment(int flags, int requestCode, Fragment caller, OnPositiveButtonClickedListener onPositiveButtonClickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener, OnCancelledListener onCancelListener, OnDialogFinishedListener onDialogFinishedListener, Object... values) {
        super(flags, requestCode, caller, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelListener, onDialogFinishedListener);
        // With fewer than two values nothing is unpacked, so the title and message stay null and
        // both flags stay false.
        if (values == null || values.length < 2) {
            return;
        }

        // Each slot is taken only if it holds the expected type; a value of another type is
        // skipped and leaves the field at its default, e.g. an Integer at index 3 keeps
        // mTextFromHtml false.
        if (values[0] != null && values[0] instanceof String) {
            mTitle = (String) values[0];
        }
        if (values[1] != null && values[1] instanceof String) {
            mMessage = (String) values[1];
        }
        // The later slots are optional and read only when the array is long enough, so callers may
        // pass 2, 3, 4 or 5 values.
        if (values.length >= 3) {
            if (values[2] != null && values[2] instanceof Bundle) {
                mBundleToReturn = (Bundle) values[2];
            }
            if (values.length >= 4) {
                if (values[3] != null && values[3] instanceof Boolean) {
                    mTextFromHtml = (boolean) values[3];
                }
                if (values.length >= 5) {
                    if (values[4] != null && values[4] instanceof Boolean) {
                        mPositiveButtonIsProButton = (boolean) values[4];
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the constructor values are kept; otherwise every
        // field is replaced by what onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("key.extra.title");
            mMessage = savedInstanceState.getString("key.extra.message");
            mBundleToReturn = savedInstanceState.getBundle("key.extra.bundle");
            mTextFromHtml = savedInstanceState.getBoolean("key.extra.text.from.html");
            mPositiveButtonIsProButton = savedInstanceState.getBoolean("key.extra.positive.button.pro");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys must match the ones read in onCreate, or the title and message come back null
        // after recreation.
        outState.putString("key.extra.title", mTitle);
        outState.putString("key.extra.message", mMessage);
        outState.putBoolean("key.extra.text.from.html", mTextFromHtml);
        outState.putBoolean("key.extra.positive.button.pro", mPositiveButtonIsProButton);
        outState.putBundle("key.extra.bundle", mBundleToReturn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String currentTag) {
        // The tag picks which host method to bind, and each case first checks the type of the
        // activity or caller fragment. A tag shown from an unexpected host leaves the listener
        // unset, as does a tag not listed here. The String switch needs a non-null tag.
        switch (currentTag) {
            case "TAG:message.dialog.fragment.delete.items":
                if (mActivity instanceof MainActivity) {
                    setOnPositiveButtonClickedListener(((MainActivity) mActivity)::deleteItem);
                } else if (mActivity instanceof EditActivity) {
                    setOnPositiveButtonClickedListener(((EditActivity) mActivity)::deleteItem);
                }
                break;
            case "TAG:message.dialog.fragment.delete.selected.items":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    setOnPositiveButtonClickedListener(((HistoryDialogFragment) mCallerFragment)::deleteSelectedItems);
                }
                break;
            case "TAG:message.dialog.fragment.delete.single.item":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    setOnPositiveButtonClickedListener(((HistoryDialogFragment) mCallerFragment)::deleteSingleItem);
                }
                break;
            case "TAG:message.dialog.fragment.delete.all.items":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    // deleteAllItems takes no argument, so the bundle passed to the listener is
                    // dropped.
                    setOnPositiveButtonClickedListener(b -> ((HistoryDialogFragment) mCallerFragment).deleteAllItems());
                }
                break;
            case "TAG:message.dialog.fragment.popup.cancel.event.hint":
                if (mActivity instanceof MainActivity) {
                    setOnPositiveButtonClickedListener(((MainActivity) mActivity)::cancelEventHint);
                }
                break;
            case "TAG:message.dialog.fragment.editactivity.template.save":
                if (mActivity instanceof EditActivity) {
                    setOnPositiveButtonClickedListener(b -> ((EditActivity) mActivity).finishWithAttachmentAccess(false));
                }
                break;
            case "TAG:message.dialog.fragment.editactivity.event.task.save":
                if (mActivity instanceof EditActivity) {
                    // Both buttons close the editor: the positive one passes true to
                    // finishWithAttachmentAccess and the negative one passes false.
                    setOnPositiveButtonClickedListener(b -> ((EditActivity) mActivity).finishWithAttachmentAccess(true));
                    setOnNegativeButtonClickedListener(() -> ((EditActivity) mActivity).finishWithAttachmentAccess(false));
                }
                break;
            case "TAG:message.dialog.fragment.fab.preferences":
                if (mCallerFragment instanceof ThemeColorPreferences) {
                    setOnPositiveButtonClickedListener(b -> ((ThemeColorPreferences) mCallerFragment).setFabPreferences());
                }
                break;
            case "TAG:message.dialog.fragment.import.export.widget":
                if (mCallerFragment instanceof ImportExportDialog) {
                    setOnPositiveButtonClickedListener(b -> ((ImportExportDialog) mCallerFragment).finishWithWidget());
                }
                break;
            case "TAG:message.dialog.fragment.delete.settings.file":
                if (mCallerFragment instanceof ImportExportDialog) {
                    setOnPositiveButtonClickedListener(((ImportExportDialog) mCallerFragment)::deleteSettingsFile);
                }
                break;
            case "TAG:message.dialog.fragment.popup.action.mode":
                if (mActivity instanceof MainActivity) {
                    setOnPositiveButtonClickedListener(b -> ((MainActivity) mActivity).startGoProActivity());
                }
                break;
            case "TAG:message.dialog.fragment.remove.timezone":
                if (mCallerFragment instanceof TimeZonePickerDialogFragment) {
                    // The bundle the listener receives goes straight on to
                    // removeTimeZoneFromHistory.
                    setOnPositiveButtonClickedListener(bundle -> ((TimeZonePickerDialogFragment) mCallerFragment).removeTimeZoneFromHistory(bundle));
                }
                break;
            case "TAG:message.dialog.fragment.widget.save":
                if (mActivity instanceof WidgetConfigureActivity) {
                    // As in the editor save case, the positive button finishes with true and the
                    // negative button with false.
                    setOnPositiveButtonClickedListener(b -> ((WidgetConfigureActivity) mActivity).finish(true));
                    setOnNegativeButtonClickedListener(() -> ((WidgetConfigureActivity) mActivity).finish(false));
                }
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_android_message);
        TextView messageTextView = view.findViewById(R.id.dialog_message);

        // The HTML flag decides whether the message goes through Util.fromHtml or is set as plain
        // text.
        if (mTextFromHtml) {
            messageTextView.setText(Util.fromHtml(mMessage));
        } else {
            messageTextView.setText(mMessage);
        }

        return view;
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected Bundle returnValues() {
        // May be null when no bundle was given.
        return mBundleToReturn;
    }

    @Override
    protected int getPositiveButtonTextColor() {
        // Uses the base class color unless the pro flag was set.
        if (mPositiveButtonIsProButton) {
            return ContextCompat.getColor(mActivity, R.color.color_pro);
        } else {
            return super.getPositiveButtonTextColor();
        }
    }
}
