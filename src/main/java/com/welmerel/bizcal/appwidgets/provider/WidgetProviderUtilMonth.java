/*
 * Renders the month-grid home screen widget. updateMonthWidget reads the widget properties and
 * size options and moves mCalendar to the first shown day. It then loads the items for the shown
 * Julian-day range and paints everything onto one bitmap: drawGrid draws cell backgrounds, day
 * numbers, week numbers and dividers, and drawItemsForDayAsText draws item bars and titles.
 * Alongside, it adds one RemoteViews cell per visible day that carries the click intents. The cell
 * geometry, paints, mCalendar and mItems are shared fields, so initPaints and the measuring steps
 * must run before any drawing. The finished views go to AppWidgetManager unless a preview is being
 * built.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WidgetProviderUtilMonth extends WidgetProviderUtil {
	// Marks that no calendar time was given, so the current time is used
	private static final long NO_CALENDAR_TIME = -666999666L;

	/**
	 * Start timestamp given by the caller. When it equals NO_CALENDAR_TIME the grid starts from
	 * the current time, otherwise mCalendar is set to this value and the grid is placed around it.
	 */
	private final long mCalendarTime;

	private final Resources mResources;
	private final SimpleDateFormat mDateFormatHoursMinutes;
	/**
	 * Only created in 12-hour mode, and only read when the clock is not 24-hour, for start times
	 * that fall on a full hour.
	 */
	private SimpleDateFormat mDateFormatOnlyHours;
	private final boolean mIs24HourFormat;
	/**
	 * Scratch rectangle reused by every getTextBounds measurement; created only when a bitmap is
	 * drawn.
	 */
	private Rect mBounds;

	// Draws into the bitmap that is shown in the widget
	private Canvas mCanvasBar;
	/**
	 * Day-number color at 80% of its alpha; used for the "+X" counter when the hidden items differ
	 * in color.
	 */
	private int mTriangleColor;
	private int mFontSizeItem;
	private int mFontSizeDay;
	private int mFontSizeWeekDay;
	private int mTextColorDay;
	private int mTextColorDayPrevNext;
	/**
	 * Indexes 0 to 6 hold the Monday to Sunday colors (alpha reduced to 70% when dimming is on
	 * with individual weekday colors). Index 7 holds the general background, also reduced to 70%
	 * when dimming is on. Passed as one table to getBackgroundColor.
	 */
	private int[] mBgColorWeekdaysPrevNext;
	private int mColorBorderOverlappingEventsDefault;
	private float mDp;
	/**
	 * One [top, bottom] pair per week row, filled from getGridCellDimensions.
	 */
	private float[][] mCellsTopBottoms;
	/**
	 * One [left, right] pair per visible column, in screen order from left to right.
	 */
	private float[][] mCellsLeftRights;
	private float mPaddingDayNumberVerticalOutside;
	private float mPaddingDayNumberLeft;
	/**
	 * Vertical offset of the first item line in a cell: 0 when day numbers sit at the bottom,
	 * otherwise the cell height minus the space left for items, so items start below the day
	 * number.
	 */
	private float mTextModeOffsetTop;
	private float mWidthForEvents;
	private boolean mAdjustColorBoxTextColor;
	private boolean mEventTextColorAlwaysBlack;
	private boolean mShowDayNumbersOnBottom;
	private boolean mUseDarkerTextColor;
	private int mNumWeeks;
	private int mItemsPerCell;
	/**
	 * Counts visible cells only, so hidden weekend days are excluded; the navigation cells are
	 * recognised by comparing against this count.
	 */
	private int mNumberOfDaysToShow;
	/**
	 * Always 7 per week, because hidden weekdays still advance the date and their items must still
	 * be loaded.
	 */
	private int mNumberOfDaysToLoad;
	private int mCellPadding;
	private int mCellWidthWhole;
	private int mDaysToShowPerWeek;
	private int mWeekStartDay;
	/**
	 * Julian day of the top-left grid cell (top-right in RTL layouts); every per-day walk starts
	 * from it.
	 */
	private int mJulianFirstDay;
	private int mCurrentMonth;
	private int mCurrentYear;
	private Calendar mCalendar;
	private Calendar mCalendarWeek;

	/**
	 * Fill paint for the cell backgrounds; its color is set per cell in drawGrid.
	 */
	private final Paint mPaintItem = new Paint();
	private final Paint mPaintEventBorder = new Paint();
	private final Paint mPaintItemTitle = new Paint();
	private final Paint mPaintBars = new Paint();
	private final Paint mPaintDayNumber = new Paint();
	/**
	 * Used for today's number; its color doubles as the today color for the week number in the
	 * same cell.
	 */
	private final Paint mPaintTodayNumber = new Paint();
	private final Paint mPaintAdditionalItemsNumber = new Paint();
	private final Paint mPaintWeekNumber = new Paint();
	private final Paint mPaintBorder = new Paint();
	private final Paint mPaintTriangle = new Paint();
	private final Paint mPaintDivider = new Paint();

	private final Path mPathTriangle = new Path();

	private float mDensity;
	private int mJulianToday;
	private int mWeekNumberHeight;
	private int mWeekNumberWidth;
	private int mDayNumberHeight;
	private float mTextSpacingTopBottom;
	private float mTextFontSpacing;
	private float mBarsStartY;
	/**
	 * Items for the loaded range. The cell loop walks this list with one forward cursor, so it
	 * relies on entries being ordered by ascending start day.
	 */
	private List<BaseItem> mItems;

	private boolean mMini;

	public WidgetProviderUtilMonth(Context context, int appWidgetId, int requestCode, long currentTimeMillis, boolean showPreviewVersion) {
		super(context, appWidgetId, requestCode, showPreviewVersion);
		mCalendarTime = currentTimeMillis;
		mIs24HourFormat = DateFormat.is24HourFormat(mContext);
		mResources = mContext.getResources();

		mDensity = mResources.getDisplayMetrics().density;
		// Whole-pixel density used as a one-dp unit for small offsets, e.g. a density of 2.625
		// gives 3.
		mDp = (float) Math.round(mDensity);
		Locale locale = Locale.getDefault();
		mDateFormatHoursMinutes = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(
				mIs24HourFormat, true, true, locale.getLanguage()), locale);
		if (!mIs24HourFormat) {
			mDateFormatOnlyHours = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(
					false, false, true, locale.getLanguage()), locale);
		}

		// RTL layouts mirror the columns, the text alignment and the digit glyphs throughout the
		// drawing code.
		mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Builds a fresh instance and runs a full update. When garbageCollectorActivated is set, it
	 * first runs a pass that loads and draws nothing and ends in the progress-bar state. The
	 * second pass loads events and draws them; both passes pass a size of 0 so the size is derived
	 * from the widget options.
	 */
	public static void createMonthWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId,
										 int requestCode, long currentTimeMillis, boolean showPreviewVersion,
										 boolean showLoadingIndicator, boolean garbageCollectorActivated) {
		WidgetProviderUtilMonth widgetUtil = new WidgetProviderUtilMonth(context, appWidgetId, requestCode,
				currentTimeMillis, showPreviewVersion);

		if (garbageCollectorActivated) {
			widgetUtil.updateMonthWidget(appWidgetManager, null, showLoadingIndicator, false, 0, 0, true);
		}
		widgetUtil.updateMonthWidget(appWidgetManager, null, showLoadingIndicator, true, 0, 0, false);
	}

	/**
	 * Width and height of 0 or less make the method compute the drawing size itself. With
	 * updateEvents false no day cells or click targets are added. With garbageCollectorActivated
	 * no icons, items or bitmap are produced and the views show a progress bar. Returns the
	 * RemoteViews it filled, which are also pushed to the widget unless this is a preview.
	 */
	public RemoteViews updateMonthWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties,
										 boolean showLoadingIndicator, boolean updateEvents, int width, int
										 height, boolean garbageCollectorActivated) {
		initWidget(appWidgetManager, widgetProperties, R.layout.appwidget_layout_month);

		// initWidget fills mWidgetProperties and mViews; if either is missing, whatever views
		// exist are pushed unchanged and nothing else is built.
		if (mWidgetProperties == null || mViews == null) {
			if (!mShowPreviewVersion) {
				AppWidgetManager awm = appWidgetManager;
				if (awm == null) {
					awm = AppWidgetManager.getInstance(mContext);
				}
				awm.updateAppWidget(mAppWidgetId, mViews);
			}
			return mViews;
		}

		int maxWeeks = mWidgetProperties.getMonthViewNumberOfWeeks();
		boolean shortDateText = false;
		mMini = false;
		mNumWeeks = maxWeeks;

		if (showLoadingIndicator) {
			// While the loading indicator is shown, at most three weeks are laid out.
			mNumWeeks = Math.min(3, maxWeeks);
		} else {
			// Narrow widgets show the shortened date, low widgets show fewer weeks
			if (!mShowPreviewVersion && mWidgetProperties.isShrinkContent()
					&& !Build.MANUFACTURER.toLowerCase(Locale.US).contains("lenovo")) {
				// The shrink check is skipped for previews and for devices whose manufacturer name
				// contains "lenovo"; otherwise the minimum size reported for the widget decides
				// the layout.
				Bundle options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
				if (options != null) {
					shortDateText = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= mResources.getInteger(R.integer.appwidget_month_label_month_short_max_width);
					int height2 = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

					mMini = height2 <= mResources.getInteger(R.integer.appwidget_month_mini_view_max_height);
					if (mMini) {
						// A mini widget shows one row when its height is at or below the one-row
						// limit, otherwise two rows, never more than the configured week count.
						int maxRow = height2 <= mResources.getInteger(R.integer.appwidget_month_mini_view_onerow_max_height) ? 1 : 2;
						mNumWeeks = Math.min(maxRow, maxWeeks);
					}
				}
			}
		}

		mColorBorderOverlappingEventsDefault = mWidgetProperties.getColorBackground();
		mTriangleColor = mWidgetProperties.getColorTextDaynumbers();
		mTriangleColor = Util.reduceAlphaOfColor(mTriangleColor, 0.8f);
		mBgColorWeekdaysPrevNext = new int[8];
		mTextColorDay = mWidgetProperties.getColorTextDaynumbers();
		mTextColorDayPrevNext = mTextColorDay;

		mBgColorWeekdaysPrevNext[7] = mColorBorderOverlappingEventsDefault;
		if (mWidgetProperties.getDimBackground()) {
			if (mWidgetProperties.getUseIndividualWeekdaysBackground()) {
				mBgColorWeekdaysPrevNext[0] = Util.reduceAlphaOfColor(mWidgetProperties.getColorMonday(), 0.7f);
				mBgColorWeekdaysPrevNext[1] = Util.reduceAlphaOfColor(mWidgetProperties.getColorTuesday(), 0.7f);
				mBgColorWeekdaysPrevNext[2] = Util.reduceAlphaOfColor(mWidgetProperties.getColorWednesday(), 0.7f);
				mBgColorWeekdaysPrevNext[3] = Util.reduceAlphaOfColor(mWidgetProperties.getColorThursday(), 0.7f);
				mBgColorWeekdaysPrevNext[4] = Util.reduceAlphaOfColor(mWidgetProperties.getColorFriday(), 0.7f);
				mBgColorWeekdaysPrevNext[5] = Util.reduceAlphaOfColor(mWidgetProperties.getColorSaturday(), 0.7f);
				mBgColorWeekdaysPrevNext[6] = Util.reduceAlphaOfColor(mWidgetProperties.getColorSunday(), 0.7f);
			}
			// Alpha 77 of 255 makes day numbers outside the current month about 30% opaque.
			mTextColorDayPrevNext = Util.setAlphaOfColor(mTextColorDayPrevNext, 77);
			mBgColorWeekdaysPrevNext[7] = Util.reduceAlphaOfColor(mBgColorWeekdaysPrevNext[7], 0.7f);
		}
		int textColor = SharedColorUtil.getTextColorForBackground(Util.removeAlphaOfColor(mWidgetProperties.getColorBackground()));
		// True when the readable text color for the background is anything but pure white, that is
		// on light backgrounds; item titles then use each item's blank-background text color
		// instead of its raw color.
		mUseDarkerTextColor = Color.red(textColor) != 255 || Color.green(textColor) != 255 || Color.blue(textColor) != 255;
		// Dimension in pixels divided by density gives dp, scaled by the percentage setting and
		// truncated. For example, 24 px at density 2 is 12 dp, and at 150% that becomes 18.
		// initPaints multiplies by density again to get pixels.
		mFontSizeItem = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * mWidgetProperties.getFontSizeEventTask() / 100);
		mFontSizeDay = (int) (mResources.getDimension(R.dimen.appwidget_textsize_small) / mDensity * mWidgetProperties.getFontSizeDay() / 100);
		mFontSizeWeekDay = (int) (mResources.getDimension(R.dimen.appwidget_textsize_extra_tiny) / mDensity * mWidgetProperties.getFontSizeDay() / 100);

		mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());
		mViews.setInt(R.id.appwidget_layout_month_month, "setTextColor", mWidgetProperties.getColorTextDate());
		mViews.setInt(R.id.appwidget_layout_month_year, "setTextColor", mWidgetProperties.getColorTextDate());

		boolean showHeader = true;
		// Because && binds tighter than ||, the header is hidden when every header element is
		// switched off, or when a mini widget shows a single row.
		if (!mWidgetProperties.isDateShow()
				&& !mWidgetProperties.isShowEventTaskButton()
				&& !mWidgetProperties.isShowTaskButton()
				&& !mWidgetProperties.isShowConfigurationButton()
				&& !mWidgetProperties.isShowReloadButton() || (mNumWeeks == 1 && mMini)) {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
			showHeader = false;
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.VISIBLE);
		}

		Bitmap iconNavPrev = null;
		Bitmap iconNavNext = null;
		if (!garbageCollectorActivated) {
			Drawable drawPrev = ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_left_24dp);
			if (drawPrev != null) {
				// Both chevrons are made square at 80% of the left icon's intrinsic width and
				// tinted with the dimmed day color; without a left drawable neither icon is made.
				int intrinsicWith = (int) (((float) drawPrev.getIntrinsicWidth()) * 0.8f);
				iconNavPrev = Util.colorizeDrawable(drawPrev, mTextColorDayPrevNext, intrinsicWith, intrinsicWith, mRightToLeftLayout);
				iconNavNext = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_right_24dp), mTextColorDayPrevNext, intrinsicWith, intrinsicWith, mRightToLeftLayout);
			}
		}

		mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
		mShowDayNumbersOnBottom = Settings.Month.getMonthViewShowDayNumbers(mContext) == 1;
		mAdjustColorBoxTextColor = Settings.Ui.getTextColor(mContext) == 1;
		mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
		mCalendar = Calendar.getInstance();
		// Today is taken before mCalendar is moved to the requested time, so mJulianToday always
		// refers to the real current day.
		mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendar);
		mCalendarWeek = DateTimeUtil.getWeekNumberCalendar(mContext);
		mCalendar.setFirstDayOfWeek(mWeekStartDay);

		if (mCalendarTime != NO_CALENDAR_TIME) {
			mCalendar.setTimeInMillis(mCalendarTime);
		}
		// Noon keeps the day-by-day arithmetic clear of midnight. Adding DAY_IN_MILLIS to noon
		// still lands on the next calendar day across a one-hour daylight-saving shift.
		mCalendar.set(Calendar.HOUR_OF_DAY, 12);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		// Month and year of the target day, captured before the calendar is moved back to the grid
		// start. They drive the header, the dimming of other months and the new-event start time.
		mCurrentMonth = mCalendar.get(Calendar.MONTH);
		mCurrentYear = mCalendar.get(Calendar.YEAR);

		int startDaysBackInWeeks = 0;
		// Timestamp carried by the previous/next navigation intents; for one to four weeks it is
		// replaced below by the grid start.
		long mLastSetCalendarTimestamp = mCalendar.getTimeInMillis();

		boolean shortenDate = shortDateText || showShortenedDateTextInHeader();
		if (shortenDate) {
			// Month View header
			mViews.setTextViewText(R.id.appwidget_layout_month_month, DateFormat.format("MMM ", mCalendar));
		} else {
			mViews.setTextViewText(R.id.appwidget_layout_month_month, DateTimeUtil.formatMonth(mContext, mCalendar) + " ");
		}
		mViews.setTextViewText(R.id.appwidget_layout_month_year, DateFormat.format(shortenDate ? "yy" : "yyyy", mCalendar));

		// Both containers are emptied so the rows and weekday labels added below are the only
		// children.
		mViews.removeAllViews(R.id.appwidget_layout_month_calendar);
		mViews.removeAllViews(R.id.appwidget_layout_month_row_header_container);
		// Small grids start at the week of the current day; when a timestamp was passed, the grid
		// starts at that day itself.
		if (mMini || mNumWeeks <= 4) {
			if (mCalendarTime == NO_CALENDAR_TIME) {
				setCalendarToFirstDayOfWeek();
			}
		} else {
			// Setting 0 starts at the week holding the first of the month. Setting 1 or 2 does the
			// same only for an explicit timestamp; otherwise it starts at the current week, and
			// setting 2 starts one week earlier.
			if (mWidgetProperties.getMonthViewStarts() == 0) {
				startDaysBackInWeeks = setCalendarToFirstDayOfMonth();
			} else if (mWidgetProperties.getMonthViewStarts() >= 1) {
				if (mCalendarTime != NO_CALENDAR_TIME) {
					startDaysBackInWeeks = setCalendarToFirstDayOfMonth();
				} else {
					setCalendarToFirstDayOfWeek();
					if (mWidgetProperties.getMonthViewStarts() == 2) {
						mCalendar.add(Calendar.DAY_OF_MONTH, -7);
					}
				}
			}
		}

		// The scroll amount sent with navigation is 0.15 per shown week for one to four weeks (for
		// example 0.45 for three) and 1 for larger grids.
		float scrollAmount = 1f;
		if (mNumWeeks == 1) {
			mLastSetCalendarTimestamp = mCalendar.getTimeInMillis();
			scrollAmount = 0.15f;
		} else if (mNumWeeks == 2) {
			mLastSetCalendarTimestamp = mCalendar.getTimeInMillis();
			scrollAmount = 0.3f;
		} else if (mNumWeeks == 3) {
			mLastSetCalendarTimestamp = mCalendar.getTimeInMillis();
			scrollAmount = 0.45f;
		} else if (mNumWeeks == 4) {
			mLastSetCalendarTimestamp = mCalendar.getTimeInMillis();
			scrollAmount = 0.6f;
		}
		addButtonsMonthPrevNext(0, mLastSetCalendarTimestamp, scrollAmount);

		mJulianFirstDay = SharedDateTimeUtil.getJulianDay(mCalendar);
		mViews.setInt(R.id.appwidget_layout_month_row_header_container, "setBackgroundColor", mWidgetProperties.getColorBackground());
		// Hidden Saturday and Sunday reduce the visible columns to 6 or 5.
		mDaysToShowPerWeek = 7;
		if (!mWidgetProperties.isShowSaturday()) {
			mDaysToShowPerWeek--;
		}
		if (!mWidgetProperties.isShowSunday()) {
			mDaysToShowPerWeek--;
		}

		// For example, 6 weeks with both weekend days hidden show 30 cells but load 42 days.
		mNumberOfDaysToShow = mDaysToShowPerWeek * mNumWeeks;
		mNumberOfDaysToLoad = 7 * mNumWeeks;

		// While loading, a grid starting too far after today is pushed forward by one loaded span;
		// calendar and Julian start move together so they stay in step.
		if (showLoadingIndicator && mJulianFirstDay - mJulianToday > startDaysBackInWeeks + mNumberOfDaysToLoad) {
			mCalendar.add(Calendar.DAY_OF_MONTH, mNumberOfDaysToLoad);
			mJulianFirstDay += mNumberOfDaysToLoad;
		}

		addButtonNewEventTask(0, getStartTimeForAddNewEvent(), false);
		addButtonConfiguration(0);
		addButtonReload(0);

		if (mWidgetProperties.isDateShow()) {
			initDateIntent(mWidgetProperties.getDateStarts(), getStartTimeForAddNewEvent(), null);
			mViews.setViewVisibility(R.id.appwidget_layout_date, View.VISIBLE);
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_date, View.INVISIBLE);
		}

		// Range end handed to the loader: the first day plus the loaded day count, e.g. 42 days
		// past the start for six weeks.
		int mJulianLastDay = mJulianFirstDay + mNumberOfDaysToLoad;
		Bitmap bitmap = null;

		if (mWidgetProperties.isShowWeekdayBar()) {
			String[] mDaysOfWeek = DateFormatSymbols.getInstance().getShortWeekdays();
			for (int i = 0; i < 7; i++) {
				// Maps column i to Calendar's 1 to 7 weekday constants, turning 0 into 7. With a
				// Monday start (2), i = 5 gives 7 (Saturday) and i = 6 gives 8 % 7 = 1 (Sunday).
				int j = (mWeekStartDay + i) % 7;
				if (j == 0) {
					j = 7;
				}
				if ((j == Calendar.SATURDAY) && !mWidgetProperties.isShowSaturday()) {
					continue;
				}
				if ((j == Calendar.SUNDAY) && !mWidgetProperties.isShowSunday()) {
					continue;
				}

				RemoteViews rowItem = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_month_cell_header);
				rowItem.setInt(R.id.appwidget_layout_month_cell_header_txt, "setBackgroundColor", Color.TRANSPARENT);
				// The short weekday names are indexed by Calendar's weekday constants, so j can be
				// used directly.
				rowItem.setTextViewText(R.id.appwidget_layout_month_cell_header_txt, mDaysOfWeek[j]);
				rowItem.setInt(R.id.appwidget_layout_month_cell_header_txt, "setTextColor", mWidgetProperties.getColorTextWeekdays());
				mViews.addView(R.id.appwidget_layout_month_row_header_container, rowItem);
			}
			mViews.setViewVisibility(R.id.appwidget_layout_month_row_header_container, View.VISIBLE);
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_month_row_header_container, View.GONE);
		}

		//-----------------------------------------------------

		if (!garbageCollectorActivated) {
			// query items
			mItems = new ArrayList<>();
			// Per-widget calendar and task-list selections are passed only when the matching
			// setting is 1; otherwise null is passed. The remaining flags are derived from the
			// same settings.
			ArrayList<BaseItem>[] arrayLists = ItemLoaderHelper.load(mContext, mJulianFirstDay, mJulianLastDay, null,
					mWidgetProperties.isHideCompletedTasks(),
					mWidgetProperties.getCalendarsUseApp() == 1 ? mWidgetProperties.getCalendarsIndividual() : null,
					mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null,
					mWidgetProperties.getBirthdaysUseApp() != 1, mWidgetProperties.getBirthdaysUseApp() == 2,
					mWidgetProperties.getCalendarsUseApp() == 2, mWidgetProperties.getTaskListsUseApp() == 2,
					mWidgetProperties.isHideCancelledEvents());

			// Only the second list of the loader result is used, and only when it exists and is
			// not null.
			if (arrayLists.length > 1) {
				ArrayList<BaseItem> loadedItems = arrayLists[1];
				if (loadedItems != null) {
					mItems.addAll(loadedItems);
					if (Settings.Ui.getFilterOutDuplicates(mContext)) {
						mItems = EventLoader2.filterOutDuplicates(mItems);
					}
				}
			}

			// Without a given size, the widget dimensions are used, minus the header and weekday
			// bar heights when those are visible, so the bitmap covers only the grid.
			if (width <= 0 || height <= 0) {
				Point size = getWidgetDimensions(mResources, mDensity, showLoadingIndicator);
				width = size.x;
				height = size.y;
				if (showHeader) {
					height -= mResources.getDimension(R.dimen.appwidget_layout_header_height);
				}
				if (mWidgetProperties.isShowWeekdayBar()) {
					height -= mResources.getDimension(R.dimen.appwidget_layout_header_second_height);
				}
			}
		}

		// The garbage-collector pass enters here too, but only to reach the progress-bar branch
		// below.
		if (width > 0 && height > 0 || garbageCollectorActivated) {
			if (!garbageCollectorActivated) {
				// get view size and allocate bitmap at the same size
				try {
					// On OutOfMemoryError the bitmap and canvas stay null; drawing is skipped and
					// the views fall back to the progress-bar state.
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						mCanvasBar = new Canvas(bitmap);
					}
				} catch (OutOfMemoryError exception) {
					LogUtil.logOutOfMemory(exception);
				}

				mCellPadding = getCellPadding(mResources);
				float paddingEventsLeftRight = 3 * mDp;
				mPaddingDayNumberVerticalOutside = mResources.getDimension(R.dimen.appwidget_month_padding_bottom);
				float paddingEventsTopBottom = mPaddingDayNumberVerticalOutside - 2 * mDp;

				// compute width and height of cell
				int h = (height - (mNumWeeks - 1) * mCellPadding);
				mCellWidthWhole = (width - (mDaysToShowPerWeek - 1) * mCellPadding) / mDaysToShowPerWeek;
				int cellHeight = h / mNumWeeks;
				float[][][] gridCellDimensions = getGridCellDimensions(mCellPadding, width, height, mNumWeeks, mDaysToShowPerWeek);
				mCellsTopBottoms = gridCellDimensions[0];
				mCellsLeftRights = gridCellDimensions[1];
				// The first row's top is pushed down by one padding, which moves the top edge of
				// the first week's cells.
				mCellsTopBottoms[0][0] = mCellsTopBottoms[0][0] + mCellPadding;

				initPaints();

				mBounds = new Rect();

				mTextFontSpacing = mPaintItemTitle.getFontSpacing() + mDp;
				// Height left for item lines after the day-number text, its outer padding and the
				// event padding. For example, a 98 px cell, a 24 px font, 8 and 4 px paddings and
				// 20 px line spacing give 62 px and 3 items per cell.
				float h2 = (float) cellHeight - mFontSizeDay * mDensity - mPaddingDayNumberVerticalOutside - paddingEventsTopBottom;
				mItemsPerCell = (int) Math.floor(h2 / mTextFontSpacing);
				if (mItemsPerCell < 0) {
					mItemsPerCell = 0;
				}

				// With day numbers at the top, items begin exactly where the reserved day-number
				// area ends.
				mTextModeOffsetTop = mShowDayNumbersOnBottom ? 0 : ((float) cellHeight - h2);
				mWidthForEvents = mCellWidthWhole - paddingEventsLeftRight * 2;

				mPaintItemTitle.getTextBounds("A", 0, 1, mBounds);
				// Half the leftover line height above a capital letter; subtracting it from a line
				// bottom centers titles vertically.
				mTextSpacingTopBottom = (mTextFontSpacing - mBounds.height()) / 2;

				// Two wide digits give a day-number height that fits every date.
				mPaintDayNumber.getTextBounds("88", 0, 2, mBounds);
				mDayNumberHeight = mBounds.height();

				String test88String = "88";
				mPaintWeekNumber.getTextBounds(test88String, 0, test88String.length(), mBounds);
				mWeekNumberWidth = mBounds.width();
				mWeekNumberHeight = mBounds.height();

				int count = 0;
				if (mItems != null) {
					count = mItems.size();
				}
				mPaddingDayNumberLeft = mResources.getDimension(R.dimen.appwidget_month_padding_left);

				int daysOfEventsToShow = Settings.Month.getMonthViewAllDayLines(mContext);
				float barHeight = mResources.getDimension(R.dimen.appwidget_month_height_allday_bar) + mDp;
				// Top area reserved for the configured number of all-day lines; day numbers drawn
				// at the top are placed below it.
				mBarsStartY = daysOfEventsToShow * barHeight + mDp * 2;

				mPathTriangle.setFillType(Path.FillType.EVEN_ODD);

				//-----------------------------------------------------
				// iterate rows and columns
				long startTime = mCalendar.getTimeInMillis();
				int julianDay = mJulianFirstDay;
				int yearTemp = mCalendar.get(Calendar.YEAR);
				int daysOfMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				int monthTemp = mCalendar.get(Calendar.MONTH);
				int weekday = mWeekStartDay;
				int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

				if (mCanvasBar != null) {
					drawGrid();
				}

				//-----------------------------------------------------
				// Add the remote Views to the layout

				if (updateEvents) {
					int cellsDone = 0;
					int indexDone = 0;
					// Slot occupancy for one week, 7 days by items-per-cell. It is recreated at
					// the first visible column of each week, so multi-day bars reserve slots only
					// inside that week.
					String[][] hasChanged = null;
					for (int week = 0; week < mNumWeeks; week++) {
						RemoteViews rowItem = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_month_row_week);
						int col = 0;

						for (int c = 1; c <= 7; c++) {
							// Navigation applies when prev/next mode 2 is set, with more than one
							// week, not mini, and only to the first or last visible cell.
							// cellsDone is read before it is incremented, so 0 means the first
							// cell and mNumberOfDaysToShow - 1 the last.
							boolean showShift = mWidgetProperties.getShowPrevNextList() == 2 && mNumWeeks > 1
									&& (cellsDone == 0 || cellsDone == mNumberOfDaysToShow - 1) && !mMini;

							if (isDayOfWeekToShow(weekday)) {
								cellsDone++;
								RemoteViews rowView = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_month_cell_day);

								if (count > 0) {
									if (col == 0) {
										hasChanged = new String[7][mItemsPerCell];
									}
									int daysOfItemsStart = indexDone;
									// Skips items that start before this day, then collects the
									// run that starts on it. indexDone is kept, so the next day
									// continues from there instead of rescanning.
									while (daysOfItemsStart < count && mItems.get(daysOfItemsStart).getStartDay() < julianDay) {
										daysOfItemsStart++;
									}

									if (daysOfItemsStart < count) {
										indexDone = daysOfItemsStart;
										while (indexDone < count && mItems.get(indexDone).getStartDay() == julianDay) {
											indexDone++;
										}
										int daysOfItemsEnd = indexDone - 1;

										// draw item text
										if (daysOfItemsStart <= daysOfItemsEnd && !showShift && mCanvasBar != null) {
											// The column is mirrored for RTL, while c - 1 is the
											// weekday position including hidden days, which is the
											// row used in the slot grid.
											drawItemsForDayAsText(daysOfItemsStart, daysOfItemsEnd, hasChanged,
													mRightToLeftLayout ? mDaysToShowPerWeek - 1 - col : col,
													week, c - 1);
										}
									} else {
										indexDone = daysOfItemsStart;
									}
								}

								if (showShift) {
									// First and last cell navigate to the previous and next weeks
									if (cellsDone == 1) {
										if (iconNavPrev != null) {
											rowView.setImageViewBitmap(R.id.appwidget_layout_month_cell_day_txt, iconNavPrev);
										}
									} else if (cellsDone == mNumberOfDaysToShow && iconNavNext != null) {
										rowView.setImageViewBitmap(R.id.appwidget_layout_month_cell_day_txt, iconNavNext);
									}
									if (!mShowPreviewVersion) {
										Intent intent = new Intent(mContext, WidgetProvider.class);
										if (cellsDone == 1) {
											intent.setAction("appwidget.factory.intent.action.month.show.previous");
										} else if (cellsDone == mNumberOfDaysToShow) {
											intent.setAction("appwidget.factory.intent.action.month.show.next");
										}
										intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
										intent.putExtra("appwidget.factory.intent.extra.timestamp", mLastSetCalendarTimestamp);
										intent.putExtra("appwidget.factory.intent.extra.scroll.amount", scrollAmount);
										// Each PendingIntent gets a new request code.
										// FLAG_UPDATE_CURRENT would otherwise merge intents that
										// differ only in extras, so every cell would share one set
										// of extras.
										rowView.setOnClickPendingIntent(R.id.appwidget_layout_month_cell_day_txt,
												PendingIntent.getBroadcast(mContext, ++mRequestCode, intent,
														PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
									}
								} else if (!mShowPreviewVersion) {
									// Other cells open the list view at position 3, passing the
									// noon timestamp of that day as the begin time.
									Intent intent = new Intent(mContext, WidgetProvider.class);
									intent.setAction("appwidget.factory.intent.action.list.item");
									Bundle bundle = new Bundle();
									bundle.putInt("appwidget.factory.intent.extra.viewpager.position", 3);
									bundle.putLong("appwidget.factory.intent.extra.item.begin.time", startTime);
									intent.putExtras(bundle);
									rowView.setOnClickPendingIntent(R.id.appwidget_layout_month_cell_day_txt,
											PendingIntent.getBroadcast(mContext, ++mRequestCode, intent,
													PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
								}

								rowItem.addView(R.id.appwidget_layout_month_row_container, rowView);
								col++;
							}

							// Go to next day
							startTime += DateUtils.DAY_IN_MILLIS;
							julianDay++;
							weekday++;
							dayOfMonth++;
							if (weekday > 7) {
								weekday -= 7;
							}
							if (dayOfMonth > daysOfMonth) {
								// go to next month
								monthTemp++;
								if (monthTemp == 12) {
									yearTemp++;
									monthTemp = 0;
								}
								// monthTemp is 0-based like Calendar.MONTH, while this helper
								// takes a 1-based month, hence the + 1.
								daysOfMonth = DateTimeUtil.getNumberOfDaysInMonth(monthTemp + 1, yearTemp);
								dayOfMonth = 1;
							}
						}
						mViews.addView(R.id.appwidget_layout_month_calendar, rowItem);
					}
				}
			}

			// Both progress bars are hidden first; the branch below switches one back on only when
			// no bitmap is shown.
			mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_dark, View.GONE);
			mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_light, View.GONE);

			if (mShowPreviewVersion) {
				if (bitmap != null) {
					mViews.setImageViewBitmap(R.id.appwidget_layout_month_canvas, bitmap);
				}
			} else {
				if (!garbageCollectorActivated && bitmap != null) {
					mViews.setInt(R.id.appwidget_layout_month_calendar, "setBackgroundColor", Color.TRANSPARENT);
					mViews.setViewVisibility(R.id.appwidget_layout_month_canvas, View.VISIBLE);
					// Either load image
					Uri widgetImageUri = FileProvider.saveWidgetImage(mContext, bitmap, WidgetType.MONTH, mAppWidgetId);
					if (widgetImageUri != null) {
						mViews.setImageViewUri(R.id.appwidget_layout_month_canvas, widgetImageUri);
					} else {
						// or set bitmap directly.
						mViews.setImageViewBitmap(R.id.appwidget_layout_month_canvas, bitmap);
					}
				} else {
					// Dark day-number text gets the dark progress bar and light text the light
					// one, so the spinner matches the configured text.
					if (SharedColorUtil.isColorDark(mWidgetProperties.getColorTextDaynumbers())) {
						mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_dark, View.VISIBLE);
						mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_light, View.GONE);
					} else {
						mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_dark, View.GONE);
						mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_light, View.VISIBLE);
					}

					// Use the weekday color in case individual weekday colors are defined
					int backgroundColor = mWidgetProperties.getColorBackground();
					if (mWidgetProperties.getUseIndividualWeekdaysBackground()) {
						// With individual weekday colors, Wednesday's color serves as the single
						// background while the grid is not drawn.
						backgroundColor = mWidgetProperties.getColorWednesday();
					}
					mViews.setInt(R.id.appwidget_layout_month_calendar, "setBackgroundColor", backgroundColor);
					mViews.setViewVisibility(R.id.appwidget_layout_month_canvas, View.GONE);
				}
			}
		}

		if (!mShowPreviewVersion) {
			AppWidgetManager awm = appWidgetManager;
			if (awm == null) {
				awm = AppWidgetManager.getInstance(mContext);
			}
			awm.updateAppWidget(mAppWidgetId, mViews);
		}

		return mViews;
	}

	/**
	 * Paints one background rectangle per visible cell, the day numbers, the week numbers in the
	 * first visible column, and the divider strips. It walks the days from mCalendar the same way
	 * as the cell loop. It needs mCanvasBar, the cell geometry and the paints from initPaints.
	 */
	private void drawGrid() {
		int julianDay = mJulianFirstDay;
		int yearTemp = mCalendar.get(Calendar.YEAR);
		int daysOfMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int monthTemp = mCalendar.get(Calendar.MONTH);

		int weekNumber = 0;
		int maxWeekNumber = 52;
		if (mWidgetProperties.isShowWeekNumbers()) {
			// mCalendarWeek holds the week-numbering rules; it is set to the grid start to read
			// the first row's week number and that year's week count.
			mCalendarWeek.setTimeInMillis(mCalendar.getTimeInMillis());
			weekNumber = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);
			maxWeekNumber = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);
		}
		int weekday = mWeekStartDay;
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

		//-----------------------------------------------------
		// Define divider color and check theme
		int dividerColor = mWidgetProperties.getColorDivider();
		int theme = mWidgetProperties.getTheme();
		boolean darkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));
		int cellDone = 0;

		//-----------------------------------------------------
		// colors the cells
		for (int week = 0; week < mNumWeeks; week++) {
			int column;
			if (mRightToLeftLayout) {
				// In RTL the first visible day goes into the rightmost column and the columns
				// count down.
				column = mDaysToShowPerWeek - 1;
			} else {
				column = 0;
			}
			float topDone = mCellsTopBottoms[week][0];
			float bottomDone = mCellsTopBottoms[week][1];

			for (int c = 1; c <= 7; c++) {
				boolean showShift = mWidgetProperties.getShowPrevNextList() == 2 && mNumWeeks > 1
						&& (cellDone == 0 || cellDone == mNumberOfDaysToShow - 1) && !mMini;

				if (isDayOfWeekToShow(weekday)) {
					cellDone++;
					float leftDone = mCellsLeftRights[column][0];
					float rightDone = mCellsLeftRights[column][1];

					// Change background color if this day is out of the actual month
					boolean isPreviousNextMonth = monthTemp != mCurrentMonth && mWidgetProperties.getDimBackground();

					mPaintItem.setColor(getBackgroundColor(weekday, isPreviousNextMonth, mBgColorWeekdaysPrevNext,
							mJulianToday, julianDay, true, null, theme, darkTheme));
					mCanvasBar.drawRect(leftDone, topDone, rightDone, bottomDone, mPaintItem);

					//-----------------------------------------------------
					// Draw the day numbers
					boolean isToday = julianDay == mJulianToday;
					if (isPreviousNextMonth) {
						mPaintDayNumber.setColor(mTextColorDayPrevNext);
						mPaintWeekNumber.setColor(mTextColorDayPrevNext);
					} else {
						// Today's number uses the full-alpha color of the today paint; week
						// numbers in today's cell take the same color.
						int dayNumberColor = isToday ? mPaintTodayNumber.getColor() : mTextColorDay;
						mPaintDayNumber.setColor(dayNumberColor);
						mPaintWeekNumber.setColor(dayNumberColor);
					}

					// Navigation cells carry a chevron instead of a day number, so no number is
					// drawn there.
					if (!showShift) {
						if (mShowDayNumbersOnBottom) {
							// The x position is the leading edge plus padding. In RTL the paint is
							// right-aligned, so it is the right edge minus padding, and
							// language-specific digits are used.
							mCanvasBar.drawText(mRightToLeftLayout ? Util.getLanguageSpecificDigit(dayOfMonth) : Integer.toString(dayOfMonth),
									mRightToLeftLayout ? leftDone + mCellWidthWhole - mPaddingDayNumberLeft : leftDone + mPaddingDayNumberLeft,
									bottomDone - mPaddingDayNumberVerticalOutside,
									isToday ? mPaintTodayNumber : mPaintDayNumber);
						} else {
							// By default the number sits below the reserved all-day lines; grid
							// layout 1 places it just below the top padding.
							float dayNumberY = topDone + mDayNumberHeight + mBarsStartY;
							if (mWidgetProperties.getMonthGridLayout() == 1) {
								dayNumberY = topDone + mDayNumberHeight + mPaddingDayNumberVerticalOutside;
							}

							mCanvasBar.drawText(mRightToLeftLayout ? Util.getLanguageSpecificDigit(dayOfMonth) : Integer.toString(dayOfMonth),
									mRightToLeftLayout ? leftDone + mCellWidthWhole - mPaddingDayNumberLeft : leftDone + mPaddingDayNumberLeft,
									dayNumberY,
									isToday ? mPaintTodayNumber : mPaintDayNumber);
						}

						if (mWidgetProperties.isShowWeekNumbers() && column == (mRightToLeftLayout ? mDaysToShowPerWeek - 1 : 0)) {
							float textHeight = mShowDayNumbersOnBottom ? bottomDone - mPaddingDayNumberVerticalOutside
									: topDone + mWeekNumberHeight + mPaddingDayNumberVerticalOutside;
							float textWidth = leftDone + mCellWidthWhole / 2f;
							// The week number is drawn from the cell center; two-digit numbers
							// shift by half the measured "88" width to stay centered, for example
							// week 12.
							if (weekNumber > 9) {
								if (mRightToLeftLayout) {
									textWidth += mWeekNumberWidth / 2f;
								} else {
									textWidth -= mWeekNumberWidth / 2f;
								}
							}
							mCanvasBar.drawText(mRightToLeftLayout ? Util.getLanguageSpecificDigit(weekNumber) : Integer.toString(weekNumber),
									textWidth,
									textHeight,
									mPaintWeekNumber);
						}
					}

					// Divider between the columns
					if (dividerColor != 0 && column > 0) {
						mCanvasBar.drawRect(mCellsLeftRights[column - 1][1], topDone, leftDone, bottomDone, mPaintDivider);
					}

					if (mRightToLeftLayout) {
						column--;
					} else {
						column++;
					}
				}

				// Go to next day
				julianDay++;
				weekday++;
				dayOfMonth++;
				if (weekday > 7) {
					weekday -= 7;
				}
				if (dayOfMonth > daysOfMonth) {
					// go to next month
					monthTemp++;
					if (monthTemp == 12) {
						yearTemp++;
						monthTemp = 0;
					}
					daysOfMonth = DateTimeUtil.getNumberOfDaysInMonth(monthTemp + 1, yearTemp);
					dayOfMonth = 1;
				}
			}

			// Horizontal divider in the gap above each row, spanning all visible columns.
			if (dividerColor != 0) {
				mCanvasBar.drawRect(mCellsLeftRights[0][0],
						topDone - mCellPadding,
						mCellsLeftRights[mDaysToShowPerWeek - 1][1],
						topDone, mPaintDivider);
			}

			weekNumber++;
			// Past the year's last week the count restarts at 1. Both calendars take the new year
			// to read its week count; the cell loop already took its start values from mCalendar
			// before this call.
			if (weekNumber > maxWeekNumber) {
				mCalendar.set(Calendar.YEAR, yearTemp);
				mCalendarWeek.set(Calendar.YEAR, yearTemp);
				maxWeekNumber = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);
				weekNumber = 1;
			}
		}
	}

	/**
	 * Moves to the first of the month, then back to the week start, always by 1 to 7 days, and
	 * returns that negative shift. With a Monday start and the first on a Monday, diff 0 becomes
	 * -7, so the first row shows the week before; on a Wednesday it is -2.
	 */
	private int setCalendarToFirstDayOfMonth() {
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
		int diff = mWeekStartDay - dayOfWeek;
		if (diff >= 0) {
			diff -= 7;
		}
		mCalendar.add(Calendar.DAY_OF_MONTH, diff);
		return diff;
	}

	/**
	 * Moves back to the week start, staying put when already there. With a Monday start: a Sunday
	 * gives diff 1, which becomes -6; a Wednesday gives -2.
	 */
	private void setCalendarToFirstDayOfWeek() {
		int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
		int diff = mWeekStartDay - dayOfWeek;

		if (diff > 0) {
			diff -= 7;
		}
		mCalendar.add(Calendar.DAY_OF_MONTH, diff);
	}

	/**
	 * Returns 0 when today is inside the loaded range, otherwise noon on the first day of the
	 * target month.
	 */
	private long getStartTimeForAddNewEvent() {
		if (mJulianFirstDay <= mJulianToday && mJulianFirstDay + mNumberOfDaysToLoad > mJulianToday) {
			// Today is visible
			return 0L;
		}
		// Otherwise the first day of the shown month at noon
		int year = mCurrentYear;
		int month = mCurrentMonth;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private void setTextPaintTextColor(BaseItem baseItem, Paint paint) {
		// The always-black setting wins; otherwise the item's flag for text on colored backgrounds
		// picks white or black.
		if (mEventTextColorAlwaysBlack || !baseItem.getTextColorOnColoredBgIsWhite()) {
			paint.setColor(Color.BLACK);
		} else {
			paint.setColor(Color.WHITE);
		}
	}

	/**
	 * Draws the items from firstIndex to lastIndex into one cell, one text line per slot. A
	 * non-null entry in slots[dayIndex] means a multi-day bar from an earlier day already owns
	 * that slot, so the slot is skipped without using up an item. Drawing stops when numToDraw
	 * slots are passed or the items run out; a "+X" counter covers the rest.
	 */
	private void drawItemsForDayAsText(int firstIndex, int lastIndex, String[][] slots, int column, int week, int dayIndex) {
		boolean monthEventsOverMidnight = Settings.Month.getMonthEventsOverMidnight(mContext);

		int numItems = lastIndex - firstIndex + 1;
		int numToDraw = Math.min(numItems, mItemsPerCell);
		// Horizontal text padding scales with the item font size, e.g. mDp 3 at 100% gives 6 px.
		float padding = mDp * 2 * mWidgetProperties.getFontSizeEventTask() / 100;

		float cellStart;
		// cellStart is the leading edge (left in LTR, right in RTL) and cellEnd the trailing edge.
		if (mRightToLeftLayout) {
			cellStart = mCellsLeftRights[column][1];
		} else {
			cellStart = mCellsLeftRights[column][0];
		}

		float cellEnd;
		if (mRightToLeftLayout) {
			cellEnd = mCellsLeftRights[column][0];
		} else {
			cellEnd = mCellsLeftRights[column][1];
		}

		float topDone = mCellsTopBottoms[week][0];
		float bottomDone = mCellsTopBottoms[week][1];

		int theme = mWidgetProperties.getTheme();
		boolean darkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));

		// draw items
		int slot = 0;
		int itemOffset = 0;
		while (slot < numToDraw) {
			int itemIndex = firstIndex + itemOffset;
			if (itemIndex > lastIndex) {
				break;
			}

			// The item index advances only when a slot is actually free.
			if (slots[dayIndex][slot] == null) {
				BaseItem item = mItems.get(itemIndex);
				String eventTitle = item.getEventTitleOrNoTitle(mContext);
				boolean isCancelled = item instanceof Event && ((Event) item).getEventCancelled();

				if (item.drawAsAllDay()) {
					// Multi-day bars are drawn on their first visible day in the week only
					if (!mRightToLeftLayout && column == 0 || mRightToLeftLayout && column == mDaysToShowPerWeek - 1
							|| !item.isMultiDayDuplicate()
							|| !item.isAllDay() && item.getMultiDayOriginalStartDay() == item.getStartDay() - 1
							|| !MonthView.eventAlreadyDrawn(dayIndex, item.getId(), mItemsPerCell, slots)) {
						// Reserves the same slot on the following days so their own drawing skips
						// it.
						int bars = MonthView.getDaysForEvent(item);
						if (bars > 1) {
							// Mark the following days' slots as taken
							MonthView.fillAllDaySlots(slots, dayIndex, bars, slot, item);
						}

						if (!mWidgetProperties.isShowSaturday() || !mWidgetProperties.isShowSunday()) {
							// Hidden weekend days inside the span take up no columns, so they are
							// taken off the bar length.
							bars -= MonthView.getNumberOfHiddenDaysBetween(dayIndex, bars, mWeekStartDay, mWidgetProperties.isShowSaturday(), mWidgetProperties.isShowSunday());
						}

						// Stop bar at the end of the week
						if (mRightToLeftLayout) {
							// The bar is clipped at the week's end. For example, in LTR at column
							// 4 of 7, a 5-day bar becomes 3 columns.
							if (bars > column + 1) {
								bars = column + 1;
							}
						} else {
							if (bars > mDaysToShowPerWeek - column) {
								bars = mDaysToShowPerWeek - column;
							}
						}

						// Keep the navigation cell free
						if (mWidgetProperties.getShowPrevNextList() == 2 && mNumWeeks > 1 && !mMini && week == mNumWeeks - 1
								&& bars == mDaysToShowPerWeek - column && !mRightToLeftLayout) {
							bars--;
						}

						// Add small margin on top for every line except for the first one
						float topMargin = 0f;
						if (slot > 0) {
							topMargin = mDp;
						}
						// setColor resets the alpha, so the alpha must be applied after it;
						// cancelled events drop to 135.
						mPaintBars.setColor(item.getColor());
						if (isCancelled) {
							// Make the bars for cancelled events slightly transparent
							mPaintBars.setAlpha(135);
						} else {
							mPaintBars.setAlpha(255);
						}

						float endPoint;
						if (mRightToLeftLayout) {
							endPoint = mCellsLeftRights[column - bars + 1][0] + 1;
						} else {
							endPoint = mCellsLeftRights[column + bars - 1][1] - 1;
						}
						// The bar covers exactly one text line: from slot × spacing (plus a 1 dp
						// gap after the first line) to the next line's top, shifted by the item
						// area offset.
						float barTop = topDone + slot * mTextFontSpacing + topMargin + mTextModeOffsetTop;
						slot++;
						float barBottom = topDone + mTextFontSpacing * slot + mTextModeOffsetTop;
						if (mRightToLeftLayout) {
							mCanvasBar.drawRect(mDp + endPoint, barTop, cellStart, barBottom, mPaintBars);
						} else {
							mCanvasBar.drawRect(cellStart, barTop, endPoint - mDp, barBottom, mPaintBars);
						}

						float textX = mRightToLeftLayout ? cellStart - padding : cellStart + padding;
						float textY = barBottom - mTextSpacingTopBottom + topMargin / 2;
						boolean blackText = mEventTextColorAlwaysBlack
								|| (mAdjustColorBoxTextColor && !item.getTextColorOnColoredBgIsWhite());
						// breakText counts how many characters fit across the bar's columns minus
						// both paddings; the title is cut there, with no ellipsis.
						String text = eventTitle.substring(0, Math.min(eventTitle.length(),
								mPaintItemTitle.breakText(eventTitle, true, mCellWidthWhole * bars - padding * 2, null)));
						if (blackText) {
							mPaintItemTitle.setColor(Color.BLACK);
						} else {
							mPaintItemTitle.setColor(Color.WHITE);
						}
						if (isCancelled) {
							mPaintItemTitle.setFlags(mPaintItemTitle.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							mPaintItemTitle.setAlpha(210);
						} else {
							mPaintItemTitle.setFlags(mPaintItemTitle.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
							mPaintItemTitle.setAlpha(255);
						}
						mCanvasBar.drawText(text, textX, textY, mPaintItemTitle);
					}
				} else {
					// Skip the part of an event over midnight that ends before its original start time
					boolean hiddenOverMidnight = monthEventsOverMidnight && item.isMultiDayDuplicate()
							&& item.getStartDay() - 1 == item.getMultiDayOriginalStartDay()
							&& item.getEndMinute() < item.getMultiDayOriginalStartMinute();
					if (!hiddenOverMidnight) {
						if (Settings.Month.getMonthViewColorizeTitleBackground(mContext) == 1) {
							setTextPaintTextColor(item, mPaintItemTitle);
						} else {
							int titleColor;
							if (mUseDarkerTextColor) {
								titleColor = item.getTextColorOnBlankBg();
							} else {
								titleColor = item.getColor();
							}

							// On today's cell the title color is adjusted for readability against
							// the today background, accounting for a mismatch between the app and
							// widget dark themes.
							if (item.getStartDay() == mJulianToday) {
								titleColor = SharedColorUtil.getReadableColorOnColorizedDay(mWidgetProperties.getColorBackgroundToday(),
										titleColor, 2, darkTheme != getWidgetIsDarkTheme(theme));
							}

							mPaintItemTitle.setColor(titleColor);
						}

						if (isCancelled) {
							mPaintItemTitle.setFlags(mPaintItemTitle.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							mPaintItemTitle.setAlpha(180);
						} else {
							mPaintItemTitle.setFlags(mPaintItemTitle.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
							mPaintItemTitle.setAlpha(255);
						}

						// Show the event start time
						if (mWidgetProperties.isShowStartTime()) {
							// In 12-hour mode full hours use the hours-only format. For example,
							// minute 540 (9:00) is shown without minutes, while 555 includes them.
							String time = SharedDateTimeUtil.getTimeAsText(item.getStartMinute(), mCalendar, !mIs24HourFormat && item.getStartMinute() % 60 == 0 ? mDateFormatOnlyHours : mDateFormatHoursMinutes, !mIs24HourFormat);
							eventTitle = time + " " + eventTitle;
						}

						String text = eventTitle.substring(0, Math.min(eventTitle.length(),
								mPaintItemTitle.breakText(eventTitle, true, mWidthForEvents, null)));
						// Lines after the first sit 2 px lower, matching the 1 dp gap above their
						// background bars.
						int extraOffset = slot > 0 ? 2 : 0;
						float textX = mRightToLeftLayout ? cellStart - padding : cellStart + padding;
						int slotBefore = slot;
						slot = slotBefore + 1;
						float textY = topDone + mTextFontSpacing * slot - mTextSpacingTopBottom + extraOffset + mTextModeOffsetTop;

						if (Settings.Month.getMonthViewColorizeTitleBackground(mContext) == 1) {
							float topMargin = 0f;
							if (slotBefore > 0) {
								topMargin = mDp;
							}
							int roundedTopMargin = Math.round(topMargin);
							mPaintBars.setColor(item.getColor());
							if (isCancelled) {
								mPaintBars.setAlpha(135);
							} else {
								mPaintBars.setAlpha(255);
							}

							float endPoint;
							if (mRightToLeftLayout) {
								endPoint = mCellsLeftRights[column][0] + 1;
							} else {
								endPoint = mCellsLeftRights[column][1] - 1;
							}
							// The background bar is rounded to whole pixels at the top and spans
							// one line from the previous slot to the new one.
							float barTop = topDone + slotBefore * mTextFontSpacing + roundedTopMargin + mTextModeOffsetTop;
							float barBottom = topDone + mTextFontSpacing * slot + mTextModeOffsetTop;
							if (mRightToLeftLayout) {
								mCanvasBar.drawRect(endPoint + mDp, barTop, cellStart, barBottom, mPaintBars);
							} else {
								mCanvasBar.drawRect(cellStart, barTop, endPoint - mDp, barBottom, mPaintBars);
							}
						}

						mCanvasBar.drawText(text, textX, textY, mPaintItemTitle);
					}
				}
				itemOffset++;
			} else {
				slot++;
			}
		}

		// The count is numItems minus numToDraw; for example, 5 items with 3 per cell show "+2".
		if (numToDraw < numItems) {
			// draw the "+X" text
			// check if all remaining items are of the same color
			int todoTextColor;
			// The counter takes the color of the first hidden item, or mTriangleColor as soon as
			// any later hidden item has a different color.
			if (mUseDarkerTextColor) {
				todoTextColor = mItems.get(firstIndex + numToDraw).getTextColorOnBlankBg();
			} else {
				todoTextColor = mItems.get(firstIndex + numToDraw).getColor();
			}

			for (int t = firstIndex + numToDraw + 1; t < firstIndex + numItems; t++) {
				int x = mUseDarkerTextColor ? mItems.get(t).getTextColorOnBlankBg() : mItems.get(t).getColor();
				if (x != todoTextColor) {
					todoTextColor = mTriangleColor;
					break;
				}
			}
			String lines = "+" + (mRightToLeftLayout ? Util.getLanguageSpecificDigit(numItems - numToDraw) : String.valueOf(numItems - numToDraw));

			mPaintAdditionalItemsNumber.setColor(todoTextColor);
			mPaintAdditionalItemsNumber.getTextBounds(lines, 0, lines.length(), mBounds);

			// The counter sits on the bottom baseline when day numbers are at the bottom,
			// otherwise at the top below the padding.
			float rowH = mShowDayNumbersOnBottom ? bottomDone - mPaddingDayNumberVerticalOutside : topDone + mBounds.height() + mPaddingDayNumberVerticalOutside;

			// This paint is never right-aligned, so in LTR its width is subtracted to end at the
			// trailing edge; in RTL it starts just inside the left edge.
			mCanvasBar.drawText(lines, mRightToLeftLayout ? cellEnd + mPaddingDayNumberLeft : cellEnd - mBounds.width() - mPaddingDayNumberLeft,
					rowH,
					mPaintAdditionalItemsNumber);
		}
	}

	/**
	 * Configures every paint from the sizes and colors set earlier in updateMonthWidget. It must
	 * run before the text measuring and before any drawing. Text sizes are the dp values times
	 * density.
	 */
	private void initPaints() {
		mPaintItem.setStyle(Paint.Style.FILL);
		mPaintEventBorder.setStyle(Paint.Style.STROKE);

		Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		mPaintItemTitle.setAntiAlias(true);
		mPaintItemTitle.setTypeface(tf);
		mPaintItemTitle.setTextSize(mFontSizeItem * mDensity);

		mPaintBars.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintBars.setStrokeWidth(1);

		mPaintDayNumber.setAntiAlias(true);
		mPaintDayNumber.setTypeface(tf);
		mPaintDayNumber.setTextSize(mFontSizeDay * mDensity);

		mPaintTodayNumber.setAntiAlias(true);
		mPaintTodayNumber.setTypeface(tf);
		mPaintTodayNumber.setTextSize(mFontSizeDay * mDensity);

		// Today's number replaces the condensed face with bold default, and its color is the day
		// color at full alpha.
		mPaintTodayNumber.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		mPaintTodayNumber.setColor(Util.setAlphaOfColor(mTextColorDay, 255));

		mPaintAdditionalItemsNumber.setAntiAlias(true);
		mPaintAdditionalItemsNumber.setTypeface(tf);
		mPaintAdditionalItemsNumber.setTextSize(mFontSizeWeekDay * mDensity);

		mPaintWeekNumber.setAntiAlias(true);
		mPaintWeekNumber.setTypeface(tf);
		mPaintWeekNumber.setTextSize(mFontSizeWeekDay * mDensity);

		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
		mPaintBorder.setStrokeWidth(0);

		mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintTriangle.setAntiAlias(true);
		mPaintTriangle.setStrokeWidth(1);

		mPaintDivider.setStyle(Paint.Style.FILL);
		mPaintDivider.setColor(mWidgetProperties.getColorDivider());
		// Right alignment makes the x positions passed for RTL text act as right edges; the "+X"
		// paint is left unchanged.
		if (mRightToLeftLayout) {
			mPaintDayNumber.setTextAlign(Paint.Align.RIGHT);
			mPaintTodayNumber.setTextAlign(Paint.Align.RIGHT);
			mPaintWeekNumber.setTextAlign(Paint.Align.RIGHT);
			mPaintItemTitle.setTextAlign(Paint.Align.RIGHT);
		}
	}

	/**
	 * Returns false only for Saturday or Sunday when that day is hidden; every weekday from Monday
	 * to Friday is shown.
	 */
	private boolean isDayOfWeekToShow(int weekday) {
		if ((weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY)
				&& !((weekday == Calendar.SATURDAY && mWidgetProperties.isShowSaturday())
				|| (weekday == Calendar.SUNDAY && mWidgetProperties.isShowSunday()))) {
			return false;
		}
		return true;
	}
}
