/*
 * Ads are shown only when the user has agreed to see them and the pro status check is false;
 * consent is checked first.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;

import com.welmerel.bizcal.data.settings.SettingsHelper;

public abstract class AdsUtil {

	public static boolean showAdsForUser(Activity activity) {
		boolean userAgreedToSeeAds = SettingsHelper.Setup.getUserAgreedToSeeAds(activity);
		if (!userAgreedToSeeAds) {
			return false;
		}
		boolean isProVersion = ProUtil.isSimpleCalendarProStatus(activity);
		return !isProVersion;
	}
}
