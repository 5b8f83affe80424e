/*
 * Stand-in for com.android.calendarcommon2.EventRecurrence (Android's calendar common library,
 * not served by any registry). Written from the project's calls: parse/toString of an RFC 5545
 * RRULE, the public rule fields, the frequency and weekday constants and timeDay2Day.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import java.time.LocalDate;
import java.util.Locale;

/**
 * One RRULE as fields. Weekdays are bit flags (SU..SA); the Time weekday numbers (0 = Sunday)
 * convert with timeDay2Day and day2TimeDay. Counts hold the used length of each BY* array.
 */
public class EventRecurrence {

    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    private static final String[] FREQ_NAMES = { null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
    private static final String[] DAY_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * Only read by toString (and the formatter): it binds a WEEKLY rule without BYDAY, or a
     * MONTHLY rule with one BYDAY entry, to the weekday of this start.
     */
    public Time startDate;
    public int freq;
    /** The UNTIL value as written in the rule, e.g. "20241231T235959Z", or null. */
    public String until;
    public int count;
    public int interval;
    /** WKST as a weekday flag, 0 when the rule names none (Monday is then used). */
    int wkst;

    int[] bysecond;
    int bysecondCount;
    int[] byminute;
    int byminuteCount;
    int[] byhour;
    int byhourCount;
    public int[] byday;
    /** Ordinal for each byday entry: 0 for every such weekday, 2 for the second, -1 for the last. */
    public int[] bydayNum;
    public int bydayCount;
    int[] bymonthday;
    int bymonthdayCount;
    int[] byyearday;
    int byyeardayCount;
    int[] byweekno;
    int byweeknoCount;
    int[] bymonth;
    int bymonthCount;
    int[] bysetpos;
    int bysetposCount;

    public void setStartDate(Time date) {
        startDate = date;
    }

    /**
     * Converts a Time weekday (Time.SUNDAY = 0 .. Time.SATURDAY = 6) to a weekday flag.
     */
    public static int timeDay2Day(int day) {
        if (day < 0 || day > 6) {
            throw new RuntimeException("bad day argument: " + day);
        }
        return SU << day;
    }

    /**
     * Converts a weekday flag to a Time weekday (Time.SUNDAY = 0 .. Time.SATURDAY = 6).
     */
    public static int day2TimeDay(int day) {
        for (int i = 0; i < 7; i++) {
            if (day == (SU << i)) {
                return i;
            }
        }
        throw new RuntimeException("bad day of week: " + day);
    }

    /**
     * Resets all fields and reads the rule, e.g. "FREQ=MONTHLY;BYDAY=-1FR;UNTIL=20241231".
     * A leading "RRULE:" is skipped. An unknown part or a bad value throws
     * IllegalArgumentException.
     */
    public void parse(String recur) {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = 0;
        bysecond = null;
        bysecondCount = 0;
        byminute = null;
        byminuteCount = 0;
        byhour = null;
        byhourCount = 0;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthday = null;
        bymonthdayCount = 0;
        byyearday = null;
        byyeardayCount = 0;
        byweekno = null;
        byweeknoCount = 0;
        bymonth = null;
        bymonthCount = 0;
        bysetpos = null;
        bysetposCount = 0;

        if (recur == null) {
            throw new IllegalArgumentException("null rule");
        }
        String rule = recur.trim();
        if (rule.regionMatches(true, 0, "RRULE:", 0, 6)) {
            rule = rule.substring(6);
        }

        for (String part : rule.split(";")) {
            if (part.length() == 0) {
                continue;
            }
            int equals = part.indexOf('=');
            if (equals <= 0) {
                throw new IllegalArgumentException("missing '=' in " + part);
            }
            String name = part.substring(0, equals).trim().toUpperCase(Locale.US);
            String value = part.substring(equals + 1).trim().toUpperCase(Locale.US);

            switch (name) {
                case "FREQ":
                    freq = 0;
                    for (int i = 1; i < FREQ_NAMES.length; i++) {
                        if (FREQ_NAMES[i].equals(value)) {
                            freq = i;
                        }
                    }
                    if (freq == 0) {
                        throw new IllegalArgumentException("bad FREQ " + value);
                    }
                    break;
                case "UNTIL":
                    until = value;
                    break;
                case "COUNT":
                    count = parseInt(value, 0, Integer.MAX_VALUE, false);
                    break;
                case "INTERVAL":
                    interval = parseInt(value, 1, Integer.MAX_VALUE, false);
                    break;
                case "WKST":
                    wkst = dayFlag(value);
                    break;
                case "BYSECOND":
                    bysecond = parseList(value, 0, 59, false);
                    bysecondCount = bysecond.length;
                    break;
                case "BYMINUTE":
                    byminute = parseList(value, 0, 59, false);
                    byminuteCount = byminute.length;
                    break;
                case "BYHOUR":
                    byhour = parseList(value, 0, 23, false);
                    byhourCount = byhour.length;
                    break;
                case "BYDAY":
                    parseByDay(value);
                    break;
                case "BYMONTHDAY":
                    bymonthday = parseList(value, -31, 31, true);
                    bymonthdayCount = bymonthday.length;
                    break;
                case "BYYEARDAY":
                    byyearday = parseList(value, -366, 366, true);
                    byyeardayCount = byyearday.length;
                    break;
                case "BYWEEKNO":
                    byweekno = parseList(value, -53, 53, true);
                    byweeknoCount = byweekno.length;
                    break;
                case "BYMONTH":
                    bymonth = parseList(value, 1, 12, false);
                    bymonthCount = bymonth.length;
                    break;
                case "BYSETPOS":
                    bysetpos = parseList(value, -366, 366, true);
                    bysetposCount = bysetpos.length;
                    break;
                default:
                    throw new IllegalArgumentException("unknown rule part " + name);
            }
        }

        if (freq == 0) {
            throw new IllegalArgumentException("FREQ missing in " + recur);
        }
    }

    private void parseByDay(String value) {
        String[] entries = value.split(",");
        byday = new int[entries.length];
        bydayNum = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            if (entry.length() < 2) {
                throw new IllegalArgumentException("bad BYDAY " + value);
            }
            String number = entry.substring(0, entry.length() - 2);
            byday[i] = dayFlag(entry.substring(entry.length() - 2));
            bydayNum[i] = number.length() == 0 ? 0 : parseInt(number, -53, 53, true);
        }
        bydayCount = entries.length;
    }

    private static int dayFlag(String name) {
        for (int i = 0; i < 7; i++) {
            if (DAY_NAMES[i].equals(name)) {
                return SU << i;
            }
        }
        throw new IllegalArgumentException("bad weekday " + name);
    }

    private static int parseInt(String value, int min, int max, boolean noZero) {
        int number;
        try {
            number = Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number " + value);
        }
        if (number < min || number > max || (noZero && number == 0)) {
            throw new IllegalArgumentException("number out of range " + value);
        }
        return number;
    }

    private static int[] parseList(String value, int min, int max, boolean noZero) {
        String[] parts = value.split(",");
        int[] list = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            list[i] = parseInt(parts[i].trim(), min, max, noZero);
        }
        return list;
    }

    /**
     * Writes the rule back, e.g. "FREQ=WEEKLY;COUNT=5;BYDAY=MO,WE". With a start date set, a
     * WEEKLY rule without BYDAY gets the start's weekday, and a MONTHLY rule with one BYDAY entry
     * that the start no longer falls on gets the start's weekday and position in its month.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("FREQ=").append(freq > 0 && freq < FREQ_NAMES.length ? FREQ_NAMES[freq] : "");
        if (until != null) {
            s.append(";UNTIL=").append(until);
        }
        if (count != 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval != 0) {
            s.append(";INTERVAL=").append(interval);
        }
        if (wkst != 0) {
            s.append(";WKST=").append(day2String(wkst));
        }
        appendList(s, "BYSECOND", bysecond, bysecondCount);
        appendList(s, "BYMINUTE", byminute, byminuteCount);
        appendList(s, "BYHOUR", byhour, byhourCount);

        LocalDate start = startDate == null ? null : LocalDate.of(startDate.year, startDate.month + 1, 1)
                .plusDays(startDate.monthDay - 1);
        if (start != null && freq == WEEKLY && bydayCount == 0) {
            s.append(";BYDAY=").append(day2String(timeDay2Day(start.getDayOfWeek().getValue() % 7)));
        } else if (start != null && freq == MONTHLY && bydayCount == 1 && !onByDay(start, byday[0], bydayNum[0])) {
            int day = timeDay2Day(start.getDayOfWeek().getValue() % 7);
            int num = bydayNum[0];
            if (num > 0) {
                num = (start.getDayOfMonth() - 1) / 7 + 1;
            } else if (num < 0) {
                num = -((start.lengthOfMonth() - start.getDayOfMonth()) / 7 + 1);
            }
            s.append(";BYDAY=");
            if (num != 0) {
                s.append(num);
            }
            s.append(day2String(day));
        } else if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    s.append(',');
                }
                if (bydayNum[i] != 0) {
                    s.append(bydayNum[i]);
                }
                s.append(day2String(byday[i]));
            }
        }

        appendList(s, "BYMONTHDAY", bymonthday, bymonthdayCount);
        appendList(s, "BYYEARDAY", byyearday, byyeardayCount);
        appendList(s, "BYWEEKNO", byweekno, byweeknoCount);
        appendList(s, "BYMONTH", bymonth, bymonthCount);
        appendList(s, "BYSETPOS", bysetpos, bysetposCount);
        return s.toString();
    }

    /**
     * True when the date is that weekday and, for a nonzero ordinal, its n-th (or n-th last)
     * occurrence in the month.
     */
    private static boolean onByDay(LocalDate date, int day, int num) {
        if (timeDay2Day(date.getDayOfWeek().getValue() % 7) != day) {
            return false;
        }
        if (num > 0) {
            return (date.getDayOfMonth() - 1) / 7 + 1 == num;
        } else if (num < 0) {
            return -((date.lengthOfMonth() - date.getDayOfMonth()) / 7 + 1) == num;
        }
        return true;
    }

    private static String day2String(int day) {
        return DAY_NAMES[day2TimeDay(day)];
    }

    private static void appendList(StringBuilder s, String name, int[] list, int count) {
        if (count > 0) {
            s.append(';').append(name).append('=');
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    s.append(',');
                }
                s.append(list[i]);
            }
        }
    }
}
