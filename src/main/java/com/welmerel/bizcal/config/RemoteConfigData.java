/*
 * Gson model of the downloaded remote configuration, mapping the "tools" and "school_holidays"
 * JSON objects; a getter returns null when its key is absent.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("SpellCheckingInspection")
class RemoteConfigData {

    @SerializedName("tools")
    private Tools tools;

    @SerializedName("school_holidays")
    private SchoolHolidays schoolHolidays;

    Tools getTools() {
        return tools;
    }

    SchoolHolidays getSchoolHolidays() {
        return schoolHolidays;
    }
}
