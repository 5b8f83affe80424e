/*
 * Central helper for the app's two colour themes: id 2 is the light theme and id 3 the full dark
 * theme, and every other id falls into a default branch. Per-element colours are read from and
 * written to Settings.Themecolor under a separate key for each theme, while the plain
 * getDefault…Color methods hold fixed factory values. For "follow system theme", followSystemTheme
 * picks the counterpart theme stored in SettingsHelper (written by activateFollowSystemTheme), and
 * followSystemThemeTransferColors then carries customised colours over to the new theme. The
 * carry-over only touches colours the user changed in the old theme and left at their default in
 * the new one.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.settings.ThemeColorPreferences;
import com.welmerel.calendar.R;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds only static members and is declared abstract so no instance of it is created directly.
 */
public abstract class ThemeUtil {
	/**
	 * 24-entry palette consulted by getTransformedColor for bars, FAB and drawer colours. Because
	 * it is both the lookup list and the result list, a colour found here is carried over
	 * unchanged, while any other colour is darkened or lightened instead.
	 */
	public static final int[] ADDITIONAL_ELEMENTS_COLORS = { // used for follow system theme mapping
		0xFF00AF68,
		0xFF00E095,
		0xFF457DEA,
		0xFF44DB48,
		0xFF70E7C2,

		0xFFA290FF,
		0xFF97C5E9,
		0xFF8AE4E9,
		0xFFB268E3,
		0xFFB66E59,

		0xFFA0E46A,
		0xFFC68BFF,
		0xFFC2C2C2,
		0xFFCDBCBE,
		0xFFD4A2AA,

		0xFFE157E6,
		0xFFE0605C,
		0xFFFF83AE,
		0xFFFF0000,
		0xFFFF3A13,

		0xFFFFD459,
		0xFFFBED7C,
		0xFFFF6700,
		0xFFFFAB2C
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean isDarkTheme(final int theme) {
		// Only id 2 counts as light; id 3 and every unknown id count as dark.
		switch (theme) {
			case 2:
				return false;

			case 3:
				return true;

			default:
				return true;

		}
	}

	/**
	 * Returns true for every id, so no theme is excluded from following the system setting.
	 */
	public static boolean themeSupportsFollowSystemTheme(final int theme) {
		return true;
	}

	/**
	 * Id 1 is treated as light for dialogs even though isDarkTheme reports it as dark; every other
	 * id follows isDarkTheme.
	 */
	public static boolean isDialogDarkThemed(int theme) {
		if (theme == 1) return false;

		return isDarkTheme(theme);
	}

	public static int getSelectedThemeStyle(final int theme) {
		// Only id 3 gets the full dark style; id 2 and every other id get the white style.
		switch (theme) {
			case 2:
				return R.style.Theme_BizCal_White;

			case 3:
				return R.style.Theme_BizCal_FullDark;

			default:
				return R.style.Theme_BizCal_White;

		}
	}

	public static int getBetterPickersStyleThemeId(final int theme) {
		// Id 3 maps to the dark picker style; all other ids, 2 included, share the custom style.
		switch (theme) {
			case 3:
				return R.style.BetterPickersDialogFragment_Dark;

			case 2:
			default:
				return R.style.BetterPickersDialogFragment_Custom;

		}
	}

	public static boolean computeTextColorOnColoredBgIsWhite(int bgColor) {
		// Only the RGB channels are compared, so a white text colour with any alpha still counts
		// as white.
		int color = SharedColorUtil.getTextColorForBackground(bgColor);

		return Color.red(color) == 255 && Color.green(color) == 255 && Color.blue(color) == 255;

	}

	public static int getDarkerLighterColor(final int color, final boolean darker) {
		// Scales only the HSV value channel, keeping hue and saturation: a value of 0.6 becomes
		// 0.48 when darker and 0.8 when lighter. Color.HSVToColor(float[]) always returns an
		// opaque colour, so any alpha in the input is dropped.
		final float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);

		if (darker) {
			hsv[2] *= 0.8f;

		} else {
			hsv[2] /= 0.75f;
		}

		return Color.HSVToColor(hsv);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void updateNavigationBarColor(final Activity activity) {
		// A light theme gets a white navigation bar with dark buttons; every other theme gets a
		// black bar.
		final Window window = activity.getWindow();
		if (window != null) {
			if (Settings.Themecolor.getTheme(activity) == 2) {
				window.setNavigationBarColor(Color.WHITE);

				final View decorView = window.getDecorView();
				if (decorView != null) {
					// The flag value replaces the decor view's previous system UI flags rather
					// than being OR-ed into them.
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
				}

			} else {
				window.setNavigationBarColor(Color.BLACK);
			}
		}
	}

	public static void updateStatusBarIconColor(final Activity activity, final int statusBarColor) {
		int plainBarIconColor;

		// A statusBarColor of 0 means "use the colour stored for the current theme", which
		// getStatusbarColor fetches; any other value is used as given.
		if (statusBarColor == 0) {
			plainBarIconColor = SharedColorUtil.getStatusbarIconColor(getStatusbarColor(activity, Settings.Themecolor.getTheme(activity)));

		} else {
			plainBarIconColor = SharedColorUtil.getStatusbarIconColor(statusBarColor);
		}

		final View viewFromActivityContent = activity.findViewById(android.R.id.content);

		if (viewFromActivityContent != null) {
			// Only pure white or pure black icon colours change the flags. White clears every flag
			// on the content view (0), black adds the light-status-bar flag to the existing ones,
			// and any other result leaves the view as it is.
			if (plainBarIconColor == Color.WHITE) {
				viewFromActivityContent.setSystemUiVisibility(0); // removes the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag

			} else if (plainBarIconColor == Color.BLACK) {
				viewFromActivityContent.setSystemUiVisibility(viewFromActivityContent.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
	}

	public static void updateToolbarElevation(final Context context, final Toolbar toolbar) {
		// Light theme: the toolbar is flat and the weekday row below it gets the shadow. Other
		// themes: the reverse, as in updateWeekdayElevation.
		if (toolbar != null) {
			if (Settings.Themecolor.getTheme(context) == 2) {
				toolbar.setElevation(0);
			} else {
				toolbar.setElevation(context.getResources().getDimension(R.dimen.elevation_toolbar));
			}
		}
	}

	public static void updateWeekdayElevation(final Context context, final View weekdaysView) {
		// The mirror image of updateToolbarElevation, so exactly one of the two views carries the
		// elevation_toolbar shadow for a given theme.
		if (weekdaysView != null) {
			if (Settings.Themecolor.getTheme(context) == 2) {
				weekdaysView.setElevation(context.getResources().getDimension(R.dimen.elevation_toolbar));
			} else {
				weekdaysView.setElevation(0);
			}
		}
	}

	public static boolean isSystemDarkModeEnabled(final Context context) {
		// The mask strips the other bits of uiMode, leaving only the night flag; an undefined
		// night mode counts as not dark.
		final int currentNightMode = context.getResources().getConfiguration().uiMode
			& Configuration.UI_MODE_NIGHT_MASK;

		return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getDrawerTopColor(final Context context, final int theme) {
		// Same shape as every per-element getter below: id 2 reads the "White" key, id 3 the
		// "FullDark" key, and any other id yields 0 without touching Settings.
		switch (theme) {
			case 2:
				return Settings.Themecolor.getDrawerTopWhite(context);
			case 3:
				return Settings.Themecolor.getDrawerTopFullDark(context);
			default:
				return 0;
		}
	}

	/**
	 * Setters follow the same split; for any id other than 2 or 3 they store nothing.
	 */
	protected static void setDrawerTopColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setDrawerTopWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setDrawerTopFullDark(context, action);
				break;
		}
	}

	public static int getDrawerBottomColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getDrawerBottomWhite(context);
			case 3:
				return Settings.Themecolor.getDrawerBottomFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setDrawerBottomColor(final Context context, final int theme, final int bottomBgColor) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setDrawerBottomWhite(context, bottomBgColor);
				break;
			case 3:
				Settings.Themecolor.setDrawerBottomFullDark(context, bottomBgColor);
				break;
		}
	}

	public static int getDrawerTopTextColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getDrawerTopTextColorWhite(context);
			case 3:
				return Settings.Themecolor.getDrawerTopTextColorFullDark(context);
			default:
				return 0;
		}
	}

	public static int getDrawerTopDateColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getDrawerTopDateColorWhite(context);
			case 3:
				return Settings.Themecolor.getDrawerTopDateColorFullDark(context);
			default:
				return 0;
		}
	}

	public static int getDrawerBottomContentColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getDrawerBottomContentColorWhite(context);
			case 3:
				return Settings.Themecolor.getDrawerBottomContentColorFullDark(context);
			default:
				return 0;
		}
	}

	public static int getDrawerActiveBgColor(final Context context, final boolean isActivateStatusBar) {
		final float[] hsv = new float[3];
		// Starts from the drawer top colour of the currently stored theme. For an unknown theme
		// that colour is 0, so the result is opaque black.
		Color.colorToHSV(getDrawerTopColor(context, Settings.Themecolor.getTheme(context)), hsv);

		if (isActivateStatusBar) {
			// Scales the HSV value, e.g. 0.8 becomes 0.6 for the status-bar variant and 0.6
			// becomes 0.8 otherwise. The result is always opaque.
			hsv[2] *= 0.75f;

		} else {
			hsv[2] /= 0.75f;
		}

		return Color.HSVToColor(hsv);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected static int getTodayColor(final Context context, final int theme) {
		// The today and weekday getters and setters are protected; transformWeekdayColors uses
		// them to write into the target theme's own keys.
		switch (theme) {
			case 2:
				return Settings.Themecolor.getTodayColorWhite(context);
			case 3:
				return Settings.Themecolor.getTodayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setTodayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setTodayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setTodayColorFullDark(context, action);
				break;
		}
	}

	protected static int getMondayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getMondayColorWhite(context);
			case 3:
				return Settings.Themecolor.getMondayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setMondayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setMondayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setMondayColorFullDark(context, action);
				break;
		}
	}

	protected static int getTuesdayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getTuesdayColorWhite(context);
			case 3:
				return Settings.Themecolor.getTuesdayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setTuesdayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setTuesdayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setTuesdayColorFullDark(context, action);
				break;
		}
	}

	protected static int getWednesdayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getWednesdayColorWhite(context);
			case 3:
				return Settings.Themecolor.getWednesdayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setWednesdayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setWednesdayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setWednesdayColorFullDark(context, action);
				break;
		}
	}

	protected static int getThursdayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getThursdayColorWhite(context);
			case 3:
				return Settings.Themecolor.getThursdayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setThursdayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setThursdayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setThursdayColorFullDark(context, action);
				break;
		}
	}

	protected static int getFridayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getFridayColorWhite(context);
			case 3:
				return Settings.Themecolor.getFridayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setFridayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setFridayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setFridayColorFullDark(context, action);
				break;
		}
	}

	protected static int getSaturdayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getSaturdayColorWhite(context);
			case 3:
				return Settings.Themecolor.getSaturdayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setSaturdayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setSaturdayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setSaturdayColorFullDark(context, action);
				break;
		}
	}

	protected static int getSundayColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getSundayColorWhite(context);
			case 3:
				return Settings.Themecolor.getSundayColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setSundayColor(final Context context, final int theme, final int action) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setSundayColorWhite(context, action);
				break;
			case 3:
				Settings.Themecolor.setSundayColorFullDark(context, action);
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getStatusbarColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getStatusbarColorWhite(context);
			case 3:
				return Settings.Themecolor.getStatusbarColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setStatusbarColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setStatusbarColorWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setStatusbarColorFullDark(context, color);
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getActionbarColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getActionbarColorWhite(context);
			case 3:
				return Settings.Themecolor.getActionbarColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setActionbarColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setActionbarColorWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setActionbarColorFullDark(context, color);
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getActionbarContentColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getActionbarContentColorWhite(context);
			case 3:
				return Settings.Themecolor.getActionbarContentColorFullDark(context);
			default:
				return 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int[] getFabDefaultColors(final int theme) {
		// Each array holds [normal, pressed, dim background], the same order getFabColors returns
		// and the order isElementColorMustTransform indexes with [0] and [1]. Unknown ids get
		// three zeros.
		switch (theme) {
			case 2:
				return new int[]{
						0xFFFFFFFF,
						0xFFB3B3B3,
						0xDDFFFFFF
				};
			case 3:
				return new int[]{
						0xFF383838,
						0xFF444444,
						0xDD333333
				};
			default:
				return new int[3];
		}
	}

	public static int[] getFabColors(final Context context, final int theme) {
		// Each call reads Settings afresh and builds a new array. Callers index it, so the length
		// is always 3, even for an unknown theme.
		switch (theme) {
			case 2:
				return new int[]{
						Settings.Themecolor.getFabColorNormalWhite(context),
						Settings.Themecolor.getFabColorPressedWhite(context),
						Settings.Themecolor.getFabColorDimBackgroundWhite(context),
				};
			case 3:
				return new int[]{
						Settings.Themecolor.getFabColorNormalFullDark(context),
						Settings.Themecolor.getFabColorPressedFullDark(context),
						Settings.Themecolor.getFabColorDimBackgroundFullDark(context),
				};
			default:
				return new int[3];
		}
	}

	protected static void setFabNormalColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setFabColorNormalWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setFabColorNormalFullDark(context, color);
				break;
		}
	}

	protected static void setFabPressedColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setFabColorPressedWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setFabColorPressedFullDark(context, color);
				break;
		}
	}

	public static int getFabIconColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getFabIconColorWhite(context);
			case 3:
				return Settings.Themecolor.getFabIconColorFullDark(context);
			default:
				return 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getFavoritebarColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getFavoritebarColorWhite(context);
			case 3:
				return Settings.Themecolor.getFavoritebarColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setFavoritebarColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setFavoritebarColorWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setFavoritebarColorFullDark(context, color);
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getLastNextMonthColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getLastNextMonthBackgroundColorWhite(context);
			case 3:
				return Settings.Themecolor.getLastNextMonthBackgroundColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setLastNextMonthColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setLastNextMonthBackgroundColorWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setLastNextMonthBackgroundColorFullDark(context, color);
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getMonthPopupColor(final Context context, final int theme) {
		switch (theme) {
			case 2:
				return Settings.Themecolor.getMonthPopupColorWhite(context);
			case 3:
				return Settings.Themecolor.getMonthPopupColorFullDark(context);
			default:
				return 0;
		}
	}

	protected static void setMonthPopupColor(final Context context, final int theme, final int color) {
		switch (theme) {
			case 2:
				Settings.Themecolor.setMonthPopupColorWhite(context, color);
				break;
			case 3:
				Settings.Themecolor.setMonthPopupColorFullDark(context, color);
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected static int[] getThemeColorArray(final int theme) {
		// getTransformedColor picks colours by index across two of these arrays. The LIGHT_COLORS
		// and FULL_DARK_COLORS entries must therefore stay position-aligned, and the target array
		// must be at least as long as the source. Any id other than 3 uses the light array.
		switch (theme) {
			case 2:
			default:
				return ThemeColorPreferences.LIGHT_COLORS;
			case 3:
				return ThemeColorPreferences.FULL_DARK_COLORS;
		}
	}

	public static int followSystemTheme(final Context context, int theme) {
		// Switches only on a mismatch: a light theme under system dark mode, or a dark theme under
		// system light mode. The replacement id comes from the counterpart stored by
		// activateFollowSystemTheme.
		if (!isDarkTheme(theme) && isSystemDarkModeEnabled(context)) {
			theme = getNextThemeId(context, theme);

		} else if (isDarkTheme(theme) && !isSystemDarkModeEnabled(context)) {
			theme = getNextThemeId(context, theme);

		}

		// Persists the theme even when it did not change. Callers can compare the returned id with
		// the old one to decide whether to call followSystemThemeTransferColors.
		Settings.Themecolor.setTheme(context, theme);

		return theme;
	}

	public static void followSystemThemeTransferColors(final Context context, int oldTheme, int newTheme) {
		// -1 is the "no counterpart" id that createNextThemeId produces for unknown themes; with
		// it, or with an unchanged theme, nothing is copied. Weekday colours are handled before
		// the other elements.
		if (newTheme == -1 || oldTheme == newTheme) return;

		// remap today and weekday colors
		transformWeekdayColors(context, oldTheme, newTheme);

		// remap other stored theme related colors
		transformElementColors(context, oldTheme, newTheme);

	}

	// mapping for Follow System Theme, needs to support all themes that support it
	public static int createNextThemeId(int currentTheme) {
		// map input theme to light/dark opposite theme

		if (isDarkTheme(currentTheme)) {
			// Only ids 2 and 3 have an opposite (3 gives 2, 2 gives 3). Every other id is dark
			// according to isDarkTheme and lands in this branch, so it yields -1.
			switch (currentTheme) {
				case 3:
					return 2;
				default:
					return -1;
			}
		} else {
			switch (currentTheme) {
				case 2:
					return 3;
				default:
					return -1;
			}
		}

	}

	public static int getNextThemeId(final Context context, final int currentTheme) {
		// A dark current theme asks for the stored light counterpart, and any other theme asks for
		// the dark one; these values can be -1 if activateFollowSystemTheme stored that.
		if (isDarkTheme(currentTheme)) {
			return SettingsHelper.Themecolor.getFollowSystemThemeNextLightTheme(context);
		}

		return SettingsHelper.Themecolor.getFollowSystemThemeNextDarkTheme(context);
	}

	// mapping for Follow System Theme, needs to support all themes that support it
	protected static void transformWeekdayColors(final Context context, final int oldTheme, final int newTheme) {
		// The old weekday colours come from SettingsHelper's getters rather than the per-theme
		// getters above, whereas the new theme's values come from getTodayColor and the like for
		// newTheme.
		final int oldTodayColor = SettingsHelper.Themecolor.getTodayColor(context);
		// The last argument is the item code understood by isWeekdayColorMustTransform: 0 for
		// today, then 1 for Sunday through 7 for Saturday. Weekday colours are mapped through the
		// theme colour arrays (true).
		if (isWeekdayColorMustTransform(oldTodayColor, oldTheme, getTodayColor(context, newTheme), newTheme, 0)) {
			setTodayColor(context, newTheme, getTransformedColor(oldTodayColor, oldTheme, newTheme, true));
		}

		final int oldSundayColor = SettingsHelper.Themecolor.getSundayColor(context);
		if (isWeekdayColorMustTransform(oldSundayColor, oldTheme, getSundayColor(context, newTheme), newTheme, 1)) {
			setSundayColor(context, newTheme, getTransformedColor(oldSundayColor, oldTheme, newTheme, true));
		}

		final int oldMondayColor = SettingsHelper.Themecolor.getMondayColor(context);
		if (isWeekdayColorMustTransform(oldMondayColor, oldTheme, getMondayColor(context, newTheme), newTheme, 2)) {
			setMondayColor(context, newTheme, getTransformedColor(oldMondayColor, oldTheme, newTheme, true));
		}

		final int oldTuesdayColor = SettingsHelper.Themecolor.getTuesdayColor(context);
		if (isWeekdayColorMustTransform(oldTuesdayColor, oldTheme, getTuesdayColor(context, newTheme), newTheme, 3)) {
			setTuesdayColor(context, newTheme, getTransformedColor(oldTuesdayColor, oldTheme, newTheme, true));
		}

		final int oldWednesdayColor = SettingsHelper.Themecolor.getWednesdayColor(context);
		if (isWeekdayColorMustTransform(oldWednesdayColor, oldTheme, getWednesdayColor(context, newTheme), newTheme, 4)) {
			setWednesdayColor(context, newTheme, getTransformedColor(oldWednesdayColor, oldTheme, newTheme, true));
		}

		final int oldThursdayColor = SettingsHelper.Themecolor.getThursdayColor(context);
		if (isWeekdayColorMustTransform(oldThursdayColor, oldTheme, getThursdayColor(context, newTheme), newTheme, 5)) {
			setThursdayColor(context, newTheme, getTransformedColor(oldThursdayColor, oldTheme, newTheme, true));
		}

		final int oldFridayColor = SettingsHelper.Themecolor.getFridayColor(context);
		if (isWeekdayColorMustTransform(oldFridayColor, oldTheme, getFridayColor(context, newTheme), newTheme, 6)) {
			setFridayColor(context, newTheme, getTransformedColor(oldFridayColor, oldTheme, newTheme, true));
		}

		final int oldSaturdayColor = SettingsHelper.Themecolor.getSaturdayColor(context);
		if (isWeekdayColorMustTransform(oldSaturdayColor, oldTheme, getSaturdayColor(context, newTheme), newTheme, 7)) {
			setSaturdayColor(context, newTheme, getTransformedColor(oldSaturdayColor, oldTheme, newTheme, true));
		}
	}

	/**
	 * The current colour is compared against the default of roomTheme, and the target's stored
	 * colour against the default of defaultTheme. Example: moving from 2 to 3 with a today colour
	 * of 0xFF00AF68 (not 0xFFFFF7C7) while theme 3 still stores 0xFF3A3A3A returns true, so the
	 * custom colour is carried over and a custom value already set in theme 3 is never
	 * overwritten.
	 */
	protected static boolean isWeekdayColorMustTransform(final int currentColor, final int roomTheme, final int newRoomThemeColor, final int defaultTheme, final int item) {
		// only transform if a custom value was selected in the previous theme and the new theme still has its default value
		switch (item) {
			case 7:
				return (
					currentColor != getDefaultSaturdayColor(roomTheme) && newRoomThemeColor == getDefaultSaturdayColor(defaultTheme)
				);
			case 6:
				return (
					currentColor != getDefaultFridayColor(roomTheme) && newRoomThemeColor == getDefaultFridayColor(defaultTheme)
				);
			case 5:
				return (
					currentColor != getDefaultThursdayColor(roomTheme) && newRoomThemeColor == getDefaultThursdayColor(defaultTheme)
				);
			case 4:
				return (
					currentColor != getDefaultWednesdayColor(roomTheme) && newRoomThemeColor == getDefaultWednesdayColor(defaultTheme)
				);
			case 3:
				return (
					currentColor != getDefaultTuesdayColor(roomTheme) && newRoomThemeColor == getDefaultTuesdayColor(defaultTheme)
				);
			case 2:
				return (
					currentColor != getDefaultMondayColor(roomTheme) && newRoomThemeColor == getDefaultMondayColor(defaultTheme)
				);
			case 1:
				return (
					currentColor != getDefaultSundayColor(roomTheme) && newRoomThemeColor == getDefaultSundayColor(defaultTheme)
				);
			case 0:
				return (
					currentColor != getDefaultTodayColor(roomTheme) && newRoomThemeColor == getDefaultTodayColor(defaultTheme)
				);
		}

		// An item code outside 0 to 7 never triggers a transform.
		return false;
	}

	// mapping for follow system theme, needs to support all themes that support it
	protected static void transformElementColors(final Context context, final int oldTheme, final int newTheme) {
		// Unlike the weekday pass, old colours here are read through the per-theme getters for
		// oldTheme. Item codes 0 to 8 must match the cases in isElementColorMustTransform.
		final int oldLastNextMonthColor = getLastNextMonthColor(context, oldTheme);
		if (isElementColorMustTransform(oldLastNextMonthColor, oldTheme, getLastNextMonthColor(context, newTheme), newTheme, 0)) {
			// The previous/next-month background is the only element mapped through the theme
			// colour arrays (true); the rest use ADDITIONAL_ELEMENTS_COLORS (false).
			setLastNextMonthColor(context, newTheme, getTransformedColor(oldLastNextMonthColor, oldTheme, newTheme, true));
		}

		final int oldStatusbarColor = getStatusbarColor(context, oldTheme);
		if (isElementColorMustTransform(oldStatusbarColor, oldTheme, getStatusbarColor(context, newTheme), newTheme, 1)) {
			setStatusbarColor(context, newTheme, getTransformedColor(oldStatusbarColor, oldTheme, newTheme, false));
		}

		final int oldActionbarColor = getActionbarColor(context, oldTheme);
		if (isElementColorMustTransform(oldActionbarColor, oldTheme, getActionbarColor(context, newTheme), newTheme, 2)) {
			setActionbarColor(context, newTheme, getTransformedColor(oldActionbarColor, oldTheme, newTheme, false));
		}

		final int oldFavoritebarColor = getFavoritebarColor(context, oldTheme);
		if (isElementColorMustTransform(oldFavoritebarColor, oldTheme, getFavoritebarColor(context, newTheme), newTheme, 3)) {
			setFavoritebarColor(context, newTheme, getTransformedColor(oldFavoritebarColor, oldTheme, newTheme, false));
		}

		// Index 0 is the normal FAB colour and index 1 the pressed colour, as laid out by
		// getFabColors. The dim background colour is not carried over.
		final int oldFabNormalColor = getFabColors(context, oldTheme)[0];
		if (isElementColorMustTransform(oldFabNormalColor, oldTheme, getFabColors(context, newTheme)[0], newTheme, 4)) {
			setFabNormalColor(context, newTheme, getTransformedColor(oldFabNormalColor, oldTheme, newTheme, false));
		}

		final int oldFabPressedColor = getFabColors(context, oldTheme)[1];
		if (isElementColorMustTransform(oldFabPressedColor, oldTheme, getFabColors(context, newTheme)[1], newTheme, 5)) {
			setFabPressedColor(context, newTheme, getTransformedColor(oldFabPressedColor, oldTheme, newTheme, false));
		}

		final int oldTopDrawerColor = getDrawerTopColor(context, oldTheme);
		if (isElementColorMustTransform(oldTopDrawerColor, oldTheme, getDrawerTopColor(context, newTheme), newTheme, 6)) {
			setDrawerTopColor(context, newTheme, getTransformedColor(oldTopDrawerColor, oldTheme, newTheme, false));
		}

		final int oldBottomDrawerColor = getDrawerBottomColor(context, oldTheme);
		if (isElementColorMustTransform(oldBottomDrawerColor, oldTheme, getDrawerBottomColor(context, newTheme), newTheme, 7)) {
			setDrawerBottomColor(context, newTheme, getTransformedColor(oldBottomDrawerColor, oldTheme, newTheme, false));
		}

		final int oldMonthPopupColor = getMonthPopupColor(context, oldTheme);
		if (isElementColorMustTransform(oldMonthPopupColor, oldTheme, getMonthPopupColor(context, newTheme), newTheme, 8)) {
			setMonthPopupColor(context, newTheme, getTransformedColor(oldMonthPopupColor, oldTheme, newTheme, false));
		}
	}

	/**
	 * Same rule as isWeekdayColorMustTransform, applied to the non-weekday elements, with defaults
	 * from the getXDefaultColor methods. Example for item 1 from theme 3 to 2: a status bar colour
	 * of 0xFF457DEA (not black) transfers only if theme 2 still stores Color.WHITE.
	 */
	protected static boolean isElementColorMustTransform(final int currentColor, final int roomTheme, final int newRoomThemeColor, final int defaultTheme, final int item) {
		// only transform if a custom value was selected in the previous theme and the new theme still has its default value

		switch (item) {
			case 8:
				return (
					currentColor != getMonthPopupDefaultColor(roomTheme) && newRoomThemeColor == getMonthPopupDefaultColor(defaultTheme)
				);
			case 7:
				return (
					currentColor != getDrawerBottomDefaultColor(roomTheme) && newRoomThemeColor == getDrawerBottomDefaultColor(defaultTheme)
				);
			case 6:
				return (
					currentColor != getDrawerTopDefaultColor(roomTheme) && newRoomThemeColor == getDrawerTopDefaultColor(defaultTheme)
				);
			case 5:
				return (
					currentColor != getFabDefaultColors(roomTheme)[1] && newRoomThemeColor == getFabDefaultColors(defaultTheme)[1]
				);
			case 4:
				return (
					currentColor != getFabDefaultColors(roomTheme)[0] && newRoomThemeColor == getFabDefaultColors(defaultTheme)[0]
				);
			case 3:
				return (
					currentColor != getFavoritebarDefaultColor(roomTheme) && newRoomThemeColor == getFavoritebarDefaultColor(defaultTheme)
				);
			case 2:
				return (
					currentColor != getActionbarDefaultColor(roomTheme) && newRoomThemeColor == getActionbarDefaultColor(defaultTheme)
				);
			case 1:
				return (
					currentColor != getStatusbarDefaultColor(roomTheme) && newRoomThemeColor == getStatusbarDefaultColor(defaultTheme)
				);
			case 0:
				return (
					currentColor != getLastNextMonthDefaultColor(roomTheme) && newRoomThemeColor == getLastNextMonthDefaultColor(defaultTheme)
				);
		}

		return false;
	}

	/**
	 * The suppression covers lint's API-level warning about the stream calls below.
	 */
	@SuppressLint("NewApi")
	protected static int getTransformedColor(final int color, final int oldTheme, final int newTheme, final boolean isUsedThemeColors) {

		final List<Integer> searchColorsRaw;
		final int[] searchIn;

		if (isUsedThemeColors) {

			// The int array is boxed into a List so indexOf can locate the colour; only the first
			// matching position is used.
			searchColorsRaw = Arrays.stream(getThemeColorArray(oldTheme)).boxed().collect(Collectors.toList());
			searchIn = getThemeColorArray(newTheme);

		} else {

			searchColorsRaw = Arrays.stream(ADDITIONAL_ELEMENTS_COLORS).boxed().collect(Collectors.toList());
			searchIn = ADDITIONAL_ELEMENTS_COLORS;
		}

		// With isUsedThemeColors false, both lists are ADDITIONAL_ELEMENTS_COLORS, so a match
		// returns the input colour itself.
		final int position = searchColorsRaw.indexOf(color);
		// With theme arrays, the index found in the old theme's array is read from the new theme's
		// array, which relies on the two arrays being aligned.
		if (position != -1) return searchIn[position];

		// A colour not in the list is scaled per RGB channel. For a dark target, 0xFF804020
		// becomes 0xFF402010. For a light target it becomes 0xFFFF8040, because 0x80*2 = 256 is
		// capped at 255. Black stays black when lightened.
		return isDarkTheme(newTheme) ? manipulateColor(color, 0.5f) : manipulateColor(color, 2);       // darken : lighten
	}

	public static int manipulateColor(int color, float factor) {
		// Alpha is kept as is. Each RGB channel is multiplied, rounded to the nearest integer and
		// capped at 255; there is no lower bound applied.
		int a = Color.alpha(color);
		int r = Math.round(Color.red(color) * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color) * factor);

		return Color.argb(a,
			Math.min(r, 255),
			Math.min(g, 255),
			Math.min(b, 255));
	}

	public static void activateFollowSystemTheme(final Context context, final boolean selected) {
		// Passing false leaves every stored value untouched; only true sets the flag and records
		// the light/dark pair used by getNextThemeId.
		if (selected) {
			SettingsHelper.Themecolor.setFollowSystemTheme(context, true);

			// store themes into SettingsHelper

			final int currentTheme = Settings.Themecolor.getTheme(context);
			// For any id other than 2 or 3 this is -1, and -1 is then stored as the counterpart;
			// followSystemThemeTransferColors skips that id.
			final int nextTheme = createNextThemeId(currentTheme);

			if (!isDarkTheme(currentTheme)) {
				// light theme selected

				SettingsHelper.Themecolor.setFollowSystemThemeNextLightTheme(context, currentTheme);
				SettingsHelper.Themecolor.setFollowSystemThemeNextDarkTheme(context, nextTheme);

			} else {
				// dark theme selected

				SettingsHelper.Themecolor.setFollowSystemThemeNextDarkTheme(context, currentTheme);
				SettingsHelper.Themecolor.setFollowSystemThemeNextLightTheme(context, nextTheme);
			}
		}
	}

	public static ColorDrawable getDialogBackgroundDrawable(final Context context) {
		TypedValue typedvalue = new TypedValue();
		// resolveRefs is true and the resourceId is then used as a colour resource, so the
		// attribute must point to a colour resource in the context's theme.
		context.getTheme().resolveAttribute(R.attr.background_behind_dialog, typedvalue, true);
		return new ColorDrawable(ContextCompat.getColor(context, typedvalue.resourceId));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// default colors per theme

	public static int getActionbarDefaultColor(final int theme) {
		// These defaults are only compared with stored colours to decide whether a user customised
		// an element. The match is exact, so a stored colour equal to the default counts as
		// unchanged. Unknown themes give 0.
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return Color.BLACK;
			default:
				return 0;
		}
	}

	protected static int getDefaultFridayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	protected static int getDefaultMondayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	protected static int getDefaultSaturdayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	protected static int getDefaultSundayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	protected static int getDefaultThursdayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	/**
	 * Today is the only weekday-group item whose defaults differ from the plain weekday ones
	 * (0xFFFFF7C7 light, 0xFF3A3A3A dark), so a today colour equal to the weekday default still
	 * counts as customised.
	 */
	protected static int getDefaultTodayColor(final int theme) {
		switch (theme) {
			case 2:
				return 0xFFFFF7C7;
			case 3:
				return 0xFF3A3A3A;
			default:
				return 0;
		}
	}

	protected static int getDefaultTuesdayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	protected static int getDefaultWednesdayColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	/**
	 * The drawer bottom defaults differ from the drawer top defaults in both themes, so the two
	 * drawer areas are checked separately.
	 */
	public static int getDrawerBottomDefaultColor(final int theme) {
		switch (theme) {
			case 2:
				return 0xFFF3F3F3;
			case 3:
				return 0xFF1C1C1C;
			default:
				return 0;
		}
	}

	public static int getDrawerTopDefaultColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return 0xFF202020;
			default:
				return 0;
		}
	}

	public static int getFavoritebarDefaultColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return Color.BLACK;
			default:
				return 0;
		}
	}

	/**
	 * These defaults serve item 0 of isElementColorMustTransform, the only element transformed
	 * through the theme colour arrays.
	 */
	public static int getLastNextMonthDefaultColor(final int theme) {
		switch (theme) {
			case 2:
				return 0xFFECECEC;
			case 3:
				return 0xFF262626;
			default:
				return 0;
		}
	}

	public static int getMonthPopupDefaultColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return Color.BLACK;
			default:
				return 0;
		}
	}

	/**
	 * The status bar, action bar, favourite bar and month popup share the same defaults: white for
	 * the light theme and black for the full dark theme.
	 */
	public static int getStatusbarDefaultColor(final int theme) {
		switch (theme) {
			case 2:
				return Color.WHITE;
			case 3:
				return Color.BLACK;
			default:
				return 0;
		}
	}
}
