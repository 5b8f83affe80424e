/*
 * Feeds a RecyclerView with one small month calendar per item, from January of the minimum year up
 * to, but not including, the maximum year. The constructor records today as the selected day.
 * onCreateViewHolder builds each month view with weekday initials. onBindViewHolder turns a
 * position into a month and year, in plain order or shifted so the current month starts a grid
 * row, and passes heat map values, colors, column count and row height to the view. Only the heat
 * map and touched-day setters trigger a rebind.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class YearViewRecyclerAdapter extends RecyclerView.Adapter<YearViewRecyclerAdapter.ViewHolder> {
    private final Context mContext;
    private final int mMinYear;
    private final int mMaxYear;
    private final int mWeekStart;
    /**
     * Today's day of month, month and year at indexes 0, 1 and 2, taken once in the constructor;
     * later binds keep comparing against this same day.
     */
    private final int[] mSelectedDay;
    private int mRowHeight;
    private int mNumCol;
    private Calendar mCalendar;
    private SparseIntArray mHeatMapValues;
    private int mTouchedJulianDay = 0;
    private boolean mOnlyShowUpComingMonth = false;
    private HashMap<Integer, Integer> mColorizedDays;

    public YearViewRecyclerAdapter(Context context, int minYear, int maxYear, int rowHeight) {
        super();
        mContext = context;
        mMinYear = minYear;
        mMaxYear = maxYear;
        mRowHeight = rowHeight;

        mCalendar = Calendar.getInstance();
        mWeekStart = Settings.Time.getWeekStartDay(mContext);

        mSelectedDay = getSelectedDay();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new view gets freshly built weekday labels, the current month and year, and this
        // adapter. getDayLabels also resets mCalendar to now.
        SimpleMonthView simpleMonthView = new SimpleMonthView(mContext, getDayLabels(), getCurrentMonthAndYear(), this);
        // This is only a minimum; the real height is set through layout params on every bind, so
        // later setRowHeight values reach recycled views.
        simpleMonthView.setMinimumHeight(mRowHeight);
        return new ViewHolder(simpleMonthView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int month;
        int year;

        // With the upcoming flag, months are shifted by the current month modulo the column count.
        // Otherwise position 14 is March (month 2) of mMinYear + 1.
        if (mOnlyShowUpComingMonth) {
            month = getReorderedMonthAndYear(position)[0];
            year = getReorderedMonthAndYear(position)[1];
        } else {
            month = position % 12;
            year = position / 12 + mMinYear;
        }

        // -1 means no highlighted day; only the month and year of the recorded day get its day
        // number.
        int selectedMonthDay = -1;
        if (isSelectedDayInMonth(year, month)) {
            selectedMonthDay = mSelectedDay[0];
        }
        holder.mSimpleMonthView.setMonthParams(selectedMonthDay, mWeekStart, month, year);

        // An empty array is bound when the setting is off, so a recycled view cannot keep values
        // from an earlier bind.
        if (SettingsHelper.Year.getShowHeatMap(mContext)) {
            holder.mSimpleMonthView.setHeatMapValues(mHeatMapValues);
        } else {
            holder.mSimpleMonthView.setHeatMapValues(new SparseIntArray());
        }

        holder.mSimpleMonthView.setColorizedDays(mColorizedDays);
        holder.mSimpleMonthView.setOnSingleDaySelectedListener(null);
        holder.mSimpleMonthView.setNumCol(mNumCol);

        android.view.ViewGroup.LayoutParams params = holder.mSimpleMonthView.getLayoutParams();
        if (params != null) {
            params.height = mRowHeight;
            holder.mSimpleMonthView.setLayoutParams(params);
        }
        // Called after every parameter is set, so the view redraws with this bind's month, values
        // and size.
        holder.mSimpleMonthView.reuse();
    }

    @Override
    public int getItemCount() {
        // mMaxYear is exclusive: equal years give no items, and a one-year span gives 12.
        return 12 * (mMaxYear - mMinYear);
    }

    /**
     * Returns the 0-based month in index 0 and the year in index 1. With 2, 3, 4 or 6 columns,
     * positions move forward by the current month modulo mNumCol, which puts the current month in
     * a row's first column. Example with 4 columns in June (month 5): the offset is 1, and
     * position 4 gives month 5. Position 11 gives 12, which wraps to 0, with year (11 + 1) / 12 +
     * mMinYear.
     */
    private int[] getReorderedMonthAndYear(int position) {
        int[] monthAndYear = new int[3];

        int year;
        int month;

        switch (mNumCol) {
            case 6:
                if (getCurrentMonthAndYear()[0] % 6 == 5) {
                    month = position % 12 + 5;
                    year = (position + 5) / 12 + mMinYear;

                    // The shifted month can reach 11 plus the offset, so values from 12 up wrap to
                    // 0 onward; the year, taken from the shifted position, rolls over at the same
                    // point.
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    } else if (month == 15) {
                        month = 3;
                    } else if (month == 16) {
                        month = 4;
                    }
                } else if (getCurrentMonthAndYear()[0] % 6 == 4) {
                    month = position % 12 + 4;
                    year = (position + 4) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    } else if (month == 15) {
                        month = 3;
                    }
                } else if (getCurrentMonthAndYear()[0] % 6 == 3) {
                    month = position % 12 + 3;
                    year = (position + 3) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    }
                } else if (getCurrentMonthAndYear()[0] % 6 == 2) {
                    month = position % 12 + 2;
                    year = (position + 2) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    }
                } else if (getCurrentMonthAndYear()[0] % 6 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            case 4:
                if (getCurrentMonthAndYear()[0] % 4 == 3) {
                    month = position % 12 + 3;
                    year = (position + 3) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    }
                } else if (getCurrentMonthAndYear()[0] % 4 == 2) {
                    month = position % 12 + 2;
                    year = (position + 2) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    }
                } else if (getCurrentMonthAndYear()[0] % 4 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            case 3:
                if (getCurrentMonthAndYear()[0] % 3 == 2) {
                    month = position % 12 + 2;
                    year = (position + 2) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    }
                } else if (getCurrentMonthAndYear()[0] % 3 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            case 2:
                if (getCurrentMonthAndYear()[0] % 2 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;

                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            // Any other count, including 0 before setNumColumns is called, leaves positions
            // unshifted.
            default:
                month = position % 12;
                year = position / 12 + mMinYear;
        }

        monthAndYear[0] = month;
        monthAndYear[1] = year;

        return monthAndYear;
    }

    /**
     * Nothing is notified; the new count applies on the next bind.
     */
    public void setNumColumns(int numCol) {
        mNumCol = numCol;
    }

    /**
     * Builds one uppercased initial per weekday, starting at mWeekStart, from the short localized
     * name; right-to-left layouts use the shortest DateUtils string instead.
     */
    private String[] getDayLabels() {
        boolean isRtl = Util.isRightToLeft(mContext);

        String[] dayLabels = new String[7 + 1];

        // Chinese takes the third character of the short name, other languages the first. A name
        // too short for the index clamps it to its last character, and the clamped index stays for
        // the remaining days.
        int labelIndex = "zh".equals(Locale.getDefault().getLanguage()) ? 2 : 0;
        for (int i = 0; i < 7; ++i) {
            int day = (mWeekStart + i) % 7;
            if (isRtl) {
                // A computed day of 0 is passed as 7, keeping it within the 1 to 7 range DateUtils
                // weekday constants use.
                dayLabels[i] = DateUtils.getDayOfWeekString(day == 0 ? 7 : day, DateUtils.LENGTH_SHORTEST);
            } else {
                mCalendar.set(Calendar.DAY_OF_WEEK, day);
                String weekDay = mCalendar.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT, Locale.getDefault()).toUpperCase(Locale.getDefault());

                if (labelIndex >= weekDay.length()) {
                    labelIndex = weekDay.length() - 1;
                }

                dayLabels[i] = String.valueOf(weekDay.charAt(labelIndex));
            }
        }

        // The loop moved mCalendar to other weekdays, so it is replaced with a fresh instance
        // before getCurrentMonthAndYear reads the month again.
        mCalendar = Calendar.getInstance();

        return dayLabels;
    }

    /**
     * Reads mCalendar as it is now, not the recorded selected day; only indexes 0 (month) and 1
     * (year) are filled.
     */
    private int[] getCurrentMonthAndYear() {
        int[] params = new int[3];
        params[0] = mCalendar.get(Calendar.MONTH);
        params[1] = mCalendar.get(Calendar.YEAR);

        return params;
    }

    private int[] getSelectedDay() {
        int[] day = new int[4];
        day[0] = mCalendar.get(Calendar.DAY_OF_MONTH);
        day[1] = mCalendar.get(Calendar.MONTH);
        day[2] = mCalendar.get(Calendar.YEAR);

        return day;
    }

    /**
     * Compares against the day recorded at construction, so only one month in the range shows a
     * selected day.
     */
    private boolean isSelectedDayInMonth(int year, int month) {
        return mSelectedDay[1] == month && mSelectedDay[2] == year;
    }

    /**
     * Triggers a full rebind, though onBindViewHolder ignores these values while the heat map
     * setting is off.
     */
    public void setHeatMapValues(SparseIntArray values) {
        mHeatMapValues = values;

        notifyDataSetChanged();
    }

    int getTouchedJulianDay() {
        return mTouchedJulianDay;
    }

    public void setTouchedJulianDay(int touchedJulianDay) {
        mTouchedJulianDay = touchedJulianDay;

        notifyDataSetChanged();
    }

    /**
     * Like the setters below it, this does not notify the adapter; visible rows change only when
     * rebound.
     */
    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
    }

    public void setOnlyShowUpcomingMonth(boolean onlyShowUpcomingMonth) {
        mOnlyShowUpComingMonth = onlyShowUpcomingMonth;
    }

    public void setColorizedDays(HashMap<Integer, Integer> colorizedDays) {
        mColorizedDays = colorizedDays;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final SimpleMonthView mSimpleMonthView;

        ViewHolder(SimpleMonthView simpleMonthView) {
            super(simpleMonthView);
            mSimpleMonthView = simpleMonthView;
        }
    }
}
