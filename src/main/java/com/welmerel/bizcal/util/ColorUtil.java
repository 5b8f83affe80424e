/*
 * Color helpers for the calendar UI. They cache the Colors table's key-to-value mapping on EMUI
 * devices, build oval or rectangular swatch drawables with a stroke, convert dp to pixels, and
 * keep per-purpose lists of recently used custom colors in settings. The recent-color lists are
 * stored as JSON arrays of color ints written as decimal strings. Their length limit comes from
 * the screen width, and several lists are kept separately for dark and light themes.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.CalendarContract;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.view.TransparencyGradientDrawable;
import com.welmerel.calendar.R;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class ColorUtil {

	@SuppressLint("Range")
	public static void saveColorKeyMappingForHuawei(Context context) {
		if (context == null)
			return;

		if (EventUtil.deviceHasEmuiRom()) {
			Cursor cursor =  null;
			try {
				cursor = context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI,
						new String[]{CalendarContract.Colors.COLOR, CalendarContract.Colors.COLOR_KEY, CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.ACCOUNT_TYPE}, null, null, null);
			} catch (SecurityException e) {
				LogUtil.logException(e);
			}

			if (cursor != null) {
				SharedPreferences sharedPreferences = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Rewinds before the first row so the loop visits every color.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String key = cursor.getString(cursor.getColumnIndex(CalendarContract.Colors.COLOR_KEY));
					int value = cursor.getInt(cursor.getColumnIndex(CalendarContract.Colors.COLOR));
					int type = cursor.getInt(cursor.getColumnIndex(CalendarContract.Colors.COLOR_TYPE));
					String accountType = cursor.getString(cursor.getColumnIndex(CalendarContract.Colors.ACCOUNT_TYPE));

					// Each entry is keyed as colorKey-type-accountType and holds the color int;
					// for example, key "7", type 1 and account type "local" give "7-1-local".
					// apply writes the edits once, after the loop.
					String colorKeyMappingKey = getKeyForColorKeyMapping(key, type, accountType);

					editor.putInt(colorKeyMappingKey, value);
				}
				cursor.close();
				editor.apply();
			}
		}
	}

	public static String getKeyForColorKeyMapping(String value, int type, String accountType) {
		return value + "-" + type + "-" + accountType;
	}

	/**
	 * Uses a TransparencyGradientDrawable rectangle when transparency, or virtual events that are
	 * not excluded, are shown and a context exists. Otherwise the given GradientDrawable is reused
	 * and changed in place, or a new oval is made. A given TransparencyGradientDrawable is never
	 * reused on that second path.
	 */
	public static Drawable getColorDrawable(Resources resources, Drawable drawable, int color, boolean showTransparency, boolean showVirtualEvents, int transparencyLevel, Context context, boolean excludeVirtual) {
		GradientDrawable gradientDrawable;
		if (((showVirtualEvents && !excludeVirtual) || showTransparency) && context != null) {
			gradientDrawable = new TransparencyGradientDrawable(context, transparencyLevel, showTransparency);
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		} else {
			if ((drawable instanceof GradientDrawable) && !(drawable instanceof TransparencyGradientDrawable))
				gradientDrawable = (GradientDrawable) drawable;
			else {
				gradientDrawable = new GradientDrawable();
				gradientDrawable.setShape(GradientDrawable.OVAL);
			}
		}

		int strokeWidth;
		int strokeColor;

		// Color 0 is fully transparent, so it gets a 2 dp grey outline; any other color gets a 1
		// dp stroke of itself scaled by 1.1 on dark dialog themes or by 0.8 otherwise.
		if (color == 0) {
			strokeColor = Color.parseColor("#ff999999");
			strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
		} else {
			strokeColor = ThemeUtil.isDialogDarkThemed(Settings.Themecolor.getTheme(context)) ? ThemeUtil.manipulateColor(color, 1.1f) : ThemeUtil.manipulateColor(color, 0.8f);
			strokeWidth = ColorUtil.dpToPx(resources, 1);
		}
		gradientDrawable.setColor(color);
		gradientDrawable.setStroke(strokeWidth, strokeColor);

		return gradientDrawable;
	}

	/**
	 * Rounds to the nearest pixel; at a density of 2.625, 1 dp is 2.625 px and becomes 3.
	 */
	public static int dpToPx(Resources resources, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
	}

	/**
	 * colorImportance 1 to 6 picks which stored list is updated: event colors, weekday colors, UI
	 * element colors, collection colors, widget colors or colorized days. Lists 2, 3 and 6 are
	 * kept separately for dark and light themes, and any other value reads nothing and writes
	 * nothing.
	 */
	public static void updateLastUsedCustomColors(Context context, int lastUsedColor, int colorImportance) {
		int numberToDisplay = getMaxLastUsedColors(context, colorImportance);

		String lastUsedCustomColorsJson;

		switch (colorImportance) {
			case 1:
				lastUsedCustomColorsJson = SettingsHelper.Eventdefaults.getEventColorsLastUsed(context);
				break;
			case 2:
				if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context))) {
					lastUsedCustomColorsJson = SettingsHelper.Themecolor.getDarkThemesWeekdayColorsLastUsed(context);
				} else {
					lastUsedCustomColorsJson = SettingsHelper.Themecolor.getLightThemesWeekdayColorsLastUsed(context);
				}
				break;
			case 3:
				if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context))) {
					lastUsedCustomColorsJson = SettingsHelper.Themecolor.getDarkThemesUiElementsColorLastUsed(context);
				} else {
					lastUsedCustomColorsJson = SettingsHelper.Themecolor.getLightThemesUiElementsColorLastUsed(context);
				}
				break;
			case 4:
				lastUsedCustomColorsJson = SettingsHelper.UiCalendarColors.getCollectionColorsLastUsed(context);
				break;
			case 5:
				lastUsedCustomColorsJson = SettingsHelper.Widget.getWidgetUiElementColorsLastUsed(context);
				break;
			case 6:
				if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context))) {
					lastUsedCustomColorsJson = SettingsHelper.Month.getDarkThemesColorizeDaysCustomColorsLastUsed(context);
				} else {
					lastUsedCustomColorsJson = SettingsHelper.Month.getLightThemesColorizeDaysCustomColorsLastUsed(context);
				}
				break;
			default:
				lastUsedCustomColorsJson = null;
				break;
		}

		List<String> colorInHex = null;

		if (lastUsedCustomColorsJson != null) {
			Type type = new TypeToken<ArrayList<String>>() {}.getType();
			colorInHex = Util.getGson().fromJson(lastUsedCustomColorsJson, type);

			// A full list drops its last entry only when the color is new, and the new color then
			// goes to the front; a color already present keeps its position. With a limit of 14
			// and 14 stored, adding a new color removes the oldest and still leaves 14.
			if (colorInHex.size() >= numberToDisplay && !colorInHex.contains(String.valueOf(lastUsedColor))) {
				colorInHex.remove(colorInHex.size() - 1);
			}
		} else {
			colorInHex = new ArrayList<>();
		}

		if (!colorInHex.contains(String.valueOf(lastUsedColor))) {
			colorInHex.add(0, String.valueOf(lastUsedColor));
		}

		switch (colorImportance) {
			case 1:
				SettingsHelper.Eventdefaults.setEventColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				break;
			case 2:
				if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context))) {
					SettingsHelper.Themecolor.setDarkThemesWeekdayColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				} else {
					SettingsHelper.Themecolor.setLightThemesWeekdayColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				}
				break;
			case 3:
				if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context))) {
					SettingsHelper.Themecolor.setDarkThemesUiElementsColorLastUsed(context, Util.getGson().toJson(colorInHex));
				} else {
					SettingsHelper.Themecolor.setLightThemesUiElementsColorLastUsed(context, Util.getGson().toJson(colorInHex));
				}
				break;
			case 4:
				SettingsHelper.UiCalendarColors.setCollectionColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				break;
			case 5:
				SettingsHelper.Widget.setWidgetUiElementColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				break;
			case 6:
				if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context))) {
					SettingsHelper.Month.setDarkThemesColorizeDaysCustomColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				} else {
					SettingsHelper.Month.setLightThemesColorizeDaysCustomColorsLastUsed(context, Util.getGson().toJson(colorInHex));
				}
				break;
		}
	}

	/**
	 * The limit depends on how many 48 dp cells fit across the screen, using integer division: 320
	 * dp gives 6, 360 dp gives 7, and 240 to 287 dp give 5. Widths outside 5 to 7 cells, and
	 * importance values not listed for a width, get 14.
	 */
	private static int getMaxLastUsedColors(Context context, int colorImportance) {
		int screenSize = context.getResources().getConfiguration().screenWidthDp / 48; // number of 48 dp elements that fit the screen width
		int maxLastUsedColors;

		switch (screenSize) {
			case 5:
				switch (colorImportance) {
					case 1:
						maxLastUsedColors = 10;
						break;
					case 2:
					case 5:
						maxLastUsedColors = 12;
						break;
					case 3:
					case 4:
						maxLastUsedColors = 11;
						break;
					default:
						maxLastUsedColors = 14;
						break;
				}
				break;
			case 6:
				switch (colorImportance) {
					case 1:
						maxLastUsedColors = 13;
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						maxLastUsedColors = 12;
						break;
					default:
						maxLastUsedColors = 14;
						break;
				}
				break;
			case 7:
				switch (colorImportance) {
					case 2:
					case 5:
						maxLastUsedColors = 17;
						break;
					case 3:
					case 4:
						maxLastUsedColors = 18;
						break;
					default:
						maxLastUsedColors = 14;
						break;
				}
				break;
			default:
				maxLastUsedColors = 14;
				break;

		}
		return maxLastUsedColors;
	}

	/**
	 * Returns true only when lastColor is neither one of the collection colors nor the default
	 * calendar color; it stores nothing itself.
	 */
	public static boolean saveLastUsedCollectionColor(Context context, int[] collectionsColors, int lastColor) {
		if (!arrayContainsColor(collectionsColors, lastColor)) {
			int defaultColor = ContextCompat.getColor(context, R.color.default_calendar_color);
			if (lastColor != defaultColor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null array counts as not containing the color.
	 */
	public static boolean arrayContainsColor(int[] array, int color) {
		if (array != null) {
			for (Integer entry : array) {
				if (entry == color) {
					return true;
				}
			}
		}
		return false;
	}
}
