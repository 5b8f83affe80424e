/*
 * Computes one heat map value per Julian day from loaded items on a background thread and hands
 * the result to the year grid's adapter. Depending on the style, a day's value is either the
 * number of items starting on it or the minutes they cover. For minutes, tasks and all-day items
 * count fixed amounts and timed items are clipped to the core hours read from YearFragment's
 * public fields. Both passes walk the array once and store a running total whenever the start day
 * changes, so they rely on items arriving grouped by start day; a day that reappears later
 * overwrites its earlier value.
 */
package com.welmerel.bizcal.ui.content;

import android.os.AsyncTask;
import android.util.SparseIntArray;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.view.YearViewRecyclerAdapter;

import java.util.Calendar;

class YearFragmentLoadHeatMapTask extends AsyncTask<BaseItem, Integer, SparseIntArray> {

    final private int mHeatMapStyle;
    private final YearFragment mYearFragment;
    private final YearViewRecyclerAdapter mYearViewRecyclerAdapter;

    /**
     * Filled by doInBackground and read again in onPostExecute; an AsyncTask can run only once, so
     * each load needs a new instance.
     */
    SparseIntArray heatMapValues = new SparseIntArray();
    int totalDayEventsDuration = 0;

    YearFragmentLoadHeatMapTask(YearFragment fragment, YearViewRecyclerAdapter recyclerAdapter, int heatMapStyle){
        mYearFragment = fragment;
        mYearViewRecyclerAdapter = recyclerAdapter;
        mHeatMapStyle = heatMapStyle;
    }

    @Override
    protected SparseIntArray doInBackground(BaseItem... baseItems) {
        Calendar calendar = Calendar.getInstance();
        // With an empty array the seed day stays 0, and either pass stores a single 0 for day 0.
        int iDay = 0;

        if(baseItems.length != 0) {
            calendar.setTimeInMillis(baseItems[0].getBegin());
            iDay = baseItems[0].getStartDay();
        }

        // style 0 colors by number of events, any other style by event duration
        if(mHeatMapStyle == 0) {
            loadEventsCount(iDay, 0, baseItems);
        } else {
            loadEventsDuration(calendar, iDay, baseItems);
        }


        return heatMapValues;
    }

    @Override
    protected void onPostExecute(SparseIntArray iValue) {
        if(mYearViewRecyclerAdapter != null) {
            // Not called after cancel(true), so a superseded task never replaces newer values.
            mYearViewRecyclerAdapter.setHeatMapValues(heatMapValues);
        }
    }

    /**
     * Counts items per start day; start days 10, 10, 12 give {10: 2, 12: 1}, the first item
     * matching the seed day and raising its count from 0 to 1.
     */
    private void loadEventsCount(int day, int colIndex, BaseItem... baseItems){
        for(BaseItem baseItem : baseItems) {
            int startDay = baseItem.getStartDay();
            if (day == startDay) {
                colIndex++;
            } else {
                heatMapValues.put(day, colIndex);
                day = startDay;
                colIndex = 1;
            }
        }

        heatMapValues.put(day, colIndex);
    }

    private void loadEventsDuration(Calendar calendar, int day, BaseItem... baseItems){
        for(BaseItem baseItem : baseItems) {
            int startDay = baseItem.getStartDay();
            // Timed items are clipped to the core window; with core 480 to 1020, an item from 420
            // to 600 counts 120 minutes, and one from 1100 to 1200 counts 0.
            int startMinute = Math.max(baseItem.getStartMinute(), mYearFragment.mStartCoreMinute);
            int endMinute = Math.min(baseItem.getEndMinute(), mYearFragment.mEndCoreMinute);

            if (day == startDay) {

                if (baseItem instanceof Task) {
                    totalDayEventsDuration += mYearFragment.mTasksEventsDuration;
                } else if (baseItem.isAllDay()) {
                    totalDayEventsDuration += mYearFragment.mAllDayEventsDuration;
                } else {
                    if (startMinute >= mYearFragment.mStartCoreMinute && endMinute <= mYearFragment.mEndCoreMinute) {
                        totalDayEventsDuration += Math.max(0, endMinute - startMinute);
                    } else if (startMinute >= mYearFragment.mStartCoreMinute) {
                        totalDayEventsDuration += mYearFragment.mEndCoreMinute - startMinute;
                    } else if (endMinute <= mYearFragment.mEndCoreMinute) {
                        totalDayEventsDuration += endMinute - mYearFragment.mStartCoreMinute;
                    }

                }
            } else {
                // A new start day stores the finished total for the previous day before this item
                // starts the next one.
                heatMapValues.put(day, totalDayEventsDuration);

                totalDayEventsDuration = 0;

                if (baseItem instanceof Task) {
                    totalDayEventsDuration += mYearFragment.mTasksEventsDuration;
                } else if (baseItem.isAllDay()) {
                    totalDayEventsDuration += mYearFragment.mAllDayEventsDuration;
                } else {
                    if (startMinute >= mYearFragment.mStartCoreMinute && endMinute <= mYearFragment.mEndCoreMinute) {
                        totalDayEventsDuration += Math.max(0, endMinute - startMinute);
                    } else if (startMinute >= mYearFragment.mStartCoreMinute) {
                        totalDayEventsDuration += mYearFragment.mEndCoreMinute - startMinute;
                    } else if (endMinute <= mYearFragment.mEndCoreMinute) {
                        totalDayEventsDuration += endMinute - mYearFragment.mStartCoreMinute;
                    }

                }

                calendar.setTimeInMillis(baseItem.getBegin());
                day = baseItem.getStartDay();
            }
        }

        heatMapValues.put(day, totalDayEventsDuration);
    }
}
