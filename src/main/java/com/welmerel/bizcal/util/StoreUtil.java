/*
 * Wraps the FairBid ad library and holds fixed settings for the store build. resumeAds starts the
 * SDK if needed, shows a banner inside the main banner container, and hides the separate
 * advertisement layout once a banner loads. pauseAds and destroyAds hide or destroy that same
 * placement and do nothing before the SDK has started. The remaining methods return fixed values.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.calendar.R;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.user.UserInfo;

public abstract class StoreUtil {

    /**
     * Sets GDPR consent to true before starting the SDK, with the app id read from string
     * resources. The Activity serves as the Context for both calls.
     */
    public static void initializeMobileAds(BaseActivity activity) {
        UserInfo.setGdprConsent(true, activity);
        FairBid.start(activity.getString(R.string.fyber_app_id), activity);
    }

    public static void resumeAds(final BaseActivity activity) {
        // Starting is skipped once FairBid reports that it has started, so repeated resumes start
        // it only once.
        if (!FairBid.hasStarted()) {
            initializeMobileAds(activity);
        }

        // The cast requires main_banner_layout to be a ViewGroup in the Activity's current layout.
        // The container is made visible before the banner is placed into it.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.main_banner_layout);
        container.setVisibility(View.VISIBLE);
        BannerOptions bannerOptions = new BannerOptions().placeInContainer(container);
        Banner.show(activity.getString(R.string.fyber_placement_id), bannerOptions, activity);
        // The listener keeps a reference to the Activity. Its only action is hiding the
        // advertisement layout when a banner loads, and every other event is ignored.
        Banner.setBannerListener(new BannerListener() {
            @Override
            public void onLoad(String placementId) {
                activity.findViewById(R.id.main_advertisement_layout).setVisibility(View.GONE);
            }

            @Override
            public void onShow(String placementId, ImpressionData extra) {
                // Empty
            }

            @Override
            public void onRequestStart(String placementId, String impressionId) {
                // Empty
            }

            @Override
            public void onClick(String placementId) {
                // Empty
            }

            @Override
            public void onError(String placementId, BannerError error) {
                // Empty
            }
        });
    }

    public static void pauseAds(Activity activity) {
        if (FairBid.hasStarted()) {
            // Uses the same placement id that resumeAds shows, so the banner shown there is the
            // one hidden here.
            Banner.hide(activity.getString(R.string.fyber_placement_id));
        }
    }

    public static void destroyAds(Activity activity) {
        if (FairBid.hasStarted()) {
            Banner.destroy(activity.getString(R.string.fyber_placement_id));
        }
    }

    public static int getActiveStore() {
        return 1;
    }

    public static void setStoreSpecificDefValues(Context context) {
    }

    public static boolean hideNotActivatedProFeatures() {
        return true;
    }

    public static boolean showRateUsDialog() {
        return true;
    }

    public static String getLinkToStore() {
        return "https://play.google.com/store/apps/details?id=com.welmerel.calendar";
    }

    public static boolean isCalendarPermissionMandatory() {
        return false;
    }
}
