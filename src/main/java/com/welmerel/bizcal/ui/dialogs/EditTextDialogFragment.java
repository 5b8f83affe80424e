/*
 * Shows a dialog with one text field, preset with a given string either as its text or as its
 * hint. It returns the field's contents, plus an optional caller bundle, through returnValues.
 * When requested, a delete action icon hands that bundle to an OnDeleteClickedListener and closes
 * the dialog. The constructor reads its settings from positional extras, and most of them are
 * restored from saved state after recreation. For the history-item tag, both listeners are bound
 * again to the HistoryDialogFragment caller.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.calendar.R;

public class EditTextDialogFragment extends DialogContentFragment {

    private static final String KEY_EXTRA_TITLE = "key.extra.title";
    private static final String KEY_EXTRA_TEXT = "key.extra.text";
    private static final String KEY_EXTRA_TEXT_AS_HINT = "key.extra.text.as.hint";
    private static final String KEY_EXTRA_SHOW_HOME_ICON = "key.extra.show.home.icon";
    private static final String KEY_EXTRA_SHOW_DELETE_BUTTON = "key.extra.show.delete.button";
    private static final String KEY_EXTRA_BUNDLE_TO_RETURN = "key.extra.bundle.to.return";

    private static final String EXTRA_CONTENT_BUNDLE_TO_RETURN = "extra.content.bundle.to.return";
    private static final String EXTRA_CONTENT_TEXT = "extra.content.text";

    private static final String TAG_DIALOG_FRAGMENT_EDIT_HISTORY_ITEM = "TAG:dialog.fragment.edit.history.item";

    /**
     * Receives the same bundle the caller passed in, unchanged.
     */
    public interface OnDeleteClickedListener {
        void onDeleteClicked(Bundle bundleToReturn);
    }

    private EditText mEditText;

    /**
     * Not read by this class; it is handed back as is in returnValues and to the delete listener.
     */
    private Bundle mBundleToReturn;

    private String mTitle;
    private String mText;
    private boolean mTextAsHint;
    private boolean mShowHomeIcon;
    /**
     * Applied only on first creation and not saved.
     */
    private boolean mForceLtr;
    private boolean mShowDeleteButton;
    private OnDeleteClickedListener mOnDeleteClickedListener;

    /**
     * Passes eight extras in constructor order: title, text, hint mode false, home icon true,
     * force LTR false, delete button true, the return bundle, then the delete listener.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment,
                                  String tag,
                                  OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                  String title, String text, Bundle bundleToReturn,
                                  OnDeleteClickedListener onDeleteClickedListener) {
        DialogContentFragment.showDialog(EditTextDialogFragment.class,
                activity,
                callerFragment,
                tag,
                R.string.cancel,
                R.string.ok,
                onPositiveButtonClickedListener,
                null, null, null,
                title, text, false, true, false, true,
                bundleToReturn, onDeleteClickedListener);
    }

    public EditTextDialogFragment() {
        super();
    }

    public EditTextDialogFragment(int negativeButtonText, int positiveButtonText,
                                  Fragment callerFragment,
                                  OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                  OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                  OnCancelledListener onCancelledListener,
                                  OnDialogFinishedListener onDialogFinishedListener,
                                  Object... extra) {
        super(negativeButtonText, positiveButtonText,
                callerFragment,
                onPositiveButtonClickedListener,
                onNegativeButtonClickedListener,
                onCancelledListener,
                onDialogFinishedListener);

        // Five or more extras set the first five fields; the delete button, bundle and listener
        // are read only when at least eight are given, otherwise they stay false or null.
        if (extra != null && extra.length >= 5) {
            mTitle = (String) extra[0];
            mText = (String) extra[1];
            mTextAsHint = (boolean) extra[2];
            mShowHomeIcon = (boolean) extra[3];
            mForceLtr = (boolean) extra[4];

            if (extra.length >= 8) {
                mShowDeleteButton = (boolean) extra[5];
                mBundleToReturn = (Bundle) extra[6];
                mOnDeleteClickedListener = (OnDeleteClickedListener) extra[7];
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title, text, hint mode, home icon, the delete button and the return bundle survive
        // recreation; force LTR falls back to false.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(KEY_EXTRA_TITLE);
            mText = savedInstanceState.getString(KEY_EXTRA_TEXT);
            mTextAsHint = savedInstanceState.getBoolean(KEY_EXTRA_TEXT_AS_HINT);
            mShowHomeIcon = savedInstanceState.getBoolean(KEY_EXTRA_SHOW_HOME_ICON);
            mShowDeleteButton = savedInstanceState.getBoolean(KEY_EXTRA_SHOW_DELETE_BUTTON);
            mBundleToReturn = savedInstanceState.getBundle(KEY_EXTRA_BUNDLE_TO_RETURN);
        } else {
            // Sets the layout direction on the host activity's whole window, not only on this
            // dialog.
            if (mForceLtr) {
                //noinspection RtlHardcoded
                mActivity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    @Override
    protected View getContentView(Bundle content) {
        final View rootView = inflateThemedView(mActivity, R.layout.dialog_text);
        mEditText = rootView.findViewById(R.id.dialog_text);

        // In hint mode the field starts empty, so returnValues yields an empty string unless the
        // user types.
        if (mTextAsHint) {
            mEditText.setHint(mText);
        } else {
            mEditText.setText(mText);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // wait for the slide animation before focusing and showing the keyboard
        if (mAnimationIsShownOnStart) {
            // Focus and the keyboard wait for the slide animation's length; without the animation
            // the field gets focus but the keyboard is not shown here.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ((View) mEditText.getParent()).requestFocus();
                // Moves the cursor to the end of any text, so "Meeting" gets selection index 7.
                if (mEditText.getText() != null && mEditText.getText().toString().length() > 0) {
                    mEditText.setSelection(mEditText.getText().toString().length());
                }
                showSoftKeyboard(mEditText);
            }, mActivity.getResources().getInteger(R.integer.slide_anim_time));
        } else {
            ((View) mEditText.getParent()).requestFocus();
            if (mEditText.getText() != null && mEditText.getText().toString().length() > 0) {
                mEditText.setSelection(mEditText.getText().toString().length());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the initial text rather than the edited contents; the force-LTR flag and the
        // delete listener are not saved, and the listener is rebuilt in
        // handleListenersOrientationChange.
        outState.putString(KEY_EXTRA_TITLE, mTitle);
        outState.putString(KEY_EXTRA_TEXT, mText);
        outState.putBoolean(KEY_EXTRA_TEXT_AS_HINT, mTextAsHint);
        outState.putBoolean(KEY_EXTRA_SHOW_HOME_ICON, mShowHomeIcon);
        outState.putBoolean(KEY_EXTRA_SHOW_DELETE_BUTTON, mShowDeleteButton);
        outState.putBundle(KEY_EXTRA_BUNDLE_TO_RETURN, mBundleToReturn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        switch (tag) {
            // Only the history-item tag rebinds, and only when the caller is a
            // HistoryDialogFragment: OK goes to updateSingleItem and delete goes to
            // deleteSingleItem.
            case TAG_DIALOG_FRAGMENT_EDIT_HISTORY_ITEM:
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    setOnPositiveButtonClickedListener(((HistoryDialogFragment) mCallerFragment)::updateSingleItem);
                    setOnDeleteClickedListener(((HistoryDialogFragment) mCallerFragment)::deleteSingleItem);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected boolean showHomeIcon() {
        return mShowHomeIcon;
    }

    @Override
    protected int getActionIconDrawable() {
        // The delete icon appears only when the delete button was requested.
        return !mShowDeleteButton ? 0 : R.drawable.ic_delete_24dp;
    }

    @Override
    protected String getActionIconToolTip() {
        return mActivity.getString(R.string.delete);
    }

    /**
     * Calls the delete listener first, then closes the dialog with the flag set to true.
     */
    @Override
    public void onActionIconClicked() {
        if (mOnDeleteClickedListener != null) {
            mOnDeleteClickedListener.onDeleteClicked(mBundleToReturn);
        }

        finishDialogAndPopFragment(true);
    }

    @Override
    protected void finishDialogAndPopFragment(boolean positiveButtonClicked) {
        // Hides the keyboard before the base class removes the dialog, while the field is still
        // attached.
        hideSoftKeyboard(mEditText);
        super.finishDialogAndPopFragment(positiveButtonClicked);
    }

    @Override
    protected Bundle returnValues() {
        Bundle extra = new Bundle();
        // The caller's bundle is included only when one was given, while the text is always
        // included as the field's current contents.
        if (mBundleToReturn != null) {
            extra.putBundle(EXTRA_CONTENT_BUNDLE_TO_RETURN, mBundleToReturn);
        }
        extra.putString(EXTRA_CONTENT_TEXT, mEditText.getText().toString());
        return extra;
    }

    private void setOnDeleteClickedListener(OnDeleteClickedListener listener) {
        mOnDeleteClickedListener = listener;
    }

}
