/*
 * Filters a list of time zone items by a query. performFiltering runs on Filter's worker thread:
 * it tries four ordered kinds of match on each item, skips entries that duplicate earlier ones,
 * and sorts the kept copies by offset. publishResults then runs on the UI thread and passes the
 * list and the normalized query to the listener. The source list is only read, and the results
 * hold clones.
 */
package com.welmerel.androidextensions.timezonepicker;

import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TimeZoneItemFilter extends Filter {
    private final List<TimeZoneItem> mTimeZones;
    private final FilterResultListener mFilterResultListener;

    public TimeZoneItemFilter(List<TimeZoneItem> timeZones, FilterResultListener filterResultListener) {
        mTimeZones = timeZones;
        mFilterResultListener = filterResultListener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence sequenceSearch) {
        String filterString = sequenceSearch.toString().toLowerCase().trim();
        FilterResults results = new FilterResults();
        // A blank query or an empty source gives null values, so the listener receives a null list
        // rather than an empty one.
        if (filterString.length() == 0 || mTimeZones == null || mTimeZones.size() == 0) {
            results.values = null;
            results.count = 0;
            return results;
        }

        List<TimeZoneItem> filteredList = new ArrayList<>();
        for (TimeZoneItem item : mTimeZones) {
            // In the first tier, the zone name matches when it starts with the query or has it at
            // a word start after a space, hyphen or parenthesis, so "pac" matches "Canada Pacific
            // Standard Time". The name is read without a null check, so it must be set on every
            // item.
            if (item.getDisplayableTimeZoneName().toLowerCase().contains(" " + filterString) ||
                    item.getDisplayableTimeZoneName().toLowerCase().contains("-" + filterString) ||
                    item.getDisplayableTimeZoneName().toLowerCase().contains("(" + filterString) ||
                    item.getDisplayableTimeZoneName().toLowerCase().startsWith(filterString)) {
                // The item is skipped if an entry for the same country and offset, or an identical
                // entry, is already present.
                if (doesNotContainTimeZoneForCountry(filteredList, item) &&
                        timeZoneValuesEquals(filteredList, item) < 0) {
                    filteredList.add(item.clone());
                }
            } else if (item.getDisplayableCityName() != null && (item.getDisplayableCityName().toLowerCase().startsWith(filterString) ||
                    item.getDisplayableCityName().toLowerCase().contains(" " + filterString) ||
                    item.getDisplayableCityName().toLowerCase().contains("-" + filterString))) {
                // In the second tier, a local city name match replaces an identical entry with
                // this copy. This can swap in a different local city, since that name is not
                // compared, and duplicates by country and offset are allowed here.
                int position = timeZoneValuesEquals(filteredList, item);
                if (position < 0) {
                    filteredList.add(item.clone());
                } else {
                    filteredList.set(position, item.clone());
                }
            } else if (item.getEnglishCityName() != null && (item.getEnglishCityName().toLowerCase().startsWith(filterString) ||
                    item.getEnglishCityName().toLowerCase().contains(" " + filterString) ||
                    item.getEnglishCityName().toLowerCase().contains("-" + filterString))) {
                // In the third tier, an English city name match is added only when no identical
                // entry exists.
                if (timeZoneValuesEquals(filteredList, item) < 0) {
                    filteredList.add(item.clone());
                }
            } else if (((item.getDisplayableCountryName() != null && item.getDisplayableCountryName().toLowerCase().startsWith(filterString)) ||
                    (item.getDisplayableCountryNameEnglish() != null && item.getDisplayableCountryNameEnglish().toLowerCase().startsWith(filterString)) ||
                    (item.getCountryCode2Digits() != null && item.getCountryCode2Digits().toLowerCase().startsWith(filterString)) ||
                    (item.getCountryCode3Digits() != null && item.getCountryCode3Digits().toLowerCase().startsWith(filterString)) ||
                    (item.getCountryCodeExceptionalDigits() != null && item.getCountryCodeExceptionalDigits().toLowerCase().startsWith(filterString))) &&
                    doesNotContainTimeZoneForCountry(filteredList, item)) {
                // In the fourth tier, a country name or code matches by prefix. City names are
                // cleared on the copy so it stands for the whole country, and only one entry per
                // country and offset is kept.
                TimeZoneItem newItem = item.clone();
                newItem.setEnglishCityName(null);
                newItem.setDisplayableCityName(null);
                if (timeZoneValuesEquals(filteredList, newItem) < 0) {
                    filteredList.add(newItem);
                }
            }
        }
        // List.sort is stable, so entries with equal offsets keep the order in which they matched.
        filteredList.sort(Comparator.comparingInt(TimeZoneItem::getOffset));
        results.values = filteredList;
        results.count = filteredList.size();
        return results;
    }

    /**
     * Returns the index of the first entry equal in offset, raw offset, country name, English
     * city, two-letter code and zone name, or -1 if there is none. TextUtils.equals treats two
     * nulls as equal.
     */
    private int timeZoneValuesEquals(List<TimeZoneItem> items, TimeZoneItem item) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            TimeZoneItem existingItem = items.get(i);
            if (existingItem.getOffset() == item.getOffset() &&
                    existingItem.getRawOffset() == item.getRawOffset() &&
                    TextUtils.equals(existingItem.getDisplayableCountryName(), item.getDisplayableCountryName()) &&
                    TextUtils.equals(existingItem.getEnglishCityName(), item.getEnglishCityName()) &&
                    TextUtils.equals(existingItem.getCountryCode2Digits(), item.getCountryCode2Digits()) &&
                    TextUtils.equals(existingItem.getDisplayableTimeZoneName(), item.getDisplayableTimeZoneName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives false when any entry has the same offset and the same country name, where two null
     * names count as the same.
     */
    private boolean doesNotContainTimeZoneForCountry(List<TimeZoneItem> items, TimeZoneItem itemsToCheckWith) {
        boolean result = true;
        for (TimeZoneItem item : items) {
            if (((item.getDisplayableCountryName() != null && itemsToCheckWith.getDisplayableCountryName() != null &&
                    item.getDisplayableCountryName().equals(itemsToCheckWith.getDisplayableCountryName())) ||
                    (item.getDisplayableCountryName() == null && itemsToCheckWith.getDisplayableCountryName() == null)) &&
                    (item.getOffset() == itemsToCheckWith.getOffset())) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Without a listener the results are dropped. A blank query is reported to the listener as
        // null.
        if (mFilterResultListener != null) {
            String filterString = constraint.toString().toLowerCase().trim();
            mFilterResultListener.onResultsReady((List<TimeZoneItem>) results.values, filterString.length() > 0 ? filterString : null);
        }
    }

    public interface FilterResultListener {
        void onResultsReady(List<TimeZoneItem> results, String filterString);
    }
}
