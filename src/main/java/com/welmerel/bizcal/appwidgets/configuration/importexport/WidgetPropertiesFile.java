/*
 * Immutable record of one loaded settings file: its parsed properties, display title, absolute
 * path, last modified time and color. Instances are ordered by modification time.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.welmerel.bizcal.appwidgets.WidgetProperties;

public class WidgetPropertiesFile implements Comparable<WidgetPropertiesFile> {
    private final String title;
    private final int color;
    private final long lastMod;
    private final WidgetProperties widgetProperties;
    private final String path;

    public WidgetPropertiesFile(WidgetProperties widgetProperties, String title, String path, long lastMod, int color) {
        this.widgetProperties = widgetProperties;
        this.title = title;
        this.path = path;
        this.lastMod = lastMod;
        this.color = color;
    }

    public WidgetProperties getWidgetProperties() {
        return widgetProperties;
    }

    public String getTitle() {
        return title;
    }

    public long getLastMod() {
        return lastMod;
    }

    /**
     * Gives the date only; the adapter adds the time of day itself.
     */
    public String getLastModifiedAsString(Context context) {
        String lastModifiedString;
        lastModifiedString = DateUtils.formatDateTime(context, lastMod, DateUtils.FORMAT_SHOW_DATE);

        return lastModifiedString;
    }

    public int getColor() {
        return color;
    }

    public String getPath() {
        return path;
    }

    /**
     * Orders ascending by lastMod, and equal times give 0. The adapter inserts before the first
     * item that compares lower than the new one, which puts newer files first.
     */
    @Override
    public int compareTo(@NonNull WidgetPropertiesFile o) {
        return Long.compare(lastMod, o.getLastMod());
    }
}
