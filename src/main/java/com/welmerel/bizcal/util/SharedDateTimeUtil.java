/*
 * Static helpers for calendar-day arithmetic and for date and time text that follows the locale.
 * The day math works on Calendar instances and epoch milliseconds: truncating to midnight, Julian
 * day numbers and their conversion back to a year-month-day triple, and month lengths. Text output
 * goes through android's DateUtils.formatDateRange, either with one shared Formatter guarded by
 * the class lock or with a new one per call. Every formatMonthDay overload ends in the
 * Calendar-based variant that picks the flags, and time-of-day text uses SimpleDateFormat patterns
 * chosen by 12/24-hour mode and language.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public abstract class SharedDateTimeUtil {

    /**
     * Output buffer of sFormatter; the two are created together on the first call to the
     * synchronized formatDateRange and emptied, not replaced, on each later call.
     */
    private static StringBuilder sFormatterStringBuilder;
    private static Formatter sFormatter;

    /**
     * Zeroes the time fields in place and returns the same instance, so the caller's Calendar
     * changes; the date stays in that calendar's own time zone.
     */
    public static Calendar setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Uses the default time zone; Calendar.add on DAY_OF_YEAR carries into the next month and
     * year, so on December 31 the result is midnight of January 1.
     */
    public static long getStartOfTomorrow() {
        Calendar cal = Calendar.getInstance();
        cal = setToMidnight(cal);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    public static int getJulianDay(long timeInMillis, long offset) {
        // The offset moves UTC time to local wall time before dividing, so day boundaries fall at
        // local midnight: at UTC+2, 23:00 UTC on the epoch day plus 7,200,000 ms gives 25 hours,
        // which divides to day 1.
        long julianDay = (timeInMillis + offset) / DateUtils.DAY_IN_MILLIS;
        // 2440588 is the Julian day number of 1970-01-01
        return (int) julianDay + 2440588;
    }

    public static int getJulianDay(Calendar cal) {
        long timeInMillis = cal.getTimeInMillis();
        // TimeZone.getOffset at this instant includes any daylight saving time in effect then.
        return getJulianDay(timeInMillis, cal.getTimeZone().getOffset(timeInMillis));
    }

    /**
     * Returns {year, month, day} with month running 1 to 12, unlike Calendar's 0-based months, and
     * with no year zero, because years at or below zero are moved down by one. Tracing jd 2440588:
     * a becomes 2440601, b is 2442125, c is 6685, d is 2441696 and e is 14. That gives day 1,
     * month 13, which wraps to 1, and year 1970.
     */
    public static int[] julianToGregorian(double jd) {
        int alpha;
        int a = (int) (jd + 0.5 / 86400);
        if (a >= 588829) {
            alpha = (int) ((a - 1867216 - 0.25) / 36524.25);
            a += 1 + alpha - (alpha / 4);
        }
        int b = a + 1524;
        int c = (int) ((b - 2439870 - 122.1) / 365.25 + 6680.0);
        int d = (365 * c) + (c / 4);
        int e = (int) ((b - d) / 30.6001);
        int day = (b - d) - (int) (30.6001 * e);
        int month = e - 1;
        if (month > 12) month -= 12;
        int year = c - 4715;
        if (month > 2) year--;
        if (year <= 0) year--;

        return new int[]{year, month, day};
    }

    /**
     * The pattern follows the device's 12/24-hour setting for the given Context. The formatter is
     * switched to tz, so the clock time shown is the one in that zone and not in the default zone.
     */
    public static String formatTime(Context c, long timeInMillis, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(timeInMillis);

        DateFormat format = android.text.format.DateFormat.getTimeFormat(c);
        format.setTimeZone(cal.getTimeZone());

        return format.format(cal.getTime());
    }

    /**
     * Compares the year and day-of-year fields as each Calendar reports them in its own time zone;
     * the zones themselves are not compared.
     */
    public static boolean isSameDay(Calendar one, Calendar two) {
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
                && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * With is24Hour and showAm both false, the result still carries the am/pm marker, because it
     * falls back to the hours-only pattern, for example "h a" in English.
     */
    public static String getSimpleDateFormatPatternForTime(boolean is24Hour, boolean showAm, boolean isShortAM, String language) {
        if (is24Hour) {
            return "HH:mm";
        } else if (showAm) {
            // For these three languages the marker goes before the hour.
            if ("ja".equals(language) || "ko".equals(language) || "zh".equals(language)) {
                return "ah:mm";
            }
            return isShortAM ? "h:mma" : "h:mm a";
        }
        return getSimpleDateFormatPatternOnlyHours(false, isShortAM, language);
    }

    public static String getSimpleDateFormatPatternOnlyHours(boolean is24Hour, boolean isShortAM, String language) {
        if (is24Hour) {
            return "HH";
        } else if ("ja".equals(language) || "ko".equals(language) || "zh".equals(language)) {
            return "ah";
        }
        return isShortAM ? "ha" : "h a";
    }

    /**
     * When the flag is true, a new Formatter is built for each call, so no lock is taken and the
     * Russian year suffix is not stripped here. Otherwise the call goes to the synchronized
     * overload, which reuses the shared Formatter.
     */
    public static String formatDateRange(Context context, long startMillis, long endMillis, int flags, String timeZoneId, boolean is24Hour) {
        if (!is24Hour) {
            return formatDateRange(context, startMillis, endMillis, flags, timeZoneId);
        } else {
            StringBuilder stringBuilder = new StringBuilder(150);
            Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
            return DateUtils.formatDateRange(context, formatter, startMillis, endMillis, flags, timeZoneId).toString();
        }
    }

    /**
     * Synchronized because the static builder and Formatter are shared; without the lock, two
     * threads could write into the same buffer.
     */
    public static synchronized String formatDateRange(Context context, long startMillis, long endMillis, int flags, String timeZoneId) {
        String result;

        // The formatter object is reused to avoid wasting memory.
        if (sFormatter == null || sFormatterStringBuilder == null) {
            sFormatterStringBuilder = new StringBuilder(150);
            sFormatter = new Formatter(sFormatterStringBuilder, java.util.Locale.getDefault());
        } else {
            // The Formatter appends to this builder, so it must be emptied first or the previous
            // result would come before this one.
            sFormatterStringBuilder.setLength(0);
        }

        result = DateUtils.formatDateRange(context, sFormatter, startMillis, endMillis, flags, timeZoneId).toString();

        // remove the Russian year abbreviation
        if ((flags & DateUtils.FORMAT_SHOW_YEAR) == DateUtils.FORMAT_SHOW_YEAR
                && java.util.Locale.getDefault().getLanguage().equals("ru")) {
            result = result.replace(" г.", "");
        }
        return result;
    }

    public static String formatMonthYear(Context context, Calendar calendar) {
        // Start and end are the same instant, so a single date is formatted, showing only the
        // month and year.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;
        return formatDateRange(context, calendar.getTimeInMillis(), calendar.getTimeInMillis(), flags, calendar.getTimeZone().getID());
    }

    /**
     * A null calendar means the current date in the default zone. Outside 24-hour mode, the
     * pattern always includes the compact am/pm marker.
     */
    public static String getTimeAsText(int minutes, boolean is24Hour, Calendar calendar) {
        Calendar cal;
        Locale locale;
        if (calendar == null) {
            cal = Calendar.getInstance();
        } else {
            cal = calendar;
        }
        locale = Locale.getDefault();
        DateFormat f = new SimpleDateFormat(getSimpleDateFormatPatternForTime(is24Hour, true, true, locale.getLanguage()), locale);
        return getTimeAsText(minutes, cal, (SimpleDateFormat) f, false);
    }

    /**
     * Writes the time into the given Calendar, so the caller's object changes. minutes counts from
     * midnight: 570 gives hour 9 and minute 30, which prints as "9:30AM" with the pattern "h:mma".
     */
    public static String getTimeAsText(int minutes, Calendar calendar, SimpleDateFormat formatter, boolean toLowerCase) {
        Calendar cal = calendar;
        cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
        cal.set(Calendar.MINUTE, minutes % 60);
        String time = formatter.format(cal.getTime());
        if (toLowerCase) {
            time = time.toLowerCase();
        }
        return time;
    }

    /**
     * month is a 0-based Calendar constant, not 1 to 12. February uses the Gregorian leap rule, so
     * 2024 and 2000 give 29 while 1900 gives 28.
     */
    public static int getDaysInMonth(int month, int year) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 29 : 28;
            default:
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    /**
     * A positive yearToExclude overwrites the calendar's year with that value, and the
     * Calendar-based variant then always shows the year.
     */
    public static String formatMonthDay(Context context, boolean isFullTimezoneDate, long timeInMillis, TimeZone tz, int currentYear, boolean fullLength, int yearToExclude) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(timeInMillis);
        if (yearToExclude > 0) {
            cal.set(Calendar.YEAR, yearToExclude);
        }
        return formatMonthDay(context, isFullTimezoneDate, cal, currentYear, fullLength, yearToExclude);
    }

    /**
     * Passes false, so the shared synchronized formatter is used.
     */
    public static String formatMonthDay(Context context, long timeInMillis, TimeZone tz, int currentYear, boolean fullLength) {
        return formatMonthDay(context, false, timeInMillis, tz, currentYear, fullLength);
    }

    public static String formatMonthDay(Context context, boolean isFullTimezoneDate, long timeInMillis, TimeZone tz, int currentYear, boolean fullLength) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(timeInMillis);
        // -1 means no year override, so the year is shown only when it differs from currentYear.
        return formatMonthDay(context, isFullTimezoneDate, cal, currentYear, fullLength, -1);
    }

    public static String formatMonthDay(Context context, Calendar calendar, int currentYear, boolean fullLength, int yearToExclude) {
        return formatMonthDay(context, false, calendar, currentYear, fullLength, yearToExclude);
    }

    public static String formatMonthDay(Context context, boolean isFullTimezoneDate, Calendar calendar, int currentYear, boolean fullLength, int yearToExclude) {
        int flags;
        // fullLength adds the abbreviated weekday to the abbreviated month and day.
        if (fullLength) {
            flags = DateUtils.FORMAT_SHOW_DATE
                         | DateUtils.FORMAT_SHOW_WEEKDAY
                         | DateUtils.FORMAT_ABBREV_WEEKDAY
                         | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }

        // -42 forces the year to be left out
        if ((calendar.get(Calendar.YEAR) == currentYear && yearToExclude <= 0) || yearToExclude == -42) {
            flags = flags | DateUtils.FORMAT_NO_YEAR;
        } else {
            flags = flags | DateUtils.FORMAT_SHOW_YEAR;
        }
        // When isFullTimezoneDate is true, this selects the per-call Formatter branch.
        String result = formatDateRange(context, calendar.getTimeInMillis(), calendar.getTimeInMillis(), flags, calendar.getTimeZone().getID(), isFullTimezoneDate);

        // remove the Russian year abbreviation
        if ((flags & DateUtils.FORMAT_SHOW_YEAR) == DateUtils.FORMAT_SHOW_YEAR
                && java.util.Locale.getDefault().getLanguage().equals("ru")) {
            result = result.replace(" г.", "");
        }
        return result;
    }

}
