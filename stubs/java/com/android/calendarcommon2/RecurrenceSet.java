/*
 * Stand-in for com.android.calendarcommon2.RecurrenceSet (Android's calendar common library,
 * not served by any registry): the RRULE, RDATE, EXRULE and EXDATE of one event, as the
 * project's callers build it and RecurrenceProcessor expands it.
 */
package com.android.calendarcommon2;

/**
 * Rules may hold several RRULEs (or EXRULEs) separated by new lines. RDATE and EXDATE are kept as
 * written ("20240101T100000Z,20240108", optionally prefixed by a time zone id and ';') and are read
 * against the start's time zone when expanded.
 */
public class RecurrenceSet {

    final EventRecurrence[] mRrules;
    final String mRdate;
    final EventRecurrence[] mExrules;
    final String mExdate;

    /**
     * Any argument may be null or empty. A rule that cannot be parsed throws
     * IllegalArgumentException.
     */
    public RecurrenceSet(String rrule, String rdate, String exrule, String exdate) {
        mRrules = parseRules(rrule);
        mRdate = rdate == null || rdate.trim().length() == 0 ? null : rdate.trim();
        mExrules = parseRules(exrule);
        mExdate = exdate == null || exdate.trim().length() == 0 ? null : exdate.trim();
    }

    private static EventRecurrence[] parseRules(String rules) {
        if (rules == null || rules.trim().length() == 0) {
            return new EventRecurrence[0];
        }
        String[] lines = rules.trim().split("\\s*\n\\s*");
        EventRecurrence[] result = new EventRecurrence[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new EventRecurrence();
            result[i].parse(lines[i]);
        }
        return result;
    }
}
