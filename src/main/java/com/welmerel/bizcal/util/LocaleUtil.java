/*
 * Derives a default first day of the week from a country code, taken from the device's first
 * locale or, when requested, from the SIM or network country through LocationUtil.
 */
package com.welmerel.bizcal.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public abstract class LocaleUtil {

    // Countries that use Western Arabic numerals although Arabic is an RTL language
    public static final String[] COUNTRY_CODES_WESTERN_ARABIC_NUMERALS = {"LBY", "DZA", "TUN", "MAR", "ESH", "MRT", "MLI", "NER", "TCD", "PAK"};

    /**
     * Starts at MONDAY; a fixed list of country codes, compared case-insensitively, gives SUNDAY,
     * and a second list or an Arabic default language gives SATURDAY. If neither matches, a
     * right-to-left layout gives SUNDAY.
     */
    public static int getCountriesWeekStartDay(Context context, boolean onlyNetworkBased) {
        int defValue = Calendar.MONDAY;
        String countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();

        // getUserCountry may return lowercase ISO codes, which the case-insensitive comparisons
        // below accept.
        if (onlyNetworkBased) {
            countryCode = LocationUtil.getUserCountry(context);
        }
        Locale locale = Locale.getDefault();

        if (countryCode.equalsIgnoreCase(Locale.US.getCountry())
                || countryCode.equalsIgnoreCase(Locale.CANADA.getCountry())
                || countryCode.equalsIgnoreCase(Locale.JAPAN.getCountry())
                || countryCode.equalsIgnoreCase(Locale.KOREA.getCountry())
                || countryCode.equalsIgnoreCase(Locale.CHINA.getCountry())
                || countryCode.equalsIgnoreCase(Locale.TAIWAN.getCountry())
                || countryCode.equalsIgnoreCase("MX")
                || countryCode.equalsIgnoreCase("BR")
                || countryCode.equalsIgnoreCase("VE")
                || countryCode.equalsIgnoreCase("CO")
                || countryCode.equalsIgnoreCase("EC")
                || countryCode.equalsIgnoreCase("PE")
                || countryCode.equalsIgnoreCase("BO")
                || countryCode.equalsIgnoreCase("CL")
                || countryCode.equalsIgnoreCase("AR")
                || countryCode.equalsIgnoreCase("ZA")
                || countryCode.equalsIgnoreCase("PH")
                || countryCode.equalsIgnoreCase("IL")) {
            defValue = Calendar.SUNDAY;
        } else if (countryCode.equalsIgnoreCase("EG")
                || countryCode.equalsIgnoreCase("SA")
                || countryCode.equalsIgnoreCase("AE")
                || countryCode.equalsIgnoreCase("IR")
                || (locale.getLanguage().equals("ar") && !countryCode.equalsIgnoreCase("MA"))) {
            // "MA" is excluded from both the Arabic-language rule and the right-to-left rule, so
            // an Arabic locale with country MA stays at MONDAY; the language is read from
            // Locale.getDefault, not from the context.
            defValue = Calendar.SATURDAY;
        } else if (Util.isRightToLeft(context) && !countryCode.equalsIgnoreCase("MA")) {
            defValue = Calendar.SUNDAY;
        }
        return defValue;
    }
}
