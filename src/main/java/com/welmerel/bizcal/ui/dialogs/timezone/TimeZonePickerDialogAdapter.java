/*
 * List adapter for a time-zone picker that works in two modes. With no filter text it shows a
 * default list of the home zone, then the system zone, then recently used zones. With filter text
 * it shows TimeZoneItemFilter's results and highlights the matched part of each row. setTimeZones
 * supplies the full searchable list, and performFilter runs the filter, which reports back through
 * onResultsReady. onResultsReady swaps the displayed list, stores the constraint, refreshes the
 * views and tells the empty listener. getView reads the stored constraint to choose each row's
 * icon and highlight spans, and the highlight color is adjusted once for the theme in the
 * constructor.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.welmerel.androidextensions.timezonepicker.TimeZoneItem;
import com.welmerel.androidextensions.timezonepicker.TimeZoneItemFilter;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.List;

class TimeZonePickerDialogAdapter extends BaseAdapter implements Filterable, TimeZoneItemFilter.FilterResultListener {
    private final Context mContext;

    /**
     * Full searchable list from setTimeZones; it is null until that is called, and getFilter
     * builds its filter on it.
     */
    private List<TimeZoneItem> mTimeZones;
    /**
     * The list actually shown; getCount, getItem, getItemId and getView all read it.
     */
    private List<TimeZoneItem> mFilteredTimeZones;
    /**
     * Recently used zones, shown after the home and system zones when no filter text is active.
     */
    private List<TimeZoneItem> mHistoryTimeZones;

    private final TimeZoneItem mSystemTimeZone;
    private final TimeZoneItem mHomeTimeZone;
    /**
     * When empty or null, the default mode is used; otherwise getView highlights the part of each
     * row that matches this text.
     */
    private String mFilterConstraint;
    /**
     * Not final because computeReadableTextColor may replace it.
     */
    private int mHighlightColor;

    private final Drawable mDrawableGlobe;
    private final Drawable mDrawableHistory;
    private final Drawable mDrawableLocation;

    private final Drawable mDrawableHome;

    private FilterResultsEmptyListener mFilterResultsEmptyListener;

    private TimeZoneItemFilter mFilter;

    TimeZonePickerDialogAdapter(Context context, @ColorInt int highlightColor, List<TimeZoneItem> historyTimeZones, TimeZoneItem systemTimeZone, TimeZoneItem homeTimeZone) {
        mContext = context;
        mHighlightColor = highlightColor;
        mHistoryTimeZones = historyTimeZones;
        mSystemTimeZone = systemTimeZone;
        mHomeTimeZone = homeTimeZone;
        // The default list is built at construction, so home, system and history zones show before
        // any filtering.
        setDefaultTimeZones();
        computeReadableTextColor(context);

        mDrawableGlobe = ContextCompat.getDrawable(context, R.drawable.ic_earth_globe_24dp);
        mDrawableHistory = ContextCompat.getDrawable(context, R.drawable.ic_history_24dp);
        mDrawableHome = ContextCompat.getDrawable(context, R.drawable.ic_home_24dp);
        mDrawableLocation = ContextCompat.getDrawable(context, R.drawable.ic_location_24dp);
    }

    @Override
    public int getCount() {
        return mFilteredTimeZones != null ? mFilteredTimeZones.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end of the list return null instead of an item.
        return mFilteredTimeZones != null && mFilteredTimeZones.size() > position ? mFilteredTimeZones.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's hashCode as the id and falls back to the position when there is no item.
        return mFilteredTimeZones != null && mFilteredTimeZones.size() > position ? mFilteredTimeZones.get(position).hashCode() : position;
    }

    @Override
    public Filter getFilter() {
        // Filters the full list given to setTimeZones, not the list currently shown. The filter
        // is reused until setTimeZones supplies a new list.
        if (mFilter == null) {
            // Passing this as the listener routes the results back through onResultsReady.
            mFilter = new TimeZoneItemFilter(mTimeZones, this);
        }
        return mFilter;
    }

    @Override
    public void onResultsReady(List<TimeZoneItem> filteredTimeZones, String filterConstraint) {
        // Clearing the text restores the default list instead of showing the filter's output; for
        // example, "" gives home, system, then history.
        if (TextUtils.isEmpty(filterConstraint)) {
            setDefaultTimeZones();
        } else {
            mFilteredTimeZones = filteredTimeZones;
        }
        mFilterConstraint = filterConstraint;
        notifyDataSetChanged();
        if (mFilterResultsEmptyListener != null) {
            // The listener is told about the filter's own results, not the list shown, so for an
            // empty constraint it reflects filteredTimeZones rather than the default list.
            if (filteredTimeZones == null || filteredTimeZones.size() == 0) {
                mFilterResultsEmptyListener.onFilterResultsEmpty();
            } else {
                mFilterResultsEmptyListener.onFilterResultsNotEmpty();
            }
        }
    }

    /**
     * Both inserts go to index 0, so the home zone ends first and the system zone second. For
     * example, history [A, B], system S and home H give [H, S, A, B]. Duplicates are kept.
     */
    private void setDefaultTimeZones() {
        mFilteredTimeZones = new ArrayList<>();
        if (mHistoryTimeZones != null) {
            mFilteredTimeZones.addAll(mHistoryTimeZones);
        }
        if (mSystemTimeZone != null) {
            mFilteredTimeZones.add(0, mSystemTimeZone);
        }
        if (mHomeTimeZone != null) {
            mFilteredTimeZones.add(0, mHomeTimeZone);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Standard row recycling: the holder is built once per new row and stored in its tag.
        if (convertView == null) {
            convertView = DialogContentFragment.inflateThemedView(mContext, R.layout.dialog_timezonepicker_item);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.timezonepicker_listitem_image);
            holder.text1 = convertView.findViewById(R.id.timezonepicker_listitem_text1);
            holder.text2 = convertView.findViewById(R.id.timezonepicker_listitem_text2);
            holder.text3 = convertView.findViewById(R.id.timezonepicker_listitem_text3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TimeZoneItem timeZoneItem = mFilteredTimeZones.get(position);
        String tzDisplayName = timeZoneItem.getDisplayableTimeZoneName();
        // Zones are compared by ID. The system zone is checked first, so a zone that is both
        // system and home shows the location icon.
        if (TextUtils.isEmpty(mFilterConstraint)) {
            if (mSystemTimeZone != null && timeZoneItem.getTimeZone().getID().equals(mSystemTimeZone.getTimeZone().getID())) {
                holder.image.setImageDrawable(mDrawableLocation);
            } else if (mHomeTimeZone != null && timeZoneItem.getTimeZone().getID().equals(mHomeTimeZone.getTimeZone().getID())) {
                holder.image.setImageDrawable(mDrawableHome);
            } else {
                holder.image.setImageDrawable(mDrawableHistory);
            }
            holder.text1.setText(tzDisplayName);
        } else {
            holder.image.setImageDrawable(mDrawableGlobe);
            // Both the name and the trimmed constraint are lowercased before matching.
            String lowerConstraint = mFilterConstraint.toLowerCase().trim();
            // The match may be anywhere in the name. For example, "Pacific Time" with " time"
            // trims to "time", finds index 8 and highlights characters 8 to 12.
            int matchIndex = tzDisplayName.toLowerCase().indexOf(lowerConstraint);
            if (matchIndex >= 0) {
                SpannableString highlightedTimeZoneName = new SpannableString(tzDisplayName);
                highlightedTimeZoneName.setSpan(new StyleSpan(Typeface.BOLD), matchIndex, matchIndex + lowerConstraint.length(), 0);
                highlightedTimeZoneName.setSpan(new ForegroundColorSpan(mHighlightColor), matchIndex, matchIndex + lowerConstraint.length(), 0);
                holder.text1.setText(highlightedTimeZoneName);
            } else {
                holder.text1.setText(tzDisplayName);
            }
        }

        // The second line shows the current time and the offset, separated by five spaces.
        holder.text2.setText(timeZoneItem.getCurrentTime() + "     " + timeZoneItem.getDisplayableOffset());

        // The third line appears only when a country name exists and is hidden otherwise.
        if (timeZoneItem.getDisplayableCountryName() != null) {
            if (TextUtils.isEmpty(mFilterConstraint)) {
                holder.text3.setText(timeZoneItem.getDisplayableCountryName() + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName()));
            } else if (timeZoneItem.getDisplayableCountryName().toLowerCase().startsWith(mFilterConstraint.toLowerCase().trim())) { //country name
                SpannableString spannableString = new SpannableString(timeZoneItem.getDisplayableCountryName() + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName()));
                // A prefix match always starts at 0, so the span covers the length of the trimmed
                // constraint.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, mFilterConstraint.trim().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), 0, mFilterConstraint.trim().length(), 0);
                holder.text3.setText(spannableString);
            } else if (timeZoneItem.getDisplayableCountryNameEnglish() != null && timeZoneItem.getDisplayableCountryNameEnglish().toLowerCase().startsWith(mFilterConstraint.toLowerCase().trim())) { //english country name
                SpannableString spannableString = new SpannableString(timeZoneItem.getDisplayableCountryNameEnglish() + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName()));
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, mFilterConstraint.trim().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), 0, mFilterConstraint.trim().length(), 0);
                holder.text3.setText(spannableString);
            } else if (mFilterConstraint.trim().equalsIgnoreCase(timeZoneItem.getCountryCode2Digits())) { //2 digits (countryname)
                String text = timeZoneItem.getDisplayableCountryName() + " (";
                int start = text.length();
                text += timeZoneItem.getCountryCode2Digits() + ")" + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName());

                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + timeZoneItem.getCountryCode2Digits().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), start, start + timeZoneItem.getCountryCode2Digits().length(), 0);
                holder.text3.setText(spannableString);
            } else if (mFilterConstraint.trim().equalsIgnoreCase(timeZoneItem.getCountryCode3Digits())) { //3 digits (countryname)
                String text = timeZoneItem.getDisplayableCountryName() + " (";
                int start = text.length();
                text += timeZoneItem.getCountryCode3Digits() + ")" + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName());

                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + timeZoneItem.getCountryCode3Digits().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), start, start + timeZoneItem.getCountryCode3Digits().length(), 0);
                holder.text3.setText(spannableString);
            } else if (mFilterConstraint.trim().equalsIgnoreCase(timeZoneItem.getCountryCodeExceptionalDigits())) { //abnormal digits (countryname)
                String text = timeZoneItem.getDisplayableCountryName() + " (";
                int start = text.length();
                text += timeZoneItem.getCountryCodeExceptionalDigits() + ")" + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName());

                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + timeZoneItem.getCountryCodeExceptionalDigits().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), start, start + timeZoneItem.getCountryCodeExceptionalDigits().length(), 0);
                holder.text3.setText(spannableString);
            } else if (timeZoneItem.getDisplayableCityName() != null && timeZoneItem.getDisplayableCityName().toLowerCase().startsWith(mFilterConstraint.toLowerCase().trim())) {
                String text = timeZoneItem.getDisplayableCountryName() + ", ";
                int start = text.length();
                text += timeZoneItem.getDisplayableCityName();

                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + mFilterConstraint.trim().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), start, start + mFilterConstraint.trim().length(), 0);
                holder.text3.setText(spannableString);
            } else if (timeZoneItem.getEnglishCityName() != null && timeZoneItem.getEnglishCityName().toLowerCase().startsWith(mFilterConstraint.toLowerCase().trim())) {
                String text = timeZoneItem.getDisplayableCountryName() + ", ";
                int start = text.length();
                text += timeZoneItem.getEnglishCityName();

                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + mFilterConstraint.trim().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(mHighlightColor), start, start + mFilterConstraint.trim().length(), 0);
                holder.text3.setText(spannableString);
            } else {
                holder.text3.setText(timeZoneItem.getDisplayableCountryName() + plusCityName(timeZoneItem.getDisplayableCityName(), timeZoneItem.getEnglishCityName()));
            }
            holder.text3.setVisibility(View.VISIBLE);
        } else {
            holder.text3.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Prefers the localized city name, then the English one, and returns "" when both are empty so
     * the country stands alone.
     */
    private String plusCityName(String cityName, String englishCityName) {
        if (!TextUtils.isEmpty(cityName)) {
            return ", " + cityName;
        } else if (!TextUtils.isEmpty(englishCityName)) {
            return ", " + englishCityName;
        } else {
            return "";
        }
    }

    /**
     * Makes the highlight readable on the theme's background. On light themes any non-white color
     * is passed through getReadableColorOnWhiteBG. On dark themes only pure white is changed, and
     * alpha is not checked.
     */
    private void computeReadableTextColor(Context context) {
        boolean highlightColorWhite = Color.red(mHighlightColor) == 255 && Color.green(mHighlightColor) == 255 && Color.blue(mHighlightColor) == 255;
        int theme = Settings.Themecolor.getTheme(context);
        if (!ThemeUtil.isDarkTheme(theme)) {
            if (!highlightColorWhite) {
                mHighlightColor = SharedColorUtil.getReadableColorOnWhiteBG(mHighlightColor);
            }
        } else {
            if (highlightColorWhite) {
                mHighlightColor = SharedColorUtil.getReadableColorOnBlackBG(mHighlightColor);
            }
        }
    }

    /**
     * Dropping the filter makes getFilter build a new one over this list next time. The shown list
     * does not change until a filter runs.
     */
    public void setTimeZones(List<TimeZoneItem> timeZones) {
        mTimeZones = timeZones;
        mFilter = null;
        notifyDataSetChanged();
    }

    /**
     * Replaces the shown list with the default list immediately, whatever filter results were
     * showing.
     */
    public void setHistoryTimeZones(List<TimeZoneItem> timeZones) {
        mHistoryTimeZones = timeZones;
        setDefaultTimeZones();
        notifyDataSetChanged();
    }

    /**
     * The constraint is stored before filtering starts, and onResultsReady stores it again along
     * with the results.
     */
    public void performFilter(String filterConstraint) {
        mFilterConstraint = filterConstraint;
        getFilter().filter(mFilterConstraint);
    }

    public void setFilterEmptyListener(FilterResultsEmptyListener listener) {
        mFilterResultsEmptyListener = listener;
    }

    /**
     * Caches a row's views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private IconImageView image;
        private TextView text1;
        private TextView text2;
        private TextView text3;
    }

    /**
     * Called from onResultsReady after each filter pass, with the result depending on whether the
     * filter returned any items.
     */
    public interface FilterResultsEmptyListener {
        void onFilterResultsEmpty();
        void onFilterResultsNotEmpty();
    }
}
