/*
 * Agenda variant of the list widget settings. After the base list screen is built, it adds the
 * header divider toggle and two more rows of color swatches, then hides a fourth row. Row 2 holds
 * the lines, day header, buttons and today background colors. Row 3 holds the list background plus
 * three cells set up as invisible.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.calendar.R;

public class WidgetPreferenceFragmentListAgenda extends WidgetPreferenceFragmentList {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base onCreateView runs first, so row 1 and the theme and transparency controls
		// already exist. Everything added below depends on the same pro-feature condition as the
		// base class.
		View view = super.onCreateView(inflater, container, savedInstanceState);


		if (!StoreUtil.hideNotActivatedProFeatures()) {
			// Running this here assigns mCheckBoxHeaderDivider before setColorChooseViews can read
			// it after a theme choice.
			setupHeaderDivider(view);

			mLayoutRow2 = view.findViewById(R.id.appwidget_appearance_row2);
			// Like row 1, this row is shown at half opacity when theming is disabled.
			mLayoutRow2.setAlpha(mIsWidgetThemingEnabled ? 1.0f : 0.5f);
			ViewGroup colorViewItemRow2Col1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
			ViewGroup colorViewItemRow2Col2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
			ViewGroup colorViewItemRow2Col3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
			ViewGroup colorViewItemRow2Col4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

			setupColorChoosePreference(mLayoutRow2, colorViewItemRow2Col1, R.string.widget_theme_color_lines,
					mWidgetProperties.getColorDivider(), "appwidget_color_divider");

			setupColorChoosePreference(mLayoutRow2, colorViewItemRow2Col2, R.string.day,
					mWidgetProperties.getColorTextListHeader(), "appwidget_color_text_listheader");

			setupColorChoosePreference(mLayoutRow2, colorViewItemRow2Col3, R.string.widget_theme_color_buttons,
					mWidgetProperties.getColorButtons(), "appwidget_color_buttons");

			setupColorChoosePreference(mLayoutRow2, colorViewItemRow2Col4, R.string.today,
					mWidgetProperties.getColorBackgroundTodayList(), "appwidget_color_background_today_list");

			mLayoutRow3 = view.findViewById(R.id.appwidget_appearance_row3);
			mLayoutRow3.setAlpha(mIsWidgetThemingEnabled ? 1.0f : 0.5f);
			ViewGroup colorViewItemRow3Col1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
			ViewGroup colorViewItemRow3Col2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
			ViewGroup colorViewItemRow3Col3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
			ViewGroup colorViewItemRow3Col4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);

			setupColorChoosePreference(mLayoutRow3, colorViewItemRow3Col1, R.string.widget_theme_color_list,
					mWidgetProperties.getColorListBackground(), "appwidget_color_list_background");

			// The remaining three cells of row 3 go to setupInvisibleColorChoosePreference instead
			// of being bound to a color key.
			setupInvisibleColorChoosePreference(mLayoutRow3, colorViewItemRow3Col2);
			setupInvisibleColorChoosePreference(mLayoutRow3, colorViewItemRow3Col3);
			setupInvisibleColorChoosePreference(mLayoutRow3, colorViewItemRow3Col4);

			mLayoutRow4 = view.findViewById(R.id.appwidget_appearance_row4);
			// Row 4 is hidden for this widget.
			mLayoutRow4.setVisibility(View.GONE);
		}


		return view;
	}
}
