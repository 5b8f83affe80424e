// Stand-in for com.codetroopers.betterpickers.datepicker.DateView of the betterpickers library (the
// served 3.x needs the old support library): only its static digit formatting, which the app uses.
package com.codetroopers.betterpickers.datepicker;

import java.util.Locale;

public class DateView {

    /**
     * Writes the number with the digits of the default locale (e.g. Arabic-Indic digits for
     * Arabic), without grouping.
     */
    public static String getLanguageSpecificDigit(int digit) {
        return String.format(Locale.getDefault(), "%d", digit);
    }
}
