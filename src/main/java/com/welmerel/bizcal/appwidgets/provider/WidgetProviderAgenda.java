package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the agenda widget. All work is done by WidgetProvider; this class only names itself
 * so that widget ids and zombie cleanup are looked up for the agenda widgets.
 */
public class WidgetProviderAgenda extends WidgetProvider {

    public WidgetProviderAgenda() {
        mWidgetProviderClass = WidgetProviderAgenda.class;
    }
}
