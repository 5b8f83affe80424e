package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the week widget. All work is done by WidgetProvider; this class only names itself so
 * that widget ids and zombie cleanup are looked up for the week widgets.
 */
public class WidgetProviderWeek extends WidgetProvider {

    public WidgetProviderWeek() {
        mWidgetProviderClass = WidgetProviderWeek.class;
    }
}
