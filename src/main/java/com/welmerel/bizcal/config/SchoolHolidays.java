package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

/**
 * The "school_holidays" part of the remote config: the countries offered for school holidays and
 * the time before which stored school holiday calendars are updated again.
 */
@SuppressWarnings("SpellCheckingInspection")
class SchoolHolidays {

    @SerializedName("forced_update_time")
    private long forcedUpdateTime;

    @SerializedName("countries_with_school_holidays")
    private String[] countriesWithSchoolHolidays;

    long getForcedUpdateTime() {
        return forcedUpdateTime;
    }

    String[] getCountriesWithSchoolHolidays() {
        return countriesWithSchoolHolidays;
    }
}
