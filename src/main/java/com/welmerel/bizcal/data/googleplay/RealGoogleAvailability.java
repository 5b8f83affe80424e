/*
 * Answers the availability question by querying GoogleApiAvailability once, at construction, and
 * caching the boolean. SUCCESS counts as available and SERVICE_INVALID as not. Any other status
 * counts as available only when the library reports it as user-resolvable.
 */
package com.welmerel.bizcal.data.googleplay;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class RealGoogleAvailability implements GoogleAvailability {

    private final Context mContext;
    private final GoogleApiAvailability mGoogleApiAvailability;
    private final boolean mAvailable;

    public RealGoogleAvailability(Context context) {
        mContext = context;
        mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        // Computed once here, so later changes on the device are not seen by
        // isGooglePlayServicesAvailable.
        mAvailable = checkAvailability();
    }

    private boolean checkAvailability() {
        int resultCode = mGoogleApiAvailability.isGooglePlayServicesAvailable(mContext);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                return true;
            case ConnectionResult.SERVICE_INVALID:
                return false;
            default:
                return mGoogleApiAvailability.isUserResolvableError(resultCode);
        }
    }

    @Override
    public boolean isGooglePlayServicesAvailable() {
        return mAvailable;
    }
}
