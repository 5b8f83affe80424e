/*
 * Builds and handles the settings screen for the month-grid widget on top of the shared grid
 * settings fragment. onCreateView takes the parent's view and, unless pro features are hidden,
 * adds the dim-background preference, fills row 2 with a day-number text color chooser and an
 * invisible second slot, and hides rows 3 and 4. onPreferenceChange writes each recognised key's
 * new value into mWidgetProperties and accepts it, passing any other key to the parent.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.calendar.R;

public class WidgetPreferenceFragmentGridMonth extends WidgetPreferenceFragmentGrid {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // When pro features are hidden the parent's view is returned as is, so neither the
        // dim-background preference nor the row changes below are applied.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            return rootView;
        }



        setupDimBackgroundPref(rootView);

        // Items are inflated with mLayoutRow2 only for layout parameters (attachToRoot false);
        // setupColorChoosePreference receives both the row and the item.
        ViewGroup rowItem1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
        ViewGroup rowItem2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

        setupColorChoosePreference(mLayoutRow2, rowItem1, R.string.widget_theme_color_text_daynumbers, mWidgetProperties.getColorTextDaynumbers(), "appwidget_color_text_daynumbers");
        // The second row-2 slot goes through the invisible variant instead of a second color
        // choice.
        setupInvisibleColorChoosePreference(mLayoutRow2, rowItem2);


        // leave out the third and fourth row
        mLayoutRow3 = rootView.findViewById(R.id.appwidget_appearance_row3);
        mLayoutRow3.setVisibility(View.GONE);

        mLayoutRow4 = rootView.findViewById(R.id.appwidget_appearance_row4);
        mLayoutRow4.setVisibility(View.GONE);



        return rootView;
    }



    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {

        String key = pref.getKey();

        switch (key) {

            case "appwidget_font_day":
                mWidgetProperties.setFontSizeDay((int) newValue);
                return true;

            case "appwidget_show_sunday":
                mWidgetProperties.setShowSunday((boolean) newValue);
                return true;

            case "appwidget_show_saturday":
                mWidgetProperties.setShowSaturday((boolean) newValue);
                return true;

            case "appwidget_month_start_view":
                // Switching the start view to 1 while the previous/next list setting is 2 first
                // lowers that setting to 1, then stores the start view; for example start 1 with
                // list 2 leaves list 1, while start 0 leaves the list untouched.
                int monthStartsAt= (int) newValue;
                if (monthStartsAt == 1) {
                    if (mWidgetProperties.getShowPrevNextList() == 2) {
                        mWidgetProperties.setShowPrevNextList(1);
                    }
                }
                mWidgetProperties.setMonthViewStarts(monthStartsAt);
                return true;

            case "appwidget_month_grid_layout":
                mWidgetProperties.setMonthGridLayout((int) newValue);
                return true;

            case "appwidget_month_number_of_weeks":
                int newMonthNumberWeeks = (int) newValue;
                mWidgetProperties.setMonthViewNumberOfWeeks(newMonthNumberWeeks);
                return true;

            case "appwidget_font_event_task":
                mWidgetProperties.setFontSizeEventTask((int) newValue);
                return true;

            case "appwidget_date_show":
                mWidgetProperties.setDateShow((boolean) newValue);
                // The click-on-date preference may be null; when present, turning the date display
                // off disables it and turning it on enables it again.
                if (mActivity.mPrefClickOnDateStarts != null) {
                    mActivity.mPrefClickOnDateStarts.setEnabled((boolean) newValue);
                }
                return true;

        }



        // Keys not matched above, including shared grid keys, are handled by the parent fragment.
        return super.onPreferenceChange(pref, newValue);
    }

}
