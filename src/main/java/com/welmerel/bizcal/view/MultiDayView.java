/*
 * Draws a scrollable calendar grid of several day columns beside an hour scale, and handles touch,
 * gesture, zoom, mouse and popup-menu input on it. onDraw first recomputes sizes in setValues when
 * a flag asks for it, then paints backgrounds, grid, timed events, the day bar, the all-day strip
 * and the time bar in a fixed layer order. Horizontal scrolling accumulates in mTranslateX and
 * folds whole days into mStartDay and mJulianStartDay. Vertical scrolling and pinch zoom change
 * mTranslateY and mHeightPerMinute, and small Runnable classes repost themselves every 16 ms to
 * animate flings, snapping, the header and the dragged event. Drag and drop runs in mode 1 (move),
 * 2 (copy) or 3 (new event), keeping undo copies in mDraggedOriginalEventList and current states
 * in mDraggedChangedEventList, and results leave through listener interfaces. init must run before
 * the first draw, and setEvents expects a list sorted by start day.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GestureDetectorCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Multi-day grid view that handles its own touches, gestures, pinch and quick scaling, double
 * taps, generic motion events and popup menu clicks, registering itself as the listener for each.
 *
 * A grid of mDayNumber day columns starting at mJulianStartDay, with a top bar, an all-day area
 * and hourly lines, mirrored in right-to-left layout; it handles its own touch, gesture, scale,
 * double-tap, generic motion and popup menu events.
 *
 * Calendar view showing several days side by side with a time scale.
 *
 * Multi-day calendar view that hit-tests touches against all-day and timed events and drives drag
 * and drop, resize, multi-selection and expanding the all-day area.
 *
 * Multi-day time grid that takes touch, fling, pinch zoom, double tap, mouse wheel and right-click
 * input. Horizontal moves go by whole pages of mDayNumber days, and vertical scroll is kept within
 * 24 hours.
 */
public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener,
        PopupMenu.OnMenuItemClickListener {

	/**
	 * Hairline divider paint (stroke width 0) in the theme's grid color. The hour lines, the day
	 * separators and the borders around the day bar and the time bar all use it.
	 */
	protected Paint mPaintLine = new Paint();

	/**
	 * Used by drawWeekStartDivider for the line at the left edge of each column whose weekday
	 * equals mWeekStartDay, so week boundaries stand out from ordinary day separators.
	 */
	private final Paint mPaintWeekStartLine = new Paint();
	/**
	 * Scratch fill paint shared by most draw steps. Each caller sets the color right before
	 * drawing. Callers that lower the alpha (the disabled overlay, translucent dragged copies) set
	 * it back to 255 afterwards, so later steps are not left translucent.
	 */
	private final Paint mPaintRect = new Paint();
	// For overall layout, utils
	private final Paint mPaintBGBorderToday = new Paint();
	//Paint for the Allday area
	protected Paint mPaintAllDayAreaBG = new Paint();
	/**
	 * Outline paint for events drawn only as frames (tentative status or mOnlyDrawFrame). Its
	 * color is set per event from getTextColorOnBlankBg before each use.
	 */
	protected Paint mPaintRectBorder = new Paint();
	/**
	 * Body background fill. It covers the time bar and the top-left corner and backs framed or
	 * dragged events. drawOneEvent lowers its alpha to 190 for one call and restores it right
	 * after.
	 */
	protected Paint mPaintBodyBG = new Paint();
	/**
	 * Light face for hour labels and day headers. In right-to-left layout it is right aligned, so
	 * the x passed to drawText is where the text ends.
	 */
	protected Paint mPaintTimeAndDays = new Paint();
	/**
	 * Bold variant used only for today's label in the day bar; it shares color and size with
	 * mPaintTimeAndDays.
	 */
	protected Paint mPaintTimeAndDaysBold = new Paint();
	/**
	 * Fill for the thin current-time bar. drawCurrentTimeLine paints it across today's column, and
	 * drawOneEvent repeats it on top of events that the line crosses.
	 */
	private final Paint mPaintCurrentTimeLine = new Paint();
    // Paint
	private final TextPaint mPaintWhiteText = new TextPaint();
	/**
	 * Black event text, returned by getTextPaint when dark text is requested or when a faded event
	 * is drawn on a dark theme.
	 */
	private final TextPaint mPaintBlackText = new TextPaint();
    // Paint for the event text
	private final TextPaint mPaintColoredText = new TextPaint();
	/**
	 * Text paint for faded past events that call for dark text on a light theme; its color comes
	 * from a dedicated resource.
	 */
	private final TextPaint mPaintFadePastEventsLightThemeText = new TextPaint();
    // Paint for the triangle fill
	private final Paint mPaintTriangle = new Paint();
    // Paint for the triangle border
	private final Paint mPaintTriangleBorder = new Paint();
	/**
	 * Outline drawn in overlapping mode around events in column 1 and above, so an indented event
	 * stays distinguishable from the event it partly covers.
	 */
	private final Paint mPaintOverlappingBorder = new Paint();
	/**
	 * One background colour for each of the seven weekdays.
	 *
     * Indexed 0 for Sunday through 6 for Saturday.
	 */
	private final int[] mColorBGWeekDays = new int[7];
    // working calendar, used for temporary calculations
    private final Calendar mCalendar = Calendar.getInstance();
	// Date Fields
    private final Calendar mCalendarScroller = Calendar.getInstance();

    /**
     * Minimum finger travel for a horizontal fling to change the page. setFlingMinDistanceX sets
     * it and halves it for the one-day view.
     */
    private float mFlingMinDistanceX;
    private float mFastFlingMinDistanceX;
    /**
     * Minimum horizontal fling speed, seven times mFlingMinDistanceX. onFling and
     * goToNextPreviousWeek also multiply it to get the speed of their page scroll.
     */
    private float mFlingMinVelocityX;
    /**
     * Minimum vertical finger travel before a fling hands over to the vertical scroller.
     */
    private float mFlingMinDistanceY;
	// Touch fields
    // scroll position
	private float mTranslateX = 0f;
    // size
	private float mWidthPerDay = 0f;
	// widths of the weekday labels in their different lengths
    private float mWidthDayLong;
    /**
     * Header widths for the short, shortest and number-only labels, measured in
     * setValuesPartlyDependingOnTextSize. recalculateDayPaddingAndStrings compares mWidthPerDay
     * with them from long to short and picks the longest label that fits.
     */
    private float mWidthDayShort;
    private float mWidthDayVeryShort;
    private float mWidthDayOnlyNumber;
	/**
	 * Height of the all-day strip. It starts at two lines plus padding and is then moved by
	 * AllDayAreaAnimator, or set directly by animateAllDayArea when no animation is wanted.
	 */
	private float mHeightAllDayArea = 0f;
    /**
     * Height of the timed area: mHeight minus the day bar and the all-day strip, plus 1. The
     * vertical scroll limit and the minute height both derive from it.
     */
    private float mHeightForEvents;
	/**
	 * Start day at the beginning of the current horizontal gesture. Fling and wheel paging add the
	 * page size to this value, so a drag that already crossed some days still ends exactly one
	 * page from where the gesture started.
	 */
	private long mStartDayBeforeScroll;
    /**
     * True when the last horizontal step was positive; snapToDay uses it to choose the threshold
     * that decides between snapping forward and back.
     */
    private boolean mLastHorizontalScrollToLeft;
    // flags
    private boolean mFlingActiveHorizontal = false;
    /**
     * Timer and Scroller members
     */
    private boolean mFlingActiveVertical = false;
    // Trigger for fast scrolling
    private boolean mFastScroll = false;
    /**
     * Time at which a horizontal scroller last ended. A page request within 100 ms of it reuses
     * the start day without adding another page.
     */
    private long mLastWeekChange;

	/**
	 * Vertical scroll in pixels measured from midnight. checkConstrainsVerticalScroll keeps it
	 * between 0 and the height of 24 hours minus the visible timed area.
	 */
	private float mTranslateY = 0f;
	//minimum height of the text area when this Event is affected by scrolling
    private float mEventMinVerticalTextAreaBeforeScroll;
    /**
     * Set when a scroll gesture starts vertically; while it is set, onScroll does not switch to
     * horizontal scrolling, until ACTION_UP clears it.
     */
    private boolean mScrollActiveVertical = false;
    /**
     * Current pixels per minute, i.e. the zoom level. Pinch zoom changes it through mScaleFactorY
     * and layout changes through recalculateValues; almost every vertical coordinate is minutes
     * times this value.
     */
    private float mHeightPerMinute;
	private float mHeightPerHour = 0f;
    /**
     * Pixels per minute at which the core hours exactly fill the timed area. It stays 0 until the
     * first layout, and eventsChanged uses that to postpone positioning events.
     */
    private float mHeightPerMinuteDefault;

    /**
     * Each animator exists once, so posting it again continues the same state instead of running a
     * second copy in parallel; init methods reset that state.
     */
    private final RunScrollerHorizontal mRunScrollerHorizontal = new RunScrollerHorizontal();
    private final RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();
    private final HeaderAnimator mHeaderAnimator = new HeaderAnimator();
    private final AllDayAreaAnimator mAllDayAreaAnimator = new AllDayAreaAnimator();
    /**
     * True between onScaleBegin and onScaleEnd; scrolling, flinging, long presses and wheel paging
     * are ignored while it is set.
     */
    private boolean mZoomActive = false;
    // Double tapping to reset zoom level
	private boolean mDoubleTappedToResetZoom = false;
    /**
     * Set by onDoubleTap on a day column. ACTION_UP then calls doubleTappedToChangeView; a scroll,
     * a fling or a zoom longer than 120 ms clears it first.
     */
    private boolean mDoubleTappedToChangeView = false;
	/**
	 * Zoom start time; a zoom shorter than 120 ms keeps a pending double-tap action, which lets
	 * quick scale begin with a double tap.
	 */
	private long mScaleBeginTime;
	/**
	 * Zoom end time; multi-selection taps within 120 ms after it are ignored, so fingers leaving
	 * the screen after a pinch don't toggle an event.
	 */
	private long mScaleEndTime;
	/**
	 * Zoom relative to mHeightPerMinuteDefault, clamped to mScaleFactorYMin and mScaleFactorYMax
	 * in onScale.
	 */
	private float mScaleFactorY;
    /**
     * Set while a gesture scrolls horizontally; it blocks switching to vertical and keeps
     * mStartDayBeforeScroll fixed for the whole gesture.
     */
    private boolean mScrollActiveHorizontal = false;
    /**
     * Set when event positions were requested before the first layout; doDraw then runs
     * computeEventPositions once the minute height is known.
     */
    private boolean mComputePositions = false;
    /**
     * Scratch rectangle for text measurement, overwritten by several methods; no value is kept
     * between calls.
     */
    private final Rect mBounds = new Rect();
    /**
     * Text or bar rectangle of the event being drawn. All-day drawing replaces the object, timed
     * drawing reuses it and shifts its edges, then moves it to the translated text origin.
     */
    private Rect mRect = new Rect();
    private final Path mPathTriangle = new Path();
	/**
	 * StaticLayout cache indexed by position in mEventList. eventsChanged allocates mEventListSize
	 * + 1 slots, so the index given to a new dragged event, which equals mEventListSize, also has
	 * a slot.
	 */
	protected StaticLayout[] mLayouts = null;
	/**
	 * Whether the all-day strip shows up to 10 full lines instead of
	 * mMaxFullAllDayLinesNotExpanded; toggled by checkExpandCollapse.
	 */
	protected boolean mAllDayAreaIsExpanded = false;
    private final int mMaxFullAllDayLinesExpanded = 10;
    /**
     * Where drawExpandCollapse placed the current icon during the last draw.
     */
    private final Rect mIconBoundsExpandCollapse = new Rect();
    /**
     * Set while the expand/collapse area is pressed or its animation runs. drawBorders then paints
     * the time-bar part of the all-day strip in the active color; ACTION_UP or the animation end
     * clears it.
     */
    protected boolean mExpandCollapseAreaTouched = false;
    /**
     * Weekday names, index 0 for Sunday, each with a trailing space, in the length chosen by
     * mAbbrevDayStrings.
     */
    private final String[] mDayOfWeekStrings = new String[7];
    /**
     * Day-of-month labels, index 0 for the 1st; in right-to-left layout they use the locale's
     * digits.
     */
    private final String[] mDayOfMonthStrings = new String[31];
    /**
     * Hour labels for 0 to 23, zero padded to two digits in left-to-right layout; the 12-hour
     * scale reuses indices 1 to 12.
     */
    private final String[] mTimeStrings = new String[24];
    // Drag & Drop
    // DragAndDrop
    // 0 = none, 1 = move, 2 = copy, 3 = new event
    // event on touch
    private int mDragAndDropMode = 0;
    // 0 = none, 1 = start time, 2 = end time
    private int mResizeMode = 0;
	// Drag and Drop fields
    /**
     * -1 means no event is being dragged.
     *
     * -1 means none selected. mEventListSize means a new event not yet in the list.
     */
    private int mDraggedEventIndex = -1;
    /**
     * True once a timed event has been dropped or selected in mode 1 or 2. Handles are then drawn
     * and hit-tested, and the week-start divider is extended over the whole height.
     */
    private boolean mDraggedEventShowHandles = false;
    /**
     * Multi-selection mode: taps toggle events in mMultiSelectionSelectedItems instead of opening
     * them, and long presses are ignored.
     */
    private boolean mMultiSelectionMode = false;
    private final EventAnimatorHorizontal mEventAnimatorHorizontal = new EventAnimatorHorizontal();
    private final EventAnimatorVertical mEventAnimatorVertical = new EventAnimatorVertical();
	/**
	 * Created in setValuesPartlyDependingOnTextSize; they scroll the grid while the finger holds a
	 * dragged event near an edge of the view.
	 */
	private DragScrollerHorizontal mDragScrollerHorizontal;
	private DragScrollerVertical mDragScrollerVertical;
    /**
     * Guard flags so checkDragArea posts each drag scroller once; the stop methods clear them
     * again.
     */
    private boolean mDragScrollerHorizontalRunning = false;
    private boolean mDragScrollerVerticalRunning = false;
    /**
     * True while the finger carries an event. onScroll, onFling and wheel paging then do nothing,
     * so the grid doesn't move under the drag except through the drag scrollers.
     */
    private boolean mDragActive = false;
    /**
     * Vertical snap step in hours used while dragging and resizing; recalculateDragAndDropAccuracy
     * sets it from the zoom or from the interval setting.
     */
    private float mDragVerticalAccuracy = 0.5f;
    /**
     * Set when a press hit an event that may not be dragged; after that, selectDragAndDropEvent no
     * longer falls back to the event creation drawer event on a press outside events.
     */
    private boolean mLongPressOnReadOnlyEvent = false;
    /**
     * Set once calculateTextSizes has run, so recalculateValues knows whether dayNumberChanged
     * still has to run on a reset.
     */
    protected boolean mCalculateTextSizesCalled = false;
    /**
     * Switches for subclasses: weekday background colors, the current time line, the
     * expand/collapse icon, frame-only events, and a printing variant that pulls in the right
     * border of the last column.
     */
    protected boolean mDrawBGWeekdays = true;
    protected boolean mDrawCurrentTimeLine = true;
    protected boolean mAllDayAreaCanBeCollapsed = true;
    protected boolean mOnlyDrawFrame = false;
    protected boolean mUseForPrinting = false;
    /**
     * When true, doDraw hides the dragged event and covers the whole view with a translucent grey
     * overlay.
     */
    private boolean mViewDisabled = false;
	/**
	 * Main-thread handler for delayed work that must be cancelable: the refresh of the day strings
	 * and the delayed start of a new event.
	 */
	private final Handler mHandler;
    /**
     * Posted 50 ms after a width change; recomputes header labels and their padding for the new
     * column width and redraws.
     */
    private final Runnable mRefreshDayStringsRunnable = () -> {
        recalculateDayPaddingAndStrings();
        invalidate();
    };
    /**
     * Set in onDown when that press ended a new-event placement, so the following tap-up doesn't
     * start another placement at once.
     */
    private boolean mDoNotCreateNewEventOnTapUp = false;
    /**
     * Touch position saved for mStartDragAndDropModeNewEventRunnable, which runs after a delay and
     * can't read the original MotionEvent.
     */
    private float mNewEventX;
    private float mNewEventY;
    /**
     * Posted 130 ms after a plain single tap. onDoubleTap removes it, so a double tap changes the
     * view without leaving a new event placement behind.
     */
    private final Runnable mStartDragAndDropModeNewEventRunnable = () ->
            startDragAndDropModeNewEvent(mNewEventX, mNewEventY, false, false);
	protected Context mContext = null;
	/**
	 * Hosting activity when the context is MainActivity or EditActivity, otherwise null; snackbars
	 * are shown only when it is set.
	 */
	private BaseActivity mActivity;
    // Layout Variables
    // Layouts and styling
    // layout settings
	private boolean mRightToLeftLayout = false;
	/**
	 * Read only in right-to-left layout, where it selects the digit set for hour and day labels.
	 */
	private boolean mUseEasternArabicDigits;
	/**
	 * Gesture detectors created in the constructor with this view as listener; onTouch feeds every
	 * event to both.
	 */
	private GestureDetectorCompat mDetector;
	private ScaleGestureDetector mScaleDetector;

	// Attributes
	protected int mCoreStartTime;
	/**
	 * Core working hours in minutes after midnight. A reset fits this span exactly into the timed
	 * area, and the zoom limits derive from its length.
	 */
	protected int mCoreEndTime;
	protected int mDurationCoreTime;
	/**
	 * Canvas size, captured by setValues whenever values are recalculated.
	 */
	protected int mWidth;
	protected int mHeight;
    /**
     * Zoom limits: the minimum shows 1440 minutes in the space of the core span, the maximum only
     * one hour. With core hours 8:00 to 18:00 (600 minutes) they are 600 / 1440 ≈ 0.42 and 600 /
     * 60 = 10.
     */
    private float mScaleFactorYMin;
    private float mScaleFactorYMax;
	/**
	 * Number of day columns; taken from settings in the constructor, then from init and
	 * setDayNumber.
	 */
	private int mDayNumber = 0;
	/**
	 * First day of the week as a Calendar DAY_OF_WEEK value, compared with the weekday counter in
	 * drawWeekStartDivider.
	 */
	private int mWeekStartDay;
	/**
	 * Header label length: a DateUtils LENGTH_* constant, or -1 for the day number alone; 0 until
	 * the first choice, which makes recalculateValues call dayNumberChanged.
	 */
	private int mAbbrevDayStrings;
	private int mColorBodyBG;
	private int mColorToday;
	private int mColorActiveBG;
	private int mColorActiveIndicator;
	/**
	 * Grey used for read-only events in move mode and for the disabled overlay.
	 */
	private int mColorDisabledEvents;
    /**
     * Fill for the dragged event's shadow in the day bar and in the time bar.
     */
    private int mColorDraggedEventShadow;
    /**
     * Arrow color used once events of different colors lie out of sight in the same direction.
     */
    private int mColorTriangleDefault;
	/**
	 * Arrow colors for the day being drawn; -1 means no event lies out of sight in that direction.
	 * drawEventsForDay resets them and drawOneEvent sets them.
	 */
	private int mColorTriangleTop;
	private int mColorTriangleBottom;
    // TOP BAR
    protected float mHeightBarTop;
    /**
     * mHeightBarTop is the current day-bar height: 0 in the one-day view, and moved by
     * HeaderAnimator between 0 and this default.
     */
    protected float mHeightBarTopDefault;
    // LEFT BAR
    // width of the time bar at the left side
	// Resources
    protected float mWidthBarLeft;
    //the padding of the all day events
    private float mPaddingAllDayEvent;
    /**
     * Out-of-sight arrow size; the width is twice the height.
     */
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mPaddingTriangle;
    /**
     * Base event text size before the day-count factor and the title size setting are applied.
     */
    private float mEventTextSize;
    /**
     * Title font size setting divided by 100, e.g. 1.2 for 120 %.
     */
    protected float mFontSizeTitleFactor;
    /**
     * Corner radius for event rectangles, 0 when rounded corners are off.
     */
    private float mRoundCorners;
	private boolean mTimeFormat24Hours;
	/**
	 * Time formats for event labels; the hours-only one exists only in 12-hour mode, where
	 * buildEventString uses it for times on the full hour.
	 */
	private SimpleDateFormat mDateFormatHoursMinutes;
	private SimpleDateFormat mDateFormatOnlyHours;
    /**
     * Spans applied to the time and the location in event labels; the time span is created only
     * when times are shown.
     */
    private CustomTypefaceSpan mTypefaceSpanTime;
    private CustomTypefaceSpan mTypefaceSpanLocation;
    //height of an all day event
    private float mAllDayEventHeight;
    /**
     * Label paddings and the label height for the day bar and the time bar, in pixels.
     */
    private float mDaysTopPaddingLeft;
    private float mDaysTopPaddingTop;
    private float mTimeLeftPaddingLeft;
    private float mTimeLeftPaddingTop;
    private float mTimeAndDaysHeight;
    private float mTimeTextWidth;
	/**
	 * Width change in pixels that a cached StaticLayout may tolerate before it is rebuilt: the
	 * display density, but at least 1.
	 */
	private float mStaticLayoutTolerance;
	/**
	 * Extra space allowed below an event's text rectangle so the last line isn't cut by rounding
	 * of the event bottom.
	 */
	private float mTextLayoutExtraSpace;
	/**
	 * Width of today's border strips on colorized days, 0.8 of the time bar's left padding.
	 */
	private float mTodayBorderWidth;
	/**
	 * Settings switch: events in the past are drawn with mFadePastEventsAlpha.
	 */
	protected boolean mFadePastEvents;
	private boolean mIsDarkTheme;
	/**
	 * Alpha out of 255 for faded events: 75 on dark themes, 150 on light ones.
	 */
	private int mFadePastEventsAlpha;
	/**
	 * Clip heights for all-day text of one and two lines, set in calculateTextSizes.
	 */
	private int mAllDayTextClipBottom1Line;
	private int mAllDayTextClipBottom2Lines;
	/**
	 * Padding between an event's edge and its text; two thirds of the base value when more than
	 * three days are shown.
	 */
	private float mTextPadding;
    // The text padding of the eventRects (needed for all day events)
	private float mTextPaddingTopAllDayEvent;
	/**
	 * Columns used by all-day events on the visible days, i.e. the highest column + 1; set by
	 * computeMaxColumnAllDayEvents.
	 */
	private int mMaxColumnAllDayEvents;
	private float mAllDayTextFontSpacing;
	/**
	 * Narrowest event width that still gets text, derived from the width of a sample time string.
	 */
	private float mTextMinWidth;
	/**
	 * Event height needed for time and title on separate lines; shorter events get a single-line
	 * label when times are shown.
	 */
	private float mEventMinHeightTwoLines;
	/**
	 * Text color setting 1: events whose color calls for dark text get black text; setting 2, held
	 * in mEventTextColorAlwaysBlack, forces dark text.
	 */
	private boolean mAdjustEventTextColor;
    /**
     * Smallest drawn event height; also the minimum touch span in getTouchedEvent and the basis of
     * the minimum duration passed to EventUtil.computePositions.
     */
    private float mEventMinHeight;
    /**
     * Half the difference between font spacing and glyph height; text rectangles move up by it, so
     * the first line sits close to the event top.
     */
    private float mTextPaddingReduceVertical;
	private boolean mEventTextColorAlwaysBlack;
	/**
	 * Left offset that centers the expand/collapse icon in the time bar.
	 */
	private int mPaddingLeftIconExpandCollapse;

	/**
	 * Julian day range requested from the load listener. checkEventLoading moves an end 42 days
	 * beyond the visible days when the view comes within 14 days of it.
	 */
	private int mMinDay;
	private int mMaxDay;
    /**
     * Time in milliseconds within the first visible day; kept in step with mJulianStartDay by
     * scrollHorizontally and scrollToDate.
     */
    private long mStartDay;
    /**
     * Hour lines to draw: the number that fit in the timed area plus one, so a partly scrolled
     * line at the bottom is also covered.
     */
    private int mNumberOfHorizontalLines;

	/**
	 * Full all-day lines shown while collapsed, from settings; the value 10 turns expand/collapse
	 * off.
	 */
	private int mMaxFullAllDayLinesNotExpanded;
	/**
	 * Icon size, two thirds of the drawable's minimum size.
	 */
	private int mIconExpandCollapseWidth;
	private int mIconExpandCollapseHeight;
	private Drawable mIconExpand;
	private Drawable mIconCollapse;

	// Handle
	private float mHandleWidth;
	private float mHandleHeight;
	private float mHandleTopX;
    private float mHandleTopY;
	private float mHandleBottomX;
    private float mHandleBottomY;
	private Bitmap mBitmapHandleTop;
	private Bitmap mBitmapHandleBottom;
	/**
	 * Thickness of the edge lines at the dragged event's top and bottom: density minus 1, so 0 on
	 * density 1.
	 */
	private float mHandleTopBottomLineHeight;

	// Current Time
	private float mCurrentTimeLineY1;
	private float mCurrentTimeLineY2;

	/**
	 * Julian day numbers of the first visible column and of today.
	 */
	private int mJulianStartDay;
	private int mJulianToday;
	/**
	 * Draw-time flags: mRecalculateValues recomputes sizes while keeping the visible time span,
	 * mResetValues also returns to the core hours and resets the zoom.
	 */
	protected boolean mRecalculateValues;
    protected boolean mResetValues;
	/**
	 * Day column of the last double tap, read on ACTION_UP by doubleTappedToChangeView.
	 */
	private int mDoubleTappedJulianDay;
    // variables for multi-day events
	private List<BaseItem> mEventList = null;
	/**
	 * Cached number of entries, updated after each add or remove so loops and the layout cache
	 * agree.
	 */
	protected int mEventListSize = 0;
	/**
	 * Id of the pressed or right-clicked event, drawn in the active indicator color until release.
	 */
	private String mActiveEventInstanceId;
	// All Day Event Fields
    private int mCurrentLinesAllDayEvents = 0;
	/**
	 * Julian day mapped to background color for colorized days, set from outside; read only when
	 * mShowColorizedDays is true.
	 */
	private HashMap<Integer, Integer> mColorizedDays;
	private boolean mShowColorizedDays;
    /**
     * Snapped start hour of the dragged timed event, and the value last acted on; a change starts
     * the vertical animation and updates the action mode subtitle.
     */
    private float mDraggedEventCurrentHour;
    private float mDraggedEventLastHour;
    // julian day under the dragged event, used for the shadow in the day bar on top
    private int mDraggedEventCurrentJulianDay;
	/**
	 * Day last acted on for the dragged event; compared with mDraggedEventCurrentJulianDay to
	 * detect a move into another column.
	 */
	private int mDraggedEventLastJulianDay;
	/**
	 * Event being dragged or resized; in copy mode a clone whose id starts with COPIEDEVENT.
	 */
	private BaseItem mDraggedEvent;
	/**
	 * Event under the last press; onSingleTapConfirmed opens it when no mode is active.
	 */
	private BaseItem mEventToOpen;
    /**
     * Forces getEventLayout to rebuild the dragged event's label after its time changed.
     */
    private boolean mDraggedEventNewStaticLayoutNeeded = false;
	/**
	 * Undo stack: a partial copy of an event's state each time it is picked up; executeUndo
	 * restores and pops the last one.
	 */
	private List<BaseItem> mDraggedOriginalEventList;
	/**
	 * Current state of every changed or copied event; reported when the action mode ends and
	 * re-applied by restoreDraggedEvents when a fresh list arrives.
	 */
	private List<BaseItem> mDraggedChangedEventList;
	/**
	 * Finger position of the current drag, in view coordinates.
	 */
	private float mDragCurrentX;
	private float mDragCurrentY;
	/**
	 * Pixels between the finger and the event's top at pickup, so the event doesn't jump to put
	 * its top under the finger.
	 */
	private float mDragOffsetY;
	/**
	 * For an all-day event picked up on a later day, the days between its start and the touched
	 * day, so the bar keeps its position relative to the finger.
	 */
	private int mDragOffsetDays;
	/**
	 * Start and end minutes at pickup; getTouchedTime snaps back to them when they lie off the
	 * snap grid.
	 */
	private int mDraggedOriginalStartMinute;
	private int mDraggedOriginalEndMinute;
	/**
	 * Settings: arrows pointing to events above or below the visible hours, and times in event
	 * labels.
	 */
	private boolean mShowArrowsToOutOfSightEvents;
	private boolean mShowTimes;
    // Multi Selection: multiple selected items
	private ArrayList<BaseItem> mMultiSelectionSelectedItems;
	/**
	 * Settings switch: events with availability 1 are drawn as frames.
	 */
	private boolean mIndicateStatus;
	/**
	 * Whether releasing a new-event drag reports the new event to the listener instead of only
	 * ending the drag.
	 */
	private boolean mDragNewEventCreateByRelease;
    /**
     * Length of a new event: the standard event time setting, capped at 1440 minutes.
     */
    private int mDragNewEventDefaultDurationMinutes;
    // Position of the dragged event
	private float mDraggedEventX;
    private float mDraggedEventY;
	/**
	 * First list index whose start day is not before mJulianStartDay; set by
	 * computeMaxColumnAllDayEvents and used as the starting point of the draw and hit-test scans.
	 */
	private int mIndexFirstVisibleEvent;
	private boolean mDragAndDropFastModeEnabled;
	/**
	 * Id of the event a copy was made from, so getDraggedEventIndex can find the original while
	 * the copy is not yet in the list.
	 */
	private String mDraggedEventOriginalItemId;
	/**
	 * Mode a long press on an event starts: 1 move, 2 copy, or 4, for which selectDragAndDropEvent
	 * starts nothing.
	 */
	private int mDragAndDropModeLongPressDefault;
	/**
	 * New event of the event creation drawer. While set it is kept in the list across reloads,
	 * presses outside events take it over, and the one-day view does not scroll horizontally.
	 */
	private BaseItem mEventCreationDrawerNewEvent;
	private long mEventCreationDrawerEventMultiDayOriginalBegin;
	/**
	 * In copy mode, true once the copy exists; further drags then move that copy instead of
	 * cloning the original again.
	 */
	private boolean mDragAndDropResizeAndMoveCopiedEvent;
	/**
	 * Whether copies take the attendees of the original, passed to cloneItem.
	 */
	private boolean mDragAndDropCopyIncludesAttendees;
    // if -1 -> no shadow for dragged event is drawn
	private float mDraggedEventShadowY1;
	private float mDraggedEventShadowY2;

	/**
	 * Overlapping mode: instead of side-by-side columns, each later column is indented by a
	 * quarter of the day width and runs to the column's right edge.
	 */
	private boolean mOverlappingItemsMode;
	private float mIndentOverlapping;
    /**
     * Delete and undo icon states, and whether the subtitle shows a date range; all are passed on
     * to the drag and drop listener.
     */
    private boolean mActionModeDeleteAvailable;
    private boolean mActionModeUndoAvailable;
    private boolean mActionModeShowDateRange;
	/**
	 * Listeners set by init and setOnPopupMenuActionListener; most calls check them for null
	 * first.
	 */
	private OnDaysChangedListener mOnDaysChangedListener;
	private OnShowEventListener mOnShowEventListener;
	private OnDoubleTapOnEventAreaListener mOnDoubleTapOnEventAreaListener;
	private OnNewEventPutInPlaceListener mOnNewEventPutInPlaceListener;
	private LoadRequestListener mLoadRequestListener;
	private OnPopupMenuActionListener mOnPopupMenuActionListener;
	private ActionModeMultiSelectionListener mActionModeMultiSelectionListener;
	private ActionModeDragAndDropListener mActionModeDragAndDropListener;

	// Popup Menu
	private PopupMenu mPopupMenu;
	private BaseItem mPopupMenuItem;
    /**
     * Item id of the placeholder event built by getNewEventToDrag; buildEventString shows no time
     * for it.
     */
    private static final String EMPTY_EVENT_ID = "-42";
    /**
     * Names for mDragAndDropMode values; some methods use these while others compare the numbers
     * directly.
     */
    private static final int DRAG_AND_DROP_MODE_NORMAL_MOVE = 1;
    private static final int DRAG_AND_DROP_MODE_RESIZE_AND_MOVE = 2;
	private final static int DRAG_MODE_INACTIVE = 0;
	private final static int DRAG_MODE_COPY = 2;
	private final static int DRAG_MODE_EVENTCREATIONDRAWER = 3;

    /**
     * Receives the first and last visible day, each as a time in milliseconds within that day.
     */
    public interface OnDaysChangedListener {
        void onDaysChanged(long startTime, long endTime);
    }

    public interface OnDoubleTapOnEventAreaListener {
        void onDoubleTapOnEventArea(long startTime, long endTime, int julianDay);
    }

    /**
     * Receives the start time of a placed new event and whether it is all-day;
     * createEventInCenterOfView and createDraggedNewEvent call it.
     */
    public interface OnNewEventPutInPlaceListener {
        void onNewEventPutInPlace(long time, boolean isAllday);
    }

    /**
     * Called to open an event after a confirmed single tap on it.
     */
    public interface OnShowEventListener {
        void onShowEvent(BaseItem item);
    }

    /**
     * loadRequest passes mMinDay and mMaxDay first, then the start day minus 14 and the last shown
     * day plus 14, all as julian days.
     */
    public interface LoadRequestListener {
        void onLoadRequest(int firstVisibleJulianDay, int lastVisibleJulianDay, int firstVisibleHour, int lastVisibleHour);
    }

    /**
     * Action codes sent by onMenuItemClick: 0 edit, 1 delete, 2 copy, 3 multi copy, 4 move to, 5
     * change color, 6 change calendar.
     */
    public interface OnPopupMenuActionListener {
        void onPopupMenuAction(int action, BaseItem item);
    }

    public interface ActionModeMultiSelectionListener {

        /**
         * Called when the multi selection mode starts.
         */
        void onActionModeMultiSelectionStarted();

        /**
         * Called when the item selection has changed.
         */
        void onActionModeMultiSelectionItemSelectionChanged(int selectedCount);

    }

    public interface ActionModeDragAndDropListener {

        /**
         * Called when the "move/copy event" mode starts.
         */
        void onActionModeStarted();

        /**
         * Called when the "move/copy event" mode is finished.
         */
        void onActionModeFinished(List<BaseItem> deletedEventOrigInst, List<BaseItem> originalItems, List<BaseItem> changedItems, int actionModeWhenEnded);

        /**
         * Called when the delete and undo icon status has changed.
         *
         * @param deleteEnabled Whether deletion should be enabled or not
         * @param undoEnabled   Whether undo should be enabled or not
         */
        void onActionIconStatusChanged(boolean deleteEnabled, boolean undoEnabled);

        /**
         * Called when the title has changed.
         */
        void onActionModeTitleChanged(String title);

        /**
         * Called when the subtitle has changed.
         */
        void onActionModeSubtitleChanged(boolean showDateRange, int firstJulianDay, int secondJulianDay, long firstOccurrenceTime, int id, boolean firstMinuteIsZero);

    }

    // Slides the top bar in or out in steps of an eighth of its default height.
    private class HeaderAnimator implements Runnable {
        /**
         * Height change per frame, negative when hiding.
         */
        private float mDy;

        public void init(boolean hide) {
            // One eighth of the default height per frame: a 48 px bar moves 6 px per frame,
            // reaching its end after eight steps and clamping on the ninth.
            float step = mDy = MultiDayView.this.mHeightBarTopDefault / 8.0F;
            if (hide) {
                mDy = -step;
            }
        }

        @Override
        public void run() {
            MultiDayView view = MultiDayView.this;
            // The run that passes a limit clamps to it and doesn't repost, which ends the
            // animation; every other run posts itself again after 16 ms.
            float newHeight = view.mHeightBarTop + mDy;
            view.mHeightBarTop = newHeight;
            if (newHeight < 0.0F) {
                view.mHeightBarTop = 0.0F;
            } else {
                float heightBarTopDefault = view.mHeightBarTopDefault;
                if (newHeight > heightBarTopDefault) {
                    view.mHeightBarTop = heightBarTopDefault;
                } else {
                    view.postDelayed(this, 16L);
                }
            }
            // The bar height changes the timed area below it, so sizes are recalculated on the
            // next draw.
            view.mRecalculateValues = true;
            view.invalidate();
        }
    }

    // Scrolls horizontally while an event is dragged near the left or right edge.
    private class DragScrollerHorizontal implements Runnable {
        private float mDx;
        /**
         * Speed cap of 30 dp per frame.
         */
        private final float mMaxSpeed = MultiDayView.this.getResources().getDisplayMetrics().density * 30.0F;

        DragScrollerHorizontal() {}

        /**
         * dx is how far the finger lies inside the edge zone, so deeper drags scroll faster up to
         * the cap. At density 2 the cap is 60 px, so dx -100 becomes -60.
         */
        public void setDx(float dx) {
            mDx = dx;
            if (Math.abs(dx) > mMaxSpeed) {
                mDx = mDx < 0.0F ? -mMaxSpeed : mMaxSpeed;
            }
        }

        @Override
        public void run() {
            // Runs until its callbacks are removed or no event is dragged. The dragged copy shifts
            // with the content, then checkDraggedEventDay recomputes the day under the finger,
            // which changes as mTranslateX grows, and may start the horizontal event animation.
            if (mDraggedEvent != null) {
                scrollHorizontally(mDx, false);
                mDraggedEventX -= mDx;
                checkDraggedEventDay();
                MultiDayView.this.postDelayed(this, 16L);
            }
        }
    }

    // Scrolls vertically while an event is dragged near the top or bottom edge.
    private class DragScrollerVertical implements Runnable {
        private float mDy;
        /**
         * Speed cap of 20 dp per frame.
         */
        private final float mMaxSpeed = MultiDayView.this.getResources().getDisplayMetrics().density * 20.0F;

        DragScrollerVertical() {}

        public void setDy(float dy) {
            mDy = dy;
            if (Math.abs(dy) > mMaxSpeed) {
                mDy = mDy < 0.0F ? -mMaxSpeed : mMaxSpeed;
            }
        }

        @Override
        public void run() {
            if (mDraggedEvent != null) {
                // The dragged event moves by the distance actually scrolled, which is smaller than
                // mDy when scrolling stops at 0:00 or 24:00.
                float translateYBefore = mTranslateY;
                scrollVertically(mDy);
                mDraggedEventY -= mTranslateY - translateYBefore;
                checkDraggedEventHour();
                MultiDayView.this.postDelayed(this, 16L);
            }
        }
    }

    /**
     * Animates horizontal scrolls: paging toward a target distance, free flings, and the short
     * snaps that settle on a day edge.
     */
    private class RunScrollerHorizontal implements Runnable
    {
        /**
         * Set by stopScroller; the next run ends the fling and snaps to a day.
         */
        private boolean mStopped = false;
        /**
         * Distance covered so far in target mode, compared with mScrollDistanceX.
         */
        private float mScrolled;
        private float mDx;
        /**
         * Free fling: no target distance; it runs until friction slows it to 15 px per frame or
         * less.
         */
        private boolean mFreeFling;
        private float mScrollDistanceX;
        private float mFrictionCoef = 0.7f;
        private float mMinimumSpeedX;
        private long mFreeSpinTime;

        /**
         * Prepares a scroll of scrollDistanceX pixels, or a free fling, starting at initSpeed
         * pixels per second. The speed becomes a per-frame step of -initSpeed × 0.022, so 3000
         * px/s gives -66 px per frame. Friction starts 180 ms later. Snap scrolls
         * (fromPreviousPage) use a minimum speed of 1 dp instead of 15 dp.
         */
        public void init(float scrollDistanceX, float initSpeed, boolean freeFling, boolean fromPreviousPage) {
            mScrollDistanceX = scrollDistanceX;
            float frameTime = 0.022f; // 1 / 60 * 1.33
            mDx = -initSpeed * frameTime;
            mFreeFling = freeFling;
            float density = getResources().getDisplayMetrics().density;
            if (!fromPreviousPage)
                mMinimumSpeedX = 15f * density;
            else
                mMinimumSpeedX = 1f * density;
            mFreeSpinTime = System.currentTimeMillis() + 180;
            // Free flings decay by a factor of 0.9 per frame instead of 0.7.
            if(mFreeFling)
                mFrictionCoef = 0.9f;
            mScrolled = 0;
            mFlingActiveHorizontal = true;
            mStopped = false;
        }

        @Override
        public void run() {
            if (mStopped) {
                endFling(true);
                return;
            }

            // Friction applies after the free-spin time, but not during a fast scroll to a date
            // unless it is a free fling, so date jumps run at constant speed.
            if(System.currentTimeMillis() > mFreeSpinTime && (!mFastScroll || mFreeFling)) {
                mDx *= mFrictionCoef;
            }



            if(mFreeFling) {
                if (Math.abs(mDx) > 15) {
                    scrollHorizontally(mDx, false);
                    postDelayed(this, 16);
                } else {
                    endFling(true);
                }
            } else {
                // Target mode keeps at least the minimum speed so the scroll doesn't stall before
                // arriving.
                if (Math.abs(mDx) < mMinimumSpeedX)
                    mDx = mDx < 0 ? -mMinimumSpeedX : mMinimumSpeedX;

                // The last step scrolls only the remainder. With a 100 px target and 40 px steps,
                // 40 and 80 are scrolled; the third step would reach 120, so 100 - (120 - 40) = 20
                // px is scrolled with isScroller true, which lets scrollHorizontally round onto a
                // day edge.
                mScrolled += mDx;
                if (Math.abs(mScrolled) < Math.abs(mScrollDistanceX)) {
                    scrollHorizontally(mDx, false);
                    postDelayed(this, 16);
                } else {
                    // A fast scroll postponed event loading; it is checked once the destination is
                    // reached.
                    if(mFastScroll) {
                        mFastScroll = false;
                        checkEventLoading();
                    }
                    scrollHorizontally(mScrollDistanceX - (mScrolled - mDx), true);
                    endFling(false);
                }
            }
        }

        public void stopScroller() {
            mStopped = true;
        }

        /**
         * Clears the scroll state and records the time used by the 100 ms paging guard; when
         * updateJulianDay is true, snapToDay reuses this runnable to settle on a day edge.
         */
        private void endFling(boolean updateJulianDay) {
            mFlingActiveHorizontal = false;
            mScrollActiveHorizontal = false;
            if(mFastScroll) {
                mFastScroll = false;
                checkEventLoading();
            }
            mLastWeekChange = System.currentTimeMillis();
            if (updateJulianDay)
                snapToDay();
        }
    }

    public interface OnSelectProFeatureListener {}

    private class RunScrollerVertical implements Runnable {

        private float mMinimumSpeedY;
        private float mDy;
        private long mFreeSpinTime;
        private boolean mStopped = false;

        /**
         * Per-frame step of -velocity × 0.009, so 2000 px/s gives -18 px per frame; friction
         * starts after 200 ms and the fling stops at 3 dp per frame or less.
         */
        public void init(float initialVelocityY) {
            mDy = -initialVelocityY * 0.009f;
            mMinimumSpeedY = 3.0f * getResources().getDisplayMetrics().density;
            mFreeSpinTime = System.currentTimeMillis() + 200;
            mFlingActiveVertical = true;
            mStopped = false;
        }

        @Override
        public void run() {
            if(mStopped) {
                endFling();
                return;
            }

            // decelerate after free spin ends
            if (System.currentTimeMillis() > mFreeSpinTime) {
                mDy *= 0.92f;
            }

            // Each frame scrolls by mDy; scrollVertically clamps at the top and bottom, while the
            // scroller keeps running until the speed has decayed.
            if (Math.abs(mDy) > mMinimumSpeedY) {
                MultiDayView.this.scrollVertically(mDy);
                postDelayed(this, 16); // execute every screen refresh (60Hz)
            } else {
                endFling();
            }
        }

        public void stopScroller() {
            mStopped = true;
        }

        private void endFling() {
            mFlingActiveVertical = false;
            mScrollActiveVertical = false;
        }
    }

    private class AllDayAreaAnimator implements Runnable {

        private float mDy;
        private float mDestinationHeight;

        /**
         * The step is a quarter of the starting distance and stays fixed; the run that passes the
         * destination clamps to it. From 60 to 120 px: 75, 90, 105, 120, then 135 is clamped to
         * 120, so five frames.
         */
        public void init(float destinationHeight) {
            mDestinationHeight = destinationHeight;
            mDy = (destinationHeight - mHeightAllDayArea) / 4.0f;
        }

        @Override
        public void run() {
            mHeightAllDayArea += mDy;
            // Collapsing ends here and returns after its own redraw request.
            if(mDy < 0.0f && mHeightAllDayArea < mDestinationHeight) {
                mHeightAllDayArea = mDestinationHeight;
                mExpandCollapseAreaTouched = false;
                mRecalculateValues = true;
                invalidate();
                return;
            }
            else if(mDy > 0.0f && mHeightAllDayArea > mDestinationHeight) {
                // Expanding clamps, clears the pressed state and falls through to the shared
                // recalculation without reposting.
                mHeightAllDayArea = mDestinationHeight;
                mExpandCollapseAreaTouched = false;
            }
            else {
                postDelayed(this, 16); // execute every screen refresh (60Hz)
            }
            // The strip height changes mHeightForEvents and with it the minute scale, so sizes are
            // recalculated on the next draw.
            mRecalculateValues = true;
            invalidate();
        }
    }

    private class EventAnimatorHorizontal implements Runnable {

        private float mDx;
        private int mDestJulianDay;

        /**
         * Computes the screen x of the destination day's column and moves one seventh of the gap
         * per frame.
         */
        public void init(int destinationJulianDay) {
            mDestJulianDay = destinationJulianDay;
            float xDestination;
            if(mRightToLeftLayout)
                xDestination = ((mDayNumber - (destinationJulianDay - mJulianStartDay) - 1) * mWidthPerDay - mTranslateX);
            else
                xDestination = (mWidthBarLeft + (destinationJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX);
            mDx = (xDestination - mDraggedEventX) / 7.0f;
        }

        @Override
        public void run() {
            mDraggedEventX += mDx;
            float xDestination;

            // The destination is recomputed every frame because a drag scroller may change
            // mTranslateX meanwhile; once the event reaches or passes it, it is placed exactly and
            // the animation stops.
            if(mRightToLeftLayout)
                xDestination = ((mDayNumber - (mDestJulianDay - mJulianStartDay) - 1) * mWidthPerDay - mTranslateX);
            else
                xDestination = (mWidthBarLeft + (mDestJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX);

            if((mDx < 0.0f && mDraggedEventX > xDestination) || (mDx > 0.0f && mDraggedEventX < xDestination)) {
                postDelayed(this, 16);
            }
            else {
                mDraggedEventX = xDestination;
            }
            invalidate();
        }
    }

    private class EventAnimatorVertical implements Runnable {

        private float mDy;
        private float mDestHour;

        public void init(float destinationHour) {

            mDestHour = destinationHour;
            // Duration in hours from the begin and end times in milliseconds.
            float eventDurationInHours = ((float) (mDraggedEvent.getEnd() - mDraggedEvent.getBegin())) / (60.0f * 60.0f * 1000.0f);
            mDestHour = Math.max(mDestHour, 0.0f);
            // keep the end time from exceeding 24:00
            mDestHour = Math.min(mDestHour, 24.0f - eventDurationInHours);
            // Screen y of the destination hour after clamping; a 2-hour event can start no later
            // than 22.0.
            float yDestination = mHeightBarTop + mHeightAllDayArea + mDestHour * mHeightPerHour - mTranslateY;
            mDy = (yDestination - mDraggedEventY) / 7.0f;
        }

        @Override
        public void run() {
            mDraggedEventY += mDy;
            // Recomputed every frame because scrolling changes mTranslateY; steps of one seventh
            // of the initial gap until the target is reached or passed.
            float yDestination = mHeightBarTop + mHeightAllDayArea + mDestHour * mHeightPerHour - mTranslateY;

            if((mDy < 0.0f && mDraggedEventY > yDestination) || (mDy > 0.0f && mDraggedEventY < yDestination)) {
                postDelayed(this, 16);
            }
            else {
                mDraggedEventY = yDestination;
            }
            invalidate();
        }
    }

    /**
     * Reads settings and theme colors and prepares paints. The layout direction is read before
     * setValuesPartlyDependingOnTextSize because its label tables depend on it. Sizes that need
     * the canvas are left to the first draw, and init must still supply the start day and the
     * listeners.
     */
    public MultiDayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHandler = new Handler(Looper.getMainLooper());

        mContext = context;
        mActivity = context instanceof MainActivity ? (BaseActivity) context : context instanceof EditActivity ? (BaseActivity) context : null;

        setHapticFeedbackEnabled(true);

        // Digit choice matters only in right-to-left layout.
        mRightToLeftLayout = Util.isRightToLeft(mContext);
        if (mRightToLeftLayout) {
            mUseEasternArabicDigits = Util.useEasternArabicDigits();
        }

        mDetector = new GestureDetectorCompat(context, this);
        mScaleDetector = new ScaleGestureDetector(context, this);
        // Quick scale lets a double tap followed by a vertical drag zoom with one finger.
        mScaleDetector.setQuickScaleEnabled(true);

        // The view listens to itself, so onTouch sees every touch before passing it to the
        // detectors.
        setOnTouchListener(this);
        setOnGenericMotionListener(this);

        mCoreStartTime = Settings.Time.getStartTime(mContext);
        mCoreEndTime = Settings.Time.getEndTime(mContext);
        mDurationCoreTime = mCoreEndTime - mCoreStartTime;
        // 1440 minutes in a day
        mScaleFactorYMin = (float) mDurationCoreTime / 1440.0f;
        mScaleFactorYMax = (float) mDurationCoreTime / 60.0f;

        mDayNumber = Settings.Week.getWeekViewStartupDays(mContext);
        // Uses the day count from settings; init calls it again with the count actually shown.
        computeShowColorizedDays();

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
        mWidthBarLeft = getResources().getDimension(R.dimen.week_bar_left_width) + 1.0f;
        mPaddingAllDayEvent = getResources().getDimension(R.dimen.week_all_day_event_padding);

        mContext.getTheme().resolveAttribute(R.attr.week_grid_dividers, value, true);
        mPaintLine.setColor(getResources().getColor(value.resourceId));
        mPaintLine.setStyle(Paint.Style.STROKE);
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
        mTriangleWidth = mTriangleHeight * 2;
        mPaddingTriangle = getResources().getDimension(R.dimen.week_triangle_padding);

        // Condensed face for event text; the paint sizes are set later by calculateTextSizes.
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
        mPaintTimeAndDaysBold.setColor(getResources().getColor(value.resourceId));

        mFontSizeTitleFactor = Settings.UiFontsize.getFontWeekTitle(mContext) / 100.0f;
        float fontSizeTimeFactor = Settings.UiFontsize.getFontWeekTime(mContext) / 100.0f;
        float fontSizeLocationFactor = Settings.UiFontsize.getFontWeekLocation(mContext) / 100.0f;
        // The time and location spans are given relative to the title size: with title 120 % and
        // time 120 %, the time factor becomes 1.2 / 1.2 = 1.0.
        if (mFontSizeTitleFactor != 1.0f) {
            fontSizeTimeFactor /= mFontSizeTitleFactor;
            fontSizeLocationFactor /= mFontSizeTitleFactor;
        }

        mRoundCorners = Settings.Ui.getRoundCorners(mContext) ? getResources().getDimension(R.dimen.week_view_round_corners) : 0;

        // The first factor goes to the time span and the second to the location span.
        setValuesPartlyDependingOnTextSize(context, fontSizeTimeFactor, fontSizeLocationFactor);
    }

	/**
	 * Derives text-based measurements, label tables, weekday colors and many settings. Colored
	 * text starts at 1.15 × the base size × the title factor; calculateTextSizes later resizes it
	 * by the day count.
	 */
	protected void setValuesPartlyDependingOnTextSize(Context context, float textSizeSpecial, float textSizeNormal) {
		mPaintColoredText.setAntiAlias(true);
		mPaintColoredText.setTextSize(mEventTextSize * 1.15f * mFontSizeTitleFactor);
		mPaintColoredText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

		// General text size attributes which are dependent on textSize
		mAllDayEventHeight = mPaintColoredText.getFontSpacing() + mPaddingAllDayEvent * 2;
		// Initial strip of two lines plus paddings, matching mCurrentLinesAllDayEvents = 2 below.
		// With bar height 40 and padding 4: (40 + 4) × 2 + 4 = 92.
		mHeightAllDayArea = (mAllDayEventHeight + mPaddingAllDayEvent) * 2 + mPaddingAllDayEvent;

		// The height of the digit 8 serves as label height for vertical centering.
		mPaintTimeAndDays.getTextBounds("8", 0, 1, mBounds);
		if (mRightToLeftLayout) {
			mPaintTimeAndDays.setTextAlign(Paint.Align.RIGHT);
			mPaintTimeAndDaysBold.setTextAlign(Paint.Align.RIGHT);
		}
		mTimeAndDaysHeight = mBounds.height();
		mTimeLeftPaddingLeft = getResources().getDimension(R.dimen.week_bar_left_padding_left);
		mTimeLeftPaddingTop = getResources().getDimension(R.dimen.week_bar_left_padding_top);
		mDaysTopPaddingLeft = getResources().getDimension(R.dimen.week_bar_top_padding_left);
		// Centers the day labels vertically in the day bar.
		mDaysTopPaddingTop = (mHeightBarTop - mTimeAndDaysHeight) / 2.0f;

		for (int i = 0; i < 24; i++) {
			// Zero padded in left-to-right layout, e.g. 7 becomes 07.
			mTimeStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i, mUseEasternArabicDigits) : (i < 10 ? "0" + i : String.valueOf(i));
		}
		for (int i = 0; i < 31; i++) {
			mDayOfMonthStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits) : String.valueOf(i + 1);
		}

		mTodayBorderWidth = mTimeLeftPaddingLeft * 0.8f;
		mPaintBGBorderToday.setStyle(Paint.Style.FILL);
		mPaintBGBorderToday.setColor(mColorToday);
		mPaintBGBorderToday.setAntiAlias(true);

		// All label widths are measured with the longest weekday, so the chosen length fits every
		// column.
		int currentLength = getLongestWeekDay();
		mWidthDayLong = getWidthOfDayString(DateUtils.LENGTH_LONG, currentLength);
		mWidthDayShort = getWidthOfDayString(DateUtils.LENGTH_SHORT, currentLength);
		mWidthDayVeryShort = getWidthOfDayString(DateUtils.LENGTH_SHORTEST, currentLength);
		mWidthDayOnlyNumber = getWidthOfDayString(-1, currentLength);

		// Context specific values which influence the behavior of the touch detection
		mFlingMinDistanceY = getResources().getDimension(R.dimen.week_fling_min_distance_y);

		// Background colors per weekday
		mColorBGWeekDays[0] = SettingsHelper.Themecolor.getSundayColor(mContext);
		mColorBGWeekDays[1] = SettingsHelper.Themecolor.getMondayColor(mContext);
		mColorBGWeekDays[2] = SettingsHelper.Themecolor.getTuesdayColor(mContext);
		mColorBGWeekDays[3] = SettingsHelper.Themecolor.getWednesdayColor(mContext);
		mColorBGWeekDays[4] = SettingsHelper.Themecolor.getThursdayColor(mContext);
		mColorBGWeekDays[5] = SettingsHelper.Themecolor.getFridayColor(mContext);
		mColorBGWeekDays[6] = SettingsHelper.Themecolor.getSaturdayColor(mContext);

		mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
		mShowTimes = Settings.Week.getWeekShowEventTime(mContext);
		mTimeFormat24Hours = DateFormat.is24HourFormat(context);

		Typeface typefaceLocation = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
		mTypefaceSpanLocation = new CustomTypefaceSpan("", typefaceLocation, textSizeNormal);
		// The time span is only needed when event times are shown.
		if (mShowTimes) {
			mTypefaceSpanTime = new CustomTypefaceSpan("", typefaceLocation, textSizeSpecial);
		}
		mTextLayoutExtraSpace = getResources().getDimension(R.dimen.week_text_layout_extra_space_vertical);

		mMaxFullAllDayLinesNotExpanded = Settings.Week.getWeekViewAllDayLines(mContext);
		mCurrentLinesAllDayEvents = 2;
		// Expand and collapse icons share one size, taken from the expand icon.
		mIconExpand = Util.getThemeDrawable(context, ContextCompat.getDrawable(mContext, R.drawable.ic_expand_more_24dp));
		mIconCollapse = Util.getThemeDrawable(context, ContextCompat.getDrawable(mContext, R.drawable.ic_expand_less_24dp));
		mIconExpandCollapseWidth = Math.round(mIconExpand.getMinimumWidth() / 1.5f);
		mIconExpandCollapseHeight = Math.round(mIconExpand.getMinimumHeight() / 1.5f);
		// Centers the icon in the time bar: a 60 px bar and a 24 px icon give 18.
		mPaddingLeftIconExpandCollapse = Math.round((mWidthBarLeft - mIconExpandCollapseWidth) / 2f);

		mDragScrollerHorizontal = new DragScrollerHorizontal();
		mDragScrollerVertical = new DragScrollerVertical();
		// On density 1 this is 0, so no edge lines are drawn.
		mHandleTopBottomLineHeight = Math.max(0, getResources().getDisplayMetrics().density - 1);

		// Special settings
		mDragAndDropFastModeEnabled = false;

		// Tolerance grows with density so a one-dp width change doesn't force a rebuild.
		mStaticLayoutTolerance = Math.max(1f, getResources().getDisplayMetrics().density);

		// A new event can be at most one day long.
		mDragNewEventDefaultDurationMinutes = Math.min(Settings.EventDefaults.getStandardEventTime(mContext), 24 * 60);

		mShowArrowsToOutOfSightEvents = Settings.Week.getWeekOutOfSightEvents(mContext);
		mIndicateStatus = Settings.Week.getWeekIndicateStatus(mContext);
		// Settings value 1 selects overlapping mode.
		mOverlappingItemsMode = Settings.Week.getWeekViewOverlappingEvents(mContext) == 1;
		mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
		mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
		// drag and drop mode started by a long press: 1, 2 or 4
		mDragAndDropModeLongPressDefault = Settings.Week.getWeekLongPress(mContext) == 0 ? 1 :
				(Settings.Week.getWeekLongPress(mContext) == 1 ? 2 : 4);
		mDragAndDropCopyIncludesAttendees = Settings.Week.getWeekCopyIncludesAttendees(mContext);
		mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);
		mIsDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));
		mFadePastEventsAlpha = mIsDarkTheme ? 75 : 150;

		Locale locale = Locale.getDefault();
		// The pattern depends on the locale language and the 12/24-hour mode.
		mDateFormatHoursMinutes = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours, true, true, locale.getLanguage()), locale);
		if (!mTimeFormat24Hours) {
			mDateFormatOnlyHours = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(false, false, true, locale.getLanguage()), locale);
		}
	}

	/**
	 * Sets the first day, the day count and the listeners, and must run before the first draw. The
	 * one-day view hides the day bar. mResetValues makes the next draw fit the core hours, and
	 * today's julian day is read from the current clock.
	 */
	public void init(long startDay, int dayNumber, OnDaysChangedListener onDaysChangedListener, LoadRequestListener loadRequestListener,
					 OnShowEventListener onShowEventListener, ActionModeDragAndDropListener actionModeDragAndDropListener,
					 OnNewEventPutInPlaceListener onNewEventPutInPlaceListener,
					 OnDoubleTapOnEventAreaListener onDoubleTapOnEventAreaListener,
					 OnSelectProFeatureListener onSelectProFeatureListener,
					 ActionModeMultiSelectionListener actionModeMultiSelectionListener) {

		mStartDay = startDay;
		mDayNumber = dayNumber;
		mOnDaysChangedListener = onDaysChangedListener;
		mLoadRequestListener = loadRequestListener;
		mOnShowEventListener = onShowEventListener;
		mActionModeDragAndDropListener = actionModeDragAndDropListener;
		mOnNewEventPutInPlaceListener = onNewEventPutInPlaceListener;
		mOnDoubleTapOnEventAreaListener = onDoubleTapOnEventAreaListener;
		mActionModeMultiSelectionListener = actionModeMultiSelectionListener;

		if (dayNumber == 1) {
			mHeightBarTop = 0;
		}

		// Fling thresholds depend on whether one day or several are shown.
		setFlingMinDistanceX(dayNumber);
		mStartDayBeforeScroll = mStartDay;
		mResetValues = true;

		mCalendar.setTimeInMillis(mStartDay);
		mJulianStartDay = SharedDateTimeUtil.getJulianDay(mCalendar);

		// Get the current date
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendar);

		computeShowColorizedDays();
	}

	public void setOnPopupMenuActionListener(OnPopupMenuActionListener onPopupMenuActionListener) {
		this.mOnPopupMenuActionListener = onPopupMenuActionListener;
	}

	/**
	 * Appends the drawer's new event, plus one duplicate per following day when it is an Event
	 * spanning days.
	 */
	private void addEventCreationDrawerEventToList(boolean sortAndNotify) {
		if (mEventList == null) {
			mEventList = new ArrayList<>();
		}
		mEventList.add(mEventCreationDrawerNewEvent);

		// a multi-day event gets a duplicate for each following day
		if (mEventCreationDrawerNewEvent instanceof Event
				&& mEventCreationDrawerNewEvent.getStartDay() < mEventCreationDrawerNewEvent.getEndDay()) {
			for (int day = mEventCreationDrawerNewEvent.getStartDay() + 1; day <= mEventCreationDrawerNewEvent.getEndDay(); day++) {
				Event item = (Event) mEventCreationDrawerNewEvent.cloneItem(mActivity, false, false);
				// Each duplicate begins at midnight of its day in the event's own time zone, with
				// start minute 0.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(mEventCreationDrawerNewEvent.getTimeZone()));
				calendar.setTimeInMillis(mEventCreationDrawerNewEvent.getBegin());
				SharedDateTimeUtil.setToMidnight(calendar);
				calendar.add(Calendar.DAY_OF_YEAR, day - mEventCreationDrawerNewEvent.getStartDay());
				item.setMultiDayDuplicate(true);
				item.setBegin(calendar.getTimeInMillis());
				item.setStartDay(day);
				item.setStartMinute(0);
				// skip the last day if a timed event ends exactly at midnight
				if (item.isAllDay() || item.getEndMinute() != 0 || day != mEventCreationDrawerNewEvent.getEndDay()) {
					mEventList.add(item);
				}
			}
		}
		// Keeps the cached size in step with the list.
		mEventListSize = mEventList.size();

		// restoreDraggedEvents passes false because setEvents sorts after restoring.
		if (sortAndNotify) {
			EventUtil.sortEvents(mEventList);
			eventsChanged();
		}
	}

	/**
	 * Requests a window of 42 days before the first day and 42 after the last; with start 2460000
	 * and 7 days the range is 2459958 to 2460049. A running new-event placement is ended.
	 */
	public void initialLoad() {
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendar);

		mMinDay = mJulianStartDay - 42;
		mMaxDay = mJulianStartDay + mDayNumber + 42;
		loadRequest();

		if (mDragAndDropMode == 3) {
			endNewEventDrag();
		}
	}

	public void loadRequest() {
		if (mLoadRequestListener != null) {
			mLoadRequestListener.onLoadRequest(mMinDay, mMaxDay, mJulianStartDay - 14, mJulianStartDay + mDayNumber + 14);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		doDraw(canvas);
	}

	/**
	 * Paints layers bottom to top; the order decides what covers what. The all-day background
	 * comes after the timed events, so events scrolled above the timed area are hidden, and the
	 * time bar comes after both. A timed dragged event sits above the grid but below the all-day
	 * strip, an all-day one above the all-day events.
	 */
	private void doDraw(Canvas canvas) {
		setValues(canvas);

		if (mDrawBGWeekdays) {
			drawBGColors(canvas);
		}
		drawHorizontalLines(canvas);

		// Deferred positioning requested before the minute height was known.
		if (mComputePositions) {
			computeEventPositions();
		}
		// Nur non all day event
		drawNonAllDayEvents(canvas);

		if (mHeightBarTop != 0) {
			drawDayBarTop(canvas);
		}
		drawVerticalLines(canvas);

		// Handles also extend the week-start divider over the whole height.
		if (mDragAndDropMode != 0 && !mViewDisabled) {
			if (mDraggedEventShowHandles) {
				drawWeekStartDivider(canvas, false, true);
			}
			if (mDraggedEvent != null && !mDraggedEvent.isAllDay()) {
				drawDraggedEvent(canvas);
			}
		}

		drawAllDayAreaBGAndLines(canvas);

		drawWeekStartDivider(canvas, true, !mDraggedEventShowHandles);

		// Nur allDay events
		drawAllDayEvents(canvas);

		if (mDragAndDropMode != 0 && mDraggedEvent != null && mDraggedEvent.isAllDay() && !mViewDisabled) {
			drawDraggedEvent(canvas);
		}

		drawTimeBarLeft(canvas);

		drawBorders(canvas);

		if (mAllDayAreaCanBeCollapsed) {
			drawExpandCollapse(canvas);
		}

		if (mViewDisabled) {
			drawDisableRect(canvas);
		}
	}

	/**
	 * Recomputes sizes only when a flag asks for it, using the canvas size.
	 */
	private void setValues(Canvas canvas) {
		if (mResetValues || mRecalculateValues) {
			mHeight = canvas.getHeight();
			mWidth = canvas.getWidth();

			recalculateValues(mResetValues);

			mResetValues = false;
			mRecalculateValues = false;
		}
	}

	/**
	 * Without a reset it keeps the visible span: start minute and minutes shown are read at the
	 * old scale, then fitted into the new height. At 1 px per minute, mTranslateY 480 and 600 px
	 * visible mean 8:00 and 600 minutes; if the area shrinks to 500 px, the scale becomes 500/600
	 * and mTranslateY 400.
	 */
	private void recalculateValues(boolean resetValues) {
		int coreStartTime, durationCoreTime;
		if (resetValues) {
			coreStartTime = mCoreStartTime;
			durationCoreTime = mDurationCoreTime;
		} else {
			coreStartTime = Math.round(mTranslateY / mHeightPerMinute);
			durationCoreTime = Math.round((mTranslateY + mHeightForEvents) / mHeightPerMinute) - coreStartTime;
		}

		mHeightForEvents = mHeight - mHeightBarTop - mHeightAllDayArea + 1;

		// Width per day includes the hairline: (1080 - 61 + 1) / 7 ≈ 145.7.
		mWidthPerDay = (mWidth - mWidthBarLeft + 1) / mDayNumber;

		if (mOverlappingItemsMode) {
			// Overlapping indent is a quarter of the column.
			mIndentOverlapping = mWidthPerDay / 4;
		}

		mHeightPerMinute = mHeightForEvents / durationCoreTime;
		mHeightPerHour = mHeightPerMinute * 60;

		if (mDragAndDropMode != 0) {
			recalculateDragAndDropAccuracy();
		}

		// Puts the same start minute at the top at the new scale.
		mTranslateY = coreStartTime * mHeightPerMinute;

		mNumberOfHorizontalLines = (int) Math.ceil(mHeightForEvents / mHeightPerHour) + 1;

		if (resetValues) {
			// A reset makes the current scale the default and the zoom factor 1.
			mHeightPerMinuteDefault = mHeightPerMinute;

			// Reset the scale
			mScaleFactorY = 1;

			// The first reset after sizes are known also computes text sizes and headers.
			if (mAbbrevDayStrings == 0 || !mCalculateTextSizesCalled) {
				dayNumberChanged();
			}
		} else {
			// Otherwise the default is recomputed for the new height and the zoom becomes the
			// ratio of the kept scale to it.
			mHeightPerMinuteDefault = mHeightForEvents / mDurationCoreTime;
			mScaleFactorY = mHeightPerMinute / mHeightPerMinuteDefault;
		}
	}

	// snap interval (in hours) used when dragging items vertically
	private void recalculateDragAndDropAccuracy() {
		// Setting 0 picks the step from the zoom: above 200 dp per hour 1 minute, above 55 dp 5
		// minutes, above 35 dp 15, above 20 dp 30, otherwise 60. A nonzero setting gives minutes,
		// e.g. 15 becomes 0.25 h.
		int dragAndDropInterval = Settings.Week.getWeekDragAndDropInterval(mContext);
		if(dragAndDropInterval == 0) {
			float heightPerHourDp = mHeightPerHour / getResources().getDisplayMetrics().density;
			if(Util.isWindows() && Util.drawerIsShownPermanently(mContext)) {
				heightPerHourDp /= 1.4f;
			}
			if(heightPerHourDp > 200) {
				mDragVerticalAccuracy = 1 / 60f;
			} else if(heightPerHourDp > 55) {
				mDragVerticalAccuracy = 5 / 60f;
			} else if(heightPerHourDp > 35) {
				mDragVerticalAccuracy = 0.25f;
			} else if(heightPerHourDp > 20) {
				mDragVerticalAccuracy = 0.5f;
			} else {
				mDragVerticalAccuracy = 1f;
			}
		} else {
			mDragVerticalAccuracy = dragAndDropInterval / 60f;
		}
	}

   /**
    * Target height is lines × (bar height + padding) + padding, e.g. 3 × (40 + 4) + 4 = 136.
    * During fast scrolling or when the strip can't collapse, the height is set directly without
    * animation.
    */
   private void animateAllDayArea() {
        if (!mFastScroll && mAllDayAreaCanBeCollapsed) {
            mAllDayAreaAnimator.init(mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)
                    + mPaddingAllDayEvent);
            post(mAllDayAreaAnimator);
        } else {
            mHeightAllDayArea = mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)
                    + mPaddingAllDayEvent;
        }
    }

	/**
	 * Header animations share one runnable; init sets the direction.
	 */
	private void addHeader() {
		mHeaderAnimator.init(false);
		post(mHeaderAnimator);
	}

	private void removeHeader() {
		mHeaderAnimator.init(true);
		post(mHeaderAnimator);
	}

	/**
	 * Scales event text by the day count n: f = 1 / ((n - 7) / 30 + 1), clamped to 0.85..1.15.
	 * Seven days give 1; one day gives 1.25, clamped to 1.15; fourteen days about 0.81, clamped to
	 * 0.85. The title size setting then multiplies the result.
	 */
	private void calculateTextSizes() {
		mCalculateTextSizesCalled = true;
		float newSize;
		float f = (mDayNumber - 7) / 30f;
		f = 1 / (f + 1);
		f = Math.min(f, 1.15f);
		f = Math.max(f, 0.85f);
		newSize = f;
		if (mFontSizeTitleFactor != 1.0f)
			newSize =  newSize * mFontSizeTitleFactor;
		mPaintWhiteText.setTextSize(Math.round(mEventTextSize * newSize));
        mPaintBlackText.setTextSize(Math.round(mEventTextSize * newSize));
        mPaintColoredText.setTextSize(Math.round(mEventTextSize * newSize));
        mPaintFadePastEventsLightThemeText.setTextSize(Math.round(mEventTextSize * newSize));
        // The narrowest text area comes from a sample time: 80 % of 88:88 in 24-hour mode, 55 % of
        // 88:8888 otherwise. The same bounds give the text height used below.
        if(mTimeFormat24Hours) {
			mPaintWhiteText.getTextBounds("88:88", 0, 5, mBounds);
			mTextMinWidth = mBounds.width() * 0.8f;
		} else {
			mPaintWhiteText.getTextBounds("88:8888", 0, 7, mBounds);
			mTextMinWidth = mBounds.width() * 0.55f;
		}
		float newTextHeight = mBounds.height();
		float reduceTextPaddingPart0 = (mPaintWhiteText.getFontSpacing() - newTextHeight) / 2f;
		
		mTextPaddingReduceVertical = reduceTextPaddingPart0;
		
		// Wider columns keep the full padding; four or more days use two thirds.
		if(mDayNumber > 3) {
			mTextPadding = Math.round(reduceTextPaddingPart0 * 0.67);
		} else {
			mTextPadding = Math.round(reduceTextPaddingPart0);
		}
		
		// Width a time needs in a label; getEventLayout compares against it.
		mTimeTextWidth = mBounds.width() + mTextPadding * 2;
		
		
		mPaintColoredText.getTextBounds("AgT", 0, 3, mBounds);
		
		mAllDayTextFontSpacing = mPaintColoredText.getFontSpacing();
        mAllDayTextClipBottom1Line = (Math.round(mAllDayEventHeight));
        // Two-line clip uses three font spacings when that is less than twice the one-line clip,
        // otherwise two; the one-line clip then loses the bottom padding.
        mAllDayTextClipBottom2Lines = mAllDayTextFontSpacing * 3 < mAllDayTextClipBottom1Line * 2 ? Math.round(mAllDayTextFontSpacing * 3) : Math.round(mAllDayTextFontSpacing * 2);
        mAllDayTextClipBottom1Line -= Math.round(mPaddingAllDayEvent);

		mTextPaddingTopAllDayEvent = (mAllDayEventHeight - mBounds.height()) / 2f - (mAllDayTextFontSpacing - mBounds.height()) / 2f - 1;
		
		// Minimum event height is the text height plus four paddings; the two-line threshold and
		// the scrolled-out text area follow from the font spacing.
		mEventMinHeight = newTextHeight + mTextPadding * 4;
		mEventMinHeightTwoLines = newTextHeight + mTextPadding * 2 + mPaintWhiteText.getFontSpacing() - mTextLayoutExtraSpace;
        mEventMinVerticalTextAreaBeforeScroll = mTextPadding + mPaintWhiteText.getFontSpacing() * 2;
	}

	/**
	 * Recomputes column-dependent values; does nothing before the first layout, while mWidth is
	 * still 0.
	 */
	private void dayNumberChanged() {
		if(mWidth != 0) {
			computeMaxColumnAllDayEvents();
			calculateTextSizes();
			mWidthPerDay = (mWidth - mWidthBarLeft + 1f) / mDayNumber;
			if(mOverlappingItemsMode)
			    mIndentOverlapping = mWidthPerDay / 4;
			recalculateDayPaddingAndStrings();

		}
	}

	/**
	 * Picks the longest header length that fits the column and centers it; weekday strings are
	 * rebuilt only when the length changes.
	 */
	private void recalculateDayPaddingAndStrings() {
		int oldAbbrevDayStrings = mAbbrevDayStrings;
		if (mWidthPerDay > mWidthDayLong) {
			mAbbrevDayStrings = DateUtils.LENGTH_LONG;
			recalculateDaysTopPaddingLeft(mWidthDayLong);
		} else if (mWidthPerDay > mWidthDayShort) {
			mAbbrevDayStrings = DateUtils.LENGTH_SHORT;
			recalculateDaysTopPaddingLeft(mWidthDayShort);
		} else if (mWidthPerDay > mWidthDayVeryShort) {
			mAbbrevDayStrings = DateUtils.LENGTH_SHORTEST;
			recalculateDaysTopPaddingLeft(mWidthDayVeryShort);
		} else {
			mAbbrevDayStrings = -1;
			recalculateDaysTopPaddingLeft(mWidthDayOnlyNumber);
		}
		
		if(mAbbrevDayStrings != oldAbbrevDayStrings) {
			recalculateDayStrings();
		}
	}

	/**
	 * DateUtils numbers weekdays from 1 for Sunday, so index i holds day i + 1. For -1 the old
	 * strings stay, but getDayString no longer reads them.
	 */
	private void recalculateDayStrings() {
		if(mAbbrevDayStrings != -1) {
			for(int i = 0; i < 7; i++) 
				mDayOfWeekStrings[i] = DateUtils.getDayOfWeekString(1 + i, mAbbrevDayStrings) + " ";
		}
	}

	/**
	 * When the default padding on both sides doesn't fit, the label is centered: column 100, label
	 * 80 and default 12 give (100 - 80) / 2 = 10. A label wider than the column gets 0.
	 */
	private void recalculateDaysTopPaddingLeft(float headersStringWidth) {
		float defaultTopPaddingLeft = getResources().getDimension(R.dimen.week_bar_top_padding_left);
		if(mWidthPerDay - headersStringWidth < 2 * defaultTopPaddingLeft) {
			mDaysTopPaddingLeft = (mWidthPerDay - headersStringWidth) / 2f;
			if(mDaysTopPaddingLeft < 0) {
				mDaysTopPaddingLeft = 0;
			}
		} else {
			mDaysTopPaddingLeft = defaultTopPaddingLeft;
		}
	}

	/**
	 * Fills the all-day strip, tints each visible day's part and draws the day separators.
	 */
	private void drawAllDayAreaBGAndLines(Canvas c) {
		if(mRightToLeftLayout) {
			c.drawRect(0, mHeightBarTop + 1, mWidth - mWidthBarLeft - 1, mHeightBarTop + mHeightAllDayArea - 1, mPaintAllDayAreaBG);
		} else {
			c.drawRect(mWidthBarLeft + 1, mHeightBarTop + 1, mWidth, mHeightBarTop + mHeightAllDayArea - 1, mPaintAllDayAreaBG);
		}

        mCalendar.setTimeInMillis(mStartDay);
        // Weekday index 0 for Sunday, advanced with the days and wrapped at 7.
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		int currentDay = mJulianStartDay;
        int dayNumberPlus = 0;
        // A partly scrolled view shows one extra column.
        if(mTranslateX != 0) dayNumberPlus = 1;
        int dayNumber = mJulianStartDay + mDayNumber + dayNumberPlus;
        
        float xPosition = 0;
        if(mRightToLeftLayout) {
        	xPosition = -mTranslateX + ((float) mDayNumber - 1) * mWidthPerDay;
        } else {
        	xPosition = -mTranslateX + mWidthBarLeft;
        }
        
        while (currentDay < dayNumber) {
	        
	        int color;
            boolean drawBorder = false;

            // Color priority: colorized day, then today, then the weekday color. Today on a
            // colorized day keeps that color and gets a border in the today color instead.
            if(mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(currentDay)) {
                color = mColorizedDays.get(currentDay);
                if(currentDay == mJulianToday)
                    drawBorder = true;
            } else if (currentDay == mJulianToday) {
                color = mColorToday;
            }
            else {
	        	color = mColorBGWeekDays[day];
	        }
	        // Days whose color equals the body background are left untinted.
	        if(color != mColorBodyBG && mDrawBGWeekdays) {
	        	mPaintRect.setColor(color);

                if(drawBorder) {
                    float xBorder = xPosition;
                    // In left-to-right layout the tint stops at the time bar.
                    if (!mRightToLeftLayout)
                        xBorder = Math.max(xPosition, mWidthBarLeft + 1);
                    c.drawRect(xBorder, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + mHeightAllDayArea - 1, mPaintRect);
                    // Border strips on the left, right and top of today's all-day part.
                    c.drawRect(xBorder, mHeightBarTop + 1, xBorder + mTodayBorderWidth, mHeightBarTop + mHeightAllDayArea - 1, mPaintBGBorderToday);
                    c.drawRect(xPosition + mWidthPerDay - mTodayBorderWidth, mHeightBarTop + 1, xPosition + mWidthPerDay,mHeightBarTop + mHeightAllDayArea - 1, mPaintBGBorderToday);
                    c.drawRect(xBorder, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + 1 + mTodayBorderWidth, mPaintBGBorderToday);
                }
                else {
                    if(mRightToLeftLayout)
                        c.drawRect(xPosition, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + mHeightAllDayArea - 1, mPaintRect);
                    else {
                        float usedWidth = Math.max(xPosition, mWidthBarLeft + 1);
                        c.drawRect(usedWidth, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + mHeightAllDayArea - 1, mPaintRect);
                    }
                }

            }
				
	        		
	        currentDay++;	
        	day++;
        	
	       	if(day >= 7) day -= 7;
	       	
	       	if(mRightToLeftLayout) {
	       		xPosition -= mWidthPerDay;
	       	} else {
	       		xPosition += mWidthPerDay;
	       	}
		}

        currentDay = mJulianStartDay;
		
		if(mRightToLeftLayout) {
			xPosition = -mTranslateX;
		} else {
			xPosition = -mTranslateX + mWidthBarLeft;
		}
		// In left-to-right layout, separators at or left of the time bar edge are skipped.
		while (currentDay < dayNumber) {
			if(xPosition > mWidthBarLeft || mRightToLeftLayout)
	        	c.drawLine(xPosition, mHeightBarTop + 1, xPosition, mHeightBarTop + mHeightAllDayArea - 1, mPaintLine);
            currentDay++;
        	xPosition += mWidthPerDay;
        	

		}
	}

    /**
     * Same color rules as the all-day strip, applied to the timed area down to the bottom; today's
     * border strips run left, right and along the bottom.
     */
    private void drawBGColors(Canvas c) {
        mCalendar.setTimeInMillis(mStartDay);
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        int currentDay = mJulianStartDay;
        int dayNumberPlus = 0;
        if(mTranslateX != 0) dayNumberPlus = 1;
        int dayNumber = mJulianStartDay + mDayNumber + dayNumberPlus;

        float xPosition = 0;
        if(mRightToLeftLayout) {
            xPosition = -mTranslateX + ((float) mDayNumber - 1) * mWidthPerDay;
        } else {
            xPosition = -mTranslateX + mWidthBarLeft;
        }

        while (currentDay < dayNumber) {

            int color;
            boolean drawBorder = false;

            if(mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(currentDay)) {
                color = mColorizedDays.get(currentDay);
                if(currentDay == mJulianToday)
                    drawBorder = true;
            } else if (currentDay == mJulianToday) {
                color = mColorToday;
            }
            else {
                color = mColorBGWeekDays[day];
            }
            
	                if(color != mColorBodyBG){
                        mPaintRect.setColor(color);
                        float usedWidth = xPosition;
                        if (!mRightToLeftLayout)
                            usedWidth = Math.max(xPosition, mWidthBarLeft);
                        c.drawRect(usedWidth, mHeightBarTop + mHeightAllDayArea + 1, xPosition + mWidthPerDay, mHeight, mPaintRect);

                        if(drawBorder) {
                            c.drawRect(usedWidth, mHeightBarTop + mHeightAllDayArea + 1, usedWidth + mTodayBorderWidth, mHeight, mPaintBGBorderToday);
                            c.drawRect(xPosition + mWidthPerDay - mTodayBorderWidth, mHeightBarTop + mHeightAllDayArea + 1, xPosition + mWidthPerDay, mHeight, mPaintBGBorderToday);
                            c.drawRect(usedWidth, mHeight - mTodayBorderWidth, xPosition + mWidthPerDay, mHeight, mPaintBGBorderToday);
                        }

                    }
            currentDay++;
            day++;

            if(day >= 7) day -= 7;

            if(mRightToLeftLayout) {
                xPosition -= mWidthPerDay;
            } else {
                xPosition += mWidthPerDay;
            }
        }

    }

	/**
	 * The first line is the first full hour below the top of the timed area. With top 150, 60 px
	 * per hour and mTranslateY 90 (1.5 h), it lands at 150 - 30 + 60 = 180, the 2:00 line.
	 */
	private void drawHorizontalLines(Canvas c) {
		float y = mHeightBarTop + mHeightAllDayArea - (mTranslateY % (mHeightPerHour)) + mHeightPerHour;
		// drawLines takes four floats per line: x1, y1, x2, y2.
		float[] horizontalLines = new float[mNumberOfHorizontalLines * 4];
		for(int i = 0; i < mNumberOfHorizontalLines * 4; i = i + 4) {
			horizontalLines[i] = (mRightToLeftLayout) ? 0 : mWidthBarLeft;
    	    horizontalLines[i+1] = y;
    	    horizontalLines[i+2] = (mRightToLeftLayout) ? mWidth - mWidthBarLeft : mWidth;
    	    horizontalLines[i+3] = y;
    	    y += mHeightPerHour;
		}
        
		c.drawLines(horizontalLines, mPaintLine);
	    //if we don't fill the screen we want the bottom line to be visible
		if(y != mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
		    if(mRightToLeftLayout) {
	            c.drawLine(0, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mWidth - mWidthBarLeft, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mPaintLine);
	        } else {
	            c.drawLine(mWidthBarLeft, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mWidth, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mPaintLine);
	        }
		}
	}

	/**
	 * x starts one column before the first and is advanced before each line, so lines fall on the
	 * right edge of each column.
	 */
	private void drawVerticalLines(Canvas c) {
		float x = 0;
		if(mRightToLeftLayout) {
			x = -mTranslateX - mWidthPerDay;
		} else {
			x = -mTranslateX + mWidthBarLeft;
		}
		
		float[] vertialLines = new float[mDayNumber * 4];
		for(int i = 0; i < mDayNumber * 4; i = i + 4) {
			x += mWidthPerDay;
			vertialLines[i] = x;
			vertialLines[i+1] = mHeightBarTop + mHeightAllDayArea;
			vertialLines[i+2] = x;
			vertialLines[i+3] = mHeight;
		}
		
		c.drawLines(vertialLines, mPaintLine );
	}

	/**
	 * Draws a divider at the left edge of each column whose weekday is mWeekStartDay, starting
	 * from the weekday in mCalendar as earlier draw steps left it; the second call in doDraw
	 * follows drawAllDayAreaBGAndLines, which sets it to mStartDay. cutOffByHeader starts the line
	 * at the day bar, goesToBottom ends it at the bottom.
	 */
	private void drawWeekStartDivider(Canvas c, boolean cutOffByHeader, boolean goesToBottom) {
		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
		// currentDay starts one ahead, so the x formula uses currentDay - mJulianStartDay - 1,
		// which is 0 for the first column.
		int currentDay = mJulianStartDay + 1;
        int dayNumberPlus = 0;
        if(mTranslateX != 0) dayNumberPlus = 1;
        int dayNumber = currentDay + mDayNumber + dayNumberPlus;
        float top = (cutOffByHeader) ? mHeightBarTop : mHeightBarTop + mHeightAllDayArea;
        float bottom = (goesToBottom) ? mHeight : mHeightBarTop + mHeightAllDayArea;
       while (currentDay < dayNumber + 1) {

            if(weekDay == mWeekStartDay) {
            	float x = 0;
            	if(mRightToLeftLayout) {
            		x = -mTranslateX + mWidth - mWidthBarLeft - mWidthPerDay * (currentDay - mJulianStartDay - 1);
            	} else {
            		x = -mTranslateX + mWidthBarLeft + mWidthPerDay * (currentDay - mJulianStartDay - 1) ;
            	}
        		if(x > mWidthBarLeft || mRightToLeftLayout)
            		c.drawLine(x, top, x, bottom, mPaintWeekStartLine);
            }

           currentDay++;
           weekDay++;
           
           if(weekDay > 7) {
        	   weekDay = weekDay - 7;
           }

		}
	}

    /**
     * Covers the corner beside the day bar and the all-day strip with the body color, or the
     * active color while the expand area is pressed, then draws the separating lines.
     */
    private void drawBorders(Canvas canvas) {
        float top = 1;
        float leftOfLeftClip = mRightToLeftLayout ? (mWidth - mWidthBarLeft) : 0;
        float rightOfLeftClip = mRightToLeftLayout ? mWidth : mWidthBarLeft;

        // top left border -----------------------------------------------------------------
        if (!mExpandCollapseAreaTouched) {
            // draw all-day top rect on one color
            canvas.drawRect(
                    leftOfLeftClip, top,
                    rightOfLeftClip,
                    mHeightBarTop + mHeightAllDayArea,
                    mPaintBodyBG);
        } else {
            // draw 1 color rect for daybar top
            canvas.drawRect(
                    leftOfLeftClip, top,
                    rightOfLeftClip,
                    mHeightBarTop,
                    mPaintBodyBG);
            // draw 1 color rect for all-day top
            mPaintRect.setColor(mColorActiveBG);
            canvas.drawRect(
                    leftOfLeftClip, mHeightBarTop + top,
                    rightOfLeftClip,
                    mHeightBarTop + mHeightAllDayArea,
                    mPaintRect);

        }
        // the vertical line next to the time bar
        canvas.drawLine(
                mRightToLeftLayout ? leftOfLeftClip : rightOfLeftClip,
                mHeightBarTop,
                mRightToLeftLayout ? leftOfLeftClip : rightOfLeftClip,
                mHeight,
                mPaintLine);
        // draw bottom of all-day area
        canvas.drawLine(
                0,
                mHeightBarTop + mHeightAllDayArea,
                mWidth,
                mHeightBarTop + mHeightAllDayArea,
                mPaintLine);
        // line below the day bar
        canvas.drawLine(
                0,
                mHeightBarTop,
                mWidth,
                mHeightBarTop,
                mPaintLine);
    }

    /**
     * mPaintRect is shared, so its alpha is reset after the overlay.
     */
    private void drawDisableRect(Canvas canvas) {
        mPaintRect.setColor(mColorDisabledEvents);
        mPaintRect.setAlpha(50);
        canvas.drawRect(
                0,
                0,
                mWidth,
                mHeight,
                mPaintRect
        );
        mPaintRect.setAlpha(255);
    }

    // draw the icon and remember its bounds for checking if it is clicked
    private void drawExpandCollapse(Canvas canvas) {
        // The expand icon shows when collapsed and more columns exist than lines shown; the
        // collapse icon when expanded beyond the collapsed limit. A limit of 10 disables the
        // expand icon.
        if (!mAllDayAreaIsExpanded && (mCurrentLinesAllDayEvents < mMaxColumnAllDayEvents)
                && mMaxFullAllDayLinesNotExpanded != 10 && mIconExpand != null) {
            // The icon sits at the bottom of the all-day part of the time bar, mirrored to the
            // right edge in right-to-left layout.
            if (mRightToLeftLayout) {
                mIconBoundsExpandCollapse.set(
                        mWidth - mPaddingLeftIconExpandCollapse - mIconExpandCollapseWidth,
                        Math.round(
                                mHeightBarTop
                                        + mHeightAllDayArea
                                        - mIconExpandCollapseHeight),
                        mWidth - mPaddingLeftIconExpandCollapse,
                        Math.round(mHeightBarTop + mHeightAllDayArea));
            } else {
                mIconBoundsExpandCollapse.set(
                        mPaddingLeftIconExpandCollapse,
                        Math.round(
                                mHeightBarTop
                                        + mHeightAllDayArea
                                        - mIconExpandCollapseHeight),
                        +mPaddingLeftIconExpandCollapse + mIconExpandCollapseWidth,
                        Math.round(mHeightBarTop + mHeightAllDayArea));
            }
            // Set the Drawable's bounds
            mIconExpand.setBounds(mIconBoundsExpandCollapse);
            // Draw the Drawable
            mIconExpand.draw(canvas);
        } else if (mAllDayAreaIsExpanded && (mCurrentLinesAllDayEvents > mMaxFullAllDayLinesNotExpanded) && mIconCollapse != null) {
            if (mRightToLeftLayout) {
                mIconBoundsExpandCollapse.set(
                        mWidth - mPaddingLeftIconExpandCollapse - mIconExpandCollapseWidth,
                        Math.round(
                                mHeightBarTop
                                        + mHeightAllDayArea
                                        - mIconExpandCollapseHeight),
                        mWidth - mPaddingLeftIconExpandCollapse,
                        Math.round(mHeightBarTop + mHeightAllDayArea));
            } else {
                mIconBoundsExpandCollapse.set(
                        mPaddingLeftIconExpandCollapse,
                        Math.round(
                                mHeightBarTop
                                        + mHeightAllDayArea
                                        - mIconExpandCollapseHeight),
                        +mPaddingLeftIconExpandCollapse + mIconExpandCollapseWidth,
                        Math.round(mHeightBarTop + mHeightAllDayArea));
            }
            // Set the Drawable's bounds
            mIconCollapse.setBounds(mIconBoundsExpandCollapse);
            // Draw the Drawable
            mIconCollapse.draw(canvas);
        }
    }

    // draw the left time bar
    private void drawTimeBarLeft(Canvas canvas) {
        // draw background of left bar
        if (mRightToLeftLayout) {
            canvas.drawRect(
                    mWidth - mWidthBarLeft,
                    mHeightBarTop + mHeightAllDayArea,
                    mWidth,
                    mHeight,
                    mPaintBodyBG);
        } else {
            canvas.drawRect(
                    0,
                    mHeightBarTop + mHeightAllDayArea,
                    mWidthBarLeft,
                    mHeight,
                    mPaintBodyBG);
        }

        // Marks the dragged event's time range in the time bar; -1 in either shadow value means
        // none was recorded this frame.
        if (mDragAndDropMode != 0
                && mDraggedEvent != null
                && !(mDraggedEventShadowY1 == -1 || mDraggedEventShadowY2 == -1)) {
            // DRAW DRAGGED EVENT SHADOW
            mPaintRect.setColor(mColorDraggedEventShadow);
            if (mRightToLeftLayout) {
                canvas.drawRect(
                        (mWidth - mWidthBarLeft) + 1,
                        mDraggedEventShadowY1,
                        mWidth,
                        mDraggedEventShadowY2,
                        mPaintRect
                );
            } else {
                canvas.drawRect(
                        0,
                        mDraggedEventShadowY1,
                        mWidthBarLeft - 1,
                        mDraggedEventShadowY2,
                        mPaintRect
                );
            }
        }

        // in case that next time labels would overlap, only every second one is drawn
        boolean hourIntervalIsTooSmall = mHeightPerHour < 2 * mTimeLeftPaddingTop + mTimeAndDaysHeight;

        // top limit for the labels: below the bars on top, one hour above the first label position
        float startY = mHeightBarTop
                + mHeightAllDayArea
                + mTimeAndDaysHeight
                + mTimeLeftPaddingTop - mHeightPerHour;

        // Labels are drawn while their baseline is above the bottom plus one text height, so the
        // last label may hang partly below.
        float endY = mHeight + mTimeAndDaysHeight;

        // y position of the first label, corrected by the scroll offset
        float yPos = startY + mHeightPerHour - mTranslateY;

        // draw time scale text values
        for (int i = 0; i < 24; ++i) {
            // Labels up to one hour above the timed area pass this test; drawBorders, which runs
            // later, paints over the part of the time bar beside the day bar and all-day strip.
            if (yPos >= startY && yPos < endY) {
                final int index;
                // 12-hour labels map 0 to 12 and 13..23 to 1..11.
                if (!mTimeFormat24Hours) {
                    // hour indices for 12 hours format
                    index = i == 0 ? 12 : (i > 12 ? i - 12 : i);
                } else {
                    // 24 hours format
                    index = i;
                }
                // small intervals skip every second line value
                if (!hourIntervalIsTooSmall || i % 2 == 0) {
                    if (mRightToLeftLayout) {
                        canvas.drawText(
                                mTimeStrings[index],
                                mWidth - mTimeLeftPaddingLeft,
                                yPos,
                                mPaintTimeAndDays);
                    } else {
                        canvas.drawText(
                                mTimeStrings[index],
                                mTimeLeftPaddingLeft,
                                yPos,
                                mPaintTimeAndDays);
                    }
                }
            }
            yPos += mHeightPerHour;
        }
    }

    /**
     * Informs the listener about a new event at the time in the vertical center of the view,
     * rounded to the drag and drop interval.
     */
    public void createEventInCenterOfView() {
        if (mOnNewEventPutInPlaceListener != null) {
            float startY = mHeightBarTop
                    + mHeightAllDayArea
                    + mTimeAndDaysHeight
                    + mTimeLeftPaddingTop;
            // Subtracting and adding one hour cancels, leaving the position of the first label.
            startY = startY - mHeightPerHour + mHeightPerHour - mTranslateY;

            // the y coordinate of the bottom
            float endY = mHeight + mTimeAndDaysHeight;

            // compute the actual time at the center relative to numbers of hours and minutes of the whole 24h day
            float hoursBefore = mTranslateY / mHeightPerHour;
            // Center time: hours scrolled past plus half the visible hours. With 8 h scrolled and
            // 10 h visible, 8 + (18 - 8) / 2 = 13:00.
            float centerHour = hoursBefore + ((endY - startY) / mHeightPerHour - hoursBefore) / 2;

            int hour = (int) Math.floor(centerHour);
            int min = (int) Math.round((centerHour - hour) * 60);

            // apply custom minute interval for new events
            int calendarInterval = Settings.Week.getWeekDragAndDropInterval(mContext);

            if (calendarInterval > 0) {
                // Rounds to the drag interval: 37 minutes with 15 becomes 15 × round(2.47) = 30.
                min = calendarInterval * Math.round((float) min / calendarInterval);
            }

            Calendar newEvent = Calendar.getInstance();
            // set to the first day selected
            newEvent.setTimeInMillis(mStartDay);
            newEvent.set(Calendar.HOUR, hour);
            newEvent.set(Calendar.MINUTE, min);
            mOnNewEventPutInPlaceListener.onNewEventPutInPlace(newEvent.getTimeInMillis(), false);
        }
    }

    /**
     * Scrolls so the first timed event from mIndexFirstVisibleEvent on starts at the top;
     * scrollVertically clamps the result.
     */
    public void moveViewToTopEvent() {
        if (mEventList != null) {
            int index = mIndexFirstVisibleEvent;
            // skip all-day events
            while (mEventList.size() > index && mEventList.get(index).drawAsAllDay()) {
                index++;
            }
            if (index < mEventList.size()) {
                BaseItem bestItem = mEventList.get(index);
                // Difference between the event's start position and the current scroll.
                float targetY = bestItem.getStartMinute() * mHeightPerMinute - mTranslateY;
                scrollVertically(targetY);
            }
        }
    }

    /**
     * Scrolls so the end of the last event starting by the first visible day meets the bottom of
     * the timed area.
     */
    public void moveViewToBottomEvent() {
        if (mEventList != null) {
            int index = mIndexFirstVisibleEvent;
            // find the last event starting on or before the first day
            while (mEventList.size() > index && mEventList.get(index).getStartDay() <= mJulianStartDay) {
                index++;
            }
            index--;
            if (index >= 0 && index < mEventList.size()) {
                BaseItem bestItem = mEventList.get(index);
                // events ending on a later day are scrolled to the end of the day
                float minute = bestItem.getEndDay() > mJulianStartDay ? 1440 : bestItem.getEndMinute();
                // The timed area's height is subtracted so the end lands at the bottom edge.
                float targetY = minute * mHeightPerMinute - mTranslateY - mHeightForEvents;
                scrollVertically(targetY);
            }
        }
    }

    /**
     * Shades the dragged event's column in the day bar, then writes each visible day's label. For
     * timed events the shade needs a recorded shadow; all-day events get it regardless.
     */
    private void drawDayBarTop(Canvas canvas) {
        if (mDragAndDropMode != 0
                && mDraggedEvent != null
                && !((mDraggedEventShadowY1 == -1 || mDraggedEventShadowY2 == -1) && !mDraggedEvent.isAllDay())) {
            // DRAW DRAGGED EVENT SHADOW
            mPaintRect.setColor(mColorDraggedEventShadow);
            if (mRightToLeftLayout) {
                canvas.drawRect(
                        -mTranslateX + mWidthPerDay * (mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1),
                        0,
                        -mTranslateX + mWidthPerDay * (mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1) + mWidthPerDay,
                        mHeightBarTop,
                        mPaintRect
                );
            } else {
                canvas.drawRect(
                        mWidthBarLeft - mTranslateX + mWidthPerDay * (mDraggedEventCurrentJulianDay - mJulianStartDay),
                        0,
                        mWidthBarLeft - mTranslateX + mWidthPerDay * (mDraggedEventCurrentJulianDay - mJulianStartDay) + mWidthPerDay,
                        mHeightBarTop,
                        mPaintRect
                );
            }
        }

        // Labels start after the time bar plus padding, or leftwards from the right side minus
        // padding in right-to-left layout.
        final int dayCount = getDaysToDraw();

        // start the text at second column (after the time scale)
        float x = mRightToLeftLayout
                ? -mTranslateX + mWidthPerDay * mDayNumber - mDaysTopPaddingLeft
                : mWidthBarLeft - mTranslateX + mDaysTopPaddingLeft;
        float y;

        // The label baseline subtracts the gap to the default bar height, so labels slide up while
        // HeaderAnimator shrinks the bar.
        mCalendar.setTimeInMillis(mStartDay);
        int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        // Day of month wraps after the last day of the first day's month, and the weekday from 7
        // to 1.
        int daysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // distance to the default bar height
        float resize = mHeightBarTopDefault - mHeightBarTop;

        // the day area does not scroll vertically
        y = mDaysTopPaddingTop + mTimeAndDaysHeight - resize;

        // draw the weekday name and day number
        for (int i = 0; i < dayCount; i++) {
            // today is drawn in bold
            if (mJulianStartDay + i == mJulianToday) {
                canvas.drawText(getDayString(weekDay, day), x, y, mPaintTimeAndDaysBold);
            } else {
                canvas.drawText(getDayString(weekDay, day), x, y, mPaintTimeAndDays);
            }

            if (mRightToLeftLayout) {
                x -= mWidthPerDay;
            } else {
                x += mWidthPerDay;
            }

            if (weekDay < 7) {
                weekDay++;
            } else {
                weekDay = 1;
            }
            if (day < daysInMonth) {
                day++;
            } else {
                day = 1;
            }
        }
    }

    /**
     * Walks the sorted list once for all visible days, handing each day's index range to
     * drawEventsForDay.
     */
    private void drawNonAllDayEvents(Canvas canvas) {
        mCalendar.setTimeInMillis(mStartDay);
        int julianDay = mJulianStartDay;

        if (mEventList != null && mEventListSize > 0) {
            int eventIndex = mIndexFirstVisibleEvent;
            int dayIndex;

            // calculate number of days which are partially or completely drawn for the given view width
            final int dayCount = getDaysToDraw();

            // per day
            for (dayIndex = 0; dayIndex < dayCount; dayIndex++) {

                // helper line
                if (mJulianStartDay + dayIndex == mJulianToday && mDrawCurrentTimeLine) {
                    // The current time line is drawn before that day's events; drawOneEvent
                    // repeats it over any event it crosses.
                    drawCurrentTimeLine(canvas, dayIndex);
                }

                // skip events starting before the current day
                while (eventIndex < mEventListSize
                        && mEventList.get(eventIndex).getStartDay() < julianDay) {
                    eventIndex++;
                }

                if (eventIndex < mEventListSize) {
                    int eventIndexOnDayEnd = eventIndex;
                    // search for the first event not starting on the current day
                    while (eventIndexOnDayEnd < mEventListSize
                            && mEventList.get(eventIndexOnDayEnd).getStartDay() == julianDay) {
                        eventIndexOnDayEnd++;
                    }
                    if (eventIndex <= eventIndexOnDayEnd - 1) {
                        drawEventsForDay(canvas, dayIndex, eventIndex, eventIndexOnDayEnd - 1);
                    }
                    // eventIndex is now the first event for the next day or mEventListSize
                    eventIndex = eventIndexOnDayEnd;
                }
                julianDay++;
            }
        } else if (mDrawCurrentTimeLine) {
            // Without events only the current time line is drawn.
            final int dayCount = getDaysToDraw();
            for (int dayIndex = 0; dayIndex < dayCount; dayIndex++) {
                if (mJulianStartDay + dayIndex == mJulianToday) {
                    drawCurrentTimeLine(canvas, dayIndex);
                }
            }
        }
    }

    /**
     * Draws the timed events of one column, then the out-of-sight arrows, whose colors
     * drawOneEvent collects while skipping invisible events.
     */
    private void drawEventsForDay(Canvas canvas, int dayIndex, int eventIndex, int eventIndexOnDayEnd) {
        mColorTriangleTop = -1;
        mColorTriangleBottom = -1;

        BaseItem gEvent;
        // going through events, drawing events
        for (int k = eventIndex; k <= eventIndexOnDayEnd; k++) {
            gEvent = mEventList.get(k);
            if (!gEvent.drawAsAllDay()) {
                drawOneEvent(canvas, gEvent, dayIndex, k, false);
            }
        }

        // arrows pointing to events out of sight above
        if (mColorTriangleTop != -1 && mShowArrowsToOutOfSightEvents) {
            // Arrows sit at the top and bottom of the column, near the right edge in left-to-right
            // layout and the left edge otherwise.
            if (mRightToLeftLayout) {
                drawTriangle(
                        -mTranslateX + mWidthPerDay * (mDayNumber - dayIndex - 1) + mPaddingTriangle,
                        mHeightBarTop + mHeightAllDayArea + mPaddingTriangle,
                        mColorTriangleTop,
                        canvas,
                        false
                );
            } else {
                drawTriangle(
                        -mTranslateX + mWidthBarLeft + mWidthPerDay * (dayIndex + 1) - mTriangleWidth - mPaddingTriangle,
                        mHeightBarTop + mHeightAllDayArea + mPaddingTriangle,
                        mColorTriangleTop,
                        canvas,
                        false
                );
            }
        }

        // arrows pointing to events out of sight below
        if (mColorTriangleBottom != -1 && mShowArrowsToOutOfSightEvents) {
            if (mRightToLeftLayout) {
                drawTriangle(
                        -mTranslateX + mWidthPerDay * (mDayNumber - dayIndex - 1) + mPaddingTriangle,
                        mHeightBarTop + mHeightAllDayArea + mHeightForEvents - mTriangleHeight - mPaddingTriangle,
                        mColorTriangleBottom,
                        canvas,
                        true);
            } else {
                drawTriangle(
                        -mTranslateX + mWidthBarLeft + mWidthPerDay * (dayIndex + 1) - mTriangleWidth - mPaddingTriangle,
                        mHeightBarTop + mHeightAllDayArea + mHeightForEvents - mTriangleHeight - mPaddingTriangle,
                        mColorTriangleBottom,
                        canvas,
                        true);
            }
        }

    }

    /**
     * Today's line spans the column inset by one pixel on each side and is density + 1 pixels
     * high; its y values are stored even when it is scrolled out of sight.
     */
    private void drawCurrentTimeLine(Canvas canvas, int dayIndex) {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        float left = mRightToLeftLayout
                ? -mTranslateX + mWidthPerDay * (mDayNumber - dayIndex - 1) + 1
                : -mTranslateX + mWidthBarLeft + mWidthPerDay * dayIndex + 1;
        float right = mWidthPerDay + left - 2;

        float top = mHeightBarTop
                + mHeightAllDayArea
                + (mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE)) * mHeightPerMinute - mTranslateY;

        mCurrentTimeLineY1 = top;

        float bottom = top + getResources().getDisplayMetrics().density + 1;

        mCurrentTimeLineY2 = bottom;
        // only drawn inside the area for events
        if (bottom >= mHeightBarTop + mHeightAllDayArea
                && mCurrentTimeLineY1 <= mHeightBarTop
                + mHeightAllDayArea
                + mHeightForEvents) {
            canvas.drawRect(left, top, right, bottom, mPaintCurrentTimeLine);
        }
    }

    /**
     * Membership uses the list's contains, which compares with BaseItem.equals.
     */
    private boolean isMultiSelectionEvent(BaseItem item) {
        return mMultiSelectionMode && mMultiSelectionSelectedItems.contains(item);
    }

    /**
     * Draws one timed event, or the dragged copy when isDraggedCopy is set, with label, handles
     * and, for events out of sight, the arrow color. mRect is reused for the text area and left in
     * translated coordinates after text drawing.
     */
    private void drawOneEvent(Canvas canvas, BaseItem event, int day, int index,
                              boolean isDraggedCopy) {

        // The list entry of the dragged event is hidden while moving, and in copy mode once the
        // copy itself is being moved, because the dragged copy is drawn instead.
        if (index == mDraggedEventIndex && !isDraggedCopy) {
            if (mDragAndDropMode == 1 || (mDragAndDropMode == 2 && mDragAndDropResizeAndMoveCopiedEvent)) {
                return;
            }
        }

        if (event.isMarkedForDeletion()) {
            return;
        }

        boolean multiSelectionEvent = isMultiSelectionEvent(event);

        // Multi-day events are cut at the day borders
        int startMinute = event.getStartMinute();
        int endMinute = event.getEndMinute();
        // Duplicates start at midnight and events ending on a later day run to 1440, so each day
        // piece fills its day.
        if (event.isMultiDayDuplicate()) {
            startMinute = 0;
        }
        if (event.getEndDay() > event.getStartDay()) {
            endMinute = 1440;
        }

        // Compute left and right coordinates
        int maxColumns = event.getMaxColumns();
        float left;
        float right;
        // Three horizontal layouts: full width for a single column; overlapping mode indents by
        // column × mIndentOverlapping; otherwise side-by-side columns with 2 px gaps. With 146 px
        // per day and 3 columns each is (146 - 2 - 4) / 3 ≈ 46.7 px.
        if (maxColumns == 1) {
            if (mRightToLeftLayout) {
                left = -mTranslateX + mWidthPerDay * (mDayNumber - day - 1) + 1;
            } else {
                left = -mTranslateX + mWidthBarLeft + mWidthPerDay * day + 1;
            }
            right = left + mWidthPerDay - 2;
        } else {
            int column = event.getColumn();
            if (mOverlappingItemsMode) {
                if (mRightToLeftLayout) {
                    left = -mTranslateX + mWidthPerDay * (mDayNumber - day - 1) + 1;
                    right = -mTranslateX + (mDayNumber - day - 1) * mWidthPerDay - 1
                            + (mWidthPerDay - column * mIndentOverlapping);
                } else {
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * day + 1 + column * mIndentOverlapping;
                    right = -mTranslateX + mWidthBarLeft + mWidthPerDay * (day + 1) - 1;
                }
            } else {
                float columnWidth = (mWidthPerDay - 2 - (maxColumns - 1) * 2) / maxColumns;
                if (mRightToLeftLayout) {
                    left = -mTranslateX + (mDayNumber - day - 1) * mWidthPerDay + 1
                            + (mWidthPerDay - column * (columnWidth + 2) - columnWidth);
                } else {
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * day + 1 + column * (columnWidth + 2);
                }
                right = left + columnWidth;
            }
        }

        // Compute top and bottom coordinates
        float top = mHeightBarTop + mHeightAllDayArea + startMinute * mHeightPerMinute - mTranslateY + 1;
        float bottom = mHeightBarTop + mHeightAllDayArea + endMinute * mHeightPerMinute - mTranslateY - 1;
        // Short events get mEventMinHeight; if that would reach past 24:00, the event moves up to
        // end exactly there.
        if (bottom - top < mEventMinHeight) {
            bottom = top + mEventMinHeight;
            float maxBottom = mHeightBarTop + mHeightAllDayArea + mHeightPerHour * 24 - mTranslateY;
            if (bottom > maxBottom) {
                top = maxBottom - mEventMinHeight;
                bottom = top + mEventMinHeight;
            }
        }

        // Draw the dragged copy at the current drag position
        if (isDraggedCopy && mDragActive) {
            float height = bottom - top;
            // The dragged copy takes the full column width.
            float width = mWidthPerDay - 2;
            left = mDraggedEventX;
            top = mDraggedEventY;
            right = left + width;
            bottom = top + height;
        }

        float drawLeft;
        // Visible when any part lies within the timed area.
        boolean isEventVisible = (bottom >= mHeightBarTop + mHeightAllDayArea && top <= mHeightBarTop + mHeightAllDayArea + mHeightForEvents);

        if (isEventVisible) {
            boolean colorizeDay = mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(event.getStartDay());
            // Only the frame is drawn for events with availability 1 if the status is indicated, or always in frame mode
            boolean setDefaultColor = (((Event) event).getAvailability() == 1 && mIndicateStatus) || mOnlyDrawFrame;

            //set the text color
            TextPaint currentPaintText;
            // Frame events use the colored text paint: white when pressed, a readable color on
            // colorized days, otherwise the event's color for blank backgrounds. A pressed frame
            // event is then filled like a normal one.
            if (setDefaultColor) {
                currentPaintText = mPaintColoredText;
                if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !isDraggedCopy && !multiSelectionEvent) {
                    // -1 is opaque white as a color int.
                    mPaintColoredText.setColor(-1);
                    setDefaultColor = false;
                } else if (colorizeDay) {
                    mPaintColoredText.setColor(SharedColorUtil.getReadableColorOnColorizedDay(mColorizedDays.get(event.getStartDay()), event.getColor(), 2f, false));
                } else {
                    mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                }
            } else {
                currentPaintText = getTextPaint(event);
            }
            // Paints are shared, so the strike-through flag is set or cleared for every event.
            if (((Event) event).getEventCancelled()) {
                currentPaintText.setFlags(currentPaintText.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                currentPaintText.setFlags(currentPaintText.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Figure out which rectangle in which to draw the text
            StaticLayout layout = null;
            float widthForTextLayout = mTextMinWidth;
            // Height available for text lines, from the text top (moved up by the reduce value) to
            // the event bottom plus extra space.
            float heightForTextLayout = (bottom + mTextLayoutExtraSpace) - (top - mTextPaddingReduceVertical + mTextPadding);

            mRect.set(
                    Math.round(left + mTextPadding),
                    Math.round(top - mTextPaddingReduceVertical + mTextPadding),
                    Math.round(right - mTextPadding),
                    Math.round(bottom + mTextLayoutExtraSpace));

            // A multi-line label is used when times are off or the event is tall enough for two
            // lines; otherwise a single line.
            if (!mShowTimes || bottom - top >= mEventMinHeightTwoLines) {

                int topTextLimit = Math.round(mHeightBarTop + mHeightAllDayArea + 1 - mTextPaddingReduceVertical + mTextPadding);

                // When the event's top is scrolled away but enough of it remains, the text moves
                // down to stay visible; if too little remains, the text is anchored above the
                // bottom by the minimum text area.
                if (mRect.top < topTextLimit && mRect.bottom - topTextLimit > mEventMinVerticalTextAreaBeforeScroll) {
                    //handle top scrolled out
                    heightForTextLayout -= (topTextLimit - mRect.top);
                    mRect.top = topTextLimit;
                } else if (mRect.top < topTextLimit) {
                    heightForTextLayout -= (mRect.bottom - mEventMinVerticalTextAreaBeforeScroll) - mRect.top;
                    mRect.top = Math.round((float) mRect.bottom - mEventMinVerticalTextAreaBeforeScroll);
                }
                layout = getEventLayout(mLayouts, index, event, currentPaintText, mRect,
                        mRect.width(), false, isDraggedCopy || multiSelectionEvent, mTextMinWidth, null);
            } else {

                // Right-to-left single line: the first word's width decides whether a time fits
                // beside it.
                if (mRightToLeftLayout) {
                    String titleText = event.getEventTitleOrNoTitle(mContext);

                    if (titleText != null) {
                        int title_end = titleText.indexOf(" ");
                        if (title_end != -1) {
                            titleText = titleText.substring(0, title_end);
                        }

                        currentPaintText.getTextBounds(titleText, 0, titleText.length(), mBounds);
                        widthForTextLayout = Math.max(mBounds.width(), mTextMinWidth);
                    }

                    layout = getEventLayout(mLayouts, index, event, currentPaintText, mRect,
                            mRect.width(), true, isDraggedCopy || multiSelectionEvent, widthForTextLayout, null);

                } else {
                    // Left-to-right single line: the rectangle is widened by five view widths so
                    // the layout doesn't wrap, while the narrower width still decides whether the
                    // time fits; the widening is undone afterwards.
                    int extraSpace = mWidth * 5;
                    mRect.right += extraSpace;

                    layout = getEventLayout(mLayouts, index, event, currentPaintText, mRect,
                            mRect.width() - extraSpace, true, isDraggedCopy || multiSelectionEvent, mTextMinWidth, null);
                    mRect.right -= extraSpace;
                }
            }

            if (mRightToLeftLayout) {
                drawLeft = left;
            } else {
                // Left edge clipped at the time bar; in right-to-left layout the time bar is drawn
                // over the event later.
                drawLeft = Math.max(mWidthBarLeft + 1, left);
            }

            // Clip the rectangle to the visible event area
            float drawTop = Math.max(mHeightBarTop + mHeightAllDayArea + 1, top);
            float drawBottom = Math.min(mHeightBarTop + mHeightAllDayArea + mHeightForEvents - 1, bottom);

            // Fill color by priority: read-only events grey in move mode, the selected original in
            // copy mode and the pressed event in the active color, otherwise the event color,
            // faded for past or cancelled events, with lighter or darker variants in overlapping
            // mode.
            if (mDragAndDropMode == 1 && !event.isCanModify()) {
                mPaintRect.setColor(mColorDisabledEvents);
            } else if (mDragAndDropMode == 2 && index == mDraggedEventIndex && !isDraggedCopy) {
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !isDraggedCopy) {
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (!setDefaultColor || (isDraggedCopy && mDraggedEventShowHandles)) {
                if (fadeEvent(event)) {
                    if (mOverlappingItemsMode) {
                        if (mIsDarkTheme) {
                            mPaintRect.setColor(SharedColorUtil.getDarkerCalendarColor(event.getColor()));
                        } else {
                            mPaintRect.setColor(SharedColorUtil.getLighterCalendarColor(event.getColor(), 0.45f));
                        }
                    } else {
                        mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                    }
                } else {
                    mPaintRect.setColor(event.getColor());
                }
            }

            // Draw the event only if it has a width
            if (right > drawLeft) {
                //draw actual event rect
                if (isDraggedCopy || multiSelectionEvent) {
                    // While the finger still moves the copy no backing is drawn, so the grid shows
                    // through the translucent copy.
                    if (!mDragActive) {
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintBodyBG);
                    }

                    // Frame events: translucent backing and an outline, plus corner markers when
                    // multi-selected.
                    if (setDefaultColor) {
                        mPaintBodyBG.setAlpha(190);
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintBodyBG);
                        mPaintBodyBG.setAlpha(255);

                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintRectBorder);

                        if (multiSelectionEvent) {
                            drawMultiSelectionMarker(canvas, drawLeft, drawTop, right, drawBottom);
                        }
                    } else if (multiSelectionEvent) {
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners,
                                mRoundCorners, mPaintRect);
                        mPaintRect.setAlpha(255);
                        drawMultiSelectionMarker(canvas, drawLeft, drawTop, right, drawBottom);
                    } else {
                        // Dragged copy at alpha 190 of 255, restored right after since mPaintRect
                        // is shared.
                        mPaintRect.setAlpha(190);

                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners,
                                mRoundCorners, mPaintRect);
                        mPaintRect.setAlpha(255);
                    }

                    //set rect as shadow
                    if (!multiSelectionEvent) {
                        // The copy's visible span becomes the shadow drawn in the time bar and day
                        // bar.
                        mDraggedEventShadowY1 = drawTop;
                        mDraggedEventShadowY2 = drawBottom;
                    }

                } else {
                    if (setDefaultColor) {

                        float borderRight = right;
                        // The printing variant pulls the outline of the last column in by the
                        // all-day padding.
                        if (mUseForPrinting && day == mDayNumber - 1) {
                            borderRight -= mPaddingAllDayEvent;
                        }

                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintBodyBG);

                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRoundRect(drawLeft, drawTop, borderRight, drawBottom, mRoundCorners, mRoundCorners, mPaintRectBorder);
                    } else {
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintRect);

                        // Indented overlapping events get an outline so their edge shows against
                        // the event below.
                        if (mOverlappingItemsMode && maxColumns > 1 && event.getColumn() > 0) {
                            canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintOverlappingBorder);
                        }
                    }
                }

                // Draw current time line
                if (mJulianStartDay + day == mJulianToday && mCurrentTimeLineY1 >= drawTop
                        && mCurrentTimeLineY2 <= drawBottom && !isDraggedCopy && !multiSelectionEvent) {
                    canvas.drawRect(drawLeft, mCurrentTimeLineY1, right, mCurrentTimeLineY2, mPaintCurrentTimeLine);
                }

                // Text needs at least mTextMinWidth of event width.
                boolean drawText = (right - left >= mTextMinWidth);

                if (layout != null && drawText) {
                    int rectTextWidth = mRect.right - mRect.left;
                    int lineCount = layout.getLineCount();
                    int blockHeight = 0;

                    int line = 0;

                    // Counts the lines whose bottom fits the text height; with line bottoms 20,
                    // 40, 60 and 50 px available, two lines fit and the clip is 42 px.
                    while (line < lineCount) {
                        int linePos = layout.getLineBottom(line);
                        if (linePos <= heightForTextLayout) {
                            blockHeight = linePos;
                            line++;
                        } else {
                            break;
                        }
                    }

                    // After translating to the text origin, the rectangle is rebuilt at 0,0
                    // because clipRect works in the translated coordinates.
                    canvas.save();
                    canvas.translate(mRect.left, mRect.top);
                    mRect.left = 0;
                    mRect.right = rectTextWidth; //important to set so clipRect is not affected by translate
                    mRect.top = 0;
                    mRect.bottom = blockHeight + 2;
                    canvas.clipRect(mRect);

                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            // Out of sight: the arrow takes the event's color, switches to the default color once
            // events of different colors share the direction, and gets the faded alpha when the
            // event is faded.
            if (bottom < mHeightBarTop + mHeightAllDayArea) {
                mColorTriangleTop = fadeEvent(event) ?
                        mColorTriangleTop != -1 && mColorTriangleTop != event.getColor() ?
                                ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) :
                                ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha)
                        :
                        mColorTriangleTop != -1 && mColorTriangleTop != event.getColor() ?
                                mColorTriangleDefault : event.getColor();
            } else if (top > mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                mColorTriangleBottom = fadeEvent(event) ?
                        mColorTriangleBottom != -1 && mColorTriangleBottom != event.getColor() ?
                                ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) :
                                ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha)
                        :
                        mColorTriangleBottom != -1 && mColorTriangleBottom != event.getColor() ?
                                mColorTriangleDefault : event.getColor();
            }
            // drawLeft is still needed for the handles of an invisible dragged copy.
            drawLeft = left;
        }

        // A selected dragged copy gets edge lines and handles; edge lines are drawn only inside
        // the timed area.
        if (isDraggedCopy && mDraggedEventShowHandles) {

            // Draw edging
            if (top + mHandleTopBottomLineHeight > mHeightBarTop + mHeightAllDayArea && top < mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                canvas.drawRect(drawLeft + (mRoundCorners / 2), top, right - (mRoundCorners / 2), top + mHandleTopBottomLineHeight, mPaintRect);
            }

            if (bottom - mHandleTopBottomLineHeight < mHeightBarTop + mHeightAllDayArea + mHeightForEvents && bottom > mHeightBarTop + mHeightAllDayArea) {
                canvas.drawRect(drawLeft + (mRoundCorners / 2), bottom - mHandleTopBottomLineHeight, right - (mRoundCorners / 2), bottom, mPaintRect);
            }

            // Bitmap size is read once from the first canvas; 0 means not yet measured.
            if (mHandleWidth == 0) {
                mHandleWidth = mBitmapHandleTop.getScaledWidth(canvas);
                mHandleHeight = mBitmapHandleTop.getScaledHeight(canvas);
            }

            // The fractions place the handle art at the top-left and bottom-right corners of the
            // event; the clamps below keep them inside the visible grid, shifted with any part of
            // the event lying outside.
            mHandleTopX = left - (mHandleWidth / 2.36f);
            mHandleTopY = top - (mHandleHeight / 1.335f);
            mHandleBottomX = right - (mHandleWidth / 1.85f);
            mHandleBottomY = bottom - (mHandleHeight / 3.92f);

            if (mRightToLeftLayout) {
                if (drawLeft < 0) {
                    //event not on screen
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f) + drawLeft;
                } else {
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f);
                }

                if (right > mWidth - mWidthBarLeft) {
                    //event not on screen
                    mHandleBottomX = Math.min(mHandleBottomX, (mWidth - mWidthBarLeft) - mHandleWidth / 1.55f) + (right - mWidth + mWidthBarLeft);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, (mWidth - mWidthBarLeft) - mHandleWidth / 1.55f);
                }
            } else {
                if (left < drawLeft) {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f) - (drawLeft - left);
                } else {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f);
                }

                if (right > mWidth) {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f) + (right - mWidth);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f);
                }
            }

            // The top handle appears only on the event's first day, the bottom one only for an
            // event that starts and ends on the same day, and each only where it overlaps the
            // visible grid.
            if (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getStartDay() &&
                    ((!mRightToLeftLayout && mHandleTopX < mWidth && mHandleTopX + mHandleWidth > mWidthBarLeft) ||
                            (mRightToLeftLayout && mHandleTopX < (mWidth - mWidthBarLeft) && mHandleTopX + mHandleWidth > 0)) &&
                    mHandleTopY < mHeight && mHandleTopY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                // Draw the top handle only if it is visible
                canvas.drawBitmap(mBitmapHandleTop, mHandleTopX, mHandleTopY, mPaintRect);
            }

            if (mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay() &&
                    ((!mRightToLeftLayout && mHandleBottomX < mWidth && mHandleBottomX + mHandleWidth > mWidthBarLeft) ||
                            (mRightToLeftLayout && mHandleBottomX < (mWidth - mWidthBarLeft) && mHandleBottomX + mHandleWidth > 0)) &&
                    mHandleBottomY < mHeight && mHandleBottomY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                canvas.drawBitmap(mBitmapHandleBottom, mHandleBottomX, mHandleBottomY, mPaintRect);
            }
        }
    }

    /**
     * Dark text when the setting forces it or the event's color calls for it; otherwise white.
     * Faded events use black on dark themes, and on light themes the faded-dark paint or white.
     */
    private TextPaint getTextPaint(BaseItem event) {
        boolean mapColorsBool = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
        if (mapColorsBool) {
            if (fadeEvent(event)) {
                if (mIsDarkTheme) {
                    return mPaintBlackText;
                }
                else {
                    return mPaintFadePastEventsLightThemeText;
                }
            }
            else {
                return mPaintBlackText;
            }
        }
        else {
            if (fadeEvent(event)) {
                if (mIsDarkTheme) {
                    return mPaintBlackText;
                }
                else {
                    return mPaintWhiteText;
                }
            }
            else {
                return mPaintWhiteText;
            }
        }
    }

    /**
     * Draws two grey triangles in opposite corners: top-right and bottom-left in left-to-right
     * layout, mirrored vertically in right-to-left.
     */
    private void drawMultiSelectionMarker(Canvas canvas, float x1, float y1, float x2, float y2) {
        // prevent triangles from touching each other
        float xLenop = Math.min(mTriangleWidth, Math.abs(x2 - x1)/1.5f);
        float yLenop = Math.min(mTriangleWidth, Math.abs(y2 - y1)/1.5f);

        mPathTriangle.reset();
        float yStart1 = (mRightToLeftLayout) ? y2 : y1;
        float yStart2 = (mRightToLeftLayout) ? y1 : y2;
        mPathTriangle.moveTo(x2, yStart1);
        mPathTriangle.lineTo(x2 - xLenop, yStart1);
        mPathTriangle.lineTo(x2, (mRightToLeftLayout) ? yStart1 - yLenop : yStart1 + yLenop);
        mPathTriangle.close();
        mPaintTriangle.setColor(Color.LTGRAY);
        canvas.drawPath(mPathTriangle, mPaintTriangle);
        canvas.drawPath(mPathTriangle, mPaintTriangleBorder);
        mPathTriangle.reset();
        mPathTriangle.moveTo(x1, yStart2);
        mPathTriangle.lineTo(x1 + xLenop, yStart2);
        mPathTriangle.lineTo(x1, (mRightToLeftLayout) ? yStart2 + yLenop : yStart2 - yLenop);
        mPathTriangle.close();
        mPaintTriangle.setColor(Color.LTGRAY);
        canvas.drawPath(mPathTriangle, mPaintTriangle);
        canvas.drawPath(mPathTriangle, mPaintTriangleBorder);
    }

    /**
     * Full all-day lines before the overflow line: 10 expanded, the setting when collapsed. With a
     * limit of 3 and 4 columns in use, 4 lines show and nothing overflows.
     */
    private int getMaxSlot() {
        int maxSlot = (mAllDayAreaIsExpanded) ? 10 : mMaxFullAllDayLinesNotExpanded;
        // if exactly one more line is needed, show it instead of the overflow line
        maxSlot = (mMaxColumnAllDayEvents == maxSlot + 1) ? maxSlot + 1 : maxSlot;
        return maxSlot;
    }

    // calculate how many days we want to draw
    private int getDaysToDraw() {
        int daysToDraw = mDayNumber;
        // A partly scrolled view shows one extra column at the edge.
        if (!(mTranslateX == 0)) {
            daysToDraw += 1;
        }
        return daysToDraw;
    }

    /**
     * Clears the shadow, then draws the dragged copy: all-day copies as a bar in the strip, timed
     * copies through drawOneEvent, which records the new shadow.
     */
    private void drawDraggedEvent(Canvas canvas) {
        if (mDraggedEventIndex != -1 && mDraggedEvent != null) {
            mDraggedEventShadowY1 = -1;
            mDraggedEventShadowY2 = -1;
            if (mDraggedEvent.isAllDay()) {
                int daysToDraw = getDaysToDraw();
                int startDay = (mDraggedEventCurrentJulianDay - mJulianStartDay);
                // The line is limited to those currently shown.
                int column = Math.min(mDraggedEvent.getColumn(), mCurrentLinesAllDayEvents - 1);
                // Shown days are limited to the visible columns plus one.
                int numDaysShown = Math.min(getDaysForEvent(mDraggedEvent), (daysToDraw + 1) - startDay);
                float leftPadding = (mDraggedEvent.isMultiDayDuplicate()) ? -1 : mPaddingAllDayEvent;
                float rightPadding = (startDay + numDaysShown - 1 <= daysToDraw) ? mPaddingAllDayEvent : -1;
                float left;
                float right;
                // While dragging, the bar follows mDraggedEventX; after release it sits at its day
                // column.
                if (mDragActive) {
                    left = (mRightToLeftLayout) ? mDraggedEventX - ((numDaysShown - 1) * mWidthPerDay) + rightPadding : mDraggedEventX + leftPadding;
                    right = (mRightToLeftLayout) ? mDraggedEventX + mWidthPerDay - leftPadding: mDraggedEventX + (numDaysShown * mWidthPerDay) - rightPadding;
                } else {
                    left = (mRightToLeftLayout) ? mWidthPerDay * (mDayNumber - startDay - numDaysShown) - mTranslateX + rightPadding : mWidthBarLeft + startDay * mWidthPerDay - mTranslateX + leftPadding;
                    right = (mRightToLeftLayout) ? mWidthPerDay * (mDayNumber - startDay) - mTranslateX - leftPadding : mWidthBarLeft + (startDay + numDaysShown) * mWidthPerDay - mTranslateX - rightPadding;
                }
                // A placeholder, or a single-day event alone in its column, fills two lines.
                boolean fullSlot = mDraggedEvent.getItemId().equals("-42") || (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() && mDraggedEvent.getMaxColumns() == 1);
                mRect = new Rect(Math.round(left),
                        Math.round(mHeightBarTop + column * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent),
                        Math.round(right),
                        (fullSlot) ? Math.round(mHeightBarTop + (column + 2) * (mAllDayEventHeight + mPaddingAllDayEvent))  : Math.round(mHeightBarTop + (column + 1) * (mAllDayEventHeight + mPaddingAllDayEvent)));
                drawOneAllDayEvent(canvas, mDraggedEvent, mRect, mDraggedEventIndex, false, true, fullSlot);
            } else {
                drawOneEvent(canvas, mDraggedEvent, mDraggedEventCurrentJulianDay - mJulianStartDay, mDraggedEventIndex, true);
            }
        }
    }

    /**
     * For each visible day, finds the all-day entries starting that day in the sorted list and
     * passes the range on; maxSlot is computed once per frame.
     */
    private void drawAllDayEvents(Canvas canvas) {
        int startJulianDay = mJulianStartDay;
        if (mEventList == null || mEventListSize <= 0) {
            return;
        }
        // mEventList is ordered with the earliest startDay first
        int startIndex = mIndexFirstVisibleEvent;

        int daysToDraw = getDaysToDraw();
        int maxSlot = getMaxSlot();
        // Draw the all-day events starting on each visible day.
        for (int day = 0; day < daysToDraw; day++) {

            // Skip all events starting before this day.
            while (startIndex < mEventListSize && mEventList.get(startIndex).getStartDay() < startJulianDay) {
                startIndex++;
            }

            // If no event starts on this day or later, don't draw anything.
            if (startIndex < mEventListSize) {
                // Find the last all-day event which starts on this day.
                int endIndex = startIndex;
                while (endIndex < mEventListSize &&
                        mEventList.get(endIndex).getStartDay() == startJulianDay &&
                        mEventList.get(endIndex).drawAsAllDay()) {
                    endIndex++;
                }
                endIndex--;

                if (startIndex <= endIndex) {
                    drawAllDayEventsForDay(canvas, day, startIndex, endIndex, maxSlot, daysToDraw);
                }
                // Timed entries of the day remain after endIndex; the next day's skip loop passes
                // over them.
                startIndex = endIndex + 1;
            }
            startJulianDay++;
        }
    }

    /**
     * Draws a day's all-day bars in their columns and, when columns overflow the shown lines,
     * narrow chips in the overflow line.
     */
    private void drawAllDayEventsForDay(Canvas canvas, int day, int startIndex, int endIndex, int maxSlot, int daysToDraw) {
        int numEvents = endIndex - startIndex + 1;
        for (int i = 0; i <= endIndex - startIndex; i++) {
            BaseItem event = mEventList.get(startIndex + i);
            // All-day continuation entries are drawn only when they fall in the first visible
            // column, where the bar then spans the following days; timed continuation entries are
            // skipped on later columns unless the event started the day before.
            if (day != 0 && event.isMultiDayDuplicate() && (event.isAllDay() || event.isExchangeAllDay() || event.getMultiDayOriginalStartDay() != event.getStartDay() - 1)) {
                continue;
            }

            // maxColumns 0 marks a duplicate whose column comes from its earlier entry.
            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, numEvents, startIndex + i);
            }
            int column = event.getColumn();
            if (column < maxSlot) {
                // A bar spans at most the visible columns plus one.
                int numDaysShown = Math.min(getDaysForEvent(event), daysToDraw + 1);

                // Continued multi-day events and events reaching past the visible days get no padding on that side
                float leftPadding = (event.isMultiDayDuplicate()) ? -1 : mPaddingAllDayEvent;
                // Bars cut off by the view edge get no right padding; timed events drawn as bars
                // get no padding at all.
                float rightPadding = (day + numDaysShown - 1 <= daysToDraw) ? mPaddingAllDayEvent : -1;
                if (!(event.isAllDay() || event.isExchangeAllDay())) {
                    leftPadding = 0;
                    rightPadding = 0;
                }

                // A lone single-day bar on its day takes two lines.
                boolean fullSlot = startIndex == endIndex && event.getMultiDayOriginalStartDay() == event.getEndDay();

                mRect = (mRightToLeftLayout) ? new Rect(Math.round(mWidth - mWidthBarLeft - mWidthPerDay * (day + numDaysShown) - mTranslateX + rightPadding),
                        Math.round(mHeightBarTop+ column * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent),
                        Math.round(mWidth - mWidthBarLeft - mWidthPerDay * day - mTranslateX - leftPadding),
                        (fullSlot) ? Math.round(mHeightBarTop + (column + 2) * (mAllDayEventHeight + mPaddingAllDayEvent)) : Math.round(mHeightBarTop + (column + 1) * (mAllDayEventHeight + mPaddingAllDayEvent))
                ) :  new Rect(Math.round(mWidthBarLeft + mWidthPerDay * day - mTranslateX + leftPadding),
                        Math.round(mHeightBarTop + column * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent),
                        Math.round(mWidthBarLeft + mWidthPerDay * (day + numDaysShown) - mTranslateX - rightPadding),
                        (fullSlot) ? Math.round(mHeightBarTop + (column + 2) * (mAllDayEventHeight + mPaddingAllDayEvent)) : Math.round(mHeightBarTop + (column + 1) * (mAllDayEventHeight + mPaddingAllDayEvent)));

                drawOneAllDayEvent(canvas, event, mRect, startIndex + i, false, false, fullSlot);
            }
        }


        // draw 'more events' overflow icon
        if (mMaxColumnAllDayEvents >= maxSlot) {

            // Count the events of this day that don't fit into the visible slots.
            int numAllDayEventsForThisDay = 0;
            // Counts this day's events in hidden columns; the column width is split among them,
            // and when none overflow, the drawing loop below draws nothing.
            for (int i = 0; i <= endIndex - startIndex; i++) {
                BaseItem event = mEventList.get(startIndex + i);
                if (event.getMaxColumns() == 0) {
                    computeMultiDayDuplicateColumn(event, endIndex - startIndex + 1, startIndex + i);
                }

                if (event.getColumn() >= maxSlot) {
                    numAllDayEventsForThisDay++;
                }
            }

            float currentlyDrawnOverflowIcons = 0;
            // E.g. 146 px and 2 hidden events give 73 px chips.
            float styleWidth = mWidthPerDay / numAllDayEventsForThisDay;
            for (int i = 0; i <= endIndex - startIndex; i++) {
                BaseItem event = mEventList.get(startIndex + i);
                if (event.getColumn() < maxSlot || !event.drawAsAllDay()) continue;
                float left = currentlyDrawnOverflowIcons * styleWidth;

                mRect = (mRightToLeftLayout) ? new Rect(Math.round(mWidthPerDay * (mDayNumber - day) - mTranslateX - left  - styleWidth + 1f),
                        Math.round(mHeightBarTop + maxSlot * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent),
                        Math.round(mWidthPerDay * (mDayNumber - day) - mTranslateX - left  - 1f),
                        Math.round(mHeightBarTop + (maxSlot + 1) * (mAllDayEventHeight + mPaddingAllDayEvent))
                ) :  new Rect(Math.round(mWidthBarLeft + mWidthPerDay * day - mTranslateX + left  + 1f),
                        Math.round(mHeightBarTop + maxSlot * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent),
                        Math.round(mWidthBarLeft + mWidthPerDay * day - mTranslateX + left  + styleWidth - 1f),
                        Math.round(mHeightBarTop + (maxSlot + 1) * (mAllDayEventHeight + mPaddingAllDayEvent)));

                // Chips pass spanningDay true so their text isn't moved right of the time bar.
                drawOneAllDayEvent(canvas, event, mRect, startIndex + i, true, false, false);
                currentlyDrawnOverflowIcons++;
            }
        }
    }

    /**
     * Draws an all-day event.
     *
     * @param canvas               - Canvas to draw this event on.
     * @param event                - The event to draw.
     * @param rect                 - A <code>Rect</code> that contains the rectangle, which the event should be drawn within.
     * @param eventIndex           - The position of this event in the list.
     * @param spanningDay          - If true, the text of a multi-day event is not clamped to the visible day area.
     * @param draggedEventInstance - Whether the dragged instance of the event is drawn.
     * @param twoLines             - Whether the text may use two lines.
     */
    private void drawOneAllDayEvent(Canvas canvas, BaseItem event, Rect rect, int eventIndex, boolean spanningDay, boolean draggedEventInstance, boolean twoLines) {
        // The title's first character may switch to right-to-left wrapping in a left-to-right
        // layout.
        boolean rtl = mRightToLeftLayout;
        if (!rtl && !TextUtils.isEmpty(event.getTitle())) {
            // Use title to guess the right layout direction
            int firstChar = Character.getDirectionality(event.getTitle().charAt(0));
            rtl = firstChar == Character.DIRECTIONALITY_RIGHT_TO_LEFT || firstChar == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        }

        // Skip the original of the dragged event unless the dragged instance itself is drawn
        if ((mDragAndDropMode == DRAG_AND_DROP_MODE_NORMAL_MOVE || (mDragAndDropMode == DRAG_AND_DROP_MODE_RESIZE_AND_MOVE && mDragAndDropResizeAndMoveCopiedEvent)) && (eventIndex == mDraggedEventIndex || (mDraggedEvent != null && EventUtil.eventsAreSameInstancesAndType(event, mDraggedEvent) && (mDraggedEvent.getStartDay() == event.getStartDay() || mDraggedEvent.isAllDay())))) {
            if (!draggedEventInstance) {
                return;
            }
        }

        if (!event.isMarkedForDeletion()) {
            TextPaint textPaint;
            boolean multiSelection = isMultiSelectionEvent(event);
            boolean tentative = event instanceof Event && ((Event) event).getAvailability() == 1 && mIndicateStatus;
            if (mOnlyDrawFrame) {
                tentative = true;
            }

            // Bars are clipped at the bottom of the all-day strip.
            float endDayTop = mHeightBarTop + mHeightAllDayArea - 1;
            if (rect.bottom > endDayTop) {
                rect.bottom = Math.round(endDayTop);
            }
            RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
            // Three looks: pressed, or selected in copy mode, in the active color; tentative as a
            // frame; otherwise the event color, faded when needed. The dragged instance gets a
            // backing while resting and a translucent fill.
            if (!draggedEventInstance) {
                if ((mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId())) || (mDragAndDropMode == DRAG_AND_DROP_MODE_RESIZE_AND_MOVE && eventIndex == mDraggedEventIndex)) {
                    textPaint = mPaintColoredText;
                    textPaint.setColor(Color.WHITE);
                    mPaintRect.setColor(mColorActiveIndicator);
                    canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintRect);
                } else {
                    if (tentative) {
                        // Body background below the frame
                        canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintBodyBG);

                        textPaint = mPaintColoredText;
                        textPaint.setColor(event.getTextColorOnBlankBg());
                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintRectBorder);
                    } else {
                        textPaint = getTextPaint(event);
                        if (fadeEvent(event)) {
                            mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                        } else {
                            mPaintRect.setColor(event.getColor());
                        }

                        canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintRect);
                    }

                    if (multiSelection) {
                        drawMultiSelectionMarker(canvas, rect.left, rect.top, rect.right, rect.bottom);
                    }
                }
            } else {
                // Draw background
                if (!mDragActive) {
                    canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintBodyBG);
                }

                // Set text color
                if (tentative) {
                    textPaint = mPaintColoredText;
                    textPaint.setColor(Color.WHITE);
                } else {
                    textPaint = getTextPaint(event);
                }

                // Draw the dragged event semi-transparent
                int draggedEventAlpha = 190;
                mPaintRect.setColor(mDraggedEvent.getColor());
                mPaintRect.setAlpha(draggedEventAlpha);
                canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintRect);
            }

            // Text is inset by the padding on both sides; for multi-day bars the left edge moves
            // right of the time bar so the title stays readable when the bar starts off screen.
            rect.left = Math.round(rect.left + mTextPadding);

            // Keep the text of multi-day events inside the visible day area
            if (event.getStartDay() != event.getEndDay() && !spanningDay) {
                if (mRightToLeftLayout) {
                    if (rect.right > mWidth - mWidthBarLeft - mTextPadding) {
                        rect.right = Math.round(mWidth - mWidthBarLeft);
                    }
                } else {
                    if (rect.left < mWidthBarLeft + mTextPadding) {
                        rect.left = Math.round(mWidthBarLeft + mTextPadding);
                    }
                }

            }
            rect.right = Math.round(rect.right - mTextPadding);
            int size = rect.right - rect.left;
            // Prevent wrapping the text of one-line events
            if (!twoLines && !rtl) {
                // One-line bars get a very wide layout so the title isn't wrapped; the clip below
                // limits it to size.
                rect.right = rect.left + mWidth * 5;
            }

            rect.top = Math.round(rect.top + mTextPaddingTopAllDayEvent);

            // Update text decoration flags
            if (event instanceof Event && ((Event) event).getEventCancelled()) {
                textPaint.setFlags(textPaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                textPaint.setFlags(textPaint.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            // A failed layout leaves nothing to draw.
            StaticLayout layout = getAllDayEventLayout(mLayouts, eventIndex, event, textPaint, rect);
            if (layout == null) {
                return;
            }
            // Text only when the bar is at least the minimum text width; the clip keeps it to one
            // or two lines and inside the strip.
            if (size + mTextPadding * 2 >= mTextMinWidth) {
                canvas.save();
                canvas.translate(rect.left, rect.top);
                int top = rect.top;
                rect.left = 0;
                rect.right = size;
                rect.top = 0;
                rect.bottom = twoLines ? mAllDayTextClipBottom2Lines : mAllDayTextClipBottom1Line;
                if (rect.bottom > mHeightBarTop + mHeightAllDayArea - 1 - top) {
                    rect.bottom = Math.round(mHeightBarTop + mHeightAllDayArea - 1 - top);
                }
                canvas.clipRect(rect);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Draws a triangle.
     *
     * @param x         - x-coordinate of the left corner of the triangle.
     * @param y         - y-coordinate of the top of the triangle.
     * @param timeColor - The color, this triangle is drawn in.
     * @param canvas    - Canvas to draw this triangle on.
     * @param downwards - Whether this triangle points downwards (true) or upwards (false).
     */
    private void drawTriangle(float x, float y, int timeColor, Canvas canvas, boolean downwards) {
        // Initialize path.
        mPathTriangle.reset();
        // Downward: base on top, tip below; upward: base below, tip on top.
        if (downwards)
            mPathTriangle.moveTo(x, y);
        else
            mPathTriangle.moveTo(x, y + mTriangleHeight);
        if (downwards) {
            mPathTriangle.lineTo(x + mTriangleWidth, y);
            mPathTriangle.lineTo(x + mTriangleWidth / 2, y + mTriangleHeight);
        } else {
            mPathTriangle.lineTo(x + mTriangleWidth, y + mTriangleHeight);
            mPathTriangle.lineTo(x + mTriangleWidth / 2, y);
        }
        mPathTriangle.close();
        mPaintTriangle.setColor(timeColor);
        canvas.drawPath(mPathTriangle, mPaintTriangle);
        canvas.drawPath(mPathTriangle, mPaintTriangleBorder);
    }

    /**
     * Fade the event if it is in the past and past events are faded, or if it is cancelled.
     *
     * @param event - The BaseItem object corresponding to this event.
     * @return True if this event should be faded.
     */
    private boolean fadeEvent(BaseItem event) {
        return (mFadePastEvents && EventUtil.eventIsInPast(event, mContext))
                || (event instanceof Event && ((Event) event).getEventCancelled());
    }

    /**
     * Find the previous entry of the same multi-day event that already has columns computed.
     * If such an entry is found the column and max columns of this entry will be set.
     *
     * @param event    - The event to compute the column of.
     * @param max      - The max columns to set on the event.
     * @param position - position of the event
     */
    private void computeMultiDayDuplicateColumn(BaseItem event, int max, int position) {
        // Scans backwards from position, matching item id and original begin; without a match the
        // event keeps maxColumns 0.
        String eid = event.getItemId();
        for (int i = position - 1; i >= 0; i--) {
            BaseItem entry = mEventList.get(i);
            if ((entry.getItemId() != null) && entry.getItemId().equals(eid) && entry.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin() && entry.getMaxColumns() != 0) {
                event.setColumn(entry.getColumn());
                event.setMaxColumns(max);
                break;
            }
        }
    }

    /**
     * Timed events count the days between start and end, all-day events one more: an all-day event
     * on one day gives 1, and a timed event from day 5 to day 6 also gives 1.
     */
    private int getDaysForEvent(BaseItem event) {
        int days;
        if (!event.isAllDay()) {
            days = event.getEndDay() - event.getStartDay();
        } else {
            days = event.getEndDay() - event.getStartDay() + 1;
        }
        return days;
    }

    /**
     * Return the time, title and location text of an event, whether the event dragging is taking place or not.
     *
     * @param event      - The event to return the string.
     * @param withTime   - Whether the time should be included or not.
     * @param singleLine - Whether the location is appended on the same line as the title.
     * @param dragEvent  - Whether the event is being dragged (this means the origin time is changed).
     */
    private SpannableStringBuilder buildEventString(BaseItem event, boolean withTime, boolean singleLine, boolean dragEvent) {

        SpannableStringBuilder result = new SpannableStringBuilder();

        // Right-to-left text starts with a right-to-left mark so the bidi direction is set before
        // any digits.
        if (mRightToLeftLayout) {
            result.append("\u200f");
        }

        // The placeholder event gets no time; while dragging, the time shown follows the snapped
        // drag hour.
        if (withTime && event.getItemId() != null && !event.getItemId().equals(EMPTY_EVENT_ID)) {
            // Trigger the time string
            int minutes = dragEvent && mDragActive ? Math.round(mDraggedEventCurrentHour * 60) : event.getStartMinute();

            // Multi-day duplicates are shown from the start of the day
            if (event.isMultiDayDuplicate()) {
                minutes = 0;
            }

            // The hours-only format applies in 12-hour mode for full hours, e.g. 540 minutes; 555
            // minutes use hours and minutes.
            final SimpleDateFormat formatter = (mTimeFormat24Hours || (minutes % 60 != 0)) ? mDateFormatHoursMinutes : mDateFormatOnlyHours;
            String timeDisplay = SharedDateTimeUtil.getTimeAsText(minutes, mCalendar, formatter, !mTimeFormat24Hours);
            result.append(timeDisplay);
            // The time span also covers the optional right-to-left mark before the time.
            result.setSpan(mTypefaceSpanTime, 0, result.length(), 0);
            result.append(' ');
        }
        String title = event.getEventTitleOrNoTitle(mContext);

        if (title != null) {
            result.append(title.trim());
        }
        String location = event.getLocation();
        if (location != null && location.length() > 0) {
            if (singleLine) {
                result.append(", ");
            } else {
                result.append('\n');
            }
            result.append(location.trim());
            // The location span covers the trimmed location only.
            result.setSpan(mTypefaceSpanLocation, result.length() - location.trim().length(), result.length(), 0);
        }

        return result;
    }

    /**
     * Take cares of recycling and returning the specified layout for an all-day event.
     *
     * @param layouts      The entire layout-array.
     * @param eventIndex   Index of the current event.
     * @param event        The current event.
     * @param priorityText Paint for the event text.
     * @param rect         The position of this event (x and y, width and height).
     * @return The recycled or new StaticLayout.
     */
    private StaticLayout getAllDayEventLayout(StaticLayout[] layouts, int eventIndex, BaseItem event, TextPaint priorityText, Rect rect) {
        // Out-of-range indices, e.g. an index from before the list shrank, get no layout.
        if ((layouts == null) || (eventIndex < 0) || (eventIndex >= layouts.length)) {
            return null;
        }
        StaticLayout layout = layouts[eventIndex];

        // Check if we don't have to update (recycle) the layout.
        if (layout == null || Math.abs(rect.width() - layout.getWidth()) > mStaticLayoutTolerance) {
            SpannableStringBuilder text = buildEventString(event, false, true, false);
            try {
                // Spacing multiplier 1 with -3 px extra tightens the lines; an
                // IllegalArgumentException yields null, which is cached and retried on the next
                // draw.
                layout = new StaticLayout(text, 0, text.length(), priorityText, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, -3.0f, true, null, rect.width());
            } catch (IllegalArgumentException ex) {
                layout = null;
            }
            layouts[eventIndex] = layout;
        }
        return layout;
    }

    /**
     * Take cares of recycling and returning the specified layout for an event.
     *
     * @param layouts      The entire layout-array.
     * @param eventIndex   Index of the current event.
     * @param event        The current event.
     * @param priorityText Paint for the event text.
     * @param rect         The position of this event (x and y, width and height).
     * @param width        The width that is compared against the width of the time text.
     * @param singleLine   Whether the location is appended on the same line as the title.
     * @param dragEvent    Whether the event is being dragged.
     * @param extraWidth   Width that is additionally needed for the time in single-line mode.
     * @param text         Not used.
     * @return The recycled or new StaticLayout.
     */
    private StaticLayout getEventLayout(StaticLayout[] layouts, int eventIndex, BaseItem event, TextPaint priorityText, Rect rect, float width, boolean singleLine, boolean dragEvent, float extraWidth, String text) {
        if ((layouts == null) || (eventIndex < 0) || (eventIndex >= layouts.length)) {
            return null;
        }
        StaticLayout layout = layouts[eventIndex];

        // Check if we don't have to update (recycle) the layout.
        // The layouts will also be recalculated if there has been an event drag
        if (layout == null || Math.abs(rect.width() - layout.getWidth()) > mStaticLayoutTolerance || (dragEvent && (mDraggedEventNewStaticLayoutNeeded || mDragAndDropMode == 2))) {
            // Time is shown when the width fits the time text, in single-line mode plus extraWidth
            // for the title: with a time width of 40 and extra 30, 70 px are needed. In resize
            // mode the dragged label is not cached, since it changes with every move.
            boolean showTime = mShowTimes && ((!singleLine && width >= mTimeTextWidth) || (singleLine && width >= mTimeTextWidth + extraWidth));
            SpannableStringBuilder eventText = buildEventString(event, showTime, singleLine, dragEvent);
            try {
                layout = new StaticLayout(eventText, 0, eventText.length(), priorityText, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, -3.0f, true, null, rect.width());
            } catch (IllegalArgumentException ex) {
                layout = null;
            }
            // Do not modify static layout if this is a dragged layout and is modified by drag&drop
            if (!(mDragAndDropMode == DRAG_AND_DROP_MODE_RESIZE_AND_MOVE && dragEvent))
                layouts[eventIndex] = layout;
            // The rebuild request for the dragged label is consumed.
            if (dragEvent)
                mDraggedEventNewStaticLayoutNeeded = false;
        }
        return layout;
    }

    /**
     * Return a string for the day of month and day of week.
     *
     * @param dayOfWeek  the 1 indexed day of week
     * @param dayOfMonth the 1 indexed day of month
     * @return the string for the day of month, or day of week and day of month
     */
    private String getDayString(int dayOfWeek, int dayOfMonth) {
        // Get the day month number
        String dayString = mDayOfMonthStrings[dayOfMonth - 1];

        // Prepend the day of the week if an abbreviated day string is used.
        if (mAbbrevDayStrings != -1)
            dayString = mDayOfWeekStrings[dayOfWeek - 1] + dayString;
        // E.g. Monday the 5th with short labels gives Mon 5; -1 gives 5.
        return dayString;
    }

    /**
     * Return the approximate width of the day string.
     *
     * @param abbrevDayOfWeek - Abbreviation length of the day of the week, or -1 for no day of week.
     * @param dayOfWeek       - The day of the week.
     * @return The approximate width of the day-string.
     */
    private float getWidthOfDayString(int abbrevDayOfWeek, int dayOfWeek) {
        // Generate a sample day string and compute its width.
        String dayString = abbrevDayOfWeek == -1 ? "88" : DateUtils.getDayOfWeekString(dayOfWeek, abbrevDayOfWeek) + " 88";
        // The sample uses 88 as the widest two-digit day, and the padding is counted on both
        // sides.
        mPaintTimeAndDaysBold.getTextBounds(dayString, 0, dayString.length(), mBounds);
        return mBounds.width() + mDaysTopPaddingLeft * 2;
    }

    /**
     * Get the longest day of week from Sunday to Saturday as calculated by getTextBounds().
     *
     * @return the day of week that's longest in the current locale
     */
    private int getLongestWeekDay() {
        // Returns the DAY_OF_WEEK constant of the widest long name; ties keep the earlier day.
        int longestDayOfWeek = 0;
        int celLeftWidth = 0;
        for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; dayOfWeek++) {
            String day = DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_LONG);
            mPaintTimeAndDays.getTextBounds(day, 0, day.length(), mBounds);
            if (mBounds.width() > celLeftWidth) {
                celLeftWidth = mBounds.width();
                longestDayOfWeek = dayOfWeek;
            }
        }
        return longestDayOfWeek;
    }

    /**
     * The fast fling distance is three quarters of the display width, or 768 px without a window
     * manager. The one-day view shrinks both thresholds. Velocity threshold is 7 × distance, e.g.
     * 50 px gives 350 px/s.
     */
    private void setFlingMinDistanceX(int dayNumber) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mFlingMinDistanceX = getResources().getDimension(R.dimen.week_fling_min_distance_x);

        if (windowManager != null) {
            mFastFlingMinDistanceX = windowManager.getDefaultDisplay().getWidth() * 0.75f;
        } else {
            mFastFlingMinDistanceX = 768.0f; // fallback value
        }

        if (dayNumber == 1) {
            mFlingMinDistanceX /= 2;
            mFastFlingMinDistanceX /= 1.2f;
        }

        mFlingMinVelocityX = mFlingMinDistanceX * 7;
    }

    /**
     * Slides the day bar in or out when switching to or from one day, recomputes column sizes and
     * positions, and reports the new last day as start plus dayNumber - 1 days.
     */
    public void setDayNumber(int dayNumber) {
        // Show header, when day number is greater than 1. Remove header when day number is equal to one.
        if (mDayNumber == 1 && dayNumber > 1) {
            addHeader();
            setFlingMinDistanceX(dayNumber);
        } else if (mDayNumber > 1 && dayNumber == 1) {
            removeHeader();
            setFlingMinDistanceX(dayNumber);
        }

        mDayNumber = dayNumber;
        dayNumberChanged();

        mCalendar.setTimeInMillis(mStartDay);
        mCalendar.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);

        if (mOnDaysChangedListener != null)
            mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendar.getTimeInMillis());

        // Show colored frames, if necessary
        computeShowColorizedDays();
        computeEventPositions();
        invalidate();
    }

    /**
     * Drops all cached layouts because indices changed, positions events now or after the first
     * layout, recomputes all-day columns and re-finds the dragged event.
     */
    private void eventsChanged() {
        // Initialize static layout
        mLayouts = new StaticLayout[mEventListSize + 1];

        // Define if we have to re-compute the positions.
        if (mHeightPerMinuteDefault == 0) {
            mComputePositions = true;
        } else {
            computeEventPositions();
        }
        // Compute the maximum number of all-day event columns
        computeMaxColumnAllDayEvents();

        // Find dragged event index, when the event list has changed
        if (mDragAndDropMode != 0 && mDraggedEvent != null)
            mDraggedEventIndex = getDraggedEventIndex();
    }

    /**
     * Find matching selected items corresponding to all events from mEventList.
     * <p/>
     * If a selected item can be found, replace it with its new implementation.
     */
    private void restoreMultiSelectionSelectedItems() {

        if (mMultiSelectionSelectedItems != null && mMultiSelectionSelectedItems.size() > 0) {

            for (int currentSelectedItemIndex = 0; currentSelectedItemIndex < mMultiSelectionSelectedItems.size(); currentSelectedItemIndex++) {

                for (BaseItem event : mEventList) {

                    if (!event.isMultiDayDuplicate()) {

                        // Plain items match by item id; recurring instances by id, original begin
                        // and begin before modifications; exception copies by original id and
                        // instance time.
                        BaseItem currentSelectedItem = mMultiSelectionSelectedItems.get(currentSelectedItemIndex);

                        // Normal event
                        if (event.getItemId().equals(currentSelectedItem.getItemId()) && (currentSelectedItem.getRrule() == null || !(currentSelectedItem instanceof Event))) {
                            mMultiSelectionSelectedItems.set(currentSelectedItemIndex, event);
                            break;

                            // RRULE event
                        } else if (currentSelectedItem.getRrule() == null)
                            continue;

                            // Current event is new RRULE/-EXDATE
                        else if (event.getRrule() != null) {
                            // Compare by same begin time
                            if (event.getItemId().equals(currentSelectedItem.getItemId()) && currentSelectedItem instanceof Event && currentSelectedItem.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin() && ((Event) currentSelectedItem).getBeginBeforeModifications() == event.getBegin()) {
                                mMultiSelectionSelectedItems.set(currentSelectedItemIndex, event);
                                break;
                            }

                            // Event is EXDATE copy
                        } else if (event instanceof Event && currentSelectedItem instanceof Event) {
                            if (((Event) event).getOriginalId() != null && ((Event) event).getOriginalId().equals(currentSelectedItem.getItemId()) && ((Event) event).getOriginalInstanceTime() == ((Event) currentSelectedItem).getBeginBeforeModifications()) {
                                mMultiSelectionSelectedItems.set(currentSelectedItemIndex, event);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Re-applies the drag session to a freshly loaded list: re-adds the drawer event, copies each
	 * changed event's times onto its match or shifts all day entries of all-day events, carries
	 * deletion marks, appends copies in copy mode, and puts the dragged object back in place of
	 * its entry.
	 */
	private void restoreDraggedEvents() {
		// Add back the event creation drawer event
		if(mEventCreationDrawerNewEvent != null) {
			addEventCreationDrawerEventToList(false);
		}
		if (mEventList != null && mDraggedChangedEventList != null) {
			for (BaseItem draggedChangedEvent : mDraggedChangedEventList) {
				boolean eventExists = false;
				for (int i = 0; i < mEventListSize; i++) {
					if(mEventList.get(i).getItemId() != null && draggedChangedEvent.getItemId() != null &&
							mEventList.get(i).getItemId().equals(draggedChangedEvent.getItemId())) {
						eventExists = true;
					}
					// Timed events take the stored times; when the deletion mark differs and the
					// event spans days, every day entry gets the mark.
					if(EventUtil.eventsAreSameInstancesAndType(mEventList.get(i), draggedChangedEvent)) {
						if (!mEventList.get(i).isAllDay()) {
                            boolean isMarkedForDeletionNew = mEventList.get(i).isMarkedForDeletion() != draggedChangedEvent.isMarkedForDeletion();
                            changeEventTimes(mEventList.get(i), draggedChangedEvent, false);
                            if(isMarkedForDeletionNew && draggedChangedEvent.getMultiDayOriginalStartDay() != draggedChangedEvent.getEndDay()) {
                                setMarkForDeletionFlagAllInstances(draggedChangedEvent, draggedChangedEvent.isMarkedForDeletion());
                            }
						} else {
							// Change all duplicates
							int dayDifference = (int) (draggedChangedEvent.getMultiDayOriginalStartDay() - mEventList.get(i).getMultiDayOriginalStartDay());
							// All-day events move all day entries by the difference in original
							// start day.
							updateAllInstances(mEventList.get(i), dayDifference, true);
							if(draggedChangedEvent.isMarkedForDeletion()) {
                                setMarkForDeletionFlagAllInstances(mEventList.get(i), true);
                            }
                        }
						break;
					}
				}

				// Copies aren't in the loaded list, so in copy mode they are appended when no
				// entry has their id.
				if(mDragAndDropMode == DRAG_MODE_COPY && !eventExists) {
					mEventList.add(draggedChangedEvent);
					mEventListSize = mEventList.size();
				}
			}
		}
        if (mEventList != null && mDraggedEvent != null) {
            for(int i = 0; i < mEventListSize; i++) {
                // Check for equality of the event
				if(mEventList.get(i).getItemId() != null && mEventList.get(i).getItemId().equals(mDraggedEvent.getItemId()) &&
						!mEventList.get(i).isMultiDayDuplicate() && (!(mDraggedEvent instanceof Event) ||
						(mEventList.get(i).getMultiDayOriginalBegin() == ((Event)mDraggedEvent).getBeginBeforeModifications()))) {
                    // The dragged object replaces its original entry, so the list and
                    // mDraggedEvent refer to one object.
                    mEventList.set(i, mDraggedEvent);
                }
            }
        }
	}

	/**
	 * Copies end, end minute and deletion mark; with callerDoesItself false also begin, days and
	 * original start values.
	 */
	private void changeEventTimes(BaseItem eventToChange, BaseItem fromEvent, boolean callerDoesItself) {
		if(!callerDoesItself) {
			eventToChange.setBegin(fromEvent.getBegin());
			eventToChange.setStartDay(fromEvent.getStartDay());
			eventToChange.setEndDay(fromEvent.getEndDay());
			eventToChange.setStartMinute(fromEvent.getStartMinute());
			eventToChange.setMultiDayOriginalStartDay(fromEvent.getMultiDayOriginalStartDay());
			eventToChange.setMultiDayOriginalStartMinute(fromEvent.getMultiDayOriginalStartMinute());
		}
		eventToChange.setEndMinute(fromEvent.getEndMinute());
		eventToChange.setEnd(fromEvent.getEnd());
		eventToChange.setMarkedForDeletion(fromEvent.isMarkedForDeletion());
	}

    /**
     * Keeps the given list itself, not a copy. During drag and drop the session's changes are
     * re-applied and the list re-sorted; otherwise the caller's order is used, which the draw
     * loops expect ascending by start day.
     */
    public void setEvents(List<BaseItem> events) {
        mEventList = events;
        mEventListSize = mEventList.size();
        if(mDragAndDropMode != DRAG_MODE_INACTIVE) {
            restoreDraggedEvents();
			EventUtil.sortEvents(mEventList);
        }
		if(mMultiSelectionMode) {
			restoreMultiSelectionSelectedItems();
		}
		eventsChanged();
        invalidate();
    }

	/**
	 * Mode 3 uses mEventListSize, one past the list, for the new event. Otherwise the first entry
	 * of the same instance; in copy mode a copy not yet in the list falls back to its original,
	 * matched by the saved id and original begin.
	 */
	private int getDraggedEventIndex() {
		if(mDragAndDropMode == DRAG_MODE_EVENTCREATIONDRAWER) {
			return mEventListSize;
		}
		int draggedEventIndex = -1;
		for(int i = 0; i < mEventListSize; i++) {
			if(EventUtil.eventsAreSameInstancesAndType(mEventList.get(i), mDraggedEvent)) {
				draggedEventIndex = i;
				break;
			}
		}
		// In copy mode the copied event can't be found, so look up the original event instead
		if ((draggedEventIndex == -1) && (mDragAndDropMode == DRAG_MODE_COPY) && (mDraggedEvent != null) && mDraggedEvent.getItemId().startsWith("COPIEDEVENT")) {
			for(int i = 0; i < mEventListSize; i++) {
				if(mEventList.get(i).getItemId().equals(mDraggedEventOriginalItemId) &&
						mEventList.get(i).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
					return i;
				}
			}
		}
		return draggedEventIndex;
	}

	/**
	 * Finds mIndexFirstVisibleEvent, the highest all-day column on visible days and the lines to
	 * reserve. Collapsed: up to the limit + 1, so limit 3 with 6 columns gives 4 lines, the last
	 * for overflow chips. A changed line count animates the strip.
	 */
	protected void computeMaxColumnAllDayEvents() {
        if(mEventList == null) {
            mMaxColumnAllDayEvents = 0;
            return;
        }
		int allDayEventsColumnMax = 0;
		int assumedNewColumnNumber = mCurrentLinesAllDayEvents;
		int maxDays = getDaysToDraw();

		// Find the first index of the first event that is shown
		int i = 0;
		while(i < mEventListSize && mEventList.get(i).getStartDay() < mJulianStartDay) {
			i++;
		}
		mIndexFirstVisibleEvent = i;
		if(i < mEventListSize) {
			// Now we iterate through the event list and stop if the startDay is after the last drawn day
			int endDay = mJulianStartDay + maxDays - 1;
			for(; i < mEventListSize; i++) {
				BaseItem event = mEventList.get(i);
				if(event.getStartDay() > endDay) {
					break;
				}
				if(event.drawAsAllDay()) {
					if(event.getMaxColumns() == 0) {
						// Duplicates take their column from the earlier entry before being
						// counted.
						computeMultiDayDuplicateColumn(event, 1, i);
					}
					allDayEventsColumnMax = Math.max(allDayEventsColumnMax, event.getColumn() + 1);
				}
			}
		}

		// Store the max number of all day event columns
		mMaxColumnAllDayEvents = allDayEventsColumnMax;
		mCurrentLinesAllDayEvents = Math.max(2, allDayEventsColumnMax);
		// Check if the all day area is expanded or not
		if(!mAllDayAreaIsExpanded) {
			// If not, check if all events are shown or not
			mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesNotExpanded + 1, mCurrentLinesAllDayEvents);
		} else {
			mCurrentLinesAllDayEvents = Math.min(11, mCurrentLinesAllDayEvents);
		}
		// Check if the all day area needs an invalidation (expansion/animation), which happens if the number
		// of the shown all day lines changed
		if(mCurrentLinesAllDayEvents != assumedNewColumnNumber) {
			animateAllDayArea();
			mRecalculateValues = true;
		}
	}

	/**
	 * Passes the list to EventUtil.computePositions with the minimum event height as a duration in
	 * milliseconds: 30 px at 0.5 px per minute is 60 minutes, 3,600,000 ms. Duplicates that should
	 * take the column of an earlier entry are reset to maxColumns 0.
	 */
	private void computeEventPositions() {
		if(mEventList != null) {
			EventUtil.computePositions(mEventList, Math.round(mEventMinHeight / mHeightPerMinute * 60000), true, true);
			for(BaseItem event : mEventList) {
				if(event.isMultiDayDuplicate()) {
					if(event.isAllDay() || event.isExchangeAllDay() || (event.getMultiDayOriginalStartDay() < event.getStartDay() - 1 && event.getStartDay() != event.getEndDay())) {
						event.setMaxColumns(0);
					}
				}
			}
			mComputePositions = false;
		}
	}

	/**
	 * Animates when the date is nearer than mDayNumber × 4.32e8 ms (five days per column, 35 days
	 * for a week) and animation is allowed; otherwise jumps. Returns true when an animation
	 * started. Fast scroll holds event loading until the scroll ends.
	 */
	public boolean scrollToDate(long date, boolean noAnimation) {
		if(mDragAndDropMode == DRAG_MODE_EVENTCREATIONDRAWER) {
			endNewEventDrag();
		}
		Calendar dayCal = Calendar.getInstance();
		dayCal.setTimeInMillis(date);
		Calendar oldScrollerCal = Calendar.getInstance();
		oldScrollerCal.setTimeInMillis(mStartDay);

		long startJulianDayMillis = oldScrollerCal.getTimeInMillis();
		long endJulianDayMillis = dayCal.getTimeInMillis();

		boolean startDayChanged;
		if(Math.abs(endJulianDayMillis - startJulianDayMillis) < mDayNumber * 4.32e8 && !noAnimation) {
			// Scroll to the day
			mFastScroll = true;
			startDayChanged = true;
			// Scroll to the right
			if(oldScrollerCal.before(dayCal)) {
				// Speed of three view widths per second toward the target; the sign flips in
				// right-to-left layout.
				scrollToDay(dayCal, (mRightToLeftLayout) ? (mWidth * 3) : (-mWidth * 3));
			}
			// Scroll to the left
			else {
				scrollToDay(dayCal, (mRightToLeftLayout) ? (-mWidth * 3) : (mWidth * 3));
			}
		} else {
			// Jump
			mStartDay = dayCal.getTimeInMillis();
			mJulianStartDay = SharedDateTimeUtil.getJulianDay(dayCal);
			mTranslateX = 0f;
			onStartDayChanged();
			invalidate();
			startDayChanged = false;
		}
		return startDayChanged;
	}

	private void onStartDayChanged() {
		computeMaxColumnAllDayEvents();
		checkEventLoading();
	}

	/**
	 * Extends the loaded window when the view nears an edge. With start 100, 7 days and mMaxDay
	 * 120: 100 + 7 + 14 = 121 ≥ 120, so mMaxDay becomes 149 and a load is requested.
	 */
	private void checkEventLoading() {
		if (mFastScroll) {
			return;
		}

		boolean requestMoreEvents = false;

		if (mJulianStartDay + mDayNumber + 14 >= mMaxDay) {
			mMaxDay = mJulianStartDay + mDayNumber + 42;
			requestMoreEvents = true;
		}

		if (mJulianStartDay - 14 <= mMinDay) {
			mMinDay = mJulianStartDay - 42;
			requestMoreEvents = true;
		}

		if (requestMoreEvents) {
			loadRequest();
		}
	}

	/**
	 * Counts the days between current and target start and scrolls that many columns minus the
	 * current offset. From 30 Dec to 2 Jan in a 365-day year, 365 - 364 = 1 day is left, plus 2
	 * gives 3; the backward case gives -3.
	 */
	private void scrollToDay(Calendar startDay, float speedX) {
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis(mStartDay);
		// Get number of days to scroll
		int dayDifference;
		// If it is a date in the same year
		if(startDay.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR)) {
            dayDifference = startDay.get(Calendar.DAY_OF_YEAR) - currentDay.get(Calendar.DAY_OF_YEAR);
		}
		// If the dates are in different years, scroll in the right day
		else if(currentDay.before(startDay)) {
			int daysLeftInYear = currentDay.getActualMaximum(Calendar.DAY_OF_YEAR) - currentDay.get(Calendar.DAY_OF_YEAR);
			dayDifference = startDay.get(Calendar.DAY_OF_YEAR) + daysLeftInYear;
		}
		// If the dates are in different years, scroll in the left day
		else {
			int daysAdvancedInYear = startDay.getActualMaximum(Calendar.DAY_OF_YEAR) - startDay.get(Calendar.DAY_OF_YEAR);
			dayDifference = -(currentDay.get(Calendar.DAY_OF_YEAR) + daysAdvancedInYear);
		}
		// Compute the horizontal distance to scroll
		float translationX = ((mRightToLeftLayout) ? (-dayDifference * mWidthPerDay) : (dayDifference * mWidthPerDay)) - mTranslateX;
		mRunScrollerHorizontal.init(translationX, speedX, false, false);
		post(mRunScrollerHorizontal);
	}

	/**
	 * Settles a partial scroll on a day edge. Left-to-right uses a quarter column after a leftward
	 * scroll and three quarters otherwise; right-to-left uses half. With 140 px columns after a
	 * leftward scroll, offset 50 passes 35 and the remaining 90 px are scrolled; 30 scrolls back.
	 * Speed is five times the distance.
	 */
	private void snapToDay() {
		float offset;
		if(mRightToLeftLayout) {
			offset = (mLastHorizontalScrollToLeft) ? (mWidthPerDay) / 2f : (mWidthPerDay) / 2f;
		} else {
			offset = (mLastHorizontalScrollToLeft) ? (mWidthPerDay) / 4f : (mWidthPerDay * 3) / 4f;
		}
		if(mRightToLeftLayout) {
			if(Math.abs(mTranslateX) > offset) {
				mRunScrollerHorizontal.init(-(mWidthPerDay + mTranslateX), (mWidthPerDay + mTranslateX) * 5f, false, true);
			} else {
				mRunScrollerHorizontal.init(-mTranslateX, mTranslateX * 5f, false, true);
			}
		} else {
			if(mTranslateX > offset) {
				mRunScrollerHorizontal.init(mWidthPerDay - mTranslateX, -(mWidthPerDay - mTranslateX) * 5f, false, true);
			} else {
				mRunScrollerHorizontal.init(-mTranslateX, mTranslateX * 5f, false, true);
			}
		}
		post(mRunScrollerHorizontal);
	}

	/**
	 * Adds moveX to mTranslateX and folds whole columns into mStartDay, keeping mTranslateX in [0,
	 * width) left-to-right or (-width, 0] right-to-left. Scroller steps within 1 px of an edge
	 * snap onto it. A day change may load events and notifies the listener; crossing offset 0
	 * recomputes columns for the extra column.
	 */
	private void scrollHorizontally(float moveX, boolean isScroller) {
		float oldTranslateX = mTranslateX;
		mLastHorizontalScrollToLeft = moveX > 0;

		mTranslateX += moveX;
		// Check if horizontal scrolling is valid
		if(isScroller) {
			if((!mRightToLeftLayout && mTranslateX < 0f && mTranslateX > -1f) || (mRightToLeftLayout && Math.abs(mTranslateX) < 1f)) {
				mTranslateX = 0f;
			} else if((!mRightToLeftLayout && Math.abs(mTranslateX - mWidthPerDay) < 1f) || (mRightToLeftLayout && Math.abs(mTranslateX + mWidthPerDay) < 1f)) {
				mTranslateX = mRightToLeftLayout ? -mWidthPerDay : mWidthPerDay;
			}
		}
		// Check if dates changed
		boolean datesChanged = false;
		mCalendarScroller.setTimeInMillis(mStartDay);
		if(mRightToLeftLayout) {
			while(mTranslateX > 0f) {
				mTranslateX -= mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, -1);
				if(isScroller && Math.abs(mTranslateX) < 1f) {
					mTranslateX = 0f;
				}
				datesChanged = true;
			}
			while(mTranslateX <= -mWidthPerDay) {
				mTranslateX += mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, 1);
				if(isScroller && Math.abs(mTranslateX + mWidthPerDay) < 1f) {
					mTranslateX = -mWidthPerDay;
				}
				datesChanged = true;
			}
		} else {
			while(mTranslateX >= mWidthPerDay) {
				mTranslateX -= mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, 1);
				if(isScroller && Math.abs(mTranslateX - mWidthPerDay) < 1f) {
					mTranslateX = mWidthPerDay;
				}
				datesChanged = true;
			}
			while(mTranslateX < 0f) {
				mTranslateX += mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, -1);
				if(isScroller && mTranslateX < 0f && mTranslateX > -1f) {
					mTranslateX = 0f;
				}
				datesChanged = true;
			}
		}
		mStartDay = mCalendarScroller.getTimeInMillis();
		if(datesChanged) {
			mJulianStartDay = SharedDateTimeUtil.getJulianDay(mCalendarScroller);
			onStartDayChanged();
			mCalendarScroller.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);
			if(mOnDaysChangedListener != null) {
				mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendarScroller.getTimeInMillis());
			}
		} else if((oldTranslateX == 0f && mTranslateX != 0f) || (oldTranslateX != 0f && mTranslateX == 0f)) {
			computeMaxColumnAllDayEvents();
		}
		invalidate();
	}

	/**
	 * Values within 1 px of 0 become 0 before clamping.
	 */
	private void scrollVertically(float moveY) {
		mTranslateY += moveY;
		if(Math.abs(mTranslateY) < 1f) {
			mTranslateY = 0;
		}
		checkConstrainsVerticalScroll();
		invalidate();
	}

	/**
	 * A partial horizontal offset is snapped first so the view doesn't stay between days.
	 */
	private void initVerticalFling(float velocityY) {
		if(mTranslateX != 0f) {
			snapToDay();
		}
		mRunScrollerVertical.init(velocityY);
		post(mRunScrollerVertical);
	}

	/**
	 * Returns the first list entry with the same id and original begin, i.e. the event's first
	 * day, or firstDrawnDay otherwise.
	 */
	private int getIndexOfFirstDay(BaseItem item, int firstDrawnDay) {
		// For a multi-day duplicate, find the index of the entry of the same event instance
		if (item.isMultiDayDuplicate()) {
			String id = item.getItemId();
			for (int i = 0; i < mEventList.size(); i++) {
				if (mEventList.get(i).getItemId().equals(id)) {
					// Check if it is the same starting day
					if (mEventList.get(i).getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin()) {
						return i;
					}
				}
			}
		}
		return firstDrawnDay;
	}

	/**
	 * Only real all-day events can be picked up from the strip. Records the event's first entry as
	 * the dragged index and how far the touched entry lies after the start: touching the entry for
	 * day 3 of an event starting on day 1 gives 2.
	 */
	private BaseItem getAllDayEventForDragAndDrop(int i) {
		// Check if the item is all day
		if (!mEventList.get(i).isAllDay()) {
			mDraggedEventIndex = -1;
			return null;
		}
		// Store index of the first list entry of this event instance
		mDraggedEventIndex = getIndexOfFirstDay(mEventList.get(i), i);
		// Set drag fields
		mDragOffsetDays = (int)(mEventList.get(i).getStartDay() - mEventList.get(i).getMultiDayOriginalStartDay());
		mDragOffsetY = 0f;
		return mEventList.get(mDraggedEventIndex);
	}

	/**
	 * Hit test for the placeholder in mode 3: the touched column must be its start day; all-day
	 * placeholders react within the top two lines, timed ones between start and the later of end
	 * or start plus the minimum height in minutes.
	 */
	private BaseItem getTouchedNewEvent(MotionEvent event) {
		int dayNumber = (mRightToLeftLayout) ? mDayNumber - (int) Math.floor(event.getX() / mWidthPerDay) - 1 : (int) Math.floor((event.getX() - mWidthBarLeft) / mWidthPerDay);
		int activeAreaEventDay = mJulianStartDay + dayNumber;
		if(mDraggedEvent.getMultiDayOriginalStartDay() == activeAreaEventDay) {
			if(mDraggedEvent.isAllDay()) {
				if(event.getY() <= mHeightBarTop + ((mAllDayEventHeight + mPaddingAllDayEvent) * 2f) + mPaddingAllDayEvent) {
					return mDraggedEvent;
				}
			} else {
				int min = Math.round(getTouchedTime(event.getY(), false, 0f, false, false) * 60);
				int minNeeded = Math.round(mEventMinHeight / mHeightPerMinute);
				int activeAreaEventMaxMinute = Math.max(mDraggedEvent.getEndMinute(), mDraggedEvent.getStartMinute() + minNeeded);
				if(min >= mDraggedEvent.getStartMinute() && min <= activeAreaEventMaxMinute) {
					return mDraggedEvent;
				}
			}
		}
		return null;
	}

    // Returns the event under the touch point, either in the all-day area or in the timed area.
    private BaseItem getTouchedEvent(MotionEvent motionEvent, boolean forDragAndDrop) {
        if (mDragAndDropMode == 3) {
            BaseItem touchedNewEvent = getTouchedNewEvent(motionEvent);
            if (touchedNewEvent != null) {
                return touchedNewEvent;
            }
        }
        // Hit testing needs an unscrolled horizontal offset, a touch beside the time bar and below
        // the day bar, and a non-empty list.
        if (mTranslateX == 0f && mEventList != null && mEventListSize != 0
                && (!mRightToLeftLayout && motionEvent.getX() >= mWidthBarLeft
                || mRightToLeftLayout && motionEvent.getX() <= mWidth - mWidthBarLeft)
                && motionEvent.getY() >= mHeightBarTop) {
            int dayOffset = mRightToLeftLayout ? mDayNumber - (int) Math.floor(motionEvent.getX() / mWidthPerDay) - 1
                    : (int) Math.floor((motionEvent.getX() - mWidthBarLeft) / mWidthPerDay);
            int touchedDay = mJulianStartDay + dayOffset;
            int overflowPosition = 0;

            // All-day strip: the touched line is clamped to the lines that can exist.
            if (motionEvent.getY() - mHeightBarTop <= mHeightAllDayArea) {
                // all-day area
                int touchedLine = Math.min(Math.max((int) Math.floor((motionEvent.getY() - mHeightBarTop - mPaddingAllDayEvent / 2f)
                                / (mAllDayEventHeight + mPaddingAllDayEvent)), 0),
                        Math.max(mMaxColumnAllDayEvents - 1, mMaxFullAllDayLinesNotExpanded));

                int firstIndex = mIndexFirstVisibleEvent;
                while (firstIndex < mEventListSize && mEventList.get(firstIndex).getStartDay() < touchedDay) {
                    firstIndex++;
                }
                if (firstIndex < mEventListSize) {
                    int endIndex = firstIndex;
                    while (endIndex < mEventListSize && mEventList.get(endIndex).getStartDay() == touchedDay
                            && mEventList.get(endIndex).drawAsAllDay()) {
                        endIndex++;
                    }
                    int lastIndex = endIndex - 1;
                    if (firstIndex <= lastIndex) {
                        int visibleLines;
                        if (mAllDayAreaIsExpanded) {
                            visibleLines = 10;
                        } else {
                            visibleLines = mMaxColumnAllDayEvents == mMaxFullAllDayLinesNotExpanded + 1
                                    ? mMaxFullAllDayLinesNotExpanded + 1 : mMaxFullAllDayLinesNotExpanded;
                        }
                        if (touchedLine < visibleLines) {
                            for (int i = firstIndex; i <= lastIndex; i++) {
                                BaseItem item = mEventList.get(i);
                                // A lone single-day event drawn over two lines also matches the
                                // line below its column.
                                if (item.getColumn() == touchedLine
                                        || firstIndex == lastIndex && item.getColumn() == touchedLine - 1
                                        && item.getMultiDayOriginalStartDay() == item.getEndDay()) {
                                    if (forDragAndDrop) {
                                        return getAllDayEventForDragAndDrop(i);
                                    }
                                    return item;
                                }
                            }
                        } else {
                            // events that don't fit into the visible lines share the last line
                            int overflowCount = 0;
                            for (int i = firstIndex; i <= lastIndex; i++) {
                                if (mEventList.get(i).getColumn() >= mMaxFullAllDayLinesNotExpanded) {
                                    overflowCount++;
                                }
                            }
                            // Overflow chips share the column width in list order, as drawn.
                            float overflowWidth = mWidthPerDay / overflowCount;
                            // A drag already holding an overflowed all-day event keeps it,
                            // whichever chip is touched.
                            if (forDragAndDrop && mDraggedEvent != null && mDraggedEvent.isAllDay()) {
                                for (int i = firstIndex; i <= lastIndex; i++) {
                                    if (mEventList.get(i).getColumn() >= mMaxFullAllDayLinesNotExpanded
                                            && mEventList.get(i).getItemId().equals(mDraggedEvent.getItemId())
                                            && mEventList.get(i).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
                                        return getAllDayEventForDragAndDrop(i);
                                    }
                                }
                            }
                            for (int i = firstIndex; i <= lastIndex; i++) {
                                if (mEventList.get(i).getColumn() >= mMaxFullAllDayLinesNotExpanded) {
                                    boolean hit;
                                    if (!mRightToLeftLayout) {
                                        hit = motionEvent.getX() >= mWidthBarLeft + mWidthPerDay * dayOffset + overflowPosition * overflowWidth
                                                && motionEvent.getX() <= mWidthBarLeft + dayOffset * mWidthPerDay + (overflowPosition + 1) * overflowWidth;
                                    } else {
                                        hit = motionEvent.getX() >= (mDayNumber - dayOffset) * mWidthPerDay - (overflowPosition + 1) * overflowWidth
                                                && motionEvent.getX() <= (mDayNumber - dayOffset) * mWidthPerDay - overflowPosition * overflowWidth;
                                    }
                                    if (!hit) {
                                        overflowPosition++;
                                        continue;
                                    }
                                    if (forDragAndDrop) {
                                        return getAllDayEventForDragAndDrop(i);
                                    }
                                    return mEventList.get(i);
                                }
                            }
                        }
                    }
                }
                return null;
            }

            // timed area
            int firstIndex = mIndexFirstVisibleEvent;
            // Timed area: the touch y becomes minutes, and events shorter than the minimum height
            // count as that long, as drawn.
            int touchedMinute = Math.round(getTouchedTime(motionEvent.getY(), false, 0f, false, false) * 60f);
            int minDurationMinutes = Math.round(mEventMinHeight / mHeightPerMinute);
            // Skips entries until one on or after the touched day whose end reaches the touch.
            while (firstIndex < mEventListSize) {
                BaseItem item = mEventList.get(firstIndex);
                if (item.getStartDay() >= touchedDay && !item.drawAsAllDay()) {
                    int endMinute = item.getEndMinute();
                    if (item.getStartDay() != item.getEndDay()) {
                        endMinute = 1440;
                    }
                    if (endMinute - item.getStartMinute() < minDurationMinutes) {
                        endMinute = item.getStartMinute() + minDurationMinutes;
                    }
                    if (endMinute >= touchedMinute) {
                        break;
                    }
                }
                firstIndex++;
            }
            if (firstIndex < mEventListSize) {
                int endIndex = firstIndex;
                // Collects the touched day's entries starting at or before the touched minute.
                while (endIndex < mEventListSize) {
                    BaseItem item = mEventList.get(endIndex);
                    if (item.getStartDay() != touchedDay || item.getStartMinute() > touchedMinute) {
                        break;
                    }
                    endIndex++;
                }
                int lastIndex = endIndex - 1;
                if (firstIndex <= lastIndex) {
                    if (firstIndex == lastIndex) {
                        BaseItem item = mEventList.get(firstIndex);
                        // A single candidate in a multi-column group must also contain the touch
                        // x.
                        if (item.getMaxColumns() > 1) {
                            float left;
                            float right;
                            if (mOverlappingItemsMode) {
                                left = mRightToLeftLayout ? mWidthPerDay * (mDayNumber - dayOffset - 1)
                                        : mWidthBarLeft + mWidthPerDay * dayOffset + item.getColumn() * mIndentOverlapping;
                                right = mRightToLeftLayout
                                        ? mWidthPerDay * (mDayNumber - dayOffset) - item.getColumn() * mIndentOverlapping
                                        : mWidthBarLeft + mWidthPerDay * (dayOffset + 1);
                            } else {
                                float columnWidth = mWidthPerDay / item.getMaxColumns();
                                if (mRightToLeftLayout) {
                                    left = mWidthPerDay * (mDayNumber - dayOffset) - item.getColumn() * columnWidth - columnWidth;
                                } else {
                                    left = mWidthBarLeft + mWidthPerDay * dayOffset + item.getColumn() * columnWidth;
                                }
                                right = columnWidth + left;
                            }
                            if (motionEvent.getX() >= left && motionEvent.getX() <= right) {
                                if (forDragAndDrop) {
                                    mDraggedEventIndex = firstIndex;
                                    mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                                }
                                return item;
                            }
                            return null;
                        }
                        if (forDragAndDrop) {
                            mDraggedEventIndex = firstIndex;
                            mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                        }
                        return item;
                    }
                    // Overlapping mode prefers the event already being dragged when the touch lies
                    // right of its indent.
                    if (mOverlappingItemsMode && forDragAndDrop && mDraggedEvent != null) {
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            if (mEventList.get(i).getItemId().equals(mDraggedEvent.getItemId())
                                    && mEventList.get(i).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
                                BaseItem item = mEventList.get(i);
                                float left = mRightToLeftLayout ? mWidthPerDay * (mDayNumber - dayOffset - 1)
                                        : mWidthBarLeft + mWidthPerDay * dayOffset + item.getColumn() * mIndentOverlapping;
                                if (motionEvent.getX() >= left) {
                                    mDraggedEventIndex = i;
                                    mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                                    return item;
                                }
                                break;
                            }
                        }
                    }
                    // Otherwise each candidate's column rectangle and time span are tested; in
                    // overlapping mode a column ends at the next indent and the last one at the
                    // day edge.
                    for (int i = firstIndex; i <= lastIndex; i++) {
                        BaseItem item = mEventList.get(i);
                        float left;
                        float right;
                        if (mOverlappingItemsMode) {
                            if (mRightToLeftLayout) {
                                left = item.getColumn() == item.getMaxColumns() - 1
                                        ? mWidthPerDay * (mDayNumber - dayOffset - 1)
                                        : mWidthPerDay * (mDayNumber - dayOffset) - (item.getColumn() + 1) * mIndentOverlapping;
                                right = mWidthPerDay * (mDayNumber - dayOffset) - item.getColumn() * mIndentOverlapping;
                            } else {
                                left = mWidthBarLeft + mWidthPerDay * dayOffset + item.getColumn() * mIndentOverlapping;
                                if (item.getColumn() == item.getMaxColumns() - 1) {
                                    right = mWidthBarLeft + mWidthPerDay * (dayOffset + 1);
                                } else {
                                    right = mWidthBarLeft + mWidthPerDay * dayOffset + (item.getColumn() + 1) * mIndentOverlapping;
                                }
                            }
                        } else {
                            float columnWidth = mWidthPerDay / item.getMaxColumns();
                            if (mRightToLeftLayout) {
                                left = mWidthPerDay * (mDayNumber - dayOffset) - item.getColumn() * columnWidth - columnWidth;
                            } else {
                                left = mWidthBarLeft + mWidthPerDay * dayOffset + item.getColumn() * columnWidth;
                            }
                            right = columnWidth + left;
                        }
                        if (motionEvent.getX() >= left && motionEvent.getX() <= right) {
                            int endMinute = item.getEndMinute();
                            if (item.getStartDay() != item.getEndDay()) {
                                endMinute = 1440;
                            }
                            if (endMinute - item.getStartMinute() < minDurationMinutes) {
                                endMinute = item.getStartMinute() + minDurationMinutes;
                            }
                            if (item.getStartMinute() <= touchedMinute && endMinute >= touchedMinute) {
                                // For drag and drop the index and the finger's offset from the
                                // event start are recorded.
                                if (forDragAndDrop) {
                                    mDraggedEventIndex = i;
                                    mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                                }
                                return item;
                            }
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Remembers the event under the press and highlights it until release.
     */
    private void markTouchedEvent(MotionEvent motionEvent) {
        mEventToOpen = getTouchedEvent(motionEvent, false);
        if (mEventToOpen != null) {
            mActiveEventInstanceId = mEventToOpen.getId();
            invalidate();
        }
    }

    private void resetMarkedAreasAndEvents() {
        mActiveEventInstanceId = null;
        mEventToOpen = null;
        mExpandCollapseAreaTouched = false;
    }

    /**
     * A press on the time bar beside the all-day strip toggles expansion when there is something
     * to expand or collapse; a limit of 10 means there never is.
     */
    private void checkExpandCollapse(MotionEvent motionEvent) {
        if (10 == mMaxFullAllDayLinesNotExpanded) {
            return;
        }
        if (!mRightToLeftLayout && motionEvent.getX() < mWidthBarLeft || mRightToLeftLayout && motionEvent.getX() > mWidth - mWidthBarLeft) {
            if (motionEvent.getY() > mHeightBarTop && motionEvent.getY() <= mHeightBarTop + mHeightAllDayArea) {
                if (mAllDayAreaIsExpanded) {
                    mExpandCollapseAreaTouched = true;
                    mAllDayAreaIsExpanded = false;
                } else if (mCurrentLinesAllDayEvents < mMaxColumnAllDayEvents) {
                    mExpandCollapseAreaTouched = true;
                    mAllDayAreaIsExpanded = true;
                }

                if (mExpandCollapseAreaTouched) {
                    computeMaxColumnAllDayEvents();
                    invalidate();
                }
            }
        }
    }

    /**
     * Ends multi-selection, or else stops the drag scrollers, clears the dragged event, and hands
     * list, undo copies and changes to the listener before clearing them.
     */
    public void endActionMode() {
        if (mMultiSelectionMode) {
            mMultiSelectionMode = false;
            mMultiSelectionSelectedItems = new ArrayList<BaseItem>();
            invalidate();
        } else {
            stopDragScrollerVertical();
            stopDragScrollerHorizontal();
            resetDraggedEvent();

            if (mActionModeDragAndDropListener != null) {
                mActionModeDragAndDropListener.onActionModeFinished(mEventList, mDraggedOriginalEventList, mDraggedChangedEventList, mDragAndDropMode);
            }
            mDragAndDropMode = 0;
            mDraggedOriginalEventList = null;
            mDraggedChangedEventList = null;
        }
    }

    /**
     * Leaves mode 3 without reporting anything.
     */
    private void endNewEventDrag() {
        mDragActive = false;
        mDraggedEvent = null;
        mDraggedEventIndex = -1;
        mDragOffsetDays = 0;
        mDragOffsetY = 0f;
        mDragAndDropMode = 0;

    }

    /**
     * Records the dragged event's final state in the change list, deselects it and updates the
     * action mode.
     */
    private void resetDraggedEvent() {
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
        } else {
            mDragActive = false;
            mDraggedEventShowHandles = false;
            mResizeMode = 0;

            updateChangedEventList(mDraggedEvent, true);

            mDraggedEvent = null;
            mDraggedEventIndex = -1;
            mDragOffsetDays = 0;
            mDragOffsetY = 0f;
            mActionModeDeleteAvailable = false;

            mDragAndDropResizeAndMoveCopiedEvent = false;

            actionIconStatusChanged();
            actionModeTitleChanged(1);
        }
        invalidate();
    }

    /**
     * removeCallbacks is called only while the view is attached to a handler.
     */
    private void stopDragScrollerHorizontal() {
        if (getHandler() != null) {
            removeCallbacks(mDragScrollerHorizontal);
        }
        mDragScrollerHorizontalRunning = false;
    }

    private void stopDragScrollerVertical() {
        if (getHandler() != null) {
            removeCallbacks(mDragScrollerVertical);
        }
        mDragScrollerVerticalRunning = false;
    }

    /**
     * Snaps the hour under the event top and clamps it so the end stays by 24:00: a 1.5-hour event
     * stops at 22.5.
     */
    private void checkDraggedEventHour() {
        mDraggedEventCurrentHour = getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false);

        // make sure the hour is not out of range
        mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0f);

        float upperLimit = 24f - (mDraggedEvent.getEnd() - mDraggedEvent.getBegin()) / 3.6E06F;
        mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, upperLimit);

        // Only a changed hour restarts the animation and the subtitle.
        if (mDraggedEventCurrentHour != mDraggedEventLastHour) {
            mDraggedEventNewStaticLayoutNeeded = true;
            mEventAnimatorVertical.init(mDraggedEventCurrentHour);
            post(mEventAnimatorVertical);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            draggedEventTimeOrDateChanged(false);
        }
    }

    /**
     * Only a changed day restarts the horizontal animation and the subtitle.
     */
    private void checkDraggedEventDay() {
        mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();

        if (mDraggedEventCurrentJulianDay != mDraggedEventLastJulianDay) {
            mEventAnimatorHorizontal.init(mDraggedEventCurrentJulianDay);
            post(mEventAnimatorHorizontal);
            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
            draggedEventTimeOrDateChanged(false);
        }
    }

	/**
	 * Computes start and end minute, start day time and range length for the action mode subtitle.
	 * Moving a 9:00–10:30 event to 14:00 gives 840 and 930. Multi-day timed events count from
	 * their original start day, and one-day events get range 0.
	 */
	private void draggedEventTimeOrDateChanged(boolean startMinuteRemainsUnchanged) {
		// mode 3: a new event is being placed
		if (mDragAndDropMode != 3) {
			int startMinute;
			if (startMinuteRemainsUnchanged) {
				startMinute = mDraggedEvent.getStartMinute();
			} else {
				startMinute = Math.round(mDraggedEventCurrentHour * 60f);
			}
			int endMinute = mDraggedEvent.getEndMinute() - mDraggedEvent.getStartMinute()
					+ startMinute;
			// A negative end wraps by one day.
			if (endMinute < 0)
				endMinute += 1440;

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mStartDay);

			int daysToAdd = mDraggedEventCurrentJulianDay - mJulianStartDay;
			
			if (!mDraggedEvent.isAllDay()
					&& mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent
							.getEndDay()
					&& (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent
							.getEndDay() - 1 || mDraggedEvent.getEndMinute() != 0)) {
				daysToAdd -= mDraggedEvent.getStartDay() - mDraggedEvent.getMultiDayOriginalStartDay();
			}
			
			calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);

			long startDay = calendar.getTimeInMillis();
			int dateRange = 1;
			if (!mDraggedEvent.isAllDay()
					&& (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent
							.getEndDay() || (mDraggedEvent
							.getMultiDayOriginalStartDay() == mDraggedEvent
							.getEndDay() - 1 && mDraggedEvent.getEndMinute() == 0))) {
				dateRange = 0;
			} else {
				dateRange += mDraggedEvent.getEndDay()
						- mDraggedEvent.getMultiDayOriginalStartDay();
				if (dateRange > 1) {
					calendar.add(Calendar.DAY_OF_YEAR, dateRange - 1);
				}
			}
			
			if (mActionModeDragAndDropListener != null) {
				mActionModeDragAndDropListener.onActionModeSubtitleChanged(mActionModeShowDateRange, startMinute, endMinute, startDay, dateRange, mDraggedEvent instanceof Event);
			}
		}
	}

	/**
	 * Edge zones start auto-scroll. Their width is a column divided by 3 for seven or more days,
	 * else by 28 / (days + 1), so three days give a seventh of a column. The vertical zone is one
	 * fourteenth of the timed area. The distance into a zone becomes the speed.
	 */
	private void checkDragArea() {
		float itemWidth = (mWidth - mWidthBarLeft) / mDayNumber;
		float startArea = mDayNumber < 7 ? 28f / (mDayNumber + 1) : 3;
		float xScrollPartLeft = itemWidth / startArea;
		float xScrollPartRight = itemWidth / startArea;
		if (!mRightToLeftLayout) {
			xScrollPartLeft += mWidthBarLeft;
		}
		
		float dx = 0f;
		float xScrollLeft = xScrollPartLeft;
		float xScrollRight = (!mRightToLeftLayout) ? mWidth : mWidth - mWidthBarLeft;
		xScrollRight -= xScrollPartRight;
		
		if (mDragCurrentX < xScrollLeft) {
			dx = mDragCurrentX - xScrollLeft;
		} else if (mDragCurrentX > xScrollRight) {
			dx = mDragCurrentX - xScrollRight;
		}
		
		// DragScrollerHorizontal
		if (dx != 0) {
			mDragScrollerHorizontal.setDx(dx);
			if (!mDragScrollerHorizontalRunning && allowHorizontalScrolling()) {
				post(mDragScrollerHorizontal);
				mDragScrollerHorizontalRunning = true;
			}
		} else {
			if (mDragScrollerHorizontalRunning) {
				stopDragScrollerHorizontal();
			}
		}
		
		// Vertical auto-scroll applies only to timed events.
		if (!mDraggedEvent.isAllDay()) {
			dx = 0f;
			float yScrollPart = (mHeight - mHeightBarTop - mHeightAllDayArea) / 14;
			float yScrollTop = mHeightBarTop + mHeightAllDayArea + yScrollPart;
			float yScrollBottom = mHeight - yScrollPart;
			
			if (mDragCurrentY < yScrollTop) {
				dx = mDragCurrentY - yScrollTop;
			} else if (mDragCurrentY > yScrollBottom) {
				dx = mDragCurrentY - yScrollBottom;
			}
			
			// DragScrollerVertical
			if (dx != 0) {
				mDragScrollerVertical.setDy(dx);
				if (!mDragScrollerVerticalRunning) {
					post(mDragScrollerVertical);
					mDragScrollerVerticalRunning = true;
				}
			} else {
				if (mDragScrollerVerticalRunning) {
					stopDragScrollerVertical();
				}
			}
		}
	}

	/**
	 * Handles the special 1-day-view case while a new event is being created.
	 * 
	 * @return true if horizontal scrolling is allowed. If false is returned, the view isn't scrolled horizontally and the days aren't updated by the {@link DragScrollerHorizontal}.
	 */
	private boolean allowHorizontalScrolling() {
		if (mEventCreationDrawerNewEvent != null && mDayNumber <= 1) {
			return false;
		}
		return true;
	}

	/**
	 * Updates the finger position, the day (unless horizontal scrolling is blocked), the hour and
	 * the edge scrolling.
	 */
	private void moveDraggedEvent(MotionEvent event) {
		if (mDraggedEvent == null) {
			return;
		}

		mDragCurrentX = event.getX();
		mDragCurrentY = event.getY();
		
		if (allowHorizontalScrolling()) {
			checkDraggedEventDay();
		}
		
		checkDraggedEventHour();

		checkDragArea();
		invalidate();
	}

	/**
	 * Converts y to hours since midnight. Near an off-grid original start or end it returns that
	 * minute: with a 15-minute step and original start 607, a touch at 610 is within 5 minutes and
	 * gives 607 / 60. Otherwise it rounds to the step if asked: 9.6 h with 0.25 gives 9.5.
	 */
	private float getTouchedTime(float yPos, boolean useRounding, float accuracy, boolean checkForSnap, boolean fromEndOfEvent) {
		float time = (yPos - mHeightBarTop - mHeightAllDayArea + mTranslateY) / mHeightPerHour;
		
		// snap to the original start minute if it isn't on the accuracy grid
		if (checkForSnap) {
			int eventStartMinute = mDraggedOriginalStartMinute;
			if (eventStartMinute % (accuracy * 60f) != 0) {
				float touchedMinute = time * 60;
				if (Math.abs(touchedMinute - eventStartMinute) < (accuracy * 60f) / 3) {
					return mDraggedOriginalStartMinute / 60f;
				}
			}
		}
		// snap to the original end minute if it isn't on the accuracy grid
		if (fromEndOfEvent) {
			int eventEndMinute = mDraggedOriginalEndMinute;
			if (eventEndMinute % (accuracy * 60f) != 0) {
				float touchedMinute = time * 60;
				if (Math.abs(touchedMinute - eventEndMinute) < (accuracy * 60f) / 3) {
					return mDraggedOriginalEndMinute / 60f;
				}
			}
		}
		
		if (useRounding) {
			time = Math.round(time / accuracy) * accuracy;
		}
		
		return time;
	}

	/**
	 * Column under the finger in content coordinates; all-day events subtract mDragOffsetDays so
	 * the result is their start day.
	 */
	private int getDraggedEventJulianDay() {
		int newDay;
		if (mRightToLeftLayout) {
			if (mDraggedEvent.isAllDay()) {
				newDay = mJulianStartDay + (mDayNumber - (int) Math.floor((mDragCurrentX + mTranslateX) / mWidthPerDay) - mDragOffsetDays - 1);
			} else {
				newDay = mJulianStartDay + (mDayNumber - (int) Math.floor((mDragCurrentX + mTranslateX) / mWidthPerDay) - 1);
			}
		} else {
			if (mDraggedEvent.isAllDay()) {
				newDay = mJulianStartDay + (int) Math.floor((mDragCurrentX - mWidthBarLeft + mTranslateX) / mWidthPerDay) - mDragOffsetDays;
			} else {
				newDay = mJulianStartDay + (int) Math.floor((mDragCurrentX - mWidthBarLeft + mTranslateX) / mWidthPerDay);
			}
		}
		
		return newDay;
	}

	/**
	 * Shifts every day entry of the instance (same id and original begin) by dayDelta;
	 * deleteOperation also clears their deletion marks.
	 */
	private void updateAllInstances(BaseItem item, int dayDelta, boolean deleteOperation) {
		String mainEventItemId = item.getItemId();
		for (BaseItem i : mEventList) {
			if (i.getItemId().equals(mainEventItemId) && i.getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin()) {
				updateEvent(i, dayDelta, 0);
				// if the event got restored, its markedForDeletion is now false
				if (deleteOperation) {
					i.setMarkedForDeletion(false);
				}
			}
		}
	}

	private void setMarkForDeletionFlagAllInstances(BaseItem item, boolean markedForDeletion) {
		String mainEventItemId = item.getItemId();
		for (BaseItem i : mEventList) {
			if (i.getItemId().equals(mainEventItemId) && i.getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin()) {
				i.setMarkedForDeletion(markedForDeletion);
			}
		}
	}

	/**
	 * Moves begin and end by days and minutes and adjusts the day and minute fields; an end minute
	 * below 0 wraps to the previous day.
	 */
	private void updateEvent(BaseItem item, int dayDelta, int minuteDelta) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(item.getBegin());
		calendar.add(Calendar.DAY_OF_YEAR, dayDelta);
		if (minuteDelta != 0) {
			calendar.add(Calendar.MINUTE, minuteDelta);
		}
		item.setBegin(calendar.getTimeInMillis());
		calendar.setTimeInMillis(item.getEnd());
		calendar.add(Calendar.DAY_OF_YEAR, dayDelta);
		if (minuteDelta != 0) {
			calendar.add(Calendar.MINUTE, minuteDelta);
		}
		item.setEnd(calendar.getTimeInMillis());
		if (minuteDelta != 0) {
			item.setStartMinute(item.getStartMinute() + minuteDelta);
			item.setEndMinute(item.getEndMinute() + minuteDelta);
			item.setMultiDayOriginalStartMinute(item.getMultiDayOriginalStartMinute() + minuteDelta);
		}
		item.setStartDay(item.getStartDay() + dayDelta);
		item.setEndDay(item.getEndDay() + dayDelta);
		item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + dayDelta);
		if (item.getEndMinute() < 0) {
			item.setEndMinute(item.getEndMinute() + 1440);
			item.setEndDay(item.getEndDay() - 1);
		}
	}

	/**
	 * Applies the drop: all-day and multi-day timed events move only by days, other timed events
	 * by day and snapped time kept within the day. Move mode records the change and shows handles,
	 * copy mode adds the copy to the list once, mode 3 may report the new event.
	 */
	private void dropDraggedEvent() {
		mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();
		// Reduces to the current day minus the event's start day.
		int daysMoved = (mJulianStartDay + (mDraggedEventCurrentJulianDay - mJulianStartDay)) - mDraggedEvent.getStartDay();

		// mode 2: copy event
		if (mDraggedEvent.isAllDay() && !mDraggedEvent.getItemId().equals("-42") && (mDragAndDropMode != 2)) {
			updateAllInstances(mDraggedEvent, daysMoved, false);
			
		} else {
			if (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay()
					&& (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() - 1 || mDraggedEvent.getEndMinute() != 0)) {
				// multi-day event: only the days are moved
				updateAllInstances(mDraggedEvent, daysMoved, false);
			} else {
				float touchedHour = getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false);
				int newStartMinute = Math.round(60f * touchedHour);

				// The start is clamped so the event ends by 24:00: a 90-minute event starts at
				// most at minute 1350.
				long duration = mDraggedEvent.getEnd() - mDraggedEvent.getBegin();
				int durationMinute = Math.round(duration / 60000f);
				
				// Only day and time changed; keep the event within the day
				newStartMinute = Math.min(Math.max(newStartMinute, 0), 24 * 60 - durationMinute);
				int minutesMoved = newStartMinute - mDraggedEvent.getStartMinute();
				updateEvent(mDraggedEvent, daysMoved, minutesMoved);
			}
		}

		// mode 1: move event
		if (mDragAndDropMode == 1) {
			mDragActive = false;
			updateChangedEventList(mDraggedEvent, true);
			if (!mDraggedEvent.isAllDay()) {
				initDragAndDropHandles();
			}
			
			EventUtil.sortEvents(mEventList);
			
			eventsChanged();

			// Undo is offered when the event differs from the last undo copy, or when it already
			// was offered.
			boolean undoAvailable = false;
			if (mDraggedOriginalEventList != null
					&& mDraggedOriginalEventList.size() > 0) {
				if (!mActionModeUndoAvailable) {
					undoAvailable = !(mDraggedEvent
							.partialCopyEquals(
									mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1)));
				} else {
					undoAvailable = true;
				}
			}
			mActionModeUndoAvailable = undoAvailable;
			mActionModeDeleteAvailable = true;
			
			invalidate();
		} else if (mDragAndDropMode == 3) {
			if (!mDragNewEventCreateByRelease) {
				mDragActive = false;
			} else {
				createDraggedNewEvent();
			}
		} else if (mDragAndDropMode == 2) {
			mDragActive = false;
			updateChangedEventList(mDraggedEvent, true); // updates or adds the copied event (before mEventList.add(mDraggedEvent) is executed)

			if (!mDragAndDropResizeAndMoveCopiedEvent) {
				mEventList.add(mDraggedEvent);
				mEventListSize = mEventList.size();
			}
			if (!mDraggedEvent.isAllDay()) {
				initDragAndDropHandles();
			}
			
			EventUtil.sortEvents(mEventList);
			
			eventsChanged();

			boolean undoAvailable = false;
			if (mDraggedOriginalEventList != null
					&& mDraggedOriginalEventList.size() > 0) {
				if (!mActionModeUndoAvailable) {
					undoAvailable = !(mDraggedEvent
							.partialCopyEquals(
									mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1)));
				} else {
					undoAvailable = true;
				}
			}
			mActionModeUndoAvailable = undoAvailable;
			mActionModeDeleteAvailable = true;
			mDragAndDropResizeAndMoveCopiedEvent = true;
			
			invalidate();
		}
	}

	/**
	 * All-day placeholders report midnight of their day.
	 */
	private void createDraggedNewEvent() {
		if (mDraggedEvent.isAllDay()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mDraggedEvent.getBegin());
			mDraggedEvent.setBegin(SharedDateTimeUtil.setToMidnight(calendar).getTimeInMillis());
		}
		mOnNewEventPutInPlaceListener.onNewEventPutInPlace(mDraggedEvent.getBegin(), mDraggedEvent.isAllDay());
	}

	/**
	 * Updates the matching changed entry, or adds one when asked: a new COPIEDEVENT clone while a
	 * copy is created, otherwise a partial copy. Copies are numbered from the list size, so the
	 * first is COPIEDEVENT1.
	 */
	private void updateChangedEventList(BaseItem updatedItem, boolean createNewIfNecessary) {
		if (updatedItem != null && mDraggedChangedEventList != null) {
			boolean existsInList = false;
			for (BaseItem item : mDraggedChangedEventList) {
				if (item.getItemId().equals(updatedItem.getItemId()) && item.getMultiDayOriginalBegin() == updatedItem.getMultiDayOriginalBegin()) {
					
					// For a later-day entry the begin and start fields stay those of the stored
					// first day.
					boolean eventSpansMultipleDays = updatedItem.getStartDay() != updatedItem.getMultiDayOriginalStartDay();
					
					changeEventTimes(item, updatedItem, eventSpansMultipleDays);
					existsInList = true;
				}
			}

			if (createNewIfNecessary && !existsInList) {
				if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {
					// Create new copied item
					BaseItem copiedEvent = updatedItem.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
					// Set new copied item id
					copiedEvent.setItemId("COPIEDEVENT" + (mDraggedChangedEventList.size() + 1));
					copiedEvent.setId(copiedEvent.getItemId());

					// Copied event has no recurrence rule
					copiedEvent.setRrule(null);
					// Add copied item
					mDraggedChangedEventList.add(copiedEvent);
				} else {
					mDraggedChangedEventList.add(updatedItem.createPartialCopy());
				}
			}
		}
	}

	/**
	 * Removes the changed entry when no undo copy of the item differs from it, and in copy mode
	 * also removes the copy from the event list; returns true when removed.
	 */
	private boolean removeFromChangedEventListIfAppropriate(BaseItem updatedItem) {
		// Keep the entry if the updated item differs from its original
		for (BaseItem item : mDraggedOriginalEventList) {
			if (item.getItemId().equals(updatedItem.getItemId()) && item.getMultiDayOriginalBegin() == updatedItem.getMultiDayOriginalBegin()
					&& !item.partialCopyEquals(updatedItem)) {
				return false;
			}
		}
		for (int k = 0; k < mDraggedChangedEventList.size(); k++) {
			BaseItem item = mDraggedChangedEventList.get(k);
			if (item.getItemId().equals(updatedItem.getItemId()) && item.getMultiDayOriginalBegin() == updatedItem.getMultiDayOriginalBegin()) {
				mDraggedChangedEventList.remove(k);
				if (mDragAndDropMode == 2 && updatedItem.getItemId().startsWith("COPIEDEVENT")) {
					for (BaseItem baseItem : mEventList) {
						if (baseItem.getItemId().equals(updatedItem.getItemId())) {
							mEventList.remove(baseItem);
							mEventListSize = mEventList.size();
							break;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Tints the handle bitmaps with the dragged event's color.
	 */
	private void initDragAndDropHandles() {
		mDraggedEventShowHandles = true;

		mBitmapHandleTop = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.day_view_event_drag_handle_top), mDraggedEvent.getColor(), 0, 0);

		mBitmapHandleBottom = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.day_view_event_drag_handle_bottom)
				, mDraggedEvent.getColor()
				, 0
				, 0);
	}

    /**
     * Moves the start (mode 1) or end (mode 2) to the snapped touch minute within 0..1440, not
     * past the other end for single-day events. Dragging the start from 540 to 600 moves the begin
     * time by 60 minutes.
     */
    private void resizeEvent(MotionEvent event) {
        float currentHour = getTouchedTime(event.getY(), true, mDragVerticalAccuracy, mResizeMode == 1, mResizeMode == 2);

        int newMinuteFull = Math.round(currentHour * 60.0f);
        newMinuteFull = Math.max(newMinuteFull, 0);
        newMinuteFull = Math.min(newMinuteFull, 60 * 24);

        int oldMinuteFull = 0;
        if (mResizeMode == 1) {
            oldMinuteFull = mDraggedEvent.getStartMinute();
        } else if (mResizeMode == 2) {
            oldMinuteFull = mDraggedEvent.getEndMinute();
        }

        if (newMinuteFull != oldMinuteFull) {
            Calendar start = Calendar.getInstance();

            if (mResizeMode == 1) {
                mDraggedEventNewStaticLayoutNeeded = true;

                int endMinute = mDraggedEvent.getEndMinute();
                // make sure start and end times stay valid
                if (mDraggedEvent instanceof Event && newMinuteFull > endMinute && mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay()) {
                    newMinuteFull = endMinute;
                }

                start.setTimeInMillis(mDraggedEvent.getBegin());

                // change date
                start.add(Calendar.MINUTE, newMinuteFull - oldMinuteFull);
                mDraggedEvent.setBegin(start.getTimeInMillis());

                // change time
                mDraggedEvent.setStartMinute(newMinuteFull);

            } else if (mResizeMode == 2) {

                int startMinute = mDraggedEvent.getStartMinute();
                // make sure start and end times stay valid
                if (mDraggedEvent instanceof Event && newMinuteFull < startMinute && mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay()) {
                    newMinuteFull = startMinute;
                }

                start.setTimeInMillis(mDraggedEvent.getEnd());

                // change date
                start.add(Calendar.MINUTE, newMinuteFull - oldMinuteFull);
                mDraggedEvent.setEnd(start.getTimeInMillis());

                // change time
                mDraggedEvent.setEndMinute(newMinuteFull);
            }

            draggedEventTimeOrDateChanged(true);
            invalidate();
        }
    }

    /**
     * Records the resize, re-sorts and re-positions, and enables undo and delete.
     */
    private void endResizeMode() {
        mResizeMode = 0;
        updateChangedEventList(mDraggedEvent, true);
        EventUtil.sortEvents(mEventList);
        eventsChanged();
        mActionModeUndoAvailable = true;
        mActionModeDeleteAvailable = true;
        invalidate();
    }

    /**
     * Stops flings, then marks the touched event when no mode or mode 3 is active. In mode 3 a
     * press on the placeholder continues its drag; a press elsewhere ends the placement.
     */
    @Override
    public boolean onDown(MotionEvent event) {

        mDoNotCreateNewEventOnTapUp = false;

        if (mFlingActiveHorizontal) {
            stopFling(true);
        }
        if (mFlingActiveVertical) {
            stopFling(false);
        }

        if (mDragAndDropMode == 0 || mDragAndDropMode == 3) {
            markTouchedEvent(event);

            if (mEventToOpen == null && mDragAndDropMode == 0) {
                checkExpandCollapse(event);
            } else if (mDragAndDropMode == 3 && mEventToOpen != null && mEventToOpen.getItemId().equals("-42")) {
                startDragAndDropModeNewEvent(event.getX(), event.getY(), true, true);
            } else if (mDragAndDropMode == 3 && (mEventToOpen == null || !mEventToOpen.getItemId().equals("-42"))) {
                endNewEventDrag();
                // this prevents an immediate "creation" of a new event
                mDoNotCreateNewEventOnTapUp = true;
                invalidate();
            }
        }

        return false;
    }

    /**
     * Secondary-button taps belong to the popup menu. In move mode a tap selects an event, in copy
     * mode it selects one to move without cloning, and on empty grid with no mode a new event
     * starts after a delay.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY && mOnPopupMenuActionListener != null) {
            // don't do anything
        } else if (mDragAndDropMode == 1
                && !mDragAndDropFastModeEnabled) {

            selectDragAndDropEvent(event, false, false, true);
            if (mDraggedEvent != null) {
                initDragAndDropHandles();
            }

        } else if (mDragAndDropMode == 2) {

            mDragAndDropResizeAndMoveCopiedEvent = true;
            selectDragAndDropEvent(event, false, false, true);
            if (mDraggedEvent != null) {
                initDragAndDropHandles();
            }

        } else if (mEventToOpen == null
                && mDragAndDropMode == 0
                && !mMultiSelectionMode
                && (!mRightToLeftLayout && event.getX() > mWidthBarLeft || mRightToLeftLayout && event.getX() < mWidth - mWidthBarLeft)
                && event.getY() > mHeightBarTop
                && !mDoNotCreateNewEventOnTapUp) {

            startDragAndDropModeNewEventLater(event);
        }

        return false;
    }

    /**
     * The first direction of a gesture wins: horizontal when x travel exceeds y and no vertical
     * scroll is running. When horizontal scrolling is blocked, the parent may take the gesture.
     */
    @Override
    public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
        if (mFlingActiveHorizontal || mZoomActive || mFlingActiveVertical || mDragActive || mResizeMode != 0) {
            return false;
        } else {

            // if we were in the new event mode, we should end it, in order to go back into the scrollable mode
            if (mDragAndDropMode == 3) {
                endNewEventDrag();
            }


            mDoubleTappedToResetZoom = false;
            mDoubleTappedToChangeView = false;
            resetMarkedAreasAndEvents();

            if (!mScrollActiveHorizontal) {
                mStartDayBeforeScroll = mStartDay;
            }

            float xDistance = Math.abs(start.getX() - current.getX());
            float yDistance = Math.abs(start.getY() - current.getY());

            if (xDistance > yDistance && !mScrollActiveVertical) {
                if (!allowHorizontalScrolling()) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                } else {
                    scrollHorizontally(distanceX, false);
                    mScrollActiveHorizontal = true;
                }
            } else if (yDistance > 0 && !mScrollActiveHorizontal) {
                scrollVertically(distanceY);
                mScrollActiveVertical = true;
            }

            return true;
        }
    }

    /**
     * Starts move mode with empty undo and change lists.
     */
    public void startDragAndDropModeMove(boolean keepActionModeTitle) {
        // end a running new event drag first
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
            invalidate();
        }

        mDragAndDropMode = 1;
        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();
        mActionModeUndoAvailable = false;
        recalculateDragAndDropAccuracy();

        if (!keepActionModeTitle) {
            actionModeTitleChanged(1);
        }
    }

    /**
     * Starts copy mode with empty lists; the first pickup creates a copy.
     */
    public void startDragAndDropModeCopy(boolean keepActionModeTitle) {
        // end a running new event drag first
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
            invalidate();
        }

        mDragAndDropMode = 2;
        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();
        mActionModeUndoAvailable = false;
        recalculateDragAndDropAccuracy();
        mDragAndDropResizeAndMoveCopiedEvent = false;

        if (!keepActionModeTitle) {
            actionModeTitleChanged(1);
        }
    }

    /**
     * Starts multi-selection with no items and reports a count of 0.
     */
    public void startMultiSelectionMode() {

        if (mDragAndDropMode == 3) {
            endNewEventDrag();
            invalidate();
        }

        mMultiSelectionMode = true;
        mMultiSelectionSelectedItems = new ArrayList<>();
        mActionModeShowDateRange = true;
        mActionModeMultiSelectionListener.onActionModeMultiSelectionItemSelectionChanged(0);
    }

    public ArrayList<BaseItem> getMultiSelectionSelectedItems() {
        return mMultiSelectionSelectedItems;
    }

    /**
     * Toggles the touched event; read-only events and unsynced recurring events of non-local
     * accounts are refused with a message.
     */
    private void selectMultiSelectionEvent(MotionEvent event) {
        BaseItem touchedEvent = getTouchedEvent(event, false);

        if (touchedEvent != null) {
            if (isMultiSelectionEvent(touchedEvent)) {
                mMultiSelectionSelectedItems.remove(touchedEvent);
            } else {
                if (touchedEvent instanceof Event &&
                        touchedEvent.getRrule() != null &&
                        !touchedEvent.getRrule().isEmpty() &&
                        ((Event) touchedEvent).getSyncId() == null &&
                        !touchedEvent.getAccountType().equals("LOCAL") &&
                        !touchedEvent.getAccountType().equals("com.htc.pcsc")
                        || !touchedEvent.isCanModify()) {

                    int stringResId = touchedEvent.isCanModify() ? R.string.series_must_be_synced : R.string.read_only_event_undragable;

                    if (mActivity != null) {
                        SnackbarAndToastUtil.showExtendedSnackbar(mActivity, mActivity.getString(stringResId), 0);
                    }

                } else {
                    mMultiSelectionSelectedItems.add(touchedEvent);
                }
            }

            if (mActionModeMultiSelectionListener != null) {
                mActionModeMultiSelectionListener.onActionModeMultiSelectionItemSelectionChanged(mMultiSelectionSelectedItems.size());
            }

            invalidate();
        }
    }

    /**
     * Places an event moved from the strip into the timed area at 12:00; a one-day event gets the
     * standard length, so 60 minutes gives 12:00 to 13:00.
     */
    private void setStartAndEndTimeForFormerAllDayEvent(BaseItem event) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.getMultiDayOriginalBegin());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        event.setBegin(calendar.getTimeInMillis());
        event.setMultiDayOriginalBegin(event.getBegin());
        event.setStartMinute(12 * 60);
        if (event instanceof Event) {
            calendar.setTimeInMillis(event.getEnd());
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            int endMinute = (12 * 60);
            if (event.getMultiDayOriginalStartDay() == event.getEndDay()) {
                int standardEventTime = Settings.EventDefaults.getStandardEventTime(mActivity);
                calendar.add(Calendar.MINUTE, standardEventTime);
                endMinute += standardEventTime;
            }
            event.setEnd(calendar.getTimeInMillis());
            event.setEndMinute(endMinute);
        } else {
            event.setEnd(event.getBegin());
            event.setEndMinute(event.getStartMinute());
        }
    }

    /**
     * Picks up the event under the touch. Read-only events, unsynced series in move mode, timed
     * multi-day events in copy mode and a failed feature check are refused. Otherwise it may start
     * the long-press mode, clones in copy mode, pushes an undo copy and sets the drag position.
     */
    private void selectDragAndDropEvent(MotionEvent event, boolean longPress, boolean returnOriginalEventIfNoDifferentAtPosition, boolean resetIfNone) {
        BaseItem eventToDrag = null;

        // without a long press, only the currently dragged event at this position is kept;
        // otherwise the previous state is restored
        if ((mDragAndDropFastModeEnabled || longPress) || !returnOriginalEventIfNoDifferentAtPosition) {
            eventToDrag = getTouchedEvent(event, true);

            if (eventToDrag != null) {
                if (!eventToDrag.isCanModify()
                        || (eventToDrag instanceof Event
                            && eventToDrag.getRrule() != null
                            && !eventToDrag.getRrule().isEmpty()
                            && ((Event) eventToDrag).getSyncId() == null
                            && !eventToDrag.getAccountType().equals("LOCAL")
                            && !eventToDrag.getAccountType().equals("com.htc.pcsc"))
                        && (mDragAndDropMode == 1 || (mDragAndDropMode == 0 && mDragAndDropModeLongPressDefault == 1))) {

                    int stringResId = eventToDrag.isCanModify() ? R.string.series_must_be_synced : R.string.read_only_event_undragable;

                    if (mActivity != null) {
                        SnackbarAndToastUtil.showExtendedSnackbar(mActivity, mActivity.getString(stringResId), 0);
                    }

                    mDraggedEventIndex = -1;
                    eventToDrag = null;
                    mLongPressOnReadOnlyEvent = true;
                }
            }
        } else {
            // A press in mode 1 or 2 without long press continues only on the already dragged
            // event; otherwise the earlier index and offset are restored.
            int tempDraggedEventIndex = mDraggedEventIndex;
            float tempDraggedEventOffset = mDragOffsetY;
            eventToDrag = getTouchedEvent(event, true);
            if (mDraggedEvent != null && EventUtil.eventsAreSameInstancesAndType(eventToDrag, mDraggedEvent)) {

            } else {
                mDraggedEventIndex = tempDraggedEventIndex;
                mDragOffsetY = tempDraggedEventOffset;
                mDragAndDropResizeAndMoveCopiedEvent = false;
                return;
            }
        }

        // if we are currently editing a new event, we switch back to it if we clicked outside any event
        if (mEventCreationDrawerNewEvent != null &&
                (mDraggedEvent == null || mDraggedEvent.getItemId() == null) &&
                eventToDrag == null &&
                !mLongPressOnReadOnlyEvent &&
                (!mRightToLeftLayout && event.getX() > mWidthBarLeft || mRightToLeftLayout && event.getX() < mWidth - mWidthBarLeft)) {
            eventToDrag = mEventCreationDrawerNewEvent;
            boolean originalIsAllDay = eventToDrag.isAllDay();
            // The placeholder becomes all-day when the press is in the strip.
            eventToDrag.setAllDay(event.getY() <= mHeightBarTop + mHeightAllDayArea);

            // a timed new event spanning several days is not taken over here
            if (!eventToDrag.isAllDay() && !originalIsAllDay
                    && eventToDrag.getMultiDayOriginalStartDay() != eventToDrag.getEndDay()) {
                return;
            }

            if (originalIsAllDay != eventToDrag.isAllDay()) {
                if (!eventToDrag.isAllDay() && eventToDrag.getStartMinute() == 0 && eventToDrag.getEndMinute() == 0) {
                    setStartAndEndTimeForFormerAllDayEvent(eventToDrag);
                }

                addEventCreationDrawerEventToList(true);
            }
        }

        if (!ProUtil.isFeatureEnabled(null, mContext, 4)
                && mEventCreationDrawerNewEvent != null && eventToDrag != null
                && !eventToDrag.getItemId().equals("-21")
                ) {
            mDraggedEventIndex = -1;
            eventToDrag = null;
        }

        if ((mDragAndDropMode == 2) || (longPress && mDragAndDropModeLongPressDefault == 2)) {
            // in copy mode, multi-day events can't be dragged
            if (eventToDrag != null && eventToDrag.getMultiDayOriginalStartDay() != eventToDrag.getEndDay()
                    && (eventToDrag.getMultiDayOriginalStartDay() != (eventToDrag.getEndDay() - 1) || eventToDrag.getEndMinute() != 0)) {
                mDraggedEventIndex = -1;
                eventToDrag = null;
                mLongPressOnReadOnlyEvent = true;
            }
        }

        if (eventToDrag != null && !eventToDrag.getItemId().equals("-42")) {
            // a long press whose default is neither move nor copy starts no drag
            if (longPress && mDragAndDropModeLongPressDefault != 1 && mDragAndDropModeLongPressDefault != 2) {
                return;
            }
            // a long press starts the action mode and the default drag and drop mode
            if (longPress) {
                if (mActionModeDragAndDropListener != null) {
                    mActionModeDragAndDropListener.onActionModeStarted();
                }

                if (mDragAndDropModeLongPressDefault == 1) {
                    startDragAndDropModeMove(true);

                } else if (mDragAndDropModeLongPressDefault == 2) {
                    startDragAndDropModeCopy(true);
                }
            }

            if (mDraggedEvent == null || !EventUtil.eventsAreSameInstancesAndType(eventToDrag, mDraggedEvent) || (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent)) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }

            mDragActive = true;
            mDraggedEventShowHandles = false;

            BaseItem partialCopy = eventToDrag.createPartialCopy();

            // Copy mode clones the event with a new COPIEDEVENT id and no recurrence.
            if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {

                mDraggedEvent = eventToDrag.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
                mDraggedEvent.setItemId("COPIEDEVENT" + (mDraggedChangedEventList.size() + 1));
                mDraggedEvent.setId(mDraggedEvent.getItemId());
                mDraggedEvent.setRrule(null);
                partialCopy.setItemId(mDraggedEvent.getItemId());
                mDraggedEventOriginalItemId = eventToDrag.getItemId();

            } else {
                mDraggedEvent = eventToDrag;
            }

            mDraggedOriginalEventList.add(partialCopy);
            mDraggedOriginalStartMinute = eventToDrag.getStartMinute();
            mDraggedOriginalEndMinute = eventToDrag.getEndMinute();
            mDragCurrentX = event.getX();
            mDragCurrentY = event.getY();

            int touchedJulianDay = getDraggedEventJulianDay();
            mDraggedEventCurrentJulianDay = touchedJulianDay;
            mDraggedEventLastJulianDay = touchedJulianDay;

            // Start position: left edge of the touched column, one pixel inside.
            mDraggedEventX = (mRightToLeftLayout ? ((mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1) * mWidthPerDay) : ((mDraggedEventCurrentJulianDay - mJulianStartDay) * mWidthPerDay + mWidthBarLeft)) + 1;

            mDraggedEventY = mDragCurrentY - mDragOffsetY;
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, false, 0, true, false);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            mActionModeDeleteAvailable = true;
            actionIconStatusChanged();
            actionModeTitleChanged(0);

            // timed events spanning several days stop the current drag and drop activities
            if (!mDraggedEvent.isAllDay()
                    && mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay()
                    && (mDraggedEvent.getMultiDayOriginalStartDay() != (mDraggedEvent.getEndDay() - 1) || mDraggedEvent.getEndMinute() != 0)) {
                stopCurrentDragAndDropActivities();
            }

            invalidate();

        } else if (mDraggedEvent != null && resetIfNone) {
            resetDraggedEvent();
        }
    }

    /**
     * True when an earlier undo entry has the same id.
     */
    private boolean itemRedundant(BaseItem item, int previousValidIndex) {
        if (previousValidIndex == 0) {
            return false;
        }

        for (int i = previousValidIndex - 1; i >= 0; i--) {
            if (mDraggedOriginalEventList.get(i).getItemId().equals(item.getItemId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pops undo copies from the top while they equal the event's current state; stops at the first
     * that differs, and in copy mode at a copy entry that is the first for its id.
     */
    private void removeUnnecessaryUndoItems() {
        if (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() != 0) {
            for (int i = mDraggedOriginalEventList.size() - 1; i >= 0; i--) {
                for (int j = 0; j < mEventListSize; j++) {
                    if (EventUtil.eventsAreSameInstancesAndType(mEventList.get(j), mDraggedOriginalEventList.get(i))) {
                        if (!mEventList.get(j).partialCopyEquals(mDraggedOriginalEventList.get(i))
                                || mDragAndDropMode == 2
                                && mDraggedOriginalEventList.get(i).getItemId().startsWith("COPIEDEVENT") && !itemRedundant(mDraggedOriginalEventList.get(i), i)) {
                            return;
                        }
                        mDraggedOriginalEventList.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reverts the matching event in the event list to the state of the given backup.
     *
     * @param backup       the saved state of the event
     * @param keepUndoItem whether the backup stays in the undo list
     */
    private void undoOneEvent(BaseItem backup, boolean keepUndoItem) {
        for (BaseItem current : mEventList) {
            if (EventUtil.eventsAreSameInstancesAndType(current, backup)) {
                // Timed events take back the saved times; all-day events shift all day entries by
                // the start-day difference.
                if (!current.isAllDay()) {
                    changeEventTimes(current, backup, false);
                    if (current.getMultiDayOriginalStartDay() != current.getEndDay()) {
                        updateAllInstances(current, 0, true);
                    }
                } else {
                    int jdDiff = backup.getMultiDayOriginalStartDay() - current.getMultiDayOriginalStartDay();
                    updateAllInstances(current, jdDiff, true);
                }

                if (!keepUndoItem) {
                    mDraggedOriginalEventList.remove(mDraggedOriginalEventList.size() - 1);
                    removeUnnecessaryUndoItems();

                    if (!removeFromChangedEventListIfAppropriate(backup)) {
                        updateChangedEventList(backup, false);
                    }

                    resetDraggedEvent();
                    EventUtil.sortEvents(mEventList);
                    eventsChanged();
                }
                break;
            }
        }
    }

    /**
     * Reverts the last change and updates the undo icon state.
     */
    public void executeUndo() {
        removeUnnecessaryUndoItems();

        if (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) {
            undoOneEvent(mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1), false);
            invalidate();
        }
        if (mActionModeUndoAvailable && (mDraggedOriginalEventList == null || mDraggedOriginalEventList.size() == 0)) {
            mActionModeUndoAvailable = false;
            actionIconStatusChanged();
        }
    }

    private void actionIconStatusChanged() {
        if (mActionModeDragAndDropListener != null) {
            mActionModeDragAndDropListener.onActionIconStatusChanged(mActionModeDeleteAvailable, mActionModeUndoAvailable);
        }
    }

    /**
     * Level 0: title for a picked-up event plus the time subtitle. Level 1: hint title and a
     * cleared subtitle.
     */
    private void actionModeTitleChanged(int level) {
        switch (level) {
            case 0:
                if (mActionModeDragAndDropListener != null) {
                    mActionModeDragAndDropListener.onActionModeTitleChanged(
                            mContext.getString(mDragAndDropMode == 2 && mDraggedEvent != null
                                    && mDraggedEvent.getItemId().startsWith("COPIEDEVENT") ? R.string.drag_to_move_copy
                                    : R.string.drag_to_move));
                }
                mActionModeShowDateRange = false;
                draggedEventTimeOrDateChanged(true);
                break;
            case 1:
                mActionModeShowDateRange = true;
                if (mActionModeDragAndDropListener != null) {
                    mActionModeDragAndDropListener.onActionModeTitleChanged(mContext.getString(getActionModeTitleRes()));
                    mActionModeDragAndDropListener.onActionModeSubtitleChanged(mActionModeShowDateRange, 0, 0, 0, 0, true);
                }
                break;
        }
    }

    private int getActionModeTitleRes() {
        if (mDragAndDropMode == 2) {
            if (mDraggedOriginalEventList.size() > 0 && isCopiedEventInList(mDraggedOriginalEventList)) {
                return R.string.long_press_another_copy;
            } else {
                return R.string.long_press_to_copy;
            }
        } else {
            return R.string.tap_to_select;
        }
    }

    private boolean isCopiedEventInList(List<BaseItem> eventList) {
        for (BaseItem current : eventList) {
            if (current.getItemId().startsWith("COPIEDEVENT")) {
                return true;
            }
        }
        return false;
    }

    public void deleteDraggedEvent() {
        if (mDraggedEvent != null && (mDraggedEventShowHandles || mDraggedEvent.isAllDay())) {
            if (!mDraggedEvent.isAllDay() && (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() || (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() - 1 && mDraggedEvent.getEndMinute() == 0))) {
                mDraggedEvent.setMarkedForDeletion(true);
            } else {
                setMarkForDeletionFlagAllInstances(mDraggedEvent, true);
            }
            updateChangedEventList(mDraggedEvent, true);

            mActionModeUndoAvailable = true;
            resetDraggedEvent();
            eventsChanged();
            invalidate();
        }
    }

    private void stopCurrentDragAndDropActivities() {
        if (mDragScrollerHorizontalRunning) {
            stopDragScrollerHorizontal();
        }
        if (mDragScrollerVerticalRunning) {
            stopDragScrollerVertical();
        }
        if (mDragActive) {
            dropDraggedEvent();
        }
        if (mResizeMode != 0) {
            endResizeMode();
        }
        if (mDragAndDropMode == 1 || mDragAndDropMode == 2) {
            actionIconStatusChanged();
        }
    }

    /**
     * Returns a list of the original state of all events that have been moved or copied.
     *
     * @return original events
     */
    public List<BaseItem> getDraggedOriginalEventList() {
        return mDraggedOriginalEventList;
    }

    /**
     * Returns the current state of all events that have an entry in the original event list.
     *
     * @return changed events, or null if there are no lists
     */
    public ArrayList<BaseItem> getDraggedChangedEventsAsArrayList() {
        ArrayList<BaseItem> result = new ArrayList<>();

        if (mEventList != null && mDraggedOriginalEventList != null) {
            for (BaseItem current : mEventList) {
                String currentId = current.getItemId();
                if (currentId != null) {
                    for (BaseItem currentChanged : mDraggedOriginalEventList) {
                        if (currentChanged.getItemId() != null && currentId.equals(currentChanged.getItemId()) && current.getMultiDayOriginalBegin() == currentChanged.getMultiDayOriginalBegin()) {
                            if (currentId.startsWith("COPIEDEVENT")) {
                                result.add(current);
                            } else {
                                result.add(current.createPartialCopy());
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            return null;
        }
        return result;
    }

    /**
     * Returns the current dragAndDropMode.
     */
    public int getDragAndDropMode() {
        return mDragAndDropMode;
    }

    /**
     * Restores the action mode and initializes the original and changed event lists with the
     * given lists.
     */
    public void restoreActionMode(ArrayList<BaseItem> originalEventList, ArrayList<BaseItem> changedEventList, int actionModeWhenStarted) {
        mDragAndDropMode = actionModeWhenStarted;

        // Init orig list
        mDraggedOriginalEventList = new ArrayList<>();
        if (originalEventList != null && originalEventList.size() > 0) {
            mDraggedOriginalEventList.addAll(originalEventList);
        }

        // Init changed list
        mDraggedChangedEventList = new ArrayList<>();
        if (changedEventList != null && changedEventList.size() > 0) {
            mDraggedChangedEventList.addAll(changedEventList);
        }

        // Restore dragged items
        restoreDraggedEvents();

        if (mEventList != null) {
            EventUtil.sortEvents(mEventList);
        }

        // Undo is available if there are original items
        mActionModeUndoAvailable = mDraggedOriginalEventList.size() > 0;

        // Never activate the delete button in this case
        mActionModeDeleteAvailable = false;

        if (mActionModeDragAndDropListener != null) {
            mActionModeDragAndDropListener.onActionModeStarted();
            mActionModeDragAndDropListener.onActionIconStatusChanged(mActionModeDeleteAvailable, mActionModeUndoAvailable);
        }
        actionModeTitleChanged(1);

        // Make sure no event is currently selected
        mDraggedEventIndex = -1;

        invalidate();
    }

    public void restoreMultiSelectionActionMode(BaseItem[] multiSelectionSelectedItems) {
        mMultiSelectionMode = true;
        mActionModeShowDateRange = true;
        mMultiSelectionSelectedItems = new ArrayList<>();
        if (mActionModeMultiSelectionListener != null) {
            mActionModeMultiSelectionListener.onActionModeMultiSelectionStarted();

            // Init multi selection items
            if (multiSelectionSelectedItems != null && multiSelectionSelectedItems.length > 0) {
                Collections.addAll(mMultiSelectionSelectedItems, multiSelectionSelectedItems);
            }

            // Update text
            mActionModeMultiSelectionListener.onActionModeMultiSelectionItemSelectionChanged(mMultiSelectionSelectedItems.size());
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Long press is ignored during double-tap handling, zoom, multi selection, or while a
        // popup menu is shown. On an event it picks the event up in the long press drag and drop
        // mode; elsewhere it creates a new event only outside modes 1 and 2 with no drag active.
        if (!mDoubleTappedToChangeView && !mDoubleTappedToResetZoom && !mZoomActive && !mMultiSelectionMode) {
            if (mPopupMenuItem != null) {
                return; // Don't do anything if a popup menu is currently shown
            }
            if (mDragAndDropMode == 0 && getTouchedEvent(event, false) != null) {
                selectDragAndDropEvent(event, true, false, false);
            } else if (mDragAndDropMode != 1 &&
                    mDragAndDropMode != 2 && !mDragActive) {
                resetMarkedAreasAndEvents();
                startDragAndDropModeNewEvent(event.getX(), event.getY(), true, false);
            }
        }
    }

    /**
     * Check if dayNumber has all day events. This method requires that mEventList is sorted
     * ascending by start day.
     */
    private boolean dayHasAllDayEvents(int dayNumber) {
        // Skip to the first event of this day
        int index = mIndexFirstVisibleEvent;
        while (index < mEventListSize && mEventList.get(index).getStartDay() < dayNumber) {
            ++index;
        }

        // Now check if any event of this day is an all-day event
        if (index < mEventListSize) {
            while (index < mEventListSize && mEventList.get(index).getStartDay() == dayNumber) {
                if (mEventList.get(index).drawAsAllDay()) {
                    return true;
                }
                ++index;
            }
        }
        return false;
    }

    private void startDragAndDropModeNewEventLater(MotionEvent event) {
        mNewEventX = event.getX();
        mNewEventY = event.getY();
        mHandler.postDelayed(mStartDragAndDropModeNewEventRunnable, 130L);
    }

    /**
     * Starts dragging a new event at the touched point.
     *
     * @param touchedX        The touched x coordinate
     * @param touchedY        The touched y coordinate
     * @param createByRelease Whether the event is created when the touch is released
     * @param resizeExisting  Whether an already dragged event is continued
     */
    private void startDragAndDropModeNewEvent(float touchedX, float touchedY,
                                              boolean createByRelease, boolean resizeExisting) {
        boolean allDay = touchedY <= mHeightBarTop + mHeightAllDayArea && (!resizeExisting ||
                mDraggedEvent.isAllDay());
        int jd = mRightToLeftLayout ? mDayNumber - (int) Math.floor(touchedX / mWidthPerDay)
                - 1 : (int) Math.floor((touchedX - mWidthBarLeft) / mWidthPerDay);
        mDraggedEventCurrentJulianDay = jd + mJulianStartDay;

        if (!allDay || createByRelease || resizeExisting || !dayHasAllDayEvents(mDraggedEventCurrentJulianDay)) {
            recalculateDragAndDropAccuracy();
            mDragAndDropMode = 3;
            mDragNewEventCreateByRelease = createByRelease;

            // Vertical offset when continuing an existing drag
            float difY = 0;
            if (!resizeExisting) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } else {
                difY = touchedY - mDragCurrentY;
            }
            mDragActive = true;
            mDraggedEventShowHandles = false;
            mDragCurrentX = touchedX;
            mDragCurrentY = touchedY;

            mDraggedEventX = mRightToLeftLayout ? mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1 : (mDraggedEventCurrentJulianDay - mJulianStartDay);
            mDraggedEventX = mRightToLeftLayout ? mDraggedEventX * mWidthPerDay + 1 : mDraggedEventX * mWidthPerDay + mWidthBarLeft + 1;
            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;

            if (resizeExisting) {
                mDragOffsetY += difY;
            } else {
                mDragOffsetY = mDragNewEventDefaultDurationMinutes / 2f * mHeightPerMinute;
            }

            mDraggedEventY = touchedY - mDragOffsetY;
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, true, mDragVerticalAccuracy, false, false);
            mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0);
            mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, (1440 - mDragNewEventDefaultDurationMinutes) / 60f);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            mDraggedEventY = mHeightBarTop + mHeightAllDayArea + mDraggedEventCurrentHour * mHeightPerHour - mTranslateY;

            int currentTabCalendarColor = EventUtil.getNewEventCalendarColor(mContext, mColorActiveIndicator);

            mDraggedEvent = getNewEventToDrag(mDraggedEventCurrentJulianDay, mDraggedEventCurrentHour,
                    mDragNewEventDefaultDurationMinutes, allDay, currentTabCalendarColor);
            mDraggedEventIndex = mEventListSize;
            invalidate();
        }
    }

    /**
     * Creates a new event to drag, starting at the given julian day and hour.
     */
    private BaseItem getNewEventToDrag(int julianDay, float hours,
                                       int currentDurationInMinutes, boolean allDay, int color) {
        int minutes = Math.round(hours * 60);
        // Convert to a start- and endTime in ms
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(mStartDay);
        SharedDateTimeUtil.setToMidnight(startTime);
        startTime.add(Calendar.DAY_OF_YEAR, julianDay - mJulianStartDay);
        startTime.add(Calendar.MINUTE, minutes);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        endTime.add(Calendar.MINUTE, currentDurationInMinutes);
        return getNewEventToDrag(startTime, endTime, julianDay, minutes, allDay, color, null, false, false, false);
    }

    private BaseItem getNewEventToDrag(Calendar startTime, Calendar endTime, int julianDay, int minutes,
                                       boolean allDay, int color, String month_name, boolean drawerEventMultiDay, boolean fakeDrag,
                                       boolean connectToMonthView) {
        BaseItem newEvent = new Event();
        newEvent.setItemId("-42");
        newEvent.setTitle("+ " + mContext.getString(R.string.new_event));

        int month_jd = SharedDateTimeUtil.getJulianDay(endTime);
        int end_min = (endTime.get(Calendar.HOUR_OF_DAY) * 60) + endTime.get(Calendar.MINUTE);

        // Set julianday
        newEvent.setStartDay(julianDay);
        newEvent.setEndDay(month_jd);
        newEvent.setMultiDayOriginalStartDay(julianDay);

        newEvent.setStartMinute(minutes);
        newEvent.setMultiDayOriginalStartMinute(minutes);
        newEvent.setEndMinute(end_min);
        newEvent.setBegin(startTime.getTimeInMillis());

        if (drawerEventMultiDay) {
            newEvent.setMultiDayOriginalBegin(mEventCreationDrawerEventMultiDayOriginalBegin);

            // Shift the times by the difference between the default and the calendar's time zone
            long startTimeLong = startTime.getTimeInMillis();
            long fakeBegin = startTimeLong - (TimeZone.getDefault().getOffset(startTimeLong) - startTime.getTimeZone().getOffset(startTimeLong));
            long endTimeLong = endTime.getTimeInMillis();
            long fakeEnd = endTimeLong - (TimeZone.getDefault().getOffset(endTimeLong) - endTime.getTimeZone().getOffset(endTimeLong));

            newEvent.setFakeBegin(fakeBegin);
            newEvent.setFakeEnd(fakeEnd);
            newEvent.setFakeTimes(true);
            newEvent.setTimeZone(newEvent.isAllDay() ? "UTC" : TimeZone.getDefault().getID());
        } else {
            newEvent.setMultiDayOriginalBegin(startTime.getTimeInMillis());
        }
        newEvent.setEnd(endTime.getTimeInMillis());
        newEvent.setAllDay(allDay);
        newEvent.setMultiDayDuplicate(false);
        newEvent.setMarkedForDeletion(false);
        newEvent.setCanModify(true);

        newEvent.setColor(color, !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)));
        newEvent.setColumn(0);
        newEvent.setMaxColumns(1);

        return newEvent;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mDragActive && mResizeMode == 0 && !mZoomActive) // drag and drop: don't scroll
        {
            if (mDragAndDropMode == 3)
                endNewEventDrag();
            mDoubleTappedToResetZoom = false;
            mDoubleTappedToChangeView = false;
            resetMarkedAreasAndEvents();


            if (!mScrollActiveHorizontal)
                mStartDayBeforeScroll = mStartDay;
            float distanceX = Math.abs(e1.getX() - e2.getX());
            float distanceY = Math.abs(e1.getY() - e2.getY());


            if (distanceX >= distanceY) // horizontal fling
            {
                if (!allowHorizontalScrolling()) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }

                int scrollDistance = 0;

                if (distanceX > mFlingMinDistanceX && Math.abs(velocityX) > mFlingMinVelocityX) {
                    if (mRightToLeftLayout) {
                        if (velocityX > 0) { // scroll to next days
                            scrollDistance = mDayNumber;
                        } else { // scroll to previous days
                            scrollDistance = -mDayNumber;
                        }
                    } else {

                        if (velocityX > 0) { // scroll to previous days
                            scrollDistance = -mDayNumber;
                        } else { // scroll to next days
                            scrollDistance = mDayNumber;
                        }
                    }

                }

                if (scrollDistance != 0) {
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(mStartDayBeforeScroll);
                    if (System.currentTimeMillis() - mLastWeekChange > 100) // prevent to scroll by several days
                    {
                        day.add(Calendar.DAY_OF_YEAR, scrollDistance);
                    }
                    float velocity = velocityX;
                    if (Math.abs(velocity) < mFlingMinVelocityX * 3) {
                        if (velocity > 0)
                            velocity = mFlingMinVelocityX * 3;
                        else
                            velocity = -mFlingMinVelocityX * 3;
                    }


                    scrollToDay(day, velocity);
                    return true;
                }


            } else { // vertical fling
                if (distanceY > mFlingMinDistanceY) {
                    initVerticalFling(velocityY);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // keep the parent from intercepting touch events while horizontal scrolling is not allowed
        if (!allowHorizontalScrolling()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);

        if (mDetector.onTouchEvent(event) || mFlingActiveHorizontal || mFlingActiveVertical) {
            if (mDragActive || mResizeMode != 0) {
                // drag and drop: don't scroll
            } else {
                return true;
            }
        }


        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // In drag modes 1 and 2 a press on a handle of the selected event resizes it, and a
                // press on the selected event picks it up again.
                if ((mDragAndDropMode == 1 || mDragAndDropMode == 2) && mDraggedEvent != null && !mDragActive) {
                    if (mDraggedEventShowHandles && event.getX() >= mHandleTopX && event.getX() <= mHandleTopX + mHandleWidth && event.getY() >= mHandleTopY && event.getY() <= mHandleTopY + mHandleHeight) {
                        mResizeMode = 1;
                    } else if (mDraggedEventShowHandles && event.getX() >= mHandleBottomX && event.getX() <= mHandleBottomX + mHandleWidth && event.getY() >= mHandleBottomY && event.getY() <= mHandleBottomY + mHandleHeight) {
                        mResizeMode = 2;
                    } else {
                        selectDragAndDropEvent(event, false, true, false);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mDragAndDropMode == 1 ||
                        mDragAndDropMode == 2) {
                    stopCurrentDragAndDropActivities();
                    resetDraggedEvent();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragAndDropMode != 0 && mDragActive) {
                    moveDraggedEvent(event);
                } else if (mDragAndDropMode != 0 && mResizeMode != 0) {
                    resizeEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mDragAndDropMode != 0) {
                    stopCurrentDragAndDropActivities();
                }


                if (mDoubleTappedToResetZoom) {
                    mResetValues = true;
                    mDoubleTappedToResetZoom = false;
                    invalidate();
                } else if (mDoubleTappedToChangeView) {
                    doubleTappedToChangeView();
                }


                if (mMultiSelectionMode) {
                    if (!mZoomActive && System.currentTimeMillis() - mScaleEndTime > 120) { //wait after zoom; gives some time to move

                        selectMultiSelectionEvent(event);
                    }
                }


                mScrollActiveHorizontal = false;
                mScrollActiveVertical = false;

                if (mTranslateX != 0)
                    snapToDay();

                if (mActiveEventInstanceId != null) {
                    mActiveEventInstanceId = null;
                    invalidate();
                }

                if (mExpandCollapseAreaTouched) {
                    mExpandCollapseAreaTouched = false;
                    invalidate();
                }
                break;
        }
        return true;
    }

    private void doubleTappedToChangeView() {
        mDoubleTappedToChangeView = false;
        if (mOnDoubleTapOnEventAreaListener != null) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(mStartDay);
            time.add(Calendar.DAY_OF_YEAR, mDoubleTappedJulianDay - mJulianStartDay);

            mOnDoubleTapOnEventAreaListener.onDoubleTapOnEventArea(time.getTimeInMillis(), mStartDay, mDayNumber);
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    private void stopFling(boolean horizontal) {
        if (horizontal)
            mRunScrollerHorizontal.stopScroller();
        else
            mRunScrollerVertical.stopScroller();
    }

    private void checkConstrainsVerticalScroll() {
        mTranslateY = Math.min(mTranslateY, mHeightPerHour * 24 - mHeightForEvents);
        mTranslateY = Math.max(mTranslateY, 0);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float center = detector.getFocusY();
        float pixelangleCenter = (mTranslateY + center) / mHeightPerMinute;
        mScaleFactorY *= detector.getScaleFactor();
        mScaleFactorY = Math.max(mScaleFactorY, mScaleFactorYMin);
        mScaleFactorY = Math.min(mScaleFactorY, mScaleFactorYMax);
        mHeightPerMinute = mHeightPerMinuteDefault*mScaleFactorY;
        mHeightPerHour = mHeightPerMinute*60;

        if (mDragAndDropMode != 0)
            recalculateDragAndDropAccuracy();
        mNumberOfHorizontalLines = (int) Math.ceil(mHeightForEvents / mHeightPerHour) + 1;
        mTranslateY = pixelangleCenter * mHeightPerMinute - center;


        checkConstrainsVerticalScroll();

        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaleBeginTime = System.currentTimeMillis();
        mZoomActive = true;
        if (mDragAndDropMode != 0) {
            stopCurrentDragAndDropActivities();
            resetDraggedEvent();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (System.currentTimeMillis() - mScaleBeginTime > 120) { // wait for scale end
            mDoubleTappedToChangeView = false;
            mDoubleTappedToResetZoom = false;
        }
        mZoomActive = false;
        mScaleEndTime = System.currentTimeMillis();
        computeEventPositions();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRecalculateValues = true;
        if (w != oldw) {
            mHandler.removeCallbacks(mRefreshDayStringsRunnable);
            mHandler.postDelayed(mRefreshDayStringsRunnable, 50);
        }
        invalidate();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY && mOnPopupMenuActionListener != null)
            return false; // handled in onGenericMotion -> BUTTON_SECONDARY

        if (mEventToOpen != null && mDragAndDropMode == 0 && !mMultiSelectionMode) {
            if (mOnShowEventListener != null) {
                mOnShowEventListener.onShowEvent(mEventToOpen);
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mHandler.removeCallbacks(mStartDragAndDropModeNewEventRunnable);
        if (mMultiSelectionMode)
            return false;
        if (mDragAndDropMode == 3)
            endNewEventDrag();

        if ((!mRightToLeftLayout && e.getX() <= mWidthBarLeft)
                || (mRightToLeftLayout && e.getX() > mWidth - mWidthBarLeft)
                || mDragAndDropMode != 0)
            mDoubleTappedToResetZoom = true;
        else {
            mDoubleTappedToChangeView = true;

            if (mRightToLeftLayout)
                mDoubleTappedJulianDay = mJulianStartDay + mDayNumber - (int) Math.floor(e.getX() / mWidthPerDay) - 1;
            else
                mDoubleTappedJulianDay = mJulianStartDay + (int) Math.floor((e.getX() - mWidthBarLeft) / mWidthPerDay);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 // pointer device, e.g. mouse wheel
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            return goToNextPreviousWeek(vscroll < 0f);
        } else if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY &&
                event.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                mOnPopupMenuActionListener != null) {
            mPopupMenuItem = getTouchedEvent(event, false);
            if (mPopupMenuItem != null) {
                mActiveEventInstanceId = mPopupMenuItem.getId();
                showPopupInPosition(event.getX(), event.getY());
            }
            return true;
        } else if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY &&
                event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE &&
                mOnPopupMenuActionListener != null) {
            mActiveEventInstanceId = null;
            return true;
        }

        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.popup_menu_edit) {
            mOnPopupMenuActionListener.onPopupMenuAction(0, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_copy) {
            mOnPopupMenuActionListener.onPopupMenuAction(2, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_multi_copy) {
            mOnPopupMenuActionListener.onPopupMenuAction(3, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_delete) {
            mOnPopupMenuActionListener.onPopupMenuAction(1, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_move_to) {
            mOnPopupMenuActionListener.onPopupMenuAction(4, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_change_color) {
            mOnPopupMenuActionListener.onPopupMenuAction(5, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_change_calendar) {
            mOnPopupMenuActionListener.onPopupMenuAction(6, mPopupMenuItem);
        }
        return true;
    }

    public void showPopupInPosition(final float x, final float y) {

        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();

        // actionbar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
        }

        // statusbar height
        int statusBarHeight = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
        }

        final ViewGroup content = (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        // invisible 1x1 anchor view for the popup menu at the touched position
        View myView = new View(mActivity);
        myView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        myView.setBackgroundColor(Color.TRANSPARENT);
        content.addView(myView);

        final View view = myView;
        view.setX(x + (Util.drawerIsShownPermanently(mActivity) ? mActivity.getResources().getDimension(R.dimen.drawer_width) : 0));
        view.setY(y + actionBarHeight + statusBarHeight);

        mPopupMenu = new PopupMenu(mActivity, view);
        mPopupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = mPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_item_actions, mPopupMenu.getMenu());
        mPopupMenu.getMenu().findItem(R.id.popup_menu_change_calendar).setTitle(R.string.transfer_to_calendar);

        if (!ProUtil.isFeatureEnabled(mActivity, 4))
            mPopupMenu.getMenu().findItem(R.id.popup_menu_multi_copy).setVisible(false);


        mPopupMenu.show();
        mPopupMenu.setOnDismissListener(menu -> {
            content.removeView(view);
            mPopupMenuItem = null;
            mPopupMenu = null;
        });
    }

    public boolean goToNextPreviousWeek(boolean next) {
        if (mDragActive || mResizeMode != 0 || mZoomActive || mFlingActiveHorizontal) // drag and drop: don't scroll
            return false;
        if (mDragAndDropMode == 3)
            endNewEventDrag();
        mDoubleTappedToResetZoom = false;
        mDoubleTappedToChangeView = false;
        resetMarkedAreasAndEvents();


        if (!mScrollActiveHorizontal)
            mStartDayBeforeScroll = mStartDay;

        int scrollDistance;

        if (mRightToLeftLayout) {
            if (next)
                scrollDistance = -mDayNumber;
            else
                scrollDistance = mDayNumber;
        } else {
            if (!next)
                scrollDistance = -mDayNumber;
            else
                scrollDistance = +mDayNumber;
        }


        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(mStartDayBeforeScroll);
        if (System.currentTimeMillis() - mLastWeekChange > 100) // prevent to scroll by several days
            day.add(Calendar.DAY_OF_YEAR, scrollDistance);


        int veloFactor = 6;
        if (scrollDistance == 1)
            veloFactor = 8;


        scrollToDay(day, (scrollDistance >= 0 ? -1 : 1) * mFlingMinVelocityX * veloFactor);

        return true;


    }

    public void setColorizedDays(HashMap<Integer, Integer> colorizedDays) {
        mColorizedDays = colorizedDays;
    }

    private void computeShowColorizedDays() {
        Set<String> showColorizedDaysViews = Settings.Ui.getColorizedDaysViews(mActivity);

        if (SettingsHelper.Month.getShowColorizedDays(mActivity)) {
            mShowColorizedDays = showColorizedDaysViews == null ||
                    (mDayNumber == 1 && showColorizedDaysViews.contains(String.valueOf(3))) || // day view
                    (mDayNumber > 1 && showColorizedDaysViews.contains(String.valueOf(2))); // week and work week view
        }
        else {
            mShowColorizedDays = false;
        }

    }
}
