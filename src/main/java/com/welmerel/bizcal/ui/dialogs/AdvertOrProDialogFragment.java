/*
 * Decides whether to show a screen that asks the user either to accept ads or to get Pro, and
 * hosts that screen. The static showDialog runs the checks and opens the dialog through
 * DialogContentFragment with no listeners. onCreate builds a privacy-policy link, and
 * getContentView puts that link into the layout. The agree button and the Pro check in onResume
 * both end in finishDialogAndPopFragment, which first requests calendar permission if it is
 * missing.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public class AdvertOrProDialogFragment extends DialogContentFragment {

    /**
     * Privacy-policy text with its link, built once in onCreate and read by getContentView, so
     * onCreate must have run before the content view is created.
     */
    private Spanned mSpannedHtmlUrl;

    @SuppressWarnings("unused")
    public AdvertOrProDialogFragment() {
    }

    @SuppressWarnings("unused")
    public AdvertOrProDialogFragment(int titleRes, int contentRes, Fragment targetFragment, OnPositiveButtonClickedListener positiveButtonClickListener, OnNegativeButtonClickedListener negativeButtonClickListener, OnCancelledListener cancelListener, OnDialogFinishedListener onDialogFinishedListener, Object... args) {
        super(titleRes, contentRes, targetFragment, positiveButtonClickListener, negativeButtonClickListener, cancelListener, onDialogFinishedListener);
    }

    /**
     * Returns true only when the dialog was opened. Earlier agreement, Pro status, a null
     * PackageManager or an install less than a week old each return false before anything is
     * shown.
     */
    public static boolean showDialog(BaseActivity activity, Fragment fragment) {
        if(SettingsHelper.Setup.getUserAgreedToSeeAds(activity)) {
            return false;
        }

        if(ProUtil.isSimpleCalendarProStatus(activity)) {
            return false;
        }

        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return false;
        }

        // If the package lookup throws, the exception is only logged and control falls through to
        // open the dialog.
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.welmerel.calendar", 0);
            if(packageInfo == null) {
                return false;
            }

            long firstInstallTime = packageInfo.firstInstallTime;
            long currentTime = System.currentTimeMillis();

            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int, so the product does
            // not overflow before it is widened to long.
            long oneWeek = 7 * 24 * 60 * 60 * 1000;

            // Example: an install 3 days ago sits 259,200,000 ms before now, which is later than
            // now minus 604,800,000, so the method returns false.
            if(firstInstallTime > (currentTime - oneWeek)) {
                return false; // user installed less than 7 days ago
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(e);
        }

        // All listeners and args are null, so handleListenersOrientationChange has nothing to
        // restore.
        DialogContentFragment.showDialog(AdvertOrProDialogFragment.class, activity, fragment, null, 0, 0, null, null, null, null);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String link = mActivity.getString(R.string.gdpr_dialog_privacy_police_link);
        String advertText1 = mActivity.getString(R.string.advert_or_pro_text_personalizing_ads);

        // Legacy HTML mode turns this into the ads explanation followed by bold dark text linking
        // to the privacy-policy URL.
        mSpannedHtmlUrl = Html.fromHtml(advertText1 + " <b><font color='"+"#333333"+"'><a href=\"" + link + "\">"
                + mActivity.getString(R.string.go_to_privacy_policy) + "</a></font></b>", Html.FROM_HTML_MODE_LEGACY);
    }

    @Override
    public void onResume() {
        super.onResume();

        // close dialog when the user has Pro
        if(ProUtil.isSimpleCalendarProStatus(mActivity)) {
            finishDialogAndPopFragment(false);
            if (mWrapperDialogFragment != null) {
                mWrapperDialogFragment.dismiss();
            }
        }

    }

    @Override
    public boolean allowBackPressToCancel() {
        // Back press cannot dismiss the dialog, so the user has to pick one of the buttons.
        return false;
    }

    @Override
    protected void handleListenersOrientationChange(String dialogFragmentTag) {
        // do nothing here
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected int getFixTheme() {
        return 2;
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View contentView = inflateThemedView(R.layout.dialog_advert_or_pro);

        contentView.findViewById(R.id.advert_or_pro_dialog_fab_go_pro).setOnClickListener(v -> ProDialogFragment.showDialog(mActivity, this));

        contentView.findViewById(R.id.advert_or_pro_dialog_fab_i_aggree).setOnClickListener(v -> {
            // Storing the agreement before finishing makes the next showDialog call return false
            // at its first check.
            SettingsHelper.Setup.setUserAgreedToSeeAds(mActivity, true);
            SettingsHelper.Setup.setUserConsentGrantedTime(mActivity, System.currentTimeMillis());

            finishDialogAndPopFragment(false);

            if(mActivity instanceof MainActivity) {
                StoreUtil.resumeAds(mActivity);
            }
        });

        TextView textThree = (TextView) contentView.findViewById(R.id.advert_or_pro_dialog_text_three);
        // The link movement method lets the anchor in the spanned text react to taps.
        Util.addLinkMovementMethod(textThree);
        textThree.setText(mSpannedHtmlUrl);

        return contentView;
    }

    @Override
    protected void finishDialogAndPopFragment(boolean removeDialog) {
        // Both closing paths run through here, so a missing calendar permission is requested and
        // marked as requested before the base class finishes the dialog.
        if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            ActivityCompat.requestPermissions(mActivity, PermissionGroup.CALENDAR, 0);
            PermissionGroupHandler.setPermissionHasBeenRequested(mActivity, PermissionGroup.CALENDAR);
        }

        super.finishDialogAndPopFragment(removeDialog);
    }
}
