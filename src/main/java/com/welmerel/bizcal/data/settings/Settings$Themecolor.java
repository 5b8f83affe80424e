package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Static accessors for the theme choice and the color settings, all kept in the app's default
 * SharedPreferences. Each getter returns the int stored under its key, or the literal default in
 * the call when that key has never been written. The default is not written back, so editing a
 * literal here changes what every install without a stored value shows. The key strings are what
 * is persisted: renaming one leaves the old value unread and falls back to the default. Colors are
 * packed ARGB ints with alpha in the top byte, so 0xffffffff is opaque white and 0xdd333333 is
 * partly transparent.
 */
public class Settings$Themecolor {

    /**
     * Returns the stored theme number, or 3 when "theme" has never been written. Nothing here
     * limits the range, so any int that was stored comes back unchanged.
     */
    public static int getTheme(Context context) {
        // getInt throws ClassCastException if the key holds a value of another type, for example a
        // String. Every getter in this class follows that rule for its own key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 3);
    }

    /**
     * Stores the value without any check. apply() updates the in-memory preferences at once and
     * writes to disk in the background. A getter called right after sees the new value, but the
     * disk write can be lost if the process ends before it finishes.
     */
    public static void setTheme(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme", value).apply();
    }

    /** Classical Light Colors **/

    public static int getTodayColorLight(Context context) {
        // The Classical Light block has getters only; this class has no setter for any "_light"
        // key. Today defaults to 0xfffff7c7 while every weekday defaults to opaque white
        // 0xffffffff, so today is the only cell that differs until values are stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_light", 0xfffff7c7);
    }

    public static int getMondayColorLight(Context context) {
        // Each weekday has its own key. The seven days share one default but can diverge once any
        // of them is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_light", 0xffffffff);
    }

    public static int getTuesdayColorLight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_light", 0xffffffff);
    }

    public static int getWednesdayColorLight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_light", 0xffffffff);
    }

    public static int getThursdayColorLight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_light", 0xffffffff);
    }

    public static int getFridayColorLight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_light", 0xffffffff);
    }

    public static int getSaturdayColorLight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_light", 0xffffffff);
    }

    public static int getSundayColorLight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_light", 0xffffffff);
    }

    public static int getLastNextMonthBackgroundColorLight(Context context) {
        // Default 0xffececec, the same as the White block's key for this role. The two keys are
        // stored separately, so a value stored for one never shows up in the other.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_light", 0xffececec);
    }

    /** Classical Dark Colors **/

    public static int getTodayColorDark(Context context) {
        // Classical Dark defaults put today at 0xff333333 against 0xff202020 for every weekday.
        // This block is read-only in this class, like Classical Light.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark", 0xff333333);
    }

    public static int getMondayColorDark(Context context) {
        // Every Classical Dark weekday defaults to 0xff202020, the same weekday default used by
        // Full Dark and by every dark preset except AMOLED.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark", 0xff202020);
    }

    public static int getTuesdayColorDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark", 0xff202020);
    }

    public static int getWednesdayColorDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark", 0xff202020);
    }

    public static int getThursdayColorDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark", 0xff202020);
    }

    public static int getFridayColorDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark", 0xff202020);
    }

    public static int getSaturdayColorDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark", 0xff202020);
    }

    public static int getSundayColorDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark", 0xff202020);
    }

    /** Full Dark Colors **/

    public static int getTodayColorFullDark(Context context) {
        // Full Dark today defaults to 0xff3a3a3a, not the 0xff333333 of Classical Dark. The keys
        // are separate, so storing one has no effect on the other.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_full_dark", 0xff3a3a3a);
    }

    public static void setTodayColorFullDark(Context context, int value) {
        // Each Full Dark setter writes only its own key. Changing several colors takes one call
        // per key, and each call schedules its own background write.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("today_color_full_dark", value).apply();
    }

    public static int getMondayColorFullDark(Context context) {
        // Full Dark weekdays default to 0xff202020, the same as Classical Dark, but under
        // "_full_dark" keys.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_full_dark", 0xff202020);
    }

    public static void setMondayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("monday_color_full_dark", value).apply();
    }

    public static int getTuesdayColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_full_dark", 0xff202020);
    }

    public static void setTuesdayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tuesday_color_full_dark", value).apply();
    }

    public static int getWednesdayColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_full_dark", 0xff202020);
    }

    public static void setWednesdayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("wednesday_color_full_dark", value).apply();
    }

    public static int getThursdayColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_full_dark", 0xff202020);
    }

    public static void setThursdayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("thursday_color_full_dark", value).apply();
    }

    public static int getFridayColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_full_dark", 0xff202020);
    }

    public static void setFridayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("friday_color_full_dark", value).apply();
    }

    public static int getSaturdayColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_full_dark", 0xff202020);
    }

    public static void setSaturdayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("saturday_color_full_dark", value).apply();
    }

    public static int getSundayColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_full_dark", 0xff202020);
    }

    public static void setSundayColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sunday_color_full_dark", value).apply();
    }

    public static int getStatusbarColorFullDark(Context context) {
        // The status bar, action bar and favorite bar all default to opaque black 0xff000000 in
        // Full Dark.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("statusbar_color_full_dark", 0xff000000);
    }

    public static void setStatusbarColorFullDark(Context context, int value) {
        // Stored as given. A value with an alpha byte below 0xff comes back with that alpha
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("statusbar_color_full_dark", value).apply();
    }

    public static int getActionbarColorFullDark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_color_full_dark", 0xff000000);
    }

    public static void setActionbarColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("actionbar_color_full_dark", value).apply();
    }

    public static int getActionbarContentColorFullDark(Context context) {
        // This class only reads this key; it has no setter here. It defaults to opaque white
        // 0xffffffff, the inverse of the action bar's 0xff000000 default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_content_color_full_dark", 0xffffffff);
    }

    public static int getFavoritebarColorFullDark(Context context) {
        // The favorite bar shares the action bar's 0xff000000 default, but under its own key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("favoritebar_color_full_dark", 0xff000000);
    }

    public static void setFavoritebarColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favoritebar_color_full_dark", value).apply();
    }

    public static int getFabColorNormalFullDark(Context context) {
        // The normal FAB color defaults to 0xff383838.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_normal_full_dark", 0xff383838);
    }

    public static void setFabColorNormalFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_normal_full_dark", value).apply();
    }

    public static int getFabColorPressedFullDark(Context context) {
        // The pressed FAB color defaults to 0xff444444, lighter than the normal 0xff383838 by 12
        // per channel (0x44 = 68, 0x38 = 56).
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_pressed_full_dark", 0xff444444);
    }

    public static void setFabColorPressedFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_pressed_full_dark", value).apply();
    }

    public static int getFabColorDimBackgroundFullDark(Context context) {
        // The alpha byte 0xdd is 221 of 255, about 87 % opaque, so content behind stays faintly
        // visible. This class has no setter for this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_dim_background_full_dark", 0xdd333333);
    }

    public static int getFabIconColorFullDark(Context context) {
        // This class only reads this key. It defaults to opaque white, matching the action bar
        // content default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_icon_color_full_dark", 0xffffffff);
    }

    public static int getLastNextMonthBackgroundColorFullDark(Context context) {
        // Defaults to 0xff262626, 6 per channel above the 0xff202020 weekday default (0x26 = 38,
        // 0x20 = 32), so days outside the month differ slightly from in-month days.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_full_dark", 0xff262626);
    }

    public static void setLastNextMonthBackgroundColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_next_month_background_color_full_dark", value).apply();
    }

    public static int getDrawerTopFullDark(Context context) {
        // The drawer top defaults to 0xff202020, the same as the Full Dark weekday default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_full_dark", 0xff202020);
    }

    public static void setDrawerTopFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_top_full_dark", value).apply();
    }

    public static int getDrawerBottomFullDark(Context context) {
        // The drawer bottom defaults to 0xff1c1c1c, 4 per channel below the drawer top's
        // 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_full_dark", 0xff1c1c1c);
    }

    public static void setDrawerBottomFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_bottom_full_dark", value).apply();
    }

    public static int getDrawerTopTextColorFullDark(Context context) {
        // This class only reads this key. It defaults to 0xffe6e6e6.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_text_color_full_dark", 0xffe6e6e6);
    }

    public static int getDrawerTopDateColorFullDark(Context context) {
        // This class only reads this key. It shares the 0xff999999 default with the drawer bottom
        // content color but has its own key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_date_color_full_dark", 0xff999999);
    }

    public static int getDrawerBottomContentColorFullDark(Context context) {
        // This class only reads this key. Its default 0xff999999 is the same as the drawer top
        // date color.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_content_color_full_dark", 0xff999999);
    }

    public static int getMonthPopupColorFullDark(Context context) {
        // The month popup defaults to opaque black 0xff000000.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_popup_color_full_dark", 0xff000000);
    }

    public static void setMonthPopupColorFullDark(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("month_popup_color_full_dark", value).apply();
    }

    /** White Colors **/

    public static int getTodayColorWhite(Context context) {
        // The White block uses the same today and weekday defaults as Classical Light (0xfffff7c7
        // and 0xffffffff). Unlike that block it has setters and "_white" keys, so the two never
        // share stored values.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_white", 0xfffff7c7);
    }

    public static void setTodayColorWhite(Context context, int value) {
        // Writes only "today_color_white". The Classical Light today key keeps its own value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("today_color_white", value).apply();
    }

    public static int getMondayColorWhite(Context context) {
        // White weekdays default to opaque white 0xffffffff, one key per day.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_white", 0xffffffff);
    }

    public static void setMondayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("monday_color_white", value).apply();
    }

    public static int getTuesdayColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_white", 0xffffffff);
    }

    public static void setTuesdayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tuesday_color_white", value).apply();
    }

    public static int getWednesdayColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_white", 0xffffffff);
    }

    public static void setWednesdayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("wednesday_color_white", value).apply();
    }

    public static int getThursdayColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_white", 0xffffffff);
    }

    public static void setThursdayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("thursday_color_white", value).apply();
    }

    public static int getFridayColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_white", 0xffffffff);
    }

    public static void setFridayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("friday_color_white", value).apply();
    }

    public static int getSaturdayColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_white", 0xffffffff);
    }

    public static void setSaturdayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("saturday_color_white", value).apply();
    }

    public static int getSundayColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_white", 0xffffffff);
    }

    public static void setSundayColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sunday_color_white", value).apply();
    }

    public static int getStatusbarColorWhite(Context context) {
        // The status bar, action bar and favorite bar default to opaque white in this block, the
        // reverse of Full Dark's black defaults.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("statusbar_color_white", 0xffffffff);
    }

    public static void setStatusbarColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("statusbar_color_white", value).apply();
    }

    public static int getActionbarColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_color_white", 0xffffffff);
    }

    public static void setActionbarColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("actionbar_color_white", value).apply();
    }

    public static int getActionbarContentColorWhite(Context context) {
        // This class only reads this key. It defaults to opaque black 0xff000000, the inverse of
        // the white action bar default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("actionbar_content_color_white", 0xff000000);
    }

    public static int getFavoritebarColorWhite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("favoritebar_color_white", 0xffffffff);
    }

    public static void setFavoritebarColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favoritebar_color_white", value).apply();
    }

    public static int getFabColorNormalWhite(Context context) {
        // The normal FAB color defaults to opaque white 0xffffffff.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_normal_white", 0xffffffff);
    }

    public static void setFabColorNormalWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_normal_white", value).apply();
    }

    public static int getFabColorPressedWhite(Context context) {
        // The pressed FAB color defaults to 0xffb3b3b3, darker than the normal white by 76 per
        // channel (0xff = 255, 0xb3 = 179).
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_pressed_white", 0xffb3b3b3);
    }

    public static void setFabColorPressedWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fab_color_pressed_white", value).apply();
    }

    public static int getFabColorDimBackgroundWhite(Context context) {
        // The alpha byte 0xdd is 221 of 255, about 87 % opaque white. This class has no setter for
        // this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_color_dim_background_white", 0xddffffff);
    }

    public static int getFabIconColorWhite(Context context) {
        // This class only reads this key. It defaults to opaque black.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fab_icon_color_white", 0xff000000);
    }

    public static int getLastNextMonthBackgroundColorWhite(Context context) {
        // Default 0xffececec, the same as the Classical Light key for this role but stored
        // separately.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_white", 0xffececec);
    }

    public static void setLastNextMonthBackgroundColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_next_month_background_color_white", value).apply();
    }

    public static int getDrawerTopWhite(Context context) {
        // The drawer top defaults to opaque white 0xffffffff.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_white", 0xffffffff);
    }

    public static void setDrawerTopWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_top_white", value).apply();
    }

    public static int getDrawerBottomWhite(Context context) {
        // The drawer bottom defaults to 0xfff3f3f3, 12 per channel below the drawer top's white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_white", 0xfff3f3f3);
    }

    public static void setDrawerBottomWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("drawer_bottom_white", value).apply();
    }

    public static int getDrawerTopTextColorWhite(Context context) {
        // Black at alpha 0xde, which is 222 of 255, about 87 %. The color shown depends on what
        // lies beneath. This class only reads this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_text_color_white", 0xde000000);
    }

    public static int getDrawerTopDateColorWhite(Context context) {
        // Black at alpha 0x42, which is 66 of 255, about 26 %. This class only reads this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_top_date_color_white", 0x42000000);
    }

    public static int getDrawerBottomContentColorWhite(Context context) {
        // Black at alpha 0x8a, which is 138 of 255, about 54 %. This class only reads this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawer_bottom_content_color_white", 0x8a000000);
    }

    public static int getMonthPopupColorWhite(Context context) {
        // The month popup defaults to opaque white 0xffffffff.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_popup_color_white", 0xffffffff);
    }

    public static void setMonthPopupColorWhite(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("month_popup_color_white", value).apply();
    }

    /** Theme Preset Blue Diamond Colors **/

    public static int getTodayColorBlueDiamond(Context context) {
        // The preset blocks from here on have getters only, one key per preset and role. Light
        // presets give today a tinted default (here 0xffe4f0ff) and every weekday opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_blue_diamond", 0xffe4f0ff);
    }

    public static int getMondayColorBlueDiamond(Context context) {
        // A stored value for one preset's weekday never affects the same weekday in another
        // preset, because each preset has its own key suffix.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_blue_diamond", 0xffffffff);
    }

    public static int getTuesdayColorBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_blue_diamond", 0xffffffff);
    }

    public static int getWednesdayColorBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_blue_diamond", 0xffffffff);
    }

    public static int getThursdayColorBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_blue_diamond", 0xffffffff);
    }

    public static int getFridayColorBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_blue_diamond", 0xffffffff);
    }

    public static int getSaturdayColorBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_blue_diamond", 0xffffffff);
    }

    public static int getSundayColorBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_blue_diamond", 0xffffffff);
    }

    /** Theme Preset Violet Bloom Colors **/

    public static int getTodayColorVioletBloom(Context context) {
        // Violet Bloom today defaults to 0xffffdbf5. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_violet_bloom", 0xffffdbf5);
    }

    public static int getMondayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_violet_bloom", 0xffffffff);
    }

    public static int getTuesdayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_violet_bloom", 0xffffffff);
    }

    public static int getWednesdayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_violet_bloom", 0xffffffff);
    }

    public static int getThursdayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_violet_bloom", 0xffffffff);
    }

    public static int getFridayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_violet_bloom", 0xffffffff);
    }

    public static int getSaturdayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_violet_bloom", 0xffffffff);
    }

    public static int getSundayColorVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_violet_bloom", 0xffffffff);
    }

    /** Theme Preset Grey Colors **/

    public static int getTodayColorGrey(Context context) {
        // Grey today defaults to 0xffdedede. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_grey", 0xffdedede);
    }

    public static int getMondayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_grey", 0xffffffff);
    }

    public static int getTuesdayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_grey", 0xffffffff);
    }

    public static int getWednesdayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_grey", 0xffffffff);
    }

    public static int getThursdayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_grey", 0xffffffff);
    }

    public static int getFridayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_grey", 0xffffffff);
    }

    public static int getSaturdayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_grey", 0xffffffff);
    }

    public static int getSundayColorGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_grey", 0xffffffff);
    }

    /** Theme Preset Cyan Colors **/

    public static int getTodayColorCyan(Context context) {
        // Cyan today defaults to 0xffe2fbfb. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_cyan", 0xffe2fbfb);
    }

    public static int getMondayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_cyan", 0xffffffff);
    }

    public static int getTuesdayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_cyan", 0xffffffff);
    }

    public static int getWednesdayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_cyan", 0xffffffff);
    }

    public static int getThursdayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_cyan", 0xffffffff);
    }

    public static int getFridayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_cyan", 0xffffffff);
    }

    public static int getSaturdayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_cyan", 0xffffffff);
    }

    public static int getSundayColorCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_cyan", 0xffffffff);
    }

    /** Theme Preset Dark Red Colors **/

    public static int getTodayColorDarkRed(Context context) {
        // Dark Red today defaults to 0xff561414. Its weekdays use the shared dark default
        // 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_red", 0xff561414);
    }

    public static int getMondayColorDarkRed(Context context) {
        // The dark weekday default 0xff202020 is the same across Dark Red and the other dark
        // presets except AMOLED.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_red", 0xff202020);
    }

    public static int getTuesdayColorDarkRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_red", 0xff202020);
    }

    public static int getWednesdayColorDarkRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_red", 0xff202020);
    }

    public static int getThursdayColorDarkRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_red", 0xff202020);
    }

    public static int getFridayColorDarkRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_red", 0xff202020);
    }

    public static int getSaturdayColorDarkRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_red", 0xff202020);
    }

    public static int getSundayColorDarkRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_red", 0xff202020);
    }

    /** Theme Preset Mother Nature Colors **/

    public static int getTodayColorMotherNature(Context context) {
        // Mother Nature today defaults to 0xffeffbef. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_mother_nature", 0xffeffbef);
    }

    public static int getMondayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_mother_nature", 0xffffffff);
    }

    public static int getTuesdayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_mother_nature", 0xffffffff);
    }

    public static int getWednesdayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_mother_nature", 0xffffffff);
    }

    public static int getThursdayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_mother_nature", 0xffffffff);
    }

    public static int getFridayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_mother_nature", 0xffffffff);
    }

    public static int getSaturdayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_mother_nature", 0xffffffff);
    }

    public static int getSundayColorMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_mother_nature", 0xffffffff);
    }

    /** Theme Preset Pink Lady Colors **/

    public static int getTodayColorPinkLady(Context context) {
        // Pink Lady today defaults to 0xffffd1eb.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_pink_lady", 0xffffd1eb);
    }

    public static int getMondayColorPinkLady(Context context) {
        // Pink Lady is the only preset whose weekdays default to neither white nor 0xff202020. All
        // seven days default to 0xfff9e5ee.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_pink_lady", 0xfff9e5ee);
    }

    public static int getTuesdayColorPinkLady(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_pink_lady", 0xfff9e5ee);
    }

    public static int getWednesdayColorPinkLady(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_pink_lady", 0xfff9e5ee);
    }

    public static int getThursdayColorPinkLady(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_pink_lady", 0xfff9e5ee);
    }

    public static int getFridayColorPinkLady(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_pink_lady", 0xfff9e5ee);
    }

    public static int getSaturdayColorPinkLady(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_pink_lady", 0xfff9e5ee);
    }

    public static int getSundayColorPinkLady(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_pink_lady", 0xfff9e5ee);
    }

    /** Theme Preset Light Red Colors **/

    public static int getTodayColorLightRed(Context context) {
        // Light Red today defaults to 0xfffbe2e2. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_light_red", 0xfffbe2e2);
    }

    public static int getMondayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_light_red", 0xffffffff);
    }

    public static int getTuesdayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_light_red", 0xffffffff);
    }

    public static int getWednesdayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_light_red", 0xffffffff);
    }

    public static int getThursdayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_light_red", 0xffffffff);
    }

    public static int getFridayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_light_red", 0xffffffff);
    }

    public static int getSaturdayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_light_red", 0xffffffff);
    }

    public static int getSundayColorLightRed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_light_red", 0xffffffff);
    }

    /** Theme Preset Dark Blue Diamond Colors **/

    public static int getTodayColorDarkBlueDiamond(Context context) {
        // Dark Blue Diamond today defaults to 0xff232c3b. Its weekdays use 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_blue_diamond", 0xff232c3b);
    }

    public static int getMondayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_blue_diamond", 0xff202020);
    }

    public static int getTuesdayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_blue_diamond", 0xff202020);
    }

    public static int getWednesdayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_blue_diamond", 0xff202020);
    }

    public static int getThursdayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_blue_diamond", 0xff202020);
    }

    public static int getFridayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_blue_diamond", 0xff202020);
    }

    public static int getSaturdayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_blue_diamond", 0xff202020);
    }

    public static int getSundayColorDarkBlueDiamond(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_blue_diamond", 0xff202020);
    }

    /** Theme Preset Dark Cyan Colors **/

    public static int getTodayColorDarkCyan(Context context) {
        // Dark Cyan today defaults to 0xff2d363c. Its weekdays use 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_cyan", 0xff2d363c);
    }

    public static int getMondayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_cyan", 0xff202020);
    }

    public static int getTuesdayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_cyan", 0xff202020);
    }

    public static int getWednesdayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_cyan", 0xff202020);
    }

    public static int getThursdayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_cyan", 0xff202020);
    }

    public static int getFridayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_cyan", 0xff202020);
    }

    public static int getSaturdayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_cyan", 0xff202020);
    }

    public static int getSundayColorDarkCyan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_cyan", 0xff202020);
    }

    /** Theme Preset Dark Mother Nature Colors **/

    public static int getTodayColorDarkMotherNature(Context context) {
        // Dark Mother Nature today defaults to 0xff2f4430. Its weekdays use 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_mother_nature", 0xff2f4430);
    }

    public static int getMondayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_mother_nature", 0xff202020);
    }

    public static int getTuesdayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_mother_nature", 0xff202020);
    }

    public static int getWednesdayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_mother_nature", 0xff202020);
    }

    public static int getThursdayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_mother_nature", 0xff202020);
    }

    public static int getFridayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_mother_nature", 0xff202020);
    }

    public static int getSaturdayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_mother_nature", 0xff202020);
    }

    public static int getSundayColorDarkMotherNature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_mother_nature", 0xff202020);
    }

    /** Theme Preset Dark Grey Colors **/

    public static int getTodayColorDarkGrey(Context context) {
        // Dark Grey today defaults to 0xff424242. Its weekdays use 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_grey", 0xff424242);
    }

    public static int getMondayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_grey", 0xff202020);
    }

    public static int getTuesdayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_grey", 0xff202020);
    }

    public static int getWednesdayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_grey", 0xff202020);
    }

    public static int getThursdayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_grey", 0xff202020);
    }

    public static int getFridayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_grey", 0xff202020);
    }

    public static int getSaturdayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_grey", 0xff202020);
    }

    public static int getSundayColorDarkGrey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_grey", 0xff202020);
    }

    /** Theme Preset Dark Violet Bloom Colors **/

    public static int getTodayColorDarkVioletBloom(Context context) {
        // Dark Violet Bloom today defaults to 0xff52464d. Its weekdays use 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_violet_bloom", 0xff52464d);
    }

    public static int getMondayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_violet_bloom", 0xff202020);
    }

    public static int getTuesdayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_violet_bloom", 0xff202020);
    }

    public static int getWednesdayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_violet_bloom", 0xff202020);
    }

    public static int getThursdayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_violet_bloom", 0xff202020);
    }

    public static int getFridayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_violet_bloom", 0xff202020);
    }

    public static int getSaturdayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_violet_bloom", 0xff202020);
    }

    public static int getSundayColorDarkVioletBloom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_violet_bloom", 0xff202020);
    }

    /** Theme Preset Strawberry Cake Colors **/

    public static int getTodayColorStrawberryCake(Context context) {
        // Strawberry Cake today defaults to 0xffffeaf3. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_strawberry_cake", 0xffffeaf3);
    }

    public static int getMondayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_strawberry_cake", 0xffffffff);
    }

    public static int getTuesdayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_strawberry_cake", 0xffffffff);
    }

    public static int getWednesdayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_strawberry_cake", 0xffffffff);
    }

    public static int getThursdayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_strawberry_cake", 0xffffffff);
    }

    public static int getFridayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_strawberry_cake", 0xffffffff);
    }

    public static int getSaturdayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_strawberry_cake", 0xffffffff);
    }

    public static int getSundayColorStrawberryCake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_strawberry_cake", 0xffffffff);
    }

    /** Theme Preset Warm Sunset Colors **/

    public static int getTodayColorWarmSunset(Context context) {
        // Warm Sunset today defaults to 0xfffff5dc. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_warm_sunset", 0xfffff5dc);
    }

    public static int getMondayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_warm_sunset", 0xffffffff);
    }

    public static int getTuesdayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_warm_sunset", 0xffffffff);
    }

    public static int getWednesdayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_warm_sunset", 0xffffffff);
    }

    public static int getThursdayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_warm_sunset", 0xffffffff);
    }

    public static int getFridayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_warm_sunset", 0xffffffff);
    }

    public static int getSaturdayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_warm_sunset", 0xffffffff);
    }

    public static int getSundayColorWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_warm_sunset", 0xffffffff);
    }

    /** Theme Preset Dark Warm Sunset Colors **/

    public static int getTodayColorDarkWarmSunset(Context context) {
        // Dark Warm Sunset today defaults to 0xff3b321d. Its weekdays use 0xff202020.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_warm_sunset", 0xff3b321d);
    }

    public static int getMondayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_warm_sunset", 0xff202020);
    }

    public static int getTuesdayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_warm_sunset", 0xff202020);
    }

    public static int getWednesdayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_warm_sunset", 0xff202020);
    }

    public static int getThursdayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_warm_sunset", 0xff202020);
    }

    public static int getFridayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_warm_sunset", 0xff202020);
    }

    public static int getSaturdayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_warm_sunset", 0xff202020);
    }

    public static int getSundayColorDarkWarmSunset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_warm_sunset", 0xff202020);
    }

    /** Theme Preset Blue Sky Colors **/

    public static int getTodayColorBlueSky(Context context) {
        // Blue Sky today defaults to 0xfff0f7fd. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_blue_sky", 0xfff0f7fd);
    }

    public static int getMondayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_blue_sky", 0xffffffff);
    }

    public static int getTuesdayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_blue_sky", 0xffffffff);
    }

    public static int getWednesdayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_blue_sky", 0xffffffff);
    }

    public static int getThursdayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_blue_sky", 0xffffffff);
    }

    public static int getFridayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_blue_sky", 0xffffffff);
    }

    public static int getSaturdayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_blue_sky", 0xffffffff);
    }

    public static int getSundayColorBlueSky(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_blue_sky", 0xffffffff);
    }

    /** Theme Preset Caramel Coffee Colors **/

    public static int getTodayColorCaramelCoffee(Context context) {
        // Caramel Coffee today defaults to 0xffeee2d9. Its weekdays default to opaque white.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_caramel_coffee", 0xffeee2d9);
    }

    public static int getMondayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_caramel_coffee", 0xffffffff);
    }

    public static int getTuesdayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_caramel_coffee", 0xffffffff);
    }

    public static int getWednesdayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_caramel_coffee", 0xffffffff);
    }

    public static int getThursdayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_caramel_coffee", 0xffffffff);
    }

    public static int getFridayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_caramel_coffee", 0xffffffff);
    }

    public static int getSaturdayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_caramel_coffee", 0xffffffff);
    }

    public static int getSundayColorCaramelCoffee(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_caramel_coffee", 0xffffffff);
    }

    /** Theme Preset AMOLED Colors **/

    public static int getTodayColorAmoled(Context context) {
        // AMOLED today defaults to 0xff5a5a5a, the lightest today default among the dark sets.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_amoled", 0xff5a5a5a);
    }

    public static int getMondayColorAmoled(Context context) {
        // AMOLED weekdays default to opaque black 0xff000000, not the 0xff202020 used by the other
        // dark presets, Classical Dark and Full Dark.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_amoled", 0xff000000);
    }

    public static int getTuesdayColorAmoled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_amoled", 0xff000000);
    }

    public static int getWednesdayColorAmoled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_amoled", 0xff000000);
    }

    public static int getThursdayColorAmoled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_amoled", 0xff000000);
    }

    public static int getFridayColorAmoled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_amoled", 0xff000000);
    }

    public static int getSaturdayColorAmoled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_amoled", 0xff000000);
    }

    public static int getSundayColorAmoled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_amoled", 0xff000000);
    }
}
