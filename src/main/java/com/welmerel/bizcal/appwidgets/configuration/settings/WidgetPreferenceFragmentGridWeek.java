/*
 * Builds and handles the settings screen for the week-grid widget on top of the shared grid
 * settings fragment. onCreateView takes the parent's view and, unless pro features are hidden,
 * puts all-day and timeline color choosers in row 2 and four color choosers for hours background,
 * hours, footer and previous/next buttons in row 3. It hides row 4 and the dim-background divider.
 * onPreferenceChange maps each recognised key to a setter on mWidgetProperties and accepts the
 * change, forwarding unknown keys to the parent.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.calendar.R;

public class WidgetPreferenceFragmentGridWeek extends WidgetPreferenceFragmentGrid {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // With pro features hidden, the parent's view is returned unchanged, so rows 2 to 4 keep
        // the parent's setup and the divider stays visible.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            return rootView;
        }


        // ------------------------- row 2 ------------------------

        // change the row2's items
        ViewGroup rowItem1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
        // Both items are inflated against mLayoutRow2 for layout parameters only, without
        // attaching, and then handed to setupColorChoosePreference with the row.
        ViewGroup rowItem2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

        setupColorChoosePreference(mLayoutRow2, rowItem1, R.string.widget_theme_color_allday,
                mWidgetProperties.getColorWeekAllDay(), "appwidget_color_week_allday_area");
        setupColorChoosePreference(mLayoutRow2, rowItem2, R.string.widget_theme_color_timeline,
                mWidgetProperties.getColorTimeline(), "appwidget_color_timeline");



        // ------------------------- row 3 ------------------------
        // show the third row in a low alpha if widget theming is not enabled
        mLayoutRow3 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row3);
        // Row 3 stays fully opaque only when widget theming is enabled; otherwise it is drawn at
        // half opacity but still set up below.
        mLayoutRow3.setAlpha((mIsWidgetThemingEnabled) ? 1.0f : 0.5f);

        // Four separate item views are needed because each color chooser gets its own inflated
        // item in row 3.
        ViewGroup rowItem3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
        ViewGroup rowItem4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
        ViewGroup rowItem5 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
        ViewGroup rowItem6 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);

        // change the row3's items
        setupColorChoosePreference(mLayoutRow3, rowItem3, R.string.widget_theme_color_bg_hours, mWidgetProperties.getColorWeekBGTimeline(), "appwidget_color_week_bg_timeline");
        setupColorChoosePreference(mLayoutRow3, rowItem4, R.string.widget_theme_color_hours, mWidgetProperties.getColorWeekHours(), "appwidget_color_week_hours");
        setupColorChoosePreference(mLayoutRow3, rowItem5, R.string.widget_theme_color_footer, mWidgetProperties.getColorWeekBGFooter(), "appwidget_color_week_bg_footer");
        setupColorChoosePreference(mLayoutRow3, rowItem6, R.string.widget_theme_color_prev_next, mWidgetProperties.getColorWeekButtonsPrevNext(), "appwidget_color_week_buttons_prevnext");

        // ------------------------- row 4 ------------------------
        // leave out the fourth row
        mLayoutRow4 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row4);
        // Row 4 is removed from layout with GONE, so it takes no space.
        mLayoutRow4.setVisibility(View.GONE);

        // leave out the separator for the optional "dim background" preference
        View prefDimBgDivider = rootView.findViewById(R.id.appwidget_preference_dim_background_divider);
        // Only the divider is hidden here, and this fragment never calls setupDimBackgroundPref.
        prefDimBgDivider.setVisibility(View.GONE);

        return rootView;
    }



    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        String key = pref.getKey();

        // Each case casts newValue to the type its setter takes, so a value of another type for a
        // known key throws ClassCastException instead of reaching the parent.
        switch (key) {
            case "appwidget_week_numberofdays":
                mWidgetProperties.setDaysToShow((int) newValue);
                return true;

            case "appwidget_week_all_day_lines":
                mWidgetProperties.setShowWeekAllDayLines((int) newValue);
                return true;

            case "appwidget_week_starts_at":
                mWidgetProperties.setWeekStartsAt((int) newValue);
                return true;

            case "appwidget_week_daystoscroll":
                mWidgetProperties.setDaysToScroll((int) newValue);
                return true;

            case "appwidget_date_show":
                mWidgetProperties.setDateShow((boolean) newValue);
                // The click-on-date preference may be null; when present, its enabled state
                // follows the new date-display value, so hiding the date disables it.
                if (mActivity.mPrefClickOnDateStarts != null) {
                    mActivity.mPrefClickOnDateStarts.setEnabled((boolean) newValue);
                }
                return true;

            case "appwidget_time_bar":
                mWidgetProperties.setShowTimeBar((boolean) newValue);
                return true;

            // fonts
            case "appwidget_font_title":
                mWidgetProperties.setFontSizeTitle((int) newValue);
                return true;

            case "appwidget_font_location":
                mWidgetProperties.setFontSizeLocation((int) newValue);
                return true;

            case "appwidget_font_time":
                mWidgetProperties.setFontSizeTime((int) newValue);
                return true;
        }

        // Any key not listed above, such as those shared by all grid widgets, is left to the
        // parent fragment's handling.
        return super.onPreferenceChange(pref, newValue);
    }

}
