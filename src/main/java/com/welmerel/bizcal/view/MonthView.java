/*
 * Draws a vertically scrolling grid of week rows, one cell per shown day, with backgrounds, day
 * and week numbers, event bars and titles, and highlights for selections, moved events and a
 * picked date range. It also turns touch, fling, long press and wheel input into scrolling,
 * selection and event-creation callbacks. mStartDay, the first cell's time, and mTranslateY, a
 * pixel offset into the top row, hold the position; scrollVertically trades whole rows of offset
 * for week steps. The host calls init, then initialLoad, and answers load requests with setEvents.
 * Each frame runs setValues before the grid, event and picker passes, which read the sizes it
 * computes.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GestureDetectorCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MonthView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, View.OnGenericMotionListener {

    /**
     * Animates vertical scrolling frame by frame. In targeted mode it moves by a per-frame step,
     * never slower than a minimum speed, until the accumulated distance reaches the requested one,
     * and then applies the exact remainder. In free-fling mode it lets the step decay and hands
     * over to snapToWeek once the step is 15 px or less.
     */
    private class RunScrollerVertical implements Runnable {
        /**
         * Pixels moved so far in targeted mode, summed from the steps and including the step being
         * checked in the current frame.
         */
        private float mScrolled;
        /**
         * Total signed distance the targeted scroll has to move, in pixels of mTranslateY.
         */
        private float mScrollDistanceY;
        /**
         * Signed pixel step applied per frame; positive values move toward later weeks.
         */
        private float mDy;
        /**
         * Lower bound on the step size in targeted mode, in pixels, scaled by screen density.
         */
        private float mMinimumSpeedY;
        /**
         * Wall-clock time before which the step is not damped, so a scroll starts at full speed.
         */
        private long mFreeSpinTime;
        private boolean mFreeFling;

        /**
         * Arms the runner without posting it; callers post it themselves. It sets mFlingActive,
         * which makes onScroll ignore drags and setEvents skip its redraw until a targeted scroll
         * ends, and it clears any single-day selection through resetActiveDay.
         */
        public void init(float dEndTranslateY, float velocityY, boolean freeFling, boolean animUpDown) {

            mScrollDistanceY = dEndTranslateY;
            // Converts a fling velocity in pixels per second into a per-frame step and flips its
            // sign, because a downward fling (positive velocityY) has to move toward earlier
            // weeks; for example -2000 px/s gives a step of 44 px per frame.
            mDy = velocityY * -0.022f;
            mFreeFling = freeFling;

            float density = getResources().getDisplayMetrics().density;

            // Snap animations (animUpDown) may crawl at 1 dp per frame to settle smoothly, while
            // month scrolls keep at least 15 dp per frame.
            if (!animUpDown) {
                mMinimumSpeedY = 15f * density;
            } else {
                mMinimumSpeedY = 1f * density;
            }

            // The first 180 ms of the scroll run undamped.
            mFreeSpinTime = System.currentTimeMillis() + 180L;
            mScrolled = 0f;

            mFlingActive = true;
            resetActiveDay();
        }

        /**
         * Runs once per frame from the view's message queue through post and postDelayed, so the
         * fields it changes are read and written on the UI thread together with the drawing code.
         */
        @Override
        public void run() {

            // After the undamped start each frame keeps 70 % of the step, except during a fast
            // targeted scroll started by scrollToDate, which keeps its speed until it lands.
            // Together with the minimum-speed clamp below, a targeted scroll slows to the floor
            // speed instead of stopping short.
            if (System.currentTimeMillis() > mFreeSpinTime && !(mFastScroll && !mFreeFling)) {
                mDy *= 0.7f;
            }

            if (mFreeFling) {
                if (Math.abs(mDy) > 15) {
                    scrollVertically(mDy, false);
                    postDelayed(this, 16L);
                } else {
                    snapToWeek();
                }
            } else {
                // Raises the step to the floor while keeping its direction, so a targeted scroll
                // always keeps moving toward its distance.
                if (Math.abs(mDy) < mMinimumSpeedY) {
                    mDy = (mDy < 0) ? -mMinimumSpeedY : mMinimumSpeedY;
                }

                mScrolled += mDy;
                // Magnitudes are compared, so the same test serves scrolling forward and back.
                if (Math.abs(mScrolled) < Math.abs(mScrollDistanceY)) {
                    scrollVertically(mDy, false);
                    postDelayed(this, 16L);
                } else {
                    mFastScroll = false;
                    // mScrolled already includes this frame's step, so mScrolled - mDy is what has
                    // been applied; only the remainder moves, with snapping on. Example: distance
                    // 300 with a steady 40 px step applies 7 frames (280 px); the eighth frame
                    // sees 320 and moves the last 20 px.
                    scrollVertically(mScrollDistanceY - (mScrolled - mDy), true);
                    // Clearing the flag lets drags and setEvents redraws work again; the load
                    // check then uses the week the scroll ended on, which scrollVertically left in
                    // mCalendarScroller.
                    mFlingActive = false;
                    checkEventLoading(SharedDateTimeUtil.getJulianDay(mCalendarScroller), false);
                }
            }
        }
    }

    /**
     * Callbacks about what the grid shows. onMonthChanged and onFirstWeekChanged come from
     * checkForCurrentMonth; onMouseOrKeyboardScrollInitiated comes from goToNextPreviousMonth
     * before it starts its scroll.
     */
    public interface OnMonthViewChangedListener {
        void onMonthChanged(Calendar displayMonth);
        void onFirstWeekChanged(int firstDayJulianDay, boolean todayInDisplayedRange);
        void onMouseOrKeyboardScrollInitiated();
    }

    /**
     * Reports a day being selected (set true, from a tap) or deselected (set false). touchedSquare
     * is the view's reused mBounds rectangle, which later measurements overwrite; resetActiveDay
     * passes 0 and null instead of a day and a rectangle.
     */
    public interface OnSingleDaySelectionChangedListener {
        void onSingleDaySelectionChanged(long startMillis, boolean set, int firstDayJulianDay, Rect touchedSquare);
    }

    /**
     * Called from onFling for a mostly horizontal fling, with both times 0; the last two arguments
     * are 1 and 0 for a swipe toward the left and 0 and 1 for a swipe toward the right.
     */
    public interface OnMultiDaysSelectedListener {
        void onMultiDaysSelected(long startMillis, long endMillis, int daysMoveLeft, int daysMoveRight);
    }

    /**
     * Asked for events by checkEventLoading: the requested range reaches from 49 days before the
     * start day to 98 days after it, and the last two arguments name the start day and the day 49
     * days after it.
     */
    public interface LoadRequestListener {
        void onLoadRequest(int startDay, int endDay, int loadedStartDay, int loadedEndDay);
    }

    /**
     * Receives the millisecond time of the day on which a new event should begin, from a long
     * press or from a second tap on an empty selected day.
     */
    public interface OnCreateNewEventListener {
        void onCreateNewEvent(long eventStartMillis);
    }

    /**
     * Receives the view's own mJulianSelectedDays list, not a copy, after every change made by
     * taps or by drag selection.
     */
    public interface OnMultiSingleDaysSelectedListener {
        void onMultiSingleDaysSelected(List<Integer> julianDays);
    }

    /**
     * One runner serves every animated scroll, so init overwrites the state of any scroll still
     * pending.
     */
    private final RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();

    /**
     * Pixels the grid is shifted up within the top row; after every scrollVertically call it lies
     * in [0, mHeightPerDay).
     */
    private float mTranslateY = 0;
    /**
     * Cell size and canvas size in pixels, recomputed from the canvas by setValues on every draw.
     */
    protected float mHeightPerDay;
    protected float mWidthPerDay;
    protected int mHeight;
    protected int mWidth;
    /**
     * One extra row is drawn while the grid is partly scrolled, so the row sliding in at the
     * bottom is filled.
     */
    protected int mNumberOfRows;
    /**
     * Always seven cells per row, hidden weekend days included, so a cell index is a day offset
     * from mStartDay rather than a drawn column.
     */
    protected int mNumberOfCells;
    /**
     * Direction of the last scroll step (true toward later weeks); snapToWeek uses it to pick its
     * threshold.
     */
    private boolean mLastVerticalScrollToTop;
    protected boolean mStartWithCurrentWeek;
    /**
     * Start day the grid would have for mCurrentMonth; scrollVertically compares it with mStartDay
     * to decide which neighbouring month also gets present-style day numbers.
     */
    private long mCurrentMonthStartDay;
    /**
     * Month index 0 to 11 whose day numbers are drawn like those of the current month; kept in
     * range by setNextMonth.
     */
    private int mNextMonth;
    /**
     * When false, column backgrounds are plain white instead of the per-weekday colors.
     */
    protected boolean mDrawBGWeekdays = true;

    protected float mDayNumberHeight;
    protected float mDayNumberWidth;
    protected float mPaddingDayNumber;
    protected float mPaddingDayNumberText;
    protected float mTextFontSpacing;
    private float mTextSpacingTopBottom;
    /**
     * Amount taken off the font spacing for each event line; its sign flips when round corners are
     * drawn, which makes the lines taller.
     */
    private float mFontSpaceReduction;
    protected float mPaddingWeekNumber;
    private float mWeekNumberHeight;
    /**
     * Height of the '+N' overflow label, measured only when day numbers sit on top.
     */
    private float mAdditionalEventsHeight;
    /**
     * Vertical correction subtracted from event text positions; it is negative with round corners,
     * which moves titles down.
     */
    protected float mPaddingTextTop;
    protected float mPaddingTextLeftRight;
    /**
     * Clip width for a single-day event title.
     */
    protected float mWidthForEvents;
    /**
     * Leftover cell height shared out over the event lines and added to the pitch of each line.
     */
    private float mAdditionalSpaceForEvent;
    /**
     * Number of event lines that fit in one cell beside the day number; also the second dimension
     * of mAllDaySlots.
     */
    protected int mEventsPerCell;
    /**
     * Padding around event bars: a dimension resource with round corners, otherwise half a pixel.
     */
    private final float mTitlePadding;
    private final float mRoundCorners;
    /**
     * Multiplier on mTitlePadding for the space kept free at the end of bars and titles when
     * corners are rounded.
     */
    private final int DRAW_ROUND_CORNERS_END_SPACING_FACTOR = 10;
    protected float mTodayNumberWidth;
    protected float mTodayNumberHeight;
    /**
     * Julian day of today, refreshed by init and initialLoad.
     */
    private int mJulianToday;
    /**
     * Millisecond time of the first cell of the top row; cell n is n days after it.
     */
    protected long mStartDay;
    protected GestureDetectorCompat mDetector;

    protected Paint mPaintLine = new Paint();
    protected Paint mPaintDayNumberPresent = new Paint();
    protected Paint mPaintDayNumberPast = new Paint();
    protected Paint mPaintDayNumberToday = new Paint();
    protected Paint mPaintBG = new Paint();
    protected Paint mPaintText = new Paint();
    protected Paint mPaintAdditionalEvents = new Paint();
    private final Paint mPaintBars = new Paint();
    protected Paint mPaintBGToday = new Paint();
    private final Paint mPaintBGActive = new Paint();
    private final Paint mPaintMultiDaySelection = new Paint();
    protected Paint mPaintWeekNumber = new Paint();
    protected TextPaint mPaintColoredText = new TextPaint();
    private final Rect mBounds = new Rect();
    /**
     * True from RunScrollerVertical.init until a targeted scroll lands; blocks drag scrolling and
     * setEvents redraws.
     */
    private boolean mFlingActive = false;
    /**
     * Set by scrollToDate for a short animated jump; keeps the scroll at full speed and skips the
     * out-of-month shading while it runs.
     */
    private boolean mFastScroll = false;
    /**
     * While true, taps and presses are consumed without effect; init clears it.
     */
    private boolean mDoNotAcceptMoreTaps = false;

    /**
     * Drag selection across days; its start and end are cell indices from mStartDay and may come
     * in either order.
     */
    private boolean mMultiDaySelectionActive = false;
    private int mMultiDaySelectionStartCell;
    private int mMultiDaySelectionEndCell;

    private final Calendar mCalendarScroller = Calendar.getInstance();
    protected Calendar mCalendarDraw = Calendar.getInstance();

    protected OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;
    private OnMultiDaysSelectedListener mOnMultiDaysSelectedListener;
    private OnCreateNewEventListener mOnCreateNewEventListener;
    private OnMultiSingleDaysSelectedListener mOnMultiSingleDaysSelectedListener;

    /**
     * Julian day of the selected day, or -1 when none is selected.
     */
    private int mJulianActiveDay = -1;
    /**
     * Days picked one by one in multi-copy mode or by drag selection; additions skip days already
     * present.
     */
    private final List<Integer> mJulianSelectedDays = new ArrayList<>();
    /**
     * Every Julian day covered by the events being moved, rebuilt by updateJulianMoveEventDays;
     * cells on these days get the tinted move background.
     */
    private List<Integer> mJulianMoveEventDays = new ArrayList<>();
    /**
     * Empty day tapped once; a second tap on it creates an event. -1 when there is none.
     */
    private int mJulianEventCreationDay = -1;
    /**
     * Events for the loaded range. drawEvents and eventsExistingForJulianDay scan it forward and
     * stop early, so it has to be sorted by start day.
     */
    private List<BaseItem> mEventList;
    protected int mEventListSize;
    /**
     * Julian day of the last load request, used to decide when the scroll has moved far enough to
     * request again.
     */
    private int mLoadedStartDay;
    /**
     * Alpha from 0 to 255 applied to past or cancelled events; set on each draw from the theme.
     */
    private int mFadePastEventsAlpha;
    private int mFadePastEventsTextColorLightTheme;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mAdjustEventTextColor;

    private String mAmString;
    private String mPmString;
    private SimpleDateFormat mDateFormatHoursMinutes;
    private SimpleDateFormat mDateFormatOnlyHours;
    private boolean mTimeFormat24Hours;

    /**
     * Labels for day numbers 1 to 31, indexed by day - 1, built once so drawing does not format
     * numbers; right-to-left layouts use language-specific digits.
     */
    private final String[] mDayString = new String[31];
    /**
     * Day of week of the first cell as a Calendar constant (1 = Sunday), set during drawMonthGrid.
     */
    protected int mDayOfWeekFirstShownDay;
    protected int mColorDayNumberToday;
    private final int mColorDayNumberActive;
    private final int mColorDayNumberActiveToday;
    /**
     * Column background colors indexed by Calendar day of week minus one, so index 0 is Sunday and
     * index 6 is Saturday.
     */
    protected int[] mColorBGWeekDays = new int[7];
    /**
     * Shading for cells outside the current month; under theme 1 it is replaced by a separate
     * light color when move events or the date picker are set up.
     */
    protected int mColorMonthGridBGPast;
    private final int mColorAdditionalEventsDefault;
    protected int mColorBGToday;
    private final int mColorBGActive;
    /**
     * Drawn columns: 7, minus one for each hidden weekend day.
     */
    protected int mDaysPerRow;

    private boolean mShowWeekNumbers;
    private boolean mShowSaturday;
    private boolean mShowSunday;
    private boolean mCopyMoveEvents = false;
    private boolean mMultiCopyMoveEvents = false;
    protected boolean mFadePastEvents;

    protected int mMaxAllDayLines;
    /**
     * Per-week table of line slots [calendar column 0..6][event line]; an entry holds the id of a
     * multi-day bar already drawn across that column, so later days of the week leave that line
     * free. drawEvents replaces the table at the start of each week.
     */
    private String[][] mAllDaySlots;

    protected int mCoreStartTime;
    protected int mCoreEndTime;

    private boolean mDatePickerActive = false;
    private boolean mDatePickerShowHandles = false;
    private boolean mDatePickerEndDatePressed;
    /**
     * Picked range as Julian days, inclusive at both ends; dragging and taps keep the start from
     * passing the end.
     */
    private int mDatePickerStartDay;
    private int mDatePickerEndDay;
    /**
     * 0 when no handle is held, 1 while the start handle is dragged, 2 for the end handle; set in
     * onDown and cleared on finger up.
     */
    private int mDatePickerDragMode = 0;
    /**
     * Reused clip rectangle for event text.
     */
    private final Rect mRect = new Rect();
    private int mDatePickerColorSelection;
    private float mDatePickerBorder;
    /**
     * Handle bitmap size, measured once on the first draw that shows handles.
     */
    private int mHandleWidth;
    private int mHandleHeight;
    /**
     * Hit areas of the two handles from the last draw, tested in onDown.
     */
    private Rect mDatePickerRectHandleLeft;
    private Rect mDatePickerRectHandleRight;
    private Bitmap mDatePickerBitmapHandleLeft;
    private Bitmap mDatePickerBitmapHandleRight;
    private Bitmap mDatePickerBitmapHandleLeftInverse;
    private Bitmap mDatePickerBitmapHandleRightInverse;

    /**
     * Minimum fling travel and speed; see setFlingValues.
     */
    private float mFlingMinDistanceY;
    private float mFlingMinVelocityY;

    /**
     * When true, vertical drags and flings do nothing and tapping an empty day does not mark it
     * for event creation.
     */
    protected boolean mDisableVerticalScrolling = false;
    protected boolean mShowTimes;

    /**
     * When false, days outside the current month are not shaded.
     */
    protected boolean mDrawBGPrevNextMonth = true;
    /**
     * True when day numbers sit at the top of the cell (setting value 0); events then start below
     * them.
     */
    protected boolean mShowDayNumberOnTop;
    private final boolean mDrawRoundCorners;

    private LoadRequestListener mLoadRequestListener;

    /**
     * Number of week rows that fill the view height.
     */
    private int mWeeksToDraw;

    /**
     * Month (0-11) and year treated as current; used for shading, number colors and month
     * callbacks.
     */
    private int mCurrentMonth;
    private int mCurrentYear;
    private OnMonthViewChangedListener mMonthViewChangedListener;

    /**
     * Time of the last month change; a fling or wheel step that follows within a short time
     * scrolls to the current month's start instead of skipping one more month.
     */
    private long mLastMonthChange;

    /**
     * First day of the week as a Calendar constant (1 = Sunday).
     */
    private final int mWeekStartDay;

    private final boolean mRightToLeftLayout;

    private boolean mUseEasternArabicDigits;

    protected Context mContext;

    /**
     * Text layouts cached by index into mEventList; setEvents replaces the array with one sized
     * one larger than the list.
     */
    protected StaticLayout[] mLayouts;

    /** Move Event */
    private BaseItem[] mMoveEvents;

    /**
     * Reads theme colors, fonts and settings once; later changes to them reach the view only
     * through the public setters or a new view. Text sizes are scaled before
     * setValuesPartlyDependingOnTextSize measures them.
     */
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mRightToLeftLayout = Util.isRightToLeft(mContext);
        if (mRightToLeftLayout) {
            mUseEasternArabicDigits = Util.useEasternArabicDigits();
        }

        // The week count from settings is only a default; init replaces it.
        mWeeksToDraw = SettingsHelper.Month.getNumberOfWeeksInMonth(mContext);

        Resources res = getResources();
        TypedValue typedValue = new TypedValue();

        // The same TypedValue is reused for every attribute, so each color is read right after its
        // own resolve call.
        context.getTheme().resolveAttribute(R.attr.month_additional_events, typedValue, true);
        mColorAdditionalEventsDefault = res.getColor(typedValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.month_day_number_today, typedValue, true);
        mColorDayNumberToday = res.getColor(typedValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.month_day_number_active_today, typedValue, true);
        mColorDayNumberActiveToday = res.getColor(typedValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.month_day_number_active, typedValue, true);
        mColorDayNumberActive = res.getColor(typedValue.resourceId);
        // The final field mCalendarWeek, declared further down, is set here; in this class it
        // serves only the week-number labels.
        mCalendarWeek = DateTimeUtil.getWeekNumberCalendar(mContext);

        mColorMonthGridBGPast = ThemeUtil.getLastNextMonthColor(context, Settings.Themecolor.getTheme(context));

        context.getTheme().resolveAttribute(R.attr.month_grid_dividers, typedValue, true);
        mPaintLine.setColor(res.getColor(typedValue.resourceId));
        mPaintLine.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws one-pixel hairlines at any scale.
        mPaintLine.setStrokeWidth(0);
        mPaintLine.setAntiAlias(true);

        Typeface typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        mPaintDayNumberPresent.setAntiAlias(true);
        mPaintDayNumberPresent.setTypeface(typeface);
        mPaintDayNumberPresent.setTextSize(res.getDimension(R.dimen.month_day_number));
        context.getTheme().resolveAttribute(R.attr.month_day_number_present, typedValue, true);
        mPaintDayNumberPresent.setColor(res.getColor(typedValue.resourceId));

        mPaintDayNumberPast.setAntiAlias(true);
        mPaintDayNumberPast.setTypeface(typeface);
        mPaintDayNumberPast.setTextSize(res.getDimension(R.dimen.month_day_number));
        context.getTheme().resolveAttribute(R.attr.month_day_number_past, typedValue, true);
        mPaintDayNumberPast.setColor(res.getColor(typedValue.resourceId));

        mPaintDayNumberToday.setAntiAlias(true);
        mPaintDayNumberToday.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mPaintDayNumberToday.setTextSize(res.getDimension(R.dimen.month_day_number));
        mPaintDayNumberToday.setColor(mColorDayNumberToday);

        mPaintWeekNumber.setAntiAlias(true);
        mPaintWeekNumber.setTypeface(typeface);
        mPaintWeekNumber.setTextSize(res.getDimension(R.dimen.month_week_number));
        context.getTheme().resolveAttribute(R.attr.month_week_number, typedValue, true);
        mPaintWeekNumber.setColor(res.getColor(typedValue.resourceId));

        // With right alignment the x passed to drawText is the right edge of the number, which is
        // how the right-to-left drawing code places it.
        if (mRightToLeftLayout) {
            mPaintDayNumberPresent.setTextAlign(Paint.Align.RIGHT);
            mPaintDayNumberPast.setTextAlign(Paint.Align.RIGHT);
            mPaintDayNumberToday.setTextAlign(Paint.Align.RIGHT);
            mPaintWeekNumber.setTextAlign(Paint.Align.RIGHT);
        }

        // Read here because setValuesPartlyDependingOnTextSize builds the time formats only when
        // times are shown.
        mShowTimes = Settings.Month.getMonthShowEventTime(mContext);

        float titleFontSize = res.getDimension(R.dimen.month_event_title);
        mPaintText.setAntiAlias(true);
        mPaintText.setTypeface(typeface);
        mPaintText.setTextSize(titleFontSize);

        mPaintColoredText.setAntiAlias(true);
        mPaintColoredText.setTypeface(typeface);
        mPaintColoredText.setTextSize(titleFontSize);

        mPaintAdditionalEvents.setAntiAlias(true);
        mPaintAdditionalEvents.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mPaintAdditionalEvents.setTextSize(res.getDimension(R.dimen.month_additional_events));

        mPaintBG.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBG.setStrokeWidth(1);
        mPaintBG.setAntiAlias(true);

        mColorBGToday = SettingsHelper.Themecolor.getTodayColor(mContext);
        mPaintBGToday.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBGToday.setColor(mColorBGToday);
        mPaintBGToday.setStrokeWidth(1);
        mPaintBGToday.setAntiAlias(true);

        mPaintBGActive.setStyle(Paint.Style.FILL_AND_STROKE);
        context.getTheme().resolveAttribute(R.attr.month_bg_active, typedValue, true);
        mColorBGActive = res.getColor(typedValue.resourceId);
        mPaintBGActive.setColor(mColorBGActive);
        mPaintBGActive.setStrokeWidth(1);

        mPaintMultiDaySelection.setStyle(Paint.Style.FILL_AND_STROKE);
        // typedValue still holds the month_bg_active attribute resolved just above, so the
        // drag-selection fill uses the active-day color.
        mPaintMultiDaySelection.setColor(res.getColor(typedValue.resourceId));
        mPaintMultiDaySelection.setStrokeWidth(1);

        mPaintBars.setStyle(Paint.Style.FILL);

        mShowDayNumberOnTop = Settings.Month.getMonthViewShowDayNumbers(mContext) == 0;

        // The padding differs for numbers at the top and at the bottom of a cell.
        mPaddingDayNumber = res.getDimension(mShowDayNumberOnTop ? R.dimen.month_day_number_padding_left_top : R.dimen.month_day_number_padding_left_bottom);

        mDrawRoundCorners = Settings.Ui.getRoundCorners(mContext);

        // Without round corners bars get a half-pixel inset and square corners.
        mTitlePadding = mDrawRoundCorners ? res.getDimension(R.dimen.month_view_title_padding) : 0.5f;
        mRoundCorners = mDrawRoundCorners ? res.getDimension(R.dimen.month_view_round_corners) : 0;

        mPaddingDayNumberText = res.getDimension(R.dimen.month_day_number_text_padding);
        mPaddingTextLeftRight = res.getDimension(R.dimen.month_text_padding_left_right);
        mPaddingTextTop = res.getDimension(R.dimen.month_text_padding_top);
        // With round corners the top padding becomes minus half its size, which moves event text
        // down, since the value is subtracted from text positions.
        mPaddingTextTop = mDrawRoundCorners ? (-mPaddingTextTop / 2) : mPaddingTextTop;

        mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
        // Cell drawing uses the configured week start through mCalendarDraw.
        mCalendarDraw.setFirstDayOfWeek(mWeekStartDay);

        // Fling thresholds depend on mWeeksToDraw, so they are set here and again by init and
        // setWeeksToDraw.
        setFlingValues();

        // Touches go through onTouch, which feeds this detector, so this class also receives the
        // detector callbacks.
        mDetector = new GestureDetectorCompat(context, this);
        setOnTouchListener(this);

        setOnGenericMotionListener(this);

        for (int i = 0; i < 31; i++) {
            // getLanguageSpecificDigit is used only in right-to-left layouts, where
            // mUseEasternArabicDigits may be set.
            mDayString[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits) : String.valueOf(i + 1);
        }

        // init week day background colors
        mColorBGWeekDays[0] = SettingsHelper.Themecolor.getSundayColor(mContext);
        mColorBGWeekDays[1] = SettingsHelper.Themecolor.getMondayColor(mContext);
        mColorBGWeekDays[2] = SettingsHelper.Themecolor.getTuesdayColor(mContext);
        mColorBGWeekDays[3] = SettingsHelper.Themecolor.getWednesdayColor(mContext);
        mColorBGWeekDays[4] = SettingsHelper.Themecolor.getThursdayColor(mContext);
        mColorBGWeekDays[5] = SettingsHelper.Themecolor.getFridayColor(mContext);
        mColorBGWeekDays[6] = SettingsHelper.Themecolor.getSaturdayColor(mContext);

        int percentFontNumbers = Settings.UiFontsize.getFontMonthNumbers(mContext);
        int percentFontWeekNumbers = Settings.UiFontsize.getFontMonthWeekNumbers(mContext);
        int percentFontMonthText = Settings.UiFontsize.getFontMonthText(mContext);

        // Scales by the percentage setting; for example 120 turns a 12 px number into 14.4 px. A
        // value of 100 leaves the dimension unchanged.
        if (percentFontNumbers != 100) {
            mPaintDayNumberPresent.setTextSize(mPaintDayNumberPresent.getTextSize() * (percentFontNumbers / 100f));
            mPaintDayNumberPast.setTextSize(mPaintDayNumberPast.getTextSize() * (percentFontNumbers / 100f));
            mPaintDayNumberToday.setTextSize(mPaintDayNumberToday.getTextSize() * (percentFontNumbers / 100f));
        }

        if (percentFontWeekNumbers != 100) {
            mPaintWeekNumber.setTextSize(mPaintWeekNumber.getTextSize() * (percentFontWeekNumbers / 100f));
        }

        if (percentFontMonthText != 100) {
            mPaintText.setTextSize(mPaintText.getTextSize() * (percentFontMonthText / 100f));
            // The colored-title paint copies the already scaled size so both title paints stay
            // equal.
            mPaintColoredText.setTextSize(mPaintText.getTextSize());
            mPaintAdditionalEvents.setTextSize(mPaintAdditionalEvents.getTextSize() * (percentFontMonthText / 100f));
        }

        // Runs last because it measures the paints whose sizes were just scaled.
        setValuesPartlyDependingOnTextSize();
    }

    /**
     * Measures the scaled paints and reads the layout settings that go with them; every derived
     * value is recomputed here, so it can run again after text sizes change.
     */
    protected void setValuesPartlyDependingOnTextSize() {
        Resources res = getResources();
        // Two eights stand for a two-digit day number: their height plus padding gives the number
        // band, and their width offsets the week number.
        mPaintDayNumberPresent.getTextBounds("88", 0, 2, mBounds);
        mDayNumberHeight = mBounds.height() + res.getDimension(R.dimen.month_day_number_padding_height);
        mDayNumberWidth = mBounds.width();

        // Today's number box is measured from the day of month mCalendarDraw holds at this point
        // and sizes the circle drawn behind today.
        String todayText = String.valueOf(mCalendarDraw.get(Calendar.DAY_OF_MONTH));
        mPaintDayNumberToday.getTextBounds(todayText, 0, todayText.length(), mBounds);

        mTodayNumberWidth = mBounds.width();
        mTodayNumberHeight = mBounds.height();

        mPaddingWeekNumber = mDayNumberWidth + res.getDimension(R.dimen.month_week_number_padding_left);

        mPaintWeekNumber.getTextBounds("8", 0, 1, mBounds);
        mWeekNumberHeight = mBounds.height() + res.getDimension(R.dimen.month_day_number_padding_height);

        if (mShowDayNumberOnTop) {
            mPaintAdditionalEvents.getTextBounds("8", 0, 1, mBounds);
            mAdditionalEventsHeight = mBounds.height();
        }

        mFontSpaceReduction = res.getDimension(R.dimen.month_text_fontspacing_reduction);
        // With round corners the reduction becomes negative two thirds of its size, so lines get
        // taller than the font spacing instead of shorter.
        mFontSpaceReduction = mDrawRoundCorners ? -(mFontSpaceReduction / 1.5f) : mFontSpaceReduction;
        mTextFontSpacing = mPaintText.getFontSpacing() - mFontSpaceReduction;

        mPaintText.getTextBounds("A", 0, 1, mBounds);
        // Half the spare height between the line pitch and a capital letter, used to centre titles
        // vertically.
        mTextSpacingTopBottom = (mTextFontSpacing - mBounds.height()) / 2f;

        mShowWeekNumbers = Settings.Month.getShowWeekNumbers(mContext);

        mMaxAllDayLines = Settings.Month.getMonthViewAllDayLines(mContext);

        mCoreStartTime = Settings.Time.getStartTime(mContext);
        mCoreEndTime = Settings.Time.getEndTime(mContext);

        // Starts from seven columns and drops one for each hidden weekend day.
        mDaysPerRow = 7;

        mShowSaturday = Settings.Month.getMonthShowSaturday(mContext);
        mShowSunday = Settings.Month.getMonthShowSunday(mContext);

        if (!mShowSaturday) {
            mDaysPerRow--;
        }
        if (!mShowSunday) {
            mDaysPerRow--;
        }

        mStartWithCurrentWeek = Settings.Month.getMonthViewStartWith(mContext) == 1;

        // Text color setting: 1 lets each event choose between white and black, 2 forces black,
        // other values use white.
        mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
        mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
        mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);

        // Time formats are needed only when event times are shown.
        if (mShowTimes) {
            initTimeFormatObjects();
        }
    }

    /**
     * Builds one formatter with minutes and one with hours only; drawEventsForDayAsText chooses by
     * whether the start minute falls on the hour. The lowercase am/pm strings are compared with
     * the formatted text to shorten the marker.
     */
    protected void initTimeFormatObjects() {
        mTimeFormat24Hours = DateFormat.is24HourFormat(mContext);
        Locale locale = Locale.getDefault();

        mDateFormatHoursMinutes = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours, true, true, locale.getLanguage()), locale);
        mDateFormatOnlyHours = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternOnlyHours(mTimeFormat24Hours, true, locale.getLanguage()), locale);

        mAmString = mContext.getString(R.string.am).toLowerCase();
        mPmString = mContext.getString(R.string.pm).toLowerCase();
    }

    /**
     * Sets the listeners and the first grid position. checkEventLoading and resetActiveDay call
     * their listeners without a null check, so these have to be set before loading or selection
     * starts.
     */
    public void init(long startDay, int weeksToDraw, OnMonthViewChangedListener monthViewChangedListener, OnSingleDaySelectionChangedListener onSingleDaySelectionChangedListener, OnMultiDaysSelectedListener onMultiDaysSelectedListener, LoadRequestListener loadRequestListener, OnCreateNewEventListener onCreateNewEventListener, OnMultiSingleDaysSelectedListener onMultiSingleDaysSelectedListener) {
        mWeeksToDraw = weeksToDraw;
        mMonthViewChangedListener = monthViewChangedListener;
        mOnSingleDaySelectionChangedListener = onSingleDaySelectionChangedListener;
        mOnMultiDaysSelectedListener = onMultiDaysSelectedListener;
        mLoadRequestListener = loadRequestListener;
        mOnCreateNewEventListener = onCreateNewEventListener;
        mOnMultiSingleDaysSelectedListener = onMultiSingleDaysSelectedListener;

        Calendar calendarToday = Calendar.getInstance();
        // Today is fixed here; a view kept past midnight keeps the old today until init or
        // initialLoad runs again.
        mJulianToday = SharedDateTimeUtil.getJulianDay(calendarToday);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDay);

        TimeZone tz = calendar.getTimeZone();
        long gmtOffset = tz.getOffset(startDay);
        // For these two UTC offsets the hour is set to 1 before the month and year are read from
        // the given time.
        if (gmtOffset == -7200000 || gmtOffset == -10800000) {
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        }

        // mCurrentMonth and mCurrentYear must be set before getInitialStartDay, which compares
        // them with today.
        mCurrentMonth = calendar.get(Calendar.MONTH);
        mCurrentYear = calendar.get(Calendar.YEAR);

        mStartDay = getInitialStartDay(calendar);
        // The view starts aligned with its month, so scrollVertically sees no neighbouring month
        // until the first scroll.
        mCurrentMonthStartDay = mStartDay;

        // Taps are accepted again after every init.
        mDoNotAcceptMoreTaps = false;

        setFlingValues();
    }

    /**
     * Collects each Julian day from an event's original start to its end day, inclusive, without
     * repeats; for example an event starting on day 100 and ending on day 102 adds 100, 101 and
     * 102. mMoveEvents must not be null here.
     */
    private void updateJulianMoveEventDays() {
        mJulianMoveEventDays = new ArrayList<>();

        for (BaseItem event : mMoveEvents) {
            if (!mJulianMoveEventDays.contains(event.getMultiDayOriginalStartDay())) {
                mJulianMoveEventDays.add(event.getMultiDayOriginalStartDay());
            }

            if (event.getMultiDayOriginalStartDay() < event.getEndDay()) {
                for (int day = event.getMultiDayOriginalStartDay() + 1; day <= event.getEndDay(); day++) {
                    if (!mJulianMoveEventDays.contains(day)) {
                        mJulianMoveEventDays.add(day);
                    }
                }
            }
        }

        // The first event's color tints the move highlights through drawDatePickerBG.
        if (mMoveEvents.length > 0) {
            mDatePickerColorSelection = mMoveEvents[0].getColor();
        }

        // Theme 1 gets the separate light out-of-month color; other themes get the theme's own
        // color.
        mColorMonthGridBGPast = Settings.Themecolor.getTheme(mContext) == 1 ? Settings.Themecolor.getLastNextMonthBackgroundColorLight(mContext) : ThemeUtil.getLastNextMonthColor(mContext, Settings.Themecolor.getTheme(mContext));
    }

    /**
     * Sets the events being moved and whether they are copied; while mMoveEvents is set it also
     * changes fading, strike-through and layout caching.
     */
    public void setMoveEvents(BaseItem[] events, boolean copyEvents) {
        mMoveEvents = events;
        mCopyMoveEvents = copyEvents;

        updateJulianMoveEventDays();
    }

    /**
     * Multi-copy mode also makes taps toggle days in mJulianSelectedDays instead of selecting one
     * day.
     */
    public void setMoveEventsMultiCopy(BaseItem[] events, boolean multiCopyEvents) {
        mMoveEvents = events;
        mMultiCopyMoveEvents = multiCopyEvents;

        updateJulianMoveEventDays();
    }

    /**
     * Switches the view into date-range picker mode: the range is shaded and outlined, taps and
     * handle drags move its ends, and getDatePickerSelectionBundle reads the result. The four
     * handle bitmaps are tinted once here in the selection color.
     */
    public void initDatePicker(int startDay, int endDay, int colorSelection, boolean showHandles, boolean currentPressedEndDate) {
        mDatePickerStartDay = startDay;
        mDatePickerEndDay = endDay;
        mDatePickerShowHandles = showHandles;
        mDatePickerEndDatePressed = currentPressedEndDate;
        mDatePickerColorSelection = colorSelection;
        mDatePickerBorder = getResources().getDimension(R.dimen.month_date_picker_border);

        mDatePickerBitmapHandleLeft = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.date_picker_handle_left), colorSelection, 0, 0);
        mDatePickerBitmapHandleRight = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.date_picker_handle_right), colorSelection, 0, 0);
        mDatePickerBitmapHandleLeftInverse = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.date_picker_handle_left_inverse), colorSelection, 0, 0);
        mDatePickerBitmapHandleRightInverse = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.date_picker_handle_right_inverse), colorSelection, 0, 0);

        // The start day begins as the selected day.
        mJulianActiveDay = mDatePickerStartDay;

        mDatePickerActive = true;
        // Same out-of-month color choice as for move events.
        mColorMonthGridBGPast = Settings.Themecolor.getTheme(mContext) == 1 ? Settings.Themecolor.getLastNextMonthBackgroundColorLight(mContext) : ThemeUtil.getLastNextMonthColor(mContext, Settings.Themecolor.getTheme(mContext));
    }

    /**
     * Refreshes today and forces a load request for the current start day, whatever was loaded
     * before.
     */
    public void initialLoad() {
        Calendar calendarToday = Calendar.getInstance();
        mJulianToday = SharedDateTimeUtil.getJulianDay(calendarToday);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

        checkEventLoading(SharedDateTimeUtil.getJulianDay(calendar), true);
    }

    /**
     * Chooses the first shown day for a fresh view. The current week starts the grid only when
     * that setting is on, the month is today's, and either event creation is wired or the given
     * day is today or later; otherwise the month layout from getStartDayForMonth is used.
     */
    protected long getInitialStartDay(Calendar calendar) {
        Calendar calendarToday = Calendar.getInstance();
        boolean isThisMonth = mCurrentMonth == calendarToday.get(Calendar.MONTH) && mCurrentYear == calendarToday.get(Calendar.YEAR);

        if (mStartWithCurrentWeek && isThisMonth && (mOnCreateNewEventListener != null || calendar.get(Calendar.DAY_OF_MONTH) >= calendarToday.get(Calendar.DAY_OF_MONTH))) {
            long day = getFirstDayOfCurrentWeek(calendarToday);

            // Fires the month callback and the first-week callback right away for the week-aligned
            // case.
            checkForCurrentMonth(day, true, true);

            return day;
        } else {
            return getStartDayForMonth(calendar, mWeekStartDay, mWeeksToDraw);
        }
    }

    /**
     * Moves the given calendar back to the week start at midnight and returns its time; the
     * argument is changed. Example with Monday (2) as week start: a Wednesday (4) gives d = 2;
     * with Saturday (7) as week start, Wednesday gives -3, wrapped to 4 days back.
     */
    protected long getFirstDayOfCurrentWeek(Calendar calendarToday) {
        int d = calendarToday.get(Calendar.DAY_OF_WEEK) - mWeekStartDay;
        if (d < 0) {
            d += 7;
        }
        calendarToday.add(Calendar.DAY_OF_YEAR, -d);
        SharedDateTimeUtil.setToMidnight(calendarToday);

        return calendarToday.getTimeInMillis();
    }

    /**
     * Returns the first cell's time for the month of the given calendar, changing the calendar.
     * The grid begins on the week start on or before the 1st. With six or more weeks, a month that
     * starts on the week start gets a full week of the previous month in front of it. With fewer
     * weeks the start moves forward by whole weeks until the given day, or today when it lies in
     * this month, is inside the shown rows.
     */
    public static long getStartDayForMonth(Calendar calendar, int weekStartDay, int weeksToDraw) {
        // The day of month is kept before the calendar moves to the 1st.
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        int d = calendar.get(Calendar.DAY_OF_WEEK) - weekStartDay;
        // Example: the 1st is a Monday, the week starts on Monday and six weeks are shown, so d
        // goes from 0 to 7 and the grid begins on the Monday before.
        if (d < 0 || (d == 0 && weeksToDraw >= 6)) {
            d += 7;
        }
        calendar.add(Calendar.DAY_OF_YEAR, -d);

        // with fewer than six weeks shown, move on by whole weeks until the given day or today is visible
        if (weeksToDraw < 6) {
            // Example with 4 weeks, d = 3 and day 30: the grid covers month days -2 to 25, and 25
            // < 30, so the start moves ((3 + 30 - 1 - 28) / 7 + 1) * 7 = 7 days on and covers days
            // 5 to 32.
            if (-d + (weeksToDraw * 7) < dayOfMonth) {
                calendar.add(Calendar.DAY_OF_MONTH, (((d + dayOfMonth - 1 - (weeksToDraw * 7)) / 7) + 1) * 7);
            } else {
                Calendar now = SharedDateTimeUtil.setToMidnight(Calendar.getInstance());
                if (now.get(Calendar.MONTH) == month && now.get(Calendar.YEAR) == year) {
                    // Rounding the day count absorbs an hour gained or lost at a daylight-saving
                    // change.
                    int days = Math.round((now.getTimeInMillis() - calendar.getTimeInMillis()) / (float) DateUtils.DAY_IN_MILLIS);

                    if (days >= weeksToDraw * 7) {
                        // Same whole-week step as above, with today's offset from the grid start
                        // in place of the day of month.
                        calendar.add(Calendar.DAY_OF_MONTH, (((days - weeksToDraw * 7) / 7) + 1) * 7);
                    }
                }
            }
        }

        return calendar.getTimeInMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDraw(canvas);
    }

    /**
     * The order matters: setValues computes the sizes the other passes use, events paint over the
     * grid, and the date-picker border and handles go on top.
     */
    protected void doDraw(Canvas canvas) {
        setValues(canvas);

        drawMonthGrid(canvas);

        drawEvents(canvas);

        if (mDatePickerActive) {
            drawDatePickerSelectionBorderAndHandles(canvas);
        }
    }

    /**
     * Derives cell sizes and line capacity from the canvas on every frame. Example: a 1200 px
     * canvas with 6 weeks gives 200 px rows; with a 30 px number band, 6 px padding and a 30 px
     * line pitch, (200 - 30 - 6) / 30 gives 5 lines with 2.8 px extra each.
     */
    protected void setValues(Canvas canvas) {
        mHeight = canvas.getHeight();
        mWidth = canvas.getWidth();
        mWidthPerDay = mWidth / (float) mDaysPerRow;
        mHeightPerDay = mHeight / (float) mWeeksToDraw;

        mNumberOfRows = mTranslateY != 0 ? mWeeksToDraw + 1 : mWeeksToDraw;
        mNumberOfCells = mNumberOfRows * 7;

        float spaceAfterDayNumber = mHeightPerDay - mDayNumberHeight - mPaddingDayNumber;
        if (mShowDayNumberOnTop) {
            // reduce space if day numbers are shown on top
            spaceAfterDayNumber -= mPaddingDayNumberText;
        }
        // Never negative; a cell too small for one line gets 0 lines and no extra spacing.
        mEventsPerCell = (int) Math.max(0, Math.floor(spaceAfterDayNumber / mTextFontSpacing));
        mAdditionalSpaceForEvent = mEventsPerCell > 0 ? (spaceAfterDayNumber / mEventsPerCell) - mTextFontSpacing : 0;

        // Past events keep alpha 100 of 255 in dark themes and 150 in light ones.
        mFadePastEventsAlpha = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)) ? 100 : 150;

        mWidthForEvents = mWidthPerDay - (2 * mPaddingTextLeftRight);
        // Round corners take a further end space off the title width.
        mWidthForEvents = mDrawRoundCorners ? (mWidthForEvents - (mTitlePadding * DRAW_ROUND_CORNERS_END_SPACING_FACTOR)) : mWidthForEvents;
        mFadePastEventsTextColorLightTheme = ContextCompat.getColor(mContext, R.color.fade_text_color_light_theme);
    }

    /**
     * Paints the grid in four passes: weekday column backgrounds, shading of cells outside the
     * current month (skipped during fast scrolls), grid lines, and then one pass over every cell
     * for highlights, day numbers and week numbers. The cell pass advances day, month and Julian
     * day once per cell, hidden weekend days included, so cells stay in step with the calendar.
     */
    protected void drawMonthGrid(Canvas canvas) {
        // setColorBGToday only stores the color; it reaches the paint here.
        mPaintBGToday.setColor(mColorBGToday);

        mCalendarDraw.setTimeInMillis(mStartDay);
        int julianDay = SharedDateTimeUtil.getJulianDay(mCalendarDraw);
        int month = mCalendarDraw.get(Calendar.MONTH);
        int year = mCalendarDraw.get(Calendar.YEAR);
        int maxMonth = mCalendarDraw.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = mCalendarDraw.get(Calendar.DAY_OF_MONTH);

        int actualDay = 0;
        for (int d = 0; d < 7; d++) {
            // Turns drawn column d into a 0-based day-of-week index (0 = Sunday) counted from the
            // week start; hidden weekend columns are skipped below and do not advance actualDay.
            int columnNumber = (mWeekStartDay + d) - 1;
            if (columnNumber >= 7) {
                columnNumber -= 7;
            }

            // Index 0 is Sunday and 6 is Saturday; the test drops whichever of them is hidden.
            if ((mShowSaturday && !mShowSunday && columnNumber + 1 == 1) || (!mShowSaturday && !mShowSunday && (columnNumber + 1 == 7 || columnNumber + 1 == 1)) || (!mShowSaturday && mShowSunday && columnNumber + 1 == 7)) {
                continue;
            }

            if (mDrawBGWeekdays) {
                mPaintBG.setColor(mColorBGWeekDays[columnNumber]);
            } else {
                mPaintBG.setColor(Color.WHITE);
            }

            if (mRightToLeftLayout) {
                // Right-to-left layouts fill columns from the right edge.
                canvas.drawRect(mWidth - actualDay * mWidthPerDay - mWidthPerDay, 0, mWidth - actualDay * mWidthPerDay, mHeight, mPaintBG);
            } else {
                canvas.drawRect(actualDay * mWidthPerDay, 0, actualDay * mWidthPerDay + mWidthPerDay, mHeight, mPaintBG);
            }

            actualDay++;
        }

        if (!mFastScroll) {
            mPaintBG.setColor(mColorMonthGridBGPast);

            // Cells shown from the previous month run from the first shown day to the end of its
            // month. Example: the grid starts on 29 January while February is current, so 31 - 29
            // + 1 = 3 cells, all in row 0.
            int cellsForPrevMonth = 0;
            if (month != mCurrentMonth) {
                cellsForPrevMonth = maxMonth - day + 1;
                // Full rows of the previous month, then the cells left over in the next row.
                int rectDrawToRow = cellsForPrevMonth / 7;
                int cellsInAdditionalRow = cellsForPrevMonth % 7;

                if (rectDrawToRow > 0 && mDrawBGPrevNextMonth) {
                    canvas.drawRect(0, -mTranslateY, mWidth, mHeightPerDay * rectDrawToRow - mTranslateY, mPaintBG);
                }
                if (cellsInAdditionalRow > 0) {
                    int substractWeeks = 0;

                    // Hidden weekend days among the leftover cells have no column, so the shaded
                    // width shrinks by one column for each.
                    if (!mShowSaturday || !mShowSunday) {
                        if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, cellsInAdditionalRow)) {
                            ++substractWeeks;
                        }

                        if (!mShowSunday && weekDayIsBetween(1, mWeekStartDay, cellsInAdditionalRow)) {
                            ++substractWeeks;
                        }
                    }

                    cellsInAdditionalRow -= substractWeeks;

                    if (mRightToLeftLayout && mDrawBGPrevNextMonth) {
                        canvas.drawRect(mWidth - cellsInAdditionalRow * mWidthPerDay, mHeightPerDay * rectDrawToRow - mTranslateY, mWidth, mHeightPerDay * (rectDrawToRow + 1) - mTranslateY, mPaintBG);
                    } else if (mDrawBGPrevNextMonth) {
                        canvas.drawRect(0, mHeightPerDay * rectDrawToRow - mTranslateY, cellsInAdditionalRow * mWidthPerDay, mHeightPerDay * (rectDrawToRow + 1) - mTranslateY, mPaintBG);
                    }
                }
            }

            // When the grid starts in the previous month, month, year and maxMonth move on to the
            // current month before counting.
            if (cellsForPrevMonth > 0) {
                month++;
                if (month == 12) {
                    month = 0;
                    year++;
                }
                maxMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
            }

            int cellsForCurrentAndNextMonth;
            if (cellsForPrevMonth == 0) {
                cellsForCurrentAndNextMonth = maxMonth - day + 1;
            } else {
                // Cells up to the last day of the current month; continuing the example, 3 + 28 =
                // 31.
                cellsForCurrentAndNextMonth = cellsForPrevMonth + maxMonth;
            }

            if (cellsForCurrentAndNextMonth <= mNumberOfCells) {
                // Row holding the first next-month cell, and how many current-month cells that row
                // has; 31 cells give row 5 with 3 such cells, so shading starts at column 3 of row
                // index 4.
                int row = cellsForCurrentAndNextMonth / 7 + 1;
                int bottomLeftRectCellsToDraw = cellsForCurrentAndNextMonth % 7;

                // A remainder of 0 means the month ends on a full row, so shading starts with the
                // next whole row.
                if (bottomLeftRectCellsToDraw == 0) {
                    row--;
                }
                if (bottomLeftRectCellsToDraw > 0) {
                    int substractWeeks = 0;

                    if (!mShowSaturday || !mShowSunday) {
                        // Hidden weekend days among the current-month cells of that row move the
                        // shaded start column left.
                        if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, bottomLeftRectCellsToDraw + 1) && 7 - mWeekStartDay < bottomLeftRectCellsToDraw) {
                            ++substractWeeks;
                        }

                        if (!mShowSunday && weekDayIsBetween(1, mWeekStartDay, bottomLeftRectCellsToDraw + 1) && 1 - mWeekStartDay + 7 < bottomLeftRectCellsToDraw) {
                            ++substractWeeks;
                        }
                    }

                    bottomLeftRectCellsToDraw -= substractWeeks;

                    if (mRightToLeftLayout && mDrawBGPrevNextMonth) {
                        canvas.drawRect(0, mHeightPerDay * (row - 1) - mTranslateY, mWidth - bottomLeftRectCellsToDraw * mWidthPerDay, mHeightPerDay * row - mTranslateY, mPaintBG);
                    } else if (mDrawBGPrevNextMonth) {
                        canvas.drawRect(bottomLeftRectCellsToDraw * mWidthPerDay, mHeightPerDay * (row - 1) - mTranslateY, mWidth, mHeightPerDay * row - mTranslateY, mPaintBG);
                    }
                }

                // The remaining rows, including the extra scrolling row, are fully shaded.
                if (row < mNumberOfRows && mDrawBGPrevNextMonth) {
                    canvas.drawRect(0, mHeightPerDay * row - mTranslateY, mWidth, mHeightPerDay * mNumberOfRows - mTranslateY, mPaintBG);
                }
            }
        }

        // One vertical line between each pair of columns and one horizontal line between each pair
        // of rows, four floats per line; 7 columns and 7 rows give 12 lines and 48 floats.
        float[] linesValueArray = new float[((mDaysPerRow + mNumberOfRows - 2) * 4)];

        float posX = 0;
        for (int x = 0; x < (mDaysPerRow - 1) * 4; x += 4) {
            posX += mWidthPerDay;
            linesValueArray[x] = posX;
            linesValueArray[x + 1] = 0;
            linesValueArray[x + 2] = posX;
            linesValueArray[x + 3] = mHeight;
        }

        // Horizontal lines move with the scroll offset; vertical lines span the whole height.
        float posY = -(mTranslateY);
        for (int x = (mDaysPerRow - 1) * 4; x < ((mDaysPerRow - 1) * 4) + ((mNumberOfRows - 1) * 4); x += 4) {
            posY += mHeightPerDay;
            linesValueArray[x] = 0;
            linesValueArray[x + 1] = posY;
            linesValueArray[x + 2] = mWidth;
            linesValueArray[x + 3] = posY;
        }

        canvas.drawLines(linesValueArray, mPaintLine);

        // The calendar is reset because the shading pass moved month and year forward.
        mCalendarDraw.setTimeInMillis(mStartDay);
        month = mCalendarDraw.get(Calendar.MONTH);
        year = mCalendarDraw.get(Calendar.YEAR);
        maxMonth = mCalendarDraw.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = mCalendarDraw.get(Calendar.DAY_OF_MONTH);
        mDayOfWeekFirstShownDay = mCalendarDraw.get(Calendar.DAY_OF_WEEK);

        // Week numbers start from the week of the first cell and wrap to 1 after the last week of
        // the start year.
        mCalendarWeek.setTimeInMillis(mStartDay);
        int calendarWeekNumber = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);
        int weeksPerYear = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);

        // Baseline of the day number: below the number band when numbers are on top, otherwise
        // just above the cell bottom.
        float yDayNumber = mShowDayNumberOnTop ? (mDayNumberHeight + mPaddingDayNumber) : mHeightPerDay - mPaddingDayNumber;
        float yWeekNumber = mShowDayNumberOnTop ? (mWeekNumberHeight + mPaddingDayNumber) : mHeightPerDay - mPaddingDayNumber;
        int dayOfWeek = mDayOfWeekFirstShownDay;

        for (int x = 0; x < mNumberOfCells; x++) {
            // w is the row and d the calendar column 0 to 6 before hidden days are taken out.
            int w = x / 7;
            int d = x % 7;

            // One-pixel insets keep filled cells off the grid lines, except at the outer left,
            // right and bottom edges.
            int doLeft = d == 0 ? 0 : 1;
            int doRight = d == mDaysPerRow - 1 ? 0 : -1;
            int doBottom = -1;
            if (w == mNumberOfRows - 1) {
                doBottom = 0;
            }

            // hidden weekend days get no cell
            if ((mShowSaturday || dayOfWeek != 7) && (mShowSunday || dayOfWeek != 1)) {
                // Maps the calendar column to its drawn column by removing the hidden weekend days
                // that come before it in the week.
                if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, d + 1) && !mShowSunday && weekDayIsBetween(1, mWeekStartDay, d + 1)) {
                    d -= 2;
                } else if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, d + 1) || !mShowSunday && weekDayIsBetween(1, mWeekStartDay, d + 1)) {
                    --d;
                }

                boolean isMultiCell = false;
                if (mMultiDaySelectionActive) {
                    // The drag selection covers the cells between its two ends, in either order.
                    isMultiCell = (x >= mMultiDaySelectionStartCell && x <= mMultiDaySelectionEndCell || x >= mMultiDaySelectionEndCell && x <= mMultiDaySelectionStartCell);
                }

                boolean multiDayEventForThisCell = false;
                for (int moveEventDayKey : mJulianMoveEventDays) {
                    if (moveEventDayKey == julianDay) {
                        multiDayEventForThisCell = true;
                        break;
                    }
                }

                int color = mPaintDayNumberPresent.getColor();

                // Plain days: not selected, not today and not in mJulianSelectedDays.
                if (julianDay != mJulianActiveDay && julianDay != mJulianToday && !mJulianSelectedDays.contains(julianDay)) {

                    // Outside picker mode, days covered by moved events get the tinted move
                    // background; drawDatePickerBG changes the shared active paint, so its color
                    // is saved and restored.
                    if (multiDayEventForThisCell && !mDatePickerActive) {
                        int colorBGActive = mPaintBGActive.getColor();

                        if (mRightToLeftLayout) {
                            drawDatePickerBG(canvas, mWidth - ((d + 1) * mWidthPerDay) - doRight, (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay) - doLeft, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                        } else {
                            drawDatePickerBG(canvas, (d * mWidthPerDay) + doLeft, (w * mHeightPerDay) - mTranslateY + 1, ((d + 1) * mWidthPerDay) + doRight, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                        }

                        mPaintBGActive.setColor(colorBGActive);
                    }

                    if (mDatePickerActive) {
                        // Picker range, inclusive at both ends.
                        if (julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay) {
                            if (mRightToLeftLayout) {
                                drawDatePickerBG(canvas, mWidth - ((d + 1) * mWidthPerDay) - doRight, (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay) - doLeft, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                            } else {
                                drawDatePickerBG(canvas, (d * mWidthPerDay) + doLeft, (w * mHeightPerDay) - mTranslateY + 1, ((d + 1) * mWidthPerDay) + doRight, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                            }
                        }
                    }

                    int colorPast = mPaintDayNumberPast.getColor();

                    // multi day selection marker
                    if (mMultiDaySelectionActive) {
                        if (isMultiCell) {
                            mPaintDayNumberPresent.setColor(mColorDayNumberActive);
                            mPaintDayNumberPast.setColor(mColorDayNumberActive);

                            if (mRightToLeftLayout) {
                                canvas.drawRect(mWidth - ((d + 1) * mWidthPerDay), (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay), ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintMultiDaySelection);
                            } else {
                                canvas.drawRect(d * mWidthPerDay, (w * mHeightPerDay) - mTranslateY + 1, (d + 1) * mWidthPerDay, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintMultiDaySelection);
                            }
                        }
                    }

                    // Days of the current month and of mNextMonth use the present color; all
                    // others use the past color.
                    if (month == mCurrentMonth || month == mNextMonth) {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[day - 1], mWidth - (d * mWidthPerDay) - mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberPresent);
                        } else {
                            canvas.drawText(mDayString[day - 1], (d * mWidthPerDay) + mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberPresent);
                        }
                    } else {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[day - 1], mWidth - (d * mWidthPerDay) - mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberPast);
                        } else {
                            canvas.drawText(mDayString[day - 1], (d * mWidthPerDay) + mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberPast);
                        }
                    }
                    // Paint colors changed for this cell are restored so the next cell starts from
                    // the base colors.
                    mPaintDayNumberPresent.setColor(color);
                    mPaintDayNumberPast.setColor(colorPast);

                } else {

                    // Today without selection, or any such day in picker mode, gets the move
                    // highlight or the today background; otherwise the day is active or selected
                    // and gets the active background and number color.
                    if (!(julianDay == mJulianActiveDay || mJulianSelectedDays.contains(julianDay)) || mDatePickerActive) {
                        if (multiDayEventForThisCell && !mDatePickerActive) {
                            int colorBGActive = mPaintBGActive.getColor();

                            if (mRightToLeftLayout) {
                                drawDatePickerBG(canvas, mWidth - ((d + 1) * mWidthPerDay) - doRight, (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay) - doLeft, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                            } else {
                                drawDatePickerBG(canvas, (d * mWidthPerDay) + doLeft, (w * mHeightPerDay) - mTranslateY + 1, ((d + 1) * mWidthPerDay) + doRight, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                            }

                            mPaintBGActive.setColor(colorBGActive);
                        } else if (julianDay == mJulianToday) {
                            if (mRightToLeftLayout) {
                                canvas.drawRect(mWidth - ((d + 1) * mWidthPerDay) - doRight, (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay) - doLeft, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintBGToday);
                            } else {
                                canvas.drawRect((d * mWidthPerDay) + doLeft, (w * mHeightPerDay) - mTranslateY + 1, ((d + 1) * mWidthPerDay) + doRight, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintBGToday);
                            }
                        }
                    } else {
                        mPaintDayNumberPresent.setColor(mColorDayNumberActive);

                        if (mRightToLeftLayout) {
                            canvas.drawRect(mWidth - ((d + 1) * mWidthPerDay) - doRight, (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay) - doLeft, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintBGActive);
                        } else {
                            canvas.drawRect((d * mWidthPerDay) + doLeft, (w * mHeightPerDay) - mTranslateY + 1, ((d + 1) * mWidthPerDay) + doRight, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintBGActive);
                        }
                    }

                    if (mDatePickerActive) {
                        if (julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay) {
                            if (mRightToLeftLayout) {
                                drawDatePickerBG(canvas, mWidth - ((d + 1) * mWidthPerDay) - doRight, (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay) - doLeft, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                            } else {
                                drawDatePickerBG(canvas, (d * mWidthPerDay) + doLeft, (w * mHeightPerDay) - mTranslateY + 1, ((d + 1) * mWidthPerDay) + doRight, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom);
                            }
                        }
                    }

                    // multi day selection marker
                    if (mMultiDaySelectionActive) {
                        if (isMultiCell) {
                            if (mRightToLeftLayout) {
                                canvas.drawRect(mWidth - ((d + 1) * mWidthPerDay), (w * mHeightPerDay) - mTranslateY + 1, mWidth - (d * mWidthPerDay), ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintMultiDaySelection);
                            } else {
                                canvas.drawRect(d * mWidthPerDay, (w * mHeightPerDay) - mTranslateY + 1, (d + 1) * mWidthPerDay, ((w + 1) * mHeightPerDay) - mTranslateY + doBottom, mPaintMultiDaySelection);
                            }
                        }
                    }

                    // Today's number uses its own bold paint. Outside picker mode and when not
                    // selected it sits in a filled circle, white in dark themes and black in light
                    // ones, with the number in the other color; mPaintBars is borrowed for the
                    // circle and recolored before every later use.
                    if (julianDay == mJulianToday) {
                        boolean darkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));

                        if (mDatePickerActive || julianDay == mJulianActiveDay) {
                            // In picker mode today keeps the configured today color; a selected
                            // today is white.
                            int color2 = mDatePickerActive || julianDay != mJulianActiveDay ? mColorDayNumberToday : Color.WHITE;
                            mPaintDayNumberToday.setColor(color2);
                        } else {
                            mPaintDayNumberToday.setColor(darkTheme ? Color.BLACK : Color.WHITE);
                            mPaintBars.setColor(darkTheme ? Color.WHITE : Color.BLACK);

                            // Radius from the larger side of today's measured number, shrunk to 77
                            // % in the first column, 85 % for two-digit days and 95 % otherwise.
                            float radius = Math.max(mTodayNumberWidth, mTodayNumberHeight);

                            if (d == 0) {
                                radius *= .77f;
                            } else {
                                radius *= day > 9 ? .85f : .95f;
                            }

                            if (mRightToLeftLayout) {
                                canvas.drawCircle(mWidth - (d * mWidthPerDay) - mPaddingDayNumber - (mTodayNumberWidth / 2) + (mTitlePadding * 2), (w * mHeightPerDay) - mTranslateY + yDayNumber - (mTodayNumberHeight / 2), radius, mPaintBars);
                            } else {
                                canvas.drawCircle((d * mWidthPerDay) + mPaddingDayNumber + (mTodayNumberWidth / 2) + (mTitlePadding * 2), (w * mHeightPerDay) - mTranslateY + yDayNumber - (mTodayNumberHeight / 2), radius, mPaintBars);
                            }
                        }

                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[day - 1], mWidth - (d * mWidthPerDay) - mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberToday);
                        } else {
                            canvas.drawText(mDayString[day - 1], (d * mWidthPerDay) + mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberToday);
                        }

                    } else {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[day - 1], mWidth - (d * mWidthPerDay) - mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberPresent);
                        } else {
                            canvas.drawText(mDayString[day - 1], (d * mWidthPerDay) + mPaddingDayNumber, (w * mHeightPerDay) - mTranslateY + yDayNumber, mPaintDayNumberPresent);
                        }
                    }
                    mPaintDayNumberPresent.setColor(color);
                }

                // Week numbers go in the first drawn column, beside the day number.
                if (d == 0 && mShowWeekNumbers) {
                    color = mPaintWeekNumber.getColor();

                    float addOffsetLeft = mPaddingWeekNumber;

                    // Next to a two-digit today circle the week number moves further from the day
                    // number by the extra padding.
                    if (julianDay == mJulianToday && day > 9 && !mDatePickerActive) {
                        addOffsetLeft += (mPaddingWeekNumber - mDayNumberWidth);
                    }

                    if (mRightToLeftLayout) {
                        canvas.drawText(Util.getLanguageSpecificDigit(calendarWeekNumber, mUseEasternArabicDigits), mWidth - (d * mWidthPerDay) - mPaddingDayNumber - addOffsetLeft, (w * mHeightPerDay) - mTranslateY + yWeekNumber, mPaintWeekNumber);
                    } else {
                        canvas.drawText(String.valueOf(calendarWeekNumber), mPaddingDayNumber + addOffsetLeft, (w * mHeightPerDay) - mTranslateY + yWeekNumber, mPaintWeekNumber);
                    }

                    calendarWeekNumber++;
                    if (calendarWeekNumber > weeksPerYear) {
                        calendarWeekNumber = 1;
                    }
                }
            }

            // Counters advance for every cell, hidden days included.
            day++;
            julianDay++;
            dayOfWeek++;
            if (dayOfWeek > 7) {
                dayOfWeek -= 7;
            }
            // Month rollover; the helper takes months as 1 to 12, hence month + 1.
            if (day > maxMonth) {
                day = 1;
                month++;
                if (month == 12) {
                    month = 0;
                    year++;
                }
                maxMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
            }
        }
    }

    /**
     * Fills the rectangle with an opaque base, a fixed color when dialogs are dark-themed and
     * white otherwise, and then with the selection color at alpha 60 of 255, so the tint looks the
     * same over any weekday background. It leaves mPaintBGActive in fill style with the tint
     * color, so callers restore the color they need.
     */
    private void drawDatePickerBG(Canvas canvas, float startX, float startY, float endX, float endY) {
        mPaintBGActive.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBGActive.setStrokeWidth(1);
        mPaintBGActive.setColor(ThemeUtil.isDialogDarkThemed(Settings.Themecolor.getTheme(mContext)) ? 0xFF202020 : Color.WHITE);

        canvas.drawRect(startX, startY, endX, endY, mPaintBGActive);
        mPaintBGActive.setColor(mDatePickerColorSelection);
        mPaintBGActive.setAlpha(60);
        canvas.drawRect(startX, startY, endX, endY, mPaintBGActive);
    }

    /**
     * Outlines the picked range along its outer edge, row by row, with a stroke of
     * mDatePickerBorder, and then places the two drag handles. Cell positions come from Julian
     * offsets against the first shown day, so a range partly outside the shown weeks gives rows
     * outside the view.
     */
    private void drawDatePickerSelectionBorderAndHandles(Canvas canvas) {
        mPaintBGActive.setStyle(Paint.Style.STROKE);
        mPaintBGActive.setStrokeWidth(mDatePickerBorder);
        mPaintBGActive.setColor(mDatePickerColorSelection);

        Calendar calendarTemp = Calendar.getInstance();
        calendarTemp.setTimeInMillis(mStartDay);

        int startDayJulian = SharedDateTimeUtil.getJulianDay(calendarTemp);

        // Cell index, row and calendar column of each end of the range, relative to the first
        // cell.
        int startDayCell = mDatePickerStartDay - startDayJulian;
        int rowStart = startDayCell / 7;
        int dayStart = startDayCell % 7;

        int endDayCell = mDatePickerEndDay - startDayJulian;
        int rowEnd = endDayCell / 7;
        int dayEnd = endDayCell % 7;

        // Edge lines on the outer columns are pulled in by half the stroke so the whole stroke
        // stays visible.
        float offset = mDatePickerBorder / 2f;

        for (int x = rowStart; x <= rowEnd; x++) {
            // Each row spans from the range start (first row) or column 0 to the range end (last
            // row) or the last column; both ends of that span get vertical lines.
            int currentStart = x > rowStart ? 0 : dayStart;
            int currentEnd = x == rowEnd ? dayEnd : mDaysPerRow - 1;

            float offsetStartCurrent = currentStart == 0 ? offset : 0;
            float offsetEndCurrent = currentEnd == mDaysPerRow - 1 ? offset : 0;

            if (mRightToLeftLayout) {
                canvas.drawLine(mWidth - (currentStart * mWidthPerDay) - offsetStartCurrent, (x * mHeightPerDay) - mTranslateY, mWidth - (currentStart * mWidthPerDay) - offsetStartCurrent, ((x + 1) * mHeightPerDay) - mTranslateY, mPaintBGActive);
                canvas.drawLine(mWidth - ((currentEnd + 1) * mWidthPerDay) + offsetEndCurrent, (x * mHeightPerDay) - mTranslateY, mWidth - ((currentEnd + 1) * mWidthPerDay) + offsetEndCurrent, ((x + 1) * mHeightPerDay) - mTranslateY, mPaintBGActive);
            } else {
                canvas.drawLine((currentStart * mWidthPerDay) + offsetStartCurrent, (x * mHeightPerDay) - mTranslateY, (currentStart * mWidthPerDay) + offsetStartCurrent, ((x + 1) * mHeightPerDay) - mTranslateY, mPaintBGActive);
                canvas.drawLine(((currentEnd + 1) * mWidthPerDay) - offsetEndCurrent, (x * mHeightPerDay) - mTranslateY, ((currentEnd + 1) * mWidthPerDay) - offsetEndCurrent, ((x + 1) * mHeightPerDay) - mTranslateY, mPaintBGActive);
            }

            int topStart;
            int topEnd;

            // Top edges are needed on the first row over its own span and on the second row over
            // the columns left of the start, which the first row does not cover; bottom edges
            // mirror this on the last two rows. Example: start at row 0 column 3 and end at row 2
            // column 1 gives top lines over columns 3-6 of row 0 and 0-2 of row 1, and bottom
            // lines over 2-6 of row 1 and 0-1 of row 2.
            if (x <= rowStart + 1 && (x <= rowStart || dayStart != 0)) {
                topStart = (x > rowStart) ? dayStart - 1 : currentEnd;
            } else {
                topStart = -1;
            }

            if (x >= rowEnd - 1 && (x >= rowEnd || dayEnd != mDaysPerRow - 1)) {
                topEnd = (x < rowEnd) ? dayEnd + 1 : currentStart;
            } else {
                topEnd = -1;
            }

            if (topStart != -1) {
                if (mRightToLeftLayout) {
                    canvas.drawLine(mWidth - ((topStart + 1) * mWidthPerDay), (x * mHeightPerDay) - mTranslateY + offset, mWidth - (currentStart * mWidthPerDay), (x * mHeightPerDay) - mTranslateY + offset, mPaintBGActive);
                } else {
                    canvas.drawLine(currentStart * mWidthPerDay, (x * mHeightPerDay) - mTranslateY + offset, (topStart + 1) * mWidthPerDay, (x * mHeightPerDay) - mTranslateY + offset, mPaintBGActive);
                }
            }

            if (topEnd != -1) {
                if (mRightToLeftLayout) {
                    canvas.drawLine(mWidth - ((currentEnd + 1) * mWidthPerDay), ((x + 1) * mHeightPerDay) - mTranslateY - offset, mWidth - (topEnd * mWidthPerDay), ((x + 1) * mHeightPerDay) - mTranslateY - offset, mPaintBGActive);
                } else {
                    canvas.drawLine(topEnd * mWidthPerDay, ((x + 1) * mHeightPerDay) - mTranslateY - offset, (currentEnd + 1) * mWidthPerDay, ((x + 1) * mHeightPerDay) - mTranslateY - offset, mPaintBGActive);
                }
            }
        }

        if (mDatePickerShowHandles) {

            // Measured once, on the first draw that shows handles.
            if (mHandleWidth == 0) {
                mHandleWidth = mDatePickerBitmapHandleLeft.getScaledWidth(canvas);
                mHandleHeight = mDatePickerBitmapHandleLeft.getScaledHeight(canvas);
            }

            int leftArrowPosX;

            if (mRightToLeftLayout) {
                // Handles sit on the top-left corner of the start cell and the bottom-right corner
                // of the end cell, offset by fixed fractions of the handle size and mirrored in
                // right-to-left layouts.
                leftArrowPosX = Math.round(mWidth - (dayStart * mWidthPerDay) - (mHandleWidth / 3.833f));
            } else {
                leftArrowPosX = Math.round((dayStart * mWidthPerDay) - (mHandleWidth / 1.37f));
            }

            // On the first column the start handle shifts inward by a further fraction; the
            // inverse bitmap is chosen for that case below.
            leftArrowPosX = dayStart == 0 ? (int) (mRightToLeftLayout ? leftArrowPosX - (mHandleWidth / 2.2f) : leftArrowPosX + (mHandleWidth / 2.2f)) : leftArrowPosX;
            int leftArrowPosY = Math.round((rowStart * mHeightPerDay) - mTranslateY - (mHandleHeight / 2f));
            // In the first row the handle moves down so it is not cut off at the top.
            leftArrowPosY = rowStart == 0 ? leftArrowPosY + Math.round(mHandleHeight / 6.2f) : leftArrowPosY;

            // Stored for hit testing in onDown.
            mDatePickerRectHandleLeft = new Rect(leftArrowPosX, leftArrowPosY, leftArrowPosX + mHandleWidth, leftArrowPosY + mHandleHeight);

            int rightArrowPosX;

            if (mRightToLeftLayout) {
                rightArrowPosX = Math.round(mWidth - ((dayEnd + 1) * mWidthPerDay) - (mHandleWidth / 1.37f));
            } else {
                rightArrowPosX = Math.round(((dayEnd + 1) * mWidthPerDay) - (mHandleWidth / 3.833f));
            }

            rightArrowPosX = dayEnd == mDaysPerRow - 1 ? (int) (mRightToLeftLayout ? rightArrowPosX + (mHandleWidth / 2.2f) : rightArrowPosX - (mHandleWidth / 2.2f)) : rightArrowPosX;
            int rightArrowPosY = Math.round(((rowEnd + 1) * mHeightPerDay) - mTranslateY - (mHandleHeight / 2f));
            // In the bottom rows the end handle moves up so it stays inside the view.
            rightArrowPosY = (rowEnd > 5 || (rowEnd == 5 && mTranslateY == 0)) ? rightArrowPosY - Math.round(mHandleHeight / 6.2f) : rightArrowPosY;

            mDatePickerRectHandleRight = new Rect(rightArrowPosX, rightArrowPosY, rightArrowPosX + mHandleWidth, rightArrowPosY + mHandleHeight);

            int leftHandle;
            int rightHandle;

            // Edge columns get the inverse bitmap in left-to-right layouts; right-to-left layouts
            // swap the two variants.
            if (dayStart == 0) {
                leftHandle = mRightToLeftLayout ? R.drawable.date_picker_handle_left : R.drawable.date_picker_handle_left_inverse;
            } else {
                leftHandle = mRightToLeftLayout ? R.drawable.date_picker_handle_left_inverse : R.drawable.date_picker_handle_left;
            }

            if (dayEnd == mDaysPerRow - 1) {
                rightHandle = mRightToLeftLayout ? R.drawable.date_picker_handle_right : R.drawable.date_picker_handle_right_inverse;
            } else {
                rightHandle = mRightToLeftLayout ? R.drawable.date_picker_handle_right_inverse : R.drawable.date_picker_handle_right;
            }

            Bitmap leftHandleBitmap = leftHandle == R.drawable.date_picker_handle_left ? mDatePickerBitmapHandleLeft : mDatePickerBitmapHandleLeftInverse;
            canvas.drawBitmap(leftHandleBitmap, mDatePickerRectHandleLeft.left, mDatePickerRectHandleLeft.top, null);

            Bitmap rightHandleBitmap = rightHandle == R.drawable.date_picker_handle_right ? mDatePickerBitmapHandleRight : mDatePickerBitmapHandleRightInverse;
            canvas.drawBitmap(rightHandleBitmap, mDatePickerRectHandleRight.left, mDatePickerRectHandleRight.top, null);
        }
    }

    /**
     * Draws event lines cell by cell, a week at a time. Events are expected in start-day order:
     * for each shown day it moves forward past earlier-starting events and hands the run that
     * starts on that day to drawEventsForDayAsText, so the list is walked once per frame.
     */
    protected void drawEvents(Canvas canvas) {
        mCalendarDraw.setTimeInMillis(mStartDay);
        // julianDay follows the cells, hidden days included.
        int julianDay = SharedDateTimeUtil.getJulianDay(mCalendarDraw);

        if (mEventList == null || mEventListSize == 0) {
            return;
        }

        int eventStartSearchIndex = 0;
        int weekRow = 0;

        for (int cellIndex = 0; cellIndex < mNumberOfCells; cellIndex++) {
            int cellInWeekRow = cellIndex % 7;
            if (cellInWeekRow == 0) {
                // start of week - the AllDay list is for one week, so we need to clear it.
                mAllDaySlots = new String[7][mEventsPerCell];
                // weekRow counts drawn columns within the week and advances only for shown days.
                weekRow = 0;
            }

            if (!mShowSaturday || !mShowSunday) {
                // Calendar day of week of this cell, 1 = Sunday.
                int dayOfWeek = mWeekStartDay + cellInWeekRow;
                if (dayOfWeek > 7) {
                    dayOfWeek -= 7;
                }
                // Hidden weekend days advance the Julian day but not the drawn column.
                if (!mShowSaturday && dayOfWeek == 7 || !mShowSunday && dayOfWeek == 1) {
                    julianDay++;
                    continue;
                }
            }

            // Get the firstIndexForDay for this day
            int firstIndexForDay = eventStartSearchIndex;
            // Events starting before this day are passed over for good, since every later cell has
            // a later day.
            while (firstIndexForDay < mEventListSize && mEventList.get(firstIndexForDay).getStartDay() < julianDay) {
                firstIndexForDay++;
            }
            if (firstIndexForDay < mEventListSize) {
                // Now search to figure out what lastForDayIndex is
                int lastForDayIndex = firstIndexForDay;
                while (lastForDayIndex < mEventListSize && mEventList.get(lastForDayIndex).getStartDay() == julianDay) {
                    lastForDayIndex++;
                }
                // The next day's search starts after this day's events.
                eventStartSearchIndex = lastForDayIndex;
                lastForDayIndex--;
                if (firstIndexForDay <= lastForDayIndex) {
                    // Draw them
                    drawEventsForDayAsText(canvas, cellIndex / 7, cellInWeekRow, weekRow, firstIndexForDay, lastForDayIndex);
                }
            } else {
                eventStartSearchIndex = firstIndexForDay;
            }
            julianDay++;
            weekRow++;
        }
    }

    /**
     * Draws up to mEventsPerCell lines for events eventIndex..lastEventIndex, which all start on
     * one day, then a '+N' count for those that did not fit. weekRowNumber is the row, d the
     * calendar column (slot index) and weekRow the drawn column. All-day style items become bars
     * that may run across later columns of the week and reserve their line there in mAllDaySlots;
     * timed items become single-cell titles, optionally on a colored bar.
     */
    private void drawEventsForDayAsText(Canvas canvas, int weekRowNumber, int d, int weekRow, int eventIndex, int lastEventIndex) {
        boolean bMonthEventsOverMidnight = Settings.Month.getMonthEventsOverMidnight(mContext);
        int firstEvent = eventIndex;
        int lastEvent = lastEventIndex;

        int myNumberOfEvents = lastEvent - firstEvent + 1;
        // The line count and the '+N' figure come from the number of events, not from how many
        // lines were drawn; for example 7 events with room for 5 give '+2'.
        int lines = Math.min(myNumberOfEvents, mEventsPerCell);

        // Drawn column counted from the left, mirrored in right-to-left layouts.
        int pos = mRightToLeftLayout ? mDaysPerRow - 1 - weekRow : weekRow;

        float yWithCorrectedForTranslate = (weekRowNumber * mHeightPerDay) - mTranslateY;
        // Top of the cell without the day-number offset, kept for the '+N' label.
        float yWithCorrectedForTranslateAdditionalEvents = yWithCorrectedForTranslate;

        float eventOffsetTopBottom = 0;
        if (mShowDayNumberOnTop) {
            eventOffsetTopBottom = (mDayNumberHeight + mPaddingDayNumber + mPaddingDayNumberText);
        }

        yWithCorrectedForTranslate += eventOffsetTopBottom;

        int numberOfLinesForAllEvents = 0;
        int eventOffset = 0;
        // Each pass either skips a line reserved by an earlier multi-day bar or takes the next
        // event; the loop ends when the lines or the events run out.
        while (numberOfLinesForAllEvents < lines) {
            int i_eventIndex = firstEvent + eventOffset;
            if (i_eventIndex > lastEvent) {
                break;
            }

            // line already taken by a multi-day event from an earlier day of this week
            if (mAllDaySlots[d][numberOfLinesForAllEvents] != null) {
                numberOfLinesForAllEvents++;
                continue;
            }

            BaseItem event = mEventList.get(i_eventIndex);
            eventOffset++;

            if (event.drawAsAllDay()) {
                // In a later column, a multi-day duplicate whose bar already covers this column is
                // skipped without using a line; in the first column of a week the slots were just
                // reset, so it is drawn again as a new bar. A timed duplicate whose original start
                // is exactly the day before skips this check.
                if (weekRow != 0 && event.isMultiDayDuplicate()) {
                    if (event.isAllDay() || event.isExchangeAllDay() || event.getMultiDayOriginalStartDay() != event.getStartDay() - 1) {
                        if (eventAlreadyDrawn(d, event.getId(), mEventsPerCell, mAllDaySlots)) {
                            continue;
                        }
                    }
                }

                // Cells the bar spans: all-day items count end minus start plus one, so days 10 to
                // 12 span 3; timed items count end minus start, so the same days span 2.
                int daysTotal = getDaysForEvent(event);

                float offsetTitlePaddingTopBottom = mDrawRoundCorners ? (2 * mTitlePadding) : 0;
                float offsetTitlePaddingLeftRight = mDrawRoundCorners ? (mTitlePadding * DRAW_ROUND_CORNERS_END_SPACING_FACTOR) : mTitlePadding;

                // Timed items get no padding at the far end of the bar.
                if (!event.isAllDay() && !event.isExchangeAllDay()) {
                    offsetTitlePaddingLeftRight = 0;
                }

                // Reserves this line in the following columns of the week before hidden days are
                // subtracted, because slots are indexed by calendar column.
                if (daysTotal > 1) {
                    fillAllDaySlots(mAllDaySlots, d, daysTotal, numberOfLinesForAllEvents, event);
                }

                // Hidden weekend days inside the span have no column, so the bar is shortened by
                // them.
                if (!mShowSaturday || !mShowSunday) {
                    daysTotal -= getNumberOfHiddenDaysBetween(d, daysTotal, mWeekStartDay, mShowSaturday, mShowSunday);
                }

                // A bar stops at the end of the week; for example drawn column 5 of 7 with a 4-day
                // span draws 2 cells.
                if (daysTotal > mDaysPerRow - weekRow) {
                    daysTotal = mDaysPerRow - weekRow;
                }

                // Past or cancelled items are drawn with the fade alpha.
                if (fadeEvent(event)) {
                    int eventColor = ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha);
                    mPaintBars.setColor(eventColor);
                } else {
                    mPaintBars.setColor(event.getColor());
                }

                // Lines after the first start one pixel lower, leaving a gap between stacked bars.
                float lineOffset = numberOfLinesForAllEvents > 0 ? 1 : 0;

                if (mRightToLeftLayout) {
                    canvas.drawRoundRect(((pos - daysTotal + 1) * mWidthPerDay) + offsetTitlePaddingLeftRight, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * numberOfLinesForAllEvents + lineOffset + offsetTitlePaddingTopBottom, ((pos + 1) * mWidthPerDay) - mTitlePadding, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * (numberOfLinesForAllEvents + 1) - offsetTitlePaddingTopBottom, mRoundCorners, mRoundCorners, mPaintBars);
                } else {
                    canvas.drawRoundRect((weekRow * mWidthPerDay) + mTitlePadding, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * numberOfLinesForAllEvents + lineOffset + offsetTitlePaddingTopBottom, (weekRow + daysTotal) * mWidthPerDay - offsetTitlePaddingLeftRight, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * (numberOfLinesForAllEvents + 1) - offsetTitlePaddingTopBottom, mRoundCorners, mRoundCorners, mPaintBars);
                }

                float textStartX = mRightToLeftLayout ? ((pos - daysTotal + 1) * mWidthPerDay) + mPaddingTextLeftRight : (weekRow * mWidthPerDay) + mPaddingTextLeftRight;
                float textStartY = yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * numberOfLinesForAllEvents - mPaddingTextTop;

                float clipRectExtraSpace = mDrawRoundCorners ? (mTitlePadding * DRAW_ROUND_CORNERS_END_SPACING_FACTOR) : 0;
                // The text clip spans the whole bar minus padding.
                int clipRectWidth = (int) (mWidthPerDay * daysTotal - 2 * mPaddingTextLeftRight - clipRectExtraSpace);

                // Text on a faded bar is black in dark themes; in light themes it is white or a
                // muted text color by the same rule as setTextPaintTextColor.
                if (fadeEvent(event)) {
                    if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                        mPaintColoredText.setColor(Color.BLACK);
                    } else if (!mEventTextColorAlwaysBlack && (!mAdjustEventTextColor || event.getTextColorOnColoredBgIsWhite())) {
                        mPaintColoredText.setColor(Color.WHITE);
                    } else {
                        mPaintColoredText.setColor(mFadePastEventsTextColorLightTheme);
                    }
                } else {
                    setTextPaintTextColor(event, mPaintColoredText);
                }

                // Cancelled events are struck through unless the view is in plain move mode with a
                // day chosen and this event is one of those being moved; otherwise the flag is
                // cleared, because the paint is shared between items.
                if (event instanceof Event && ((Event) event).getEventCancelled() && ((mMoveEvents == null || mCopyMoveEvents || mMultiCopyMoveEvents) || (mJulianActiveDay == -1 && mJulianSelectedDays.size() == 0) || !eventIsMoveEvent(event.getId()))) {
                    mPaintColoredText.setFlags(mPaintColoredText.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    mPaintColoredText.setFlags(mPaintColoredText.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                String allDayEventText = event.getEventTitleOrNoTitle(mContext);
                // Layouts are cached by list index; a null result means nothing is drawn for this
                // item, but its line is still used.
                StaticLayout ml = getItemLayout(allDayEventText, i_eventIndex, mPaintColoredText, clipRectWidth);

                if (ml != null) {
                    canvas.save();
                    // A StaticLayout draws from the origin, so the canvas is moved to the line's
                    // text position and clipped to the bar width; restore undoes both.
                    canvas.translate(textStartX, textStartY - (mTextSpacingTopBottom / 2) - mPaddingTextTop + (mAdditionalSpaceForEvent / 2));

                    mRect.left = 0;
                    mRect.top = 0;
                    mRect.right = clipRectWidth;
                    mRect.bottom = (int) (mTextFontSpacing + mAdditionalSpaceForEvent + mTextSpacingTopBottom + mPaddingTextTop);
                    canvas.clipRect(mRect);

                    ml.draw(canvas);
                    canvas.restore();
                }

                numberOfLinesForAllEvents++;
            } else if (!(bMonthEventsOverMidnight && event.isMultiDayDuplicate() && event.getStartDay() - 1 == event.getMultiDayOriginalStartDay() && event.getEndMinute() < event.getMultiDayOriginalStartMinute())) {
                // the continuation of an event ending before its start minute on the next day is not shown

                if (Settings.Month.getMonthViewColorizeTitleBackground(mContext) == 1) {
                    if (fadeEvent(event)) {
                        mPaintColoredText.setColor(ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)) ? Color.BLACK : Color.WHITE);
                    } else {
                        setTextPaintTextColor(event, mPaintColoredText);
                    }
                } else if (fadeEvent(event)) {
                    mPaintColoredText.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                } else {
                    mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                }

                if (event instanceof Event && ((Event) event).getEventCancelled() && ((mMoveEvents == null || mCopyMoveEvents || mMultiCopyMoveEvents) || (mJulianActiveDay == -1 && mJulianSelectedDays.size() == 0) || !eventIsMoveEvent(event.getId()))) {
                    mPaintColoredText.setFlags(mPaintColoredText.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    mPaintColoredText.setFlags(mPaintColoredText.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                String timeText = "";
                // A start time is shown only on the event's own first day, not on its continuation
                // entries.
                if (mShowTimes && !event.isMultiDayDuplicate()) {
                    int startMinute = event.getStartMinute();
                    // Minutes are printed only when the start is not on the hour: start minute 570
                    // (9:30) uses the hours-and-minutes format, 540 the hours-only one.
                    String timeAsText = SharedDateTimeUtil.getTimeAsText(startMinute, mCalendarDraw, startMinute % 60 != 0 ? mDateFormatHoursMinutes : mDateFormatOnlyHours, !mTimeFormat24Hours);
                    if (!mTimeFormat24Hours && (timeAsText.endsWith(mAmString) || timeAsText.endsWith(mPmString))) {
                        // drop the last letter of the am/pm marker
                        timeAsText = timeAsText.substring(0, timeAsText.length() - 1);
                    }
                    // A space separates the time from the title.
                    timeText = timeAsText + " ";
                }

                // Single-cell titles are cut to mWidthForEvents.
                StaticLayout ml = getItemLayout(timeText + event.getEventTitleOrNoTitle(mContext), i_eventIndex, mPaintColoredText, (int) mWidthForEvents);

                if (ml != null) {
                    // With colored title backgrounds a one-cell bar in the event color, faded when
                    // needed, goes behind the title.
                    if (Settings.Month.getMonthViewColorizeTitleBackground(mContext) == 1) {
                        if (fadeEvent(event)) {
                            int eventColor = ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha);
                            mPaintBars.setColor(eventColor);
                        } else {
                            mPaintBars.setColor(event.getColor());
                        }

                        float lineOffset = numberOfLinesForAllEvents > 0 ? 1 : 0;
                        float offsetTitlePaddingTopBottom = mDrawRoundCorners ? (mTitlePadding * 2) : 0;
                        float offsetTitlePaddingLeftRight = mDrawRoundCorners ? (mTitlePadding * DRAW_ROUND_CORNERS_END_SPACING_FACTOR) : mTitlePadding;

                        if (mRightToLeftLayout) {
                            canvas.drawRoundRect((pos * mWidthPerDay) + offsetTitlePaddingLeftRight, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * numberOfLinesForAllEvents + lineOffset + offsetTitlePaddingTopBottom, ((pos + 1) * mWidthPerDay) - mTitlePadding, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * (numberOfLinesForAllEvents + 1) - offsetTitlePaddingTopBottom, mRoundCorners, mRoundCorners, mPaintBars);
                        } else {
                            canvas.drawRoundRect((weekRow * mWidthPerDay) + mTitlePadding, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * numberOfLinesForAllEvents + lineOffset + offsetTitlePaddingTopBottom, ((weekRow + 1) * mWidthPerDay) - offsetTitlePaddingLeftRight, yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * (numberOfLinesForAllEvents + 1) - offsetTitlePaddingTopBottom, mRoundCorners, mRoundCorners, mPaintBars);
                        }
                    }

                    // The title starts at the drawn column's left edge plus padding in both layout
                    // directions.
                    float textStartX = (pos * mWidthPerDay) + mPaddingTextLeftRight;
                    float textStartY = yWithCorrectedForTranslate + (mTextFontSpacing + mAdditionalSpaceForEvent) * numberOfLinesForAllEvents - mPaddingTextTop;

                    canvas.save();
                    canvas.translate(textStartX, textStartY - (mTextSpacingTopBottom / 2) - mPaddingTextTop + (mAdditionalSpaceForEvent / 2));

                    mRect.left = 0;
                    mRect.top = 0;
                    mRect.right = (int) mWidthForEvents;
                    // The clip height here adds mFontSpaceReduction instead of the top padding.
                    mRect.bottom = (int) (mTextFontSpacing + mAdditionalSpaceForEvent + mTextSpacingTopBottom + mFontSpaceReduction);
                    canvas.clipRect(mRect);

                    ml.draw(canvas);
                    canvas.restore();
                }

                numberOfLinesForAllEvents++;
            }
        }

        // Shows '+N' when not all events fit, at the cell's end edge: next to the day number when
        // numbers sit on top, otherwise one line below the last event line.
        if (lines < myNumberOfEvents) {
            float xPos;
            float yPos;

            xPos = mRightToLeftLayout ? (pos * mWidthPerDay) + mPaddingDayNumber : ((pos + 1) * mWidthPerDay) - mPaddingDayNumber;
            yPos = mShowDayNumberOnTop ? (mPaddingDayNumber + mAdditionalEventsHeight) : (mTextFontSpacing * (lines + 1) - (mTextSpacingTopBottom) + mPaddingTextTop);

            yPos += yWithCorrectedForTranslateAdditionalEvents;

            int eventColor = 0;
            if (mEventList != null) {
                // Color: the first hidden event's text color, with the fade alpha when it fades;
                // if any later hidden event has a different color, the default '+N' color is used
                // instead, or that event's faded color when it fades.
                int firstHiddenEvent = firstEvent + lines;
                int defaultColor;
                if (fadeEvent(mEventList.get(firstHiddenEvent))) {
                    eventColor = ColorUtils.setAlphaComponent(mEventList.get(firstHiddenEvent).getTextColorOnBlankBg(), mFadePastEventsAlpha);
                    defaultColor = 0;
                } else {
                    defaultColor = mEventList.get(firstHiddenEvent).getTextColorOnBlankBg();
                    eventColor = defaultColor;
                }

                for (int i = firstHiddenEvent + 1; i < firstEvent + myNumberOfEvents; i++) {
                    if (mEventList.get(i).getTextColorOnBlankBg() != defaultColor) {
                        eventColor = fadeEvent(mEventList.get(i)) ? ColorUtils.setAlphaComponent(mEventList.get(i).getTextColorOnBlankBg(), mFadePastEventsAlpha) : mColorAdditionalEventsDefault;
                        break;
                    }
                }
            }

            // Right-to-left layouts print the count in language-specific digits.
            String text = "+" + (mRightToLeftLayout ? Util.getLanguageSpecificDigit(myNumberOfEvents - lines, mUseEasternArabicDigits) : String.valueOf(myNumberOfEvents - lines));

            mPaintAdditionalEvents.setColor(eventColor);

            mPaintAdditionalEvents.getTextBounds(text, 0, text.length(), mBounds);
            if (mRightToLeftLayout) {
                canvas.drawText(text, xPos, yPos, mPaintAdditionalEvents);
            } else {
                // Left-to-right text has to end at the cell's right padding, so its measured width
                // is subtracted; round corners pull it in a little more.
                float xMoreEventsWithBgPosition = xPos - mBounds.width();
                if (mDrawRoundCorners) {
                    xMoreEventsWithBgPosition -= (mTitlePadding * 2.5f);
                }
                canvas.drawText(text, xMoreEventsWithBgPosition, yPos, mPaintAdditionalEvents);
            }
        }
    }

    // these layouts are cached
    private StaticLayout getItemLayout(String text, int id, TextPaint textPaint, int width) {
        // Builds or returns the cached layout for event index id; returns null for an index
        // outside the cache or for null text. While move events are set the layout is rebuilt on
        // every call. The text is cut, not ellipsized, to the characters that fit in width as
        // measured by mPaintText; a layout that cannot be built is stored as null.
        if ((id < 0) || id >= mLayouts.length || (text == null)) {
            return null;
        }

        if (mLayouts[id] == null || mMoveEvents != null) {
            try {
                int length = Math.min(text.length(), mPaintText.breakText(text, true, width, null));
                String ellipsizedText = text.substring(0, length);
                if (mRightToLeftLayout) {
                    // A right-to-left mark makes the layout treat the title as right-to-left text.
                    ellipsizedText = "\u200F" + ellipsizedText;
                }

                // Line spacing multiplier 1 with 3 px less extra spacing, font padding included,
                // and no ellipsis.
                mLayouts[id] = new StaticLayout(ellipsizedText, 0, ellipsizedText.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, -3, true, null, width);
            } catch (IllegalArgumentException e) {
                mLayouts[id] = null;
            }
        }

        return mLayouts[id];
    }

    private void setTextPaintTextColor(BaseItem event, TextPaint textPaint) {
        // White text unless the setting forces black, or lets the event choose and the event asks
        // for dark text.
        if (!mEventTextColorAlwaysBlack && (!mAdjustEventTextColor || event.getTextColorOnColoredBgIsWhite())) {
            textPaint.setColor(Color.WHITE);
        } else {
            textPaint.setColor(Color.BLACK);
        }
    }

    private boolean fadeEvent(BaseItem event) {
        // An item fades when it is past and fading is on, or when it is cancelled, but not when it
        // is one of the events being moved in plain move mode while a day is active or selected.
        return ((mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) || (event instanceof Event && ((Event) event).getEventCancelled())) && (mMoveEvents == null || mJulianActiveDay == -1 && mJulianSelectedDays.size() == 0 || mCopyMoveEvents || mMultiCopyMoveEvents || !eventIsMoveEvent(event.getId()));
    }

    private final Calendar mCalendarWeek;

    /**
     * Number of cells a bar spans, as traced in drawEventsForDayAsText; a timed item ending on its
     * start day gives 0.
     */
    public static int getDaysForEvent(BaseItem event) {
        int daysTotal;
        if (!event.isAllDay()) {
            daysTotal = event.getEndDay() - event.getStartDay();
        } else {
            daysTotal = event.getEndDay() - event.getStartDay() + 1;
        }

        return daysTotal;
    }

    /**
     * True when one of the first eventsPerCell line slots of the given calendar column already
     * holds eventId.
     */
    public static boolean eventAlreadyDrawn(int weekRow, String eventId, int eventsPerCell, String[][] allDaySlots) {
        for (int i = 0; i < eventsPerCell; i++) {
            if (TextUtils.equals(allDaySlots[weekRow][i], eventId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts the hidden Saturday and Sunday inside a span of daysTotal days that begins at 0-based
     * calendar column dayOfWeekFirstShownDay of a week starting on weekStartDay. Example: week
     * start Monday (2), so column 4 is Friday (6); a 3-day span covers Friday to Sunday, so with
     * both weekend days hidden it returns 2.
     */
    public static int getNumberOfHiddenDaysBetween(int dayOfWeekFirstShownDay, int daysTotal, int weekStartDay, boolean showSaturday, boolean showSunday) {
        int checkedDaysCount = 0;
        int dayOfWeek = dayOfWeekFirstShownDay + weekStartDay;
        if (dayOfWeek > 7) {
            dayOfWeek -= 7;
        }

        boolean weekDayIsBetween7and1 = false;

        if (!showSaturday) {
            weekDayIsBetween7and1 = weekDayIsBetween(7, dayOfWeek, daysTotal);
            if (weekDayIsBetween7and1) {
                checkedDaysCount++;
            }
        }

        if (!showSunday) {
            if (weekDayIsBetween(1, dayOfWeek, daysTotal)) {
                checkedDaysCount++;
            }
        }

        return checkedDaysCount;
    }

    /**
     * Marks line numberOfLinesForAllEvents as taken by the event in every calendar column after
     * weekRow that the span reaches within the week. Example: column 4 with a 5-day span marks
     * columns 5 and 6.
     */
    public static void fillAllDaySlots(String allDaySlots[][], int weekRow, int daysTotal, int numberOfLinesForAllEvents, BaseItem event) {
        int daysLeft;
        if ((weekRow + daysTotal) > 7) {
            daysLeft = 7;
        } else {
            daysLeft = weekRow + daysTotal;
        }
        for (int all = weekRow + 1; all < daysLeft; all++) {
            allDaySlots[all][numberOfLinesForAllEvents] = event.getId();
        }
    }

    /**
     * Matches by id against mMoveEvents, which must be set; items without an id never match.
     */
    private boolean eventIsMoveEvent(String eventId) {
        for (BaseItem e : mMoveEvents) {
            if (e.getId() != null && e.getId().equals(eventId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the events to draw; a null list counts as empty. The layout cache is dropped
     * because indices change, and a pending creation mark is cleared once its day has events.
     * During an animated scroll the redraw is left to the scroll's own frames.
     */
    public void setEvents(List<BaseItem> eventList) {
        mEventList = eventList;
        mEventListSize = mEventList != null ? mEventList.size() : 0;

        if (mJulianEventCreationDay != -1) {
            if (eventsExistingForJulianDay(mJulianEventCreationDay)) {
                mJulianEventCreationDay = -1;
            }
        }

        // One slot more than the list size.
        mLayouts = new StaticLayout[mEventListSize + 1];
        if (!mFlingActive) {
            invalidate();
        }
    }

    /**
     * Moves the grid to the month of time, or to the week containing today when that month is
     * today's and the view starts with the current week. Nearby targets are reached by a fast
     * animated scroll, farther ones by a direct jump.
     */
    public void scrollToDate(long time) {
        boolean snapToStartOfWeek;

        Calendar now = Calendar.getInstance();

        int current = now.get(Calendar.DATE);
        int currentMonth = now.get(Calendar.MONTH);
        int currentYear = now.get(Calendar.YEAR);

        now.setTimeInMillis(time);

        if (now.get(Calendar.MONTH) == currentMonth && now.get(Calendar.YEAR) == currentYear && mStartWithCurrentWeek) {
            // Uses today's date, so the week that contains today is shown.
            now.set(Calendar.DATE, current);
            snapToStartOfWeek = true;
        } else {
            now.set(Calendar.DATE, 1);
            snapToStartOfWeek = false;
        }

        Calendar now2 = Calendar.getInstance();
        now2.setTimeInMillis(mStartDay);

        // Within this fixed number of milliseconds of the current start the grid scrolls; the
        // starting step is 0.11 of the view height per frame (5 heights times 0.022), signed
        // toward the target.
        if (Math.abs(now.getTimeInMillis() - now2.getTimeInMillis()) < 15552000000.0) {
            mFastScroll = true;
            if (now2.before(now)) {
                scrollToMonth(now, -mHeight * 5, snapToStartOfWeek);
            } else {
                scrollToMonth(now, mHeight * 5, snapToStartOfWeek);
            }
        } else {
            // A jump sets the start day and removes the scroll offset, then updates month state
            // and loading.
            mStartDay = snapToStartOfWeek ? getFirstDayOfCurrentWeek(now) : getStartDayForMonth(now, mWeekStartDay, mWeeksToDraw);
            mTranslateY = 0;
            checkForCurrentMonth(mStartDay, false, mStartWithCurrentWeek);
            checkEventLoading(SharedDateTimeUtil.getJulianDay(now), false);
        }
    }

    /**
     * Fires onMonthChanged for the current start day even when the month has not changed.
     */
    public void callMonthChanged() {
        checkForCurrentMonth(mStartDay, true, false);
    }

    /**
     * Works out which month the grid at startDay belongs to: the month of the first cell, or the
     * next month when fewer than half the shown days remain in it. With the current-week setting,
     * while today is visible, today's month wins. The listener gets the month on a change or when
     * forced, and the first-week callback when justWeekChanged is set.
     */
    protected void checkForCurrentMonth(long startDay, boolean alwaysFireListener, boolean justWeekChanged) {
        Calendar calendarToday = Calendar.getInstance();
        int toMonth = calendarToday.get(Calendar.MONTH);
        int toYear = calendarToday.get(Calendar.YEAR);

        Calendar whichMonthCalendar = Calendar.getInstance();
        whichMonthCalendar.setTimeInMillis(startDay);
        int startDayJulian = SharedDateTimeUtil.getJulianDay(whichMonthCalendar);
        boolean todayIsInWeeksDrawn = mJulianToday >= startDayJulian && mJulianToday < startDayJulian + (mWeeksToDraw * 7);

        // Example: a start of 29 January with 6 weeks leaves 3 January days, fewer than 21, so
        // February counts as current.
        if (whichMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) - whichMonthCalendar.get(Calendar.DAY_OF_MONTH) + 1 < (mWeeksToDraw * 7) / 2) {
            // most of the visible days belong to the next month
            whichMonthCalendar.add(Calendar.MONTH, 1);
        }

        int newMonth = (todayIsInWeeksDrawn && mStartWithCurrentWeek) ? toMonth : whichMonthCalendar.get(Calendar.MONTH);
        int newYear = (todayIsInWeeksDrawn && mStartWithCurrentWeek) ? toYear : whichMonthCalendar.get(Calendar.YEAR);

        if (alwaysFireListener || mCurrentMonth != newMonth || mCurrentYear != newYear) {
            // Recorded for the short-interval checks in onFling and goToNextPreviousMonth.
            mLastMonthChange = System.currentTimeMillis();
            mCurrentMonth = newMonth;
            mCurrentYear = newYear;
            whichMonthCalendar.set(Calendar.DATE, 1);

            if (mMonthViewChangedListener != null) {
                // For today's month the listener gets today at midnight, otherwise the 1st of the
                // month.
                if (mCurrentMonth == toMonth && mCurrentYear == toYear) {
                    mMonthViewChangedListener.onMonthChanged(SharedDateTimeUtil.setToMidnight(Calendar.getInstance()));
                } else {
                    mMonthViewChangedListener.onMonthChanged(whichMonthCalendar);
                }
            }

            // Start day the current month would have, used by scrollVertically to pick mNextMonth.
            mCurrentMonthStartDay = getStartDayForMonth(whichMonthCalendar, mWeekStartDay, mWeeksToDraw);
        }

        if (justWeekChanged && mMonthViewChangedListener != null) {
            mMonthViewChangedListener.onFirstWeekChanged(startDayJulian, todayIsInWeeksDrawn);
        }
    }

    private void checkEventLoading(int startDay, boolean loadWeekMore) {
        // Requests events when forced or once the start has moved 28 days or more from the last
        // request. Example: start day 1000 asks for days 951 to 1098 and reports 1000 to 1049 as
        // the loaded range. The load listener has to be set.
        if (loadWeekMore || Math.abs(startDay - mLoadedStartDay) >= 28) {
            mLoadedStartDay = startDay;
            mLoadRequestListener.onLoadRequest(startDay - 49, startDay + 49 + 49, startDay, startDay + 49);
        }
    }

    /**
     * Scrolls with animation so the grid starts at the month or week of cal; cal is changed. The
     * day difference is counted with day-of-year values and handles a step into the following or
     * the previous year.
     */
    private void scrollToMonth(Calendar cal, float initialVelocityY, boolean snapToStartOfWeek) {
        if (!snapToStartOfWeek) {
            cal.setTimeInMillis(getStartDayForMonth(cal, mWeekStartDay, mWeeksToDraw));
        } else {
            cal.setTimeInMillis(getFirstDayOfCurrentWeek(cal));
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(mStartDay);

        int scrollDays;

        // Example across a year end: from day 362 of a 365-day year to day 25 of the next gives
        // 365 - 362 + 25 = 28 days.
        if (cal.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)) {
            scrollDays = cal.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
        } else if (cal1.before(cal)) {
            scrollDays = cal1.getActualMaximum(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
            scrollDays += cal.get(Calendar.DAY_OF_YEAR);
        } else {
            scrollDays = -(cal.getActualMaximum(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR) + cal1.get(Calendar.DAY_OF_YEAR));
        }

        // Whole weeks become row heights, minus the current offset, since the scroll starts from
        // that offset and must end on offset 0; 28 days are 4 rows.
        float dEndTranslateY = ((scrollDays / 7f) * mHeightPerDay) - mTranslateY;

        mRunScrollerVertical.init(dEndTranslateY, initialVelocityY, false, false);
        // A scroll still running is stopped, so only one chain of frames moves the grid.
        removeCallbacks(mRunScrollerVertical);
        post(mRunScrollerVertical);
    }

    /**
     * Finishes a drag or fling on a row boundary. After a scroll toward later weeks an offset
     * beyond a quarter row goes on to the next row; after a scroll back it must be beyond three
     * quarters. Example with 200 px rows: an offset of 60 px moves 140 px on after a forward
     * scroll and 60 px back after a backward one.
     */
    private void snapToWeek() {
        float fourthweek;
        if (mLastVerticalScrollToTop) {
            fourthweek = mHeightPerDay / 4;
        } else {
            fourthweek = 3 * (mHeightPerDay / 4);
        }
        if (mTranslateY > fourthweek) {
            // The start speed is five times the remaining distance, so the first step is 0.11 of
            // it; animUpDown lets the step slow down to 1 dp per frame.
            mRunScrollerVertical.init(mHeightPerDay - mTranslateY, -(mHeightPerDay - mTranslateY) * 5, false, true);
        } else {
            mRunScrollerVertical.init(-mTranslateY, mTranslateY * 5, false, true);
        }
        post(mRunScrollerVertical);
    }

    /**
     * Wraps a month index one step past either end: -1 becomes 11 and 12 becomes 0.
     */
    private void setNextMonth(int monthToScroll) {
        mNextMonth = monthToScroll;
        if (monthToScroll < 0) {
            mNextMonth = 11;
        } else if (monthToScroll > 11) {
            mNextMonth = 0;
        }
    }

    /**
     * Adds dy to the offset and turns every whole row of offset into a week change of mStartDay,
     * leaving the offset in [0, row height). With snapping, offsets within 1 px of 0 or of a full
     * row are rounded so an animation ends exactly on a boundary. Example with 200 px rows: offset
     * 150 plus 80 gives 230, so the start moves 7 days on and the offset becomes 30.
     */
    private void scrollVertically(float dy, boolean flingVerticallySnapToWeek) {
        mLastVerticalScrollToTop = dy > 0;

        mTranslateY = mTranslateY + dy;

        if (flingVerticallySnapToWeek) {
            if (Math.abs(mTranslateY) < 1) {
                mTranslateY = 0;
            } else if (Math.abs(mTranslateY - mHeightPerDay) < 1) {
                mTranslateY = mHeightPerDay;
            }
        }

        mCalendarScroller.setTimeInMillis(mStartDay);

        while (mTranslateY >= mHeightPerDay) {
            mTranslateY -= mHeightPerDay;
            mCalendarScroller.add(Calendar.DAY_OF_YEAR, 7);
        }
        while (mTranslateY < 0) {
            mTranslateY += mHeightPerDay;
            mCalendarScroller.add(Calendar.DAY_OF_YEAR, -7);
        }

        // The first-week callback fires only when whole weeks changed and the grid follows the
        // current week.
        boolean changedWeek = mCalendarScroller.getTimeInMillis() != mStartDay;
        mStartDay = mCalendarScroller.getTimeInMillis();
        checkForCurrentMonth(mStartDay, false, changedWeek && mStartWithCurrentWeek);

        // mNextMonth is the month on the side scrolled toward when the start no longer matches the
        // current month's start, the following month coming into view when it matches but the grid
        // is partly scrolled, and otherwise the current month itself.
        if (mStartDay != mCurrentMonthStartDay) {
            if (mCurrentMonthStartDay < mStartDay) {
                setNextMonth(mCurrentMonth + 1);
            } else {
                setNextMonth(mCurrentMonth - 1);
            }
        } else if (mTranslateY > 0) {
            setNextMonth(mCurrentMonth + 1);
        } else {
            setNextMonth(mCurrentMonth);
        }

        invalidate();
    }

    /**
     * Returning true lets the detector go on to scroll, fling and tap callbacks. A press on a
     * picker handle starts a handle drag; otherwise the pressed cell becomes both ends of a
     * possible drag selection.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (mDoNotAcceptMoreTaps) {
            return true;
        }

        if (mDatePickerActive && mDatePickerShowHandles) {
            if (mDatePickerRectHandleLeft != null && touchedRect(mDatePickerRectHandleLeft, e)) {
                mDatePickerDragMode = 1;

                return true;
            }

            if (mDatePickerRectHandleRight != null && touchedRect(mDatePickerRectHandleRight, e)) {
                mDatePickerDragMode = 2;

                return true;
            }
        }

        mMultiDaySelectionStartCell = getCellNumber(e.getX(), e.getY());
        mMultiDaySelectionEndCell = mMultiDaySelectionStartCell;

        return true;
    }

    /**
     * Vertical flings move a month forward (finger moving up) or back, as an animated scroll to
     * that month's start; a mostly horizontal fling only tells the multi-days listener its
     * direction, with thresholds half the vertical ones. Flings are ignored when vertical
     * scrolling is disabled or while a targeted scroll runs during a drag selection.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mFlingActive && mMultiDaySelectionActive || mDisableVerticalScrolling) {
            return false;
        }

        int flingDirection = 0;

        if (e1.getY() - e2.getY() > mFlingMinDistanceY && Math.abs(velocityY) > mFlingMinVelocityY) {
            flingDirection = 1;
        } else if (e2.getY() - e1.getY() > mFlingMinDistanceY && Math.abs(velocityY) > mFlingMinVelocityY) {
            flingDirection = -1;
        } else if (Math.abs(e1.getX() - e2.getX()) > mFlingMinDistanceY / 2 && Math.abs(velocityX) > mFlingMinVelocityY / 2) {
            int multiDayForwardVariant = e1.getX() > e2.getX() ? 1 : 0;
            int multiDayBackwardVariant = Math.abs(1 - multiDayForwardVariant);

            if (mOnMultiDaysSelectedListener != null) {
                mOnMultiDaysSelectedListener.onMultiDaysSelected(0, 0, multiDayForwardVariant, multiDayBackwardVariant);
            }
        }

        // always scroll full weeks
        if (flingDirection != 0) {
            // Month arithmetic starts from the 1st, so setting the month and adding one cannot
            // roll over past the end of a short month.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, mCurrentMonth);
            cal.set(Calendar.YEAR, mCurrentYear);
            // avoid scrolling with multiple actions
            if (System.currentTimeMillis() - mLastMonthChange > 500) {
                // Within 500 ms of a month change the fling scrolls to the start of the current
                // month instead.
                cal.add(Calendar.MONTH, flingDirection);
            }
            // Passing velocityY gives the scroll a starting speed matching the fling.
            scrollToMonth(cal, velocityY, false);
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mOnCreateNewEventListener != null) {
            performHapticFeedback(0);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartDay);

            int cellNumber = getCellNumber(e.getX(), e.getY());
            int julianDayTouched = SharedDateTimeUtil.getJulianDay(cal) + cellNumber;

            mJulianActiveDay = julianDayTouched;
            cal.add(Calendar.DAY_OF_YEAR, cellNumber);

            mOnCreateNewEventListener.onCreateNewEvent(cal.getTimeInMillis());
            invalidate();

            Runnable runnable = () -> mJulianActiveDay = -1;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, 150);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mFlingActive) {
            return false;
        }

        float distX = Math.abs(e1.getX() - e2.getX());
        float distY = Math.abs(e1.getY() - e2.getY());

        if (mDatePickerDragMode != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartDay);

            if (mDatePickerDragMode == 1) {
                int newStartDay = SharedDateTimeUtil.getJulianDay(cal) + getDraggedCellNumber(e2.getX(), e2.getY(), false);
                if (newStartDay <= mDatePickerEndDay && newStartDay != mDatePickerStartDay) {
                    mDatePickerStartDay = newStartDay;
                    invalidate();
                }
            } else if (mDatePickerDragMode == 2) {
                int newEndDay = SharedDateTimeUtil.getJulianDay(cal) + getDraggedCellNumber(e2.getX(), e2.getY(), true);
                if (newEndDay >= mDatePickerStartDay && newEndDay != mDatePickerEndDay) {
                    mDatePickerEndDay = newEndDay;
                    invalidate();
                }
            }

            return false;
        }

        if ((distX > distY || mMultiDaySelectionActive) && (mOnMultiDaysSelectedListener != null || mOnMultiSingleDaysSelectedListener != null) || mMultiDaySelectionActive) {
            return false;
        }

        if (mDisableVerticalScrolling) {
            return false;
        }

        resetActiveDay();
        scrollVertically(distanceY, false);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (mDetector.onTouchEvent(e)) {
            return true;
        }

        if (!mFlingActive) {
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                checkEventLoading(SharedDateTimeUtil.getJulianDay(mCalendarScroller), false);
                mDatePickerDragMode = 0;
                if (mTranslateY != 0f) {
                    snapToWeek();
                }

                if (mOnMultiSingleDaysSelectedListener != null && Math.abs(mMultiDaySelectionEndCell - mMultiDaySelectionStartCell) > 0) {
                    setMultiSelectedSingleDays();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if ((mMoveEvents != null && mEventList == null) || mDoNotAcceptMoreTaps) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartDay);

        int touchedCell = getCellNumber(e.getX(), e.getY());
        // A cell index is a day offset, so adding it to the first cell's Julian day gives the
        // touched day.
        int touchedDay = SharedDateTimeUtil.getJulianDay(cal) + touchedCell;

        cal.add(Calendar.DAY_OF_YEAR, touchedCell);

        if (mMultiCopyMoveEvents) {
            // toggle the selection of the touched day
            if (mJulianSelectedDays.contains(touchedDay)) {
                // The cast makes remove delete the value instead of the element at that index.
                mJulianSelectedDays.remove((Integer) touchedDay);
            } else {
                mJulianSelectedDays.add(touchedDay);
            }
            if (mOnMultiSingleDaysSelectedListener != null) {
                mOnMultiSingleDaysSelectedListener.onMultiSingleDaysSelected(mJulianSelectedDays);
            }
        } else if (mJulianActiveDay == touchedDay && !mDatePickerActive) { // second tap on the active day
            if (mJulianEventCreationDay == touchedDay && mOnCreateNewEventListener != null) {
                mOnCreateNewEventListener.onCreateNewEvent(cal.getTimeInMillis());
            }
            mJulianActiveDay = -1;
            mJulianEventCreationDay = -1;
            if (mOnSingleDaySelectionChangedListener != null) {
                mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), false, touchedDay, getTouchedRect(touchedCell));
            }
        } else {
            mJulianActiveDay = touchedDay;

            if (mOnSingleDaySelectionChangedListener != null) {
                mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), true, touchedDay, getTouchedRect(touchedCell));
            }

            if (mDatePickerActive) {
                // Example with range 100 to 105 while the end date is being picked: a tap on 103
                // sets the end to 103, and a tap on 98 sets both ends to 98. Without the end-date
                // mode both ends collapse to the tapped day.
                if (!mDatePickerEndDatePressed || mJulianActiveDay <= mDatePickerStartDay) {
                    mDatePickerStartDay = mJulianActiveDay;
                }
                mDatePickerEndDay = mJulianActiveDay;
            } else {
                // Empty days get haptic feedback and become the creation candidate unless vertical
                // scrolling is disabled.
                if (!eventsExistingForJulianDay(touchedDay) && !mDisableVerticalScrolling) {
                    performHapticFeedback(0);

                    mJulianEventCreationDay = touchedDay;
                } else {
                    mJulianEventCreationDay = -1;
                }
            }
        }
        invalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    private boolean eventsExistingForJulianDay(int julianDay) {
        // Stops at the first event starting after the day, relying on start-day order.
        if (mEventList != null && mEventListSize != 0) {
            for (int i = 0; i < mEventListSize; i++) {
                int startDay = mEventList.get(i).getStartDay();
                if (startDay == julianDay) {
                    return true;
                }
                if (startDay > julianDay) {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean touchedRect(Rect rect, MotionEvent e) {
        // Edges count as inside.
        return e.getX() >= rect.left && e.getX() <= rect.right && e.getY() >= rect.top && e.getY() <= rect.bottom;
    }

    private Rect getTouchedRect(int touchedCell) {
        // Screen rectangle of a touched cell: the calendar column is mapped to the drawn column
        // and mirrored in right-to-left layouts. The result is the shared mBounds, valid only
        // until mBounds is next written.
        int row = touchedCell / 7;

        touchedCell = (touchedCell > 6) ? touchedCell - (row * 7) : touchedCell;

        // map the day of the week to its visible column
        if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, touchedCell + 1)) {
            touchedCell--;
        }
        if (!mShowSunday && weekDayIsBetween(1, mWeekStartDay, touchedCell + 1)) {
            touchedCell--;
        }

        if (mRightToLeftLayout) {
            touchedCell = mDaysPerRow - 1 - touchedCell;
        }

        int top = (int) ((row) * mHeightPerDay);
        int bottom = (int) (((row) + 1) * mHeightPerDay);
        int left;
        int right;

        // Column 0 starts at 0; the other edges are floored to whole pixels.
        if (touchedCell != 0) {
            left = (int) Math.floor(((touchedCell + 1) * mWidthPerDay) - mWidthPerDay);
            right = (int) Math.floor((touchedCell + 1) * mWidthPerDay);
        } else {
            left = 0;
            right = (int) Math.floor(mWidthPerDay);
        }

        mBounds.set(left, top, right, bottom);

        return mBounds;
    }

    private int getCellNumber(float x, float y) {
        // Maps a touch point to a cell index from the first cell: the row from y plus the scroll
        // offset, the drawn column from x, mirrored in right-to-left layouts, then moved right
        // past hidden weekend days to give the calendar column. Example: week starting on Sunday
        // with Sunday hidden, a touch in the first drawn column gives calendar column 1, Monday.
        int row = (int) Math.floor((y - mTranslateY) / mHeightPerDay);
        int pos = (int) Math.floor(x / mWidthPerDay);

        if (mRightToLeftLayout) {
            pos = mDaysPerRow - 1 - pos;
        }

        // skip hidden weekend days
        if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, pos + 1)) {
            pos++;
        }
        if (!mShowSunday && weekDayIsBetween(1, mWeekStartDay, pos + 1)) {
            pos++;
        }

        return (row * 7) + pos;
    }

    private int getDraggedCellNumber(float x, float y, boolean reverse) {
        // Like getCellNumber, but rounds to the nearest grid line so a handle snaps to cell
        // boundaries. The end handle (reverse) sits on the bottom-right corner of its cell, so one
        // column and one row are taken off, and results below 0 are clamped. Example,
        // left-to-right end drag at 3.4 columns and 2.6 rows: 3 and 3 become 2 and 2, which is
        // cell 16.
        int pos = Math.round(x / mWidthPerDay);
        int row = Math.round((y - mTranslateY) / mHeightPerDay);

        if (mRightToLeftLayout) {
            pos = mDaysPerRow - 1 - pos;
        }

        // In right-to-left layouts the start handle adds a column instead and the end handle drops
        // only a row, since the columns are mirrored.
        if (mRightToLeftLayout) {
            if (!reverse) {
                pos++;
            } else {
                row--;
            }
        } else {
            if (reverse) {
                pos--;
                row--;
            }
        }

        if (pos < 0) {
            pos = 0;
        }
        if (row < 0) {
            row = 0;
        }

        // skip hidden weekend days
        if (!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, pos + 1)) {
            pos++;
        }
        if (!mShowSunday && weekDayIsBetween(1, mWeekStartDay, pos + 1)) {
            pos++;
        }

        return (row * 7) + pos;
    }

    private void setMultiSelectedSingleDays() {
        // Adds every Julian day from the smaller to the larger drag-selection cell, inclusive,
        // skipping days already present, reports the list and ends the drag selection.
        Calendar startTempCalendar = Calendar.getInstance();
        startTempCalendar.setTimeInMillis(mStartDay);
        startTempCalendar.add(Calendar.DAY_OF_YEAR, Math.min(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));

        Calendar endTempCalendar = Calendar.getInstance();
        endTempCalendar.setTimeInMillis(mStartDay);
        endTempCalendar.add(Calendar.DAY_OF_YEAR, Math.max(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));

        long startJulianDay = SharedDateTimeUtil.getJulianDay(startTempCalendar);
        long endJulianDay = SharedDateTimeUtil.getJulianDay(endTempCalendar);

        while (startJulianDay <= endJulianDay) {
            if (!mJulianSelectedDays.contains((int) startJulianDay)) {
                mJulianSelectedDays.add((int) startJulianDay);
            }
            startJulianDay++;
        }

        if (mOnMultiSingleDaysSelectedListener != null) {
            mOnMultiSingleDaysSelectedListener.onMultiSingleDaysSelected(mJulianSelectedDays);
        }
        mMultiDaySelectionActive = false;
    }

    private void resetActiveDay() {
        // Clears the single-day selection and the creation mark and reports the deselected day's
        // time with 0 and null; multi-copy mode keeps its selection. The selection listener must
        // be set whenever a day is selected.
        if (mJulianActiveDay != -1 && !mMultiCopyMoveEvents) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartDay);
            // Moves from the first cell's time to the active day's, keeping mStartDay's time of
            // day.
            cal.add(Calendar.DAY_OF_YEAR, mJulianActiveDay - SharedDateTimeUtil.getJulianDay(cal));
            mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), false, 0, null);
            mJulianActiveDay = -1;
            mJulianEventCreationDay = -1;
        }
    }

    public Bundle getDatePickerSelectionBundle() {
        // Returns the picked range as millisecond times under two fixed keys; both carry
        // mStartDay's time of day, and the end time falls on the last picked day.
        Calendar calendarTemp = Calendar.getInstance();
        calendarTemp.setTimeInMillis(mStartDay);

        int startDayJulian = SharedDateTimeUtil.getJulianDay(calendarTemp);

        calendarTemp.add(Calendar.DAY_OF_YEAR, mDatePickerStartDay - startDayJulian);
        long dateMillisStart = calendarTemp.getTimeInMillis();
        calendarTemp.add(Calendar.DAY_OF_YEAR, mDatePickerEndDay - mDatePickerStartDay);
        long dateMillisEnd = calendarTemp.getTimeInMillis();

        Bundle datePickerBundle = new Bundle();
        datePickerBundle.putLong("month.view.date.picker.selection.time.start", dateMillisStart);
        datePickerBundle.putLong("month.view.date.picker.selection.time.end", dateMillisEnd);

        return datePickerBundle;
    }

    public long getStartTimeCurrentMonth() {
        // First day of the current month at the present time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, mCurrentYear);
        cal.set(Calendar.MONTH, mCurrentMonth);

        return cal.getTimeInMillis();
    }

    public void goToNextPreviousMonth(boolean goUp) {
        // Steps one month forward (goUp true) or back with an animated scroll at twice the fling
        // threshold speed; within 100 ms of a month change it scrolls to the current month's start
        // instead.
        final int fling = goUp ? 1 : -1;

        // always scroll full weeks
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, mCurrentMonth);
        cal.set(Calendar.YEAR, mCurrentYear);

        // avoid scrolling with multiple actions
        if (System.currentTimeMillis() - mLastMonthChange > 100) {
            cal.add(Calendar.MONTH, fling);
        }

        if (mMonthViewChangedListener != null) {
            mMonthViewChangedListener.onMouseOrKeyboardScrollInitiated();
        }

        // The negated sign makes the step positive, toward later weeks, when going forward.
        scrollToMonth(cal, -mFlingMinVelocityY * fling * 2, false);
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        // Mouse-wheel and other pointer scroll events step one month: a negative vertical axis
        // value goes forward, a positive one back. Other generic motion is not consumed.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                boolean goUp = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0;

                goToNextPreviousMonth(goUp);

                return true;
            }
        }
        return false;
    }

    private static boolean weekDayIsBetween(int dayToCheck, int startDay, int daysTotal) {
        // Whether day of week dayToCheck (1-7) lies among daysTotal consecutive days starting at
        // startDay, wrapping past Saturday; endDay is the first day after the span. Example: start
        // Friday (6) and 3 days give endDay 2, so Saturday and Sunday are inside and Monday is
        // not. When endDay equals startDay, as for 7 days, every day counts as inside.
        int endDay = (daysTotal + startDay);
        endDay = endDay > 7 ? endDay - 7 : endDay;

        if (dayToCheck >= startDay && (dayToCheck < endDay || endDay <= startDay)) {
            return true;
        } else return (dayToCheck < endDay && endDay <= startDay);
    }

    public static void addWeekdaysToHeaderLayout(Context context, LayoutInflater layoutInflater, LinearLayout container, boolean isDialog) {
        // Fills the weekday header with one equally weighted label per shown weekday, in order
        // from the configured week start, using short day names in the default locale. Dialog
        // headers take a fixed light or dark color and are inflated through DialogContentFragment
        // when no inflater is given; other headers use the theme attribute.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;

        int weekStartDay = Settings.Time.getWeekStartDay(context);
        boolean showSa = Settings.Month.getMonthShowSaturday(context);
        boolean showSu = Settings.Month.getMonthShowSunday(context);

        Calendar now = Calendar.getInstance();
        // Moves to the week start within the current week; the loop then steps one day at a time
        // through seven days.
        now.set(Calendar.DAY_OF_WEEK, weekStartDay);

        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.getDefault());

        int theme = Settings.Themecolor.getTheme(context);
        int weekdaysTextColor;

        if (isDialog) {
            weekdaysTextColor = ThemeUtil.isDialogDarkThemed(theme) ? ContextCompat.getColor(context, R.color.dark_month_header_weekdays) : ContextCompat.getColor(context, R.color.month_header_weekdays);
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.month_header_weekdays, typedValue, true);
            weekdaysTextColor = ContextCompat.getColor(context, typedValue.resourceId);
        }

        for (int i = 0; i < 7; i++) {
            // Hidden weekend days advance the date but get no label.
            if ((!showSa && now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || (!showSu && now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
                now.add(Calendar.DAY_OF_YEAR, 1);
                continue;
            }

            TextView layoutHeaderText = (layoutInflater != null) ? (TextView) layoutInflater.inflate(R.layout.month_header_weekday, container, false) : (TextView) DialogContentFragment.inflateThemedView(context, R.layout.month_header_weekday);
            layoutHeaderText.setLayoutParams(layoutParams);
            layoutHeaderText.setText(sdf.format(now.getTime()));
            layoutHeaderText.setTextColor(weekdaysTextColor);
            container.addView(layoutHeaderText);

            now.add(Calendar.DAY_OF_YEAR, 1);
        }

        ThemeUtil.updateWeekdayElevation(context, container);
    }

    public void setJulianActiveDay(int julianActiveDay) {
        mJulianActiveDay = julianActiveDay;
    }

    public int getJulianActiveDay() {
        return mJulianActiveDay;
    }

    public int getCurrentMonth() {
        return mCurrentMonth;
    }

    public long getStartDay() {
        return mStartDay;
    }

    public void setColorBGToday(int backgroundColorToday) {
        // drawMonthGrid copies this into the today paint on the next draw.
        mColorBGToday = backgroundColorToday;
        invalidate();
    }

    public void setColorBGWeekDays(int[] backgroundColorWeekDays) {
        // Stores the caller's array itself, indexed 0 = Sunday; the colors apply on the next
        // redraw.
        mColorBGWeekDays = backgroundColorWeekDays;
    }

    public void setShowWeekNumbers(boolean showWeeks) {
        mShowWeekNumbers = showWeeks;
        invalidate();
    }

    public void invalidateLastNextMonthBackgroundColor(int theme) {
        // Recomputes the out-of-month shading from the theme; it shows on the next redraw.
        mColorMonthGridBGPast = ThemeUtil.getLastNextMonthColor(getContext(), theme);
    }

    public void setLastNextMonthBackgroundColor(int backgroundColor) {
        mColorMonthGridBGPast = backgroundColor;
        invalidate();
    }

    public void setPaintLineColor(int color) {
        mPaintLine.setColor(color);
    }

    public void setDayNumberPresentColor(int color) {
        mPaintDayNumberPresent.setColor(color);
    }

    public void setDayNumberPastColor(int color) {
        mPaintDayNumberPast.setColor(color);
    }

    public void setDayNumberTodayColor(int color) {
        // In drawing, this color is applied to today's number only in picker mode; otherwise
        // today's number is black or white.
        mColorDayNumberToday = color;
    }

    public void setWeeksToDraw(int weeksToDraw) {
        // Changing the row count changes the fling thresholds and which month counts as current,
        // so both are refreshed and the month callback is forced.
        mWeeksToDraw = weeksToDraw;
        setFlingValues();
        invalidate();
        callMonthChanged();
    }

    private void setFlingValues() {
        // The minimum fling speed is 8 times the minimum distance and grows below five weeks: with
        // 4 weeks it is multiplied by 3, giving 24 times the distance.
        mFlingMinDistanceY = getResources().getDimension(R.dimen.month_fling_min_distance_y);
        mFlingMinVelocityY = (mFlingMinDistanceY * 8);
        if (mWeeksToDraw < 5) {
            mFlingMinVelocityY *= (7 - mWeeksToDraw);
        }
    }
}
