/*
 * Stand-in for com.android.calendarcommon2.RecurrenceProcessor (Android's calendar common
 * library, not served by any registry). Written from the project's calls: expand(Time,
 * RecurrenceSet, long, long) gives the instance start times of a recurrence set in a range; the
 * calendar provider stand-in also uses getLastOccurence.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Expands rules period by period (year, month, week, day, ...) in the wall time of the start's
 * time zone (UTC for all-day starts). DTSTART is always the first instance and counts towards
 * COUNT; UNTIL is inclusive; RDATEs are added and EXDATE/EXRULE instances removed.
 */
public class RecurrenceProcessor {

    /**
     * Rules that never match again (e.g. BYMONTH=2;BYMONTHDAY=30) stop at this year.
     */
    private static final int LAST_YEAR = 2200;

    /**
     * Returns the sorted start times (UTC millis) of all instances with
     * rangeStartMillis <= start < rangeEndMillis. A range end of -1 means no end, which is only
     * allowed when every RRULE has a COUNT or an UNTIL.
     */
    public long[] expand(Time dtStart, RecurrenceSet recur, long rangeStartMillis, long rangeEndMillis) throws DateException {
        if (rangeEndMillis == -1) {
            for (EventRecurrence rule : recur.mRrules) {
                if (rule.count == 0 && rule.until == null) {
                    throw new DateException("No range end provided for a recurrence that has no UNTIL or COUNT.");
                }
            }
        }

        ZoneId zone = getZone(dtStart);
        LocalDateTime start = getStart(dtStart);
        long startMillis = toMillis(start, zone);

        TreeSet<Long> instances = new TreeSet<>();
        if (inRange(startMillis, rangeStartMillis, rangeEndMillis)) {
            instances.add(startMillis);
        }
        for (EventRecurrence rule : recur.mRrules) {
            expandRule(rule, start, zone, rangeStartMillis, rangeEndMillis, instances);
        }
        for (DateValue rdate : parseDates(recur.mRdate, zone)) {
            if (inRange(rdate.millis, rangeStartMillis, rangeEndMillis)) {
                instances.add(rdate.millis);
            }
        }

        if (recur.mExrules.length > 0) {
            TreeSet<Long> excluded = new TreeSet<>();
            for (EventRecurrence rule : recur.mExrules) {
                expandRule(rule, start, zone, rangeStartMillis, rangeEndMillis, excluded);
            }
            instances.removeAll(excluded);
        }

        List<DateValue> exdates = parseDates(recur.mExdate, zone);
        if (!exdates.isEmpty()) {
            for (Iterator<Long> iterator = instances.iterator(); iterator.hasNext(); ) {
                long instance = iterator.next();
                for (DateValue exdate : exdates) {
                    // A date-only EXDATE removes every instance on that day of the start's zone.
                    if (exdate.millis == instance || (exdate.dateOnly && exdate.date.equals(
                            Instant.ofEpochMilli(instance).atZone(zone).toLocalDate()))) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        long[] result = new long[instances.size()];
        int i = 0;
        for (long instance : instances) {
            result[i++] = instance;
        }
        return result;
    }

    /**
     * Returns the start of the last instance, or -1 when a rule repeats forever.
     */
    public long getLastOccurence(Time dtStart, RecurrenceSet recur) throws DateException {
        for (EventRecurrence rule : recur.mRrules) {
            if (rule.count == 0 && rule.until == null) {
                return -1;
            }
        }
        long[] instances = expand(dtStart, recur, Long.MIN_VALUE, -1);
        return instances.length == 0 ? -1 : instances[instances.length - 1];
    }

    private static boolean inRange(long millis, long rangeStartMillis, long rangeEndMillis) {
        return millis >= rangeStartMillis && (rangeEndMillis == -1 || millis < rangeEndMillis);
    }

    private static ZoneId getZone(Time time) {
        if (time.allDay || time.timezone == null) {
            return time.allDay ? ZoneOffset.UTC : TimeZone.getDefault().toZoneId();
        }
        return TimeZone.getTimeZone(time.timezone).toZoneId();
    }

    private static LocalDateTime getStart(Time time) {
        LocalDate date = LocalDate.of(time.year, 1, 1).plusMonths(time.month).plusDays(time.monthDay - 1);
        if (time.allDay) {
            return date.atStartOfDay();
        }
        return date.atStartOfDay().plusHours(time.hour).plusMinutes(time.minute).plusSeconds(time.second);
    }

    private static long toMillis(LocalDateTime dateTime, ZoneId zone) {
        return ZonedDateTime.of(dateTime, zone).toInstant().toEpochMilli();
    }

    /**
     * Adds the rule's instances after the start to the set. The start itself is counted as the
     * first instance.
     */
    private static void expandRule(EventRecurrence rule, LocalDateTime start, ZoneId zone, long rangeStartMillis,
                                   long rangeEndMillis, TreeSet<Long> instances) {
        int interval = Math.max(1, rule.interval);
        long untilMillis = parseUntil(rule.until, zone);
        int counted = 1;
        if (rule.count > 0 && counted >= rule.count) {
            return;
        }

        for (long period = 0; ; period++) {
            LocalDateTime periodStart = getPeriodStart(rule, start, period * interval);
            if (periodStart.getYear() > LAST_YEAR) {
                return;
            }
            // The whole period lies after the range end or UNTIL (with a day of slack for zones).
            long periodMillis = toMillis(periodStart, zone) - 24L * 3600 * 1000;
            if (periodMillis > untilMillis || (rangeEndMillis != -1 && periodMillis >= rangeEndMillis)) {
                return;
            }

            for (LocalDateTime candidate : getCandidates(rule, start, periodStart)) {
                if (!candidate.isAfter(start)) {
                    continue;
                }
                long millis = toMillis(candidate, zone);
                if (millis > untilMillis || (rangeEndMillis != -1 && millis >= rangeEndMillis)) {
                    return;
                }
                if (millis >= rangeStartMillis) {
                    instances.add(millis);
                }
                counted++;
                if (rule.count > 0 && counted >= rule.count) {
                    return;
                }
            }
        }
    }

    /**
     * UNTIL as UTC millis: "...Z" is UTC, a date-time without Z is wall time of the zone, and a
     * plain date includes that whole day.
     */
    private static long parseUntil(String until, ZoneId zone) {
        if (until == null) {
            return Long.MAX_VALUE;
        }
        DateValue value = parseDate(until, zone);
        if (value == null) {
            throw new IllegalArgumentException("bad UNTIL " + until);
        }
        if (value.dateOnly) {
            return toMillis(value.date.atTime(LocalTime.MAX), zone);
        }
        return value.millis;
    }

    private static LocalDateTime getPeriodStart(EventRecurrence rule, LocalDateTime start, long offset) {
        switch (rule.freq) {
            case EventRecurrence.YEARLY:
                return LocalDate.of(start.getYear(), 1, 1).plusYears(offset).atStartOfDay();
            case EventRecurrence.MONTHLY:
                return start.toLocalDate().withDayOfMonth(1).plusMonths(offset).atStartOfDay();
            case EventRecurrence.WEEKLY:
                return getWeekStart(start.toLocalDate(), getWeekStartDay(rule)).plusWeeks(offset).atStartOfDay();
            case EventRecurrence.DAILY:
                return start.toLocalDate().plusDays(offset).atStartOfDay();
            case EventRecurrence.HOURLY:
                return start.plusHours(offset);
            case EventRecurrence.MINUTELY:
                return start.plusMinutes(offset);
            default:
                return start.plusSeconds(offset);
        }
    }

    /**
     * Sorted date-times of one period after BYSETPOS.
     */
    private static List<LocalDateTime> getCandidates(EventRecurrence rule, LocalDateTime start, LocalDateTime periodStart) {
        List<LocalDateTime> candidates = new ArrayList<>();

        if (rule.freq == EventRecurrence.HOURLY || rule.freq == EventRecurrence.MINUTELY || rule.freq == EventRecurrence.SECONDLY) {
            if (dayMatches(rule, periodStart.toLocalDate(), start.toLocalDate())
                    && (rule.byhourCount == 0 || contains(rule.byhour, rule.byhourCount, periodStart.getHour()))
                    && (rule.byminuteCount == 0 || contains(rule.byminute, rule.byminuteCount, periodStart.getMinute()))
                    && (rule.bysecondCount == 0 || contains(rule.bysecond, rule.bysecondCount, periodStart.getSecond()))) {
                candidates.add(periodStart);
            }
            return candidates;
        }

        List<LocalDate> days = new ArrayList<>();
        LocalDate first = periodStart.toLocalDate();
        if (rule.freq == EventRecurrence.YEARLY) {
            for (LocalDate day = first; day.getYear() == first.getYear(); day = day.plusDays(1)) {
                if (dayMatches(rule, day, start.toLocalDate())) {
                    days.add(day);
                }
            }
        } else if (rule.freq == EventRecurrence.MONTHLY) {
            for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
                if (dayMatches(rule, day, start.toLocalDate())) {
                    days.add(day);
                }
            }
        } else if (rule.freq == EventRecurrence.WEEKLY) {
            for (int i = 0; i < 7; i++) {
                if (dayMatches(rule, first.plusDays(i), start.toLocalDate())) {
                    days.add(first.plusDays(i));
                }
            }
        } else if (dayMatches(rule, first, start.toLocalDate())) {
            days.add(first);
        }

        int[] hours = rule.byhourCount > 0 ? sorted(rule.byhour, rule.byhourCount) : new int[] { start.getHour() };
        int[] minutes = rule.byminuteCount > 0 ? sorted(rule.byminute, rule.byminuteCount) : new int[] { start.getMinute() };
        int[] seconds = rule.bysecondCount > 0 ? sorted(rule.bysecond, rule.bysecondCount) : new int[] { start.getSecond() };
        for (LocalDate day : days) {
            for (int hour : hours) {
                for (int minute : minutes) {
                    for (int second : seconds) {
                        candidates.add(day.atTime(hour, minute, second));
                    }
                }
            }
        }

        if (rule.bysetposCount > 0 && !candidates.isEmpty()) {
            List<LocalDateTime> selected = new ArrayList<>();
            int size = candidates.size();
            for (int i = 0; i < rule.bysetposCount; i++) {
                int pos = rule.bysetpos[i];
                int index = pos > 0 ? pos - 1 : size + pos;
                if (index >= 0 && index < size && !selected.contains(candidates.get(index))) {
                    selected.add(candidates.get(index));
                }
            }
            Collections.sort(selected);
            return selected;
        }
        return candidates;
    }

    /**
     * Applies the BY* day rules to one day. Rules without a BY* part fall back to the start:
     * WEEKLY to its weekday, MONTHLY to its day of month, YEARLY to its month and day.
     */
    private static boolean dayMatches(EventRecurrence rule, LocalDate day, LocalDate start) {
        int freq = rule.freq;
        boolean noDayRules = rule.byweeknoCount == 0 && rule.byyeardayCount == 0 && rule.bymonthdayCount == 0 && rule.bydayCount == 0;

        if (rule.bymonthCount > 0) {
            if (!contains(rule.bymonth, rule.bymonthCount, day.getMonthValue())) {
                return false;
            }
        } else if (freq == EventRecurrence.YEARLY && noDayRules && day.getMonthValue() != start.getMonthValue()) {
            return false;
        }

        if (rule.byweeknoCount > 0 && freq == EventRecurrence.YEARLY && !weekNoMatches(rule, day)) {
            return false;
        }

        if (rule.byyeardayCount > 0) {
            int yearDay = day.getDayOfYear();
            if (!contains(rule.byyearday, rule.byyeardayCount, yearDay)
                    && !contains(rule.byyearday, rule.byyeardayCount, yearDay - day.lengthOfYear() - 1)) {
                return false;
            }
        }

        if (rule.bymonthdayCount > 0) {
            int monthDay = day.getDayOfMonth();
            if (!contains(rule.bymonthday, rule.bymonthdayCount, monthDay)
                    && !contains(rule.bymonthday, rule.bymonthdayCount, monthDay - day.lengthOfMonth() - 1)) {
                return false;
            }
        } else if ((freq == EventRecurrence.MONTHLY && rule.bydayCount == 0)
                || (freq == EventRecurrence.YEARLY && noDayRules)) {
            if (day.getDayOfMonth() != start.getDayOfMonth()) {
                return false;
            }
        }

        int weekDay = EventRecurrence.timeDay2Day(day.getDayOfWeek().getValue() % 7);
        if (rule.bydayCount > 0) {
            for (int i = 0; i < rule.bydayCount; i++) {
                if (rule.byday[i] != weekDay) {
                    continue;
                }
                int num = rule.bydayNum[i];
                if (num == 0 || freq < EventRecurrence.MONTHLY || (freq == EventRecurrence.YEARLY && rule.byweeknoCount > 0)) {
                    return true;
                }
                boolean inMonth = freq == EventRecurrence.MONTHLY || rule.bymonthCount > 0;
                int index = inMonth ? day.getDayOfMonth() : day.getDayOfYear();
                int length = inMonth ? day.lengthOfMonth() : day.lengthOfYear();
                if (num == (index - 1) / 7 + 1 || num == -((length - index) / 7 + 1)) {
                    return true;
                }
            }
            return false;
        } else if (freq == EventRecurrence.WEEKLY) {
            return day.getDayOfWeek() == start.getDayOfWeek();
        }
        return true;
    }

    /**
     * Week 1 is the first week (starting on WKST) with at least four days in the year.
     */
    private static boolean weekNoMatches(EventRecurrence rule, LocalDate day) {
        int weekStartDay = getWeekStartDay(rule);
        int year = day.getYear();
        LocalDate weekOne = getWeekStart(LocalDate.of(year, 1, 4), weekStartDay);
        if (day.isBefore(weekOne)) {
            year--;
            weekOne = getWeekStart(LocalDate.of(year, 1, 4), weekStartDay);
        } else if (!day.isBefore(getWeekStart(LocalDate.of(year + 1, 1, 4), weekStartDay))) {
            year++;
            weekOne = getWeekStart(LocalDate.of(year, 1, 4), weekStartDay);
        }
        LocalDate nextWeekOne = getWeekStart(LocalDate.of(year + 1, 1, 4), weekStartDay);
        int week = (int) ((day.toEpochDay() - weekOne.toEpochDay()) / 7) + 1;
        int weeks = (int) ((nextWeekOne.toEpochDay() - weekOne.toEpochDay()) / 7);
        return contains(rule.byweekno, rule.byweeknoCount, week) || contains(rule.byweekno, rule.byweeknoCount, week - weeks - 1);
    }

    /**
     * WKST as a Time weekday (0 = Sunday), Monday when the rule names none.
     */
    private static int getWeekStartDay(EventRecurrence rule) {
        return rule.wkst == 0 ? 1 : EventRecurrence.day2TimeDay(rule.wkst);
    }

    private static LocalDate getWeekStart(LocalDate day, int weekStartDay) {
        int weekDay = day.getDayOfWeek().getValue() % 7;
        return day.minusDays((weekDay - weekStartDay + 7) % 7);
    }

    private static boolean contains(int[] list, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    private static int[] sorted(int[] list, int count) {
        int[] copy = new int[count];
        System.arraycopy(list, 0, copy, 0, count);
        java.util.Arrays.sort(copy);
        return copy;
    }

    /**
     * One RDATE/EXDATE/UNTIL value.
     */
    private static class DateValue {
        long millis;
        boolean dateOnly;
        LocalDate date;
    }

    /**
     * Reads "[TZID;]v1,v2,..." lines. Values with Z are UTC, others are wall time of the TZID or
     * of the start's zone; "yyyyMMdd" values are dates, "start/end" periods use their start.
     */
    private static List<DateValue> parseDates(String dates, ZoneId zone) {
        List<DateValue> result = new ArrayList<>();
        if (dates == null) {
            return result;
        }
        for (String line : dates.split("\n")) {
            ZoneId lineZone = zone;
            int separator = line.indexOf(';');
            if (separator != -1) {
                String tzid = line.substring(0, separator).trim();
                if (tzid.regionMatches(true, 0, "TZID=", 0, 5)) {
                    tzid = tzid.substring(5);
                }
                if (tzid.length() > 0) {
                    lineZone = TimeZone.getTimeZone(tzid).toZoneId();
                }
                line = line.substring(separator + 1);
            }
            for (String text : line.split(",")) {
                DateValue value = parseDate(text, lineZone);
                if (value != null) {
                    result.add(value);
                } else if (text.trim().length() > 0) {
                    throw new IllegalArgumentException("bad date " + text);
                }
            }
        }
        return result;
    }

    private static DateValue parseDate(String text, ZoneId zone) {
        String value = text.trim();
        int slash = value.indexOf('/');
        if (slash != -1) {
            value = value.substring(0, slash);
        }
        if (value.length() < 8) {
            return null;
        }
        try {
            DateValue result = new DateValue();
            result.date = LocalDate.of(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)),
                    Integer.parseInt(value.substring(6, 8)));
            if (value.length() == 8) {
                result.dateOnly = true;
                result.millis = toMillis(result.date.atStartOfDay(), zone);
                return result;
            }
            if (value.charAt(8) != 'T' || value.length() < 15) {
                return null;
            }
            LocalDateTime dateTime = result.date.atTime(Integer.parseInt(value.substring(9, 11)),
                    Integer.parseInt(value.substring(11, 13)), Integer.parseInt(value.substring(13, 15)));
            result.millis = toMillis(dateTime, value.endsWith("Z") ? ZoneOffset.UTC : zone);
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
