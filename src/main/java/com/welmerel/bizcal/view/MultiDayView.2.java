package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

/**
 * Multi-day grid view that handles its own touches, gestures, pinch and quick scaling, double
 * taps, generic motion events and popup menu clicks, registering itself as the listener for each.
 */
public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {

    protected Paint mPaintLine = new Paint();
    private final Paint mPaintWeekStartLine = new Paint();
    private final Paint mPaintRect = new Paint();
    protected Paint mPaintAllDayAreaBG = new Paint();
    protected Paint mPaintRectBorder = new Paint();
    protected Paint mPaintBodyBG = new Paint();
    protected Paint mPaintTimeAndDays = new Paint();
    protected Paint mPaintTimeAndDaysBold = new Paint();
    private final Paint mPaintCurrentTimeLine = new Paint();
    private final TextPaint mPaintWhiteText = new TextPaint();
    private final TextPaint mPaintBlackText = new TextPaint();
    private final TextPaint mPaintFadePastEventsLightThemeText = new TextPaint();
    private final Paint mPaintTriangle = new Paint();
    private final Paint mPaintTriangleBorder = new Paint();
    private final Paint mPaintOverlappingBorder = new Paint();
    private final int mMaxFullAllDayLinesExpanded = 10;
    private final Rect mIconBoundsExpandCollapse = new Rect();
    protected boolean mExpandCollapseAreaTouched = false;
    /**
     * Fixed sizes: 7 weekdays, up to 31 days of a month, 24 hours.
     */
    private final String[] mDayOfWeekStrings = new String[7];
    private final String[] mDayOfMonthStrings = new String[31];
    private final String[] mTimeStrings = new String[24];
    protected Context mContext;
    private BaseActivity mActivity;
    private boolean mRightToLeftLayout;
    private boolean mUseEasternArabicDigits;
    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;
    protected int mCoreStartTime;
    protected int mCoreEndTime;
    protected int mDurationCoreTime;
    private float mScaleFactorYMin;
    private float mScaleFactorYMax;
    private int mDayNumber;
    private int mColorBodyBG;
    private int mColorToday;
    private int mColorActiveBG;
    private int mColorActiveIndicator;
    private int mColorDisabledEvents;
    private int mColorDraggedEventShadow;
    private int mColorTriangleDefault;
    // TOP BAR
    protected float mHeightBarTop;
    /**
     * Keeps the height first read from the resource while mHeightBarTop may change later.
     */
    protected float mHeightBarTopDefault;
    // LEFT BAR
    protected float mWidthBarLeft;
    private float mPaddingAllDayEvent;
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mPaddingTriangle;
    private float mEventTextSize;
    protected float mFontSizeTitleFactor;
    private float mRoundCorners;
    private int mDragAndDropMode = 0;
    private int mResizeMode = 0;
    /**
     * -1 means no event is being dragged.
     */
    private int mDraggedEventIndex = -1;
    private boolean mDraggedEventShowHandles = false;
    private boolean mMultiSelectionMode = false;
    private final EventAnimatorHorizontal mEventAnimatorHorizontal = new EventAnimatorHorizontal();
    private final EventAnimatorVertical mEventAnimatorVertical = new EventAnimatorVertical();
    private boolean mDragScrollerHorizontalRunning = false;
    private boolean mDragScrollerVerticalRunning = false;
    private boolean mDragActive = false;
    private float mDragVerticalAccuracy = 0.5f;
    private float mNewEventX;
    private float mNewEventY;
    private boolean mLongPressOnReadOnlyEvent = false;
    protected boolean mCalculateTextSizesCalled = false;
    protected boolean mDrawBGWeekdays = true;
    protected boolean mDrawCurrentTimeLine = true;
    protected boolean mAllDayAreaCanBeCollapsed = true;
    protected boolean mOnlyDrawFrame = false;
    protected boolean mUseForPrinting = false;
    private boolean mViewDisabled = false;
    private final Handler mHandler;
    /**
     * Recomputes day padding and labels, then asks for a redraw.
     */
    private final Runnable mRefreshDayStringsRunnable = () -> {
        recalculateDayPaddingAndStrings();
        invalidate();
    };
    private boolean mDoNotCreateNewEventOnTapUp = false;
    /**
     * Reads mNewEventX and mNewEventY when it runs, not when posted, so those must hold the tap
     * position before posting.
     */
    private final Runnable mStartDragAndDropModeNewEventRunnable = () ->
            startDragAndDropModeNewEvent(mNewEventX, mNewEventY, false, false);

    public MultiDayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bound to the main looper, so posted runnables such as the two below run on the UI thread
        // whichever thread posts them.
        mHandler = new Handler(Looper.getMainLooper());

        mContext = context;
        // Only a MainActivity or EditActivity context yields an activity; any other context leaves
        // this null, so uses must allow for null.
        mActivity = context instanceof MainActivity ? (BaseActivity) context : context instanceof EditActivity ? (BaseActivity) context : null;

        setHapticFeedbackEnabled(true);

        mRightToLeftLayout = Util.isRightToLeft(mContext);
        // Checked only for right-to-left layouts; otherwise the flag stays false and Western
        // digits are kept.
        if (mRightToLeftLayout) {
            mUseEasternArabicDigits = Util.useEasternArabicDigits();
        }

        mDetector = new GestureDetectorCompat(context, this);
        mScaleDetector = new ScaleGestureDetector(context, this);
        // Quick scale lets a double tap followed by a drag zoom without a second finger.
        mScaleDetector.setQuickScaleEnabled(true);

        setOnTouchListener(this);
        setOnGenericMotionListener(this);

        mCoreStartTime = Settings.Time.getStartTime(mContext);
        mCoreEndTime = Settings.Time.getEndTime(mContext);
        mDurationCoreTime = mCoreEndTime - mCoreStartTime;
        // 1440 minutes in a day
        mScaleFactorYMin = (float) mDurationCoreTime / 1440.0f;
        mScaleFactorYMax = (float) mDurationCoreTime / 60.0f;

        mDayNumber = Settings.Week.getWeekViewStartupDays(mContext);
        computeShowColorizedDays();

        // One TypedValue is reused for every theme lookup, and each resolveAttribute overwrites
        // it, so resourceId must be read right after each resolve.
        TypedValue value = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.body_bg, value, true);
        mColorBodyBG = getResources().getColor(value.resourceId);

        mColorToday = SettingsHelper.Themecolor.getTodayColor(mContext);

        mContext.getTheme().resolveAttribute(R.attr.active_bg, value, true);
        mColorActiveBG = getResources().getColor(value.resourceId);

        mContext.getTheme().resolveAttribute(R.attr.active_indicator, value, true);
        mColorActiveIndicator = getResources().getColor(value.resourceId);

        mContext.getTheme().resolveAttribute(R.attr.disabled_events_tasks, value, true);
        mColorDisabledEvents = getResources().getColor(value.resourceId);

        mContext.getTheme().resolveAttribute(R.attr.week_dragged_event_shadow, value, true);
        mColorDraggedEventShadow = getResources().getColor(value.resourceId);

        mContext.getTheme().resolveAttribute(R.attr.month_additional_events, value, true);
        mColorTriangleDefault = getResources().getColor(value.resourceId);

        mHeightBarTop = getResources().getDimension(R.dimen.week_bar_top_height);
        mHeightBarTopDefault = mHeightBarTop;
        // One pixel is added to the resource width.
        mWidthBarLeft = getResources().getDimension(R.dimen.week_bar_left_width) + 1.0f;
        mPaddingAllDayEvent = getResources().getDimension(R.dimen.week_all_day_event_padding);

        mContext.getTheme().resolveAttribute(R.attr.week_grid_dividers, value, true);
        mPaintLine.setColor(getResources().getColor(value.resourceId));
        mPaintLine.setStyle(Paint.Style.STROKE);
        // Width 0 draws a hairline one pixel wide at any canvas scale.
        mPaintLine.setStrokeWidth(0);
        mPaintLine.setAntiAlias(true);

        mContext.getTheme().resolveAttribute(R.attr.week_grid_divider_week_start, value, true);
        mPaintWeekStartLine.setColor(getResources().getColor(value.resourceId));
        mPaintWeekStartLine.setStyle(Paint.Style.STROKE);
        mPaintWeekStartLine.setStrokeWidth(0);
        mPaintWeekStartLine.setAntiAlias(true);

        mPaintRect.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintRect.setStrokeWidth(1);
        mPaintRect.setAntiAlias(true);

        mPaintCurrentTimeLine.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCurrentTimeLine.setStrokeWidth(1);
        mPaintCurrentTimeLine.setAntiAlias(true);

        mContext.getTheme().resolveAttribute(R.attr.week_current_time_line, value, true);
        mPaintCurrentTimeLine.setColor(getResources().getColor(value.resourceId));

        mPaintAllDayAreaBG.setStyle(Paint.Style.FILL_AND_STROKE);

        mContext.getTheme().resolveAttribute(R.attr.week_allday_area_bg, value, true);
        mPaintAllDayAreaBG.setColor(getResources().getColor(value.resourceId));
        mPaintAllDayAreaBG.setStrokeWidth(1);

        mPaintRectBorder.setStyle(Paint.Style.STROKE);
        mPaintRectBorder.setStrokeWidth(1);
        mPaintRectBorder.setAntiAlias(true);

        mPaintOverlappingBorder.setStyle(Paint.Style.STROKE);
        mPaintOverlappingBorder.setStrokeWidth(1);
        mPaintOverlappingBorder.setColor(getResources().getColor(R.color.week_overlapping_events_border));
        mPaintOverlappingBorder.setAntiAlias(true);

        mPaintBodyBG.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBodyBG.setColor(mColorBodyBG);
        mPaintBodyBG.setStrokeWidth(1);

        mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTriangle.setAntiAlias(true);
        mPaintTriangle.setStrokeWidth(1);

        mPaintTriangleBorder.setStyle(Paint.Style.STROKE);
        mPaintTriangleBorder.setAntiAlias(true);
        mPaintTriangleBorder.setStrokeWidth(1);
        mPaintTriangleBorder.setColor(Color.BLACK);

        mTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
        // The triangle is always twice as wide as it is tall.
        mTriangleWidth = mTriangleHeight * 2;
        mPaddingTriangle = getResources().getDimension(R.dimen.week_triangle_padding);

        Typeface font = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        mEventTextSize = getResources().getDimension(R.dimen.week_event_text);

        mPaintWhiteText.setAntiAlias(true);
        mPaintWhiteText.setTypeface(font);
        mPaintWhiteText.setColor(Color.WHITE);

        mPaintBlackText.setAntiAlias(true);
        mPaintBlackText.setTypeface(font);
        mPaintBlackText.setColor(Color.BLACK);

        mPaintFadePastEventsLightThemeText.setAntiAlias(true);
        mPaintFadePastEventsLightThemeText.setTypeface(font);
        mPaintFadePastEventsLightThemeText.setColor(ContextCompat.getColor(mContext, R.color.fade_text_color_light_theme));

        mPaintTimeAndDays.setAntiAlias(true);
        mPaintTimeAndDays.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaintTimeAndDays.setTextSize(getResources().getDimension(R.dimen.week_time_and_days));

        mContext.getTheme().resolveAttribute(R.attr.week_time_and_days, value, true);
        mPaintTimeAndDays.setColor(getResources().getColor(value.resourceId));

        mPaintTimeAndDaysBold.setAntiAlias(true);
        mPaintTimeAndDaysBold.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        mPaintTimeAndDaysBold.setTextSize(getResources().getDimension(R.dimen.week_time_and_days));
        // Reuses the value resolved for week_time_and_days above; resolving another attribute
        // before this line would change the bold paint's color.
        mPaintTimeAndDaysBold.setColor(getResources().getColor(value.resourceId));

        // Settings store font sizes as percentages; dividing by 100 gives a multiplier, for
        // example 120 becomes 1.2.
        mFontSizeTitleFactor = Settings.UiFontsize.getFontWeekTitle(mContext) / 100.0f;
        float fontSizeTimeFactor = Settings.UiFontsize.getFontWeekTime(mContext) / 100.0f;
        float fontSizeLocationFactor = Settings.UiFontsize.getFontWeekLocation(mContext) / 100.0f;
        // Time and location factors become relative to the title factor. Example: title 1.2 and
        // time 0.9 give 0.9 / 1.2 = 0.75. The check skips dividing by exactly 1.
        if (mFontSizeTitleFactor != 1.0f) {
            fontSizeTimeFactor /= mFontSizeTitleFactor;
            fontSizeLocationFactor /= mFontSizeTitleFactor;
        }

        // A radius of 0 gives square corners when rounding is turned off.
        mRoundCorners = Settings.Ui.getRoundCorners(mContext) ? getResources().getDimension(R.dimen.week_view_round_corners) : 0;

        // Runs last, after the text paints, mEventTextSize and both adjusted factors are set.
        setValuesPartlyDependingOnTextSize(context, fontSizeTimeFactor, fontSizeLocationFactor);
    }
}
