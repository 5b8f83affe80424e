/*
 * Base dialog that shows a progress bar and counter driven by a subclass's view model. In onCreate
 * the subclass builds mViewModel through initViewModel, and one observer on both the view-state
 * and progress LiveData redraws the bar. When the state reports finished, the observer hands the
 * view model's data to the BackgroundTaskFinishedListener and closes the dialog. Progress text is
 * either a percentage or a count scaled to B, KB or MB. Maximum, percent mode and title survive
 * recreation through the saved bundle; the listener does not and is set again through
 * setBackgroundTaskFinishedListener.
 */
package com.welmerel.bizcal.ui.dialogs.progressdialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ProgressDialogViewModel;
import com.welmerel.bizcal.ui.dialogs.progressdialog.viewmodel.base.ViewModelViewState;
import com.welmerel.calendar.R;

public abstract class ProgressViewModelDialogFragment extends DialogContentFragment {

    private ProgressBar mProgressBar;
    private TextView mTextProgress;
    private TextView mTextProgressMax;
    private TextView mTextProgressUnit;

    private boolean mShowProgressInPercent;
    private String mTitle;
    private String mSubTitle;
    private int mMaxProgress;
    /**
     * Scale for displayed numbers: 1, 1024 or 1024*1024, chosen in calculateDividerAndSetMaxValue.
     */
    private float mDivider;
    private BackgroundTaskFinishedListener mBackgroundTaskFinishedListener;
    private boolean mSuccess;

    protected ProgressDialogViewModel mViewModel;

    public ProgressViewModelDialogFragment() {
        super();
    }

    public ProgressViewModelDialogFragment(int requestCode, int selectionType, Fragment callerFragment,
                                           OnPositiveButtonClickedListener onOkListener,
                                           OnNegativeButtonClickedListener onThirdListener,
                                           OnCancelledListener onCancelListener, OnDialogFinishedListener onFinishDialogListener, Object... args) {
        super(requestCode, selectionType, callerFragment, onOkListener, onThirdListener,
                onCancelListener, onFinishDialogListener);

        // Slots 0 to 3 are maximum progress, percent flag, title and listener; each is taken only
        // when its type matches, and the listener slot is optional.
        if (args != null && args.length >= 3) {
            if (args[0] != null && args[0] instanceof Integer) {
                mMaxProgress = (int) args[0];
            }
            if (args[1] != null && args[1] instanceof Boolean) {
                mShowProgressInPercent = (boolean) args[1];
            }
            if (args[2] != null && args[2] instanceof String) {
                mTitle = (String) args[2];
            }
            if (args.length >= 4) {
                if (args[3] != null && args[3] instanceof BackgroundTaskFinishedListener) {
                    mBackgroundTaskFinishedListener = (BackgroundTaskFinishedListener) args[3];
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSuccess = false;
        // The listener is not in the bundle, so it is not restored here.
        if (savedInstanceState != null) {
            mMaxProgress = savedInstanceState.getInt("key.extra.maximum.progress");
            mShowProgressInPercent = savedInstanceState.getBoolean("key.extra.show.progress.in.percent");
            mTitle = savedInstanceState.getString("key.extra.title");
        }

        initViewModel();

        if (mViewModel != null) {
            // create the observer which updates the UI
            final Observer<Object> nameObserver = new Observer<Object>() {
                @Override
                public void onChanged(Object newState) {
                    updateUIFromModel();
                }
            };

            // Both LiveData share one observer, so any change to state or progress triggers a full
            // redraw, tied to this fragment's lifecycle.
            mViewModel.getViewStateLiveData().observe(this, nameObserver);
            mViewModel.getProgressLiveData().observe(this, nameObserver);
            // Runs on every onCreate, but startProgress only acts while the view model has not
            // started, so a retained view model keeps its progress after recreation.
            startProgress();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Disables the positive button on each start; cancel() only acts while it is disabled.
        enablePositiveButton(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putInt("key.extra.maximum.progress", mMaxProgress);
        outState.putBoolean("key.extra.show.progress.in.percent", mShowProgressInPercent);
        outState.putString("key.extra.title", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View content = inflateThemedView(mActivity, R.layout.dialog_progress);

        TextView textSubtitle = content.findViewById(R.id.dialog_progress_subtitle);
        mProgressBar = content.findViewById(R.id.dialog_progress_bar);
        mTextProgress = content.findViewById(R.id.dialog_progress_text_progress);
        mTextProgressMax = content.findViewById(R.id.dialog_progress_text_max);
        mTextProgressUnit = content.findViewById(R.id.dialog_progress_text_unit);

        if (mSubTitle != null) {
            textSubtitle.setVisibility(View.VISIBLE);
            textSubtitle.setText(mSubTitle);
        } else {
            textSubtitle.setVisibility(View.GONE);
        }

        // In count mode with a known maximum, the unit and scaled maximum are set now; otherwise
        // updateProgress sets them once a maximum arrives.
        if (mShowProgressInPercent) {
            mTextProgressUnit.setText("%");
        } else {
            if (mMaxProgress > 0) {
                calculateDividerAndSetMaxValue();
            }
        }
        return content;
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    protected void startProgress() {
        if (!mViewModel.getViewStateData().isStarted()) {
            mViewModel.getProgressData().setProgress(0);
            mViewModel.setViewState(new ViewModelViewState(false, true, false, false));
        }
    }

    protected void cancelProgress() {
        // Cancels only an operation that has started and is still in progress; in any other state
        // this does nothing.
        if (mViewModel.getViewStateData().isStarted()) {
            if (mViewModel.getViewStateData().isInProgress()) {
                mViewModel.cancelOperation();
            }
        }
    }

    private void updateUIFromModel() {

        // The listener gets the data before the dialog finishes and its view model store is
        // cleared.
        if (mViewModel.getViewStateData().isFinished()) {
            if (mBackgroundTaskFinishedListener != null) {
                mBackgroundTaskFinishedListener.onTaskFinished(mViewModel.getData());
            }
            finishDialogAndPopFragment(true);
        }

        // Progress is still drawn after finishing unless the state is cancelled.
        if (!mViewModel.getViewStateData().isCancelled()) {
            updateProgress(mViewModel.getProgressData().getProgress(), mMaxProgress);
        }
    }

    @Override
    public void cancel() {
        // Does nothing without a cancel listener or once the positive button has been enabled.
        if (mOnCancelListener != null && !isPositiveButtonEnabled()) {
            cancelProgress();
            mOnCancelListener.onCancel();
        }
    }

    @Override
    protected void finishDialogAndPopFragment(boolean popFragment) {
        if (mViewModel != null) {
            // Clearing the store calls onCleared on the view model, so it is discarded rather than
            // kept for a later instance.
            getViewModelStore().clear();
        }
        super.finishDialogAndPopFragment(popFragment);
    }

    /**
     * Percent example: 3 of 8 gives (3*100)/8 = 37 with integer division. In count mode a zero
     * maximum is replaced by maxProgress and the unit is chosen; the bar's max comes from the
     * argument, while the text uses mDivider.
     */
    public void updateProgress(int progress, int maxProgress) {
        if (mShowProgressInPercent) {
            progress = (progress * 100) / maxProgress;
            mProgressBar.setMax(100);
            mProgressBar.setProgress(progress);
            mTextProgress.setText(String.valueOf(progress));
        } else {
            if (mMaxProgress == 0) {
                mMaxProgress = maxProgress;
                calculateDividerAndSetMaxValue();
            }
            mProgressBar.setMax(maxProgress);
            mProgressBar.setProgress(progress);
            mTextProgress.setText(getProgressInReadableForm(progress));
        }
    }

    private void calculateDividerAndSetMaxValue() {
        mDivider = 1;

        String textMax;
        // Example: a maximum of 2,000,000 picks MB with divider 1,048,576 and shows 2; 5,000 picks
        // KB and shows 5; 500 stays in B.
        if (mMaxProgress >= 1024 * 1024) {
            textMax = "MB";
            mDivider = 1024f * 1024f;
        } else if (mMaxProgress >= 1024) {
            textMax = "KB";
            mDivider = 1024f;
        } else {
            textMax = "B";
        }

        // The text views stay null until getContentView has inflated the layout.
        if (mTextProgressMax != null) {
            mTextProgressMax.setText(getProgressInReadableForm(mMaxProgress));
        }
        if (mTextProgressUnit != null) {
            mTextProgressUnit.setText(textMax);
        }
    }

    private String getProgressInReadableForm(int progress) {
        // Divides in float and rounds to the nearest whole number: 1536 with divider 1024 gives
        // 1.5, shown as 2.
        return String.valueOf(Math.round((float) progress / mDivider));
    }

    public void setBackgroundTaskFinishedListener(BackgroundTaskFinishedListener backgroundTaskFinishedListener) {
        mBackgroundTaskFinishedListener = backgroundTaskFinishedListener;
    }

    protected abstract void initViewModel();
}
