/*
 * Marks content fragments that WrapperDialogFragment stacks over the current one without a slide
 * animation. The current fragment stays visible beneath such a fragment, and when it is popped
 * nothing needs showing again.
 */
package com.welmerel.bizcal.ui.dialogs.base;

import androidx.fragment.app.Fragment;

public abstract class TopDialogContentFragment extends DialogContentFragment {
    /**
     * This tag prefix differs from WrapperDialogFragment.TAG, so a top dialog gets its own wrapper
     * entry.
     */
    public static final String TAG_WRAPPER = "TOP Dialog:" + TopDialogContentFragment.class.getName();

    public TopDialogContentFragment() {
        super();
    }

    public TopDialogContentFragment(int titleResId, int messageResId, Fragment targetFragment,
                                    OnPositiveButtonClickedListener positiveButtonClickedListener, OnNegativeButtonClickedListener negativeButtonClickedListener, OnCancelledListener cancelledListener,
                                    OnDialogFinishedListener finishedListener) {

        super(titleResId, messageResId, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, finishedListener);
    }
}
