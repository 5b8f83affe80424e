/*
 * Splits free-text event locations into phone numbers, email addresses, web links and a leftover
 * address, and maps them to action keys. getPhonesEmailsWebsitesAddressFromText does the
 * extraction; getActionsFromLocationString turns its four arrays into keys 0 for address, 1 for
 * phones, 2 for emails and 3 for websites; getMatchingLocationAction picks one key by priority.
 * getUserCountry decides whether the US phone and postal-code rules apply.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LocationUtil {

    /**
     * A phone candidate is an optional plus, a digit or "(", a run of digits, dots, spaces, dashes
     * and parentheses, and a last character such as a digit or ")"; the US pattern needs at least
     * 8 middle characters instead of 7.
     */
    static final Pattern PATTERN_SIMPLE_NUMBER = Pattern.compile("\\+?[0-9(]{1}[0-9. ()-]{7,23}[0-9){1}]");
    static final Pattern PATTERN_SIMPLE_NUMBER_US = Pattern.compile("\\+?[0-9(]{1}[0-9. ()-]{8,23}[0-9){1}]");
    /**
     * Matches a five-digit ZIP code with an optional four-digit extension, only at the end of the
     * text, as in "Austin TX 78701-1234".
     */
    static final Pattern PATTERN_POSTAL_CODE_US = Pattern.compile("([0-9]{5})(?:[-\\s]*([0-9]{4}))?$");
    protected static final Pattern PATTERN_LATITUDE_LONGITUDE = Pattern.compile("^[-+]?([1-8]?\\d(\\.\\d+)?|90(\\.0+)?),\\s*[-+]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)$");

    public static HashMap<Integer, String[]> getActionsFromLocationString(Context context, String locationSrc) {
        HashMap<Integer, String[]> actions = new HashMap<>();

        if (locationSrc == null) return actions;

        // A coordinate pair such as "48.85, 2.35" is kept whole as the address action, so no other
        // keys are set.
        if (PATTERN_LATITUDE_LONGITUDE.matcher(locationSrc).find()) {
            actions.put(0, new String[] { locationSrc });
        } else {
            String[][] results = LocationUtil.getPhonesEmailsWebsitesAddressFromText(context, locationSrc);

            if (results != null && results.length == 4) {
                String[] phones = results[0];
                String[] emails = results[1];
                String[] websites = results[2];
                // results[3] always holds one element, the text left after extraction; an empty
                // leftover adds no address key.
                String address = results[3][0];
                if (!TextUtils.isEmpty(address)) {
                    actions.put(0, new String[] { address });
                }
                if (emails.length > 0) {
                    actions.put(2, emails);
                }
                if (phones.length > 0) {
                    actions.put(1, phones);
                }
                if (websites.length > 0) {
                    actions.put(3, websites);
                }
            }
        }
        return actions;
    }

    /**
     * Priority is address, then email, then phone; 3 is returned otherwise, even for an empty map.
     */
    public static int getMatchingLocationAction(HashMap<Integer, String[]> actions) {
        if (actions.containsKey(0)) {
            return 0;
        }
        if (actions.containsKey(2)) {
            return 2;
        }
        if (actions.containsKey(1)) {
            return 1;
        }
        return 3;
    }

    public static String[][] getPhonesEmailsWebsitesAddressFromText(Context context, String location) {
        // Returns null for null or empty text, and otherwise four arrays: phones, emails, websites
        // and the remaining text.
        if (TextUtils.isEmpty(location)) return null;

        List<String> phones = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        List<String> websites = new ArrayList<>();
        if (!PATTERN_LATITUDE_LONGITUDE.matcher(location).find()) {
            Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(location);
            // Each match is removed from the working text, so emails are gone before the web
            // pattern runs and later patterns cannot take them up again.
            while (emailMatcher.find()) {
                location = location.replace(emailMatcher.group(), "");
                emails.add(emailMatcher.group());
            }
            Matcher webMatcher = Patterns.WEB_URL.matcher(location);
            while (webMatcher.find()) {
                location = location.replace(webMatcher.group(), "");
                websites.add(webMatcher.group());
            }

            Matcher postalCodeMatcher = PATTERN_POSTAL_CODE_US.matcher(location);

            Matcher matcher;
            String postalCode = null;
            // Only for US users is a trailing ZIP code captured, and a phone match equal to it is
            // skipped; "78701-1234" is 10 characters and fits the US phone pattern, so without
            // this check it would be listed as a phone.
            if (Locale.US.getCountry().equalsIgnoreCase(LocationUtil.getUserCountry(context))) {
                if (postalCodeMatcher.find()) {
                    postalCode = postalCodeMatcher.group();
                }
                matcher = PATTERN_SIMPLE_NUMBER_US.matcher(location);
            } else {
                matcher = PATTERN_SIMPLE_NUMBER.matcher(location);
            }
            while (matcher.find()) {
                if (!matcher.group().equals(postalCode)) {
                    location = location.replace(matcher.group(), "");
                    phones.add(matcher.group());
                }
            }
            location = location.trim();
        }
        return new String[][] { phones.toArray(new String[0]), emails.toArray(new String[0]), websites.toArray(new String[0]), new String[] { location } };
    }

    /**
     * Returns the single address entry, or "" when there is none.
     */
    public static String getAddressFromLocation(Context context, String location) {
        HashMap<Integer, String[]> map = getActionsFromLocationString(context, location);

        String[] addresses = map.get(0);
        if (addresses != null && addresses.length == 1) {
            return addresses[0];
        } else {
            return "";
        }
    }

    /**
     * Prefers the two-letter SIM country, then the network country on non-CDMA phones, and falls
     * back to the first configured locale's country; exceptions from the telephony service fall
     * through to that fallback.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null){
                final String simCountry = tm.getSimCountryIso();

                if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                    return simCountry;
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                    String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                        return networkCountry;
                    }
                }
            }
        } catch (final Exception ignored) {
        }

        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
