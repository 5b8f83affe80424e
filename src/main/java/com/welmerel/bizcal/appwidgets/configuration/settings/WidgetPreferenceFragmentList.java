/*
 * Configuration screen logic shared by list-style widgets. It builds the first row of color
 * swatches, maps each changed preference key to a setter on the shared widget properties object,
 * and stores colors picked for the swatches. Framework preference changes arrive in
 * onPreferenceChange, picked colors arrive in setChosenColor, and a theme choice returns through
 * onActivityResult. That theme path rewrites the theme and then repaints every swatch from the
 * properties. Some changes also enable or disable dependent preferences held by the hosting
 * activity or by this fragment. Keys and request codes not handled here fall through to the
 * superclass.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.OverlayImageView;
import com.welmerel.calendar.R;

public abstract class WidgetPreferenceFragmentList extends WidgetPreferenceFragment {

	/**
	 * Color box layout list whose value is rewritten when the list layout changes; it is
	 * dereferenced without a null check, so it must be assigned before an appwidget_list_layout
	 * change arrives.
	 */
	public IntListPreference mPreferenceColorBoxLayout;
	/**
	 * Assigned only in setupHeaderDivider; setColorChooseViews reads it for agenda-type widgets.
	 */
	protected CheckBox mCheckBoxHeaderDivider;
	/**
	 * Checked for null before use in the color box handler, so it may stay unset.
	 */
	protected CheckBoxPreference mCheckBoxPreferenceBirthdayBadge;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass inflates the layout; theme and transparency controls are set up for every
		// list widget, but the color rows only when pro features are not hidden.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setupThemeChoosePreference(view, mActivity);
		setupBackgroundTransparencyPref(view);

		if (!StoreUtil.hideNotActivatedProFeatures()) {
			setupColorizeTitle(view);

			mLayoutRow1 = view.findViewById(R.id.appwidget_appearance_row1);
			// The row is shown at half opacity when widget theming is disabled.
			mLayoutRow1.setAlpha(mIsWidgetThemingEnabled ? 1.0f : 0.5f);
			mLayoutRow1.setVisibility(View.VISIBLE);

			// Four cells are inflated with attachToRoot false; each is handed with the row to
			// setupColorChoosePreference and tied to one color key.
			ViewGroup colorViewItemRow1Col1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
			ViewGroup colorViewItemRow1Col2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
			ViewGroup colorViewItemRow1Col3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
			ViewGroup colorViewItemRow1Col4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);

			// The agenda subclass labels the background swatch with the header title, while other
			// list widgets use the background label; both edit the same appwidget_color_background
			// key.
			if (this instanceof WidgetPreferenceFragmentListAgenda) {
				setupColorChoosePreference(mLayoutRow1, colorViewItemRow1Col1, R.string.widget_prefs_header,
						mWidgetProperties.getColorBackground(), "appwidget_color_background");
			}
			else {
				setupColorChoosePreference(mLayoutRow1, colorViewItemRow1Col1, R.string.widget_theme_color_background,
						mWidgetProperties.getColorBackground(), "appwidget_color_background");
			}

			setupColorChoosePreference(mLayoutRow1, colorViewItemRow1Col2, R.string.widget_theme_color_current_date,
					mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");

			setupColorChoosePreference(mLayoutRow1, colorViewItemRow1Col3, R.string.widget_theme_color_title,
					mWidgetProperties.getColorTextTitle(), "appwidget_color_text_title");

			setupColorChoosePreference(mLayoutRow1, colorViewItemRow1Col4, R.string.widget_theme_color_time,
					mWidgetProperties.getColorTextTimeAndLocation(), "appwidget_color_text_time_and_location");

			setupProSettingsPref(view);
		}
		else {
			// With pro features hidden, no color rows are built and these two dividers are hidden
			// as well.
			view.findViewById(R.id.appwidget_preference_transparency_divider).setVisibility(View.GONE);
			view.findViewById(R.id.appwidget_preference_dim_background_divider).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each case casts newValue to the type its preference delivers: Boolean for checkboxes and
		// Integer for int lists. A mismatched type throws ClassCastException. Returning true
		// accepts the new value.
		switch (preference.getKey()) {
			//appwidget list behaviour
			case "appwidget_list_show_empty_days":
				mWidgetProperties.setShowEmptyDays((boolean) newValue);
				return true;
			case "appwidget_list_show_end_time":
				mWidgetProperties.setListShowEndTime((boolean) newValue);
				return true;
			case "appwidget_list_show_full_title":
				mWidgetProperties.setShowFullTitle((boolean) newValue);
				return true;
			case "appwidget_list_show_multiday_items_new":
				mWidgetProperties.setShowMultiDayItems((int) newValue);
				return true;
			case "appwidget_list_show_location":
				mWidgetProperties.setListShowLocation((boolean) newValue);
				return true;
			case "appwidget_list_show_reminder":
				mWidgetProperties.setListShowReminder((boolean) newValue);
				return true;
			case "appwidget_list_show_phone_btn":
				mWidgetProperties.setListShowPhoneButton((boolean) newValue);
				return true;
			case "appwidget_list_show_email_btn":
				mWidgetProperties.setListShowEmailButton((boolean) newValue);
				return true;
			case "appwidget_list_show_location_btn":
				mWidgetProperties.setListShowLocationButton((boolean) newValue);
				return true;
			case "appwidget_list_show_postpone_btn":
				mWidgetProperties.setListShowPostponeButton((boolean) newValue);
				return true;
			case "appwidget_list_indent_header":
				mWidgetProperties.setIndentHeader((boolean) newValue);
				return true;

			//list design
			case "appwidget_list_layout":
				// Layout 0 forces any color box value other than 0 or 5 to 1 and disables full
				// title; any positive layout forces it to 2 and re-enables full title. Example:
				// layout 2 with color box 1 gives color box 2, while color box 5 stays 5. A
				// negative layout is only stored.
				int listStyleInt = (int) newValue;

				mWidgetProperties.setListLayout(listStyleInt);

				if (listStyleInt == 0) {
					if (mPreferenceColorBoxLayout.getValue() != 0 && mPreferenceColorBoxLayout.getValue() != 5) {
						mPreferenceColorBoxLayout.setValue(1);
					}

					// The full-title preference belongs to the activity and may be null, so it is
					// checked first.
					if (mActivity.mPreferenceShowFullTitle != null) {
						mActivity.mPreferenceShowFullTitle.setEnabled(false);
						mActivity.mPreferenceShowFullTitle.setSummary(mActivity.getString(R.string.widget_show_full_title_sum));
					}
				}
				else if (listStyleInt > 0) {
					if (mPreferenceColorBoxLayout.getValue() != 0 && mPreferenceColorBoxLayout.getValue() != 5) {
						mPreferenceColorBoxLayout.setValue(2);
					}

					if (mActivity.mPreferenceShowFullTitle != null) {
						mActivity.mPreferenceShowFullTitle.setEnabled(true);
						mActivity.mPreferenceShowFullTitle.setSummary("");
					}
				}
				return true;
			case "appwidget_show_weeknumbers":
				mWidgetProperties.setShowWeekNumbers((boolean) newValue);
				return true;

			//color box
			case "appwidget_colorbox_layout":
				int colorboxThemeInt = (int) newValue;

				mWidgetProperties.setColorBoxLayout(colorboxThemeInt);

				if (mCheckBoxPreferenceBirthdayBadge != null) {
					// The birthday badge is enabled only for color box layouts 1, 2 and 5; for
					// example, layout 3 disables it.
					mCheckBoxPreferenceBirthdayBadge.setEnabled(colorboxThemeInt == 1 || colorboxThemeInt == 2 || colorboxThemeInt == 5);
				}
				return true;
			case "appwidget_size_colorbox":
				mWidgetProperties.setColorBoxSize((int) newValue);
				return true;

			//checkbox/button settings
			case "appwidget_list_show_header_add_btn":
				mWidgetProperties.setShowHeaderAddButtons((boolean) newValue);
				return true;
			case "appwidget_button_reload":
				mWidgetProperties.setShowReloadButton((boolean) newValue);
				return true;
			case "appwidget_button_configuration":
				mWidgetProperties.setShowConfigurationButton((boolean) newValue);
				return true;
			case "appwidget_button_new_event_task":
				mWidgetProperties.setShowEventTaskButton((boolean) newValue);
				return true;
			case "appwidget_button_new_event_task_voiceinput":
				mWidgetProperties.setShowVoiceInputButton((boolean) newValue);
				return true;
			case "appwidget_button_new_task":
				mWidgetProperties.setShowTaskButton((boolean) newValue);
				return true;
			case "appwidget_task_show_overdue":
				mWidgetProperties.setShowOverdueTasks((boolean) newValue);
				return true;
			case "appwidget_task_show_nodue":
				mWidgetProperties.setShowNodueTasks((boolean) newValue);
				return true;
			case "appwidget_task_hide_completed":
				mWidgetProperties.setHideCompletedTasks((boolean) newValue);
				return true;

			//fonts
			case "appwidget_font_day":
				mWidgetProperties.setFontSizeDay((int) newValue);
				return true;
			case "appwidget_font_title":
				mWidgetProperties.setFontSizeTitle((int) newValue);
				return true;
			case "appwidget_font_time":
				mWidgetProperties.setFontSizeTime((int) newValue);
				return true;

			case "appwidget_hide_allday":
				mWidgetProperties.setHideAllDay((int) newValue);
				return true;

			case "appwidget_hide_task_checkbox":
				mWidgetProperties.setHideTaskCheckBox((boolean) newValue);
				return true;
			case "appwidget_hide_cancelled_events":
				mWidgetProperties.setHideCancelledEvents((boolean) newValue);
				return true;
			case "appwidget_hide_event_visibility":
				mWidgetProperties.setEventVisibility((int)newValue);
				return true;
			case "appwidget_date_show":
				mWidgetProperties.setDateShow((boolean) newValue);
				// The date-start preference stays enabled exactly when the date is shown.
				if (mActivity.mPrefClickOnDateStarts != null) {
					mActivity.mPrefClickOnDateStarts.setEnabled((boolean) newValue);
				}
				return true;
			case "appwidget_date_starts":
				mWidgetProperties.setDateStarts((int) newValue);
				return true;
			case "appwidget_list_show_subtasks":
				mWidgetProperties.setShowSubTask((boolean) newValue);
				return true;
			default:
				// Keys not listed here go to the base fragment.
				return super.onPreferenceChange(preference, newValue);
		}
	}

	@Override
	protected void setChosenColor(String preferenceKey, String newHexValue, final int newIntValue) {
		// Both the key and the key-to-view map must be present; otherwise neither the swatch nor
		// the properties change.
		if (preferenceKey != null && mKeyViewMap != null) {
			OverlayImageView viewToColor = mKeyViewMap.get(preferenceKey);
			// The swatch is repainted first, and the key then selects which property setter
			// receives the int color.
			setupColorChooseView(viewToColor, newHexValue, newIntValue, preferenceKey);

			switch (preferenceKey) {
				case "appwidget_color_background":
					mWidgetProperties.setColorBackground(newIntValue);
					break;
				case "appwidget_color_background_today_list":
					mWidgetProperties.setColorBackgroundTodayList(newIntValue);
					break;
				case "appwidget_color_buttons":
					mWidgetProperties.setColorButtons(newIntValue);
					break;
				case "appwidget_color_text_days_ahead":
					break;
				case "appwidget_color_divider":
					mWidgetProperties.setColorDivider(newIntValue);
					break;
				case "appwidget_color_list_background":
					mWidgetProperties.setColorListBackground(newIntValue);
					break;
				case "appwidget_color_text_date":
					mWidgetProperties.setColorTextDate(newIntValue);
					break;
				case "appwidget_color_text_title":
					mWidgetProperties.setColorTextTitle(newIntValue);
					break;
				case "appwidget_color_text_time_and_location":
					mWidgetProperties.setColorTextTimeAndLocation(newIntValue);
					break;
				case "appwidget_color_text_listheader":
					// The list header color is stored only for agenda widgets; for other types
					// only the swatch is repainted.
					if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA) {
						mWidgetProperties.setColorTextListHeader(newIntValue);
					}
					break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// A theme is applied only on RESULT_OK with a position different from the current
			// theme. A missing extra reads as position 0.
			case 1234:
				if (resultCode == android.app.Activity.RESULT_OK) {
					int chosenPosition = data.getIntExtra("selected_position", 0);

					if (chosenPosition != mWidgetProperties.getTheme()) {
						mWidgetProperties.setTheme(chosenPosition);

						if (mTextThemeSummary != null) {
							// The position also indexes the theme names array, so it must lie
							// within that array's length.
							mTextThemeSummary.setText(getResources().getStringArray(R.array.appwidget_theme_names)[chosenPosition]);
						}
						if (mPrefSeekBarTransparency != null) {
							// Read back after setTheme, so the seek bar shows whatever
							// transparency the properties now report.
							mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
						}
						// Swatches are repainted from the new properties before the preview is
						// redrawn.
						setColorChooseViews();
						updateWidgetPreview(null, null, false);
					}

				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Repaints each swatch from the current properties after a theme change, and does nothing when
	 * the key-to-view map is null or empty.
	 */
	private void setColorChooseViews() {
		if (mKeyViewMap != null && mKeyViewMap.size() > 0) {
			setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background),
					mWidgetProperties.getColorBackground(), "appwidget_color_background");

			setupColorChooseView(mKeyViewMap.get("appwidget_color_divider"), getString(R.string.widget_theme_color_lines),
					mWidgetProperties.getColorDivider(), "appwidget_color_divider");

			setupColorChooseView(mKeyViewMap.get("appwidget_color_text_date"), getString(R.string.widget_theme_color_current_date),
					mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");

			setupColorChooseView(mKeyViewMap.get("appwidget_color_text_title"), getString(R.string.widget_theme_color_title),
					mWidgetProperties.getColorTextTitle(), "appwidget_color_text_title");

			setupColorChooseView(mKeyViewMap.get("appwidget_color_text_time_and_location"), getString(R.string.widget_theme_color_time),
					mWidgetProperties.getColorTextTimeAndLocation(), "appwidget_color_text_time_and_location");

			setupColorChooseView(mKeyViewMap.get("appwidget_color_buttons"), getString(R.string.widget_theme_color_buttons),
					mWidgetProperties.getColorButtons(), "appwidget_color_buttons");

			setupColorChooseView(mKeyViewMap.get("appwidget_color_list_background"), getString(R.string.widget_theme_color_list),
					mWidgetProperties.getColorListBackground(), "appwidget_color_list_background");

			// mCheckBoxColorizeTitle is used without a null check, so it must already be set when
			// a theme result arrives.
			mCheckBoxColorizeTitle.setChecked(mWidgetProperties.getColorizeTitle());

			// These are agenda-only swatches plus the header divider checkbox. That checkbox is
			// set by setupHeaderDivider, which the agenda fragment calls in onCreateView.
			if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA) {
				setupColorChooseView(mKeyViewMap.get("appwidget_color_text_listheader"), getString(R.string.day),
						mWidgetProperties.getColorTextListHeader(), "appwidget_color_text_listheader");

				setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today_list"), getString(R.string.today),
						mWidgetProperties.getColorBackgroundTodayList(), "appwidget_color_background_today_list");

				mCheckBoxHeaderDivider.setChecked(mWidgetProperties.getHeaderDivider());
			}
		}
	}

	/**
	 * Fills the header-divider row with its title, summary and checkbox state from the properties,
	 * then shows it. Without theming, the summary shows the pro-feature text in the pro color and
	 * the checkbox is disabled.
	 */
	protected void setupHeaderDivider(View view) {
		LinearLayout headerDivider = view.findViewById(R.id.appwidget_preference_header_divider);
		TextView textTitle = headerDivider.findViewById(R.id.appwidget_title);
		textTitle.setText(getString(R.string.widget_prefs_header_divider));

		TextView textSummary = headerDivider.findViewById(R.id.appwidget_summary);
		textSummary.setText(getString(mIsWidgetThemingEnabled ? R.string.widget_prefs_header_divider_summary : R.string.pro_feature));
		if (!mIsWidgetThemingEnabled) {
			textSummary.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));
		}

		mCheckBoxHeaderDivider = headerDivider.findViewById(R.id.appwidget_preference_checkbox);
		mCheckBoxHeaderDivider.setEnabled(mIsWidgetThemingEnabled);
		mCheckBoxHeaderDivider.setChecked(mWidgetProperties.getHeaderDivider());
		headerDivider.setVisibility(View.VISIBLE);

		// A click anywhere on the row toggles the checkbox and writes the new state to the
		// properties; clicks are ignored while theming is disabled.
		headerDivider.setOnClickListener(view1 -> {
			if (mIsWidgetThemingEnabled) {
				mCheckBoxHeaderDivider.setChecked(!mCheckBoxHeaderDivider.isChecked());
				mWidgetProperties.setHeaderDivider(mCheckBoxHeaderDivider.isChecked());
			}
		});
	}
}
