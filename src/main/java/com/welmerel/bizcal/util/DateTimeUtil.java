/*
 * Static helpers that turn times and user settings into display text and calendars: year and month
 * headers, the first day of the week view, reminder offsets, and the time lines of event, task and
 * list rows. Most methods read settings through the given Context, so results change with the
 * user's choices. getTimeText can change the Task it is given by moving an overdue task to today
 * before formatting it. getListItemTimes expects the all-day display flags in the same 0–3 form
 * that transformAllDayIndicatorInt produces.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public abstract class DateTimeUtil {

    /**
     * Formats the start calendar once when both calendars fall in the same year, otherwise formats
     * each one and joins them as "start / end". The Calendar objects themselves are passed to
     * String.format, so the year_date resource pattern decides which fields are printed.
     */
    public static String formatYearRange(Context context, Calendar start, Calendar end) {
        String result;
        if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) {
            result = String.format(context.getString(R.string.year_date), start);
        } else {
            result = String.format(context.getString(R.string.year_date), start) + " / " + String.format(context.getString(R.string.year_date), end);
        }
        return result;
    }

    public static String formatMonth(Context context, Calendar cal) {
        // These flags give the month alone, with no day or year. Start and end are the same
        // instant, and the calendar's own time zone is used.
        int flags = DateUtils.FORMAT_NO_MONTH_DAY |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_YEAR;
        return SharedDateTimeUtil.formatDateRange(context, cal.getTimeInMillis(), cal.getTimeInMillis(), flags, cal.getTimeZone().getID());
    }

    /**
     * Builds a calendar in the default zone, moves it to midnight of the given day, and delegates
     * using the user's week-view start setting. The caller gets a new Calendar, not one it passed
     * in.
     */
    public static Calendar getWeekViewStartCalendar(Context context, long startCalendarTimeInMillis, boolean forceWeekStartDay, boolean isRangeSelection, int rangeStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startCalendarTimeInMillis);
        SharedDateTimeUtil.setToMidnight(calendar);
        return getWeekViewStartCalendar(context, forceWeekStartDay, isRangeSelection, rangeStart, Settings.Week.getWeekViewStartsAt(context), calendar);
    }

    /**
     * Stores the default {"0","1"} only when no value is saved, so an existing choice is never
     * overwritten. transformAllDayIndicatorInt maps this default to 3. A null context does
     * nothing.
     */
    public static void setAgendaIndicatorsDefValues(Context context) {
        if (context != null){
            Set<String> values = Settings.Agenda.getAgendaAlldayIndicator(context);
            if (values == null){
                Set<String> strings = new HashSet<>();
                strings.add("0");
                strings.add("1");

                Settings.Agenda.setAgendaAlldayIndicator(context, strings);
            }
        }
    }

    public static int getAllDayIndicatorInt(Context context){
        // Returns -1 for a null context as well as for an unset preference.
        return context != null ? transformAllDayIndicatorInt(Settings.Agenda.getAgendaAlldayIndicator(context)) : -1;
    }

    /**
     * ints mean the following:
     * -1 -> not set/null
     * 0 -> neither "0" nor "1" contained
     * 1 -> only "0" contained
     * 2 -> only "1" contained
     * 3 -> both contained
     */
    public static int transformAllDayIndicatorInt(Set<?> indicators){
        if (indicators != null) {
            // Checks are made with String keys only, so elements of any other type never match.
            // For example {"1", 5} gives 2.
            if (indicators.contains("0") && !indicators.contains("1")) {
                return 1;
            } else if (!indicators.contains("0") && indicators.contains("1")) {
                return 2;
            } else if (indicators.contains("0") && indicators.contains("1")) {
                return 3;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Moves the given calendar in place and returns it. The startsAt values handled are 1, 3, 4,
     * 5, 6 and 7; any other value, including 0, which forceWeekStartDay forces, leaves the day
     * unchanged.
     */
    public static Calendar getWeekViewStartCalendar(Context context, boolean forceWeekStartDay, boolean isRangeSelection, int rangeStart, int startsAt, Calendar calendar) {
        if (forceWeekStartDay) {
            startsAt = 0;
        }
        int diff;
        switch(startsAt) {
            case 1:
                // Distance back to the configured week start day, wrapped into 0..6. For example,
                // DAY_OF_WEEK 2 with setting 4 gives -2, then 5, so the calendar goes back 5 days.
                // In range selection the step back is capped at rangeStart.
                diff = calendar.get(Calendar.DAY_OF_WEEK) - Settings.Time.getWeekStartDay(context);
                diff = diff < 0 ? diff + 7 : diff;
                calendar.add(Calendar.DAY_OF_YEAR, -(isRangeSelection && diff > rangeStart ? rangeStart : diff));
                break;
            case 4:
                // Cases 4, 5 and 6 step back 1, 2 or 3 days. In range selection the step is capped
                // at rangeStart.
                calendar.add(Calendar.DAY_OF_YEAR, isRangeSelection ? -Math.min(1, rangeStart) : -1);
                break;
            case 5:
                calendar.add(Calendar.DAY_OF_YEAR, isRangeSelection ? -Math.min(2, rangeStart) : -2);
                break;
            case 6:
                calendar.add(Calendar.DAY_OF_YEAR, isRangeSelection ? -Math.min(3, rangeStart) : -3);
                break;
            case 3:
                // start of the following week
                if (!isRangeSelection){
                    diff = calendar.get(Calendar.DAY_OF_WEEK) - Settings.Time.getWeekStartDay(context);
                    diff = diff < 0 ? diff + 7 : diff;
                    // Moves forward 7 - diff days. When today is already the week start day (diff
                    // 0), this jumps a full week ahead. Range selection keeps the day as is.
                    calendar.add(Calendar.DAY_OF_YEAR, 7 - diff);
                }
                break;
            case 7:
                if (!isRangeSelection){
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                break;
        }
        return calendar;
    }

    /**
     * True while the current moment is at or after fromMillis and before one calendar day after
     * toMillis. For example, from yesterday 00:00 to today 00:00 stays true until tomorrow 00:00.
     * Calendar.add keeps daylight-saving shifts correct.
     */
    public static boolean timeRangeIncludesToday(long fromMillis, long toMillis){
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.setTimeInMillis(toMillis);
        cal.add(Calendar.DATE, 1);
        return fromMillis <= now && cal.getTimeInMillis() > now;
    }

    public static String getTimeAsTextWithoutAMPM(boolean is24Format, Calendar cal){
        // A null calendar means the current time. The 12-hour pattern has no marker, so 15:05
        // becomes "3:05".
        if (cal == null) cal = Calendar.getInstance();

        String timeFormat = is24Format ? "HH:mm" : "h:mm";
        return new SimpleDateFormat(timeFormat, Locale.getDefault()).format(cal.getTime());
    }

    /**
     * @param minutes the time in minutes, can be negative
     */
    public static String formatMinutes(Context context, int minutes, boolean shortVersion){
        // The short form picks a single unit using integer division. 1500 becomes 1 day, 300
        // becomes 5 hours (the extra 0 minutes are dropped), 120 becomes 2 hours, and 90 becomes
        // 90 minutes. Zero counts as a whole hour, so it is shown as 0 hours.
        if (shortVersion){
            if (minutes >= 60*24){
                return context.getString(R.string.day_number_short, minutes / (60 * 24));
            } else if (minutes >= 4*60 || minutes % 60 == 0){
                return context.getString(R.string.hour_number_short, minutes / 60);
            }
            return context.getString(R.string.minute_number_short, minutes);
        } else {
            StringBuilder builder = new StringBuilder();
            boolean minutesAdded = false;

            // The long form strips positive values into days, then hours, then minutes, joined by
            // ", ". For example, 1565 is 1 day (remainder 125), then 2 hours (remainder 5), then 5
            // minutes.
            if (minutes >= 60 * 24) {
                builder.append(context.getResources().getQuantityString(R.plurals.day_number, minutes / (60 * 24), minutes / (60 * 24)));
                minutes = minutes % (60 * 24);
            }
            if (minutes >= 60 ) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(context.getResources().getQuantityString(R.plurals.hour_number, minutes / 60, minutes / 60));
                minutes = minutes % 60;
            }

            boolean negativeDays = false;
            boolean negativeTime = false;
            // Negative values are turned positive to take the day count, and the remainder is
            // turned negative again for the next step. For example, -1500 gives 1 day with
            // remainder -60.
            if (minutes <= -60 * 24){
                negativeDays = true;
                minutes *= -1;
                builder.append(context.getResources().getQuantityString(R.plurals.day_number, minutes / (60 * 24), minutes / (60 * 24)));
                minutes = minutes % (60 * 24);
                minutes *= -1;
            }

            // After days were written, the hour count is added. Without days, a space and
            // SharedDateTimeUtil.getTimeAsText of the positive minute count are added instead;
            // minutesAdded then suppresses the minute part. For example, -1500 continues with 1
            // hour and remainder 0.
            if (minutes <= -60 ){
                minutes *= -1;
                negativeTime = true;
                if (builder.length() > 0) builder.append(", ");
                if (negativeDays){
                    builder.append(context.getResources().getQuantityString(R.plurals.hour_number, minutes / 60, minutes / 60));
                } else {
                    builder.append(" ");
                    builder.append(SharedDateTimeUtil.getTimeAsText(minutes, DateFormat.is24HourFormat(context), null));
                    minutesAdded = true;
                }
                minutes = minutes % 60;
            } else {
                negativeTime = negativeDays;
            }
            // A minute part is written only for a positive remainder, or when nothing has been
            // written yet, so 0 still yields a minute string.
            if ((minutes > 0 || builder.length() == 0) && !minutesAdded) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(context.getResources().getQuantityString(R.plurals.minute_number, minutes, minutes));
            }
            // The after-due-date text is added only when days were negative. For example, -1500
            // ends as "1 day, 1 hour" plus that text.
            if (negativeTime && negativeDays){
                builder.append(" ");
                builder.append(context.getString(R.string.task_negative_reminder_after_due_date));
            }

            return builder.toString();
        }
    }

    public static String formatBirthdayAndAllDayReminderTime(Context context, int minutesBefore){
        // Same as the three-argument form with the plain (non-bold) plural resource.
        return formatBirthdayAndAllDayReminderTime(context, minutesBefore, false);
    }

    /**
     * @param minutesBefore a positive value means the reminder is shown the given number of minutes before the start of the day,
     *                      a negative value means the reminder is shown on that day, the given number of minutes after its start
     * @return {@link R.plurals#birthday_reminder_days_before} or {@link R.plurals#all_day_reminder_short_days_before} or {@link R.string#birthday_reminder_same_day} with the respective time
     */
    public static String formatBirthdayAndAllDayReminderTime(Context context, int minutesBefore, boolean formatInBold){
        int hoursBefore;
        int minutes;
        int daysBefore;

        // For offsets before the day, the remainder within a day is counted back from midnight.
        // For example, 540 gives 1440 - 540 = 900, so 15:00 one day before. An exact multiple such
        // as 1440 keeps 1 day and an hour of 24. Zero gives 0 days.
        if (minutesBefore >= 0){
            minutes = 24*60 - minutesBefore % (24*60);
            daysBefore = minutesBefore / (24*60);
            if (minutes != 24*60){
                daysBefore++;
            }
        } else {
            daysBefore = 0;
            // A negative offset is a time on the day itself. For example, -600 becomes 10:00 on
            // the same day.
            minutes = minutesBefore * -1;
        }
        hoursBefore = minutes / 60;
        minutes = minutes % 60;
        Calendar cal = Calendar.getInstance();
        // Only the time fields matter for the formatter. An hour of 24, left from exact-day
        // offsets, rolls over to 00:00.
        cal.set(0, 0, 0, hoursBefore, minutes);

        Locale locale = Locale.getDefault();
        SimpleDateFormat df = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(DateFormat.is24HourFormat(context), true, false, locale.getLanguage()), locale);

        String time = df.format(cal.getTime());
        if (daysBefore == 0){
            return context.getString(R.string.birthday_reminder_same_day, time);
        } else {
            // formatInBold only chooses between the two plural resources. The same-day text is the
            // same in both cases.
            if(formatInBold){
                return context.getResources().getQuantityString(R.plurals.all_day_reminder_short_days_before, daysBefore, daysBefore, time);
            } else {
                return context.getResources().getQuantityString(R.plurals.birthday_reminder_days_before, daysBefore, daysBefore, time);
            }
        }
    }

    /**
     * Returns the no-due-date text for items whose start is Long.MAX_VALUE. Otherwise it builds
     * start and end text in a zone picked from the item's all-day flag and standardTimeZoneTasks.
     * When styled, it adds spans and an icon-font arrow, and it can add a line saying since when a
     * task is overdue.
     */
    public static CharSequence getTimeText(Context context, BaseItem baseItem, boolean abbrevWeekday, boolean standardTimeZoneTasks, boolean styled, int dayNumberStyle, boolean showYear, boolean showOverdue, int todayJulianDay) {
        // Determine time string.
        if (baseItem.getDtstart() == Long.MAX_VALUE) {
            return context.getString(R.string.no_due_date);
        } else {
            // Overdue handling needs showOverdue, a positive todayJulianDay, and a Task item.
            boolean isOverdueTask = showOverdue && todayJulianDay > 0 && baseItem instanceof Task;
            TimeZone overdueTaskZone = null;
            if (isOverdueTask){
                Task task = (Task) baseItem;
                // The zone for the task's original date: UTC if it was all-day, the default zone
                // for standard-zone tasks, otherwise the item's own zone.
                overdueTaskZone = task.getAllDayBeforeMoveToToday() ? TimeZone.getTimeZone("UTC") : standardTimeZoneTasks ? TimeZone.getDefault() : TimeZone.getTimeZone(baseItem.getTimeZone());
                if (task.getBeginBeforeMoveToToday() == 0){
                    // Moves the task only once; a nonzero stored begin marks it as already moved.
                    // This must run before the times below are read, so they reflect the moved
                    // task.
                    task.moveOverdueToToday();
                }
            }
            boolean rtl = Util.isRightToLeft(context);
            String sep = "";

            TimeZone tz = baseItem.isAllDay() ? TimeZone.getTimeZone("UTC") : standardTimeZoneTasks ? TimeZone.getDefault() : TimeZone.getTimeZone(baseItem.getTimeZone());
            Calendar calendar = Calendar.getInstance(tz);

            // Taken before setTimeInMillis, so this is the current year in tz. It is passed on to
            // formatMonthDay.
            int currentYear = calendar.get(Calendar.YEAR);
            long tmpMillis = baseItem.getMultiDayOriginalBegin();
            calendar.setTimeInMillis(tmpMillis);

            CalligraphyTypefaceSpan iconSpan = new CalligraphyTypefaceSpan(Util.getBC2IconFont(context));
            // The dimension is scaled by the font-size setting read as a percentage. For example,
            // 20 px at 150 gives 30 px.
            AbsoluteSizeSpan iconSize = new AbsoluteSizeSpan((int)(context.getResources().getDimensionPixelSize(R.dimen.detail_event_times_arrow) * Settings.UiFontsize.getFontEventDate(context) / 100f));
            ForegroundColorSpan iconColor = new ForegroundColorSpan(0xffB3B3B3);
            SpannableStringBuilder spannableText = new SpannableStringBuilder();

            if (baseItem.isAllDay() || baseItem.isExchangeAllDay()){
                spannableText.append(SharedDateTimeUtil.formatMonthDay(context, abbrevWeekday, tmpMillis, tz, currentYear, showYear, dayNumberStyle));
                // An exchange all-day item that ends at 00:00 of the following day counts as a
                // single day, so no end date is added.
                boolean isExchangeAllDayEvent = baseItem.isExchangeAllDay() && baseItem.getEndDay() == baseItem.getMultiDayOriginalStartDay() + 1 && baseItem.getEndMinute() == 0;

                if (baseItem.getMultiDayOriginalStartDay() != baseItem.getEndDay() && !isExchangeAllDayEvent) {
                    // Multi-day event, show end date.
                    if (styled && !rtl) {
                        spannableText.append("  ").append(Util.fromHtml("&#xE902;"));
                        spannableText.setSpan(iconSpan, spannableText.length() - 1, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.setSpan(iconSize, spannableText.length() - 1, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.setSpan(iconColor, spannableText.length() - 1, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.append("  ");
                    } else {
                        spannableText.append("  -  ");
                    }

                    // Uses the end minus 1 ms so an end at midnight shows the last day it covers.
                    // For example, days 10 to 12 at 00:00 show day 11. The calendar is also left
                    // here for the zone label below.
                    calendar.setTimeInMillis(baseItem.getEnd() - 1);
                    spannableText.append(SharedDateTimeUtil.formatMonthDay(context, abbrevWeekday, baseItem.getEnd() - 1, tz, currentYear, true));
                }
            } else {
                Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                // A right-to-left mark is put before the time so it keeps its direction in
                // right-to-left layouts.
                if (rtl) spannableText.append("\u200f");
                spannableText.append(SharedDateTimeUtil.formatTime(context, baseItem.getMultiDayOriginalBegin(), tz));
                if (styled) {
                    spannableText.setSpan(new CalligraphyTypefaceSpan(typeface), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableText.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimensionPixelSize(R.dimen.detail_event_times_time) * Settings.UiFontsize.getFontEventDate(context) / 100f)), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // The start date follows the start time only when the item ends on another day.
                if (baseItem.getMultiDayOriginalStartDay() != baseItem.getEndDay()) {
                    spannableText.append(" ");
                    spannableText.append(SharedDateTimeUtil.formatMonthDay(context, abbrevWeekday, tmpMillis, tz, currentYear, true));
                }
                if (baseItem.getEnd() != baseItem.getMultiDayOriginalBegin()) {

                    // Don't show the end date/time if the event start and end is the same
                    if (styled && !rtl) {
                        spannableText.append("  ").append(Util.fromHtml("&#xE902;"));
                        spannableText.setSpan(iconSpan, spannableText.length() - 1, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.setSpan(iconSize, spannableText.length() - 1, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.setSpan(iconColor, spannableText.length() - 1, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.append("  ");
                    } else {
                        spannableText.append("  -  ");
                    }

                    // The index is taken before the right-to-left mark, so the end-time spans also
                    // cover the mark.
                    int timeStartIndex = spannableText.length();
                    if (rtl) spannableText.append("\u200f");
                    spannableText.append(SharedDateTimeUtil.formatTime(context, baseItem.getEnd(), tz));
                    if (styled) {
                        spannableText.setSpan(new CalligraphyTypefaceSpan(typeface), timeStartIndex, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableText.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimensionPixelSize(R.dimen.detail_event_times_time) * Settings.UiFontsize.getFontEventDate(context) / 100f)), timeStartIndex, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                // The end date is always added for timed items. The calendar set here decides
                // daylight time for the zone label.
                sep = " ";
                calendar.setTimeInMillis(baseItem.getEnd());
                spannableText.append(sep);
                spannableText.append(SharedDateTimeUtil.formatMonthDay(context, abbrevWeekday, baseItem.getEnd(), tz, currentYear, true));
            }

            // The zone label is skipped for standard-zone tasks and for items flagged isAllDay.
            // Exchange all-day items still get one.
            if (!standardTimeZoneTasks && !baseItem.isAllDay()){
                spannableText.append(" (");
                spannableText.append(tz.getDisplayName(tz.inDaylightTime(calendar.getTime()), TimeZone.SHORT));
                spannableText.append(")");
            }

            if (isOverdueTask){
                Task task = (Task) baseItem;
                boolean showTimes = !task.getAllDayBeforeMoveToToday();
                long beginBeforeMoveToToday = task.getBeginBeforeMoveToToday();
                if (beginBeforeMoveToToday > 0){
                    calendar.setTimeInMillis(beginBeforeMoveToToday);
                    // The day check uses the calendar in tz, not overdueTaskZone.
                    int onlyDateJulianDay = SharedDateTimeUtil.getJulianDay(calendar);
                    if (onlyDateJulianDay < todayJulianDay){
                        SpannableStringBuilder sb = new SpannableStringBuilder();
                        if (showTimes){
                            // The clock time is shown only if the task was not all-day before the
                            // move.
                            sb.append(SharedDateTimeUtil.formatTime(context, beginBeforeMoveToToday, overdueTaskZone)).append(" ");
                        }
                        sb.append(SharedDateTimeUtil.formatMonthDay(context, abbrevWeekday, beginBeforeMoveToToday, overdueTaskZone, currentYear, true));
                        spannableText.append('\n');
                        String overdueSince = String.format(context.getString(R.string.overdue_since), sb);
                        spannableText.append(overdueSince);

                        if (styled) {
                            String overdue = context.getString(R.string.overdue).toLowerCase();
                            overdueSince = overdueSince.toLowerCase();
                            int overdueIndex = overdueSince.indexOf(overdue);
                            if (overdueIndex >= 0){
                                Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                                // overdueSince is the last text appended, so its start in the
                                // builder is the length minus its own length. The match offset is
                                // added to that. Matching is done on lowercased copies, so case
                                // does not matter.
                                overdueIndex = spannableText.length() - overdueSince.length() + overdueIndex;
                                int overdueEndIndex = overdueIndex + overdue.length();
                                spannableText.setSpan(new CalligraphyTypefaceSpan(typeface), overdueIndex, overdueEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                spannableText.setSpan(new AbsoluteSizeSpan((int)(context.getResources().getDimensionPixelSize(R.dimen.detail_event_times_time) * Settings.UiFontsize.getFontEventDate(context) / 100f)), overdueIndex, overdueEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
            return spannableText;
        }
    }

    /**
     * @param month the month, starting with 1 for January
     */
    public static int getNumberOfDaysInMonth(int month, int year){
        // Leap years follow the Gregorian rule: 1900 gives 28 and 2000 gives 29.
        if (month == 2) {
            return ((year % 4 == 0) && !(year % 100 == 0 && year % 400 != 0))
                    ? 29 : 28;
        }
        // from January to July and from August on, the months alternate between 31 and 30 days
        return (month - 1) % 7 % 2 != 0 ? 30 : 31;
    }

    /**
     * Fills a 4-slot array with hour, minute, am/pm marker and date text, in that order.
     * writeAllDay works as bits: 1 or 3 shows a "24" hour label, and 2 or 3 shows the all-day
     * text.
     */
    public static void getListItemTimes(String[] returnArray, BaseItem item, Context context, boolean use24Format, boolean showEndDate, int monthDayStyle, int todayJulianDay, boolean abbrevMonth, int writeAllDay) {
        if (returnArray == null || returnArray.length != 4) {
            throw new IllegalArgumentException("Array has to have a length of 4");
        }
        boolean rtl = Util.isRightToLeft(context);
        String hour = "";
        String min = "";
        String apm = "";
        CharSequence dateString = "";
        long day = item.getStartDay();

        // A task whose isStatus() is false, and that starts before today or was moved to today,
        // gets only the overdue label, with empty time fields.
        if (item instanceof Task && !((Task) item).isStatus() && (day < todayJulianDay || ((Task) item).isMovedToToday())) {
            hour = "";
            apm = "";
            min = "";
            dateString = context.getString(R.string.overdue);
        } else if (item.isAllDay() || item.isExchangeAllDay()) {
            if (writeAllDay == 1 || writeAllDay == 3) {
                hour = rtl ? Util.getLanguageSpecificDigit(24) : context.getString(R.string.twentyfour);
                min = context.getString(R.string.hour_short);
            } else {
                // Single spaces keep the time slots non-empty when no 24-hour label is wanted.
                hour = " ";
                min = " ";
            }

            TimeZone tz = TimeZone.getTimeZone(item.isAllDay() ? "UTC" : item.getTimeZone());

            //we have to check here too if the all day event ends on midnight, if not, we can show the date range
            boolean isExchangeAllDayEvent = item.isExchangeAllDay() && item.getEndDay() == item.getMultiDayOriginalStartDay() + 1 && item.getEndMinute() == 0;
            // A date range, with the end taken as 1 ms before the end, is shown only for Events
            // spanning days when showEndDate is on. Otherwise the slot gets the all-day text or
            // nothing, depending on writeAllDay.
            dateString = !showEndDate || !(item instanceof Event)
                    || item.getEndDay() == item.getMultiDayOriginalStartDay()
                    || isExchangeAllDayEvent ? writeAllDay == 2 || writeAllDay == 3 ? context.getString(R.string.all_day) : "" :
                    context.getString(R.string.range,
                            SharedDateTimeUtil.formatMonthDay(context, item.getMultiDayOriginalBegin(), tz, monthDayStyle, abbrevMonth),
                            SharedDateTimeUtil.formatMonthDay(context, item.getEnd() - 1, tz, monthDayStyle, abbrevMonth));

        } else {
            if (item.isMultiDayDuplicate()){
                // A duplicate piece of a multi-day item shows the hour at which it ends. For
                // example, end minute 870 gives "14" plus the hour abbreviation.
                int hours = item.getEndMinute() / 60;
                hour = rtl ? Util.getLanguageSpecificDigit(hours) : Integer.toString(hours);

                min = context.getString(R.string.hour_short);
                // Repeated below: the item's own zone is used when it has fake times, otherwise
                // the default zone.
                dateString = SharedDateTimeUtil.formatMonthDay(context, item.getMultiDayOriginalBegin(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault(), monthDayStyle, abbrevMonth);
                if (showEndDate && item instanceof Event) {
                    dateString = context.getString(R.string.range, dateString, SharedDateTimeUtil.formatTime(context, item.getEnd(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault()));
                }

                if (item.getEndDay() != day) {
                    hour = " ";
                    min = " ";
                    if (writeAllDay == 1 || writeAllDay == 3) {
                        hour = rtl ? Util.getLanguageSpecificDigit(24) : context.getString(R.string.twentyfour);
                        min = context.getString(R.string.hour_short);
                    }
                    apm = "";
                    dateString = SharedDateTimeUtil.formatMonthDay(context, item.getMultiDayOriginalBegin(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault(), monthDayStyle, abbrevMonth);
                    if (showEndDate && item instanceof Event) {
                        // An end at 00:00 of the next day is shown as a time. Any other end on a
                        // later day is shown as a date.
                        if (item.getEndDay() != day + 1 || item.getEndMinute() != 0) {
                            dateString = context.getString(R.string.range, dateString, SharedDateTimeUtil.formatMonthDay(context, item.getEnd(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault(), monthDayStyle, abbrevMonth));
                        } else {
                            dateString = context.getString(R.string.range, dateString, SharedDateTimeUtil.formatTime(context, item.getEnd(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault()));
                        }

                    }
                }
            } else {
                int hours = item.getStartMinute() / 60;
                if (!use24Format) {
                    // 12-hour conversion: hour 0 becomes 12 am, 12 becomes 12 pm, and 13 becomes 1
                    // pm.
                    apm = context.getString(hours >= 12 ? R.string.pm : R.string.am);
                    hours = hours % 12;
                    hours = hours != 0 ? hours : 12;
                }

                hour = rtl ? Util.getLanguageSpecificDigit(hours) : Integer.toString(hours);
                // Zero-padded, so minute 5 becomes "05".
                min = String.format(Locale.getDefault(), "%02d", item.getStartMinute() % 60);
                dateString = SharedDateTimeUtil.formatTime(context, item.getBegin(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault());
                if (showEndDate && item instanceof Event) {
                    // The end is shown as a time when it falls on the same day, or on the next day
                    // before the start minute (for example 22:00 to 01:00). Otherwise it is shown
                    // as a date.
                    dateString = context.getString(R.string.range,
                            dateString,
                            item.getEndDay() == day || (item.getEndDay() == day + 1 && item.getEndMinute() < item.getStartMinute()) ?
                                    SharedDateTimeUtil.formatTime(context, item.getEnd(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault()) :
                                    SharedDateTimeUtil.formatMonthDay(context, item.getEnd(), item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault(), monthDayStyle, abbrevMonth));
                }
            }
        }
        returnArray[0] = hour;
        returnArray[1] = min;
        returnArray[2] = apm;
        returnArray[3] = dateString.toString();
    }

    /**
     * Week rules come from the German or US locale for settings 1 and 2. Any other value, or a
     * null context, uses the default locale.
     */
    public static Calendar getWeekNumberCalendar(Context context) {
        if (context != null) {
            int weeknumberFormat = Settings.Time.getWeeknumberFormat(context);
            switch (weeknumberFormat) {
                case 1:
                    return Calendar.getInstance(Locale.GERMAN);
                case 2:
                    return Calendar.getInstance(Locale.US);
            }
        }

        return Calendar.getInstance();
    }
}
