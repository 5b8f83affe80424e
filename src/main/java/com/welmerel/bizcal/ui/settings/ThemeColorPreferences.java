/*
 * Lets the user recolor the active theme from a four-row list: a theme choice with a follow-system
 * switch, weekday swatches, nine extra-element swatches, and a reset row. Each swatch reads a
 * SharedPreferences int under a key built for the theme id (0–22), falls back to a fixed color,
 * and opens ColorPickerDialogFragment. The picker's result comes back to applyWeekdayColor or
 * applyAdditionalElementColor. These route by picker code to an apply…Color writer, refresh the
 * live UI, and copy colors to the follow-system counterpart theme. Theme choice leaves through
 * DialogActivity with request code 711 and returns in onActivityResult. mSharedPreferences (set in
 * onCreate) and mAdapter (set in onCreateView) must both exist before any callback runs.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ThemeColorPreferencePreviewDialogFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.OverlayImageView;
import com.welmerel.calendar.R;

/**
 * Every per-theme switch below keys on the same integer theme id, 0 through 22, as read from
 * Settings.Themecolor.getTheme. A theme id with no case falls to the default branches. Those
 * either target the light-theme keys or skip the work entirely, so a new theme needs a case in
 * each switch. The fragment builds its own ListView in onCreateView instead of showing preference
 * rows, though setFabPreferences still looks up preferences by key.
 */
public class ThemeColorPreferences extends BasePreferenceFragment {

    /**
     * Light palette of 18 color ints in Android's packed int form. It is offered by the weekday
     * picker for theme 2, and by the last/next month picker when ThemeUtil.isDarkTheme reports the
     * active theme as not dark. The array order is the order in which the values are handed to the
     * picker.
     */
    public static final int[] LIGHT_COLORS = {
            -1, -1250068, -3355444, -5000269, -6710887, -8355712, -795, -2587, -6171,
            -530945, -1641985, -589850, -2105, -5172, -12340, -1061633, -3349761, -1310772
    };

    /**
     * Dark palette of 18 color ints, handed to the last/next month picker (code 91) when the
     * active theme is dark. Public and static, so other classes can read it without an instance of
     * this fragment.
     */
    public static final int[] DARK_COLORS = {
            -14935012, -13421773, -11711155, -10066330, -8355712, -6710887, -12568320,
            -12573184, -12581632, -13893568, -16769984, -14139392, -10924032, -10930688, -10942720, -12779431,
            -16767143, -13018880
    };

    /**
     * Palette for the weekday pickers of theme 3. It lists the same 18 values in the same order as
     * DARK_COLORS, so editing one array without the other makes the two pickers offer different
     * choices.
     */
    public static final int[] FULL_DARK_COLORS = {
            -14935012, -13421773, -11711155, -10066330, -8355712, -6710887,
            -12568320, -12573184, -12581632, -13893568, -16769984, -14139392, -10924032, -10930688, -10942720,
            -12779431, -16767143, -13018880
    };

    /**
     * Adapter for the four-row list, created in onCreateView. The two setup methods, both color
     * callbacks, applyThemeColorPreferencesChanges and the invalid-theme branch of
     * onActivityResult call notifyDataSetChanged on it. None of them may therefore run before the
     * view has been created, or they dereference a null field.
     */
    private ThemeListAdapter mAdapter;
    /**
     * Layout direction taken from the resource configuration in onCreate. Only outer-class methods
     * read it, for example setupAdditionalElementsViewGroup. Inside ThemeListAdapter, the
     * adapter's own field of the same name hides this one.
     */
    private boolean mRightToLeftLayout;
    /**
     * Default SharedPreferences of the activity, fetched once in onCreate. Every color key in this
     * class is read from and written to this instance, each write through its own edit().apply()
     * call.
     */
    private SharedPreferences mSharedPreferences;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Compared against View.LAYOUT_DIRECTION_RTL, so any other direction value counts as
        // left-to-right here.
        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself; attaching here as well would add it twice.
        View root = inflater.inflate(R.layout.fragment_themecolor, vg, false);

        // A new adapter replaces any earlier one each time the view is recreated, so later
        // callbacks notify the adapter that belongs to the most recent view.
        mAdapter = new ThemeListAdapter(mActivity);
        ListView list = root.findViewById(R.id.themecolor_list);
        list.setAdapter(mAdapter);
        // With fading disabled, the scrollbar stays on screen while the list is idle.
        // SCROLLBARS_OUTSIDE_OVERLAY draws it at the list's edge over the padding instead of
        // inside the content area.
        list.setScrollbarFadingEnabled(false);
        list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        return root;
    }

    /**
     * Serves exactly four rows from one shared item layout. Every row inflates all five sections:
     * theme, follow-system, weekdays, extra elements and reset. getView then shows only the
     * sections that belong to the position, so a recycled row can be reused for any position.
     * getItem returns null and item ids equal positions, so nothing may rely on item objects.
     */
    @SuppressWarnings("ConstantConditions")
    private class ThemeListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        /**
         * Computed with Util.isRightToLeft from the activity, independently of the fragment's
         * configuration-based field; getView reads this one.
         */
        private final boolean mRightToLeftLayout;

        private ThemeListAdapter(Activity activity) {
            mInflater = LayoutInflater.from(activity);
            this.mRightToLeftLayout = Util.isRightToLeft(activity);
        }

        /**
         * Called for each of the four positions whenever the list lays out or the data set is
         * marked changed. Besides setting visibility, it re-registers every click listener. Each
         * listener captures the theme id read at the start of this call, so it acts on the theme
         * that was active when the row was last bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Null means a fresh row, so every view is looked up once and the holder is stored in
            // the view tag. A recycled row takes the else branch and reuses the stored references.
            // This assumes every row comes from themecolor_list_item, since a view from another
            // layout would fail the ViewHolder cast.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.themecolor_list_item, parent, false);
                // All ten lookups run once per inflated row; the ids must exist in
                // themecolor_list_item, or the holder field stays null and the later setVisibility
                // calls fail.
                holder.theme = convertView.findViewById(R.id.themecolor_item_theme);
                holder.themeTitle = convertView.findViewById(R.id.themecolor_list_item_theme_title);
                holder.followSystemTheme = convertView.findViewById(R.id.themecolor_item_follow_system_theme);
                holder.followSystemThemeSwitch = convertView.findViewById(R.id.themecolor_item_follow_system_theme_switch);
                holder.themeListItemWeekdays = convertView.findViewById(R.id.themecolor_item_weekdays);
                holder.themeListItemAdditionalElements = convertView.findViewById(R.id.themecolor_item_additional_elements);
                holder.proLabelWeekDays = convertView.findViewById(R.id.themecolor_item_weekdays_pro_label);
                holder.proLabelAdditionalElements = convertView.findViewById(R.id.themecolor_item_additional_elements_pro_label);
                holder.reset = convertView.findViewById(R.id.themecolor_item_reset);
                holder.resetIv = convertView.findViewById(R.id.themecolor_item_undo);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Read on every bind instead of cached. After the theme id changes and the adapter is
            // notified, the title, swatches and listeners pick up the new id.
            final int theme = Settings.Themecolor.getTheme(mActivity);

            // Opens the theme preview dialog inside DialogActivity with an empty argument Bundle.
            // Request code 711 is the value onActivityResult checks before reading the
            // selected_theme extra, so the two literals must stay equal.
            holder.theme.setOnClickListener(view -> {
                Bundle args = new Bundle();
                DialogActivity.open(ThemeColorPreferences.this, 711, ThemeColorPreferencePreviewDialogFragment.class, args);
            });

            // getSelectedThemeTitle falls back to the light-theme title both for id 0 and for any
            // id it has no case for.
            holder.themeTitle.setText(getSelectedThemeTitle(theme, mActivity));

            // Themes that cannot follow the system setting get their follow-system row disabled
            // and drawn at half opacity. For a supported theme this block does nothing, so the row
            // keeps whatever enabled state and alpha it already had.
            if (!ThemeUtil.themeSupportsFollowSystemTheme(theme)) {
                holder.followSystemTheme.setEnabled(false);
                holder.followSystemTheme.setAlpha(0.5f);
            }
            // The switch is re-synced with the stored flag on each bind. It therefore reflects
            // changes made elsewhere, such as onActivityResult or the reset row turning
            // follow-system off.
            holder.followSystemThemeSwitch.setChecked(SettingsHelper.Themecolor.getFollowSystemTheme(mActivity));
            // The click target is the whole row, not just the switch. The switch is flipped first
            // and its new state is then read back and saved, so the saved flag is the negation of
            // what was shown before the tap.
            holder.followSystemTheme.setOnClickListener(view -> {
                holder.followSystemThemeSwitch.setChecked(!holder.followSystemThemeSwitch.isChecked());
                boolean checked = holder.followSystemThemeSwitch.isChecked();

                SettingsHelper.Themecolor.setFollowSystemTheme(mActivity, checked);

                // Enabling runs four steps in order. It marks follow-system active, then copies
                // the custom colors from the current theme to the id returned by getNextThemeId.
                // It then applies followSystemTheme for the current theme and restarts the
                // activity if needed. The copy uses the theme id captured at bind time, so colors
                // come from the theme this row last displayed.
                if (checked) {
                    ThemeUtil.activateFollowSystemTheme(mActivity, true);
                    ThemeUtil.followSystemThemeTransferColors(mActivity, theme, ThemeUtil.getNextThemeId(mActivity, theme));
                    ThemeUtil.followSystemTheme(mActivity, theme);
                    mActivity.restartIfNeeded();
                } else {
                    // Disabling changes the theme only when no pro feature is enabled and the
                    // current theme is dark. In that case the stored next light theme becomes the
                    // theme and the activity may restart. With a pro feature enabled, or on a
                    // light theme, the current theme stays and only the flag is cleared.
                    if (!ProUtil.isAnyProFeatureEnabled(mActivity) && ThemeUtil.isDarkTheme(theme)) {
                        int newTheme = SettingsHelper.Themecolor.getFollowSystemThemeNextLightTheme(mActivity);
                        Settings.Themecolor.setTheme(mActivity, newTheme);
                        mActivity.restartIfNeeded();
                    }
                }
            });

            // Reset passes the -2 marker to each apply…Color method, which writes the theme's
            // default values for all nine extra elements. The eight weekday keys are reset through
            // applyDefaultWeekdaysColor. These writes come before the refresh calls below because
            // those read the stored values back through ThemeUtil.
            holder.reset.setOnClickListener(view -> {
                applyDefaultWeekdaysColor(theme);

                applyStatusbarColor(theme, -2);
                applyActionbarColor(theme, -2);
                applyFavoritebarColor(theme, -2);
                applyFabNormalAndIconColor(theme, -2);
                applyFabPressedColor(theme, -2);
                applyLastNextMonthColor(theme, -2);
                applyDrawerTopColor(theme, -2);
                applyDrawerBottomColor(theme, -2);
                applyMonthPopupColor(theme, -2);

                // Of these codes, 31 recolors the status bar, 41 recolors the action bar, and 121
                // only notifies the adapter. Codes 51, 61, 71, 21 and 91 have no case in
                // applyThemeColorPreferencesChanges and return there without visible effect; their
                // new values appear on the next bind.
                applyThemeColorPreferencesChanges(31);
                applyThemeColorPreferencesChanges(41);
                applyThemeColorPreferencesChanges(51);
                applyThemeColorPreferencesChanges(61);
                applyThemeColorPreferencesChanges(71);
                applyThemeColorPreferencesChanges(21);
                applyThemeColorPreferencesChanges(91);
                applyThemeColorPreferencesChanges(121);

                // A reset also turns follow-system off and unchecks the switch directly, without
                // waiting for the next bind. Unlike the color callbacks, it does not copy colors
                // to a counterpart theme.
                SettingsHelper.Themecolor.setFollowSystemTheme(mActivity, false);
                holder.followSystemThemeSwitch.setChecked(false);
            });

            // Each case sets all five sections explicitly, so a recycled row never keeps
            // visibility from a previous position. Position 0 shows the theme choice and
            // follow-system rows, 1 the weekday swatches, 2 the extra elements and 3 the reset
            // row. getCount must stay at 4 to match these cases.
            switch (position) {
                case 0:
                    holder.theme.setVisibility(View.VISIBLE);
                    // The follow-system row is hidden below Android 10 (API level Q, 29), so
                    // devices on older versions never see the switch.
                    holder.followSystemTheme.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? View.GONE : View.VISIBLE);
                    holder.themeListItemWeekdays.setVisibility(View.GONE);
                    holder.themeListItemAdditionalElements.setVisibility(View.GONE);
                    holder.reset.setVisibility(View.GONE);
                    break;

                case 1:
                    holder.theme.setVisibility(View.GONE);
                    holder.followSystemTheme.setVisibility(View.GONE);
                    holder.themeListItemWeekdays.setVisibility(View.VISIBLE);
                    holder.themeListItemAdditionalElements.setVisibility(View.GONE);
                    holder.reset.setVisibility(View.GONE);
                    // Weekday swatches are rebound on every bind of row 1. A color written through
                    // the picker therefore shows up after the next notifyDataSetChanged.
                    setupWeekdaysViews(theme, holder.themeListItemWeekdays);
                    break;

                case 2:
                    holder.theme.setVisibility(View.GONE);
                    holder.followSystemTheme.setVisibility(View.GONE);
                    holder.themeListItemWeekdays.setVisibility(View.GONE);
                    // When StoreUtil.hideNotActivatedProFeatures() is true, the extra-element
                    // section is hidden, yet setupAdditionalElementsViews below still binds its
                    // swatches.
                    if (StoreUtil.hideNotActivatedProFeatures()) {
                        holder.themeListItemAdditionalElements.setVisibility(View.GONE);
                    } else {
                        holder.themeListItemAdditionalElements.setVisibility(View.VISIBLE);
                    }
                    holder.reset.setVisibility(View.GONE);
                    setupAdditionalElementsViews(theme, holder.themeListItemAdditionalElements);
                    break;

                case 3:
                    holder.theme.setVisibility(View.GONE);
                    holder.followSystemTheme.setVisibility(View.GONE);
                    holder.themeListItemWeekdays.setVisibility(View.GONE);
                    holder.themeListItemAdditionalElements.setVisibility(View.GONE);
                    holder.reset.setVisibility(View.VISIBLE);
                    break;
            }

            // Only the right-to-left case is handled: the title and follow-system texts are forced
            // to RTL, and the undo icon is swapped for its mirrored drawable. The adapter's flag
            // is final, so a row never needs switching back during the adapter's life.
            if (mRightToLeftLayout) {
                holder.themeTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.followSystemTheme.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.resetIv.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_undo_rtl_24dp));
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Fixed at four to match cases 0–3 in getView. A position outside that range would
            // match no case and keep whatever visibility the layout or a recycled row left behind.
            return 4;
        }

        @Override
        public Object getItem(int i) {
            // No backing data objects exist, so callers get null for every position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids; they stay stable because the row count never changes.
            return i;
        }
    }

    /**
     * Caches a row's child views so getView can skip findViewById after the first inflation. The
     * fields are private, but the enclosing fragment and its inner adapter can still reach them,
     * because Java allows this within the same top-level class.
     */
    public static class ViewHolder {

        private LinearLayout theme;
        private TextView themeTitle;
        private LinearLayout followSystemTheme;
        private SwitchCompat followSystemThemeSwitch;
        private View themeListItemWeekdays;
        private View themeListItemAdditionalElements;
        private LinearLayout reset;
        private IconImageView resetIv;

        private TextView proLabelWeekDays;
        private TextView proLabelAdditionalElements;
    }

    /**
     * Receives the result of the theme dialog opened with request code 711. Only RESULT_OK stores
     * anything; any other result or request code goes to the superclass. The selected id is saved
     * as the current theme at the end, after the follow-system bookkeeping. That bookkeeping
     * therefore works from selectedTheme, not from the previously stored theme.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent params) {
        if (requestCode == 711) {
            if (resultCode == Activity.RESULT_OK) {
                int selectedTheme = params.getIntExtra("selected_theme", -2);

                if (SettingsHelper.Themecolor.getFollowSystemTheme(mActivity)) {

                    // Check if the user selected a theme that is not allowed in combination with follow system theme
                    if (isInvalidThemeSelected(mActivity, selectedTheme)) {
                        // The cleared flag is stored at once. The adapter refresh then rebinds row
                        // 0, so the switch shows the cleared state without the user toggling it.
                        SettingsHelper.Themecolor.setFollowSystemTheme(mActivity, false);

                        mAdapter.notifyDataSetChanged();
                    }

                    // Remember the selected theme as next dark or light theme and derive the counterpart from it
                    if (ThemeUtil.isDarkTheme(selectedTheme)) {
                        // Example: selecting a dark id D stores D as the next dark theme and
                        // createNextThemeId(D) as the next light theme; a light selection fills
                        // the pair the other way round. This pairing still runs when the lines
                        // above have just switched follow-system off for this selection.
                        SettingsHelper.Themecolor.setFollowSystemThemeNextDarkTheme(mActivity, selectedTheme);
                        int followSystemThemeNextLightTheme = ThemeUtil.createNextThemeId(selectedTheme);
                        SettingsHelper.Themecolor.setFollowSystemThemeNextLightTheme(mActivity, followSystemThemeNextLightTheme);

                    } else {
                        SettingsHelper.Themecolor.setFollowSystemThemeNextLightTheme(mActivity, selectedTheme);
                        int newThemeIndex = ThemeUtil.createNextThemeId(selectedTheme);
                        SettingsHelper.Themecolor.setFollowSystemThemeNextDarkTheme(mActivity, newThemeIndex);
                    }
                }

                // Written last and unconditionally for RESULT_OK. The choice takes effect whether
                // follow-system was off, on, or just turned off.
                Settings.Themecolor.setTheme(mActivity, selectedTheme);

            } else {
                // A non-OK result for 711 reaches the superclass in the same way that results for
                // other request codes do below.
                super.onActivityResult(requestCode, resultCode, params);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, params);
        }
    }

    /**
     * Binds the eight weekday swatches, today plus Monday to Sunday, for the active theme.
     * itemNames, settingsIds and defaultColors are parallel arrays: index i in each belongs to the
     * same swatch, and getWeekDayViewGroup maps the same i to its view. For themes other than 2
     * and 3, settingsIds stays null, the loop is skipped, and the swatches keep what they showed
     * before.
     */
    private void setupWeekdaysViews(int theme, View root) {
        String[] settingsIds = null;
        int[] defaultColors = null;
        int[] palette = null;
        int[] itemNames = {
                R.string.today,
                R.string.monday_short,
                R.string.tuesday_short,
                R.string.wednesday_short,
                R.string.thursday_short,
                R.string.friday_short,
                R.string.saturday_short,
                R.string.sunday_short,
        };

        // Weekday colors can only be edited for the snow white and the full dark theme
        switch (theme) {
            case 2:
                settingsIds = new String[]{
                        "today_color_white",
                        "monday_color_white",
                        "tuesday_color_white",
                        "wednesday_color_white",
                        "thursday_color_white",
                        "friday_color_white",
                        "saturday_color_white",
                        "sunday_color_white"};
                // These fallback values are the same ones applyDefaultWeekdaysColor writes for
                // theme 2, so a key that was never set and a key that was reset show the same
                // swatch. Index 0 (today) has its own value, while the seven weekdays share one.
                defaultColors = new int[]{-2105, -1, -1, -1, -1, -1, -1, -1};
                palette = LIGHT_COLORS;
                break;

            case 3:
                settingsIds = new String[]{
                        "today_color_full_dark",
                        "monday_color_full_dark",
                        "tuesday_color_full_dark",
                        "wednesday_color_full_dark",
                        "thursday_color_full_dark",
                        "friday_color_full_dark",
                        "saturday_color_full_dark",
                        "sunday_color_full_dark"};
                // Same pairing for theme 3: the values match applyDefaultWeekdaysColor case 3,
                // with today at index 0 and one shared value for the seven weekdays.
                defaultColors = new int[]{-12961222, -14671840, -14671840, -14671840, -14671840, -14671840,
                        -14671840, -14671840};
                palette = FULL_DARK_COLORS;
                break;

            default:
                break;
        }


        if (settingsIds != null) {
            // Runs i = 0 to 7 inclusive, eight swatches, matching the array lengths. Adding or
            // removing a day means changing all three arrays, this bound and getWeekDayViewGroup
            // together. Example: on theme 2, i = 6 binds the saturday view with key
            // saturday_color_white, fallback -1 and label saturday_short.
            for (int i = 0; i <= 7; i++) {
                ViewGroup sub = getWeekDayViewGroup(i, root);
                final String settingsId = settingsIds[i];
                final int defaultColor = defaultColors[i];
                final int item = itemNames[i];
                final int[] finalPalette = palette;
                setupWeekdaysViewGroup(sub, settingsId, defaultColor, item, finalPalette);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a swatch index to its view in the weekday section. 0 is today and 1–6 are Monday to
     * Saturday; every other value, 7 included, lands on Sunday, so an out-of-range index is not
     * rejected. The method is protected, so a subclass can point indices at other views.
     */
    protected ViewGroup getWeekDayViewGroup(int i, View root) {
        ViewGroup sub;
        if (i == 0) {
            sub = root.findViewById(R.id.themecolor_today);
        } else if (i == 1) {
            sub = root.findViewById(R.id.themecolor_monday);
        } else if (i == 2) {
            sub = root.findViewById(R.id.themecolor_tuesday);
        } else if (i == 3) {
            sub = root.findViewById(R.id.themecolor_wednesday);
        } else if (i == 4) {
            sub = root.findViewById(R.id.themecolor_thursday);
        } else if (i == 5) {
            sub = root.findViewById(R.id.themecolor_friday);
        } else if (i == 6) {
            sub = root.findViewById(R.id.themecolor_saturday);
        } else {
            sub = root.findViewById(R.id.themecolor_sunday);
        }
        return sub;
    }

    /**
     * Binds one weekday swatch. The ViewGroup must keep the OverlayImageView at child 0 and the
     * TextView label at child 1, or the casts fail. The stored color, or defaultColor when the key
     * is unset, fills the swatch. The overlay drawable follows ThemeUtil.isDarkTheme for the
     * current theme.
     */
    private void setupWeekdaysViewGroup(ViewGroup sub, final String settingsId, final int defaultColor, int item, int[] palette) {
        final int color = mSharedPreferences.getInt(settingsId, defaultColor);
        TextView text = (TextView) sub.getChildAt(1);
        text.setText(item);
        OverlayImageView small = (OverlayImageView) sub.getChildAt(0);
        int theme = Settings.Themecolor.getTheme(mActivity);
        boolean dark = ThemeUtil.isDarkTheme(theme);
        small.setOverlay(dark ? R.drawable.color_overlay_dark : R.drawable.color_overlay_light);
        small.setBackgroundColor(color);
        // A click opens the picker with the color read at bind time as the initial selection and
        // sends the result to applyWeekdayColor. settingsId travels with the dialog, and
        // applyWeekdayColor reads the preference key back from the content_untouched_value_string
        // entry of the result Bundle. The literal 2 here is also what applyWeekdayColor passes to
        // updateLastUsedCustomColors.
        small.setOnClickListener(view -> ColorPickerDialogFragment.showDialog(mActivity, ThemeColorPreferences.this,
                "TAG:color.picker.dialog.fragment.theme.color.pref.day",
                this::applyWeekdayColor,
                palette,
                color,
                true,
                false,
                2,
                false,
                settingsId,
                null));
        // Only today, saturday and sunday are shown
        if (item != R.string.today && item != R.string.saturday_short && item != R.string.sunday_short) {
            sub.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the nine extra-element swatches. item (titles), pickers (codes), settingsIds and
     * defaultColors are parallel arrays indexed by the same i, and getAdditionalElementsViewGroup
     * maps i to a view. The picker codes are the values that applyAdditionalElementColor and
     * applyThemeColorPreferencesChanges switch on. A theme id with no case leaves settingsIds
     * null, so nothing is bound.
     */
    private void setupAdditionalElementsViews(int theme, View root) {
        String[] settingsIds = null;
        int[] defaultColors = null;
        int[] item = {
                R.string.pref_themecolor_color_view_statusbar_subtitle,
                R.string.pref_themecolor_color_view_actionbar_subtitle,
                R.string.pref_themecolor_color_view_favoritebar_subtitle,
                R.string.pref_themecolor_color_view_fab_normal_subtitle,
                R.string.pref_themecolor_color_view_fab_pressed_subtitle,
                R.string.pref_themecolor_color_view_last_next_month_subtitle,
                R.string.pref_themecolor_color_view_drawer_top,
                R.string.pref_themecolor_color_view_drawer_bottom,
                R.string.pref_themecolor_color_view_month_popup,
        };
        // The order must match item and each settingsIds array. Position 5 holds 91, the one code
        // that setupAdditionalElementsViewGroup exempts from the pro check.
        int[] pickers = {31, 41, 51, 61, 71, 91, 101, 111, 121};
        switch (theme) {
            case 0:
                settingsIds = new String[]{"statusbar_color_light", "actionbar_color_light", "favoritebar_color_light",
                        "fab_color_normal_light", "fab_color_pressed_light", "last_next_month_background_color_light",
                        "drawer_top_light", "drawer_bottom_light", "month_popup_color_light"};
                // Fallback colors for unset keys, in the order of settingsIds. They equal the
                // values the apply…Color methods store for the same theme on reset with -2, so an
                // untouched swatch and a reset swatch look the same. Changing a default means
                // editing both places.
                defaultColors = new int[]{-16777216, -16777216, -16777216, -16777216, -13421773, -1250068, -1, -789517, -1};
                break;
            case 1:
                settingsIds = new String[]{"statusbar_color_dark", "actionbar_color_dark", "favoritebar_color_dark",
                        "fab_color_normal_dark", "fab_color_pressed_dark", "last_next_month_background_color_dark",
                        "drawer_top_dark", "drawer_bottom_dark", "month_popup_color_dark"};
                defaultColors = new int[]{-16777216, -16777216, -16777216, -13092808, -12303292, -14277082, -1, -789517, -1};
                break;
            case 2:
                settingsIds = new String[]{"statusbar_color_white", "actionbar_color_white", "favoritebar_color_white",
                        "fab_color_normal_white", "fab_color_pressed_white", "last_next_month_background_color_white",
                        "drawer_top_white", "drawer_bottom_white", "month_popup_color_white"};
                defaultColors = new int[]{-1, -1, -1, -1, -5000269, -1250068, -1, -789517, -1};
                break;
            case 3:
                settingsIds = new String[]{"statusbar_color_full_dark", "actionbar_color_full_dark",
                        "favoritebar_color_full_dark", "fab_color_normal_full_dark", "fab_color_pressed_full_dark",
                        "last_next_month_background_color_full_dark", "drawer_top_full_dark", "drawer_bottom_full_dark",
                        "month_popup_color_full_dark"};
                defaultColors = new int[]{-16777216, -16777216, -16777216, -13092808, -12303292, -14277082, -14671840,
                        -14935012, -16777216};
                break;

            case 4:
                settingsIds = new String[]{"statusbar_color_blue_diamond", "actionbar_color_blue_diamond",
                        "favoritebar_color_blue_diamond", "fab_color_normal_blue_diamond",
                        "fab_color_pressed_blue_diamond", "last_next_month_background_color_blue_diamond",
                        "drawer_top_blue_diamond", "drawer_bottom_blue_diamond", "month_popup_color_blue_diamond"};
                // Example for theme 4: index 1 resolves to key actionbar_color_blue_diamond,
                // fallback -13142879, the actionbar subtitle and picker code 41.
                // applyActionbarColor(4, -2) stores the same -13142879.
                defaultColors = new int[]{-13869952, -13142879, -14326636, -13142879, -10580045, -1250068, -13142879,
                        -13539184, -1};
                break;

            case 5:
                settingsIds = new String[]{"statusbar_color_dark_blue_diamond", "actionbar_color_dark_blue_diamond",
                        "favoritebar_color_dark_blue_diamond", "fab_color_normal_dark_blue_diamond",
                        "fab_color_pressed_dark_blue_diamond", "last_next_month_background_color_dark_blue_diamond",
                        "drawer_top_dark_blue_diamond", "drawer_bottom_dark_blue_diamond",
                        "month_popup_color_dark_blue_diamond"};
                defaultColors = new int[]{-13869952, -13142879, -14326636, -13142879, -10580045, 986895, -13142879,
                        -13539184, -16777216};
                break;

            case 6:
                settingsIds = new String[]{"statusbar_color_cyan", "actionbar_color_cyan", "favoritebar_color_cyan",
                        "fab_color_normal_cyan", "fab_color_pressed_cyan", "last_next_month_background_color_cyan",
                        "drawer_top_cyan", "drawer_bottom_cyan", "month_popup_color_cyan"};
                defaultColors = new int[]{-16685987, -16613771, -16613771, -16613771, -13330544, -1250068, -16613771,
                        -16682647, -1};
                break;

            case 7:
                settingsIds = new String[]{"statusbar_color_dark_cyan", "actionbar_color_dark_cyan",
                        "favoritebar_color_dark_cyan", "fab_color_normal_dark_cyan", "fab_color_pressed_dark_cyan",
                        "last_next_month_background_color_dark_cyan", "drawer_top_dark_cyan", "drawer_bottom_dark_cyan",
                        "month_popup_color_dark_cyan"};
                defaultColors = new int[]{-16685987, -16613771, -16613771, -16613771, -13330544, 986895, -16613771,
                        -16682647, -16777216};
                break;

            case 8:
                settingsIds = new String[]{"statusbar_color_violet_bloom", "actionbar_color_violet_bloom",
                        "favoritebar_color_violet_bloom", "fab_color_normal_violet_bloom",
                        "fab_color_pressed_violet_bloom", "last_next_month_background_color_violet_bloom",
                        "drawer_top_violet_bloom", "drawer_bottom_violet_bloom", "month_popup_color_violet_bloom"};
                defaultColors = new int[]{-10605729, -9095819, -10145177, -10605729, -8497794, -1250068, -9095819,
                        -10605729, -1};
                break;

            case 9:
                settingsIds = new String[]{"statusbar_color_dark_violet_bloom", "actionbar_color_dark_violet_bloom",
                        "favoritebar_color_dark_violet_bloom", "fab_color_normal_dark_violet_bloom",
                        "fab_color_pressed_dark_violet_bloom", "last_next_month_background_color_dark_violet_bloom",
                        "drawer_top_dark_violet_bloom", "drawer_bottom_dark_violet_bloom",
                        "month_popup_color_dark_violet_bloom"};
                defaultColors = new int[]{-10605729, -9095819, -10145177, -10605729, -8497794, 986895, -9095819,
                        -10605729, -16777216};
                break;

            case 10:
                settingsIds = new String[]{"statusbar_color_light_red", "actionbar_color_light_red",
                        "favoritebar_color_light_red", "fab_color_normal_light_red", "fab_color_pressed_light_red",
                        "last_next_month_background_color_light_red", "drawer_top_light_red", "drawer_bottom_light_red",
                        "month_popup_color_light_red"};
                defaultColors = new int[]{-6815744, -4259840, -4259840, -4259840, -3460558, -1250068, -4259840,
                        -6815744, -1};
                break;

            case 11:
                settingsIds = new String[]{"statusbar_color_dark_red", "actionbar_color_dark_red",
                        "favoritebar_color_dark_red", "fab_color_normal_dark_red", "fab_color_pressed_dark_red",
                        "last_next_month_background_color_dark_red", "drawer_top_dark_red", "drawer_bottom_dark_red",
                        "month_popup_color_dark_red"};
                defaultColors = new int[]{-11993088, -10747904, -10747904, -10747904, -8637902, 986895, -14671840,
                        -14935012, -16777216};
                break;

            case 12:
                settingsIds = new String[]{"statusbar_color_mother_nature", "actionbar_color_mother_nature",
                        "favoritebar_color_mother_nature", "fab_color_normal_mother_nature",
                        "fab_color_pressed_mother_nature", "last_next_month_background_color_mother_nature",
                        "drawer_top_mother_nature", "drawer_bottom_mother_nature", "month_popup_color_mother_nature"};
                defaultColors = new int[]{-15383274, -14985444, -14985444, -14985444, -12027831, -1250068, -14985444,
                        -15383274, -1};
                break;

            case 13:
                settingsIds = new String[]{"statusbar_color_dark_mother_nature", "actionbar_color_dark_mother_nature",
                        "favoritebar_color_dark_mother_nature", "fab_color_normal_dark_mother_nature",
                        "fab_color_pressed_dark_mother_nature", "last_next_month_background_color_dark_mother_nature",
                        "drawer_top_dark_mother_nature", "drawer_bottom_dark_mother_nature",
                        "month_popup_color_dark_mother_nature"};
                defaultColors = new int[]{-15383274, -14985444, -14985444, -14985444, -12027831, 986895, -14671840,
                        -14935012, -16777216};
                break;

            case 14:
                settingsIds = new String[]{"statusbar_color_warm_sunset", "actionbar_color_warm_sunset",
                        "favoritebar_color_warm_sunset", "fab_color_normal_warm_sunset",
                        "fab_color_pressed_warm_sunset", "last_next_month_background_color_warm_sunset",
                        "drawer_top_warm_sunset", "drawer_bottom_warm_sunset", "month_popup_color_warm_sunset"};
                defaultColors = new int[]{-28672, -20736, -20736, -20736, -16590, -1250068, -20736, -415980, -1};
                break;

            case 15:
                settingsIds = new String[]{"statusbar_color_dark_warm_sunset", "actionbar_color_dark_warm_sunset",
                        "favoritebar_color_dark_warm_sunset", "fab_color_normal_dark_warm_sunset",
                        "fab_color_pressed_dark_warm_sunset", "last_next_month_background_color_dark_warm_sunset",
                        "drawer_top_dark_warm_sunset", "drawer_bottom_dark_warm_sunset",
                        "month_popup_color_dark_warm_sunset"};
                defaultColors = new int[]{-28672, -20736, -20736, -20736, -16590, 986895, -14671840, -14935012,
                        -16777216};
                break;

            case 16:
                settingsIds = new String[]{"statusbar_color_grey", "actionbar_color_grey", "favoritebar_color_grey",
                        "fab_color_normal_grey", "fab_color_pressed_grey", "last_next_month_background_color_grey",
                        "drawer_top_grey", "drawer_bottom_grey", "month_popup_color_grey"};
                defaultColors = new int[]{-12171706, -10724260, -10724260, -10790053, -8684677, -1250068, -10724260,
                        -11382190, -1};
                break;

            case 17:
                settingsIds = new String[]{"statusbar_color_dark_grey", "actionbar_color_dark_grey",
                        "favoritebar_color_dark_grey", "fab_color_normal_dark_grey", "fab_color_pressed_dark_grey",
                        "last_next_month_background_color_dark_grey", "drawer_top_dark_grey", "drawer_bottom_dark_grey",
                        "month_popup_color_dark_grey"};
                defaultColors = new int[]{-12171706, -10724260, -10724260, -10790053, -8684677, 986895, -10724260,
                        -11382190, -16777216};
                break;

            case 18:
                settingsIds = new String[]{"statusbar_color_strawberry_cake", "actionbar_color_strawberry_cake",
                        "favoritebar_color_strawberry_cake", "fab_color_normal_strawberry_cake",
                        "fab_color_pressed_strawberry_cake", "last_next_month_background_color_strawberry_cake",
                        "drawer_top_strawberry_cake", "drawer_bottom_strawberry_cake",
                        "month_popup_color_strawberry_cake"};
                defaultColors = new int[]{-5806212, -3047013, -3047013, -3047013, -2450769, -1250068, -3047013,
                        -5806212, -1};
                break;

            case 19:
                settingsIds = new String[]{"statusbar_color_pink_lady", "actionbar_color_pink_lady",
                        "favoritebar_color_pink_lady", "fab_color_normal_pink_lady", "fab_color_pressed_pink_lady",
                        "last_next_month_background_color_pink_lady", "drawer_top_pink_lady", "drawer_bottom_pink_lady",
                        "month_popup_color_pink_lady"};
                defaultColors = new int[]{-6291385, -3604391, -3604391, -3604391, -2936198, -733987, -3604391,
                        -6291385, -1};
                break;

            case 20:
                settingsIds = new String[]{"statusbar_color_blue_sky", "actionbar_color_blue_sky",
                        "favoritebar_color_blue_sky", "fab_color_normal_blue_sky", "fab_color_pressed_blue_sky",
                        "last_next_month_background_color_blue_sky", "drawer_top_blue_sky", "drawer_bottom_blue_sky",
                        "month_popup_color_blue_sky"};
                defaultColors = new int[]{-13525543, -16537100, -16537100, -16537100, -13255946, -2297860, -16537100,
                        -16607013, -1};
                break;

            case 21:
                settingsIds = new String[]{"statusbar_color_caramel_coffee", "actionbar_color_caramel_coffee",
                        "favoritebar_color_caramel_coffee", "fab_color_normal_caramel_coffee",
                        "fab_color_pressed_caramel_coffee", "last_next_month_background_color_caramel_coffee",
                        "drawer_top_caramel_coffee", "drawer_bottom_caramel_coffee", "month_popup_color_caramel_coffee"};
                defaultColors = new int[]{-6724036, -5606845, -5606845, -5606845, -4485528, -571019028, -5606845,
                        -6724036, -1};
                break;

            case 22:
                settingsIds = new String[]{"statusbar_color_amoled", "actionbar_color_amoled",
                        "favoritebar_color_amoled", "fab_color_normal_amoled", "fab_color_pressed_amoled",
                        "last_next_month_background_color_amoled", "drawer_top_amoled", "drawer_bottom_amoled",
                        "month_popup_color_amoled"};
                defaultColors = new int[]{-16777216, -16777216, -16777216, -1, -4605511, -13684945, -16777216,
                        -16448251, -16777216};
                break;

            default:
                break;
        }

        if (settingsIds != null) {
            // The inclusive bound 8 gives nine iterations, one per array entry. Example: on theme
            // 1, i = 5 binds the last/next month view with key
            // last_next_month_background_color_dark, fallback -14277082 and code 91.
            for (int i = 0; i <= 8; i++) {
                ViewGroup sub = getAdditionalElementsViewGroup(i, root);
                final String settingsId = settingsIds[i];
                final int defaultColor = defaultColors[i];
                final int subTitle = item[i];
                final int mPicker = pickers[i];
                setupAdditionalElementsViewGroup(sub, settingsId, defaultColor, subTitle, mPicker);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Index-to-view map for the extra-element section, in the same order as the arrays in
     * setupAdditionalElementsViews. Index 8, and any other value not matched above including
     * negative ones, lands on the month popup view.
     */
    protected ViewGroup getAdditionalElementsViewGroup(int i, View root) {
        ViewGroup sub;
        if (i == 0) {
            sub = root.findViewById(R.id.themecolor_statusbar);
        } else if (i == 1) {
            sub = root.findViewById(R.id.themecolor_actionbar);
        } else if (i == 2) {
            sub = root.findViewById(R.id.themecolor_favoritebar);
        } else if (i == 3) {
            sub = root.findViewById(R.id.themecolor_fab_normal);
        } else if (i == 4) {
            sub = root.findViewById(R.id.themecolor_fab_pressed);
        } else if (i == 5) {
            sub = root.findViewById(R.id.themecolor_last_next_month);
        } else if (i == 6) {
            sub = root.findViewById(R.id.themecolor_drawer_top);
        } else if (i == 7) {
            sub = root.findViewById(R.id.themecolor_drawer_bottom);
        } else {
            sub = root.findViewById(R.id.themecolor_month_popup);
        }
        return sub;
    }

    /**
     * Binds one extra-element swatch: the label is at child 1, the OverlayImageView at child 0,
     * and the color comes from preferences or defaultColor. Unless the code is 91, setDrawPro
     * marks the swatch while ProUtil reports feature 1 as disabled. That check runs only at bind
     * time, so the mark changes on the next bind after the pro status changes.
     */
    private void setupAdditionalElementsViewGroup(ViewGroup sub, final String settingsId, final int defaultColor, int item, final int targetPreferencesChanges) {
        final int color = mSharedPreferences.getInt(settingsId, defaultColor);
        TextView text = (TextView) sub.getChildAt(1);
        text.setText(item);
        // The outer-class RTL flag from onCreate is used here, not the adapter's.
        if (mRightToLeftLayout) {
            text.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        final OverlayImageView small = (OverlayImageView) sub.getChildAt(0);
        // The last/next month color is available without pro
        if (targetPreferencesChanges != 91) {
            small.setDrawPro(!ProUtil.isFeatureEnabled(mActivity, mActivity, 1));
        }
        final int theme = Settings.Themecolor.getTheme(mActivity);
        boolean dark = ThemeUtil.isDarkTheme(theme);
        small.setOverlay(dark ? R.drawable.color_overlay_dark : R.drawable.color_overlay_light);
        small.setBackgroundColor(color);

        // Taps do nothing while feature 1 is disabled, except for code 91. When a tap proceeds,
        // the initial selection is re-read through ThemeUtil's getters instead of using the color
        // captured at bind time, so it reflects writes made since then.
        small.setOnClickListener(view -> {
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 1) || targetPreferencesChanges == 91) {
                final int alternativeTextColor;
                final int currentColor;
                final int[] mPalette;

                // Each code picks three things. The first is the revert target offered by the
                // dialog, which is alternativeTextColor, the theme's default from ThemeUtil. The
                // second is the current color, and the third is the palette. Only 91 uses this
                // class's palettes, choosing DARK_COLORS or LIGHT_COLORS by the theme's darkness;
                // the other cases use ThemeUtil.ADDITIONAL_ELEMENTS_COLORS, and codes without a
                // case take the default branch.
                switch (targetPreferencesChanges) {
                    case 31:
                        alternativeTextColor = ThemeUtil.getStatusbarDefaultColor(theme);
                        currentColor = ThemeUtil.getStatusbarColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;

                    case 41:
                        alternativeTextColor = ThemeUtil.getActionbarDefaultColor(theme);
                        currentColor = ThemeUtil.getActionbarColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;

                    case 51:
                        alternativeTextColor = ThemeUtil.getFavoritebarDefaultColor(theme);
                        currentColor = ThemeUtil.getFavoritebarColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;

                    case 121:
                        alternativeTextColor = ThemeUtil.getMonthPopupDefaultColor(theme);
                        currentColor = ThemeUtil.getMonthPopupColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;

                    case 111:
                        alternativeTextColor = ThemeUtil.getDrawerBottomDefaultColor(theme);
                        currentColor = ThemeUtil.getDrawerBottomColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;

                    case 101:
                        alternativeTextColor = ThemeUtil.getDrawerTopDefaultColor(theme);
                        currentColor = ThemeUtil.getDrawerTopColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;

                    case 91:
                        alternativeTextColor = ThemeUtil.getLastNextMonthDefaultColor(theme);
                        currentColor = ThemeUtil.getLastNextMonthColor(mActivity, theme);
                        mPalette = ThemeUtil.isDarkTheme(theme) ? DARK_COLORS : LIGHT_COLORS;
                        break;

                    default:
                        alternativeTextColor = ThemeUtil.getStatusbarDefaultColor(theme);
                        currentColor = ThemeUtil.getStatusbarColor(mActivity, theme);
                        mPalette = ThemeUtil.ADDITIONAL_ELEMENTS_COLORS;
                        break;
                }

                // Opens the picker with a revert button labelled revert_color and
                // alternativeTextColor as its color. targetPreferencesChanges is passed last, so
                // applyAdditionalElementColor can read it back from content_untouched_value_int
                // and know which element to write. The literal 3 is also what
                // applyAdditionalElementColor passes to updateLastUsedCustomColors.
                ColorPickerDialogFragment.showDialog(mActivity, ThemeColorPreferences.this,
                        "TAG:color.picker.dialog.fragment.theme.color.pref",
                        this::applyAdditionalElementColor,
                        mPalette,
                        currentColor,
                        true,
                        false,
                        3,
                        getString(R.string.revert_color),
                        alternativeTextColor,
                        false,
                        false,
                        null,
                        new int[0],
                        null,
                        targetPreferencesChanges);
            }
        });
    }

    /**
     * Configures the fab_views and fab_actions list preferences when they are present in the
     * hierarchy. Entry labels come from string arrays; entry values are the strings 0–4 for views
     * and only 1 for actions. When Settings.UiFab has no saved selection, a default is written:
     * actions {1}, views {1, 4}. Both preferences are then enabled and the FAB setting is switched
     * on.
     */
    public void setFabPreferences() {
        String[] valuesCustomList = getResources().getStringArray(R.array.fab_views_entries);

        String[] allEntryValues = {String.valueOf(0),String.valueOf(1),
                String.valueOf(2),String.valueOf(3),String.valueOf(4)};

        // findPreference returns null when no preference with this key is attached, which is why
        // every use below is checked.
        MultiSelectListPreference fabViewsPreference = (MultiSelectListPreference) findPreference("fab_views");
        if (fabViewsPreference != null) {
            fabViewsPreference.setEntries(valuesCustomList);
            fabViewsPreference.setEntryValues(allEntryValues);
        }

        MultiSelectListPreference fabActionsPreference = (MultiSelectListPreference) findPreference("fab_actions");
        valuesCustomList = getResources().getStringArray(R.array.pref_ui_fab_actions_entries);
        allEntryValues = new String[]{String.valueOf(1)};

        if (fabActionsPreference != null) {
            fabActionsPreference.setEntries(valuesCustomList);
            fabActionsPreference.setEntryValues(allEntryValues);
        }

        // Only a null result triggers the default; any non-null saved selection is kept as it is.
        if (Settings.UiFab.getFabActions(mActivity) == null) {
            allEntryValues = new String[]{String.valueOf(1)};
            if (fabActionsPreference != null) {
                fabActionsPreference.setValues(allEntryValues);
            }
        }
        if (Settings.UiFab.getFabViews(mActivity) == null) {
            allEntryValues = new String[]{String.valueOf(1),String.valueOf(4)};
            if (fabViewsPreference != null) {
                fabViewsPreference.setValues(allEntryValues);
            }
        }

        if (fabViewsPreference != null) {
            fabViewsPreference.setEnabled(true);
        }
        if (fabActionsPreference != null) {
            fabActionsPreference.setEnabled(true);
        }
        // Runs unconditionally, so calling this method turns the FAB on even if it was off.
        Settings.UiFab.setFabEnabled(mActivity, true);

    }

    /**
     * Picker callback for weekday swatches. The Bundle carries the preference key under
     * content_untouched_value_string, the color under content_selected_color (0 if missing), and a
     * from-palette flag. The color is written straight to that key with no theme lookup, so the
     * key chosen at bind time decides which theme changes. A null Bundle is ignored entirely.
     */
    public void applyWeekdayColor(Bundle arguments) {
        if (arguments != null) {
            final String settingsId = arguments.getString("content_untouched_value_string");
            final int color = arguments.getInt("content_selected_color", 0);
            mSharedPreferences.edit().putInt(settingsId, color).apply();
            final boolean isFromPalette = arguments.getBoolean("content_is_from_palette", false);
            // Only colors picked outside the palette join the list of recent custom colors, under
            // the same literal 2 the dialog was opened with.
            if (!isFromPalette) {
                ColorUtil.updateLastUsedCustomColors(mActivity, color, 2);
            }

            // The refresh makes setupWeekdaysViews re-read the key on the next bind of row 1, so
            // the swatch shows the new color.
            mAdapter.notifyDataSetChanged();

            // With follow-system on, the active theme's colors are copied to its counterpart. The
            // counterpart id comes from getNextThemeId for the theme read now, not the one
            // captured when the swatch was bound.
            if (SettingsHelper.Themecolor.getFollowSystemTheme(mActivity)) {
                int theme = Settings.Themecolor.getTheme(mActivity);
                int followSystemThemeNextTheme = ThemeUtil.getNextThemeId(mActivity, theme);
                ThemeUtil.followSystemThemeTransferColors(mActivity, theme, followSystemThemeNextTheme);
            }
        }
    }

    /**
     * Picker callback for the nine extra-element swatches. The picker code read from
     * content_untouched_value_int selects both the writer and the live refresh. -1, the value used
     * when the key is missing, skips everything except the follow-system copy at the end. Example:
     * code 41 with color C on theme 6 stores C and a derived content color under the cyan action
     * bar keys, then recolors the live action bar.
     */
    public void applyAdditionalElementColor(Bundle arguments) {
        // Stays -1 when no case matches, which keeps the recent-colors update below from running
        // for an unknown code.
        int color = -1;
        if (arguments != null) {
            final int targetPreferencesChanges = arguments.getInt("content_untouched_value_int", -1);

            if (targetPreferencesChanges != -1) {
                final boolean isFromPalette = arguments.getBoolean("content_is_from_palette", false);

                int theme = Settings.Themecolor.getTheme(mActivity);

                switch (targetPreferencesChanges) {
                    case 31:
                        // Each case falls back to a color resource rather than -2 when the Bundle
                        // has no selected color. A missing color is therefore stored as that
                        // resource's value instead of triggering the reset branch of the writer.
                        final int statusbarDefaultColor = ContextCompat.getColor(mActivity, R.color.statusbar_background);
                        color = arguments.getInt("content_selected_color", statusbarDefaultColor);
                        applyStatusbarColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        // The status bar case also calls updateStatusBarIconColor with 0, after
                        // the new color has been stored and pushed to the window.
                        ThemeUtil.updateStatusBarIconColor(mActivity, 0);
                        break;

                    case 41:
                        final int actionbarDefaultColor = ContextCompat.getColor(mActivity, R.color.actionbar_background);
                        color = arguments.getInt("content_selected_color", actionbarDefaultColor);
                        applyActionbarColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 51:
                        final int favoritebarDefaultColor = ContextCompat.getColor(mActivity, R.color.favoritebar_background);
                        color = arguments.getInt("content_selected_color", favoritebarDefaultColor);
                        applyFavoritebarColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 61:
                        final int fabColorNormal = ContextCompat.getColor(mActivity, R.color.fab_color);
                        color = arguments.getInt("content_selected_color", fabColorNormal);
                        applyFabNormalAndIconColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 71:
                        final int fabColorPressed = ContextCompat.getColor(mActivity, R.color.fab_color_pressed);
                        color = arguments.getInt("content_selected_color", fabColorPressed);
                        applyFabPressedColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 91:
                        final int lastNextMonthDefaultColor = ContextCompat.getColor(mActivity, R.color.month_grid_bg_past);
                        color = arguments.getInt("content_selected_color", lastNextMonthDefaultColor);
                        applyLastNextMonthColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 101:
                        final int drawerTopDefaultColor = ContextCompat.getColor(mActivity, R.color.drawer_background);
                        color = arguments.getInt("content_selected_color", drawerTopDefaultColor);
                        applyDrawerTopColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 111:
                        final int drawerBottomDefaultColor = ContextCompat.getColor(mActivity, R.color.drawer_secondary_background);
                        color = arguments.getInt("content_selected_color", drawerBottomDefaultColor);
                        applyDrawerBottomColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    case 121:
                        final int monthPopupDefaultColor = ContextCompat.getColor(mActivity, R.color.drawer_secondary_background);
                        color = arguments.getInt("content_selected_color", monthPopupDefaultColor);
                        applyMonthPopupColor(theme, color);
                        applyThemeColorPreferencesChanges(targetPreferencesChanges);
                        break;

                    default:
                        break;
                }

                // Recent custom colors are updated only for picks made outside the palette with a
                // matched code, using the literal 3 that the dialog was opened with.
                if (!isFromPalette) {
                    if (color != -1) {
                        ColorUtil.updateLastUsedCustomColors(mActivity, color, 3);
                    }
                }
            }
        }

        // Runs even when arguments were null or the code was unknown, copying the current colors
        // to the follow-system counterpart.
        if (SettingsHelper.Themecolor.getFollowSystemTheme(mActivity)) {
            int theme = Settings.Themecolor.getTheme(mActivity);
            int followSystemThemeNextTheme = ThemeUtil.getNextThemeId(mActivity, theme);
            ThemeUtil.followSystemThemeTransferColors(mActivity, theme, followSystemThemeNextTheme);
        }
    }

    /**
     * Pushes stored colors into the visible UI right after a write. It reads the values back
     * through ThemeUtil instead of taking them as parameters, so callers must first persist them
     * with an apply…Color method. Codes 101, 111 and 121 only rebind the list; codes without a
     * case do nothing.
     */
    private void applyThemeColorPreferencesChanges(int targetPreferencesChanges) {
        int theme = Settings.Themecolor.getTheme(mActivity);

        switch (targetPreferencesChanges) {
            case 31:
                // Sets the window status bar color directly, so the change is visible without
                // recreating the activity.
                mActivity.getWindow().setStatusBarColor(ThemeUtil.getStatusbarColor(mActivity, theme));
                mAdapter.notifyDataSetChanged();
                break;

            case 41:
                // Without a support action bar, this code updates nothing and the adapter is not
                // refreshed either.
                ActionBar actionBar = mActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtil.getActionbarColor(mActivity, theme)));
                    int contentColor = ThemeUtil.getActionbarContentColor(mActivity, theme);
                    // The title text comes from R.string.widget_theme and is wrapped in an HTML
                    // font tag. The tag uses #FFFFFF when the stored content color is -1 and
                    // #000000 for any other value.
                    actionBar.setTitle(Util.fromHtml("<font color=\"" + (contentColor == -1 ? "#FFFFFF" : "#000000") + "\">" + getString(R.string.widget_theme) + "</font>"));

                    Drawable home = ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_back_24dp);
                    if (home != null) {
                        // The back arrow drawable is tinted with the content color using SRC_ATOP,
                        // which keeps the arrow's shape and replaces its color. It is then set as
                        // the up indicator and shown.
                        home.setColorFilter(contentColor, PorterDuff.Mode.SRC_ATOP);
                        actionBar.setHomeAsUpIndicator(home);
                    }
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case 101:
            case 111:
            case 121:
                mAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Stores the status bar color under the key for the given theme id. A real color is stored as
     * it is; the -2 marker is first swapped for the theme's fixed default. Example: (4, -2) stores
     * -13869952 under statusbar_color_blue_diamond, while (4, C) stores C there. Unknown ids write
     * to the light key with the color unchanged.
     */
    private void applyStatusbarColor(int theme, int color) {
        String id;
        // A color of -2 restores the theme's default
        boolean reset = color == -2;

        switch (theme) {
            case 0:
                id = "statusbar_color_light";
                color = reset ? -16777216 : color;
                break;

            case 1:
                id = "statusbar_color_dark";
                color = reset ? -16777216 : color;
                break;

            case 2:
                id = "statusbar_color_white";
                color = reset ? -1 : color;
                break;

            case 3:
                id = "statusbar_color_full_dark";
                color = reset ? -16777216 : color;
                break;

            case 4:
                id = "statusbar_color_blue_diamond";
                color = reset ? -13869952 : color;
                break;

            case 5:
                id = "statusbar_color_dark_blue_diamond";
                color = reset ? -13869952 : color;
                break;

            case 6:
                id = "statusbar_color_cyan";
                color = reset ? -16685987 : color;
                break;

            case 7:
                id = "statusbar_color_dark_cyan";
                color = reset ? -16685987 : color;
                break;

            case 8:
                id = "statusbar_color_violet_bloom";
                color = reset ? -10605729 : color;
                break;

            case 9:
                id = "statusbar_color_dark_violet_bloom";
                color = reset ? -10605729 : color;
                break;

            case 10:
                id = "statusbar_color_light_red";
                color = reset ? -6815744 : color;
                break;

            case 11:
                id = "statusbar_color_dark_red";
                color = reset ? -11993088 : color;
                break;

            case 12:
                id = "statusbar_color_mother_nature";
                color = reset ? -15383274 : color;
                break;

            case 13:
                id = "statusbar_color_dark_mother_nature";
                color = reset ? -15383274 : color;
                break;

            case 14:
                id = "statusbar_color_warm_sunset";
                color = reset ? -28672 : color;
                break;

            case 15:
                id = "statusbar_color_dark_warm_sunset";
                color = reset ? -28672 : color;
                break;

            case 16:
                id = "statusbar_color_grey";
                color = reset ? -12171706 : color;
                break;

            case 17:
                id = "statusbar_color_dark_grey";
                color = reset ? -12171706 : color;
                break;

            case 18:
                id = "statusbar_color_strawberry_cake";
                color = reset ? -5806212 : color;
                break;

            case 19:
                id = "statusbar_color_pink_lady";
                color = reset ? -6291385 : color;
                break;

            case 20:
                id = "statusbar_color_blue_sky";
                color = reset ? -13525543 : color;
                break;

            case 21:
                id = "statusbar_color_caramel_coffee";
                color = reset ? -6724036 : color;
                break;

            case 22:
                id = "statusbar_color_amoled";
                color = reset ? -16777216 : color;
                break;

            default:
                id = "statusbar_color_light";
                break;
        }

        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // reads through the same SharedPreferences see the new value immediately.
        mSharedPreferences.edit().putInt(id, color).apply();
    }

    /**
     * Writes the action bar background and its content color. The content color is derived from
     * the incoming color before the switch: -1 when ThemeUtil.computeTextColorOnColoredBgIsWhite
     * says white text fits, otherwise -16777216. On reset that derivation ran on -2 and is
     * discarded, because each case replaces both values with the theme's fixed pair.
     */
    private void applyActionbarColor(int theme, int color) {
        String[] values;
        int contentColor;
        boolean reset = color == -2;
        contentColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;

        switch (theme) {
            case 0:
                values = new String[]{"actionbar_color_light", "actionbar_content_color_light"};
                color = reset ? -16777216 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 1:
                values = new String[]{"actionbar_color_dark", "actionbar_content_color_dark"};
                color = reset ? -16777216 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            // Theme 2 is the only theme whose reset content color is -16777216; every other listed
            // theme resets it to -1.
            case 2:
                values = new String[]{"actionbar_color_white", "actionbar_content_color_white"};
                color = reset ? -1 : color;
                contentColor = reset ? -16777216 : contentColor;
                break;

            case 3:
                values = new String[]{"actionbar_color_full_dark", "actionbar_content_color_full_dark"};
                color = reset ? -16777216 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 4:
                values = new String[]{"actionbar_color_blue_diamond", "actionbar_content_color_blue_diamond"};
                color = reset ? -13142879 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 5:
                values = new String[]{"actionbar_color_dark_blue_diamond", "actionbar_content_color_dark_blue_diamond"};
                color = reset ? -13142879 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 6:
                values = new String[]{"actionbar_color_cyan", "actionbar_content_color_cyan"};
                color = reset ? -16613771 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 7:
                values = new String[]{"actionbar_color_dark_cyan", "actionbar_content_color_dark_cyan"};
                color = reset ? -16613771 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 8:
                values = new String[]{"actionbar_color_violet_bloom", "actionbar_content_color_violet_bloom"};
                color = reset ? -9095819 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 9:
                values = new String[]{"actionbar_color_dark_violet_bloom", "actionbar_content_color_dark_violet_bloom"};
                color = reset ? -9095819 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 10:
                values = new String[]{"actionbar_color_light_red", "actionbar_content_color_light_red"};
                color = reset ? -4259840 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 11:
                values = new String[]{"actionbar_color_dark_red", "actionbar_content_color_dark_red"};
                color = reset ? -10747904 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 12:
                values = new String[]{"actionbar_color_mother_nature", "actionbar_content_color_mother_nature"};
                color = reset ? -14985444 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 13:
                values = new String[]{"actionbar_color_dark_mother_nature",
                        "actionbar_content_color_dark_mother_nature"};
                color = reset ? -14985444 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 14:
                values = new String[]{"actionbar_color_warm_sunset", "actionbar_content_color_warm_sunset"};
                color = reset ? -20736 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 15:
                values = new String[]{"actionbar_color_dark_warm_sunset", "actionbar_content_color_dark_warm_sunset"};
                color = reset ? -20736 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 16:
                values = new String[]{"actionbar_color_grey", "actionbar_content_color_grey"};
                color = reset ? -10724260 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 17:
                values = new String[]{"actionbar_color_dark_grey", "actionbar_content_color_dark_grey"};
                color = reset ? -10724260 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 18:
                values = new String[]{"actionbar_color_strawberry_cake", "actionbar_content_color_strawberry_cake"};
                color = reset ? -3047013 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 19:
                values = new String[]{"actionbar_color_pink_lady", "actionbar_content_color_pink_lady"};
                color = reset ? -3604391 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 20:
                values = new String[]{"actionbar_color_blue_sky", "actionbar_content_color_blue_sky"};
                color = reset ? -16537100 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 21:
                values = new String[]{"actionbar_color_caramel_coffee", "actionbar_content_color_caramel_coffee"};
                color = reset ? -5606845 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            case 22:
                values = new String[]{"actionbar_color_amoled", "actionbar_content_color_amoled"};
                color = reset ? -16777216 : color;
                contentColor = reset ? -1 : contentColor;
                break;

            // Unknown theme ids write the light keys with the values as they stand at this point,
            // without the reset substitution.
            default:
                values = new String[]{"actionbar_color_light", "actionbar_content_color_light"};
                break;
        }
        // Two independent edits, each applied separately: values[0] is the background key and
        // values[1] the content key.
        mSharedPreferences.edit().putInt(values[0], color).apply();
        mSharedPreferences.edit().putInt(values[1], contentColor).apply();
    }

    /**
     * Writes the favorite bar background plus its selected and unselected text colors. For a
     * picked color, both text colors come from one brightness test: -1 and -6710887 when white
     * text fits, -16777216 and -11776948 otherwise. On reset, each case supplies its own triple
     * instead.
     */
    private void applyFavoritebarColor(int theme, int color) {
        String[] values;
        int selectedTextColor;
        int unselectedTextColor;
        boolean reset = color == -2;
        selectedTextColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
        // Calls the same predicate with the same argument as the line above, so the selected and
        // unselected colors rest on the same test of the same color.
        unselectedTextColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -6710887 : -11776948;

        switch (theme) {
            case 0:
                values = new String[]{"favoritebar_color_light",
                        "favoritebar_selected_text_color_light",
                        "favoritebar_unselected_text_color_light"};
                color = reset ? -16777216 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 1:
                values = new String[]{"favoritebar_color_dark",
                        "favoritebar_selected_text_color_dark",
                        "favoritebar_unselected_text_color_dark"};
                color = reset ? -16777216 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            // Theme 2 resets to -16777216 selected and -10066330 unselected. Themes 20 and 22 keep
            // -1 selected but use their own unselected reset values, -1710619 and -4737097.
            case 2:
                values = new String[]{"favoritebar_color_white",
                        "favoritebar_selected_text_color_white",
                        "favoritebar_unselected_text_color_white"};
                color = reset ? -1 : color;
                selectedTextColor = reset ? -16777216 : selectedTextColor;
                unselectedTextColor = reset ? -10066330 : unselectedTextColor;
                break;

            case 3:
                values = new String[]{"favoritebar_color_full_dark",
                        "favoritebar_selected_text_color_full_dark",
                        "favoritebar_unselected_text_color_full_dark"};
                color = reset ? -16777216 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 4:
                values = new String[]{"favoritebar_color_blue_diamond",
                        "favoritebar_selected_text_color_blue_diamond",
                        "favoritebar_unselected_text_color_blue_diamond"};
                color = reset ? -14326636 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 5:
                values = new String[]{"favoritebar_color_dark_blue_diamond",
                        "favoritebar_selected_text_color_dark_blue_diamond",
                        "favoritebar_unselected_text_color_dark_blue_diamond"};
                color = reset ? -14326636 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 6:
                values = new String[]{"favoritebar_color_cyan",
                        "favoritebar_selected_text_color_cyan",
                        "favoritebar_unselected_text_color_cyan"};
                color = reset ? -16613771 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 7:
                values = new String[]{"favoritebar_color_dark_cyan",
                        "favoritebar_selected_text_color_dark_cyan",
                        "favoritebar_unselected_text_color_dark_cyan"};
                color = reset ? -16613771 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 8:
                values = new String[]{"favoritebar_color_violet_bloom",
                        "favoritebar_selected_text_color_violet_bloom",
                        "favoritebar_unselected_text_color_violet_bloom"};
                color = reset ? -10145177 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 9:
                values = new String[]{"favoritebar_color_dark_violet_bloom",
                        "favoritebar_selected_text_color_dark_violet_bloom",
                        "favoritebar_unselected_text_color_dark_violet_bloom"};
                color = reset ? -10145177 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 10:
                values = new String[]{"favoritebar_color_light_red",
                        "favoritebar_selected_text_color_light_red",
                        "favoritebar_unselected_text_color_light_red"};
                color = reset ? -4259840 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 11:
                values = new String[]{"favoritebar_color_dark_red",
                        "favoritebar_selected_text_color_dark_red",
                        "favoritebar_unselected_text_color_dark_red"};
                color = reset ? -10747904 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 12:
                values = new String[]{"favoritebar_color_mother_nature",
                        "favoritebar_selected_text_color_mother_nature",
                        "favoritebar_unselected_text_color_mother_nature"};
                color = reset ? -14985444 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 13:
                values = new String[]{"favoritebar_color_dark_mother_nature",
                        "favoritebar_selected_text_color_dark_mother_nature",
                        "favoritebar_unselected_text_color_dark_mother_nature"};
                color = reset ? -14985444 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 14:
                values = new String[]{"favoritebar_color_warm_sunset",
                        "favoritebar_selected_text_color_warm_sunset",
                        "favoritebar_unselected_text_color_warm_sunset"};
                color = reset ? -20736 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 15:
                values = new String[]{"favoritebar_color_dark_warm_sunset",
                        "favoritebar_selected_text_color_dark_warm_sunset",
                        "favoritebar_unselected_text_color_dark_warm_sunset"};
                color = reset ? -20736 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 16:
                values = new String[]{"favoritebar_color_grey",
                        "favoritebar_selected_text_color_grey",
                        "favoritebar_unselected_text_color_grey"};
                color = reset ? -10724260 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 17:
                values = new String[]{"favoritebar_color_dark_grey",
                        "favoritebar_selected_text_color_dark_grey",
                        "favoritebar_unselected_text_color_dark_grey"};
                color = reset ? -10724260 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 18:
                values = new String[]{"favoritebar_color_strawberry_cake",
                        "favoritebar_selected_text_color_strawberry_cake",
                        "favoritebar_unselected_text_color_strawberry_cake"};
                color = reset ? -3047013 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 19:
                values = new String[]{"favoritebar_color_pink_lady",
                        "favoritebar_selected_text_color_pink_lady",
                        "favoritebar_unselected_text_color_pink_lady"};
                color = reset ? -3604391 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 20:
                values = new String[]{"favoritebar_color_blue_sky",
                        "favoritebar_selected_text_color_blue_sky",
                        "favoritebar_unselected_text_color_blue_sky"};
                color = reset ? -16537100 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -1710619 : unselectedTextColor;
                break;

            case 21:
                values = new String[]{"favoritebar_color_caramel_coffee",
                        "favoritebar_selected_text_color_caramel_coffee",
                        "favoritebar_unselected_text_color_caramel_coffee"};
                color = reset ? -5606845 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -6710887 : unselectedTextColor;
                break;

            case 22:
                values = new String[]{"favoritebar_color_amoled",
                        "favoritebar_selected_text_color_amoled",
                        "favoritebar_unselected_text_color_amoled"};
                color = reset ? -16777216 : color;
                selectedTextColor = reset ? -1 : selectedTextColor;
                unselectedTextColor = reset ? -4737097 : unselectedTextColor;
                break;

            default:
                values = new String[]{"favoritebar_color_light",
                        "favoritebar_selected_text_color_light",
                        "favoritebar_unselected_text_color_light"};
                break;
        }
        // Three independent apply() edits, in the order background, selected text, unselected
        // text.
        mSharedPreferences.edit().putInt(values[0], color).apply();
        mSharedPreferences.edit().putInt(values[1], selectedTextColor).apply();
        mSharedPreferences.edit().putInt(values[2], unselectedTextColor).apply();
    }

    /**
     * Writes the FAB normal color and the color of the icon drawn on it. For a picked color, the
     * icon color follows the same brightness test as the action bar: -1 or -16777216. On reset,
     * both values are replaced with the theme's pair; themes 2 and 22 reset the icon to -16777216,
     * and the other listed themes reset it to -1.
     */
    private void applyFabNormalAndIconColor(int theme, int color) {
        String[] values;
        int textColor;
        boolean reset = color == -2;
        textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;

        switch (theme) {
            case 0:
                values = new String[]{"fab_color_normal_light", "fab_icon_color_light"};
                color = reset ? -16777216 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 1:
                values = new String[]{"fab_color_normal_dark", "fab_icon_color_dark"};
                color = reset ? -13092808 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 2:
                values = new String[]{"fab_color_normal_white", "fab_icon_color_white"};
                color = reset ? -1 : color;
                textColor = reset ? -16777216 : textColor;
                break;

            case 3:
                values = new String[]{"fab_color_normal_full_dark", "fab_icon_color_full_dark"};
                color = reset ? -13092808 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 4:
                values = new String[]{"fab_color_normal_blue_diamond", "fab_icon_color_blue_diamond"};
                color = reset ? -13142879 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 5:
                values = new String[]{"fab_color_normal_dark_blue_diamond", "fab_icon_color_dark_blue_diamond"};
                color = reset ? -13142879 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 6:
                values = new String[]{"fab_color_normal_cyan", "fab_icon_color_cyan"};
                color = reset ? -16613771 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 7:
                values = new String[]{"fab_color_normal_dark_cyan", "fab_icon_color_dark_cyan"};
                color = reset ? -16613771 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 8:
                values = new String[]{"fab_color_normal_violet_bloom", "fab_icon_color_violet_bloom"};
                color = reset ? -10605729 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 9:
                values = new String[]{"fab_color_normal_dark_violet_bloom", "fab_icon_color_dark_violet_bloom"};
                color = reset ? -10605729 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 10:
                values = new String[]{"fab_color_normal_light_red", "fab_icon_color_light_red"};
                color = reset ? -4259840 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 11:
                values = new String[]{"fab_color_normal_dark_red", "fab_icon_color_dark_red"};
                color = reset ? -10747904 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 12:
                values = new String[]{"fab_color_normal_mother_nature", "fab_icon_color_mother_nature"};
                color = reset ? -14985444 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 13:
                values = new String[]{"fab_color_normal_dark_mother_nature", "fab_icon_color_dark_mother_nature"};
                color = reset ? -14985444 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 14:
                values = new String[]{"fab_color_normal_warm_sunset", "fab_icon_color_warm_sunset"};
                color = reset ? -20736 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 15:
                values = new String[]{"fab_color_normal_dark_warm_sunset", "fab_icon_color_dark_warm_sunset"};
                color = reset ? -20736 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 16:
                values = new String[]{"fab_color_normal_grey", "fab_icon_color_grey"};
                color = reset ? -10790053 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 17:
                values = new String[]{"fab_color_normal_dark_grey", "fab_icon_color_dark_grey"};
                color = reset ? -10790053 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 18:
                values = new String[]{"fab_color_normal_strawberry_cake", "fab_icon_color_strawberry_cake"};
                color = reset ? -3047013 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 19:
                values = new String[]{"fab_color_normal_pink_lady", "fab_icon_color_pink_lady"};
                color = reset ? -3604391 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 20:
                values = new String[]{"fab_color_normal_blue_sky", "fab_icon_color_blue_sky"};
                color = reset ? -16537100 : color;
                textColor = reset ? -1 : textColor;
                break;

            case 21:
                values = new String[]{"fab_color_normal_caramel_coffee", "fab_icon_color_caramel_coffee"};
                color = reset ? -5606845 : color;
                textColor = reset ? -1 : textColor;
                break;

            // Theme 22 resets the button to -1 with a -16777216 icon, the reverse of the pairing
            // most other themes use.
            case 22:
                values = new String[]{"fab_color_normal_amoled", "fab_icon_color_amoled"};
                color = reset ? -1 : color;
                textColor = reset ? -16777216 : textColor;
                break;

            default:
                values = new String[]{"fab_color_normal_light", "fab_icon_color_light"};
                break;
        }
        mSharedPreferences.edit().putInt(values[0], color).apply();
        mSharedPreferences.edit().putInt(values[1], textColor).apply();
    }

    /**
     * Single key with no derived color: the pressed color is stored as given, or as the theme's
     * default for -2. Example: (1, -2) stores -12303292 under fab_color_pressed_dark.
     */
    private void applyFabPressedColor(int theme, int color) {
        String id;
        boolean reset = color == -2;

        switch (theme) {
            case 0:
                id = "fab_color_pressed_light";
                color = reset ? -13421773 : color;
                break;

            case 1:
                id = "fab_color_pressed_dark";
                color = reset ? -12303292 : color;
                break;

            case 2:
                id = "fab_color_pressed_white";
                color = reset ? -5000269 : color;
                break;

            case 3:
                id = "fab_color_pressed_full_dark";
                color = reset ? -12303292 : color;
                break;

            case 4:
                id = "fab_color_pressed_blue_diamond";
                color = reset ? -10580045 : color;
                break;

            case 5:
                id = "fab_color_pressed_dark_blue_diamond";
                color = reset ? -10580045 : color;
                break;

            case 6:
                id = "fab_color_pressed_cyan";
                color = reset ? -13330544 : color;
                break;

            case 7:
                id = "fab_color_pressed_dark_cyan";
                color = reset ? -13330544 : color;
                break;

            case 8:
                id = "fab_color_pressed_violet_bloom";
                color = reset ? -8497794 : color;
                break;

            case 9:
                id = "fab_color_pressed_dark_violet_bloom";
                color = reset ? -8497794 : color;
                break;

            case 10:
                id = "fab_color_pressed_light_red";
                color = reset ? -3460558 : color;
                break;

            case 11:
                id = "fab_color_pressed_dark_red";
                color = reset ? -8637902 : color;
                break;

            case 12:
                id = "fab_color_pressed_mother_nature";
                color = reset ? -12027831 : color;
                break;

            case 13:
                id = "fab_color_pressed_dark_mother_nature";
                color = reset ? -12027831 : color;
                break;

            case 14:
                id = "fab_color_pressed_warm_sunset";
                color = reset ? -16590 : color;
                break;

            case 15:
                id = "fab_color_pressed_dark_warm_sunset";
                color = reset ? -16590 : color;
                break;

            case 16:
                id = "fab_color_pressed_grey";
                color = reset ? -8684677 : color;
                break;

            case 17:
                id = "fab_color_pressed_dark_grey";
                color = reset ? -8684677 : color;
                break;

            case 18:
                id = "fab_color_pressed_strawberry_cake";
                color = reset ? -2450769 : color;
                break;

            case 19:
                id = "fab_color_pressed_pink_lady";
                color = reset ? -2936198 : color;
                break;

            case 20:
                id = "fab_color_pressed_blue_sky";
                color = reset ? -13255946 : color;
                break;

            case 21:
                id = "fab_color_pressed_caramel_coffee";
                color = reset ? -4485528 : color;
                break;

            case 22:
                id = "fab_color_pressed_amoled";
                color = reset ? -4605511 : color;
                break;

            default:
                id = "fab_color_pressed_light";
                break;
        }

        mSharedPreferences.edit().putInt(id, color).apply();
    }

    /**
     * Background for days outside the displayed month, one key per theme. On reset, ids 0, 2, 4 …
     * 18 share -1250068 and ids 5, 7 … 17 share 986895. Ids 1, 3, 19, 20, 21 and 22 each have
     * their own value.
     */
    private void applyLastNextMonthColor(int theme, int color) {
        String id;
        boolean reset = color == -2;

        switch (theme) {
            case 0:
                id = "last_next_month_background_color_light";
                color = reset ? -1250068 : color;
                break;

            case 1:
                id = "last_next_month_background_color_dark";
                color = reset ? -14277082 : color;
                break;

            case 2:
                id = "last_next_month_background_color_white";
                color = reset ? -1250068 : color;
                break;

            case 3:
                id = "last_next_month_background_color_full_dark";
                color = reset ? -14277082 : color;
                break;

            case 4:
                id = "last_next_month_background_color_blue_diamond";
                color = reset ? -1250068 : color;
                break;

            case 5:
                id = "last_next_month_background_color_dark_blue_diamond";
                color = reset ? 986895 : color;
                break;

            case 6:
                id = "last_next_month_background_color_cyan";
                color = reset ? -1250068 : color;
                break;

            case 7:
                id = "last_next_month_background_color_dark_cyan";
                color = reset ? 986895 : color;
                break;

            case 8:
                id = "last_next_month_background_color_violet_bloom";
                color = reset ? -1250068 : color;
                break;

            case 9:
                id = "last_next_month_background_color_dark_violet_bloom";
                color = reset ? 986895 : color;
                break;

            case 10:
                id = "last_next_month_background_color_light_red";
                color = reset ? -1250068 : color;
                break;

            case 11:
                id = "last_next_month_background_color_dark_red";
                color = reset ? 986895 : color;
                break;

            case 12:
                id = "last_next_month_background_color_mother_nature";
                color = reset ? -1250068 : color;
                break;

            case 13:
                id = "last_next_month_background_color_dark_mother_nature";
                color = reset ? 986895 : color;
                break;

            case 14:
                id = "last_next_month_background_color_warm_sunset";
                color = reset ? -1250068 : color;
                break;

            case 15:
                id = "last_next_month_background_color_dark_warm_sunset";
                color = reset ? 986895 : color;
                break;

            case 16:
                id = "last_next_month_background_color_grey";
                color = reset ? -1250068 : color;
                break;

            case 17:
                id = "last_next_month_background_color_dark_grey";
                color = reset ? 986895 : color;
                break;

            case 18:
                id = "last_next_month_background_color_strawberry_cake";
                color = reset ? -1250068 : color;
                break;

            case 19:
                id = "last_next_month_background_color_pink_lady";
                color = reset ? -733987 : color;
                break;

            case 20:
                id = "last_next_month_background_color_blue_sky";
                color = reset ? -2297860 : color;
                break;

            case 21:
                id = "last_next_month_background_color_caramel_coffee";
                color = reset ? -571019028 : color;
                break;

            case 22:
                id = "last_next_month_background_color_amoled";
                color = reset ? -13684945 : color;
                break;

            default:
                id = "last_next_month_background_color_light";
                break;
        }

        mSharedPreferences.edit().putInt(id, color).apply();
    }

    /**
     * Writes the drawer header background, its text color and its date color. Unlike the action
     * bar writer, this method resolves the color first, so in every listed case the brightness
     * test sees a real color rather than -2. On reset, the derived values are then overwritten
     * with the theme's fixed text and date colors. Example: theme 4 with color C gives text -1 and
     * date -1644826 when white text fits C, and -16777216 for both otherwise.
     */
    private void applyDrawerTopColor(int theme, int color) {
        String[] values;
        int textColor;
        int dateColor;
        boolean reset = color == -2;

        switch (theme) {
            case 0:
                values = new String[]{"drawer_top_light",
                        "drawer_top_text_color_light",
                        "drawer_top_date_color_light"};
                color = reset ? -1 : color;
                // Themes 0, 1 and 2 share this pattern: the non-white alternative is -570425344
                // for text and 1107296256 for the date, and those are also their reset values.
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -570425344;
                textColor = reset ? -570425344 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : 1107296256;
                dateColor = reset ? 1107296256 : dateColor;
                break;

            case 1:
                values = new String[]{"drawer_top_dark",
                        "drawer_top_text_color_dark",
                        "drawer_top_date_color_dark"};
                color = reset ? -1 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -570425344;
                textColor = reset ? -570425344 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : 1107296256;
                dateColor = reset ? 1107296256 : dateColor;
                break;

            case 2:
                values = new String[]{"drawer_top_white",
                        "drawer_top_text_color_white",
                        "drawer_top_date_color_white"};
                color = reset ? -1 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -570425344;
                textColor = reset ? -570425344 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : 1107296256;
                dateColor = reset ? 1107296256 : dateColor;
                break;

            case 3:
                values = new String[]{"drawer_top_full_dark",
                        "drawer_top_text_color_full_dark",
                        "drawer_top_date_color_full_dark"};
                color = reset ? -14671840 : color;
                // From theme 3 on, several cases use -1644826, -3355444 or -6710887 instead of -1
                // as the light alternative. Each case pairs its own values, so copying a case for
                // a new theme means checking all four numbers.
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -6710887 : -16777216;
                dateColor = reset ? -6710887 : dateColor;
                break;

            case 4:
                values = new String[]{"drawer_top_blue_diamond",
                        "drawer_top_text_color_blue_diamond",
                        "drawer_top_date_color_blue_diamond"};
                color = reset ? -13142879 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                dateColor = reset ? -1644826 : dateColor;
                break;

            case 5:
                values = new String[]{"drawer_top_dark_blue_diamond",
                        "drawer_top_text_color_dark_blue_diamond",
                        "drawer_top_date_color_dark_blue_diamond"};
                color = reset ? -13142879 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 6:
                values = new String[]{"drawer_top_cyan",
                        "drawer_top_text_color_cyan",
                        "drawer_top_date_color_cyan"};
                color = reset ? -16613771 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 7:
                values = new String[]{"drawer_top_dark_cyan",
                        "drawer_top_text_color_dark_cyan",
                        "drawer_top_date_color_dark_cyan"};
                color = reset ? -16613771 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 8:
                values = new String[]{"drawer_top_violet_bloom",
                        "drawer_top_text_color_violet_bloom",
                        "drawer_top_date_color_violet_bloom"};
                color = reset ? -9095819 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                dateColor = reset ? -1644826 : dateColor;
                break;

            case 9:
                values = new String[]{"drawer_top_dark_violet_bloom",
                        "drawer_top_text_color_dark_violet_bloom",
                        "drawer_top_date_color_dark_violet_bloom"};
                color = reset ? -9095819 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 10:
                values = new String[]{"drawer_top_light_red",
                        "drawer_top_text_color_light_red",
                        "drawer_top_date_color_light_red"};
                color = reset ? -4259840 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 11:
                values = new String[]{"drawer_top_dark_red",
                        "drawer_top_text_color_dark_red",
                        "drawer_top_date_color_dark_red"};
                color = reset ? -14671840 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -6710887 : -16777216;
                dateColor = reset ? -6710887 : dateColor;
                break;

            case 12:
                values = new String[]{"drawer_top_mother_nature",
                        "drawer_top_text_color_mother_nature",
                        "drawer_top_date_color_mother_nature"};
                color = reset ? -14985444 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 13:
                values = new String[]{"drawer_top_dark_mother_nature",
                        "drawer_top_text_color_dark_mother_nature",
                        "drawer_top_date_color_dark_mother_nature"};
                color = reset ? -14671840 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 14:
                values = new String[]{"drawer_top_warm_sunset",
                        "drawer_top_text_color_warm_sunset",
                        "drawer_top_date_color_warm_sunset"};
                color = reset ? -20736 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                dateColor = reset ? -1644826 : dateColor;
                break;

            case 15:
                values = new String[]{"drawer_top_dark_warm_sunset",
                        "drawer_top_text_color_dark_warm_sunset",
                        "drawer_top_date_color_dark_warm_sunset"};
                color = reset ? -14671840 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 16:
                values = new String[]{"drawer_top_grey",
                        "drawer_top_text_color_grey",
                        "drawer_top_date_color_grey"};
                color = reset ? -10724260 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                dateColor = reset ? -1644826 : dateColor;
                break;

            case 17:
                values = new String[]{"drawer_top_dark_grey",
                        "drawer_top_text_color_dark_grey",
                        "drawer_top_date_color_dark_grey"};
                color = reset ? -10724260 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 18:
                values = new String[]{"drawer_top_strawberry_cake",
                        "drawer_top_text_color_strawberry_cake",
                        "drawer_top_date_color_strawberry_cake"};
                color = reset ? -3047013 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1381654 : -16777216;
                dateColor = reset ? -1381654 : dateColor;
                break;

            case 19:
                values = new String[]{"drawer_top_pink_lady",
                        "drawer_top_text_color_pink_lady",
                        "drawer_top_date_color_pink_lady"};
                color = reset ? -3604391 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                dateColor = reset ? -3355444 : dateColor;
                break;

            case 20:
                values = new String[]{"drawer_top_blue_sky",
                        "drawer_top_text_color_blue_sky",
                        "drawer_top_date_color_blue_sky"};
                color = reset ? -16537100 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                dateColor = reset ? -1644826 : dateColor;
                break;

            case 21:
                values = new String[]{"drawer_top_caramel_coffee",
                        "drawer_top_text_color_caramel_coffee",
                        "drawer_top_date_color_caramel_coffee"};
                color = reset ? -5606845 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                dateColor = reset ? -1644826 : dateColor;
                break;

            case 22:
                values = new String[]{"drawer_top_amoled",
                        "drawer_top_text_color_amoled",
                        "drawer_top_date_color_amoled"};
                color = reset ? -16777216 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                dateColor = reset ? -1 : dateColor;
                break;


            default:
                values = new String[]{"drawer_top_light",
                        "drawer_top_text_color_light",
                        "drawer_top_date_color_light"};
                color = reset ? -1 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -570425344 : -16777216;
                textColor = reset ? -570425344 : textColor;
                dateColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? 1107296256 : -16777216;
                dateColor = reset ? 1107296256 : dateColor;
                break;
        }
        // Background, text and date are written as three separate apply() edits, in that order.
        mSharedPreferences.edit().putInt(values[0], color).apply();
        mSharedPreferences.edit().putInt(values[1], textColor).apply();
        mSharedPreferences.edit().putInt(values[2], dateColor).apply();
    }

    /**
     * Writes the drawer footer background and content color, using the same resolve-then-derive
     * order as applyDrawerTopColor. Example: theme 0 with color C stores C together with -1 when
     * white text fits, otherwise -1979711488; reset stores -789517 and -1979711488. Unknown ids
     * use the light keys and the light defaults.
     */
    private void applyDrawerBottomColor(int theme, int color) {
        String[] values;
        int textColor;
        boolean reset = color == -2;

        switch (theme) {
            case 0:
                values = new String[]{"drawer_bottom_light",
                        "drawer_bottom_content_color_light"};
                color = reset ? -789517 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -1979711488;
                textColor = reset ? -1979711488 : textColor;
                break;

            case 1:
                values = new String[]{"drawer_bottom_dark",
                        "drawer_bottom_content_color_dark"};
                color = reset ? -789517 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -1979711488;
                textColor = reset ? -1979711488 : textColor;
                break;

            case 2:
                values = new String[]{"drawer_bottom_white",
                        "drawer_bottom_content_color_white"};
                color = reset ? -789517 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -1979711488;
                textColor = reset ? -1979711488 : textColor;
                break;

            case 3:
                values = new String[]{"drawer_bottom_full_dark",
                        "drawer_bottom_content_color_full_dark"};
                // Theme 3 resets the footer to -14935012 with content color -6710887; themes 11,
                // 13 and 15 reset the background to the same -14935012.
                color = reset ? -14935012 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -6710887 : -16777216;
                textColor = reset ? -6710887 : textColor;
                break;

            case 4:
                values = new String[]{"drawer_bottom_blue_diamond",
                        "drawer_bottom_content_color_blue_diamond"};
                color = reset ? -13539184 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                break;

            case 5:
                values = new String[]{"drawer_bottom_dark_blue_diamond",
                        "drawer_bottom_content_color_dark_blue_diamond"};
                color = reset ? -13539184 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 6:
                values = new String[]{"drawer_bottom_cyan",
                        "drawer_bottom_content_color_cyan"};
                color = reset ? -16682647 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 7:
                values = new String[]{"drawer_bottom_dark_cyan",
                        "drawer_bottom_content_color_dark_cyan"};
                color = reset ? -16682647 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 8:
                values = new String[]{"drawer_bottom_violet_bloom",
                        "drawer_bottom_content_color_violet_bloom"};
                color = reset ? -10605729 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                break;

            case 9:
                values = new String[]{"drawer_bottom_dark_violet_bloom",
                        "drawer_bottom_content_color_dark_violet_bloom"};
                color = reset ? -10605729 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 10:
                values = new String[]{"drawer_bottom_light_red",
                        "drawer_bottom_content_color_light_red"};
                color = reset ? -6815744 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 11:
                values = new String[]{"drawer_bottom_dark_red",
                        "drawer_bottom_content_color_dark_red"};
                color = reset ? -14935012 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -6710887 : -16777216;
                textColor = reset ? -6710887 : textColor;
                break;

            case 12:
                values = new String[]{"drawer_bottom_mother_nature",
                        "drawer_bottom_content_color_mother_nature"};
                color = reset ? -15383274 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 13:
                values = new String[]{"drawer_bottom_dark_mother_nature",
                        "drawer_bottom_content_color_dark_mother_nature"};
                color = reset ? -14935012 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 14:
                values = new String[]{"drawer_bottom_warm_sunset",
                        "drawer_bottom_content_color_warm_sunset"};
                color = reset ? -415980 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                break;

            case 15:
                values = new String[]{"drawer_bottom_dark_warm_sunset",
                        "drawer_bottom_content_color_dark_warm_sunset"};
                color = reset ? -14935012 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 16:
                values = new String[]{"drawer_bottom_grey",
                        "drawer_bottom_content_color_grey"};
                color = reset ? -11382190 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                break;

            case 17:
                values = new String[]{"drawer_bottom_dark_grey",
                        "drawer_bottom_content_color_dark_grey"};
                color = reset ? -11382190 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 18:
                values = new String[]{"drawer_bottom_strawberry_cake",
                        "drawer_bottom_content_color_strawberry_cake"};
                color = reset ? -5806212 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1381654 : -16777216;
                textColor = reset ? -1381654 : textColor;
                break;

            case 19:
                values = new String[]{"drawer_bottom_pink_lady",
                        "drawer_bottom_content_color_pink_lady"};
                color = reset ? -6291385 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -3355444 : -16777216;
                textColor = reset ? -3355444 : textColor;
                break;

            case 20:
                values = new String[]{"drawer_bottom_blue_sky",
                        "drawer_bottom_content_color_blue_sky"};
                color = reset ? -16607013 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                break;

            case 21:
                values = new String[]{"drawer_bottom_caramel_coffee",
                        "drawer_bottom_content_color_caramel_coffee"};
                color = reset ? -6724036 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1644826 : -16777216;
                textColor = reset ? -1644826 : textColor;
                break;

            case 22:
                values = new String[]{"drawer_bottom_amoled",
                        "drawer_bottom_content_color_amoled"};
                // Theme 22 resets the footer to -16448251 with content color -1, and its light
                // alternative for picked colors is -1 as well.
                color = reset ? -16448251 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -16777216;
                textColor = reset ? -1 : textColor;
                break;

            default:
                values = new String[]{"drawer_bottom_light",
                        "drawer_bottom_content_color_light"};
                color = reset ? -789517 : color;
                textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(color) ? -1 : -1979711488;
                textColor = reset ? -1979711488 : textColor;
                break;
        }
        mSharedPreferences.edit().putInt(values[0], color).apply();
        mSharedPreferences.edit().putInt(values[1], textColor).apply();
    }

    /**
     * Month popup background, one key per theme. On reset, each id maps to either -1 or -16777216.
     * Unknown ids write the light key and also map -2 to -1.
     */
    private void applyMonthPopupColor(int theme, int color) {
        String id;
        boolean reset = color == -2;

        switch (theme) {
            case 0:
                id = "month_popup_color_light";
                color = reset ? -1 : color;
                break;

            case 1:
                id = "month_popup_color_dark";
                color = reset ? -1 : color;
                break;

            case 2:
                id = "month_popup_color_white";
                color = reset ? -1 : color;
                break;

            case 3:
                id = "month_popup_color_full_dark";
                color = reset ? -16777216 : color;
                break;

            case 4:
                id = "month_popup_color_blue_diamond";
                color = reset ? -1 : color;
                break;

            case 5:
                id = "month_popup_color_dark_blue_diamond";
                color = reset ? -16777216 : color;
                break;

            case 6:
                id = "month_popup_color_cyan";
                color = reset ? -1 : color;
                break;

            case 7:
                id = "month_popup_color_dark_cyan";
                color = reset ? -16777216 : color;
                break;

            case 8:
                id = "month_popup_color_violet_bloom";
                color = reset ? -1 : color;
                break;

            case 9:
                id = "month_popup_color_dark_violet_bloom";
                color = reset ? -16777216 : color;
                break;

            case 10:
                id = "month_popup_color_light_red";
                color = reset ? -1 : color;
                break;

            case 11:
                id = "month_popup_color_dark_red";
                color = reset ? -16777216 : color;
                break;

            case 12:
                id = "month_popup_color_mother_nature";
                color = reset ? -1 : color;
                break;

            case 13:
                id = "month_popup_color_dark_mother_nature";
                color = reset ? -16777216 : color;
                break;

            case 14:
                id = "month_popup_color_warm_sunset";
                color = reset ? -1 : color;
                break;

            case 15:
                id = "month_popup_color_dark_warm_sunset";
                color = reset ? -16777216 : color;
                break;

            case 16:
                id = "month_popup_color_grey";
                color = reset ? -1 : color;
                break;

            case 17:
                id = "month_popup_color_dark_grey";
                color = reset ? -16777216 : color;
                break;

            case 18:
                id = "month_popup_color_strawberry_cake";
                color = reset ? -1 : color;
                break;

            case 19:
                id = "month_popup_color_pink_lady";
                color = reset ? -1 : color;
                break;

            case 20:
                id = "month_popup_color_blue_sky";
                color = reset ? -1 : color;
                break;

            case 21:
                id = "month_popup_color_caramel_coffee";
                color = reset ? -1 : color;
                break;

            case 22:
                id = "month_popup_color_amoled";
                color = reset ? -16777216 : color;
                break;

            default:
                id = "month_popup_color_light";
                color = reset ? -1 : color;
                break;
        }

        mSharedPreferences.edit().putInt(id, color).apply();
    }

    /**
     * Writes the eight weekday keys for the given theme with its default colors, today first; the
     * reset row is its caller. Unknown ids produce no writes. Most themes pair a distinct today
     * color with one shared weekday value; theme 19, for example, stores -11797 for today and
     * -399890 for each other day.
     */
    private void applyDefaultWeekdaysColor(int theme) {
        String[] values;
        int[] defaultColors;

        switch (theme) {
            case 0:
                values = new String[]{"today_color_light", "monday_color_light", "tuesday_color_light",
                        "wednesday_color_light", "thursday_color_light", "friday_color_light", "saturday_color_light",
                        "sunday_color_light"};
                defaultColors = new int[]{-2105, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 1:
                values = new String[]{"today_color_dark", "monday_color_dark", "tuesday_color_dark", "wednesday_color_dark",
                        "thursday_color_dark", "friday_color_dark", "saturday_color_dark", "sunday_color_dark"};
                defaultColors = new int[]{-13421773, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 2:
                values = new String[]{"today_color_white", "monday_color_white", "tuesday_color_white",
                        "wednesday_color_white", "thursday_color_white", "friday_color_white", "saturday_color_white",
                        "sunday_color_white"};
                defaultColors = new int[]{-2105, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 3:
                values = new String[]{"today_color_full_dark", "monday_color_full_dark", "tuesday_color_full_dark",
                        "wednesday_color_full_dark", "thursday_color_full_dark", "friday_color_full_dark",
                        "saturday_color_full_dark", "sunday_color_full_dark"};
                defaultColors = new int[]{-12961222, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 4:
                values = new String[]{"today_color_blue_diamond", "monday_color_blue_diamond", "tuesday_color_blue_diamond",
                        "wednesday_color_blue_diamond", "thursday_color_blue_diamond", "friday_color_blue_diamond",
                        "saturday_color_blue_diamond", "sunday_color_blue_diamond"};
                defaultColors = new int[]{-1773313, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 5:
                values = new String[]{"today_color_dark_blue_diamond", "monday_color_dark_blue_diamond",
                        "tuesday_color_dark_blue_diamond", "wednesday_color_dark_blue_diamond",
                        "thursday_color_dark_blue_diamond", "friday_color_dark_blue_diamond",
                        "saturday_color_dark_blue_diamond", "sunday_color_dark_blue_diamond"};
                defaultColors = new int[]{-14472133, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 6:
                values = new String[]{"today_color_cyan", "monday_color_cyan", "tuesday_color_cyan", "wednesday_color_cyan",
                        "thursday_color_cyan", "friday_color_cyan", "saturday_color_cyan", "sunday_color_cyan"};
                defaultColors = new int[]{-1901573, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 7:
                values = new String[]{"today_color_dark_cyan", "monday_color_dark_cyan", "tuesday_color_dark_cyan",
                        "wednesday_color_dark_cyan", "thursday_color_dark_cyan", "friday_color_dark_cyan",
                        "saturday_color_dark_cyan", "sunday_color_dark_cyan"};
                defaultColors = new int[]{-13814212, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 8:
                values = new String[]{"today_color_violet_bloom", "monday_color_violet_bloom", "tuesday_color_violet_bloom",
                        "wednesday_color_violet_bloom", "thursday_color_violet_bloom", "friday_color_violet_bloom",
                        "saturday_color_violet_bloom", "sunday_color_violet_bloom"};
                defaultColors = new int[]{-9227, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 9:
                values = new String[]{"today_color_dark_violet_bloom", "monday_color_dark_violet_bloom",
                        "tuesday_color_dark_violet_bloom", "wednesday_color_dark_violet_bloom",
                        "thursday_color_dark_violet_bloom", "friday_color_dark_violet_bloom",
                        "saturday_color_dark_violet_bloom", "sunday_color_dark_violet_bloom"};
                defaultColors = new int[]{-11385267, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 10:
                values = new String[]{"today_color_light_red", "monday_color_light_red", "tuesday_color_light_red",
                        "wednesday_color_light_red", "thursday_color_light_red", "friday_color_light_red",
                        "saturday_color_light_red", "sunday_color_light_red"};
                defaultColors = new int[]{-269598, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 11:
                values = new String[]{"today_color_dark_red", "monday_color_dark_red", "tuesday_color_dark_red",
                        "wednesday_color_dark_red", "thursday_color_dark_red", "friday_color_dark_red",
                        "saturday_color_dark_red", "sunday_color_dark_red"};
                defaultColors = new int[]{-11135980, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 12:
                values = new String[]{"today_color_mother_nature", "monday_color_mother_nature",
                        "tuesday_color_mother_nature", "wednesday_color_mother_nature", "thursday_color_mother_nature",
                        "friday_color_mother_nature", "saturday_color_mother_nature", "sunday_color_mother_nature"};
                defaultColors = new int[]{-1049617, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 13:
                values = new String[]{"today_color_dark_mother_nature", "monday_color_dark_mother_nature",
                        "tuesday_color_dark_mother_nature", "wednesday_color_dark_mother_nature",
                        "thursday_color_dark_mother_nature", "friday_color_dark_mother_nature",
                        "saturday_color_dark_mother_nature", "sunday_color_dark_mother_nature"};
                defaultColors = new int[]{-13679568, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 14:
                values = new String[]{"today_color_warm_sunset", "monday_color_warm_sunset", "tuesday_color_warm_sunset",
                        "wednesday_color_warm_sunset", "thursday_color_warm_sunset", "friday_color_warm_sunset",
                        "saturday_color_warm_sunset", "sunday_color_warm_sunset"};
                defaultColors = new int[]{-2596, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 15:
                values = new String[]{"today_color_dark_warm_sunset", "monday_color_dark_warm_sunset",
                        "tuesday_color_dark_warm_sunset", "wednesday_color_dark_warm_sunset",
                        "thursday_color_dark_warm_sunset", "friday_color_dark_warm_sunset",
                        "saturday_color_dark_warm_sunset", "sunday_color_dark_warm_sunset"};
                defaultColors = new int[]{-12897763, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 16:
                values = new String[]{"today_color_grey", "monday_color_grey", "tuesday_color_grey", "wednesday_color_grey",
                        "thursday_color_grey", "friday_color_grey", "saturday_color_grey", "sunday_color_grey"};
                defaultColors = new int[]{-2171170, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 17:
                values = new String[]{"today_color_dark_grey", "monday_color_dark_grey", "tuesday_color_dark_grey",
                        "wednesday_color_dark_grey", "thursday_color_dark_grey", "friday_color_dark_grey",
                        "saturday_color_dark_grey", "sunday_color_dark_grey"};
                defaultColors = new int[]{-12434878, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840, -14671840};
                break;

            case 18:
                values = new String[]{"today_color_strawberry_cake", "monday_color_strawberry_cake",
                        "tuesday_color_strawberry_cake", "wednesday_color_strawberry_cake",
                        "thursday_color_strawberry_cake", "friday_color_strawberry_cake",
                        "saturday_color_strawberry_cake", "sunday_color_strawberry_cake"};
                defaultColors = new int[]{-5389, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 19:
                values = new String[]{"today_color_pink_lady", "monday_color_pink_lady", "tuesday_color_pink_lady",
                        "wednesday_color_pink_lady", "thursday_color_pink_lady", "friday_color_pink_lady",
                        "saturday_color_pink_lady", "sunday_color_pink_lady"};
                defaultColors = new int[]{-11797, -399890, -399890, -399890, -399890, -399890, -399890, -399890};
                break;

            case 20:
                values = new String[]{"today_color_blue_sky", "monday_color_blue_sky", "tuesday_color_blue_sky",
                        "wednesday_color_blue_sky", "thursday_color_blue_sky", "friday_color_blue_sky",
                        "saturday_color_blue_sky", "sunday_color_blue_sky"};
                defaultColors = new int[]{-985091, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 21:
                values = new String[]{"today_color_caramel_coffee", "monday_color_caramel_coffee",
                        "tuesday_color_caramel_coffee", "wednesday_color_caramel_coffee",
                        "thursday_color_caramel_coffee", "friday_color_caramel_coffee", "saturday_color_caramel_coffee",
                        "sunday_color_caramel_coffee"};
                defaultColors = new int[]{-1121575, -1, -1, -1, -1, -1, -1, -1};
                break;

            case 22:
                values = new String[]{"today_color_amoled", "monday_color_amoled", "tuesday_color_amoled",
                        "wednesday_color_amoled", "thursday_color_amoled", "friday_color_amoled",
                        "saturday_color_amoled", "sunday_color_amoled"};
                defaultColors = new int[]{-10855846, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216};
                break;

            default:
                // Null arrays mark an unknown id, and the check below then skips writing
                // altogether.
                values = null;
                defaultColors = null;
                break;
        }

        if (values != null) {
            // Eight separate apply() edits, one per key; index i pairs values[i] with
            // defaultColors[i].
            for (int i = 0; i <= 7; i++) {
                mSharedPreferences.edit().putInt(values[i], defaultColors[i]).apply();
            }
        }
    }

    /**
     * Maps a theme id to its localized title. Id 0 has no case of its own and shares the default
     * branch with every unrecognized id, which gives the light theme title. The method is static,
     * so callers outside this fragment can use it with any Context.
     */
    public static String getSelectedThemeTitle(int selectedTheme, Context context) {
        String selectedThemeTitle;
        switch (selectedTheme) {
            case 1:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark);
                break;
            case 2:
                selectedThemeTitle = context.getString(R.string.pref_theme_snow_white);
                break;
            case 3:
                selectedThemeTitle = context.getString(R.string.pref_theme_full_dark);
                break;
            case 4:
                selectedThemeTitle = context.getString(R.string.pref_theme_blue_diamond);
                break;
            case 5:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_blue_diamond);
                break;
            case 6:
                selectedThemeTitle = context.getString(R.string.pref_theme_ocean_breeze);
                break;
            case 7:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_ocean_breeze);
                break;
            case 8:
                selectedThemeTitle = context.getString(R.string.pref_theme_violet_bloom);
                break;
            case 9:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_violet_bloom);
                break;
            case 10:
                selectedThemeTitle = context.getString(R.string.pref_theme_light_red);
                break;
            case 11:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_red);
                break;
            case 12:
                selectedThemeTitle = context.getString(R.string.pref_theme_mother_nature);
                break;
            case 13:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_mother_nature);
                break;
            case 14:
                selectedThemeTitle = context.getString(R.string.pref_theme_warm_sunset);
                break;
            case 15:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_warm_sunset);
                break;
            case 16:
                selectedThemeTitle = context.getString(R.string.pref_theme_gray);
                break;
            case 17:
                selectedThemeTitle = context.getString(R.string.pref_theme_dark_gray);
                break;
            case 18:
                selectedThemeTitle = context.getString(R.string.pref_theme_strawberry_cake);
                break;
            case 19:
                selectedThemeTitle = context.getString(R.string.pref_theme_pink_lady);
                break;
            case 20:
                selectedThemeTitle = context.getString(R.string.pref_theme_blue_sky);
                break;
            case 21:
                selectedThemeTitle = context.getString(R.string.pref_theme_caramel_coffee);
                break;
            case 22:
                selectedThemeTitle = context.getString(R.string.pref_theme_amoled);
                break;
            default:
                selectedThemeTitle = context.getString(R.string.pref_theme_light);
                break;
        }
        return selectedThemeTitle;
    }

    /**
     * Reports whether a theme conflicts with follow-system mode. It returns true when the theme
     * cannot follow the system at all, or when its darkness disagrees with the system dark mode.
     * && binds tighter than ||, so the expression reads A || (light && systemDark) || (dark &&
     * !systemDark). Example: a dark theme gives false while system dark mode is on, and true when
     * it is off.
     */
    public static boolean isInvalidThemeSelected(Context context, int selectedTheme) {
        return !ThemeUtil.themeSupportsFollowSystemTheme(selectedTheme) || (!ThemeUtil.isDarkTheme(selectedTheme) && ThemeUtil.isSystemDarkModeEnabled(context) || ThemeUtil.isDarkTheme(selectedTheme) && !ThemeUtil.isSystemDarkModeEnabled(context));
    }
}
