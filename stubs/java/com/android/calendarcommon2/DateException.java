/*
 * Stand-in for com.android.calendarcommon2.DateException (Android's calendar common library,
 * not served by any registry): the checked exception RecurrenceProcessor.expand throws.
 */
package com.android.calendarcommon2;

/**
 * Thrown when a recurrence cannot be expanded, e.g. an open-ended rule with no range end.
 */
public class DateException extends Exception {

    public DateException(String message) {
        super(message);
    }
}
