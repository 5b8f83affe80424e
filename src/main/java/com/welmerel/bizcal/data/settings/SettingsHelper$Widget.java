package com.welmerel.bizcal.data.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.util.Util;

import java.util.Calendar;
import java.util.Map;

/**
 * Per-widget entries are keyed by a prefix followed by the decimal widget id. For example,
 * "appwidget_preferences_by_id_" with 7 gives "appwidget_preferences_by_id_7".
 */
public class SettingsHelper$Widget {
    public static final String DEF_WIDGET = null;
    public static final String DEF_WIDGET_UI_ELEMENT_COLORS = null;

    public static WidgetProperties getWidgetPreferences(Context context, int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String property = prefs.getString("appwidget_preferences_by_id_" + String.valueOf(appWidgetId), DEF_WIDGET);
        // Gson returns null for a null string, so an id with nothing stored yields null.
        return Util.getGson().fromJson(property, WidgetProperties.class);
    }

    public static void setWidgetPreferences(Context context, int appWidgetId, WidgetProperties widgetSettings) {
        // Stored as JSON and read back through the same Util.getGson().
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("appwidget_preferences_by_id_" + String.valueOf(appWidgetId), Util.getGson().toJson(widgetSettings)).apply();
    }

    @SuppressLint("ApplySharedPref")
    public static void removeWidgetPreferences(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("appwidget_preferences_by_id_" + String.valueOf(appWidgetId));
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void setWidgetFullListRefresh(Context context, int appWidgetId, boolean fullRefresh) {
        // Written with commit(), so the flag is persisted before the caller continues.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getKey("appwidget_full_listview_refresh_by_id_", appWidgetId), fullRefresh).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static boolean getWidgetFullListRefreshAndSetBackToDefault(Context context, int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getKey("appwidget_full_listview_refresh_by_id_", appWidgetId);
        boolean refresh = prefs.getBoolean(key, false);
        prefs.edit().remove(key).commit();
        return refresh;
    }

    @SuppressLint("ApplySharedPref")
    public static void removeWidgetFullListRefresh(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(getKey("appwidget_full_listview_refresh_by_id_", appWidgetId));
        editor.commit();
    }

    /**
     * Must yield the same string as the keys built with String.valueOf(appWidgetId) elsewhere in
     * this class.
     */
    private static String getKey(String baseKey, int appWidgetId) {
        return baseKey + appWidgetId;
    }

    @SuppressLint("ApplySharedPref")
    public static void setWidgetShowLoadingVersion(Context context, int appWidgetId, boolean showLoadingVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getKey("appwidget_show_loading_version_by_id_", appWidgetId), showLoadingVersion).commit();
    }

    @SuppressLint("ApplySharedPref")
    public static boolean getWidgetShowLoadingVersionAndSetBackToDefault(Context context, int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getKey("appwidget_show_loading_version_by_id_", appWidgetId);
        boolean showLoadingVersion = prefs.getBoolean(key, false);
        prefs.edit().remove(key).commit();
        return showLoadingVersion;
    }

    @SuppressLint("ApplySharedPref")
    public static void removeWidgetShowLoadingVersion(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(getKey("appwidget_show_loading_version_by_id_", appWidgetId));
        editor.commit();
    }

    /**
     * Stored as "writeTimeMs::calendarTimeMs". For example, "5000::9000" gives {5000, 9000}. A
     * missing value, or one that does not split into two parts, gives {0, -666999666}.
     */
    public static long[] getWidgetCalendarTime(Context context, int appWidgetId) {
        String result = PreferenceManager.getDefaultSharedPreferences(context).getString("appwidget_calendartime_by_id_" + String.valueOf(appWidgetId), null);
        long[] ret = new long[2];
        if (result != null) {
            String[] result2 = result.split("::");
            if (result2.length == 2) {
                // A part that is not a number throws NumberFormatException.
                ret[0] = Long.parseLong(result2[0]);
                ret[1] = Long.parseLong(result2[1]);
            } else {
                ret[0] = 0;
                ret[1] = -666999666;
            }
        } else {
            ret[0] = 0;
            ret[1] = -666999666;
        }

        return ret;
    }

    public static void setWidgetCalendarTime(Context context, int appWidgetId, long calendarTimeMs) {
        // The first part is the wall-clock time of this write.
        String timestamps = Calendar.getInstance().getTimeInMillis() + "::" + calendarTimeMs;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("appwidget_calendartime_by_id_" + String.valueOf(appWidgetId), timestamps).apply();
    }

    @SuppressLint("ApplySharedPref")
    public static void removeWidgetCalendarTime(Context context, int appWidgetId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("appwidget_calendartime_by_id_" + String.valueOf(appWidgetId)).commit();
    }

    public static void removeDeadWidgetPreferences(Context context, int[] appWidgetIds, WidgetType widgetType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> preferences = prefs.getAll();

        // Keys come from getAll(), and only appwidget_preferences_by_id_ entries are examined.
        for (String markerKey : preferences.keySet()) {
            if (markerKey.startsWith("appwidget_preferences_by_id_")) {
                // Everything after the prefix must parse as an int, or NumberFormatException is
                // thrown.
                int widgetId = Integer.parseInt(markerKey.replace("appwidget_preferences_by_id_", ""));
                WidgetProperties widgetPreferences = getWidgetPreferences(context, widgetId);
                // Widgets of another type are skipped, because appWidgetIds lists only the live
                // ids of widgetType.
                if (widgetPreferences.getWidgetType() != widgetType) {
                    continue;
                }

                boolean exists = false;
                for (int newIds : appWidgetIds) {
                    if (newIds == widgetId) {
                        exists = true;
                        break;
                    }
                }

                if (exists) continue;

                // Only the properties entry is dropped; the other per-widget keys are left in
                // place.
                prefs.edit().remove(markerKey).apply();
            }
        }
    }


    public static String getWidgetUiElementColorsLastUsed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("widget_ui_element_colors_last_used", DEF_WIDGET_UI_ELEMENT_COLORS);
    }

    public static void setWidgetUiElementColorsLastUsed(Context context, String colors) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("widget_ui_element_colors_last_used", colors).apply();
    }
}
