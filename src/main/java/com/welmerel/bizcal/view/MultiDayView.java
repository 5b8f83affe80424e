package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;
import androidx.core.view.GestureDetectorCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener,
        PopupMenu.OnMenuItemClickListener {

	protected Paint mPaintLine = new Paint();

	private final Paint mPaintWeekStartLine = new Paint();
	private final Paint mPaintRect = new Paint();
	private final Paint mPaintBGBorderToday = new Paint();
	protected Paint mPaintAllDayAreaBG = new Paint();
	protected Paint mPaintRectBorder = new Paint();
	protected Paint mPaintBodyBG = new Paint();
	protected Paint mPaintTimeAndDays = new Paint();
	protected Paint mPaintTimeAndDaysBold = new Paint();
	private final Paint mPaintCurrentTimeLine = new Paint();
	private final TextPaint mPaintWhiteText = new TextPaint();
	private final TextPaint mPaintBlackText = new TextPaint();
	private final TextPaint mPaintColoredText = new TextPaint();
	private final TextPaint mPaintFadePastEventsLightThemeText = new TextPaint();
	private final Paint mPaintTriangle = new Paint();
	private final Paint mPaintTriangleBorder = new Paint();
	private final Paint mPaintOverlappingBorder = new Paint();
	/**
	 * One background colour for each of the seven weekdays.
	 */
	private final int[] mColorBGWeekDays = new int[7];
    private final Calendar mCalendar = Calendar.getInstance();
    private final Calendar mCalendarScroller = Calendar.getInstance();

    private float mFlingMinDistanceX;
    private float mFastFlingMinDistanceX;
    private float mFlingMinVelocityX;
    private float mFlingMinDistanceY;
    private float mTranslateX;
	private float mWidthPerDay;
    private float mWidthDayLong;
    private float mWidthDayShort;
    private float mWidthDayVeryShort;
    private float mWidthDayOnlyNumber;
    private float mHeightAllDayArea;
    private float mHeightForEvents;
	private long mStartDayBeforeScroll;
    private boolean mLastHorizontalScrollToLeft;
    private boolean mFlingActiveHorizontal = false;
    private boolean mFlingActiveVertical = false;
    private boolean mFastScroll = false;
    private long mLastWeekChange;

    private float mTranslateY;
    private float mEventMinVerticalTextAreaBeforeScroll;
    private boolean mScrollActiveVertical = false;
    private float mHeightPerMinute;
    private float mHeightPerHour;
    private float mHeightPerMinuteDefault;

    /**
     * A single instance of each is created with the view and reused. The header animator reposts
     * that same instance on every frame.
     */
    private final RunScrollerHorizontal mRunScrollerHorizontal = new RunScrollerHorizontal();
    private final RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();
    private final HeaderAnimator mHeaderAnimator = new HeaderAnimator();
    private final AllDayAreaAnimator mAllDayAreaAnimator = new AllDayAreaAnimator();
    private boolean mZoomActive = false;
	private boolean mDoubleTappedToResetZoom = false;
    private boolean mDoubleTappedToChangeView = false;
	private long mScaleBeginTime;
	private long mScaleEndime;
	private float mScaleFactorY;
    private boolean mScrollActiveHorizontal = false;
    private boolean mComputePositions = false;
    private final Rect mBounds = new Rect();
    private Rect mRect = new Rect();
    private final Path mPathTriangle = new Path();
	protected StaticLayout[] mLayouts = null;
	protected boolean mAllDayAreaIsExpanded = false;
	private final int mMaxFullAllDayLinesExpanded;
	private final Rect mIconBoundsExpandCollapse;
	protected boolean mExpandCollapseAreaTouched;
	private final String[] mDayOfWeekStrings;
	private final String[] mDayOfMonthStrings;
	private final String[] mTimeStrings;
	private int mDragAndDropMode;
    private int mResizeMode;
    private int mDraggedEventIndex;
    private boolean mDraggedEventShowHandles;
    private boolean mMultiSelectionMode;
	private final EventAnimatorHorizontal mEventAnimatorHorizontal;
	private final EventAnimatorVertical mEventAnimatorVertical;
	private DragScrollerHorizontal mDragScrollerHorizontal;
	private DragScrollerVertical mDragScrollerVertical;
	private boolean mDragScrollerHorizontalRunning;
    private boolean mDragScrollerVerticalRunning;
	private boolean mDragActive;
	private float mDragVerticalAccuracy;
	private boolean mLongPressOnReadOnlyEvent;
    protected boolean mCalculateTextSizesCalled;
    protected boolean mDrawBGWeekdays;
    protected boolean mDrawCurrentTimeLine;
    protected boolean mAllDayAreaCanBeCollapsed;
    protected boolean mOnlyDrawFrame;
    protected boolean mUseForPrinting;
    private boolean mViewDisabled;
	private final Handler mHandler;
	private final Runnable mRefreshDayStringsRunnable;
	private boolean mDoNotCreateNewEventOnTapUp;
	private final Runnable mStartDragAndDropModeNewEventRunnable;
	protected Context mContext;
	private BaseActivity mActivity;
	private boolean mRightToLeftLayout;
	private boolean mUseEasternArabicDigits;
	private GestureDetectorCompat mDetector;
	private ScaleGestureDetector mScaleDetector;

	// Attributes
	protected int mCoreStartTime;
	protected int mCoreEndTime;
	protected int mDurationCoreTime;
	protected int mWidth;
	protected int mHeight;
    private float mScaleFactorYMin;
    private float mScaleFactorYMax;
	private int mDayNumber;
	private int mWeekStartDay;
	private int mAbbrevDayStrings;
	private int mColorBodyBG;
	private int mColorToday;
	private int mColorActiveBG;
	private int mColorActiveIndicator;
	private int mColorDisabledEvents;
    private int mColorDraggedEventShadow;
    private int mColorTriangleDefault;
	private int mColorTriangleTop;
	private int mColorTriangleBottom;
    protected float mHeightBarTop;
    protected float mHeightBarTopDefault;
    protected float mWidthBarLeft;
    private float mPaddingAllDayEvent;
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mPaddingTriangle;
    private float mEventTextSize;
    protected float mFontSizeTitleFactor;
    private float mRoundCorners;
	private boolean mTimeFormat24Hours;
	private SimpleDateFormat mDateFormatHoursMinutes;
	private SimpleDateFormat mDateFormatOnlyHours;
    private CustomTypefaceSpan mTypefaceSpanTime;
    private CustomTypefaceSpan mTypefaceSpanLocation;
    private float mAllDayEventHeight;
    private float mDaysTopPaddingLeft;
    private float mDaysTopPaddingTop;
    private float mTimeLeftPaddingLeft;
    private float mTimeLeftPaddingTop;
    private float mTimeAndDaysHeight;
    private float mTimeTextWidth;
	private float mStaticLayoutTolerance;
	private float mTextLayoutExtraSpace;
	private float mTodayBorderWidth;
	protected boolean mFadePastEvents;
	private boolean mIsDarkTheme;
	private int mFadePastEventsAlpha;
	private int mAllDayTextClipBottom1Line;
	private int mAllDayTextClipBottom2Lines;
	private float mTextPadding;
	private float mTextPaddingTopAllDayEvent;
	private int mMaxColumnAllDayEvents;
	private float mAllDayTextFontSpacing;
	private float mTextMinWidth;
	private float mEventMinHeightTwoLines;
	private boolean mAdjustEventTextColor;
    private float mEventMinHeight;
    private float mTextPaddingReduceVertical;
	private boolean mEventTextColorAlwaysBlack;
	private int mPaddingLeftIconExpandCollapse;

	private int mMinDay;
	private int mMaxDay;
    private long mStartDay;
    private int mNumberOfHorizontalLines;

	private int mMaxFullAllDayLinesNotExpanded;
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
	private float mHandleTopBottomLineHeight;

	// Current Time
	private float mCurrentTimeLineY1;
	private float mCurrentTimeLineY2;

	private int mJulianStartDay;
	private int mJulianToday;
	protected boolean mRecalculateValues;
    protected boolean mResetValues;
	private int mDoubleTappedJulianDay;
	private List<BaseItem> mEventList;
	protected int mEventListSize;
	private String mActiveEventInstanceId;
	private int mCurrentLinesAllDayEvents;
	private HashMap<Integer, Integer> mColorizedDays;
	private boolean mShowColorizedDays;
    private float mDraggedEventCurrentHour;
    private float mDraggedEventLastHour;
    private int mDraggedEventCurrentJulianDay;
	private int mDraggedEventLastJulianDay;
	private BaseItem mDraggedEvent;
	private BaseItem mEventToOpen;
	private boolean mDraggedEventNewStaticLayoutNeeded;
	private List<BaseItem> mDraggedOriginalEventList;
	private List<BaseItem> mDraggedChangedEventList;
	private float mDragCurrentX;
	private float mDragCurrentY;
	private float mDragOffsetY;
	private int mDragOffsetDays;
	private int mDraggedOriginalStartMinute;
	private int mDraggedOriginalEndMinute;
	private boolean mShowArrowsToOutOfSightEvents;
	private boolean mShowTimes;
	private ArrayList<BaseItem> mMultiSelectionSelectedItems;
	private boolean mIndicateStatus;
	private boolean mDragNewEventCreateByRelease;
    private int mDragNewEventDefaultDurationMinutes;
	private float mDraggedEventX;
    private float mNewEventX;
    private float mDraggedEventY;
    private float mNewEventY;
	private int mIndexFirstVisibleEvent;
	private boolean mDragAndDropFastModeEnabled;
	private String mDraggedEventOriginalItemId;
	private int mDragAndDropModeLongPressDefault;
	private BaseItem mEventCreationDrawerNewEvent;
	private long mEventCreationDrawerEventMultiDayOriginalBegin;
	private boolean mDragAndDropResizeAndMoveCopiedEvent;
	private boolean mDragAndDropCopyIncludesAttendees;
	private float mDraggedEventShadowY1;
	private float mDraggedEventShadowY2;

	private boolean mOverlappingItemsMode;
	private float mIndentOverlapping;
    private boolean mActionModeDeleteAvailable;
    private boolean mActionModeUndoAvailable;
    private boolean mActionModeShowDateRange;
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

    public interface OnDaysChangedListener {
        void onDaysChanged(long startTime, long endTime);
    }

    public interface OnDoubleTapOnEventAreaListener {
        void onDoubleTapOnEventArea(long startTime, long endTime, int julianDay);
    }

    public interface OnNewEventPutInPlaceListener {
        void onNewEventPutInPlace(long time, boolean isAllday);
    }

    public interface OnShowEventListener {
        void onShowEvent(BaseItem item);
    }

    public interface LoadRequestListener {
        void onLoadRequest(int firstVisibleJulianDay, int lastVisibleJulianDay, int firstVisibleHour, int lastVisibleHour);
    }

    public interface OnPopupMenuActionListener {
        void onPopupMenuAction(int action, BaseItem item);
    }

    public interface ActionModeMultiSelectionListener {
        void onActionModeMultiSelectionStarted();
        void onActionModeMultiSelectionItemSelectionChanged(int numberOfSelectedEvents);
    }

    public interface ActionModeDragAndDropListener {
        void onActionModeStarted();
        void onActionIconStatusChanged(boolean done, boolean undo);
        void onActionModeFinished(List<BaseItem> originalItems, List<BaseItem> changedItems, List<BaseItem> deletedItems, int caller);
        void onActionModeTitleChanged(String newTitle);
        void onActionModeSubtitleChanged(boolean showDate, int firstJulianDay, int lastJulianDay, long currentTime, int whichDrag, boolean isAllday);
    }

    // Slides the top bar in or out in steps of an eighth of its default height.
    private class HeaderAnimator implements Runnable {
        private float mDy;

        /**
         * Must be called before posting, because run only adds mDy and never recomputes it.
         */
        public void init(boolean hide) {
            // The step is an eighth of the current default height, fixed here for the whole run,
            // so a full slide takes about eight frames. Hiding only flips its sign. For example, a
            // default of 48 px gives steps of 6 px, or -6 px when hiding.
            float step = mDy = MultiDayView.this.mHeightBarTopDefault / 8.0F;
            if (hide) {
                mDy = -step;
            }
        }

        @Override
        public void run() {
            MultiDayView view = MultiDayView.this;
            // Each frame moves the bar by one step and reposts itself every 16 ms until the height
            // leaves the range 0 to mHeightBarTopDefault. It is then clamped to that bound and not
            // reposted.
            float newHeight = view.mHeightBarTop + mDy;
            view.mHeightBarTop = newHeight;
            if (newHeight < 0.0F) {
                view.mHeightBarTop = 0.0F;
            } else {
                float heightBarTopDefault = view.mHeightBarTopDefault;
                // A height that lands exactly on the default is not greater, so one more frame is
                // posted. That frame overshoots and clamps. From 0 with 6 px steps, frame 8
                // reaches 48 and frame 9 computes 54, clamps it to 48 and stops.
                if (newHeight > heightBarTopDefault) {
                    view.mHeightBarTop = heightBarTopDefault;
                } else {
                    // Posting `this` means the same instance keeps driving itself until it reaches
                    // a bound.
                    view.postDelayed(this, 16L);
                }
            }
            // Set on every frame, including the clamped last one, so the final bar height is also
            // picked up by the next layout pass.
            view.mRecalculateValues = true;
            view.invalidate();
        }
    }

    // Scrolls horizontally while an event is dragged near the left or right edge.
    private class DragScrollerHorizontal implements Runnable {
        private float mDx;
        /**
         * Read from the display density when this scroller is created. The cap is 30 dp per 16 ms
         * frame.
         */
        private final float mMaxSpeed = MultiDayView.this.getResources().getDisplayMetrics().density * 30.0F;

        DragScrollerHorizontal() {}

        public void setDx(float dx) {
            mDx = dx;
            // Caps the per-frame step at mMaxSpeed in either direction and keeps its sign. At
            // density 2 the cap is 60 px, so a request of -90 becomes -60.
            if (Math.abs(dx) > mMaxSpeed) {
                mDx = mDx < 0.0F ? -mMaxSpeed : mMaxSpeed;
            }
        }

        @Override
        public void run() {
            // The loop keeps itself alive only while an event is dragged. Once mDraggedEvent is
            // null, this run does nothing and posts no further frame.
            if (mDraggedEvent != null) {
                scrollHorizontally(mDx, false);
                // Shifts the stored drag X by the same amount as the scroll, opposite in sign,
                // before the day is rechecked. This keeps the day lookup in step with the content
                // that moved.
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
         * The vertical cap is 20 dp per frame, lower than the horizontal one.
         */
        private final float mMaxSpeed = MultiDayView.this.getResources().getDisplayMetrics().density * 20.0F;

        DragScrollerVertical() {}

        public void setDy(float dy) {
            mDy = dy;
            // Caps the per-frame step at mMaxSpeed, keeping the sign. At density 2 the cap is 40
            // px per frame.
            if (Math.abs(dy) > mMaxSpeed) {
                mDy = mDy < 0.0F ? -mMaxSpeed : mMaxSpeed;
            }
        }

        @Override
        public void run() {
            // Like the horizontal scroller, this stops reposting as soon as no event is dragged.
            if (mDraggedEvent != null) {
                float translateYBefore = mTranslateY;
                scrollVertically(mDy);
                // Shifts the dragged Y by the change actually applied to mTranslateY, not by mDy.
                // If scrollVertically moves less than requested, or not at all, the event position
                // follows exactly that amount.
                mDraggedEventY -= mTranslateY - translateYBefore;
                checkDraggedEventHour();
                MultiDayView.this.postDelayed(this, 16L);
            }
        }
    }
}
