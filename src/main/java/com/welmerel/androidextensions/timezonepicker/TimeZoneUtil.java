/*
 * Builds TimeZoneItem records for a time zone picker, each holding a localized zone name, country
 * codes and names, a city name, the current and raw offsets, a formatted offset and the current
 * clock time in that zone. loadAvailableTimeZones makes one item per ICU id containing a slash,
 * then appends items for cities from TimeZoneCity.CITIES that have a matching string resource,
 * then fixed US state entries; getTimeZoneItemById builds a single item. Every path goes through
 * getInitTimeZoneItem, which takes the UTC hour and minute read once by the caller plus one
 * millisecond instant, so all items built in one call show times from the same moment. The clock
 * text comes from getTimeString, which adds each zone's offset to those shared UTC fields instead
 * of converting the instant per zone.
 */
package com.welmerel.androidextensions.timezonepicker;

import android.content.Context;
import android.icu.util.TimeZone;
import android.text.TextUtils;

import com.welmerel.timezone_city_creator.TimeZoneCity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers, so it is declared abstract and never instantiated; callers pass the
 * 12-hour suffix strings and the 24-hour flag on every call, and no state is kept between calls.
 */
public abstract class TimeZoneUtil {

    /**
     * Returns null for an empty id or when getInitTimeZoneItem rejects the id, for example when
     * its region lookup throws.
     */
    public static TimeZoneItem getTimeZoneItemById(final String timeZoneId, final boolean loadCityNames, final boolean is24hMode, final String ampmString, final String pmString) {
        if (TextUtils.isEmpty(timeZoneId)) {
            return null;
        }

        final TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        if (timeZone == null) {
            return null;
        }
        // Current UTC time, shifted later by each zone's offset
        final Calendar localCal = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        final int hour = localCal.get(Calendar.HOUR_OF_DAY);
        final int minute = localCal.get(Calendar.MINUTE);
        // This instant decides, inside getInitTimeZoneItem, whether the zone is currently in
        // daylight time, which in turn picks the offset used for the clock text.
        final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        final TimeZoneItem timeZoneItem = getInitTimeZoneItem(timeZoneId, hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);

        // getInitTimeZoneItem always fills the English city name from the id's last segment, so
        // both names are cleared here when the caller does not want city names.
        if (!loadCityNames) {
            if (timeZoneItem != null) {
                timeZoneItem.setEnglishCityName(null);
                timeZoneItem.setDisplayableCityName(null);
            }
        }

        return timeZoneItem;
    }

    /**
     * The result lists the base items in the order of ICU's id array, followed by the big-city
     * extras and then the US state extras; those extras reuse zones already in the base list under
     * another city name, so one zone can appear several times. If the id array is null, an empty
     * list is returned.
     */
    public static ArrayList<TimeZoneItem> loadAvailableTimeZones(final Context context, final boolean is24hMode, final String ampmString, final String pmString) {
        // Current UTC time, shifted later by each zone's offset
        final Calendar localCal = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        final int hour = localCal.get(Calendar.HOUR_OF_DAY);
        final int minute = localCal.get(Calendar.MINUTE);

        final ArrayList<TimeZoneItem> list = new ArrayList<>();
        final String[] ids = TimeZone.getAvailableIDs();
        if (ids != null) {
            final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            for (String id : ids) {
                // Only region or city style ids with a slash are kept, so bare ids without one are
                // skipped; the filter does not drop prefixes such as Etc, whose items simply get
                // no city name.
                if (id.contains("/")) {
                    final TimeZoneItem tzi = getInitTimeZoneItem(id, hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
                    if (tzi != null) {
                        list.add(tzi);
                    }
                }
            }
            // Both extra groups are appended only inside the null check and after the base loop,
            // so they always come last and share the same hour, minute and instant as the base
            // items.
            adBigCities(list, context, hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
            addUsStates(list, hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        }
        return list;
    }

    /**
     * Looks up each city's string resource by name in the app's own package at runtime;
     * getIdentifier returns 0 when no such resource exists, and those cities are skipped, so the
     * set of extra cities depends on which strings the app defines. The localized resource text
     * becomes the displayable city name and getCity the English one.
     */
    private static void adBigCities(final ArrayList<TimeZoneItem> list, final Context context, final int hour, final int minute, final long currentTimeMillis, final boolean is24hMode, final String ampmString, final String pmString) {
        for (TimeZoneCity timeZoneCity : TimeZoneCity.CITIES) {
            final int resId = context.getResources().getIdentifier(timeZoneCity.getStringResId(), "string", context.getPackageName());

            if (resId > 0) {
                addSpecificTimeZone(list, timeZoneCity.getTimeZoneId(), context.getString(resId), timeZoneCity.getCity(), hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
            }
        }
    }

    /**
     * Adds one item per state and zone pair in fixed alphabetical order by state. States spanning
     * two zones appear twice, for example Florida under both US/Eastern and US/Central. The
     * displayable city name is left null and the English city name is the state name.
     */
    private static void addUsStates(final ArrayList<TimeZoneItem> list, final int hour, final int minute, final long currentTimeMillis, final boolean is24hMode, final String ampmString, final String pmString) {
        addSpecificTimeZone(list, "US/Central", null, "Alabama", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Alaska", null, "Alaska", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Arizona", null, "Arizona", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Arkansas", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Pacific", null, "California", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Colorado", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Connecticut", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Delaware", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Florida", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Florida", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Georgia", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Idaho", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Pacific", null, "Idaho", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Illinois", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/East-Indiana", null, "Indiana", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Indiana-Starke", null, "Indiana", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Iowa", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Kansas", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Kansas", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Kentucky", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Kentucky", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Louisiana", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Maine", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Maryland", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Massachusetts", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Michigan", null, "Michigan", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Michigan", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Minnesota", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Mississippi", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Missouri", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Montana", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Nebraska", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Nebraska", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Pacific", null, "Nevada", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Nevada", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "New Hampshire", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "New Jersey", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "New Mexico", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "New York", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "North Carolina", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "North Dakota", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "North Dakota", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Ohio", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Oklahoma", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Pacific", null, "Oregon", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Oregon", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Pennsylvania", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Rhode Island", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "South Carolina", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "South Dakota", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "South Dakota", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Tennessee", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Tennessee", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Texas", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Texas", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Utah", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Vermont", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "Virginia", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Pacific", null, "Washington", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Eastern", null, "West Virginia", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Central", null, "Wisconsin", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        addSpecificTimeZone(list, "US/Mountain", null, "Wyoming", hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
    }

    /**
     * Builds the base item and then overwrites both city names, replacing the name taken from the
     * id; ids that getInitTimeZoneItem rejects are dropped without notice.
     */
    private static void addSpecificTimeZone(final ArrayList<TimeZoneItem> list, final String timeZoneId, final String displayableCityName, final String englishCityName, final int hour, final int minute, final long currentTimeMillis, final boolean is24hMode, final String ampmString, final String pmString) {
        final TimeZoneItem tzi = getInitTimeZoneItem(timeZoneId, hour, minute, currentTimeMillis, is24hMode, ampmString, pmString);
        if (tzi != null) {
            tzi.setDisplayableCityName(displayableCityName);
            tzi.setEnglishCityName(englishCityName);
            list.add(tzi);
        }
    }

    private static TimeZoneItem getInitTimeZoneItem(final String id, final int hour, final int minute, final long currentTimeMillis, final boolean is24hMode, final String ampmString, final String pmString) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        final TimeZone tz = TimeZone.getTimeZone(id);
        if (tz == null) {
            return null;
        }

        // Asks for the short name with daylight set to true. If that name starts with "GMT", the
        // locale has no abbreviation for the zone, so the short generic name is used instead;
        // otherwise the long GMT form is appended in parentheses, but only when it does not itself
        // start with "GMT".
        String displayName = tz.getDisplayName(true, TimeZone.SHORT, Locale.getDefault());
        if (displayName.startsWith("GMT")) {
            displayName = tz.getDisplayName(true, TimeZone.SHORT_GENERIC, Locale.getDefault());
        } else {
            final String gmtDisplayName = tz.getDisplayName(true, TimeZone.LONG_GMT, Locale.getDefault());
            if (!gmtDisplayName.startsWith("GMT")) {
                displayName += " (" + gmtDisplayName + ")";
            }
        }

        String countryCode;
        // TimeZone.getRegion throws IllegalArgumentException for an id that is not a known system
        // id; such ids yield null and are left out of the list.
        try {
            countryCode = TimeZone.getRegion(id);
        } catch (IllegalArgumentException e) {
            return null;
        }

        String countryName = null;
        String engCountryName = null;
        String countryCode3Digits = null;
        String countrycodeExceptional = null;
        // "001" is the UN M.49 code for the world, returned for zones tied to no country; all
        // country fields then stay null.
        if ("001".equals(countryCode)) {
            countryCode = null;
        } else {
            // Pairing the default language with the zone's region makes getDisplayCountry return
            // the country name in the user's language, while the Locale.US call gives the English
            // name, with "U.S." shortened to "US".
            final Locale locale = new Locale(Locale.getDefault().getLanguage(), countryCode);
            countryName = locale.getDisplayCountry();
            engCountryName = locale.getDisplayCountry(Locale.US).replace("U.S.", "US");
            countryCode3Digits = locale.getISO3Country();

            // Only GB gets an exceptional code, "UK"; every other country leaves it null.
            if ("GB".equals(countryCode)) {
                countrycodeExceptional = "UK";
            }
        }

        // rawOffset is the standard offset and offset is the one in force at currentTimeMillis,
        // daylight saving included. For New York in summer, raw is -18000000 ms and offset is
        // -14400000 ms; they differ, so inDaylightTime is true.
        final int rawOffset = tz.getRawOffset();
        final int offset = tz.getOffset(currentTimeMillis);

        final boolean inDaylightTime = offset != rawOffset;
        // Every "+0" and "-0" is turned into "+" or "-", so a leading zero on the hour is dropped:
        // "GMT-08:00" would become "GMT-8:00".
        String displayableOffset = tz.getDisplayName(inDaylightTime, TimeZone.SHORT_GMT, Locale.getDefault()).replace("+0", "+").replace("-0", "-");

        String cityName = null;
        // The city comes from the last id segment with underscores as spaces, so
        // "America/Argentina/Buenos_Aires" gives "Buenos Aires"; ids containing Etc, GMT or
        // SystemV get no city.
        if (!id.contains("Etc") && !id.contains("GMT") && !id.contains("SystemV") && id.contains("/")) {
            String[] splittedId = id.split("/");
            if (splittedId.length > 1) {
                cityName = splittedId[splittedId.length - 1].replace("_", " ");
            }
        }

        final TimeZoneItem tzi = new TimeZoneItem(tz);
        tzi.setDisplayableTimeZoneName(displayName);
        tzi.setCountryCode2Digits(countryCode);
        tzi.setCountryCode3Digits(countryCode3Digits);
        tzi.setCountryCodeExceptionalDigits(countrycodeExceptional);
        tzi.setDisplayableCountryName(countryName);
        tzi.setDisplayableCountryNameEnglish(engCountryName);
        tzi.setEnglishCityName(cityName);
        tzi.setOffset(offset);
        tzi.setRawOffset(rawOffset);
        tzi.setDisplayableOffset(displayableOffset);
        // The clock text uses the current offset, daylight saving included, not the raw one.
        tzi.setCurrentTime(getTimeString(offset, hour, minute, is24hMode, ampmString, pmString));

        return tzi;
    }

    // Shifts the given UTC hour and minute by the offset and formats the result
    private static String getTimeString(final long offset, final int hour, final int minute, final boolean is24hMode, final String ampmString, final String pmString) {
        final boolean negativeUtcOffset = offset < 0;
        final long offsetMillis = Math.abs(offset);
        int newHour;
        int newMinute;

        // Splits the absolute offset into whole hours and leftover minutes: 19800000 ms (+5:30)
        // gives 5 and 30, and -12600000 ms (-3:30) gives 3 and 30 with the sign kept in
        // negativeUtcOffset.
        int offsetHours = (int) TimeUnit.MILLISECONDS.toHours(offsetMillis);
        int offsetMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(offsetMillis - TimeUnit.HOURS.toMillis(offsetHours));

        // Subtracts the minutes first, borrowing one hour when they go below zero, then subtracts
        // the hours and adds 24 once if the result is negative. With UTC 02:10 and -3:30, minute
        // 10 - 30 = -20 becomes 40 with 4 hours to subtract, and hour 2 - 4 = -2 becomes 22,
        // giving 22:40.
        if (negativeUtcOffset) {
            newMinute = minute - offsetMinutes;
            if (newMinute < 0) {
                newMinute += 60;
                offsetHours++;
            }

            newHour = hour - offsetHours;
            if (newHour < 0) {
                newHour += 24;
            }
        } else {
            // Adds the minutes, carrying one hour at 60 or more, then wraps the hour with modulo
            // 24. With UTC 23:45 and +5:30, 75 minutes becomes 15 with 6 hours to add, and 29 % 24
            // = 5, giving 05:15.
            newMinute = minute + offsetMinutes;
            if (newMinute >= 60) {
                offsetHours++;
                newMinute %= 60;
            }

            newHour = hour + offsetHours;
            newHour %= 24;
        }

        final StringBuilder sb = new StringBuilder();
        // The 24-hour form pads both fields to two digits, as in "05:15".
        if (is24hMode) {
            if (newHour < 10) {
                sb.append("0");
            }

            sb.append(newHour).append(":");
            if (newMinute < 10) {
                sb.append("0");
            }
            sb.append(newMinute);
            return sb.toString();
        }

        // The 12-hour form shows hours 0 and 12 as 12 and does not pad the hour, so 22:40 becomes
        // "10:40".
        int displayHour = newHour % 12;
        if (displayHour == 0) {
            displayHour = 12;
        }

        sb.append(displayHour).append(":");

        if (newMinute < 10) {
            sb.append("0");
        }
        sb.append(newMinute).append(" ");

        // ampmString is used for hours 0 to 11 and pmString for 12 to 23, after a single space, so
        // 22:40 ends as "10:40 " followed by pmString.
        sb.append(newHour >= 12 ? pmString : ampmString);
        return sb.toString();
    }
}
