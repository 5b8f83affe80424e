/*
 * Decides when to ask for a store rating and shows a full-background rating dialog that sends
 * analytics events and opens the store link. The static showDialog checks, in order, the store
 * rule, three days since user consent, an install at least four days old for the first showing,
 * and for later showings a one-year pause after a Yes and a 90-day gap since the last showing.
 * When all checks pass, it shows the dialog and records the day and the count. Tapping the content
 * or Yes records the Yes and opens the store.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.calendar.R;

import java.util.Calendar;

public class RateUsDialogFragment extends DialogContentFragment {
    public static boolean showDialog(BaseActivity activity) {
        if (!StoreUtil.showRateUsDialog()) {
            return false;
        }
        // Consent granted less than three days ago (259,200,000 ms) blocks the dialog.
        if (System.currentTimeMillis() - SettingsHelper.Setup.getUserConsentGrantedTime(activity) < 1000 * 60 * 60 * 24 * 3) {
            return false;
        }
        int todayJulianDay;
        // A stored count of zero or less means the dialog has never been shown.
        if (SettingsHelper.Setup.getDialogRateUsShown(activity) <= 0) {
            // only show first time if installed more than 4 days ago
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            PackageInfo info;
            try {
                info = packageManager.getPackageInfo("com.welmerel.calendar", 0);
                if (info == null) {
                    return false;
                }
                long firstInstalled = info.firstInstallTime;
                long fourDays = 1000 * 60 * 60 * 24 * 4;
                if (firstInstalled > (System.currentTimeMillis() - fourDays)) {  // installed less than 4 days ago, don't show
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged; the install-age check is then skipped and
                // todayJulianDay is still set, so the dialog can be shown.
                LogUtil.logException(e);
            }
            todayJulianDay = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
        }
        else {
            boolean ratedAlready = SettingsHelper.Setup.getDialogRateUsClickedYes(activity);
            // ratedLast holds the Julian day the dialog was last shown, so both limits below count
            // from the last showing.
            int ratedLast = SettingsHelper.Setup.getLastDayRateUsDialogShown(activity);
            int oneYear = 365;
            todayJulianDay = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
            if(ratedAlready && todayJulianDay - ratedLast <= oneYear) {
                return false;
            }
            int numberDays = 90;
            // E.g. last shown on day 2,460,000 and today 2,460,089 gives 89 days, which is under
            // 90, so nothing is shown; day 2,460,090 passes.
            if (todayJulianDay - ratedLast < numberDays)
                return false;
        }

        // The day and the count are stored only after the dialog is requested, so the next call
        // measures gaps from today and sendStatistics already sees the new count.
        showDialog(RateUsDialogFragment.class, activity, null, null, R.string.no, R.string.yes, null, null, null, null);
        SettingsHelper.Setup.setLastDayRateUsDialogShown(activity, todayJulianDay);
        SettingsHelper.Setup.addDialogRateUsShown(activity, 1);
        sendStatistics(activity, "simplecalendar: dialog shown");
        return true;
    }

    public RateUsDialogFragment() {
        super();
    }

    public RateUsDialogFragment(int positiveButtonText, int negativeButtonText, Fragment targetFragment, DialogContentFragment.OnPositiveButtonClickedListener positiveButtonClickedListener, DialogContentFragment.OnNegativeButtonClickedListener negativeButtonClickedListener, DialogContentFragment.OnCancelledListener cancelledListener, DialogContentFragment.OnDialogFinishedListener dialogFinishedListener, Object... objects) {
        super(positiveButtonText, negativeButtonText, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, dialogFinishedListener);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_rateus);
        // A tap anywhere on the content counts as Yes: it opens the store and closes the dialog
        // without going through onPositiveButtonClicked.
        view.setOnClickListener(v -> {
            sendPositiveStatisticsAndGoToPlayStore();
            finishDialogAndPopFragment(false);
        });
        return view;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public boolean drawRoundCorners() {
        return true;
    }

    @Override
    protected boolean drawPositiveButtonBold() {
        return true;
    }

    @Override
    protected int getPositiveButtonTextColor() {
        return Color.WHITE;
    }

    @Override
    protected int getNegativeButtonTextColor() {
        // Alpha 0x9a is 154 of 255.
        return 0x9affffff; // 60% white
    }

    @Override
    protected int getBackgroundDrawable() {
        return R.drawable.rateus;
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // A Yes press sends two events: this one and the "opened" event inside
        // sendPositiveStatisticsAndGoToPlayStore.
        sendStatistics(mActivity, "simplecalendar: button Yes");
        sendPositiveStatisticsAndGoToPlayStore();
        return super.onPositiveButtonClicked();
    }

    private void sendPositiveStatisticsAndGoToPlayStore() {
        sendStatistics(mActivity, "simplecalendar: opened (incl. button Yes)");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToStore())));
        // Storing the Yes makes showDialog skip the dialog for 365 days after the last showing.
        SettingsHelper.Setup.setDialogRateUsClickedYes(mActivity, true);
    }

    @Override
    public void onNegativeButtonClicked() {
        sendStatistics(mActivity, "simplecalendar: button No");
        super.onNegativeButtonClicked();
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // empty
    }

    private static void sendStatistics(Activity activity, String eventName) {
        if (activity != null && activity.getApplication() != null && activity.getApplication() instanceof BizCalApplication && eventName != null) {
            int numberTimesDialogShown = SettingsHelper.Setup.getDialogRateUsShown(activity);
            // The count is appended only from the second showing on; e.g. a third showing sends
            // "simplecalendar: button No | numberDialogShown: 3".
            if (numberTimesDialogShown > 1) {
                eventName += " | numberDialogShown: " + numberTimesDialogShown;
            }
            FlurryUtil.sendEvent("Rate Us", "Rate Us Dialog", eventName);
        }
    }
}
