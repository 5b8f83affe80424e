package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetThemeColors;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.configuration.WidgetThemeDialogFragment;
import com.welmerel.bizcal.appwidgets.configuration.view.PreferenceSeekBar;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.view.OverlayImageView;
import com.welmerel.calendar.R;

import java.util.HashMap;

/**
 * Base settings page inside the widget configuration activity. Subclasses build rows of color
 * tiles and preferences. This class links each tile to the color picker, keeps a tile-by-key map,
 * and redraws the preview when values change.
 */
public class WidgetPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Row containers that subclasses fill with color tiles through setupColorChoosePreference;
     * this class itself never reads them.
     */
    protected LinearLayout mLayoutRow1;
    protected LinearLayout mLayoutRow2;
    protected LinearLayout mLayoutRow3;
    protected LinearLayout mLayoutRow4;
    /**
     * Index of this page in the pager, read from the fragment arguments in onCreate; it stays 0
     * when no arguments are given.
     */
    protected int mCurrentPageNumber;

    /**
     * Host activity, cast in onCreate; it supplies the shared WidgetProperties, the preview
     * fragment, the widget id and the items handed to the theme dialog.
     */
    protected WidgetConfigureActivity mActivity;
    /**
     * The same WidgetProperties object the activity holds, so every setter called here changes the
     * settings the activity and the preview read.
     */
    protected WidgetProperties mWidgetProperties;
    /**
     * Maps a preference key to its color tile so the transparency listener can push recomputed
     * colors back to the right tile; a key with no tile yields null, which setupColorChooseView
     * ignores.
     */
    protected HashMap<String, OverlayImageView> mKeyViewMap;
    /**
     * Individual calendar and task list pickers, enabled only while the matching use-app choice is
     * 1; when a subclass leaves one null, onPreferenceChange skips that key's handling.
     */
    protected MultiSelectListPreference mPrefCalendarsIndividual;
    protected MultiSelectListPreference mPrefTaskListsIndividual;
    protected PreferenceSeekBar mPrefSeekBarTransparency;
    protected TextView mTextThemeSummary;
    protected CheckBox mCheckBoxColorizeTitle;
    /**
     * Cached result of the feature check; it gates tile clicks, the colorize checkbox and the
     * relabelled pro row.
     */
    protected boolean mIsWidgetThemingEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a WidgetConfigureActivity; properties are copied only when
        // an activity is attached.
        mActivity = (WidgetConfigureActivity) getActivity();
        if (mActivity != null) {
            mWidgetProperties = mActivity.mWidgetProperties;
        }
        // Created here, before any setup method runs, because setupColorChoosePreference stores
        // tiles into it.
        mKeyViewMap = new HashMap<>();
        mIsWidgetThemingEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);

        Bundle args = getArguments();
        if (args != null) {
            mCurrentPageNumber = args.getInt("preference.fragment.viewpager.position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses look up their rows and preference views inside this inflated layout.
        return inflater.inflate(R.layout.appwidget_preferences_appearance, container, false);
    }

    /**
     * Decides whether the preview needs redrawing. A change listener runs before the new value is
     * stored, so an IntListPreference still returns its old value here; the preview redraws only
     * if that differs (old 0, new 0 skips; old 0, new 1 redraws). Every other preference,
     * including the null one sent by the transparency listener, always redraws.
     */
    protected void updateWidgetPreview(Preference preference, Object newValue, boolean redrawBackground) {
        if (preference instanceof IntListPreference) {
            int value = ((IntListPreference) preference).getValue();
            // newValue must be an Integer for IntListPreference keys; the cast unboxes it.
            int newValueInt = (int) newValue;
            if (value != newValueInt) {
                mActivity.mWidgetConfigurePreviewFragment.redrawPreview(false, redrawBackground);
            }
        } else {
            mActivity.mWidgetConfigurePreviewFragment.redrawPreview(false, redrawBackground);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the three use-app keys update WidgetProperties here. Every key, handled or not,
        // then reaches the preview update and the change is accepted.
        switch (preference.getKey()) {
            case "appwidget_widget_calendars_use_app":
                // The individual picker is enabled only for value 1, and its click action runs
                // only on a real switch to 1. Example: stored 0, new 1 enables it and calls
                // executeOnClick; stored 1, new 1 just keeps it enabled.
                if (newValue instanceof Integer && mPrefCalendarsIndividual != null) {
                    int newValueInt = (int) newValue;
                    mPrefCalendarsIndividual.setEnabled(newValueInt == 1);
                    mWidgetProperties.setCalendarsUseApp((int) newValue);
                    int value = ((IntListPreference) preference).getValue();
                    if (newValueInt == 1 && value != newValueInt) {
                        if (mPrefCalendarsIndividual.isEnabled()) {
                            mPrefCalendarsIndividual.executeOnClick();
                        }
                    }
                }
                break;
            case "appwidget_widget_birthdays_use_app":
                // Birthdays have no individual picker, so only the property is stored.
                if (newValue instanceof Integer) {
                    mWidgetProperties.setBirthdaysUseApp((int) newValue);
                }
                break;
            case "appwidget_widget_tasklists_use_app":
                // Same flow as the calendar case, applied to the task list picker.
                if (newValue instanceof Integer && mPrefTaskListsIndividual != null) {
                    int newValueInt = (int) newValue;
                    mPrefTaskListsIndividual.setEnabled(newValueInt == 1);
                    mWidgetProperties.setTaskListsUseApp((int) newValue);
                    int value = ((IntListPreference) preference).getValue();
                    if (newValueInt == 1 && value != newValueInt) {
                        if (mPrefTaskListsIndividual.isEnabled()) {
                            mPrefTaskListsIndividual.executeOnClick();
                        }
                    }
                }
                break;
        }
        // Background redraw is requested for every preference change.
        updateWidgetPreview(preference, newValue, true);
        // Returning true lets the preference store the new value.
        return true;
    }

    protected void setupThemeChoosePreference(View root, Context context) {
        LinearLayout preferenceResetBackground = (LinearLayout) root.findViewById(R.id.appwidget_preference_reset_background);
        // The reset-background row is always hidden on this page.
        preferenceResetBackground.setVisibility(View.GONE);

        mTextThemeSummary = (TextView) root.findViewById(R.id.appwidget_theme_summary);
        // The stored theme is used as an index into appwidget_theme_names, so it must fall inside
        // that array.
        mTextThemeSummary.setText(getResources().getStringArray(R.array.appwidget_theme_names)[mWidgetProperties.getTheme()]);
        LinearLayout preferenceTheme = (LinearLayout) root.findViewById(R.id.appwidget_theme);
        // Opens the theme dialog through DialogActivity with request code 1234, passing the
        // current theme, the shared properties, the widget id and the activity's items.
        preferenceTheme.setOnClickListener(v -> DialogActivity.open(WidgetPreferenceFragment.this, 1234, WidgetThemeDialogFragment.class, WidgetThemeDialogFragment.createBundle(getString(R.string.widget_theme), mWidgetProperties.getTheme(), mWidgetProperties, mActivity.mAppWidgetId, mActivity.getItems())));
    }

    protected void setupColorChoosePreference(LinearLayout parent, ViewGroup child, @StringRes int name, @ColorInt int color, String key) {
        // A dialog summary of 0 means none, so the tile's own title string is reused as the
        // picker's name.
        setupColorChoosePreference(parent, child, name, color, key, 0);
    }

    /**
     * Expects child to hold a FrameLayout at index 0, whose child at index 1 is the color tile,
     * and a title TextView at index 1; any other layout makes these casts fail. The child is added
     * to parent before it is wired.
     */
    protected void setupColorChoosePreference(LinearLayout parent, ViewGroup child, @StringRes int name, @ColorInt int color, String key, @StringRes int dialogSummary) {
        parent.addView(child);
        TextView title = (TextView) child.getChildAt(1);
        title.setText(name);
        FrameLayout frame = (FrameLayout) child.getChildAt(0);
        OverlayImageView colorTile = (OverlayImageView) frame.getChildAt(1);

        // Example: with name R.string.day and summary 0, the picker gets the day string; with a
        // nonzero summary, it gets that string instead.
        setupColorChooseView(colorTile, dialogSummary != 0 ? getString(dialogSummary) : getString(name), color, key);

        // Registers the tile so later alpha changes can find it; a repeated key replaces the tile
        // stored earlier.
        mKeyViewMap.put(key, colorTile);
    }

    protected void setupInvisibleColorChoosePreference(LinearLayout parent, ViewGroup child) {
        parent.addView(child);
        // INVISIBLE rather than GONE keeps the empty slot's space in the row.
        child.setVisibility(View.INVISIBLE);
    }

    /**
     * Paints the tile and attaches a picker listener that captures the given color. The
     * transparency listener calls this again so the captured color follows the new alpha. A null
     * tile does nothing.
     */
    protected void setupColorChooseView(OverlayImageView colorTile, String name, @ColorInt int color, String key) {
        if (colorTile != null) {
            colorTile.setBackgroundColor(color);
            colorTile.setOnClickListener(view -> {
                if (mIsWidgetThemingEnabled) {
                    // The palette is chosen by the current theme index; the passed color is the
                    // picker's starting color, and key and name travel with the request.
                    ColorPickerDialogFragment.showDialog(mActivity, WidgetPreferenceFragment.this, "TAG:color.picker.dialog.fragment.theme.color.widget.prefs", this::setChosenColor, WidgetThemeColors.APPWIDGET_THEME_DIALOG_COLORS[mWidgetProperties.getTheme()], color, true, true, 5, false, key, name);
                }
            });
            // With the feature off, the tile is disabled, and the listener also checks the flag
            // before opening the picker.
            colorTile.setEnabled(mIsWidgetThemingEnabled);
        }
    }

    /**
     * Hook that subclasses override to store the chosen color for the key.
     */
    protected void setChosenColor(String key, String name, @ColorInt int color) {
        // setChosenColor implemented in subclasses
    }

    /**
     * Unpacks a picker result: the key and name come back unchanged, and the color defaults to 0
     * when absent. Colors not taken from the palette are recorded through ColorUtil before the
     * hook runs. A null bundle is ignored.
     */
    public void setChosenColor(Bundle bundle) {
        if (bundle != null) {
            String key = bundle.getString("content_untouched_value_string");
            String name = bundle.getString("content_untouched_value_string_2");
            int color = bundle.getInt("content_selected_color", 0);
            boolean isFromPalette = bundle.getBoolean("content_is_from_palette", false);
            if (!isFromPalette) {
                ColorUtil.updateLastUsedCustomColors(mActivity, color, 5);
            }

            setChosenColor(key, name, color);
        }
    }

    protected void setupProSettingsPref(View root) {
        // Acts only when the feature is off: the background row is relabelled as a pro feature,
        // its checkbox is disabled and the row is made visible. With the feature on, the row stays
        // as the layout defines it.
        if (!mIsWidgetThemingEnabled) {
            LinearLayout preference = (LinearLayout) root.findViewById(R.id.appwidget_preference_widget_background);
            TextView title = (TextView) preference.findViewById(R.id.appwidget_title);
            title.setText(getString(R.string.widget_prefs_individual_widget_colors));
            TextView summary = (TextView) preference.findViewById(R.id.appwidget_summary);
            summary.setText(getString(R.string.pro_feature));
            summary.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));
            CheckBox checkBox = (CheckBox) preference.findViewById(R.id.appwidget_preference_checkbox);
            checkBox.setEnabled(mIsWidgetThemingEnabled);
            preference.setVisibility(View.VISIBLE);
        }
    }

    protected void setupBackgroundTransparencyPref(View child) {
        mPrefSeekBarTransparency = (PreferenceSeekBar) child.findViewById(R.id.appwidget_preference_widget_background_transparency);
        // The seek bar starts from the stored transparency, a 0–100 percentage.
        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
        mPrefSeekBarTransparency.setOnValueChangedListener(newTransparency -> {
            mWidgetProperties.setBackgroundTransparency(newTransparency);
            // Converts the percentage to an alpha from 0 to 255: 40 gives 102, 50 gives 127.5
            // rounded to 128, and 100 gives 255.
            int newAlpha = Math.round(newTransparency / 100f * 255f);
            int color;

            // Each transparency setter returns the color it stored, which is handed back to its
            // tile so the tile and the picker's starting color match the saved value.
            color = mWidgetProperties.setColorBackgroundTransparency(newAlpha);
            setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background), color, "appwidget_color_background");
            // Week and month widgets share one set of background colors and agenda has its own;
            // any other type gets only the main background update.
            switch (mWidgetProperties.getWidgetType()) {
                case WEEK:
                case MONTH:
                    color = mWidgetProperties.setColorBackgroundDayProDayTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_bg_daypro_day"), getString(R.string.day), color, "appwidget_color_bg_daypro_day");
                    color = mWidgetProperties.setColorBackgroundDayProSidebarTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_bg_daypro_sidebar"), getString(R.string.widget_theme_color_background_sidebar), color, "appwidget_color_bg_daypro_sidebar");
                    color = mWidgetProperties.setColorWeekBGTimelineTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_timeline"), getString(R.string.widget_theme_color_hours), color, "appwidget_color_week_bg_timeline");
                    color = mWidgetProperties.setColorWeekBGFooterTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_footer"), getString(R.string.widget_theme_color_footer), color, "appwidget_color_week_bg_footer");
                    color = mWidgetProperties.setColorWeekAllDayTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_week_allday_area"), getString(R.string.widget_theme_color_allday), color, "appwidget_color_week_allday_area");
                    color = mWidgetProperties.setColorBackgroundTodayTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today"), getString(R.string.today), color, "appwidget_color_background_today");
                    // Weekday colors change only when individual weekday backgrounds are on. Each
                    // keeps its RGB and takes the new alpha; for example, 0xFF3366CC with alpha
                    // 102 becomes 0x663366CC.
                    if (mWidgetProperties.getUseIndividualWeekdaysBackground()) {
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorMonday()), Color.green(mWidgetProperties.getColorMonday()), Color.blue(mWidgetProperties.getColorMonday()));
                        mWidgetProperties.setColorMonday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_monday"), getString(R.string.monday_short), color, "appwidget_color_monday");
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorTuesday()), Color.green(mWidgetProperties.getColorTuesday()), Color.blue(mWidgetProperties.getColorTuesday()));
                        mWidgetProperties.setColorTuesday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_tuesday"), getString(R.string.tuesday_short), color, "appwidget_color_tuesday");
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorWednesday()), Color.green(mWidgetProperties.getColorWednesday()), Color.blue(mWidgetProperties.getColorWednesday()));
                        mWidgetProperties.setColorWednesday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_wednesday"), getString(R.string.wednesday_short), color, "appwidget_color_wednesday");
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorThursday()), Color.green(mWidgetProperties.getColorThursday()), Color.blue(mWidgetProperties.getColorThursday()));
                        mWidgetProperties.setColorThursday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_thursday"), getString(R.string.thursday_short), color, "appwidget_color_thursday");
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorFriday()), Color.green(mWidgetProperties.getColorFriday()), Color.blue(mWidgetProperties.getColorFriday()));
                        mWidgetProperties.setColorFriday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_friday"), getString(R.string.friday_short), color, "appwidget_color_friday");
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorSaturday()), Color.green(mWidgetProperties.getColorSaturday()), Color.blue(mWidgetProperties.getColorSaturday()));
                        mWidgetProperties.setColorSaturday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_saturday"), getString(R.string.saturday_short), color, "appwidget_color_saturday");
                        color = Color.argb(newAlpha, Color.red(mWidgetProperties.getColorSunday()), Color.green(mWidgetProperties.getColorSunday()), Color.blue(mWidgetProperties.getColorSunday()));
                        mWidgetProperties.setColorSunday(color);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_sunday"), getString(R.string.sunday_short), color, "appwidget_color_sunday");
                    }
                    break;
                case AGENDA:
                    // Agenda widgets update their today-row and list backgrounds with the same
                    // alpha.
                    color = mWidgetProperties.setColorBackgroundTodayListTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today_list"), getString(R.string.today), color, "appwidget_color_background_today_list");
                    color = mWidgetProperties.setColorListBackgroundTransparency(newAlpha);
                    setupColorChooseView(mKeyViewMap.get("appwidget_color_list_background"), getString(R.string.widget_theme_color_list), color, "appwidget_color_list_background");
                    break;
            }
            // The null preference takes updateWidgetPreview's unconditional branch, passing false
            // for redrawBackground.
            updateWidgetPreview(null, null, false);
        });
    }

    /**
     * Sets up the always-visible colorize-title row: its title, a summary that depends on the
     * feature flag, and a checkbox initialised from the stored setting.
     */
    protected void setupColorizeTitle(View root) {
        LinearLayout preference = (LinearLayout) root.findViewById(R.id.appwidget_preference_colorize_title);
        TextView title = (TextView) preference.findViewById(R.id.appwidget_title);
        TextView summary = (TextView) preference.findViewById(R.id.appwidget_summary);
        title.setText(getString(R.string.widget_prefs_colorize_title));
        summary.setText(getString(mIsWidgetThemingEnabled ? R.string.widget_prefs_colorize_title_sum : R.string.pro_feature));
        if (!mIsWidgetThemingEnabled) {
            summary.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));
        }
        mCheckBoxColorizeTitle = (CheckBox) preference.findViewById(R.id.appwidget_preference_checkbox);
        mCheckBoxColorizeTitle.setEnabled(mIsWidgetThemingEnabled);
        mCheckBoxColorizeTitle.setChecked(mWidgetProperties.getColorizeTitle());
        preference.setVisibility(View.VISIBLE);

        // The whole row acts as the toggle: the checkbox flips, and the property is saved from its
        // new state. Nothing happens while the feature is off.
        preference.setOnClickListener((View v) -> {
            if (mIsWidgetThemingEnabled) {
                mCheckBoxColorizeTitle.setChecked(!mCheckBoxColorizeTitle.isChecked());
                mWidgetProperties.setColorizeTitle(mCheckBoxColorizeTitle.isChecked());
            }
        });
    }
}
