/*
 * A color-picker dialog body that shows color swatches in one or two grids and returns the chosen
 * color to whoever opened it. The two showDialog overloads pass positional params, which the
 * constructor unpacks into fields; onSaveInstanceState and onCreate carry those fields across
 * recreation under matching keys. getContentView builds the grids from the preloaded palette,
 * stored last-used colors and temporary custom colors. Taps go through onClick, which updates
 * mSelectedColor and redraws both grids. returnValues then reports the selection, whether it came
 * from the preloaded palette, and the opaque passthrough values.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragment;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.settings.ThemeColorPreferences;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorTextView;
import com.welmerel.calendar.R;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class ColorPickerDialogFragment extends DialogContentFragment implements View.OnClickListener {

    /**
     * The caller's base palette: it fills the first grid for base items, is the prefix of the
     * combined list otherwise, and is the reference set for the palette check in returnValues.
     */
    private int[] mPreLoadedColors;
    /**
     * Current selection, compared by exact int equality against each swatch; Integer.MAX_VALUE is
     * used as the no-fill marker when the custom button is in no-fill mode.
     */
    private int mSelectedColor;
    private boolean mCustomPicker;
    private boolean mShowOpacity;
    private int mColorPadding;
    private String mCustomColorButtonTxt;
    private int mCustomColor;
    private boolean mCustomButtonIsNoFill;
    private boolean mIsBaseItem;
    private String mAccountType;
    private int mLastUsedColorType;
    private boolean mForceLtr;
    /**
     * The mUntouchedValue* fields are never read by this dialog's logic; they are saved, restored
     * and handed back unchanged in returnValues so the caller gets its own context back.
     */
    private String mUntouchedValueString;
    private String mUntouchedValueString2;

    private BaseItem[] mUntouchedValueItems;
    private int mUntouchedValueInt;

    private int[] mColors;
    private int[] mExtraColors;
    /**
     * Loaded from settings in onCreate according to mLastUsedColorType; getColors needs it, so
     * onCreate must run before getContentView.
     */
    private int[] mLastUsedCustomColors;
    /**
     * Extra custom colors appended after the last-used ones and also returned to the caller as-is.
     */
    private int[] mTmpCustomColors;
    /**
     * Starts true, so confirming without any tap reports true; onClick sets it to true only for
     * the filled custom button. It is not in the saved state, so a recreated dialog starts at true
     * again.
     */
    private boolean mCalendarColorSelected = true;

    private GridLayout mColorGridOne;
    private GridLayout mExtraColorGrid;
    private ColorTextView mButton;
    private ColorTextView mPicker;

    public ColorPickerDialogFragment() {
        //default constructor for recreating the fragment after a config change
    }

    /**
     * Params are positional and their count picks the layout: 8 entries (from the short
     * showDialog) add forceLtr and two passthrough strings, while 13 entries (from the long
     * overload) add the custom-button settings, account type, temporary colors and passthrough
     * items and int. Fewer than 5 params leaves every field at its default.
     */
    public ColorPickerDialogFragment(int positiveButtonTextRes, int negativeButtonTextRes, Fragment callerFragment, @Nullable OnPositiveButtonClickedListener positiveButtonClickedListener, @Nullable OnNegativeButtonClickedListener negativeButtonClickedListener, @Nullable OnCancelledListener cancelledListener, @Nullable OnDialogFinishedListener dialogFinishedListener, Object... params) {
        super(positiveButtonTextRes, negativeButtonTextRes, callerFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, dialogFinishedListener);

        if (params != null && params.length >= 5) {
            mPreLoadedColors = (int[]) params[0];
            mSelectedColor = (int) params[1];
            mCustomPicker = (boolean) params[2];
            mShowOpacity = (boolean) params[3];
            mLastUsedColorType = (int) params[4];

            if (params.length == 8) {
                mForceLtr = (boolean) params[5];
                mUntouchedValueString = (String) params[6];
                mUntouchedValueString2 = (String) params[7];
            } else if (params.length >= 10) {
                mCustomColorButtonTxt = (String) params[5];
                mCustomColor = (int) params[6];
                mCustomButtonIsNoFill = (boolean) params[7];
                mIsBaseItem = (boolean) params[8];
                mAccountType = (String) params[9];
                mTmpCustomColors = (int[]) params[10];

                if (params.length >= 12) {
                    mUntouchedValueItems = (BaseItem[]) params[11];

                    if (params.length >= 13) {
                        mUntouchedValueInt = (int) params[12];
                    }
                }
            }
        }
    }

    /**
     * Short form for plain palettes: sends 8 params, so the constructor takes the forceLtr /
     * passthrough-string branch and no custom button is shown because its text stays null.
     */
    public static void showDialog(BaseActivity activity, @Nullable Fragment callerFragment, String tag, @Nullable DialogContentFragment.OnPositiveButtonClickedListener positiveButtonClickedListener, int[] preLoadedColors, int selectedColor, boolean customPicker, boolean showOpacity, int lastUsedColorType, boolean forceLtr, String untouchedValueString, String untouchedValueString2) {
        DialogContentFragment.showDialog(ColorPickerDialogFragment.class, activity, callerFragment, tag, R.string.cancel, R.string.ok, positiveButtonClickedListener, null, null, null, preLoadedColors, selectedColor, customPicker, showOpacity, lastUsedColorType, forceLtr, untouchedValueString, untouchedValueString2);
    }


    /**
     * Full form for base items and custom buttons: sends 13 params, filling the constructor's 10+
     * branch including passthrough items and int.
     */
    public static void showDialog(BaseActivity activity, @Nullable Fragment callerFragment, String tag, @Nullable OnPositiveButtonClickedListener positiveButtonClickedListener, int[] preLoadedColors, int selectedColor, boolean customPicker, boolean showOpacity, int lastUsedColorType, String customColorButtonTxt, int customColor, boolean customButtonIsNoFill, boolean isBaseItem, String accountType, @Nullable int[] tmpCustomColors, @Nullable BaseItem[] untouchedValueItems, int untouchedValueInt) {
        DialogContentFragment.showDialog(ColorPickerDialogFragment.class, activity, callerFragment, tag, R.string.cancel, R.string.ok, positiveButtonClickedListener, null, null, null, preLoadedColors, selectedColor, customPicker, showOpacity, lastUsedColorType, customColorButtonTxt, customColor, customButtonIsNoFill, isBaseItem, accountType, tmpCustomColors, untouchedValueItems, untouchedValueInt);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LTR is forced only on first creation, on the hosting activity's decor view. mForceLtr is
        // not saved, so a restored dialog does not repeat this.
        if (savedInstanceState == null) {
            if (mForceLtr) {
                mActivity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } else {
            mPreLoadedColors = savedInstanceState.getIntArray("key.extra.pre.loaded.colors");
            mSelectedColor = savedInstanceState.getInt("key.extra.selected.color");
            mCustomPicker = savedInstanceState.getBoolean("key.extra.custom.picker");
            mShowOpacity = savedInstanceState.getBoolean("key.extra.show.opacity");
            mLastUsedColorType = savedInstanceState.getInt("key.extra.last.used.color.type");
            mCustomColorButtonTxt = savedInstanceState.getString("key.extra.custom.color.button.text");
            mCustomColor = savedInstanceState.getInt("key.extra.custom.color");
            mCustomButtonIsNoFill = savedInstanceState.getBoolean("key.extra.custom.button.is.no.fill");
            mIsBaseItem = savedInstanceState.getBoolean("key.extra.is.base.item");
            mAccountType = savedInstanceState.getString("key.extra.account.type");
            mTmpCustomColors = savedInstanceState.getIntArray("key.extra.tmp.custom.colors");

            // The items are stored as a parcelable list and converted back into an array, with
            // null kept as null.
            List<BaseItem> untouchedValueItems = savedInstanceState.getParcelableArrayList("key.extra.untouched.value.items");
            mUntouchedValueItems = untouchedValueItems != null ? untouchedValueItems.toArray(new BaseItem[0]) : null;
            mUntouchedValueInt = savedInstanceState.getInt("key.extra.untouched.value.int");
            mUntouchedValueString = savedInstanceState.getString("key.extra.untouched.value.string");
            mUntouchedValueString2 = savedInstanceState.getString("key.extra.untouched.value.string.2");
        }

        // Reloaded on each creation rather than saved, so it reflects the settings as they are
        // now.
        mLastUsedCustomColors = getLastUsedColors();

        mColorPadding = (int) getResources().getDimension(R.dimen.dialog_colors_grid_item_padding);
    }

    @Override
    protected View getContentView(@Nullable Bundle savedInstanceState) {
        View rootView = inflateThemedView(mActivity, R.layout.dialog_colors);

        TextView supportedByGoogleText = (TextView) rootView.findViewById(R.id.dialog_colors_supported_by_google);
        TextView notSupportedByGoogleText = (TextView) rootView.findViewById(R.id.dialog_colors_not_supported_by_google);
        mColorGridOne = (GridLayout) rootView.findViewById(R.id.dialog_colors_grid_one);
        mExtraColorGrid = (GridLayout) rootView.findViewById(R.id.dialog_colors_grid_two);
        mButton = (ColorTextView) rootView.findViewById(R.id.dialog_colors_button);
        mPicker = (ColorTextView) rootView.findViewById(R.id.dialog_colors_picker);

        // The padding dimension comes in pixels; dividing by density turns it into dp so it can be
        // subtracted from screenWidthDp. Both sides are counted and 20 dp of margin added: a 16 dp
        // padding gives 16*2+20 = 52.
        int leftRightPadding = (int) (getResources().getDimension(R.dimen.dialog_card_bg_padding_left_right) / getResources().getDisplayMetrics().density);
        leftRightPadding = leftRightPadding * 2 + 20;

        int columnCount;
        int max;
        // Tablets allow 58 dp per column and phones 48 dp, capped at 11 columns, or 9 on phones in
        // portrait. A 411 dp portrait phone with 52 dp padding gives (411-52)/48 = 7 columns; an
        // 800 dp tablet gives (800-52)/58 = 12, capped to 11.
        if(Util.isTablet(mActivity)) {
            columnCount = Math.min((getResources().getConfiguration().screenWidthDp - leftRightPadding) / 58, 11);
        }
        else {
            boolean landscape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            max = landscape ? 11 : 9;
            columnCount = Math.min((getResources().getConfiguration().screenWidthDp - leftRightPadding) / 48, max);
        }

        mColorGridOne.setColumnCount(columnCount);
        mExtraColorGrid.setColumnCount(columnCount);

        // For base items the first grid shows only the caller's palette and the second grid gets
        // the fixed extra colors plus the custom ones. Otherwise everything goes into one combined
        // list and mExtraColors stays unset; updateColorGrids only reads it for base items.
        if (mIsBaseItem) {
            mColors = mPreLoadedColors;
            mExtraColors = getColors(true);
        } else {
            mColors = getColors(false);
        }

        // Both section headers show only in the two-grid layout; the first header's text depends
        // on the account type.
        supportedByGoogleText.setVisibility(mIsBaseItem ? View.VISIBLE : View.GONE);
        notSupportedByGoogleText.setVisibility(mIsBaseItem ? View.VISIBLE : View.GONE);
        supportedByGoogleText.setText(getFirstHeaderString(mAccountType));

        mExtraColorGrid.setVisibility(mIsBaseItem ? View.VISIBLE : View.GONE);

        mButton.setText(mCustomColorButtonTxt);
        // A no-fill button shows a transparent swatch instead of mCustomColor.
        if (!mCustomButtonIsNoFill) {
            mButton.setColor(mCustomColor, false, false);
        } else {
            mButton.setColor(Color.TRANSPARENT, true, true);
        }
        // A null button text, as in the short showDialog overload, hides the custom button
        // entirely.
        mButton.setVisibility(mCustomColorButtonTxt == null ? View.GONE : View.VISIBLE);
        mButton.setOnClickListener(this);

        // The picker view stays hidden here, but fillColorGrid and onClick still set its color.
        mPicker.setVisibility(View.GONE);

        updateColorGrids();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putIntArray("key.extra.pre.loaded.colors", mPreLoadedColors);
        bundle.putInt("key.extra.selected.color", mSelectedColor);
        bundle.putBoolean("key.extra.custom.picker", mCustomPicker);
        bundle.putBoolean("key.extra.show.opacity", mShowOpacity);
        bundle.putInt("key.extra.last.used.color.type", mLastUsedColorType);
        bundle.putString("key.extra.custom.color.button.text", mCustomColorButtonTxt);
        bundle.putInt("key.extra.custom.color", mCustomColor);
        bundle.putBoolean("key.extra.custom.button.is.no.fill", mCustomButtonIsNoFill);
        bundle.putBoolean("key.extra.is.base.item", mIsBaseItem);
        bundle.putString("key.extra.account.type", mAccountType);
        bundle.putIntArray("key.extra.tmp.custom.colors", mTmpCustomColors);
        bundle.putParcelableArrayList("key.extra.untouched.value.items", mUntouchedValueItems != null ? new ArrayList<>(Arrays.asList(mUntouchedValueItems)) : null);
        bundle.putInt("key.extra.untouched.value.int", mUntouchedValueInt);
        bundle.putString("key.extra.untouched.value.string", mUntouchedValueString);
        bundle.putString("key.extra.untouched.value.string.2", mUntouchedValueString2);

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void handleListenersOrientationChange(@NonNull String listenerIdentifier) {
        switch (listenerIdentifier) {
            case "TAG:color.picker.dialog.fragment.main.event.color":
                if (mActivity instanceof MainActivity) {
                    setOnPositiveButtonClickedListener(((MainActivity) mActivity)::setColor);
                }
                break;


            case "TAG:color.picker.dialog.fragment.edit.calendar.color":
                if (mActivity instanceof EditActivity) {
                    setOnPositiveButtonClickedListener(((EditActivity) mActivity)::setColor);
                }
                break;


            case "TAG:color.picker.dialog.fragment.theme.color.pref":
                if (mCallerFragment instanceof ThemeColorPreferences) {
                    setOnPositiveButtonClickedListener(((ThemeColorPreferences) mCallerFragment)::applyAdditionalElementColor);
                }
                break;

            case "TAG:color.picker.dialog.fragment.theme.color.pref.day":
                if (mCallerFragment instanceof ThemeColorPreferences) {
                    setOnPositiveButtonClickedListener(((ThemeColorPreferences) mCallerFragment)::applyWeekdayColor);
                }
                break;


            case "TAG:color.picker.dialog.fragment.calendar.edit.calendar.color":
                if (mCallerFragment instanceof CalendarEditDialogFragment) {
                    setOnPositiveButtonClickedListener(((CalendarEditDialogFragment) mCallerFragment)::setCollectionColor);
                }
                break;


            case "TAG:color.picker.dialog.fragment.theme.color.widget.prefs":
                if (mCallerFragment instanceof WidgetPreferenceFragment) {
                    setOnPositiveButtonClickedListener(((WidgetPreferenceFragment) mCallerFragment)::setChosenColor);
                }
                break;
        }
    }

    /**
     * Types 1 to 6 each read a last-used list from settings; 2, 3 and 6 pick the dark or light
     * theme variant from the current theme. The stored value is a JSON array of decimal strings,
     * e.g. ["-16776961","-65536"] becomes {-16776961, -65536}. Any other type, or a null setting,
     * gives an empty array. A non-numeric entry makes Integer.parseInt throw.
     */
    private int[] getLastUsedColors() {
        String colors = null;

        switch (mLastUsedColorType) {
            case 1:
                colors = SettingsHelper.Eventdefaults.getEventColorsLastUsed(mActivity);
                break;
            case 2:
                colors = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)) ? SettingsHelper.Themecolor.getDarkThemesWeekdayColorsLastUsed(mActivity) : SettingsHelper.Themecolor.getLightThemesWeekdayColorsLastUsed(mActivity);
                break;
            case 3:
                colors = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)) ? SettingsHelper.Themecolor.getDarkThemesUiElementsColorLastUsed(mActivity) : SettingsHelper.Themecolor.getLightThemesUiElementsColorLastUsed(mActivity);
                break;
            case 4:
                colors = SettingsHelper.UiCalendarColors.getCollectionColorsLastUsed(mActivity);
                break;
            case 5:
                colors = SettingsHelper.Widget.getWidgetUiElementColorsLastUsed(mActivity);
                break;
            case 6:
                colors = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)) ? SettingsHelper.Month.getDarkThemesColorizeDaysCustomColorsLastUsed(mActivity) : SettingsHelper.Month.getLightThemesColorizeDaysCustomColorsLastUsed(mActivity);
                break;
        }

        if (colors != null) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> parsedColors = Util.getGson().fromJson(colors, listType);
            int[] returnColors = new int[parsedColors.size()];

            for (int index = 0; index < parsedColors.size(); index++) {
                returnColors[index] = Integer.parseInt(parsedColors.get(index));
            }

            return returnColors;
        } else {
            return new int[]{};
        }
    }

    /**
     * Builds one array in a fixed order: the base list (the fixed extra colors for base items,
     * else the preloaded palette), then last-used colors, then temporary custom colors. The index
     * i carries on across all three loops. Duplicates are kept: 12 palette colors, 3 last-used and
     * 2 temporary give 17 entries even if some match.
     */
    private int[] getColors(boolean baseItem) {
        int[] colors;

        int i = 0;
        if (baseItem) {
            colors = new int[EventUtil.ADDITIONAL_BASE_ITEM_COLORS.length + mLastUsedCustomColors.length + (mTmpCustomColors != null ? mTmpCustomColors.length : 0)];
            for (; i < EventUtil.ADDITIONAL_BASE_ITEM_COLORS.length; i++) {
                colors[i] = EventUtil.ADDITIONAL_BASE_ITEM_COLORS[i];
            }
        } else {
            colors = new int[mPreLoadedColors.length + mLastUsedCustomColors.length + (mTmpCustomColors != null ? mTmpCustomColors.length : 0)];
            for (; i < mPreLoadedColors.length; i++) {
                colors[i] = mPreLoadedColors[i];
            }
        }

        for (int color : mLastUsedCustomColors) {
            colors[i] = color;
            i++;
        }

        if (mTmpCustomColors != null) {
            for (int color : mTmpCustomColors) {
                colors[i] = color;
                i++;
            }
        }

        return colors;
    }

    /**
     * The Google account type gets the Google header, any other type isSyncAccount accepts gets
     * the generic account header, and null or any other type gets the standard header.
     */
    private String getFirstHeaderString(String accountType) {
        if (isSyncAccount(accountType)) {
            return accountType.equals("com.google") ? mActivity.getString(R.string.color_picker_dialog_colors_supported_by_google_header) : mActivity.getString(R.string.color_picker_dialog_colors_supported_by_account_header);
        } else {
            return mActivity.getString(R.string.color_picker_dialog_colors_standard_colors_header);
        }
    }

    /**
     * Null is rejected first, so the string checks never see null. The "eas" and "exchange" checks
     * match anywhere in the string; the other two types must match exactly.
     */
    private boolean isSyncAccount(String accountType) {
        return accountType != null &&
                (accountType.equals("com.google") ||
                        accountType.contains("eas") || accountType.contains("exchange") ||
                        accountType.equals("com.ninefolders.hd3"));
    }

    /**
     * Redraws after every selection change so the selected swatch's padding and size move to the
     * new color.
     */
    private void updateColorGrids() {
        fillColorGrid(mActivity, mColorGridOne, mColors);
        if (mIsBaseItem) {
            fillColorGrid(mActivity, mExtraColorGrid, mExtraColors);
        }
    }

    /**
     * Reuses the grid's existing children: missing item views are inflated, and surplus ones are
     * removed from the front. A grid with 15 children given 12 colors drops 3. A null color array
     * clears the grid.
     */
    private void fillColorGrid(Context context, GridLayout colorGrid, int[] colors) {
        if (colorGrid == null) {
            return;
        }
        int childCount = colorGrid.getChildCount();
        int colorCount = colors != null ? colors.length : 0;
        int difference = colorCount - childCount;
        for (int index = 0; index < difference; index++) {
            View dialogColorsItem = LayoutInflater.from(context).inflate(R.layout.dialog_colors_item, colorGrid, false);
            colorGrid.addView(dialogColorsItem);
        }
        difference = childCount - colorCount;
        for (int index = 0; index < difference; index++) {
            colorGrid.removeViewAt(0);
        }
        for (int index = 0; index < colorCount; index++) {
            int color = colors[index];
            ImageView imageView = (ImageView) colorGrid.getChildAt(index);
            // With opacity shown, the drawable gets an explicit size, the full item size for the
            // selected swatch and that size minus both paddings for the others, so selected and
            // unselected swatches differ in size. Without opacity 0 is passed.
            int size = mShowOpacity ? (int) context.getResources().getDimension(R.dimen.dialog_colors_grid_item_size) : 0;
            if (mShowOpacity && color != mSelectedColor) {
                size -= mColorPadding * 2;
            }
            imageView.setImageDrawable(ColorUtil.getColorDrawable(getResources(), imageView.getDrawable(), color, false, mShowOpacity, size, context, false));
            // Zero padding makes the selected swatch look larger than its neighbours; every swatch
            // equal to mSelectedColor is marked this way.
            if (color == mSelectedColor) {
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView.setPadding(mColorPadding, mColorPadding, mColorPadding, mColorPadding);
            }
            imageView.setClickable(true);
            imageView.setFocusable(true);
            // The tag holds the swatch's color as an Integer; onClick reads it back as the new
            // selection.
            imageView.setTag(color);
            imageView.setContentDescription(mActivity.getString(R.string.widget_colorbox) + color);
            imageView.setOnClickListener(this);
        }

        //noinspection ConstantConditions
        if ((mSelectedColor != mCustomColor || (mSelectedColor == -1) || (mSelectedColor == -14935012))
                && (!mCustomButtonIsNoFill || mSelectedColor != Integer.MAX_VALUE)) {
            // Reached once per filled grid. The picker is left alone when the selection equals the
            // custom button's color, except for the two literal values -1 and -14935012, and also
            // when the no-fill marker is selected in no-fill mode.
            mPicker.setColor(mSelectedColor, false, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Reset on every tap; only the filled custom button branch sets it back to true.
        mCalendarColorSelected = false;

        if (v == mButton) {

            //noinspection ConstantConditions
            if (mCustomButtonIsNoFill) {
                // Integer.MAX_VALUE marks the "no fill" selection
                mSelectedColor = Integer.MAX_VALUE;
                // The selection becomes the marker instead of a real color. Bold text shows that
                // the no-fill button is active, since no swatch matches the marker.
                mPicker.setColor(Color.TRANSPARENT, true, false);
                mButton.setTypeface(null, Typeface.BOLD);
            } else {
                mCalendarColorSelected = true;
                // The filled custom button selects mCustomColor like a swatch would, and also
                // flags mCalendarColorSelected.
                mSelectedColor = mCustomColor;
                mPicker.setColor(Color.TRANSPARENT, true, false);

            }

            updateColorGrids();
        } else {

            mSelectedColor = (int) v.getTag();

            updateColorGrids();
        }

        //noinspection ConstantConditions
        if (mCustomButtonIsNoFill && v != mButton) {
            // Any swatch tap in no-fill mode takes the bold highlight off the button.
            mButton.setTypeface(null, Typeface.NORMAL);
        }

    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    protected Bundle returnValues() {

        boolean isFromPalette = false;
        // The no-fill marker counts as from the palette. Otherwise the selection counts only if it
        // exactly equals an entry of mPreLoadedColors; last-used and temporary colors do not
        // count.
        if (!mCustomButtonIsNoFill || mSelectedColor != Integer.MAX_VALUE) {
            for (int color : mPreLoadedColors) {
                if (color == mSelectedColor) {
                    isFromPalette = true;
                    break;
                }
            }
        } else {
            isFromPalette = true;
        }

        // The caller reads these keys; the passthrough items key is only added when items were
        // given, while the passthrough int and strings are always written.
        Bundle contentArgs = new Bundle();
        contentArgs.putInt("content_selected_color", mSelectedColor);
        contentArgs.putIntArray("content_tmp_custom_colors", mTmpCustomColors);
        contentArgs.putBoolean("content_is_from_palette", isFromPalette);
        contentArgs.putBoolean("content_calendar_color_selected", mCalendarColorSelected);
        if (mUntouchedValueItems != null) {
            contentArgs.putParcelableArrayList("content_untouched_value_items", new ArrayList<>(Arrays.asList(mUntouchedValueItems)));
        }
        contentArgs.putInt("content_untouched_value_int", mUntouchedValueInt);
        contentArgs.putString("content_untouched_value_string", mUntouchedValueString);
        contentArgs.putString("content_untouched_value_string_2", mUntouchedValueString2);

        return contentArgs;
    }

    @Override
    protected boolean showFullscreenInLandscapeOnPhones() {
        return true;
    }

    @Nullable
    @Override
    protected String getTitle() {
        return null;
    }
}
