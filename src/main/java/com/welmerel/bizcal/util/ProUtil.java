package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.InAppBilling;

/**
 * Pro checks. The status is the one computeProStatus stores from the billing client's purchases;
 * the single pro package (7, "simple_calendar_pro") unlocks every pro feature (1 theming, 4
 * calendar features, 7 the package itself). Nothing else sets it.
 */
public abstract class ProUtil {

	/**
	 * Stores whether the billing client reports the pro package as purchased. A purchase that is
	 * still pending counts as not purchased.
	 */
	public static void computeProStatus(InAppBilling inAppBilling, Activity activity) {
		if (inAppBilling != null && activity != null) {
			SettingsHelper.ProStatus.setSimpleCalendarProStatus(activity, inAppBilling.itemPurchased(7));
		}
	}

	public static boolean isSimpleCalendarProStatus(Context context) {
		return context != null && SettingsHelper.ProStatus.getSimpleCalendarProStatus(context);
	}

	public static boolean isAnyProFeatureEnabled(Context context) {
		return isSimpleCalendarProStatus(context);
	}

	/**
	 * A plain check: many callers ask while building menus, rows and dialogs, so nothing is shown
	 * here. The go-pro flow is offered by the drawer card and ProDialogFragment.
	 */
	public static boolean isFeatureEnabled(Activity activity, Context context, int feature) {
		return isFeatureEnabled(activity != null ? activity : context, feature);
	}

	public static boolean isFeatureEnabled(Context context, int feature) {
		return isSimpleCalendarProStatus(context);
	}
}
