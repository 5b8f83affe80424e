/*
 * Lets the user pick one phone number or email address from a list and hands it to a dial or email
 * intent. The title resource id in the arguments decides which of the two actions runs.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.calendar.R;

public class PhoneEmailCallDialogFragment extends ListPickerDialogFragment {
  private int mTitleResId;

  /**
   * The title id stored here is both the displayed title and the switch in finish, so only
   * R.string.dial_number or R.string.send_email leads to an action.
   */
  public static Bundle createBundle(int titleResId, String[] phoneTitles) {
    Bundle bundle = new Bundle();
    bundle.putInt("title.resource.id", titleResId);
    bundle.putStringArray("primary_titles", phoneTitles);
    return bundle;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    if (b != null) {
      mTitleResId = b.getInt("title.resource.id");
    }
  }

  @Override
  public String getTitle(Resources res) {
    if(getArguments() != null) {
      return mActivity.getString(getArguments().getInt("title.resource.id"));
    }

    return "";
  }

  @Override
  public void finish(int whichButton) {
    int[] positions = mAdapter.getSelectedPositions();
    // An intent starts only for a positive press with exactly one selected row; super.finish runs
    // in every case.
    if(whichButton == AlertDialog.BUTTON_POSITIVE && positions.length == 1) {
      String selection = mAdapter.getItem(positions[0]);
      if (mTitleResId == R.string.dial_number) {
        Intent i = IntentUtil.getIntentCall(selection);
        mActivity.startActivity(i);
      }
      else if (mTitleResId == R.string.send_email) {
        Intent intent = IntentUtil.getIntentEmail(selection);
        mActivity.startActivity(intent);
      }
    }
    super.finish(whichButton);
  }
}
