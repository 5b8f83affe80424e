// Stand-in for com.android.calendar.EventRecurrenceFormatter of the AOSP calendar app (not served by
// any registry): turns a recurrence rule into a readable English sentence, e.g. "Weekly on Monday,
// Wednesday; 5 times" or "Monthly on the second Tuesday; until Mar 31, 2025".
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.android.calendarcommon2.EventRecurrence;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class EventRecurrenceFormatter {
    private static final String[] ORDINALS = {"first", "second", "third", "fourth", "fifth"};

    /**
     * @param displayWhen whether the days the rule falls on are named ("on Monday, Wednesday")
     * @param timeZone    the event's zone, in which a UTC end date is shown
     */
    public static String getRepeatString(Context context, Resources r, EventRecurrence recurrence,
                                         boolean displayWhen, String timeZone) {
        @SuppressWarnings("deprecation")
        Locale locale = r.getConfiguration().locale;
        String[] dayNames = DateFormatSymbols.getInstance(locale).getWeekdays();
        int interval = recurrence.interval > 1 ? recurrence.interval : 1;

        StringBuilder s = new StringBuilder();
        switch (recurrence.freq) {
            case EventRecurrence.SECONDLY:
                s.append(every(interval, "Every second", "seconds"));
                break;
            case EventRecurrence.MINUTELY:
                s.append(every(interval, "Every minute", "minutes"));
                break;
            case EventRecurrence.HOURLY:
                s.append(every(interval, "Hourly", "hours"));
                break;
            case EventRecurrence.DAILY:
                s.append(every(interval, "Daily", "days"));
                break;
            case EventRecurrence.WEEKLY:
                if (interval == 1 && isMondayToFriday(recurrence)) {
                    s.append("Every weekday (Mon\u2013Fri)");
                    break;
                }
                s.append(every(interval, "Weekly", "weeks"));
                if (displayWhen) {
                    StringBuilder days = new StringBuilder();
                    for (int i = 0; i < recurrence.bydayCount; i++) {
                        if (i > 0) {
                            days.append(", ");
                        }
                        days.append(dayNames[EventRecurrence.day2TimeDay(recurrence.byday[i]) + 1]);
                    }
                    // Without BYDAY the rule falls on the start's weekday.
                    if (recurrence.bydayCount == 0 && recurrence.startDate != null) {
                        days.append(dayNames[normalized(recurrence.startDate).weekDay + 1]);
                    }
                    if (days.length() > 0) {
                        s.append(" on ").append(days);
                    }
                }
                break;
            case EventRecurrence.MONTHLY:
                s.append(every(interval, "Monthly", "months"));
                if (displayWhen) {
                    appendMonthlyWhen(s, recurrence, dayNames);
                }
                break;
            case EventRecurrence.YEARLY:
                s.append(every(interval, "Yearly", "years"));
                break;
            default:
                return null;
        }

        if (recurrence.count > 0) {
            s.append("; ");
            s.append(recurrence.count == 1 ? "once" : recurrence.count + " times");
        } else if (recurrence.until != null) {
            s.append("; until ").append(formatUntil(context, recurrence.until, timeZone));
        }
        return s.toString();
    }

    private static String every(int interval, String once, String units) {
        return interval == 1 ? once : "Every " + interval + " " + units;
    }

    private static boolean isMondayToFriday(EventRecurrence recurrence) {
        if (recurrence.bydayCount != 5) {
            return false;
        }
        int days = 0;
        for (int i = 0; i < recurrence.bydayCount; i++) {
            if (recurrence.bydayNum[i] != 0) {
                return false;
            }
            days |= recurrence.byday[i];
        }
        return days == (EventRecurrence.MO | EventRecurrence.TU | EventRecurrence.WE
                | EventRecurrence.TH | EventRecurrence.FR);
    }

    /**
     * " on the second Tuesday", " on the last Friday", " on every Monday", or " on day 15" for a
     * rule that repeats on the start's day of the month.
     */
    private static void appendMonthlyWhen(StringBuilder s, EventRecurrence recurrence, String[] dayNames) {
        if (recurrence.bydayCount == 1 && recurrence.startDate != null) {
            // A rule with one weekday follows the start: its weekday and its place in the month,
            // counted from the end for a negative position.
            Time start = normalized(recurrence.startDate);
            int num = recurrence.bydayNum[0];
            if (num > 0) {
                num = (start.monthDay - 1) / 7 + 1;
            } else if (num < 0) {
                num = -((start.getActualMaximum(Time.MONTH_DAY) - start.monthDay) / 7 + 1);
            }
            s.append(" on ").append(dayPosition(num, dayNames[start.weekDay + 1]));
        } else if (recurrence.bydayCount > 0) {
            s.append(" on ");
            for (int i = 0; i < recurrence.bydayCount; i++) {
                if (i > 0) {
                    s.append(", ");
                }
                String day = dayNames[EventRecurrence.day2TimeDay(recurrence.byday[i]) + 1];
                s.append(dayPosition(recurrence.bydayNum[i], day));
            }
        } else if (recurrence.startDate != null) {
            s.append(" on day ").append(normalized(recurrence.startDate).monthDay);
        }
    }

    private static String dayPosition(int num, String day) {
        if (num == 0) {
            return "every " + day;
        } else if (num > 0) {
            return "the " + (num <= ORDINALS.length ? ORDINALS[num - 1] : num + "th") + " " + day;
        } else if (num == -1) {
            return "the last " + day;
        } else if (num == -2) {
            return "the second-to-last " + day;
        }
        return "the " + (-num) + "th-to-last " + day;
    }

    private static Time normalized(Time time) {
        Time copy = new Time(time);
        copy.normalize(true);
        return copy;
    }

    /**
     * The end date as the user's medium date format. A UTC end ("...Z") is shown on its date in
     * the event's zone; a date or a floating time is shown as written.
     */
    private static String formatUntil(Context context, String until, String timeZone) {
        Time time = new Time();
        boolean utc = time.parse(until);
        if (utc && timeZone != null) {
            time.switchTimezone(timeZone);
        }
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(time.year, time.month, time.monthDay);
        return DateFormat.getMediumDateFormat(context).format(date.getTime());
    }
}
