/*
 * Builds and runs the appearance settings for grid-style widgets: the theme picked in a chooser
 * activity, per-widget colors, and the dim and per-weekday background toggles. onCreateView sets
 * up the theme and transparency controls and, for month and week widgets when pro features are not
 * hidden, fills four rows with color swatches. A picked color comes back through setChosenColor,
 * which redraws the swatch and writes the color into mWidgetProperties, while other preference
 * changes reach onPreferenceChange and are copied onto the same object. A new theme from the
 * chooser rewrites the properties first; setColorChooseViews then repaints every registered swatch
 * from them before the preview is redrawn.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.calendar.R;

/**
 * Abstract, so a concrete screen must extend it; it reads mWidgetProperties, mKeyViewMap,
 * mActivity and mIsWidgetThemingEnabled from WidgetPreferenceFragment and never assigns them here.
 */
public abstract class WidgetPreferenceFragmentGrid extends WidgetPreferenceFragment {
    /**
     * Assigned only in setupDimBackgroundPref; setColorChooseViews calls setChecked on it for
     * month widgets without a null check, so that setup must have run before a month widget's
     * swatches are repainted.
     */
    protected CheckBox mCheckBoxDimBackground;

    /**
     * Holds the Monday to Thursday background swatches; it and the Friday row stay null unless
     * onCreateView took the month/week branch, which is why enableDisableWeekdayColorViews
     * null-checks both.
     */
    private LinearLayout mLayoutRow5;
    private LinearLayout mLayoutRow6;
    /**
     * Assigned in setupWeekdayBackgroundPref; enableDisableWeekdayColorViews calls setChecked on
     * it without a null check, so that setup must come first.
     */
    protected CheckBox mCheckBoxIndividualWeekdayBackground;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent builds the view; every lookup below searches inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupThemeChoosePreference(view, mActivity);

        setupBackgroundTransparencyPref(view);

        // When not-activated pro features are to be hidden, no swatch rows are built and the else
        // branch only removes two divider views.
        if (!StoreUtil.hideNotActivatedProFeatures()) {
            // Only month and week widgets get swatch rows; any other widget type keeps just the
            // theme and transparency controls set up above.
            if (mWidgetProperties.getWidgetType() == WidgetType.MONTH || mWidgetProperties.getWidgetType() == WidgetType.WEEK) {
                mLayoutRow1 = (LinearLayout) view.findViewById(R.id.appwidget_appearance_row1);
                // Each swatch row is drawn at full opacity when theming is enabled and at half
                // opacity otherwise; rows two, five and six follow the same rule.
                mLayoutRow1.setAlpha(mIsWidgetThemingEnabled ? 1 : 0.5f);

                mLayoutRow1.setVisibility(View.VISIBLE);
                // Inflated against the row so the item gets that row's layout parameters, but with
                // attachToRoot false it is not added here; the row and the item are both passed to
                // setupColorChoosePreference.
                ViewGroup item1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                ViewGroup item2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                ViewGroup item3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                ViewGroup item4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                setupColorChoosePreference(mLayoutRow1, item1, R.string.widget_theme_color_background, mWidgetProperties.getColorBackground(), "appwidget_color_background");
                setupColorChoosePreference(mLayoutRow1, item2, R.string.widget_theme_color_current_date, mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
                setupColorChoosePreference(mLayoutRow1, item3, R.string.widget_theme_color_text_weekdays, mWidgetProperties.getColorTextWeekdays(), "appwidget_color_text_weekdays");
                setupColorChoosePreference(mLayoutRow1, item4, R.string.today, mWidgetProperties.getColorBackgroundToday(), "appwidget_color_background_today");

                mLayoutRow2 = (LinearLayout) view.findViewById(R.id.appwidget_appearance_row2);
                mLayoutRow2.setAlpha(mIsWidgetThemingEnabled ? 1 : 0.5f);

                ViewGroup item5 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                ViewGroup item6 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

                setupColorChoosePreference(mLayoutRow2, item5, R.string.widget_theme_color_lines, mWidgetProperties.getColorDivider(), "appwidget_color_divider");
                setupColorChoosePreference(mLayoutRow2, item6, R.string.widget_theme_color_buttons, mWidgetProperties.getColorButtons(), "appwidget_color_buttons");

                // Container of the individual weekday background toggle; made visible here and
                // handed to setupWeekdayBackgroundPref further down.
                LinearLayout layoutRow4 = (LinearLayout) view.findViewById(R.id.appwidget_background_colors_weekdays);
                layoutRow4.setVisibility(View.VISIBLE);

                mLayoutRow5 = (LinearLayout) view.findViewById(R.id.appwidget_appearance_row5);
                mLayoutRow5.setAlpha(mIsWidgetThemingEnabled ? 1 : 0.5f);

                ViewGroup item7 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                ViewGroup item8 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                ViewGroup item9 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                ViewGroup item10 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                // Weekday swatches use the longer overload: a short day label for the swatch plus
                // a full day-name string resource as an extra argument.
                setupColorChoosePreference(mLayoutRow5, item7, R.string.monday_short, mWidgetProperties.getColorMonday(), "appwidget_color_monday", R.string.monday);
                setupColorChoosePreference(mLayoutRow5, item8, R.string.tuesday_short, mWidgetProperties.getColorTuesday(), "appwidget_color_tuesday", R.string.tuesday);
                setupColorChoosePreference(mLayoutRow5, item9, R.string.wednesday_short, mWidgetProperties.getColorWednesday(), "appwidget_color_wednesday", R.string.wednesday);
                setupColorChoosePreference(mLayoutRow5, item10, R.string.thursday_short, mWidgetProperties.getColorThursday(), "appwidget_color_thursday", R.string.thursday);

                mLayoutRow6 = (LinearLayout) view.findViewById(R.id.appwidget_appearance_row6);
                mLayoutRow6.setAlpha(mIsWidgetThemingEnabled ? 1 : 0.5f);
                ViewGroup item11 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                ViewGroup item12 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                ViewGroup item13 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                ViewGroup item14 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                setupColorChoosePreference(mLayoutRow6, item11, R.string.friday_short, mWidgetProperties.getColorFriday(), "appwidget_color_friday", R.string.friday);
                setupColorChoosePreference(mLayoutRow6, item12, R.string.saturday_short, mWidgetProperties.getColorSaturday(), "appwidget_color_saturday", R.string.saturday);
                setupColorChoosePreference(mLayoutRow6, item13, R.string.sunday_short, mWidgetProperties.getColorSunday(), "appwidget_color_sunday", R.string.sunday);
                // Seven days fill seven of the eight slots in rows five and six; the last slot
                // goes to setupInvisibleColorChoosePreference instead of a color.
                setupInvisibleColorChoosePreference(mLayoutRow6, item14);

                // Has to run after mLayoutRow5 and mLayoutRow6 are assigned: with theming disabled
                // it sets their alpha without a null check, and with theming enabled it reads the
                // weekday swatches back through mKeyViewMap.
                setupWeekdayBackgroundPref(layoutRow4);

                setupProSettingsPref(view);
            }
        } else {
            view.findViewById(R.id.appwidget_preference_transparency_divider).setVisibility(View.GONE);
            view.findViewById(R.id.appwidget_preference_dim_background_divider).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Each listed key copies the new value onto mWidgetProperties and returns true, which under
     * the androidx Preference contract lets the preference keep the new value; any other key goes
     * to the parent fragment. newValue is cast without a type check, so each key must deliver a
     * Boolean, or an Integer for appwidget_show_prevnext_icons_list and appwidget_date_starts, or
     * the cast throws ClassCastException.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "appwidget_button_new_event_task_voiceinput":
                mWidgetProperties.setShowVoiceInputButton((boolean) newValue);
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
            case "appwidget_button_new_task":
                mWidgetProperties.setShowTaskButton((boolean) newValue);
                return true;
            case "appwidget_hide_cancelled_events":
                mWidgetProperties.setHideCancelledEvents((boolean) newValue);
                return true;
            case "appwidget_task_hide_completed":
                mWidgetProperties.setHideCompletedTasks((boolean) newValue);
                return true;
            case "appwidget_show_prevnext_icons_list":
                mWidgetProperties.setShowPrevNextList((int) newValue);
                return true;
            case "appwidget_show_weeknumbers":
                mWidgetProperties.setShowWeekNumbers((boolean) newValue);
                return true;
            case "appwidget_weekday_bar":
                mWidgetProperties.setShowWeekdayBar((boolean) newValue);
                return true;
            case "appwidget_date_starts":
                mWidgetProperties.setDateStarts(((int) newValue));
                return true;
            case "appwidget_month_shrink_content":
                mWidgetProperties.setShrinkContent((boolean) newValue);
                return true;
            case "appwidget_show_start_time":
                mWidgetProperties.setShowStartTime((boolean) newValue);
                return true;
            default:
                return super.onPreferenceChange(preference, newValue);
        }
    }

    /**
     * Receives the swatch's preference key, its label and the picked color, and does nothing when
     * preferenceKey or mKeyViewMap is null. Otherwise it redraws the swatch first and then stores
     * the color; a key with no case below still gets its view redrawn but changes no property.
     * Example: preferenceKey "appwidget_color_friday" with color 0xFF00FF00 redraws the Friday
     * swatch and calls setColorFriday(0xFF00FF00).
     */
    @Override
    protected void setChosenColor(@Nullable String preferenceKey, String key, int color) {
        if (preferenceKey != null && mKeyViewMap != null) {
            setupColorChooseView(mKeyViewMap.get(preferenceKey), key, color, preferenceKey);

            // The switch also lists timeline, week-area and daypro keys that onCreateView here
            // builds no swatches for; those cases only matter when views under those keys are
            // present in mKeyViewMap.
            switch (preferenceKey) {
                case "appwidget_color_background":
                    mWidgetProperties.setColorBackground(color);
                    break;
                case "appwidget_color_monday":
                    mWidgetProperties.setColorMonday(color);
                    break;
                case "appwidget_color_tuesday":
                    mWidgetProperties.setColorTuesday(color);
                    break;
                case "appwidget_color_wednesday":
                    mWidgetProperties.setColorWednesday(color);
                    break;
                case "appwidget_color_thursday":
                    mWidgetProperties.setColorThursday(color);
                    break;
                case "appwidget_color_friday":
                    mWidgetProperties.setColorFriday(color);
                    break;
                case "appwidget_color_saturday":
                    mWidgetProperties.setColorSaturday(color);
                    break;
                case "appwidget_color_sunday":
                    mWidgetProperties.setColorSunday(color);
                    break;
                case "appwidget_color_text_weekdays":
                    mWidgetProperties.setColorTextWeekdays(color);
                    break;
                case "appwidget_color_text_date":
                    mWidgetProperties.setColorTextDate(color);
                    break;
                case "appwidget_color_divider":
                    mWidgetProperties.setColorDivider(color);
                    break;
                case "appwidget_color_buttons":
                    mWidgetProperties.setColorButtons(color);
                    break;
                case "appwidget_color_timeline":
                    mWidgetProperties.setColorTimeline(color);
                    break;
                case "appwidget_color_week_allday_area":
                    mWidgetProperties.setColorWeekAllDay(color);
                    break;
                case "appwidget_color_week_bg_timeline":
                    mWidgetProperties.setColorWeekBGTimeline(color);
                    break;
                case "appwidget_color_week_hours":
                    mWidgetProperties.setColorWeekHours(color);
                    break;
                case "appwidget_color_week_bg_footer":
                    mWidgetProperties.setColorWeekBGFooter(color);
                    break;
                case "appwidget_color_week_buttons_prevnext":
                    mWidgetProperties.setColorWeekButtonsPrevNext(color);
                    break;
                case "appwidget_color_text_daypro_text":
                    mWidgetProperties.setColorDayProText(color);
                    break;
                case "appwidget_color_text_daypro_headlines":
                    mWidgetProperties.setColorDayProHeadlines(color);
                    break;
                case "appwidget_color_bg_daypro_day":
                    mWidgetProperties.setColorBackgroundDayProDay(color);
                    break;
                case "appwidget_color_bg_daypro_sidebar":
                    mWidgetProperties.setColorBackgroundDayProSidebar(color);
                    break;
                case "appwidget_color_background_today":
                    mWidgetProperties.setColorBackgroundToday(color);
                    break;
                case "appwidget_color_text_daynumbers":
                    mWidgetProperties.setColorTextDaynumbers(color);
                    break;
            }
        }
    }

    /**
     * Request code 1234 carries the theme chooser's answer, and any other code goes to the parent.
     * A cancelled result or an unchanged position does nothing. Otherwise setTheme runs first, so
     * the summary, the transparency bar and the swatches all read the properties as they are after
     * the theme change, and the preview is redrawn last. Example: current theme 0 and
     * selected_position 3 makes the summary show entry 3 of appwidget_theme_names.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234: result of the theme chooser
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to 0 when the extra is absent; the position is also used as an index
                // into appwidget_theme_names, so it must lie inside that array.
                int position = data.getIntExtra("selected_position", 0);
                if (position != mWidgetProperties.getTheme()) {
                    mWidgetProperties.setTheme(position);

                    if (mTextThemeSummary != null) {
                        mTextThemeSummary.setText(getResources().getStringArray(R.array.appwidget_theme_names)[position]);
                    }

                    if (mPrefSeekBarTransparency != null) {
                        // Re-read from the properties rather than kept, so the bar shows whatever
                        // transparency the properties hold after setTheme.
                        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
                    }
                    setColorChooseViews();
                    updateWidgetPreview(null, null, false);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Repaints each registered swatch from the current mWidgetProperties values without changing
     * any property, and does nothing when mKeyViewMap is null or empty. Four swatches are
     * repainted for every widget type; the weekday and today swatches only for month and week;
     * then the daynumbers swatch and the dim checkbox for month, or six timeline, hours and footer
     * swatches for week.
     */
    protected void setColorChooseViews() {
        if (mKeyViewMap != null && mKeyViewMap.size() > 0) {
            setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background), mWidgetProperties.getColorBackground(), "appwidget_color_background");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_text_date"), getString(R.string.widget_theme_color_current_date), mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_buttons"), getString(R.string.widget_theme_color_buttons), mWidgetProperties.getColorButtons(), "appwidget_color_buttons");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_divider"), getString(R.string.widget_theme_color_lines), mWidgetProperties.getColorDivider(), "appwidget_color_divider");

            if (mWidgetProperties.getWidgetType() == WidgetType.MONTH || mWidgetProperties.getWidgetType() == WidgetType.WEEK) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_weekdays"), getString(R.string.widget_theme_color_text_weekdays), mWidgetProperties.getColorTextWeekdays(), "appwidget_color_text_weekdays");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today"), getString(R.string.today), mWidgetProperties.getColorBackgroundToday(), "appwidget_color_background_today");

                setupColorChooseView(mKeyViewMap.get("appwidget_color_monday"), getString(R.string.monday_short), mWidgetProperties.getColorMonday(), "appwidget_color_monday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_tuesday"), getString(R.string.tuesday_short), mWidgetProperties.getColorTuesday(), "appwidget_color_tuesday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_wednesday"), getString(R.string.wednesday_short), mWidgetProperties.getColorWednesday(), "appwidget_color_wednesday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_thursday"), getString(R.string.thursday_short), mWidgetProperties.getColorThursday(), "appwidget_color_thursday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_friday"), getString(R.string.friday_short), mWidgetProperties.getColorFriday(), "appwidget_color_friday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_saturday"), getString(R.string.saturday_short), mWidgetProperties.getColorSaturday(), "appwidget_color_saturday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_sunday"), getString(R.string.sunday_short), mWidgetProperties.getColorSunday(), "appwidget_color_sunday");

                // Re-applies the weekday swatches' enabled state and the rows' opacity, since the
                // properties just read may hold a different individual-weekday setting than the
                // one shown.
                enableDisableWeekdayColorViews();
            }

            if (mWidgetProperties.getWidgetType() == WidgetType.MONTH) {
                // Non-null only if setupDimBackgroundPref has already run for this view.
                mCheckBoxDimBackground.setChecked(mWidgetProperties.getDimBackground());

                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_daynumbers"), getString(R.string.widget_theme_color_text_daynumbers), mWidgetProperties.getColorTextDaynumbers(), "appwidget_color_text_daynumbers");
            } else if (mWidgetProperties.getWidgetType() == WidgetType.WEEK) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_allday_area"), getString(R.string.widget_theme_color_allday), mWidgetProperties.getColorWeekAllDay(), "appwidget_color_week_allday_area");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_timeline"), getString(R.string.widget_theme_color_timeline), mWidgetProperties.getColorTimeline(), "appwidget_color_timeline");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_timeline"), getString(R.string.widget_theme_color_hours), mWidgetProperties.getColorWeekBGTimeline(), "appwidget_color_week_bg_timeline");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_hours"), getString(R.string.widget_theme_color_bg_hours), mWidgetProperties.getColorWeekHours(), "appwidget_color_week_hours");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_footer"), getString(R.string.widget_theme_color_footer), mWidgetProperties.getColorWeekBGFooter(), "appwidget_color_week_bg_footer");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_buttons_prevnext"), getString(R.string.widget_theme_color_prev_next), mWidgetProperties.getColorWeekButtonsPrevNext(), "appwidget_color_week_buttons_prevnext");
            }
        }
    }


    /**
     * Shows the dim background row and binds its checkbox to the properties. A tap on the whole
     * row flips the state, and only while theming is enabled; otherwise the checkbox is disabled
     * and the summary shows the pro-feature text in the pro color.
     */
    protected void setupDimBackgroundPref(View parentView) {
        LinearLayout layoutDimBackground = (LinearLayout) parentView.findViewById(R.id.appwidget_preference_dim_background);
        TextView title = (TextView) layoutDimBackground.findViewById(R.id.appwidget_title);
        title.setText(getString(R.string.widget_prefs_dim_background));
        TextView summary = (TextView) layoutDimBackground.findViewById(R.id.appwidget_summary);
        summary.setText(mIsWidgetThemingEnabled ? getString(R.string.widget_prefs_dim_background_summary) : getString(R.string.pro_feature));
        if (!mIsWidgetThemingEnabled) {
            summary.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));
        }

        mCheckBoxDimBackground = (CheckBox) layoutDimBackground.findViewById(R.id.appwidget_preference_checkbox);
        mCheckBoxDimBackground.setEnabled(mIsWidgetThemingEnabled);
        mCheckBoxDimBackground.setChecked(mWidgetProperties.getDimBackground());
        layoutDimBackground.setVisibility(View.VISIBLE);
        layoutDimBackground.setOnClickListener(v -> {
            if (mIsWidgetThemingEnabled) {
                mCheckBoxDimBackground.setChecked(!mCheckBoxDimBackground.isChecked());
                // Reads the checkbox back after flipping it, so the stored flag always equals what
                // the checkbox now shows.
                mWidgetProperties.setDimBackground(mCheckBoxDimBackground.isChecked());
            }
        });
    }

    /**
     * With theming on, the checkbox and row opacity come from enableDisableWeekdayColorViews. With
     * theming off, the checkbox shows the stored value but both weekday rows are dimmed whatever
     * that value is, and a tap on the row changes nothing.
     */
    private void setupWeekdayBackgroundPref(View parentView) {
        LinearLayout layoutDimBackground = (LinearLayout) parentView.findViewById(R.id.appwidget_preference_individual_weekday_background);
        TextView title = (TextView) layoutDimBackground.findViewById(R.id.appwidget_title);
        title.setText(getString(R.string.widget_prefs_individual_weekday_background));
        TextView summary = (TextView) layoutDimBackground.findViewById(R.id.appwidget_summary);
        summary.setText(mIsWidgetThemingEnabled ? getString(R.string.widget_prefs_individual_weekday_background_summary) : getString(R.string.pro_feature));

        mCheckBoxIndividualWeekdayBackground = (CheckBox) layoutDimBackground.findViewById(R.id.appwidget_preference_checkbox);
        mCheckBoxIndividualWeekdayBackground.setEnabled(mIsWidgetThemingEnabled);

        if (mIsWidgetThemingEnabled) {
            enableDisableWeekdayColorViews();
        } else {
            summary.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));
            mCheckBoxIndividualWeekdayBackground.setChecked(mWidgetProperties.getUseIndividualWeekdaysBackground());
            mLayoutRow5.setAlpha(0.5f);
            mLayoutRow6.setAlpha(0.5f);
        }

        layoutDimBackground.setOnClickListener(v -> {
            if (mIsWidgetThemingEnabled) {
                // Stores the opposite of the checkbox's current state, then
                // enableDisableWeekdayColorViews copies the stored flag back onto the checkbox, so
                // the property leads and the checkbox follows. Example: unchecked box gives stored
                // true, then the box becomes checked, both rows go to full opacity and the seven
                // weekday swatches are enabled.
                mWidgetProperties.setUseIndividualWeekdaysBackground(!mCheckBoxIndividualWeekdayBackground.isChecked());
                enableDisableWeekdayColorViews();
            }
        });
    }

    /**
     * Syncs the checkbox, the opacity of the two weekday rows and the enabled state of the seven
     * weekday swatches to the stored flag. A missing row or a day with no registered view is
     * skipped, but mKeyViewMap itself must not be null.
     */
    private void enableDisableWeekdayColorViews() {
        boolean isChecked = mWidgetProperties.getUseIndividualWeekdaysBackground();
        mCheckBoxIndividualWeekdayBackground.setChecked(isChecked);

        if (mLayoutRow5 != null) {
            mLayoutRow5.setAlpha(isChecked ? 1 : 0.5f);
        }
        if (mLayoutRow6 != null) {
            mLayoutRow6.setAlpha(isChecked ? 1 : 0.5f);
        }

        View view = mKeyViewMap.get("appwidget_color_monday");
        if (view != null) {
            view.setEnabled(isChecked);
        }

        view = mKeyViewMap.get("appwidget_color_tuesday");
        if (view != null) {
            view.setEnabled(isChecked);
        }

        view = mKeyViewMap.get("appwidget_color_wednesday");
        if (view != null) {
            view.setEnabled(isChecked);
        }

        view = mKeyViewMap.get("appwidget_color_thursday");
        if (view != null) {
            view.setEnabled(isChecked);
        }

        view = mKeyViewMap.get("appwidget_color_friday");
        if (view != null) {
            view.setEnabled(isChecked);
        }

        view = mKeyViewMap.get("appwidget_color_saturday");
        if (view != null) {
            view.setEnabled(isChecked);
        }

        view = mKeyViewMap.get("appwidget_color_sunday");
        if (view != null) {
            view.setEnabled(isChecked);
        }
    }
}
