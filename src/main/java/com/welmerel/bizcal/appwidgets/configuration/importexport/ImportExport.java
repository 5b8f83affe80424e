/*
 * Static helpers for widget settings files. One checks whether a file name follows the default
 * pattern of the prefix, a widget type name and an underscore. The other deletes a file by path
 * and reports success as a boolean.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.content.Context;
import android.text.TextUtils;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.calendar.R;

import java.io.File;

public class ImportExport {

    /**
     * Strips the prefix, then strips whichever of the three widget type names the rest starts
     * with. A name that starts with none of them returns false, as do a null context and empty
     * input.
     */
    static boolean isStringFormattedByDefault(Context context, String str) {
        if (context != null && !TextUtils.isEmpty(str)) {
            if (str.startsWith("widget-prefs_")) {
                String name = str.replace("widget-prefs_", "");
                if (name.startsWith(WidgetType.MONTH.toString())) {
                    name = name.replace(WidgetType.MONTH.toString(), "");
                } else if (name.startsWith(WidgetType.WEEK.toString())) {
                    name = name.replace(WidgetType.WEEK.toString(), "");
                } else if (name.startsWith(WidgetType.AGENDA.toString())) {
                    name = name.replace(WidgetType.AGENDA.toString(), "");
                } else {
                    return false;
                }

                if (name.startsWith("_")) {
                    name = name.replace("_", "");
                    String[] names = context.getResources().getStringArray(R.array.appwidget_theme_names);
                    for (String name2 : names) {
                        if (name.startsWith(name2)) {
                            return true;
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only when context and path are non-null, the file exists and File.delete()
     * succeeds; in every other case it returns false.
     */
    static boolean deleteWidgetSettings(Context context, String path) {
        if (context != null && path != null) {
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        }

        return false;
    }


}
