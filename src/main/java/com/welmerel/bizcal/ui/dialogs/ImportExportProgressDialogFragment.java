/*
 * Shows the progress of an import or export in a dialog and turns the final negative progress code
 * into a result message. In onActivityCreated it finds the ImportExportHelperFragment by a fixed
 * tag, or creates and adds one with this dialog's arguments, and registers itself as its
 * ProgressListener; onResume registers it again. Progress arrives through setMax and
 * onProgressChanged: non-negative values move the bar and counters, negative values end the run
 * and pick a message. The maximum, the last count and the done flag go into the saved state, so a
 * recreated dialog can restore its display, or close the activity if the run had already ended.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.calendar.R;

public class ImportExportProgressDialogFragment extends BaseDialogFragment implements BaseAsyncTask.ProgressListener{

    /**
     * Known maximum, or 0 while none is known; only setMax changes it, and only with a positive
     * value, so it is never 0 when used as the percent divisor.
     */
    private int mMaxProgress;
	private ImportExportHelperFragment mHelperFragment;
	/**
	 * Last positive progress count, or -1 if none has arrived; it is the quantity for plural
	 * result messages and is raised to 0 when a result comes in before any count.
	 */
	private int mProgress = -1;
    /**
     * Set once a negative result code has been handled; saved so that a recreated dialog closes
     * the activity instead of showing progress again.
     */
    private boolean mDone = false;

    ProgressBar mProgressBar;
    TextView mResultMessage;
    LinearLayout mProgressIndicatorContainerOne;
    LinearLayout mProgressIndicatorContainerTwo;
    TextView mProgressText;
    TextView mProgressMaxText;
    TextView mProgressPercentText;

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_import_export, root, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.import_calendars_progress_bar);
        mResultMessage = (TextView) view.findViewById(R.id.calendars_im_export_result_message);
        mProgressIndicatorContainerOne = (LinearLayout) view.findViewById(R.id.import_calendars_progress_indicator_one);
        mProgressIndicatorContainerTwo = (LinearLayout) view.findViewById(R.id.import_calendars_progress_indicator_two);
        mProgressText = (TextView) view.findViewById(R.id.import_calendars_progress_events);
        mProgressMaxText = (TextView) view.findViewById(R.id.import_calendars_progress_max_events);
        mProgressPercentText = (TextView) view.findViewById(R.id.import_calendars_progress_percent_value);
		return view;
	}

	@Override
	public String getTitle(Resources res) {
		return res.getString(getArguments().getInt("title_id"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Looking the helper up by tag first avoids adding a second one when one already exists.
        // Only a newly created helper is given the arguments and the listener here; an existing
        // one gets the listener in onResume.
        mHelperFragment = (ImportExportHelperFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ImportExportHelperFragment");
        if (mHelperFragment == null) {
            mHelperFragment = new ImportExportHelperFragment();
            mHelperFragment.setArguments(getArguments());
            mHelperFragment.setProgressListener(this);
            mActivity.getSupportFragmentManager().beginTransaction().add(mHelperFragment, "ImportExportHelperFragment").commit();
        }

        // The "indeterminate_bar" argument chooses between a plain spinner and the numeric count
        // display.
        boolean indeterminateBar = getArguments().getBoolean("indeterminate_bar");
        mProgressBar.setIndeterminate(indeterminateBar);
        if (!indeterminateBar) {
            // determinate progress: show the numeric progress indicators
            mProgressIndicatorContainerOne.setVisibility(View.VISIBLE);
            mProgressIndicatorContainerTwo.setVisibility(View.VISIBLE);
        }

        if (savedInstanceState != null) {
            mMaxProgress = savedInstanceState.getInt("max_progress");
            mProgress = savedInstanceState.getInt("progress");
            mDone = savedInstanceState.getBoolean("done");

            // The result had already arrived before recreation, so the message is not rebuilt; the
            // activity reports RESULT_OK and closes.
            if (mDone) {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            } else if (mMaxProgress == 0) {
                // no maximum known yet, so keep the progress bar indeterminate
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setMax(mMaxProgress);
                mProgressMaxText.setText(String.valueOf(mMaxProgress));
                // Replaying the saved count through onProgressChanged restores the bar, the count
                // text and the percent together; -1 means there is nothing to replay.
                if (mProgress >= 0) {
                    onProgressChanged(mProgress);
                }
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mHelperFragment != null) {
			// Registering on every resume makes the helper's callbacks reach the dialog instance
			// that is currently shown.
			mHelperFragment.setProgressListener(this);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("max_progress", mMaxProgress);
        outState.putBoolean("done", mDone);
        outState.putInt("progress", mProgress);
    }

	@Override
	public void onProgressChanged(final int progress) {
		// -8: close without showing a result
		if (progress == -8) {
			getActivity().finish();
			return;
		}
		// View changes are posted with runOnUiThread, so the callback may be invoked from any
		// thread.
		mActivity.runOnUiThread(() -> {
			// set new progress
			if (progress >= 0) {
				mProgressBar.setProgress(progress);
			}
			// new progress value
			if (progress > 0) {
				mProgress = progress;
                mProgressText.setText(String.valueOf(progress));
                if (mMaxProgress > 0) {
                    mProgressPercentText.setText(String.valueOf(progress * 100 / mMaxProgress));
                }
			}
			// if progress < 0, we have a result (success or error)
			if (progress < 0) {
                // Gives plural messages a quantity of at least 0 when the run ended without any
                // count.
                if (mProgress < 0) {
                    mProgress = 0;
                }
                mDone = true;
                mProgressIndicatorContainerOne.setVisibility(View.GONE);
                mProgressIndicatorContainerTwo.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);

                mResultMessage.setVisibility(View.VISIBLE);

				// Arguments and resources are read only while the fragment is attached, so a
				// result that arrives while detached updates the views but sets no message or
				// button.
				if (isAdded()) {
					// The OK button reports RESULT_OK and closes the activity for every result
					// code, failures included.
					setPositiveButton(R.string.ok, view -> {
                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    });

                    String text = null;
                    // Export success. The message gets a location argument: a FileUtil constant on
                    // Android 10 and later, otherwise the external storage path plus a fixed
                    // folder. The resource type picks the format. A string gets only the location.
                    // A plurals resource gets the count as quantity and first argument and the
                    // location second; for example, with mProgress 3 the call is
                    // getQuantityString(id, 3, 3, location).
                    if (progress == -9) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String resourceId = FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG;
                            int paramTextId = getArguments().getInt("result_export_success_id");
                            String resType = getResources().getResourceTypeName(paramTextId);

                            if ("string".equals(resType)) {
                                text = getResources().getString(paramTextId, resourceId);
                            } else if ("plurals".equals(resType)) {
                                text = getResources().getQuantityString(paramTextId, mProgress, mProgress, resourceId);
                            }
                        } else {
                            String resourceId = Environment.getExternalStorageDirectory().toString() + "/SimpleCalendar/";
                            int paramTextId = getArguments().getInt("result_export_success_id");

                            String resType = getResources().getResourceTypeName(paramTextId);
                            if ("string".equals(resType)) {
                                text = getResources().getString(paramTextId, resourceId);
                            } else if ("plurals".equals(resType)) {
                                text = getResources().getQuantityString(paramTextId, mProgress, mProgress, resourceId);
                            }
                        }
                        mResultMessage.setText(text);
                    } else if (progress == -5) {
                        // Import success: the same string-or-plurals choice as for export, but
                        // without a location argument.
                        int paramTextId = getArguments().getInt("result_import_success_id");
						String resType = getResources().getResourceTypeName(paramTextId);

						if ("string".equals(resType)) {
							text = getResources().getString(paramTextId);
						} else if ("plurals".equals(resType)) {
							text = getResources().getQuantityString(paramTextId, mProgress, mProgress);
						}
                        mResultMessage.setText(text);
                    } else if (progress == -11) {
                        // Like import success, except that an unknown resource type yields empty
                        // text; the recurring-sync note is always appended after a space.
                        int paramTextId = getArguments().getInt("result_import_success_id");
                        String resType = getResources().getResourceTypeName(paramTextId);

                        if ("string".equals(resType)) {
                            text = getResources().getString(paramTextId);
                        } else if ("plurals".equals(resType)) {
                            text = getResources().getQuantityString(paramTextId, mProgress, mProgress);
                        } else {
                            text = "";
                        }
                        String appendedText = text + " " + getString(R.string.import_calendars_recurring_sync_info);
                        mResultMessage.setText(appendedText);
                    } else if (progress == -1) {
                        // A single invalid file: the argument is used directly as a string
                        // resource id.
                        mResultMessage.setText(getArguments().getInt("result_import_invalid_file_id"));
                    } else if (progress == -2) {
						// Codes -2, -3 and -4 always treat their argument ids as plurals, using
						// the stored count as quantity.
						text = getResources().getQuantityString(getArguments().getInt("result_import_invalid_file_plural_id"), mProgress, mProgress);
                        mResultMessage.setText(text);
                    } else if (progress == -3) {
						text = getResources().getQuantityString(getArguments().getInt("result_import_invalid_items_id"), mProgress, mProgress);
                        mResultMessage.setText(text);
                    } else if (progress == -4) {
						text = getResources().getQuantityString(getArguments().getInt("result_import_partly_success_id"), mProgress, mProgress);
                        mResultMessage.setText(text);
                    } else if (progress == -6) {
                        // Codes -6, -7 and -10 use fixed strings that do not depend on the
                        // arguments.
                        mResultMessage.setText(R.string.export_calendar_failure);
                    } else if (progress == -7) {
                        mResultMessage.setText(R.string.exported_failed);
					} else if (progress == -10) {
						mResultMessage.setText(R.string.export_no_items);
					}
				}
			}
		});
	}

	@Override
	public void setMax(int max) {
		// The bar's maximum is set at once, while the stored maximum and its text change on the UI
		// thread and only for positive values. A max of 0 therefore leaves mMaxProgress at 0, and
		// no percent is shown.
		mProgressBar.setMax(max);
        mActivity.runOnUiThread(() -> {
            if (max > 0) {
                mMaxProgress = max;
                mProgressMaxText.setText(String.valueOf(mMaxProgress));
            }
        });
	}

	@Override
	public void callFinish() {
	}
}
