package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MultiDayView extends View
		implements View.OnTouchListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {

	protected Context mContext;

	private int mColorToday;
	protected float mHeightBarTop;
	protected float mWidthBarLeft;
	private float mAllDayEventHeight;
	private float mHeightAllDayArea;
	private float mTimeAndDaysHeight;
	private float mTimeLeftPaddingLeft;
	private float mTimeLeftPaddingTop;
	private float mDaysTopPaddingLeft;
	private float mDaysTopPaddingTop;
	// widths of the weekday labels in their different lengths
	private float mWidthDayLong;
	private float mWidthDayShort;
	private float mWidthDayVeryShort;
	private float mWidthDayOnlyNumber;
	private boolean mRightToLeftLayout;
	private boolean mUseEasternArabicDigits;

	private final int[] mColorBGWeekDays = new int[7];

	private int mFadePastEventsAlpha;

	private boolean mTimeFormat24Hours;
	private boolean mShowTimes;
	private boolean mOverlappingItemsMode;

	private DragScrollerHorizontal mDragScrollerHorizontal;
	private DragScrollerVertical mDragScrollerVertical;
	private ActionModeDragAndDropListener mActionModeDragAndDropListener;
	private ActionModeMultiSelectionListener mActionModeMultiSelectionListener;

	private int mWeekStartDay;

	private SimpleDateFormat mDateFormatHoursMinutes;
	private SimpleDateFormat mDateFormatOnlyHours;

	private int mJulianToday;
	private int mJulianStartDay;

	private float mFlingMinDistanceY;

	// For overall layout, utils
	private final Paint mPaintBGBorderToday = new Paint();
	protected Paint mPaintTimeAndDays = new Paint();
	protected Paint mPaintTimeAndDaysBold = new Paint();
	private float mEventTextSize;
	private float mPaddingAllDayEvent;

	private int mMaxFullAllDayLinesNotExpanded;
	private int mCurrentLinesAllDayEvents;
	private boolean mShowArrowsToOutOfSightEvents;

	private boolean mDragAndDropFastModeEnabled;
	private int mDragAndDropModeLongPressDefault;
	private int mDragNewEventDefaultDurationMinutes;

	protected boolean mResetValues;

	private boolean mIndicateStatus;
	protected boolean mFadePastEvents;
	private boolean mIsDarkTheme;
	private CustomTypefaceSpan mTypefaceSpanLocation;
	private CustomTypefaceSpan mTypefaceSpanTime;
	private float mTextLayoutExtraSpace;
	private float mStaticLayoutTolerance;
	private boolean mAdjustEventTextColor;
	private boolean mEventTextColorAlwaysBlack;
	private float mTodayBorderWidth;
	private float mHandleTopBottomLineHeight;

	private Drawable mIconExpand;
	private Drawable mIconCollapse;
	private int mIconExpandCollapseHeight;
	private int mIconExpandCollapseWidth;
	private int mPaddingLeftIconExpandCollapse;

	private final String[] mDayOfMonthStrings;
	private final String[] mTimeStrings;

	private final TextPaint mPaintColoredText = new TextPaint();
	private final Rect mBounds = new Rect();

	private boolean mDragAndDropCopyIncludesAttendees;

	protected float mFontSizeTitleFactor;

	protected void setValuesPartlyDependingOnTextSize(Context context, float textSizeSpecial, float textSizeNormal) {
		mPaintColoredText.setAntiAlias(true);
		mPaintColoredText.setTextSize(mEventTextSize * 1.15f * mFontSizeTitleFactor);
		mPaintColoredText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

		// General text size attributes which are dependent on textSize
		mAllDayEventHeight = mPaintColoredText.getFontSpacing() + mPaddingAllDayEvent * 2;
		// Two all-day rows plus three paddings. With a font spacing of 20 and a padding of 2, a
		// row is 24 and the area is (24 + 2) * 2 + 2 = 54.
		mHeightAllDayArea = (mAllDayEventHeight + mPaddingAllDayEvent) * 2 + mPaddingAllDayEvent;

		mPaintTimeAndDays.getTextBounds("8", 0, 1, mBounds);
		if (mRightToLeftLayout) {
			mPaintTimeAndDays.setTextAlign(Paint.Align.RIGHT);
			mPaintTimeAndDaysBold.setTextAlign(Paint.Align.RIGHT);
		}
		mTimeAndDaysHeight = mBounds.height();
		mTimeLeftPaddingLeft = getResources().getDimension(R.dimen.week_bar_left_padding_left);
		mTimeLeftPaddingTop = getResources().getDimension(R.dimen.week_bar_left_padding_top);
		mDaysTopPaddingLeft = getResources().getDimension(R.dimen.week_bar_top_padding_left);
		// Centers the digit height measured from "8" vertically in the top bar.
		mDaysTopPaddingTop = (mHeightBarTop - mTimeAndDaysHeight) / 2.0f;

		// In left-to-right layouts, hours 0 to 23 are zero-padded ("07"). In right-to-left layouts
		// they come from Util.getLanguageSpecificDigit with no padding.
		for (int i = 0; i < 24; i++) {
			mTimeStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i, mUseEasternArabicDigits) : (i < 10 ? "0" + i : String.valueOf(i));
		}
		// Index 0 holds day 1, so a day of month d is read at d - 1.
		for (int i = 0; i < 31; i++) {
			mDayOfMonthStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits) : String.valueOf(i + 1);
		}

		mTodayBorderWidth = mTimeLeftPaddingLeft * 0.8f;
		mPaintBGBorderToday.setStyle(Paint.Style.FILL);
		mPaintBGBorderToday.setColor(mColorToday);
		mPaintBGBorderToday.setAntiAlias(true);

		int currentLength = getLongestWeekDay();
		mWidthDayLong = getWidthOfDayString(10, currentLength);
		mWidthDayShort = getWidthOfDayString(30, currentLength);
		mWidthDayVeryShort = getWidthOfDayString(50, currentLength);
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
		// The time span is only created when event times are shown, so it stays unset otherwise.
		if (mShowTimes) {
			mTypefaceSpanTime = new CustomTypefaceSpan("", typefaceLocation, textSizeSpecial);
		}
		mTextLayoutExtraSpace = getResources().getDimension(R.dimen.week_text_layout_extra_space_vertical);

		mMaxFullAllDayLinesNotExpanded = Settings.Week.getWeekViewAllDayLines(mContext);
		mCurrentLinesAllDayEvents = 2;
		mIconExpand = Util.getThemeDrawable(context, ContextCompat.getDrawable(mContext, R.drawable.ic_expand_more_24dp));
		mIconCollapse = Util.getThemeDrawable(context, ContextCompat.getDrawable(mContext, R.drawable.ic_expand_less_24dp));
		// The icon is drawn at two thirds of its minimum size, e.g. 24 becomes 16. The left
		// padding then centers it in the left bar.
		mIconExpandCollapseWidth = Math.round(mIconExpand.getMinimumWidth() / 1.5f);
		mIconExpandCollapseHeight = Math.round(mIconExpand.getMinimumHeight() / 1.5f);
		mPaddingLeftIconExpandCollapse = Math.round((mWidthBarLeft - mIconExpandCollapseWidth) / 2f);

		mDragScrollerHorizontal = new DragScrollerHorizontal();
		mDragScrollerVertical = new DragScrollerVertical();
		// Density minus one, never negative: 0 at density 1, 2 at density 3.
		mHandleTopBottomLineHeight = Math.max(0, getResources().getDisplayMetrics().density - 1);

		// Special settings
		mDragAndDropFastModeEnabled = false;

		// At least one pixel, even on low-density screens.
		mStaticLayoutTolerance = Math.max(1f, getResources().getDisplayMetrics().density);

		// Capped at one day (1440 minutes), whatever the setting holds.
		mDragNewEventDefaultDurationMinutes = Math.min(Settings.EventDefaults.getStandardEventTime(mContext), 24 * 60);

		mShowArrowsToOutOfSightEvents = Settings.Week.getWeekOutOfSightEvents(mContext);
		mIndicateStatus = Settings.Week.getWeekIndicateStatus(mContext);
		mOverlappingItemsMode = Settings.Week.getWeekViewOverlappingEvents(mContext) == 1;
		mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
		mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
		// drag and drop mode started by a long press: 1, 2 or 4
		mDragAndDropModeLongPressDefault = Settings.Week.getWeekLongPress(mContext) == 0 ? 1 :
				(Settings.Week.getWeekLongPress(mContext) == 1 ? 2 : 4);
		mDragAndDropCopyIncludesAttendees = Settings.Week.getWeekCopyIncludesAttendees(mContext);
		mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);
		mIsDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));
		// Past events get a lower alpha on a dark theme than on a light one.
		mFadePastEventsAlpha = mIsDarkTheme ? 75 : 150;

		Locale locale = Locale.getDefault();
		mDateFormatHoursMinutes = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours, true, true, locale.getLanguage()), locale);
		// In 24-hour mode the hours-only format is not created here, so it must not be used then.
		if (!mTimeFormat24Hours) {
			mDateFormatOnlyHours = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(false, false, true, locale.getLanguage()), locale);
		}
	}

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

		// A single-day view has no top day bar; doDraw skips drawDayBarTop while this height is 0.
		if (dayNumber == 1) {
			mHeightBarTop = 0;
		}

		setFlingMinDistanceX(dayNumber);
		mStartDayBeforeScroll = mStartDay;
		// Forces a full recalculation, including the core time, on the next draw.
		mResetValues = true;

		// mCalendar is shared. The start day must be read before it is overwritten with the
		// current time.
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

	private void addEventCreationDrawerEventToList(boolean sortAndNotify) {
		if (mEventList == null) {
			mEventList = new ArrayList<>();
		}
		mEventList.add(mEventCreationDrawerNewEvent);

		// a multi-day event gets a duplicate for each following day
		if (mEventCreationDrawerNewEvent instanceof Event
				&& mEventCreationDrawerNewEvent.getStartDay() < mEventCreationDrawerNewEvent.getEndDay()) {
			// Each following day gets a clone that begins at that day's midnight in the event's
			// own time zone.
			for (int day = mEventCreationDrawerNewEvent.getStartDay() + 1; day <= mEventCreationDrawerNewEvent.getEndDay(); day++) {
				Event item = (Event) mEventCreationDrawerNewEvent.cloneItem(mActivity, false, false);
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
		// Kept in step with the list after every addition.
		mEventListSize = mEventList.size();

		// Callers adding several items can pass false and sort and notify once at the end.
		if (sortAndNotify) {
			EventUtil.sortEvents(mEventList);
			eventsChanged();
		}
	}

	public void initialLoad() {
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendar);

		// Loads 42 days on each side of the visible days. For start day 2460000 and 7 days, that
		// is 2459958 to 2460049.
		mMinDay = mJulianStartDay - 42;
		mMaxDay = mJulianStartDay + mDayNumber + 42;
		loadRequest();

		if (mDragAndDropMode == 3) {
			endNewEventDrag();
		}
	}

	public void loadRequest() {
		if (mLoadRequestListener != null) {
			// The last two arguments are a narrower window of 14 days around the visible days.
			mLoadRequestListener.onLoadRequest(mMinDay, mMaxDay, mJulianStartDay - 14, mJulianStartDay + mDayNumber + 14);
		}
	}

	private class DragScrollerHorizontal implements Runnable {
		private float mDx;
		/**
		 * Speed is limited to 30 dp per frame in either direction; the clamp keeps the sign.
		 */
		private final float mMaxSpeed = 30 * getResources().getDisplayMetrics().density;

		public void setDx(float dx) {
			mDx = dx;
			if (Math.abs(dx) > mMaxSpeed) {
				mDx = (mDx < 0) ? -mMaxSpeed : mMaxSpeed;
			}
		}

		public void run() {
			if (mDraggedEvent != null) {
				scrollHorizontally(mDx, false);
				// The dragged event's x is shifted by the scrolled amount so its day can be
				// re-evaluated.
				mDraggedEventX -= mDx;
				// Update the dragged event's day after scrolling.
				checkDraggedEventDay();
				// Re-posts itself every 16 ms until mDraggedEvent becomes null.
				postDelayed(this, 16);
			}
		}
	}

	private class DragScrollerVertical implements Runnable {
		private float mDy;
		private final float mMaxSpeed = 20 * getResources().getDisplayMetrics().density;

		public void setDy(float dy) {
			mDy = dy;
			if (Math.abs(dy) > mMaxSpeed) {
				mDy = (mDy < 0) ? -mMaxSpeed : mMaxSpeed;
			}
		}

		public void run() {
			if (mDraggedEvent != null) {
				// The actual change in mTranslateY is applied to the dragged event rather than
				// mDy, because the scroll may move by a different amount.
				float dy = mTranslateY;
				scrollVertically(mDy);
				mDraggedEventY -= (mTranslateY - dy);
				checkDraggedEventHour();
				postDelayed(this, 16);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		doDraw(canvas);
	}

	private void doDraw(Canvas canvas) {
		// Must run first; every drawing step below uses the sizes it computes.
		setValues(canvas);

		if (mDrawBGWeekdays) {
			drawBGColors(canvas);
		}
		drawHorizontalLines(canvas);

		if (mComputePositions) {
			computeEventPositions();
		}
		// Nur non all day event
		drawNonAllDayEvents(canvas);

		if (mHeightBarTop != 0) {
			drawDayBarTop(canvas);
		}
		drawVerticalLines(canvas);

		if (mDragAndDropMode != 0 && !mViewDisabled) {
			if (mDraggedEventShowHandles) {
				drawWeekStartDivider(canvas, false, true);
			}
			if (mDraggedEvent != null && !mDraggedEvent.isAllDay()) {
				drawDraggedEvent(canvas);
			}
		}

		// A dragged timed event is drawn before this area, so the area covers it; a dragged
		// all-day event is drawn after the all-day events.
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

	private void setValues(Canvas canvas) {
		// Both flags are cleared after one recalculation, so the sizes are only rebuilt when one
		// of them is set again.
		if (mResetValues || mRecalculateValues) {
			mHeight = canvas.getHeight();
			mWidth = canvas.getWidth();

			recalculateValues(mResetValues);

			mResetValues = false;
			mRecalculateValues = false;
		}
	}

	private void recalculateValues(boolean resetValues) {
		int coreStartTime, durationCoreTime;
		// On reset the configured core time is used. Otherwise the visible minute range is derived
		// from the current scroll, so the same time window remains after a size change. For
		// example, mTranslateY 480 at 1 px per minute gives a start of minute 480.
		if (resetValues) {
			coreStartTime = mCoreStartTime;
			durationCoreTime = mDurationCoreTime;
		} else {
			coreStartTime = Math.round(mTranslateY / mHeightPerMinute);
			durationCoreTime = Math.round((mTranslateY + mHeightForEvents) / mHeightPerMinute) - coreStartTime;
		}

		mHeightForEvents = mHeight - mHeightBarTop - mHeightAllDayArea + 1;

		// For a width of 1081, a left bar of 81 and 7 days: (1081 - 81 + 1) / 7 = 143.
		mWidthPerDay = (mWidth - mWidthBarLeft + 1) / mDayNumber;

		if (mOverlappingItemsMode) {
			mIndentOverlapping = mWidthPerDay / 4;
		}

		// durationCoreTime must be positive; at 0 the float division yields infinity.
		mHeightPerMinute = mHeightForEvents / durationCoreTime;
		mHeightPerHour = mHeightPerMinute * 60;

		if (mDragAndDropMode != 0) {
			recalculateDragAndDropAccuracy();
		}

		// Rebuilds the scroll offset from the start minute under the new scale.
		mTranslateY = coreStartTime * mHeightPerMinute;

		// One more line than the visible hours: 600 px at 60 px per hour gives 11 lines.
		mNumberOfHorizontalLines = (int) Math.ceil(mHeightForEvents / mHeightPerHour) + 1;

		if (resetValues) {
			mHeightPerMinuteDefault = mHeightPerMinute;

			// Reset the scale
			mScaleFactorY = 1;

			// Day labels are measured when no abbreviation length has been chosen yet or text
			// sizes were never calculated.
			if (mAbbrevDayStrings == 0 || !mCalculateTextSizesCalled) {
				dayNumberChanged();
			}
		} else {
			mHeightPerMinuteDefault = mHeightForEvents / mDurationCoreTime;
			// The zoom is kept as the ratio of the current height per minute to the one that shows
			// exactly the core time.
			mScaleFactorY = mHeightPerMinute / mHeightPerMinuteDefault;
		}
	}
}
