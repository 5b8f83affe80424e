package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * One month of the year view: the month name, a row of weekday letters, optional week numbers
 * and up to six rows of day numbers. Today is marked, colourised days fill their cell, and the
 * heat map puts a disc behind every day with events, the darker the more the day holds (the
 * number of events or the minutes within core hours, as the year view setting says). The day
 * listener is only kept: the adapter sets none, and a tap on a day does nothing.
 *
 * The adapter sets the month with setMonthParams and the other setters on each bind and calls
 * reuse() last, which works out the grid of the new month.
 */
public class SimpleMonthView extends View {

    public interface OnSingleDaySelectedListener {
        void onSingleDaySelected(SimpleMonthView view, long dayStartMillis, int julianDay, Rect dayRect);
    }

    /**
     * Heat map base colours, picked by the year view heat map theme setting.
     */
    private static final int[] HEAT_MAP_THEME_COLORS = {
            0xff2e7d32, // green
            0xffc62828, // red
            0xff1565c0, // blue
            0xffef6c00, // orange
            0xff6a1b9a  // purple
    };

    /**
     * In count mode a day with this many events gets the full heat map colour.
     */
    private static final int HEAT_MAP_FULL_COUNT = 5;

    private final Context mContext;
    private final String[] mDayLabels;
    private final int[] mCurrentMonthAndYear;
    private final YearViewRecyclerAdapter mAdapter;

    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWeekNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTodayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHeatMapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTouchedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCellRect = new RectF();
    private final Rect mBounds = new Rect();
    private final Calendar mCalendar = Calendar.getInstance();
    private final Calendar mWeekCalendar;

    private final boolean mRightToLeft;
    private final boolean mShowWeekNumbers;
    private final boolean mShowColorizedDays;
    private final int mHeatMapStyle;
    private final int mHeatMapColor;
    private final int mCoreMinutes;
    private final int mDayTextColor;
    private final int mTodayTextColor;
    private final int mTodayBackgroundColor;
    private final int mTodayOnBackgroundColor;
    private final int mTitleColor;
    private final float mPadding;

    private OnSingleDaySelectedListener mOnSingleDaySelectedListener;
    private SparseIntArray mHeatMapValues = new SparseIntArray();
    private HashMap<Integer, Integer> mColorizedDays;

    private int mSelectedMonthDay = -1;
    private int mWeekStart = Calendar.MONDAY;
    private int mMonth;
    private int mYear;
    private int mNumCol;

    // Worked out by reuse()
    private int mDaysInMonth;
    private int mFirstDayColumn;
    private int mFirstJulianDay;
    private int mWeekRows;
    private String mTitle = "";

    // Geometry of the last draw, used to find a tapped day
    private float mGridTop;
    private float mGridLeft;
    private float mCellWidth;
    private float mCellHeight;

    public SimpleMonthView(Context context, String[] dayLabels, int[] currentMonthAndYear, YearViewRecyclerAdapter adapter) {
        super(context);
        mContext = context;
        mDayLabels = dayLabels;
        mCurrentMonthAndYear = currentMonthAndYear;
        mAdapter = adapter;

        mRightToLeft = Util.isRightToLeft(context);
        mShowWeekNumbers = Settings.Year.getYearViewShowWeekNumbers(context);
        // A null set of views means colourised days show everywhere; the year view is entry "0".
        Set<String> colorizedDaysViews = Settings.Ui.getColorizedDaysViews(context);
        mShowColorizedDays = SettingsHelper.Month.getShowColorizedDays(context)
                && (colorizedDaysViews == null || colorizedDaysViews.contains(String.valueOf(0)));
        mHeatMapStyle = Settings.Year.getYearViewColorBasedOnEventLength(context);
        int heatMapTheme = Settings.Year.getYearViewHeatMapTheme(context);
        mHeatMapColor = HEAT_MAP_THEME_COLORS[heatMapTheme >= 0 && heatMapTheme < HEAT_MAP_THEME_COLORS.length ? heatMapTheme : 2];
        // Minutes mode is measured against the length of the core hours; 8 hours without them.
        int coreMinutes = Settings.Time.getEndTime(context) - Settings.Time.getStartTime(context);
        mCoreMinutes = coreMinutes > 0 ? coreMinutes : 480;

        mWeekCalendar = DateTimeUtil.getWeekNumberCalendar(context);

        mDayTextColor = resolveColor(R.attr.month_day_number_present, Color.DKGRAY);
        mTodayTextColor = resolveColor(R.attr.month_day_number_today, Color.BLACK);
        mTodayBackgroundColor = SettingsHelper.Themecolor.getTodayColor(context);
        mTodayOnBackgroundColor = SharedColorUtil.isTextColorOnColoredBgBlack(mTodayBackgroundColor | 0xff000000) ? Color.BLACK : Color.WHITE;
        mTitleColor = mDayTextColor;

        Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        mTitlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mTitlePaint.setColor(mTitleColor);
        mLabelPaint.setTypeface(condensed);
        mLabelPaint.setColor(resolveColor(R.attr.month_header_weekdays, Color.GRAY));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mWeekNumberPaint.setTypeface(condensed);
        mWeekNumberPaint.setColor(resolveColor(R.attr.month_week_number, Color.GRAY));
        mWeekNumberPaint.setTextAlign(Paint.Align.CENTER);
        mDayPaint.setTypeface(condensed);
        mDayPaint.setTextAlign(Paint.Align.CENTER);
        mTodayTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mTodayTextPaint.setTextAlign(Paint.Align.CENTER);
        mHeatMapPaint.setStyle(Paint.Style.FILL);
        mCellPaint.setStyle(Paint.Style.FILL);
        mTouchedPaint.setStyle(Paint.Style.STROKE);
        mTouchedPaint.setColor(resolveColor(R.attr.month_day_number_active, Color.GRAY));
        mTouchedPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));

        mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    private int resolveColor(int attr, int fallback) {
        TypedValue typedValue = new TypedValue();
        if (mContext.getTheme().resolveAttribute(attr, typedValue, true)) {
            if (typedValue.resourceId != 0) {
                return ContextCompat.getColor(mContext, typedValue.resourceId);
            }
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return typedValue.data;
            }
        }
        return fallback;
    }

    /**
     * @param selectedMonthDay the day of the month to mark as today, or -1 for none
     * @param weekStart        first day of the week as a Calendar day constant
     * @param month            0-based month, as Calendar.MONTH
     */
    public void setMonthParams(int selectedMonthDay, int weekStart, int month, int year) {
        mSelectedMonthDay = selectedMonthDay;
        mWeekStart = weekStart;
        mMonth = month;
        mYear = year;
    }

    /**
     * Values by julian day: the event count or the minutes, as the heat map style gives them.
     */
    public void setHeatMapValues(SparseIntArray heatMapValues) {
        mHeatMapValues = heatMapValues != null ? heatMapValues : new SparseIntArray();
    }

    /**
     * Background colours by julian day.
     */
    public void setColorizedDays(HashMap<Integer, Integer> colorizedDays) {
        mColorizedDays = colorizedDays;
    }

    public void setOnSingleDaySelectedListener(OnSingleDaySelectedListener listener) {
        mOnSingleDaySelectedListener = listener;
    }

    /**
     * Months per row of the year grid; four or more use the short month name.
     */
    public void setNumCol(int numCol) {
        mNumCol = numCol;
    }

    /**
     * Works out the grid of the month set last and redraws.
     */
    public void reuse() {
        mCalendar.clear();
        mCalendar.set(mYear, mMonth, 1, 12, 0, 0);
        mDaysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Column of day 1, counted from the week start day. With Monday as week start a Sunday
        // lands in column 6.
        mFirstDayColumn = (mCalendar.get(Calendar.DAY_OF_WEEK) - mWeekStart + 7) % 7;
        mFirstJulianDay = SharedDateTimeUtil.getJulianDay(mCalendar);
        mWeekRows = (mFirstDayColumn + mDaysInMonth + 6) / 7;

        String monthName = mCalendar.getDisplayName(Calendar.MONTH,
                mNumCol >= 4 ? Calendar.SHORT_STANDALONE : Calendar.LONG_STANDALONE, Locale.getDefault());
        if (monthName == null) {
            monthName = String.valueOf(mMonth + 1);
        }
        // January carries the year, so scrolling over a year boundary stays readable.
        mTitle = mMonth == 0 ? monthName + " " + mYear : monthName;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDaysInMonth == 0) {
            return;
        }

        int columns = mShowWeekNumbers ? 8 : 7;
        float width = getWidth() - 2 * mPadding;
        float height = getHeight() - 2 * mPadding;
        if (width <= 0 || height <= 0) {
            return;
        }

        // Title row, weekday row and six week rows; the title row is a little taller.
        float rowHeight = height / (6 + 1 + 1.5f);
        mCellWidth = width / columns;
        mCellHeight = rowHeight;
        float textSize = Math.min(rowHeight * 0.6f, mCellWidth * 0.55f);

        mTitlePaint.setTextSize(Math.min(rowHeight * 0.9f, textSize * 1.4f));
        mLabelPaint.setTextSize(textSize * 0.85f);
        mWeekNumberPaint.setTextSize(textSize * 0.75f);
        mDayPaint.setTextSize(textSize);
        mTodayTextPaint.setTextSize(textSize);

        boolean currentMonth = mCurrentMonthAndYear != null && mCurrentMonthAndYear.length > 1
                && mCurrentMonthAndYear[0] == mMonth && mCurrentMonthAndYear[1] == mYear;
        mTitlePaint.setColor(currentMonth ? mTodayTextColor : mTitleColor);
        mTitlePaint.setTextAlign(mRightToLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float titleBaseline = mPadding + rowHeight * 1.5f * 0.7f;
        canvas.drawText(mTitle, mRightToLeft ? getWidth() - mPadding : mPadding, titleBaseline, mTitlePaint);

        mGridLeft = mPadding;
        float labelTop = mPadding + rowHeight * 1.5f;
        mGridTop = labelTop + rowHeight;

        // Weekday letters; index 7 would label the week number column and stays empty.
        for (int i = 0; i < 7; i++) {
            String label = mDayLabels != null && i < mDayLabels.length ? mDayLabels[i] : null;
            if (label != null) {
                canvas.drawText(label, getCellCenterX(i, columns), getBaseline(labelTop, rowHeight, mLabelPaint), mLabelPaint);
            }
        }

        int touchedJulianDay = mAdapter != null ? mAdapter.getTouchedJulianDay() : 0;
        float radius = Math.min(mCellWidth, rowHeight) * 0.46f;

        for (int day = 1; day <= mDaysInMonth; day++) {
            int index = mFirstDayColumn + day - 1;
            int row = index / 7;
            int column = index % 7;
            int julianDay = mFirstJulianDay + day - 1;

            float cx = getCellCenterX(column, columns);
            float top = mGridTop + row * rowHeight;
            float cy = top + rowHeight / 2f;

            if (mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(julianDay)) {
                Integer color = mColorizedDays.get(julianDay);
                if (color != null) {
                    mCellPaint.setColor(color);
                    mCellRect.set(cx - mCellWidth / 2f, top, cx + mCellWidth / 2f, top + rowHeight);
                    canvas.drawRect(mCellRect, mCellPaint);
                }
            }

            boolean today = day == mSelectedMonthDay;
            int textColor = mDayTextColor;
            if (today) {
                mCellPaint.setColor(mTodayBackgroundColor);
                canvas.drawCircle(cx, cy, radius, mCellPaint);
            }

            int heatColor = getHeatMapColor(mHeatMapValues.get(julianDay, 0));
            if (heatColor != 0) {
                mHeatMapPaint.setColor(heatColor);
                canvas.drawCircle(cx, cy, today ? radius * 0.8f : radius, mHeatMapPaint);
                // Strong discs get the text colour that reads on the base colour.
                if (Color.alpha(heatColor) >= 128) {
                    textColor = SharedColorUtil.isTextColorOnColoredBgBlack(mHeatMapColor) ? Color.BLACK : Color.WHITE;
                }
            }

            if (julianDay == touchedJulianDay) {
                canvas.drawCircle(cx, cy, radius, mTouchedPaint);
            }

            Paint paint = today ? mTodayTextPaint : mDayPaint;
            // Today's number is set against its own background so it stays readable.
            paint.setColor(today && heatColor == 0 ? mTodayOnBackgroundColor : textColor);
            String dayText = mRightToLeft ? Util.getLanguageSpecificDigit(day) : String.valueOf(day);
            canvas.drawText(dayText, cx, getBaseline(top, rowHeight, paint), paint);
        }

        if (mShowWeekNumbers) {
            drawWeekNumbers(canvas, columns, rowHeight);
        }
    }

    private void drawWeekNumbers(Canvas canvas, int columns, float rowHeight) {
        mWeekCalendar.setFirstDayOfWeek(mWeekStart);
        for (int row = 0; row < mWeekRows; row++) {
            // The first day of the month inside this row names the week.
            int day = Math.max(1, row * 7 - mFirstDayColumn + 1);
            mWeekCalendar.clear();
            mWeekCalendar.set(mYear, mMonth, day, 12, 0, 0);
            int weekNumber = mWeekCalendar.get(Calendar.WEEK_OF_YEAR);
            float top = mGridTop + row * rowHeight;
            String text = mRightToLeft ? Util.getLanguageSpecificDigit(weekNumber) : String.valueOf(weekNumber);
            canvas.drawText(text, getWeekNumberCenterX(columns), getBaseline(top, rowHeight, mWeekNumberPaint), mWeekNumberPaint);
        }
    }

    /**
     * Translucent heat map colour for a value, or 0 for a day without events. Count mode reaches
     * full strength at five events, minutes mode at the length of the core hours.
     */
    private int getHeatMapColor(int value) {
        if (value <= 0) {
            return 0;
        }
        float level;
        if (mHeatMapStyle == 0) {
            level = Math.min(value, HEAT_MAP_FULL_COUNT) / (float) HEAT_MAP_FULL_COUNT;
        } else {
            level = Math.min(value / (float) mCoreMinutes, 1f);
        }
        int alpha = (int) (60 + 195 * level);
        return (mHeatMapColor & 0x00ffffff) | (alpha << 24);
    }

    /**
     * With week numbers the first column (the last one in right-to-left layouts) holds them and
     * the days move over by one.
     */
    private float getCellCenterX(int dayColumn, int columns) {
        int column = dayColumn + (columns == 8 ? 1 : 0);
        if (mRightToLeft) {
            column = columns - 1 - column;
        }
        return mGridLeft + (column + 0.5f) * mCellWidth;
    }

    private float getWeekNumberCenterX(int columns) {
        int column = mRightToLeft ? columns - 1 : 0;
        return mGridLeft + (column + 0.5f) * mCellWidth;
    }

    private float getBaseline(float top, float rowHeight, Paint paint) {
        paint.getTextBounds("8", 0, 1, mBounds);
        return top + (rowHeight + mBounds.height()) / 2f;
    }
}
