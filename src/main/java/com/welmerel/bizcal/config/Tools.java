package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

/**
 * The "tools" part of the remote config: switches for helper tools.
 */
class Tools {

    @SerializedName("enable_flurry_analytics")
    private boolean enableFlurryAnalytics;

    boolean isEnableFlurryAnalytics() {
        return enableFlurryAnalytics;
    }
}
