/*
 * Renders a calendar app widget that shows one or more days as columns over an hour grid, drawing
 * into bitmaps placed in RemoteViews. updateWeekWidget drives everything: it reads the widget
 * properties, derives the shown hours and days, builds header and footer buttons, then loads
 * items, measures the canvas, creates paints and positions all-day and timed items before
 * painting. A top bitmap holds weekday labels and all-day bars, a content bitmap holds hour cells
 * and timed items, and a third bitmap holds hour labels. Almost all state sits in fields filled by
 * these steps in order, and later steps read what earlier ones set.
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
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one render pass for one widget id. Most fields are reassigned during
 * updateWeekWidget, so the instance keeps state between createWeekWidget's two calls and is not
 * meant to be shared between widgets.
 */
public class WidgetProviderUtilWeek extends WidgetProviderUtil {

	/**
	 * Working calendar. initCalendar leaves it at noon of the first shown day; initHeader moves it
	 * forward and back again, and drawCurrentTimeLine resets it to the current instant, so code
	 * that reads it after timed items are drawn sees the current time.
	 */
	protected Calendar mCalendar;
	private Calendar mCalendarWeekNumber;
	protected long mCalendarTime;
	/**
	 * Instant of the shown start before it is cut to noon; handed out as the start for a new item
	 * when today lies outside the shown days.
	 */
	protected long mShownNowInMillis;
	/**
	 * Julian day numbers let whole days be compared and counted with plain integer arithmetic,
	 * independent of month and year borders.
	 */
	protected int mJulianToday;
	protected int mJulianFirstDay;
	private int mJulianLastDay;
	private int mNumberOfDayToShow;
	protected boolean mIsWeekWidget;
	protected boolean mMini;
	protected boolean mSmall;
	protected boolean mShowSmallVersion;
	protected boolean mShowWeekdayBar;
	private boolean mShowDateHeader;
	private boolean mShowButtonFooter;
	private boolean mShortMonthName;
	private boolean mDrawHourTexts;
	private boolean mShowStartTime;
	private boolean mShowTimeBar;
	private final boolean mShowAllDayExpanded;
	private final boolean mShowTimeLineExpanded;
	private final boolean mIndicateStatus;
	private final boolean mIs24HourFormat;
	private final boolean mOverlappingItemsMode;
	private final boolean mAdjustItemTextColor;
	private final boolean mEventTextColorAlwaysBlack;
	private int mWeekStartDay;
	/**
	 * Cap on full all-day lines while the all-day area is expanded; computeMaxColumnAllDayEvents
	 * allows one more line for the overflow row.
	 */
	private final int mMaxFullAllDayLinesExpanded = 10;
	private final boolean mShowArrowsToOutOfSightEvents;
	protected boolean mIsProFeatureEnabled;
	protected Resources mResources;
	protected float mDensity;
	protected int mDp;
	private final int mFooterHeight;
	private final int mIconSize;
	private final int mCellPadding;
	private final int mStrokeWidth;
	/**
	 * Starts as the whole area below the header and above the footer; updateWeekWidget later
	 * subtracts the top strip, leaving only the hour grid height.
	 */
	protected int mHeightContent;
	protected int mWidthContent;
	private int mWidth;
	private int mWidthLeft;
	protected int mNumHours;
	private int mHeightBarTop;
	private int mHeightWeekdayBar;
	private int mCellWidthWhole;
	private float mHeightAllDayArea;
	private int mAllDayDividerPaddingTop;
	/**
	 * Pixels per minute of the hour grid, the factor that turns minute offsets into y positions
	 * for timed items and the current-time line.
	 */
	protected float mHeightPerMinute;
	/**
	 * First shown hour, inclusive, and end hour, exclusive; mNumHours equals mDayEnds minus
	 * mDayStarts once initTimes finishes.
	 */
	protected int mDayStarts;
	protected int mDayEnds;
	/**
	 * The same bounds in minutes since midnight, compared directly against item start and end
	 * minutes.
	 */
	private int mDayStartMinute;
	private int mDayEndMinute;

	private Paint mPaintBg;
	private Paint mPaintRect;
	private Paint mPaintRectBorder;
	private Paint mPaintOverlappingBorder;
	private TextPaint mPaintItemTitle;
	private TextPaint mPaintItemTitleAllDay;
	private Paint mPaintHoursText;
	private Paint mPaintWeekdaysText;
	private Paint mPaintWeekdaysTextSmall;
	private Paint mPaintWeekdaysTextToday;
	private Paint mPaintWeekdaysTextTodaySmall;
	private Paint mPaintDivider;
	private Paint mPaintCurrentTimeLine;
	/**
	 * Background color per drawn column, indexed after right-to-left mirroring, so outlined items
	 * can pick a readable text color against their own column.
	 */
	private int[] mBackgroundColors;

	/**
	 * Per hour row a pair of top and bottom pixel positions, already shifted down by
	 * mContentDividerPaddingTop.
	 */
	private float[][] mCellsTopBottoms;
	/**
	 * Per day column a pair of left and right pixel positions, already shifted right by
	 * mContentDividerPaddingLeft.
	 */
	private float[][] mCellLeftRights;

	private int mCurrentLinesAllDayEvents;
	/**
	 * Index of the first item whose start day is not before the first shown day; both draw loops
	 * start scanning here.
	 */
	private int mIndexFirstVisibleEvent;
	/**
	 * Count of items taken from the first two loader lists; only these take part in the all-day
	 * computations and drawing.
	 */
	private int mShownItemListSize;
	/**
	 * Count of all items including the third loader list; the timed-item drawing loop scans up to
	 * this bound.
	 */
	private int mItemListSize;
	/**
	 * Number of all-day lines the shown days need, that is the highest used all-day column plus
	 * one.
	 */
	private int mMaxColumnAllDayEvents;
	/**
	 * Configured number of full all-day lines while collapsed, capped at 4 in the small version.
	 */
	private int mMaxFullAllDayLinesNotExpanded;
	private int mAllDayEventHeight;
	private int mPaddingAllDayEvent;
	/**
	 * Noon of the first shown day, sent with every navigation and toggle broadcast so the next
	 * render shows the same days.
	 */
	private long mCurrentDayAt1200InMillis;
	/**
	 * Minimum pixel height of a timed item; computeEventPositions converts it to a duration for
	 * overlap layout.
	 */
	private float mEventMinHeightDefault;
	private float mEventMinVerticalTextAreaBeforeScroll;
	private int mTextMinHeight;

	private int mTextMinWidth;
	private int mNumRows;
	private int mTextHourPaddingTop;
	private int mFontSizeTimeWeekday;
	private int mFontSizeItemTitle;
	private int mContentDividerPaddingLeft;
	private int mContentDividerPaddingTop;
	private int mTextColorWeekdays;
	private int mTextColorToday;
	private int mColorTriangleDefault;
	/**
	 * Arrow colors for items above or below the visible hours of one day; -1 means no such item
	 * was seen yet for that day.
	 */
	private int mColorTriangleTop;
	private int mColorTriangleBottom;
	/**
	 * Inner text padding derived from font metrics; mTextPaddingReduceVertical pulls text up by
	 * the font's reserved space above the glyphs.
	 */
	private float mTextPadding;
	private float mTextPaddingReduceVertical;

	private int mEventMinHeight;
	private float mTimeTextWidth;
	/**
	 * Horizontal step between stacked overlapping items, one quarter of a day column.
	 */
	private float mIndentOverlapping;
	private float mPaddingTriangle;
	private float mTriangleHeight;
	private float mTriangleWidth;
	private Typeface mTypefaceRobotoCondensed;
	private CustomTypefaceSpan mTypefaceSpanTime;
	private CustomTypefaceSpan mTypefaceSpanLocation;
	private CustomTypefaceSpan mTypefaceSpanLocationAllDay;
	private List<BaseItem> mItems;
	protected List<BaseItem> mBirthdays;
	/**
	 * Content and top-strip bitmaps with their canvases; they stay null when a size is zero or
	 * allocation fails, and every draw step checks them first.
	 */
	private Bitmap mBitmapContent;
	private Canvas mCanvasContent;
	private Bitmap mBitmapTop;
	private Canvas mCanvasTop;
	private Rect mRect;
	private int mHeightContentWithoutDividerPadding;
	private float mTextLayoutExtraSpace;
	private float mEventMinHeightTwoLines;
	private final SimpleDateFormat mDateFormatHoursMinutes;
	private SimpleDateFormat mDateFormatOnlyHours;

	/**
	 * Reads the user settings and display metrics that stay fixed for the whole render;
	 * layout-dependent values are filled later by updateWeekWidget.
	 */
	public WidgetProviderUtilWeek(Context context, int widgetId, int layoutId, long calendarTime, boolean smallVersion,
								  boolean showAllDayExpanded, boolean showTimeLineExpanded) {
		super(context, widgetId, layoutId, smallVersion);
		Context c = mContext;
		mIsProFeatureEnabled = ProUtil.isFeatureEnabled(c, 1);
		mCalendarTime = calendarTime;
		mShowAllDayExpanded = showAllDayExpanded;
		mShowTimeLineExpanded = showTimeLineExpanded;
		mIndicateStatus = Settings.Week.getWeekIndicateStatus(mContext);
		boolean is24HourFormat = DateFormat.is24HourFormat(mContext);
		mIs24HourFormat = is24HourFormat;
		// Settings codes: overlapping mode is code 1, text color code 1 adapts text to the item
		// color, code 2 forces black text.
		mOverlappingItemsMode = (Settings.Week.getWeekViewOverlappingEvents(mContext) == 1);
		mAdjustItemTextColor = Settings.Ui.getTextColor(mContext) == 1;
		mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
		mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
		mShowArrowsToOutOfSightEvents = Settings.Week.getWeekOutOfSightEvents(mContext);
		mResources = mContext.getResources();
		mDensity = mResources.getDisplayMetrics().density;
		// Density rounded to whole pixels, used as one device-independent pixel in integer
		// geometry; at density 2.625 it becomes 3.
		mDp = Math.round(mDensity);
		mFooterHeight = mResources.getDimensionPixelSize(R.dimen.appwidget_layout_footer_height);
		// Icons fill 80 percent of the footer height, for example 48 px footer gives 38 px icons.
		mIconSize = (int) (0.8f * mFooterHeight);
		mCellPadding = super.getCellPadding(mResources);
		mStrokeWidth = mDp;
		mRect = new Rect();

		Locale locale = Locale.getDefault();
		mDateFormatHoursMinutes = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(
				is24HourFormat, true, true, locale.getLanguage()), locale);
		// The hours-only format is created only for 12-hour clocks, because buildEventString picks
		// it only when the clock is not 24-hour.
		if (!is24HourFormat) {
			mDateFormatOnlyHours = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(
					false, false, true, locale.getLanguage()), locale);
		}

		// Right-to-left layout mirrors column order, arrow icons, triangle sides and text
		// placement throughout the drawing methods.
		mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Builds a fresh renderer and updates the widget. With createTempBitmap the first pass runs
	 * with screenshotOnly, which pushes the layout without a grid bitmap and shows a progress bar,
	 * before the full pass draws everything.
	 */
	public static void createWeekWidget(AppWidgetManager appWidgetManager, Context context, int widgetId, int
			layoutId, long calendarTime, boolean mSmall, boolean showSmallVersion, boolean showAllDayExpanded,
										boolean showTimeLineExpanded, boolean createTempBitmap) {
		WidgetProviderUtilWeek widgetProviderUtil = new WidgetProviderUtilWeek(context, widgetId, layoutId,
				calendarTime, mSmall, showAllDayExpanded, showTimeLineExpanded);
		if (createTempBitmap) {
			widgetProviderUtil.updateWeekWidget(appWidgetManager, null, showSmallVersion, true, 0, 0, true);
		}
		widgetProviderUtil.updateWeekWidget(appWidgetManager, null, showSmallVersion, true, 0, 0, false);
	}

	/**
	 * Convenience overload that renders with the standard week layout.
	 */
	public RemoteViews updateWeekWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, boolean mSmall, boolean loadItems, int width, int height, boolean screenshotOnly) {
		return updateWeekWidget(appWidgetManager, widgetProperties, R.layout.appwidget_layout_week, mSmall, loadItems, width, height, screenshotOnly);
	}

	/**
	 * Order matters: times and calendar must exist before header and footer, footer and header
	 * flags feed calculateCanvasDimens, paints must exist before initParams measures text, and
	 * event positions must be known before the all-day height and the grid.
	 */
	protected RemoteViews updateWeekWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, int layout, boolean mSmall, boolean loadItems, int width, int height, boolean screenshotOnly) {
		initWidget(appWidgetManager, widgetProperties, layout);
		// Without properties or views nothing can be drawn; the views are returned as they are and
		// pushed to the host only when mIsWeekWidget is already set on this instance.
		if (mWidgetProperties == null || mViews == null) {
			if (mIsWeekWidget && !mShowPreviewVersion) {
				if (appWidgetManager == null) {
					appWidgetManager = AppWidgetManager.getInstance(mContext);
				}
				appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
			}
			return mViews;
		}
		// Any widget type other than WEEK renders a single day; the many ternaries below pick one
		// day and one-day scrolling for it.
		mIsWeekWidget = mWidgetProperties.getWidgetType() == WidgetType.WEEK;
		mShowWeekdayBar = mIsWeekWidget && mWidgetProperties.isShowWeekdayBar();

		mShowSmallVersion = mSmall;

		initTimes(appWidgetManager);
		initCalendar(mIsWeekWidget ? mWidgetProperties.getDaysToShow() : 1);
		initHeader();
		initFooter(mIsWeekWidget ? mWidgetProperties.getDaysToScroll() : 1);
		// For a non-week widget without the pro feature the new-item button is built in its
		// restricted form, as the third argument states.
		addButtonNewEventTask(0, getStartTimeForAddNewEvent(), !mIsWeekWidget && !mIsProFeatureEnabled);
		addButtonConfiguration(0);
		addButtonReload(0);
		initHeaderPrevNext(mIsWeekWidget ? mWidgetProperties.getDaysToScroll() : 1);
		mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());
		// A screenshot-only pass skips loading and measuring, so the grid fields keep their
		// defaults and the grid and top bitmaps are not created.
		if (!screenshotOnly) {
			initFontSizesAndColors();
			if (mIsWeekWidget) {
				mViews.removeAllViews(R.id.appwidget_layout_grid_calendar);
			}
			loadItems();
			calculateCanvasDimens(width, height);
			initPaints();
			initParams();
			// The first pass lays out all-day items only, so the number of all-day lines is known
			// before the grid height and mHeightPerMinute are fixed; timed items are placed in the
			// second pass below.
			computeEventPositions(true, false);
			computeMaxColumnAllDayEvents();
			calculcateAllDayHeight();
			if (mShowWeekdayBar || mShowDateHeader) {
				mAllDayDividerPaddingTop = mCellPadding;
			}
			mHeightWeekdayBar = (int) (mShowWeekdayBar ? mResources.getDimension(R.dimen.appwidget_layout_header_second_height) : 0);
			// Example: weekday bar 24 px, all-day area 72 px and divider padding 4 px give a top
			// strip of 100 px; with no all-day items the padding is not added.
			mHeightBarTop = (int) (mHeightWeekdayBar + mHeightAllDayArea);
			if (mHeightAllDayArea > 0) {
				mHeightBarTop += mAllDayDividerPaddingTop;
			}
			// Example: 400 px content minus a 100 px top strip leaves 300 px; for 10 hours that is
			// 300 / 600 = 0.5 px per minute.
			mHeightContent = mHeightContent - mHeightBarTop;
			mHeightPerMinute = mHeightContent / (mNumHours * 60f);
			// Timed items are positioned now that mHeightPerMinute reflects the final grid height,
			// which sets their minimum duration for overlap detection.
			computeEventPositions(false, true);

			calculateDrawingParameters();
			calculateTextSizeForHourText();
		}
		// The short weekday array is indexed by Calendar day constants, index 1 being Sunday,
		// which is why the label loop uses day directly.
		String[] smallWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		int weekDayAndNumberYOffset = mHeightWeekdayBar;
		int dayNumberYOffset = mHeightWeekdayBar;
		boolean drawWeekday = true;
		boolean drawDayNumber = true;

		// The top strip is only created when it has a height and width, and only in a full pass.
		if (mHeightBarTop > 0 && mWidthContent > 0 && !screenshotOnly) {
			mViews.setViewVisibility(R.id.appwidget_layout_top_canvas, View.VISIBLE);
			mBitmapTop = Bitmap.createBitmap(mWidthContent, mHeightBarTop, Bitmap.Config.ARGB_8888);
			mCanvasTop = new Canvas(mBitmapTop);
			mCanvasTop.drawRect(0, 0, mWidthContent, mHeightWeekdayBar, mPaintBg);

			if (mShowWeekdayBar) {
				// The Sunday label and "88" serve as sample widths for a weekday name and a
				// two-digit day number at their two text sizes.
				mPaintWeekdaysText.getTextBounds(smallWeekdays[1], 0, smallWeekdays[1].length(), mRect);
				int weekDayWidth = mRect.width();
				int weekDayHeight = mRect.height();
				mPaintWeekdaysTextSmall.getTextBounds("88", 0, 2, mRect);
				int dayNumberWidth = mRect.width();
				int dayNumberHeight = mRect.height();
				// When label and number together do not fit a cell minus 4 dp, only the day number
				// is drawn; names too wide on their own are cut with breakText to fit the cell
				// minus 5 dp, and a number wider than the whole cell is dropped too.
				if (weekDayWidth + dayNumberWidth > mCellWidthWhole - mDp * 4) {
					if (weekDayWidth > mCellWidthWhole - mDp * 4) {
						for (int i = 1; i < smallWeekdays.length; i++) {
							String week = smallWeekdays[i];
							int letters = mPaintWeekdaysText.breakText(week, true, mCellWidthWhole - mDp * 5, null);
							smallWeekdays[i] = week.substring(0, letters);
						}
					}
					drawWeekday = false;
					if (dayNumberWidth > mCellWidthWhole) {
						drawDayNumber = false;
					}
				}
				// Baseline that centres the weekday text in the bar, for example a 24 px bar and
				// 10 px text give baseline 17.
				weekDayAndNumberYOffset = mHeightWeekdayBar / 2 + weekDayHeight / 2;
				// The smaller number is raised by the height difference so its top lines up with
				// the weekday text, for example 10 px versus 7 px moves it from 17 to 14.
				dayNumberYOffset = weekDayAndNumberYOffset - (weekDayHeight - dayNumberHeight);
			}
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_top_canvas, View.GONE);
		}

		drawTimebarText(screenshotOnly);

		// The all-day toggle bitmap sits left of the top strip and matches its size; without a
		// time bar or top strip the button is hidden.
		if(mWidthLeft == 0 || mHeightBarTop == 0) {
			mViews.setViewVisibility(R.id.appwidget_layout_timebar_button_allday, View.GONE);
		} else if (mWidthLeft > 0 && mHeightBarTop> 0) {
			Bitmap bitmapTimeBarButtonAllDay = Bitmap.createBitmap(mWidthLeft, mHeightBarTop, Bitmap.Config.ARGB_8888);
			if (mHeightAllDayArea <= 0) {
				if (bitmapTimeBarButtonAllDay != null) {
					mViews.setViewVisibility(R.id.appwidget_layout_timebar_button_allday, View.INVISIBLE);
					mViews.setImageViewBitmap(R.id.appwidget_layout_timebar_button_allday, bitmapTimeBarButtonAllDay);
				}
			} else {
				int buttonSize = mIconSize;
				mViews.setViewVisibility(R.id.appwidget_layout_timebar_button_allday, View.VISIBLE);
				Bitmap icon = Util.colorizeDrawable(mShowAllDayExpanded ?
								ContextCompat.getDrawable(mContext, R.drawable.ic_expand_less_24dp) :
								ContextCompat.getDrawable(mContext, R.drawable.ic_expand_more_24dp),
						mWidgetProperties.getColorWeekHours(), buttonSize, mIconSize);
				if (bitmapTimeBarButtonAllDay != null) {
					Canvas canvas = new Canvas(bitmapTimeBarButtonAllDay);
					// The expand icon is drawn only when more all-day lines exist than the
					// collapsed view plus its overflow line can show.
					if (mMaxColumnAllDayEvents > mMaxFullAllDayLinesNotExpanded + 1 && icon != null) {
						canvas.drawBitmap(icon, mWidthLeft / 2f - buttonSize / 2f, mHeightBarTop - mIconSize, new Paint());
					}
					mViews.setImageViewBitmap(R.id.appwidget_layout_timebar_button_allday, bitmapTimeBarButtonAllDay);
				}
				// Tapping the button broadcasts the inverted expansion flag and the shown day, so
				// the provider can render again with the other state.
				if (!mShowPreviewVersion) {
					Intent intent = new Intent(mContext, WidgetProvider.class);
					intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
					intent.putExtra("appwidget.factory.intent.extra.expand.allday.area", !mShowAllDayExpanded);
					intent.putExtra("appwidget.factory.intent.extra.timestamp", mCurrentDayAt1200InMillis);
					intent.setAction("appwidget.factory.intent.action.week.expand.allday.area");
					intent.putExtra("appwidget.factory.intent.extra.widget.type.ordinal", mWidgetProperties.getWidgetType().ordinal());
					// Each PendingIntent gets a new request code so that intents with equal
					// actions but different extras do not replace each other under
					// FLAG_UPDATE_CURRENT.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					mViews.setOnClickPendingIntent(R.id.appwidget_layout_timebar_button_allday, pendingIntent);
				}
			}
		}
		// If the bitmap cannot be allocated the error is logged and mCanvasContent stays null, so
		// the grid and timed items are skipped and the progress bar is shown instead.
		if (!screenshotOnly) {
			try {
				if (mWidthContent > 0 && mHeightContent > 0) {
					mBitmapContent = Bitmap.createBitmap(mWidthContent, mHeightContent, Bitmap.Config.ARGB_8888);
					mCanvasContent = new Canvas(mBitmapContent);
				}
			} catch (OutOfMemoryError e) {
				LogUtil.logOutOfMemory(e);
			}
		}

		// A divider color of 0 means no divider strips are painted; the gaps then show whatever
		// lies beneath.
		int colorDivider = mWidgetProperties.getColorDivider();
		if(colorDivider != 0) {
			// Horizontal divider between the weekday bar and the all-day area, drawn only when an
			// all-day area exists.
			if (mHeightBarTop - mHeightWeekdayBar > 0 && mAllDayDividerPaddingTop > 0 && mCanvasTop != null) {
				mCanvasTop.drawRect(0, mHeightWeekdayBar, mWidthContent, mHeightWeekdayBar + mAllDayDividerPaddingTop, mPaintDivider);
			}
			if (mWidthContent > 0 && mHeightContent > 0 && mCanvasContent != null) {
				mCanvasContent.drawRect(mContentDividerPaddingLeft, 0, mWidthContent, mContentDividerPaddingTop, mPaintDivider);
			}
			if (mShowTimeBar) {
				if (mHeightBarTop - mHeightWeekdayBar > 0 && mCanvasTop != null) {
					mCanvasTop.drawRect(0, mHeightWeekdayBar + mAllDayDividerPaddingTop, mContentDividerPaddingLeft, mHeightBarTop, mPaintDivider);
				}
				if (mCanvasContent != null) {
					// The vertical divider beside the time bar ends at the bottom of the last hour
					// row, read from the grid computed in calculateDrawingParameters.
					mCanvasContent.drawRect(0, 0, mContentDividerPaddingLeft, mCellsTopBottoms[mNumHours - 1][1], mPaintDivider);
				}
			}
			if (mShowButtonFooter && mCanvasContent != null) {
				mCanvasContent.drawRect(0, mCellsTopBottoms[mNumHours - 1][1], mWidthContent, mHeightContent, mPaintDivider);
			}
		}

		// Date parts are advanced by hand in the loop below so the day numbers roll over month and
		// year ends without moving mCalendar.
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int lastDateOfMonth = mCalendar.getActualMaximum(Calendar.DATE);
		int date = mCalendar.get(Calendar.DATE);
		long nextDayInMillis = mCalendar.getTimeInMillis();
		// day starts at the weekday of the first shown day, as set by initCalendar, and indexes
		// the short weekday names.
		int day = mWeekStartDay;
		int julianDay = mJulianFirstDay;
		// Each pass paints one day: all-day background, label, hour cells, the stored background
		// color and a clickable row, then advances the date.
		for (int i = 0; i < mNumberOfDayToShow; i++) {
			int arrayIndex = i;
			// In right-to-left layouts the first day is placed in the last column, and every array
			// below is indexed by that mirrored position.
			if (mRightToLeftLayout) {
				arrayIndex = mNumberOfDayToShow - i - 1;
			}
			//draw allday background
			if (mHeightBarTop - mHeightWeekdayBar > 0 && mCanvasTop != null) {
				// Only the week widget marks today with the today background in the all-day area.
				if (julianDay == mJulianToday && mIsWeekWidget) {
					mPaintBg.setColor(mWidgetProperties.getColorBackgroundToday());
				} else {
					mPaintBg.setColor(mWidgetProperties.getColorWeekAllDay());
				}
				mCanvasTop.drawRect(mCellLeftRights[arrayIndex][0], mHeightWeekdayBar + mAllDayDividerPaddingTop, mCellLeftRights[arrayIndex][1], mHeightBarTop, mPaintBg);
				// The gap between this column and the one to its left is filled with the divider
				// color; the first column has no left neighbour.
				if (arrayIndex > 0 && colorDivider != 0) {
					mCanvasTop.drawRect(mCellLeftRights[arrayIndex - 1][1], mHeightWeekdayBar + mAllDayDividerPaddingTop, mCellLeftRights[arrayIndex][0], mHeightBarTop, mPaintDivider);
				}
			}
			//draw name of day
			if (mCanvasTop != null) {
				// Right-to-left layouts show day numbers in language-specific digits, others in
				// plain digits.
				String dayNumber = mRightToLeftLayout
						? Util.getLanguageSpecificDigit(date)
						: Integer.toString(date);
				mPaintWeekdaysTextSmall.getTextBounds(dayNumber, 0, dayNumber.length(), mRect);
				int dayNumberWidth = mRect.width();
				mPaintWeekdaysText.getTextBounds(smallWeekdays[day], 0, smallWeekdays[day].length(), mRect);
				int weekDayWidth = mRect.width();
				// Centres weekday plus number in the cell, for example 48 px cell, 20 px label and
				// 10 px number give startX = 24 - 15 = 9, with the number at 9 + 20 + 1 dp.
				int startX = mCellWidthWhole / 2 - ((weekDayWidth + (drawWeekday ? dayNumberWidth : 0)) / 2);
				int drawDayNumberAt = startX + weekDayWidth + mDp;
				// Today uses paints with the weekday color at full opacity; other days keep the
				// configured alpha.
				if (julianDay == mJulianToday) {
					if (drawWeekday) {
						mCanvasTop.drawText(smallWeekdays[day], mCellLeftRights[arrayIndex][0] + startX, weekDayAndNumberYOffset, mPaintWeekdaysTextToday);
						mCanvasTop.drawText(dayNumber, mCellLeftRights[arrayIndex][0] + drawDayNumberAt, dayNumberYOffset, mPaintWeekdaysTextTodaySmall);
					} else if (drawDayNumber) {
						mCanvasTop.drawText(dayNumber, mCellLeftRights[arrayIndex][0] + startX, weekDayAndNumberYOffset, mPaintWeekdaysTextToday);
					}
				} else {
					if (drawWeekday) {
						mCanvasTop.drawText(smallWeekdays[day], mCellLeftRights[arrayIndex][0] + startX, weekDayAndNumberYOffset, mPaintWeekdaysText);
						mCanvasTop.drawText(dayNumber, mCellLeftRights[arrayIndex][0] + drawDayNumberAt, dayNumberYOffset, mPaintWeekdaysTextSmall);
					} else if (drawDayNumber) {
						mCanvasTop.drawText(dayNumber, mCellLeftRights[arrayIndex][0] + startX, weekDayAndNumberYOffset, mPaintWeekdaysText);
					}
				}
			}

			//draw timetable rect
			if (mCanvasContent != null) {
				// The week widget colors each day by weekday, today and theme; the single-day
				// widget uses one configured color.
				if (mIsWeekWidget) {
					mPaintBg.setColor(getBackgroundColor(day, false, null, mJulianToday, julianDay, true, null,
							mWidgetProperties.getTheme(), ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))));
				} else {
					mPaintBg.setColor(mWidgetProperties.getColorBackgroundDayProDay());
				}
				if (arrayIndex > 0 && colorDivider != 0) {
					mCanvasContent.drawRect(mCellLeftRights[arrayIndex - 1][1], mCellsTopBottoms[0][0], mCellLeftRights[arrayIndex][0], mCellsTopBottoms[mNumHours - 1][1], mPaintDivider);
				}
				// j walks the shown hours while k indexes the matching grid row; the divider
				// between rows is painted in the gap above every row except the first.
				for (int j = mDayStarts, k = 0; j < mDayEnds; j++, k++) {
					mCanvasContent.drawRect(mCellLeftRights[arrayIndex][0], mCellsTopBottoms[k][0], mCellLeftRights[arrayIndex][1], mCellsTopBottoms[k][1], mPaintBg);
					if (k > 0 && colorDivider != 0) {
						mCanvasContent.drawRect(mCellLeftRights[arrayIndex][0], mCellsTopBottoms[k - 1][1], mCellLeftRights[arrayIndex][1], mCellsTopBottoms[k][0], mPaintDivider);
					}
				}
			}
			// The same color is stored so outlined items can later draw their inner area in the
			// column's background.
			if (mIsWeekWidget) {
				mBackgroundColors[arrayIndex] = getBackgroundColor(day, false, null, mJulianToday, julianDay, true, null,
						mWidgetProperties.getTheme(), ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)));
			} else {
				mBackgroundColors[arrayIndex] = mWidgetProperties.getColorBackgroundDayProDay();
			}

			//draw rows
			if (mIsWeekWidget) {
				// A clickable row per day is added to the grid container, opening the list at the
				// noon timestamp of that day.
				RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_week_day);
				if (!mShowPreviewVersion) {
					Intent listItemIntent = new Intent(mContext, WidgetProvider.class);
					listItemIntent.setAction("appwidget.factory.intent.action.list.item");
					Bundle extras = new Bundle();
					extras.putInt("appwidget.factory.intent.extra.viewpager.position", 3);
					extras.putLong("appwidget.factory.intent.extra.item.begin.time", nextDayInMillis);
					listItemIntent.putExtras(extras);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, listItemIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					row.setOnClickPendingIntent(R.id.appwidget_layout_week_day, pendingIntent);
				}
				mViews.addView(R.id.appwidget_layout_grid_calendar, row);
				// The click time moves on by a fixed 24 hours from the noon timestamp.
				nextDayInMillis += 86400000L;
			}

			//progress for next run
			day++;
			// Calendar weekday constants run 1 to 7, so 8 wraps back to 1.
			if (day > 7) { // rotated to the start of the week
				day -= 7;
			}
			date++;
			// Example: after 31 January, date 32 exceeds 31, so month becomes February, the new
			// month length is read and date restarts at 1.
			if (date > lastDateOfMonth) {
				month++;
				if (month == 12) {
					month = 0;
					year++;
				}
				// The helper takes a 1-based month, hence month + 1.
				lastDateOfMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
				date = 1;
			}
			julianDay++;
		}

		// All-day bars are drawn only when at least one collapsed line is configured or the area
		// is expanded.
		if (loadItems && !screenshotOnly) {
			// drawAllDayEvents relies on maxSlot from getMaxSlot, which depends on
			// mMaxColumnAllDayEvents set earlier.
			if(mCanvasTop != null && (mMaxFullAllDayLinesNotExpanded > 0 || mShowAllDayExpanded)) {
				drawAllDayEvents();
			}
			if(mCanvasContent != null) {
				drawNonAllDayEvents();
			}
		}
		mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_dark, View.GONE);
		mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_light, View.GONE);
		// Outside previews the grid is written to a file and shown by URI, falling back to passing
		// the bitmap directly when saving yields no URI.
		if(!mShowPreviewVersion) {
			if (!screenshotOnly && mBitmapContent != null) {
				mViews.setInt(R.id.appwidget_layout_grid_calendar, "setBackgroundColor", Color.TRANSPARENT);
				Uri imageUri = FileProvider.saveWidgetImage(mContext, mBitmapContent, WidgetType.WEEK, mAppWidgetId);
				mViews.setViewVisibility(R.id.appwidget_layout_grid_canvas, View.VISIBLE);
				if (imageUri != null) {
					mViews.setImageViewUri(R.id.appwidget_layout_grid_canvas, imageUri);
				} else {
					mViews.setImageViewBitmap(R.id.appwidget_layout_grid_canvas, mBitmapContent);
				}
			} else {
				// Without a grid bitmap a progress bar is shown, dark or light chosen to contrast
				// with the day number text color.
				if (SharedColorUtil.isColorDark(mWidgetProperties.getColorTextDaynumbers())) {
					mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_dark, View.VISIBLE);
					mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_light, View.GONE);
				} else {
					mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_dark, View.GONE);
					mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_light, View.VISIBLE);
				}
				int colorBackground = mWidgetProperties.getColorBackground();
				if (mWidgetProperties.getUseIndividualWeekdaysBackground()) {
					colorBackground = mWidgetProperties.getColorWednesday();
				}
				mViews.setInt(R.id.appwidget_layout_grid_calendar, "setBackgroundColor", colorBackground);
				mViews.setViewVisibility(R.id.appwidget_layout_grid_canvas, View.GONE);
			}
		} else if(mBitmapContent != null) {
			mViews.setImageViewBitmap(R.id.appwidget_layout_grid_canvas, mBitmapContent);
		}


		// The top strip bitmap is attached whenever it was created, in previews too.
		if (mBitmapTop != null) {
			mViews.setImageViewBitmap(R.id.appwidget_layout_top_canvas, mBitmapTop);
		}
		// Only week-type widgets outside previews push the views to the host here; other callers
		// receive the views as the return value.
		if (mIsWeekWidget && !mShowPreviewVersion) {
			if (appWidgetManager == null) {
				appWidgetManager = AppWidgetManager.getInstance(mContext);
			}
			appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
		}
		return mViews;
	}

	/**
	 * Derives the shown hour range and row count from properties, widget size and toggles, and
	 * sets mShortMonthName, mMini and mSmall for later steps.
	 */
	protected void initTimes(AppWidgetManager widgetManager) {
		// set day start minutes
		mDayStartMinute = mWidgetProperties.getWeekStartTime();
		// Start time is floored to its hour, for example 8:45 (525) becomes 480, hour 8.
		mDayStartMinute = mDayStartMinute - (mDayStartMinute % 60); // floor
		mDayStarts = mDayStartMinute / 60;

		// set day end minute
		mDayEndMinute = mWidgetProperties.getWeekEndTime();
		// End time is rounded to the nearest hour, for example 17:40 (1060) gets 30 added to 1090
		// and drops to 1080, hour 18; 17:20 drops to 17.
		if (mDayEndMinute % 60 >= 30)
			mDayEndMinute += 30; // add half an hour
		mDayEndMinute = mDayEndMinute - (mDayEndMinute % 60); // round to full hour
		mDayEnds = mDayEndMinute / 60;
		// Equal start and end hours would leave no rows, so at least one hour is shown.
		if (mDayStarts == mDayEnds)
			mDayEnds++; // if day end is the same as day start at least show one hour

		//check available space
		mShortMonthName = false;
		// These flags are reset on every call and only set again by the size checks below.
		mMini = false;
		mSmall = false;
		mNumHours = mDayEnds - mDayStarts;
		// The small version shows at most 6 hours in two rows regardless of the widget's real
		// size.
		if (mShowSmallVersion) {
			mNumHours = Math.min(mNumHours, 6);
			mNumRows = 2;
		} else if(!mShowPreviewVersion && mWidgetProperties.isShrinkContent() &&
				!Build.MANUFACTURER.toLowerCase(Locale.US).contains("lenovo")) {

			// Host-reported minimum sizes decide the mini variants; a mini widget below the
			// one-row limit shows at most 3 hours in one row.
			Bundle options = widgetManager.getAppWidgetOptions(mAppWidgetId);
			if (options != null) {
				int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				mShortMonthName = minWidth <= mResources.getInteger(R.integer.appwidget_month_label_month_short_max_width);
				mMini = minHeight <= mResources.getInteger(R.integer.appwidget_month_mini_view_max_height);
				mSmall = minHeight <= mResources.getInteger(R.integer.appwidget_month_label_month_short_max_width);
				if (mMini) {
					mNumRows = 2;
					if (minHeight <= mResources.getInteger(R.integer.appwidget_month_mini_view_onerow_max_height)) {
						mNumHours = Math.min(mNumHours, 3);
						mNumRows = 1;
					}
				}
			}
		}
		// The header also uses short month text when the shared helper asks for it.
		mShortMonthName = mShortMonthName || showShortenedDateTextInHeader();

		// The full day from 0 to 24 replaces the configured hours only when no row limit was set
		// and the time line is expanded.
		boolean showOnlyAllDay = mNumRows != 0 || !mShowTimeLineExpanded;
		if (!showOnlyAllDay) {
			mDayStartMinute = 0;
			mDayStarts = 0;
			mDayEnds = 24;
			mNumHours = 24 - 0;
		}

		// The end is rebuilt from the possibly capped hour count, for example start 8 with 6 hours
		// gives end hour 14 and end minute 840.
		mDayEnds = mDayStarts + mNumHours;
		mDayEndMinute = mDayEnds * 60;
	}

	/**
	 * Fixes today, the first and last shown day in Julian numbers and sizes the per-column color
	 * array; later date math reads these fields.
	 */
	protected void initCalendar(int numDays) {
		mCalendarWeekNumber = DateTimeUtil.getWeekNumberCalendar(mContext);
		mCalendar = Calendar.getInstance();
		mCalendar.setFirstDayOfWeek(mWeekStartDay);
		// Today is taken from the current instant before the calendar is moved.
		mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendar);

		if (mIsWeekWidget) {
			// The week widget moves both calendars to the configured start of the view.
			DateTimeUtil.getWeekViewStartCalendar(mContext, false, false, -1, mWidgetProperties.getWeekStartsAt(), mCalendar);
			if (mWidgetProperties.isShowWeekNumbers()) {
				DateTimeUtil.getWeekViewStartCalendar(mContext, false, false, -1, mWidgetProperties.getWeekStartsAt(), mCalendarWeekNumber);
			}
		}

		// Any calendarTime other than -666999666 overrides the computed start for both calendars.
		if (mCalendarTime != -666999666) {
			mCalendarWeekNumber.setTimeInMillis(mCalendarTime);
			mCalendar.setTimeInMillis(mCalendarTime);
		}
		mShownNowInMillis = mCalendar.getTimeInMillis();
		// Pinning to noon keeps day arithmetic and the broadcast timestamp away from midnight
		// edges.
		mCalendar.set(Calendar.HOUR_OF_DAY, 12);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		mCurrentDayAt1200InMillis = mCalendar.getTimeInMillis();
		// The weekday of the first shown day replaces the setting, so the label loop starts from
		// the right name.
		mWeekStartDay = mCalendar.get(Calendar.DAY_OF_WEEK);
		mJulianFirstDay = SharedDateTimeUtil.getJulianDay(mCalendar);

		mNumberOfDayToShow = numDays;
		// Example: first day J with 7 days shown gives last day J + 6.
		mJulianLastDay = mJulianFirstDay + mNumberOfDayToShow - 1;
		mBackgroundColors = new int[mNumberOfDayToShow];
	}

	/**
	 * Returns 0 when today is among the shown days, otherwise the shown start instant.
	 */
	protected long getStartTimeForAddNewEvent() {
		return mJulianFirstDay <= mJulianToday && mJulianLastDay >= mJulianToday ? 0 : mShownNowInMillis;
	}

	/**
	 * Shows the header frame when any header element is enabled, except in one-row layouts, and
	 * fills month, year and week number texts.
	 */
	private void initHeader() {
		if ((mWidgetProperties.isDateShow() || mWidgetProperties.isShowEventTaskButton() || mWidgetProperties.isShowTaskButton() ||
				mWidgetProperties.isShowConfigurationButton() || mWidgetProperties.isShowReloadButton()) && mNumRows != 1) {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.VISIBLE);
			mShowDateHeader = true;
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
			mShowDateHeader = false;
		}

		// date
		if (mWidgetProperties.isDateShow()) {
			if (!mShowPreviewVersion) {
				if(!mIsWeekWidget && !mIsProFeatureEnabled) {
					callProUtilIntent(R.id.appwidget_layout_date);
				} else {
					initDateIntent(mWidgetProperties.getDateStarts(), getStartTimeForAddNewEvent(), null);
				}
			}
			// Month and year are compared between the first and last shown day to choose one
			// month, a month range, or a range across years.
			if (mIsWeekWidget) {
				int month = mCalendar.get(Calendar.MONTH);
				int year = mCalendar.get(Calendar.YEAR);
				String yearString = DateFormat.format("yy", mCalendar).toString();
				String monthString = DateFormat.format("MMM ", mCalendar).toString();
				// The calendar is moved to the last shown day here and moved back after the texts
				// are set; both steps must stay balanced.
				mCalendar.add(Calendar.DAY_OF_YEAR, mNumberOfDayToShow - 1);
				int monthAfter = mCalendar.get(Calendar.MONTH);
				int yearAfter = mCalendar.get(Calendar.YEAR);
				mViews.setInt(R.id.appwidget_layout_grid_month, "setTextColor", mWidgetProperties.getColorTextDate());
				mViews.setInt(R.id.appwidget_layout_grid_year, "setTextColor", mWidgetProperties.getColorTextDate());

				// With week numbers the date texts are reduced to the third header size to make
				// room.
				if (mWidgetProperties.isShowWeekNumbers()) {
					mViews.setViewVisibility(R.id.appwidget_layout_grid_weeknumber, View.VISIBLE);
					// set week number date text size to medium
					int dateTextSize = (int) (mResources.getDimension(R.dimen.appwidget_layout_header_third_text) / mDensity);
					mViews.setFloat(R.id.appwidget_layout_grid_month, "setTextSize", dateTextSize);
					mViews.setFloat(R.id.appwidget_layout_grid_year, "setTextSize", dateTextSize);
					mViews.setFloat(R.id.appwidget_layout_grid_month_2nd, "setTextSize", dateTextSize);
					mViews.setFloat(R.id.appwidget_layout_grid_year_2nd, "setTextSize", dateTextSize);

					mViews.setInt(R.id.appwidget_layout_grid_weeknumber, "setTextColor", mWidgetProperties.getColorTextDate());
					// update weekNumberCalendar
					int firstWeek = mCalendarWeekNumber.get(Calendar.WEEK_OF_YEAR);
					// Week numbers of the first and last shown day decide between the single and
					// the range string; this calendar is left at the last day.
					mCalendarWeekNumber.add(Calendar.DAY_OF_YEAR, mNumberOfDayToShow - 1);
					int lastWeek = mCalendarWeekNumber.get(Calendar.WEEK_OF_YEAR);
					String weekNumberText = (firstWeek == lastWeek ?
							mContext.getString(R.string.week_date, firstWeek) :
							mContext.getString(R.string.weeks_date, firstWeek, lastWeek));
					mViews.setTextViewText(R.id.appwidget_layout_grid_weeknumber, weekNumberText);
				} else {
					mViews.setViewVisibility(R.id.appwidget_layout_grid_weeknumber, View.GONE);
				}

				mViews.setViewVisibility(R.id.appwidget_layout_grid_month_2nd, View.GONE);
				mViews.setViewVisibility(R.id.appwidget_layout_grid_year_2nd, View.GONE);
				// Short mode shows only the first month's short name and a two-digit year.
				if (mShortMonthName) {
					mViews.setTextViewText(R.id.appwidget_layout_grid_month, monthString);
					mViews.setTextViewText(R.id.appwidget_layout_grid_year, yearString);
				} else {
					//same month
					if (month == monthAfter) {
						// Same month: the full month name and the year of the last day.
						mViews.setTextViewText(R.id.appwidget_layout_grid_month, DateTimeUtil.formatMonth(mContext, mCalendar) + " ");
						mViews.setTextViewText(R.id.appwidget_layout_grid_year, DateFormat.format("yyyyy", mCalendar));
					} else {
						String nextMonth = DateFormat.format("MMM ", mCalendar).toString();
						//same year
						if (year == yearAfter) {
							// Same year, different months: "Jan / Feb" style text with one year.
							mViews.setTextViewText(R.id.appwidget_layout_grid_month, monthString + "/ " + nextMonth);
							mViews.setTextViewText(R.id.appwidget_layout_grid_year, DateFormat.format("yyyyy", mCalendar));
						} else {
							// Across a year end the second month and year go into the extra views,
							// for example "Dec" and the old year, then "/ Jan" and the new year.
							mViews.setTextViewText(R.id.appwidget_layout_grid_month, monthString);
							mViews.setTextViewText(R.id.appwidget_layout_grid_year, yearString);

							mViews.setViewVisibility(R.id.appwidget_layout_grid_month_2nd, View.VISIBLE);
							mViews.setViewVisibility(R.id.appwidget_layout_grid_year_2nd, View.VISIBLE);
							mViews.setInt(R.id.appwidget_layout_grid_month_2nd, "setTextColor", mWidgetProperties.getColorTextDate());
							mViews.setInt(R.id.appwidget_layout_grid_year_2nd, "setTextColor", mWidgetProperties.getColorTextDate());
							mViews.setTextViewText(R.id.appwidget_layout_grid_month_2nd, "/ " + nextMonth);
							mViews.setTextViewText(R.id.appwidget_layout_grid_year_2nd, DateFormat.format("yy", mCalendar));
						}
					}
				}
				// Restores the first shown day at noon for the drawing loop.
				mCalendar.add(Calendar.DAY_OF_YEAR, -(mNumberOfDayToShow - 1));
			}
			mViews.setViewVisibility(R.id.appwidget_layout_date, View.VISIBLE);
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_date, View.INVISIBLE);
		}
	}

	/**
	 * Builds the bottom navigation bar and sets mShowButtonFooter, which calculateCanvasDimens and
	 * the divider drawing read later.
	 */
	protected void initFooter(int daysToScroll) {
		// Prev/next list mode 3 puts arrows in the footer; mode 1 puts them in the header, see
		// initHeaderPrevNext.
		boolean showItemNavigation = mWidgetProperties.getShowPrevNextList() == 3;
		// Mini widgets never get the footer, even in mode 3.
		if (showItemNavigation && !mMini) {
			Drawable prevButton = ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_chevron_right_24dp : R.drawable.ic_chevron_left_24dp);
			Bitmap prev = Util.colorizeDrawable(prevButton, mWidgetProperties.getColorWeekButtonsPrevNext(), mIconSize, mIconSize);
			Drawable nextButton = ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_chevron_left_24dp : R.drawable.ic_chevron_right_24dp);
			Bitmap next = Util.colorizeDrawable(nextButton, mWidgetProperties.getColorWeekButtonsPrevNext(), mIconSize, mIconSize);
			mViews.setViewVisibility(R.id.appwidget_layout_multiday_prevnext, View.VISIBLE);
			mViews.setInt(R.id.appwidget_layout_multiday_prevnext, "setBackgroundColor", mWidgetProperties.getColorWeekBGFooter());
			if (prev != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_week_prev, prev);
			}
			if (next != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_week_next, next);
			}
			if (!mShowPreviewVersion) {
				if(!mIsWeekWidget  && !mIsProFeatureEnabled) {
					callProUtilIntent(R.id.appwidget_layout_week_prev);
					callProUtilIntent(R.id.appwidget_layout_week_next);
				} else {
					callPrevNextIntent(R.id.appwidget_layout_week_prev, "appwidget.factory.intent.action.week.show.previous", daysToScroll);
					callPrevNextIntent(R.id.appwidget_layout_week_next, "appwidget.factory.intent.action.week.show.next", daysToScroll);
				}
			}
			// The flag must be set before calculateCanvasDimens, which subtracts the footer height
			// from the content.
			mShowButtonFooter = true;
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_multiday_prevnext, View.GONE);
			mShowButtonFooter = false;
		}
	}

	/**
	 * Header arrows in prev/next mode 1; any other mode hides them.
	 */
	protected void initHeaderPrevNext(int daysToScroll) {
		if (mContext != null && mViews != null && mWidgetProperties != null) {
			// Right-to-left layouts swap the chevron drawables so arrows still point outward.
			if(mWidgetProperties.getShowPrevNextList() == 1) {
				Drawable prevButton = ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_chevron_right_24dp : R.drawable.ic_chevron_left_24dp);
				Bitmap prev = Util.colorizeDrawable(prevButton, mWidgetProperties.getColorButtons(), mIconSize, mIconSize);
				if (prev != null)
					mViews.setImageViewBitmap(R.id.appwidget_layout_button_prev, prev);
				Drawable nextButton = ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_chevron_left_24dp : R.drawable.ic_chevron_right_24dp);
				Bitmap next = Util.colorizeDrawable(nextButton, mWidgetProperties.getColorButtons(), mIconSize, mIconSize);
				if (next != null)
					mViews.setImageViewBitmap(R.id.appwidget_layout_button_next, next);
				mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.VISIBLE);
				mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.VISIBLE);
				if (!mShowPreviewVersion) {
					if(!mIsWeekWidget && !mIsProFeatureEnabled) {
						callProUtilIntent(R.id.appwidget_layout_button_prev);
						callProUtilIntent(R.id.appwidget_layout_button_next);
					} else {
						callPrevNextIntent(R.id.appwidget_layout_button_prev, "appwidget.factory.intent.action.week.show.previous", daysToScroll);
						callPrevNextIntent(R.id.appwidget_layout_button_next, "appwidget.factory.intent.action.week.show.next", daysToScroll);
					}
				}
			} else {
				mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.GONE);
				mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.GONE);
			}
		}
	}

	/**
	 * Wires a prev or next arrow to a broadcast that carries the shown day, both expansion states
	 * and the scroll amount, so the next render keeps the current view state.
	 */
	private void callPrevNextIntent(int widgetBtnId, String action, int daysToScroll) {
		Intent intent = new Intent(mContext, WidgetProvider.class);
		intent.setAction(action);
		intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
		// The receiver shifts this noon timestamp by the scroll amount in days.
		intent.putExtra("appwidget.factory.intent.extra.timestamp", mCurrentDayAt1200InMillis);
		intent.putExtra("appwidget.factory.intent.extra.expand.allday.area", mShowAllDayExpanded);
		intent.putExtra("appwidget.factory.intent.extra.expand.timeline", mShowTimeLineExpanded);
		intent.putExtra("appwidget.factory.intent.extra.scroll.amount", daysToScroll);
		intent.putExtra("appwidget.factory.intent.extra.widget.type.ordinal", mWidgetProperties.getWidgetType().ordinal());
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mViews.setOnClickPendingIntent(widgetBtnId, pendingIntentNext);
	}

	/**
	 * Width and height come from the caller when both are positive, otherwise from the widget
	 * dimensions minus header and footer heights.
	 */
	protected void calculateCanvasDimens(int width, int height) {
		if(width > 0 && height > 0) {
			mWidth = width;
		} else {
			Point widgetDimensions = getWidgetDimensions(mResources, mDensity, mShowSmallVersion);
			mWidth = widgetDimensions.x;
			height = widgetDimensions.y;
			if (mShowDateHeader) {
				height -= mResources.getDimension(R.dimen.appwidget_layout_header_height);
			}
			if (mShowButtonFooter) {
				height -= mFooterHeight;
			}
		}
		// The time bar width is taken off the left before the day columns share the rest.
		mWidthContent = mWidth;
		mHeightContent = height;
		mWidthLeft = (int) (mWidgetProperties.isShowTimeBar() ? mResources.getDimension(R.dimen.appwidget_layout_week_timebar_width) : 0);
		mWidthContent -= mWidthLeft;

		// A single-day widget with a side list keeps only part of the width; list size 25 keeps
		// 3/4, 40 keeps 3/5, 50 keeps 1/2, any other non-zero size keeps 2/3.
		if (! mIsWeekWidget && (mWidgetProperties.isDayproShowWeather() || mWidgetProperties.isDayproShowTasks() || mWidgetProperties.isDayproShowBirthdays() )) {
			if (mWidgetProperties.getDayProListSize() != 0) {
				// Integer division runs first, for example 400 px with size 40 gives 400 / 5 * 3 =
				// 240.
				switch (mWidgetProperties.getDayProListSize()) {
					case 25:
						mWidthContent = (mWidthContent / 4) * 3;
						break;
					case 40:
						mWidthContent = (mWidthContent / 5) * 3;
						break;
					case 50:
						mWidthContent = mWidthContent / 2;
						break;
					default:
						mWidthContent = (mWidthContent / 3) * 2;
						break;
				}
			}
		}
	}

	/**
	 * Font sizes come from percentages in the properties, so 100 means the base size.
	 */
	protected void initFontSizesAndColors() {
		mTypefaceRobotoCondensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

		mShowStartTime = mWidgetProperties.isShowStartTime();

		// Example: title 120 and time 90 give factors 1.2 and 0.9.
		float eventTitleSize = (float) mWidgetProperties.getFontSizeTitle() / 100f;
		float eventTimeSize = (float) mWidgetProperties.getFontSizeTime() / 100f;
		float eventLocationSize = (float) mWidgetProperties.getFontSizeLocation() / 100f;

		// Time and location spans are scaled relative to the title paint, so 0.9 / 1.2 = 0.75 of
		// the title size.
		float timeSizeScaled = eventTimeSize / eventTitleSize;
		Typeface condensedLight = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);

		mTypefaceSpanLocation = new CustomTypefaceSpan("", condensedLight, eventLocationSize / eventTitleSize);
		mTypefaceSpanLocationAllDay = new CustomTypefaceSpan("", condensedLight, 1);
		if (mShowStartTime) {
			mTypefaceSpanTime = new CustomTypefaceSpan("", condensedLight, timeSizeScaled);
		}
		mFontSizeTimeWeekday = (int) (mResources.getDimension(R.dimen.appwidget_textsize_small) / mDensity);
		// Stored in dp and multiplied by density when the paint is set up in initPaints.
		mFontSizeItemTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * eventTitleSize);

		mTextColorWeekdays = mWidgetProperties.getColorTextWeekdays();
		// Today text and default arrow color copy the weekday text color but at full opacity.
		mTextColorToday = mTextColorWeekdays;
		mColorTriangleDefault = mTextColorWeekdays;
		mTextColorToday = Util.setAlphaOfColor(mTextColorToday, 255);
		mColorTriangleDefault = Util.setAlphaOfColor(mColorTriangleDefault, 255);
	}

	/**
	 * Loads items for the shown day range, merges the lists into mItems and records how many came
	 * from the first two lists.
	 */
	protected void loadItems() {
		ArrayList<BaseItem>[] itemLists = ItemLoaderHelper.load(mContext, mJulianFirstDay, mJulianLastDay, null, mWidgetProperties.isHideCompletedTasks(),
				mWidgetProperties.getCalendarsUseApp() == 1 ? mWidgetProperties.getCalendarsIndividual() : null,
				mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null,
				mWidgetProperties.getBirthdaysUseApp() != 1, mWidgetProperties.getBirthdaysUseApp() == 2, mWidgetProperties.getCalendarsUseApp() == 2,
				mWidgetProperties.getTaskListsUseApp() == 2, mWidgetProperties.isHideCancelledEvents());
		// With fewer than three lists, mItems and both sizes keep their previous values.
		if (itemLists.length > 2) {
			mItems = new ArrayList<>();
			// When the setting is on, each list is filtered for duplicates on its own before
			// merging.
			boolean filterOutBirthdaysDuplicates = Settings.Ui.getFilterOutDuplicates(mContext);

			if(itemLists[0] != null && itemLists[0].size() > 0) {
				if (filterOutBirthdaysDuplicates) {
					itemLists[0] = EventLoader2.filterOutDuplicates(itemLists[0]);
				}
				mItems.addAll(itemLists[0]);
			}
			if(itemLists[1] != null && itemLists[1].size() > 0) {
				if (filterOutBirthdaysDuplicates) {
					itemLists[1] = EventLoader2.filterOutDuplicates(itemLists[1]);
				}
				mItems.addAll(itemLists[1]);
			}
			// For a single-day widget with a side list, birthdays move to mBirthdays and all-day
			// tasks are removed before the shown count is taken.
			if (!mIsWeekWidget) {
				mBirthdays = new ArrayList<>();
				removeBirthdaysAndAlldayTasks();
			}

			// Only items from the first two lists count here; all-day drawing never looks past
			// this index.
			mShownItemListSize = mItems.size();  // size of only shown items
			// The third list is appended after the shown count, so it reaches timed drawing but
			// not the all-day area.
			if(itemLists[2] != null && itemLists[2].size() > 0) {
				if (filterOutBirthdaysDuplicates) {
					itemLists[2] = EventLoader2.filterOutDuplicates(itemLists[2]);
				}
				mItems.addAll(itemLists[2]);
			}

			if (!mIsWeekWidget) {
				removeBirthdaysAndAlldayTasks();
			}

			// Total count bounds the timed drawing loop.
			mItemListSize = mItems.size();  // total size
		}
	}

	/**
	 * Removes items that the single-day widget shows in its side list: birthdays are moved into
	 * mBirthdays, all-day tasks are dropped.
	 */
	private void removeBirthdaysAndAlldayTasks() {
		// Nothing is removed unless the side list has a size and shows birthdays or tasks.
		if ((mWidgetProperties.isDayproShowBirthdays() || mWidgetProperties.isDayproShowTasks())
				&& mWidgetProperties.getDayProListSize() != 0) {
			Iterator<BaseItem> iterator = mItems.iterator();
			while (iterator.hasNext()) {
				BaseItem baseItem = iterator.next();
				if (baseItem instanceof Birthday && mWidgetProperties.isDayproShowBirthdays()) {
					mBirthdays.add(baseItem);
					iterator.remove();
				} else if (baseItem instanceof Task && baseItem.isAllDay() && mWidgetProperties.isDayproShowTasks()) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Derives text paddings and minimum item heights from the title paint's metrics; must run
	 * after initPaints.
	 */
	protected void initParams() {
		// Collapsed all-day lines come from the properties, capped at 4 in the small version.
		mMaxFullAllDayLinesNotExpanded = mWidgetProperties.getShowWeekAllDayLines();
		if (mShowSmallVersion) {
			mMaxFullAllDayLinesNotExpanded = Math.min(mMaxFullAllDayLinesNotExpanded, 4);
		}
		int textheight;
		// A sample time string sets the width a start time needs, with room for the 12-hour marker
		// when that clock is used.
		if (mIs24HourFormat) {
			mPaintItemTitle.getTextBounds("88:88", 0, 5, mRect);
		} else {
			mPaintItemTitle.getTextBounds("88:88MM", 0, 7, mRect);
		}
		textheight = mRect.height();
		// Half the space the font reserves beyond the glyphs; for example font spacing 16 and text
		// height 10 give 3.
		float mReserved = (mPaintItemTitle.getFontSpacing() - textheight) / 2;
		mTextPaddingReduceVertical = mReserved;
		// Up to three days keep the full padding, more days use two thirds, for example 3 becomes
		// round(2.01) = 2.
		if (mNumberOfDayToShow <= 3) {
			mTextPadding = Math.round(mReserved);
		} else {
			mTextPadding = Math.round(mReserved * 0.67);
		}
		// Width of the sample time plus padding on both sides; getEventLayout shows a time only
		// when this much width is available.
		mTimeTextWidth = mRect.width() + (mTextPadding *2);
		//check if there is enough width to display text
		mPaintItemTitle.getTextBounds("M", 0, 1, mRect);

		mTextMinWidth = mRect.width();
		mTextMinHeight = mRect.height();

		// Example: padding 2, text 10 and stroke 1 give 6 + 10 + 2 = 18 px minimum height.
		mEventMinHeightDefault = mEventMinHeight =  Math.round(mTextPadding * 3 + textheight + mStrokeWidth * 2);
		mTextLayoutExtraSpace = mResources.getDimension(R.dimen.week_text_layout_extra_space_vertical);
		// Height at which start time and title fit on separate lines; shorter items get time and
		// title inline.
		mEventMinHeightTwoLines = textheight + (mTextPadding * 2) + mPaintItemTitle.getFontSpacing() - mTextLayoutExtraSpace;
		// Two lines of text plus padding; text rects with a negative top are moved so at least
		// this much stays usable.
		mEventMinVerticalTextAreaBeforeScroll = (mPaintItemTitle.getFontSpacing() * 2) + mTextPadding;

		// All-day padding is 1.5 dp but at least 2 px, for example density 1 gives 2 and density 3
		// gives 5.
		mPaddingAllDayEvent = Math.max(2, Math.round(mDp * 1.5f));
		// One all-day bar is a line of text plus padding above and below plus strokes.
		mAllDayEventHeight = Math.round(mPaintItemTitleAllDay.getFontSpacing() + 2 * mPaddingAllDayEvent + mStrokeWidth * 2);
	}

	/**
	 * Creates every paint used in drawing; depends on the colors and sizes from
	 * initFontSizesAndColors.
	 */
	protected void initPaints() {
		mPaintBg = new Paint();
		mPaintBg.setStyle(Paint.Style.FILL);
		mPaintBg.setColor(mWidgetProperties.getColorBackground());

		mPaintRect = new Paint();
		mPaintRect.setAntiAlias(true);
		mPaintRect.setStyle(Paint.Style.FILL);

		mPaintRectBorder = new Paint();
		mPaintRectBorder.setAntiAlias(true);
		mPaintRectBorder.setStyle(Paint.Style.STROKE);
		mPaintRectBorder.setStrokeWidth(1);

		mPaintOverlappingBorder = new Paint();
		mPaintOverlappingBorder.setAntiAlias(true);
		mPaintOverlappingBorder.setStyle(Paint.Style.FILL);
		mPaintOverlappingBorder.setColor(ContextCompat.getColor(mContext, R.color.week_overlapping_events_border));

		mPaintItemTitle = new TextPaint();
		mPaintItemTitle.setAntiAlias(true);
		mPaintItemTitle.setTypeface(mTypefaceRobotoCondensed);
		mPaintItemTitle.setTextSize(mFontSizeItemTitle * mDensity);

		mPaintItemTitleAllDay = new TextPaint();
		mPaintItemTitleAllDay.setAntiAlias(true);
		mPaintItemTitleAllDay.setTypeface(mTypefaceRobotoCondensed);
		mPaintItemTitleAllDay.setTextSize(mFontSizeItemTitle * mDensity);

		mPaintHoursText = new Paint();
		mPaintHoursText.setAntiAlias(true);
		mPaintHoursText.setTypeface(mTypefaceRobotoCondensed);
		mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);
		mPaintHoursText.setColor(mWidgetProperties.getColorWeekHours());

		mPaintWeekdaysText = new Paint();
		mPaintWeekdaysText.setAntiAlias(true);
		mPaintWeekdaysText.setTypeface(mTypefaceRobotoCondensed);
		mPaintWeekdaysText.setTextSize(mFontSizeTimeWeekday * mDensity);
		mPaintWeekdaysText.setColor(mTextColorWeekdays);
		// Day numbers use the smaller paints at 70 percent of the weekday text size.
		mPaintWeekdaysTextSmall = new Paint();
		mPaintWeekdaysTextSmall.setAntiAlias(true);
		mPaintWeekdaysTextSmall.setTypeface(mTypefaceRobotoCondensed);
		mPaintWeekdaysTextSmall.setTextSize(mFontSizeTimeWeekday * mDensity * 0.7f);
		mPaintWeekdaysTextSmall.setColor(mTextColorWeekdays);
		mPaintWeekdaysTextToday = new Paint();
		mPaintWeekdaysTextToday.setAntiAlias(true);
		mPaintWeekdaysTextToday.setTypeface(mTypefaceRobotoCondensed);
		mPaintWeekdaysTextToday.setTextSize(mFontSizeTimeWeekday * mDensity);
		mPaintWeekdaysTextToday.setColor(mTextColorToday);
		mPaintWeekdaysTextTodaySmall = new Paint();
		mPaintWeekdaysTextTodaySmall.setAntiAlias(true);
		mPaintWeekdaysTextTodaySmall.setTypeface(mTypefaceRobotoCondensed);
		mPaintWeekdaysTextTodaySmall.setTextSize(mFontSizeTimeWeekday * mDensity * 0.7f);
		mPaintWeekdaysTextTodaySmall.setColor(mTextColorToday);
		mPaintDivider = new Paint();
		mPaintDivider.setAntiAlias(true);
		mPaintDivider.setStyle(Paint.Style.FILL);
		mPaintDivider.setColor(mWidgetProperties.getColorDivider());
		mPaintCurrentTimeLine = new Paint();
		mPaintCurrentTimeLine.setAntiAlias(true);
		mPaintCurrentTimeLine.setStyle(Paint.Style.FILL);
		mPaintCurrentTimeLine.setColor(mWidgetProperties.getColorTimeline());
	}

	/**
	 * Assigns column and overlap counts to items through the shared utility, then marks some
	 * multi-day duplicates for column lookup.
	 */
	protected void computeEventPositions(boolean passAllDay, boolean passTimed) {
		// The minimum pixel height is turned into a duration in milliseconds, for example 18 px at
		// 0.5 px per minute is 36 minutes, 2,160,000 ms.
		int minuteMinHeight = Math.round(mEventMinHeightDefault / mHeightPerMinute * 60000.0f);
		EventUtil.computePositions(mItems, minuteMinHeight, passAllDay, passTimed);

		//check multi day events for doubles and then for max columns
		for(BaseItem baseItem: mItems) {
			// Duplicates of all-day items, and of timed items that started more than a day earlier
			// and span days, get max columns 0 so their column is later copied from the original.
			if (baseItem.isMultiDayDuplicate() && (baseItem.isAllDay() || (baseItem.getMultiDayOriginalStartDay() < baseItem.getStartDay() - 1
					&& baseItem.getStartDay() != baseItem.getEndDay()))) {
				baseItem.setMaxColumns(0);
			}
		}
	}

	/**
	 * Finds how many all-day lines the shown days need and how many are shown, expanded or
	 * collapsed.
	 */
	protected void computeMaxColumnAllDayEvents() {
		if (mItems == null) {
			mMaxColumnAllDayEvents = 0;
			return;
		}
		// The scan goes in list order, and the early break treats the list as ordered by start
		// day.
		int index = 0;
		int endIndex;
		int lastIndexOfInterestingArray = 0;
		int maxEvents = 0;
		//get first interesting event
		while (index < mShownItemListSize) {
			// Skips items that start before the first shown day and remembers where the shown ones
			// begin.
			if (mItems.get(index).getStartDay() < mJulianFirstDay) { //event begins before visible timeframe
				index++;
			} else {
				break;
			}
		}
		// Both drawing methods start from this index.
		mIndexFirstVisibleEvent = index;
		//get last interesting event
		while (index < mShownItemListSize) {
			BaseItem baseItem = mItems.get(index);
			// Stops at the first item that starts after the last shown day.
			if (baseItem.getStartDay() > mJulianLastDay) { //event is not in visible timeframe anymore
				break;
			} else if (!baseItem.drawAsAllDay()) {	//event is not allday (evaluate later)
				index++;
			} else {
				//compute duplicate columns
				endIndex = index;
				int maxColumnsOnDay = 1;
				// Duplicates marked with max columns 0 take their column from the original item
				// before the column is counted.
				if (baseItem.getMaxColumns() == 0) {
					computeMultiDayDuplicateColumn(baseItem, maxColumnsOnDay, endIndex);
				}
				// Tracks the highest used column plus one, for example columns 0, 2 and 1 give 3
				// lines.
				lastIndexOfInterestingArray = Math.max(lastIndexOfInterestingArray, baseItem.getColumn() + 1);
				index++;
			}
		}
		//set max column events
		maxEvents = Math.max(maxEvents, lastIndexOfInterestingArray);
		mMaxColumnAllDayEvents = maxEvents;

		// Lines shown: expanded up to 11, collapsed none when 0 are configured, else up to the
		// configured count plus one overflow line; for example 2 configured and 5 needed give 3.
		mCurrentLinesAllDayEvents = mMaxColumnAllDayEvents;
		if (mShowAllDayExpanded) {
			mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesExpanded + 1, mMaxColumnAllDayEvents);
		} else if (mMaxFullAllDayLinesNotExpanded == 0) {
			mCurrentLinesAllDayEvents = 0;
		} else {
			mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesNotExpanded + 1, mMaxColumnAllDayEvents);
		}
	}

	/**
	 * Example: 3 lines of 20 px with 3 px padding give 3 * 23 = 69, plus 3 px at the bottom, 72
	 * px.
	 */
	protected void calculcateAllDayHeight() {
		mHeightAllDayArea = mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent);
		if (mHeightAllDayArea > 0) {
			mHeightAllDayArea += mPaddingAllDayEvent;
		}
	}

	/**
	 * Computes the grid's paddings, cell width and per-row and per-column pixel edges, plus
	 * triangle and overlap sizes; must run after the final content height is known.
	 */
	protected void calculateDrawingParameters() {
		mContentDividerPaddingLeft = 0;
		int availableWidth = mWidthContent;

		// The padding beside the time bar is reserved only when the time bar actually has width
		// and the grid has height.
		if(mWidgetProperties.isShowTimeBar()) {
			if(mWidthLeft > 0 && mHeightContent > 0) {
				mShowTimeBar = true;
				mContentDividerPaddingLeft = mCellPadding;
				availableWidth -= mContentDividerPaddingLeft;
			}
		}

		// Height left for the hour rows after the top and bottom paddings.
		mHeightContentWithoutDividerPadding = mHeightContent;
		mContentDividerPaddingTop = 0;
		// A top padding separates the grid from any weekday bar, header or all-day area above it.
		if((mShowWeekdayBar || mShowDateHeader || mHeightAllDayArea > 0)) {
			mContentDividerPaddingTop = mCellPadding;
			mHeightContentWithoutDividerPadding -= mContentDividerPaddingTop;
		}
		// With the footer a padding is kept at the bottom of the grid.
		if(mShowButtonFooter) {
			mHeightContentWithoutDividerPadding -= mCellPadding;
		}

		// Example: 350 px with 6 gaps of 2 px leaves 338 px, so 7 cells of 48 px each.
		int contentWidth = (availableWidth - (mCellPadding * (mNumberOfDayToShow - 1)));
		mCellWidthWhole = contentWidth / mNumberOfDayToShow;

		// The grid helper returns row edges first and column edges second; both are then shifted
		// by the paddings.
		float[][][] gridDivPts = getGridCellDimensions(mCellPadding, availableWidth, mHeightContentWithoutDividerPadding, mNumHours, mNumberOfDayToShow);
		mCellsTopBottoms = gridDivPts[0];
		mCellLeftRights = gridDivPts[1];
		// Column edges move right past the time bar divider so cells start after it.
		if(mContentDividerPaddingLeft > 0) {
			for(int i = 0; i < mCellLeftRights.length; i++) {
				float[] child = mCellLeftRights[i];
				child[0] += mContentDividerPaddingLeft;
				child[1] += mContentDividerPaddingLeft;
			}
		}
		if(mContentDividerPaddingTop > 0) {
			for (int i = 0; i < mCellsTopBottoms.length; i++) {
				float[] child = mCellsTopBottoms[i];
				child[0] += mContentDividerPaddingTop;
				child[1] += mContentDividerPaddingTop;
			}
		}

		// Arrow triangles are twice as wide as they are high.
		mTriangleHeight = mResources.getDimension(R.dimen.month_bars_triangle_height);
		mTriangleWidth = 2 * mTriangleHeight;
		mPaddingTriangle = mResources.getDimension(R.dimen.week_triangle_padding);
		// At a 48 px cell, each overlap level indents by 12 px.
		mIndentOverlapping = mCellWidthWhole/4f;
	}

	/**
	 * Fits the hour labels into one row's height, shrinking the font or hiding the labels when
	 * rows are too short.
	 */
	private void calculateTextSizeForHourText() {
		mTextHourPaddingTop = mDp;
		float cellHeight = mHeightContentWithoutDividerPadding / (float) mNumHours;
		mDrawHourTexts = true;

		// When label plus padding is taller than a row, 5 dp is tried as the smallest size.
		if(mPaintHoursText.getFontSpacing() + 2 * mTextHourPaddingTop > cellHeight ) {
			// The 5 dp spacing becomes the floor; labels that end up smaller are hidden.
			mPaintHoursText.setTextSize(5 * mDensity);
			float minHoursTextSize = mPaintHoursText.getFontSpacing();
			if(cellHeight > minHoursTextSize + 2 * mTextHourPaddingTop) {
				// Example: 20 px rows, 1 px padding, density 2: 18 * 64 / 75 = 15.36, minus 2 is
				// 13.36, divided by 2 is about 7 dp.
				float difference = cellHeight - ( mTextHourPaddingTop * 2 );
				difference = (difference * 64) / 75;
				difference -= mDp;
				difference /= mDensity;
				mFontSizeTimeWeekday = Math.round(difference);
				mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);
				int count = 0;
				// Shrinks by 64/75 up to five times while the label still does not fit.
				while (mPaintHoursText.getFontSpacing() + mTextHourPaddingTop * 2 > cellHeight && count < 5) {
					mFontSizeTimeWeekday = (mFontSizeTimeWeekday * 64) / 75;
					mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);
					count++;
				}
				// If the result falls below the 5 dp spacing, labels are not drawn.
				if (mPaintHoursText.getFontSpacing() < minHoursTextSize) {
					mDrawHourTexts = false;
				}
			} else if(cellHeight >= minHoursTextSize) {
				// A row that holds 5 dp text only without padding gets 5 dp and no padding.
				mFontSizeTimeWeekday = 5;
				mPaintHoursText.setTextSize(5 * mDensity);
				mTextHourPaddingTop = 0;
			} else {
				// text would get too small, the hours are not drawn
				mPaintHoursText = null;
			}
		} else if (cellHeight > mPaintHoursText.getFontSpacing() + 4 * mTextHourPaddingTop) {
			// Tall rows get twice the padding above the label.
			mTextHourPaddingTop = 2 * mDp;
		}
	}


	/**
	 * Draws the hour labels into the time bar bitmap and makes the bar toggle the expanded time
	 * line.
	 */
	protected void drawTimebarText(boolean screenshotOnly) {
		if (mWidthLeft > 0 && mHeightContent > 0 && !screenshotOnly) {
			mViews.setViewVisibility(R.id.appwidget_layout_timebar, View.VISIBLE);
			mViews.setInt(R.id.appwidget_layout_timebar, "setBackgroundColor", mWidgetProperties.getColorWeekBGTimeline());
			// A null hours paint from calculateTextSizeForHourText also means no labels.
			if (mDrawHourTexts && mPaintHoursText != null) {
				//draw hour text
				Bitmap bitmapTimeBar = Bitmap.createBitmap(mWidthLeft, mHeightContent, Bitmap.Config.ARGB_8888);
				if (bitmapTimeBar != null) {
					Canvas canvasTimeBar = new Canvas(bitmapTimeBar);

					int textHeight;
					int textWidth;
					int hour;
					mPaintHoursText.getTextBounds("88", 0, 2, mRect);
					textWidth = mRect.width();
					textHeight = mRect.height();
					// Labels are centred horizontally on the width of "88".
					int textStartWidth = (mWidthLeft - textWidth) / 2;
					for (int i = mDayStarts, dayIndex = 0; i < mDayEnds; i++, dayIndex++) {
						// 12-hour clocks map 13 to 1 and 0 to 12; 24-hour clocks keep the hour.
						hour = mIs24HourFormat ? i : i % 12;
						if (!mIs24HourFormat && hour == 0) {
							hour = 12;
						}
						// Each label's baseline sits one text height plus padding below its row
						// top.
						int textStartHeight = (int)  (mCellsTopBottoms[dayIndex][0] + textHeight + mTextHourPaddingTop);
						canvasTimeBar.drawText((mRightToLeftLayout ? Util.getLanguageSpecificDigit(hour) : hour < 10 ? "0" + hour : Integer.toString(hour)), textStartWidth, textStartHeight, mPaintHoursText);
					}
					mViews.setImageViewBitmap(R.id.appwidget_layout_timebar_canvas, bitmapTimeBar);
				}
			}
			// Tapping the time bar sends the inverted time-line flag so the next render shows all
			// hours or the configured range.
			if (!mShowPreviewVersion) {
				Intent intent = new Intent(mContext, WidgetProvider.class);
				intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
				intent.putExtra("appwidget.factory.intent.extra.expand.timeline", !mShowTimeLineExpanded);
				intent.putExtra("appwidget.factory.intent.extra.timestamp", mCurrentDayAt1200InMillis);
				intent.setAction("appwidget.factory.intent.action.week.expand.time");
				intent.putExtra("appwidget.factory.intent.extra.widget.type.ordinal", mWidgetProperties.getWidgetType().ordinal());
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mViews.setOnClickPendingIntent(R.id.appwidget_layout_timebar_canvas, pendingIntent);
			}
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_timebar, View.GONE);
		}
	}

	/**
	 * Copies the column of the nearest earlier item with the same id and non-zero max columns; if
	 * none exists the item is left unchanged.
	 */
	private void computeMultiDayDuplicateColumn(BaseItem originalBaseItem, int lastMaxColumns, int indexOfBaseItem) {
		String originalId = originalBaseItem.getId();
		// Searches backward from the item's index so the most recent occurrence wins.
		for (int index = indexOfBaseItem - 1; index >= 0; index--) {
			if (mItems.get(index).getId() != null && mItems.get(index).getId().equals(originalId) && mItems.get(index).getMaxColumns() != 0) {
				originalBaseItem.setColumn(mItems.get(index).getColumn());
				originalBaseItem.setMaxColumns(lastMaxColumns);
				return;
			}
		}
	}

	/**
	 * Returns how many all-day lines get full bars; items in higher columns share the overflow
	 * line.
	 */
	private int getMaxSlot() {
		int maxSlot;

		if(mShowAllDayExpanded) {
			maxSlot = mMaxFullAllDayLinesExpanded;
		} else {
			maxSlot = mMaxFullAllDayLinesNotExpanded;
		}
		// When exactly one more line is needed than allowed, it is shown as a full line instead of
		// an overflow line; for example 2 allowed and 3 needed gives 3.
		if(mMaxColumnAllDayEvents == maxSlot + 1) {
			maxSlot = mMaxColumnAllDayEvents;
		}

		return maxSlot;
	}

	/**
	 * Walks the shown days and hands each day's run of items to drawEventsForDay, then draws the
	 * time line on today's column.
	 */
	private void drawNonAllDayEvents() {
		int startIndex = mIndexFirstVisibleEvent;
		int lastStartTime = mJulianFirstDay;

		// With no items only the current-time line is drawn.
		if (mItemListSize <= 0) {
			int julianDay = mJulianFirstDay;
			for(int i = 0; i < mNumberOfDayToShow; i++) {
				if(julianDay == mJulianToday) {
					drawCurrentTimeLine(mRightToLeftLayout ? mNumberOfDayToShow - i - 1 : i);
				}
				julianDay++;
			}
			return;
		}

		// lastStartTime is the Julian day of the column, and items are grouped by equal start day.
		for (int column = 0; column < mNumberOfDayToShow; column++) {
			//skip all events which start before this day
			while (startIndex < mItemListSize && mItems.get(startIndex).getStartDay() < lastStartTime) {
				// Skips items that start before the current column's day.
				startIndex++;
			}
			// Collects the run of items starting on that day; drawEventsForDay ignores all-day
			// ones.
			if(startIndex < mItemListSize) {
				//new days timeframe begin
				int endIndex = startIndex;
				//search all events which start on the same day
				while (endIndex < mItemListSize && mItems.get(endIndex).getStartDay() == lastStartTime) {
					endIndex++;
				}
				//all events on the day are catched
				endIndex--;
				// The run is empty when the next item starts on a later day.
				if (startIndex <= endIndex) {
					drawEventsForDay(mRightToLeftLayout ? mNumberOfDayToShow - column - 1 : column, startIndex, endIndex, lastStartTime == mJulianToday);
				}
				startIndex = endIndex + 1;
			}
			// The time line is drawn after the items so it lies on top of them.
			if(lastStartTime == mJulianToday) {
				drawCurrentTimeLine(mRightToLeftLayout ? mNumberOfDayToShow - column - 1 : column);
			}
			lastStartTime++;
		}
	}

	/**
	 * Draws a thin line at the current time across the column of today.
	 */
	private void drawCurrentTimeLine(int currentCalendarDay) {
		// This overwrites the working calendar with the current instant.
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		int currentTimeMinutes = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE);
		// Times at or outside the shown bounds draw nothing, including exactly the start or end
		// minute.
		if(currentTimeMinutes <= mDayStartMinute || currentTimeMinutes >= mDayEndMinute) {
			// Skip drawing the time line if the current time isn't displayed in the visible timeframe
			return;
		}
		// Example: 10:30 is 630 minutes; with start 480 and 0.5 px per minute the line sits at 75
		// px.
		float currentTimeLineTop = (currentTimeMinutes - mDayStartMinute)
				* mHeightPerMinute;
		// The line spans from one pixel above the position to one pixel plus one dp below it.
		float currentTimeLineBottom = currentTimeLineTop + 1;
		currentTimeLineBottom += mDensity;  // line thickness

		mCanvasContent.drawRect(mCellLeftRights[currentCalendarDay][0],
				currentTimeLineTop - 1, mCellLeftRights[currentCalendarDay][1], currentTimeLineBottom,
				mPaintCurrentTimeLine);
	}

	/**
	 * Draws the timed items of one day column, then arrows for items lying outside the shown
	 * hours.
	 */
	private void drawEventsForDay(int currentCalendarDay, int startIndex, int endIndex, boolean currentDay) {
		// Arrow colors are reset per day so each column only shows its own hidden items.
		mColorTriangleTop = -1;
		mColorTriangleBottom = -1;
		for (;startIndex <= endIndex; startIndex++) {
			BaseItem baseItem = mItems.get(startIndex);
			if (!baseItem.drawAsAllDay()) {
				drawOneEvent(baseItem, currentCalendarDay, currentDay);
			}
		}
		// The top arrow goes in the top corner, right side in left-to-right layouts and left side
		// otherwise.
		if(mColorTriangleTop != -1 && mShowArrowsToOutOfSightEvents) {
			float triangleX0 = (mRightToLeftLayout ? mCellLeftRights[currentCalendarDay][0] + mPaddingTriangle :
					mCellLeftRights[currentCalendarDay][1] - mTriangleWidth - mPaddingTriangle);
			drawTriangle(triangleX0, mPaddingTriangle, mColorTriangleTop, false);
		}

		if(mColorTriangleBottom != -1 && mShowArrowsToOutOfSightEvents) {
			float triangleX1 = (mRightToLeftLayout ? mCellLeftRights[currentCalendarDay][0] + mPaddingTriangle :
					mCellLeftRights[currentCalendarDay][1] - mTriangleWidth - mPaddingTriangle);
			// The bottom arrow sits above the end of the row area.
			float triangleY1 = mHeightContentWithoutDividerPadding - mTriangleHeight - mPaddingTriangle;
			drawTriangle(triangleX1, triangleY1, mColorTriangleBottom, true);
		}
	}

	/**
	 * Draws a filled triangle with a black outline; unflipped it points up, flipped it points
	 * down.
	 */
	private void drawTriangle(float x0, float y0, int color, boolean flipped) {
		Path path = new Path();
		// Flipped: base at y0, apex mTriangleHeight lower.
		if (flipped) {
			path.moveTo(x0, y0);
			path.lineTo(x0 + mTriangleWidth, y0);
			path.lineTo(x0 + (mTriangleWidth / 2f), y0 + mTriangleHeight);
		} else {
			path.moveTo(x0, y0 + mTriangleHeight);
			path.lineTo(x0 + mTriangleWidth, y0 + mTriangleHeight);
			path.lineTo(x0 + (mTriangleWidth / 2f), y0);
		}
		path.close();
		mPaintRect.setColor(color);
		mCanvasContent.drawPath(path, mPaintRect);
		mPaintRectBorder.setColor(Color.BLACK);
		mCanvasContent.drawPath(path, mPaintRectBorder);
	}

	/**
	 * Positions and paints one timed item in a day column: checks visibility, finds left and right
	 * by overlap mode, top and bottom from minutes, then the box and clipped text.
	 */
	private void drawOneEvent(BaseItem baseItem, int column, boolean today) {
		// Items with availability 1 are drawn as outlines when status indication is on.
		boolean status = baseItem instanceof Event && ((Event) baseItem).getAvailability() == 1 && mIndicateStatus;
		boolean widgetIsDarkTheme = getWidgetIsDarkTheme(mWidgetProperties.getTheme());
		boolean appIsDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));

		// When widget and app themes differ, tasks and outlined items recompute their text color
		// for the widget's background.
		if ((baseItem instanceof Task || status) && widgetIsDarkTheme != appIsDarkTheme) {
			baseItem.computeTextColorOnBlankBg(!widgetIsDarkTheme);
		}

		int startTime = baseItem.getStartMinute();
		int endTime = baseItem.getEndMinute();

		// Duplicates on later days start at midnight, and items ending on a later day run to the
		// end of this day.
		if (baseItem.isMultiDayDuplicate()) {
			startTime = 0;
		}
		if (baseItem.getEndDay() > baseItem.getStartDay()) {
			endTime = 24 * 60;
		}

		// Items ending before the shown range set the top arrow: the first one's color, or the
		// default color once two colors differ.
		if (endTime <= mDayStartMinute) {
			mColorTriangleTop = (mColorTriangleTop != -1 && mColorTriangleTop != baseItem.getColor()) ?
					mColorTriangleDefault : baseItem.getColor();
			return;
		}
		// Items starting after the shown range set the bottom arrow the same way.
		if (startTime >= mDayEndMinute) {
			mColorTriangleBottom = (mColorTriangleBottom != -1 && mColorTriangleBottom != baseItem.getColor()) ?
					mColorTriangleDefault : baseItem.getColor();
			return;
		}

		// Full column width, used to share space among side-by-side items.
		float eventWidth = mCellLeftRights[column][1] - mCellLeftRights[column][0];

		int left;
		int right;
		int maxColumn = baseItem.getMaxColumns();
		// overlapping events
		if (maxColumn == 1) {
			// A single item takes the whole column.
			left = Math.round(mCellLeftRights[column][0]);
			right = Math.round(mCellLeftRights[column][1]);
		} else {
			int currentColumn = baseItem.getColumn();
			// Overlap mode stacks items, indenting each by its column times a quarter cell from
			// one side and leaving the other side on the column edge.
			if (mOverlappingItemsMode) {
				left = mRightToLeftLayout? Math.round(mCellLeftRights[column][0]) : Math.round(mCellLeftRights[column][0] + (currentColumn) * mIndentOverlapping);
				right = mRightToLeftLayout ? Math.round(mCellLeftRights[column][1] - (currentColumn) * mIndentOverlapping) : Math.round(mCellLeftRights[column][1]);
			} else {
				// Side by side: example width 100 and 3 columns give (100 - 4) / 3 = 32 px each
				// with 2 px gaps; column 1 starts at 34, and the last column reaches the edge.
				int calWidth = Math.round((eventWidth - ((maxColumn - 1) * 2)) / (float) maxColumn);
				if (mRightToLeftLayout) {
					right = Math.round(mCellLeftRights[column][1] - (calWidth + 2) * (currentColumn));
					left = currentColumn == maxColumn - 1 ? Math.round(mCellLeftRights[column][0]) : right - calWidth;
				} else {
					left = Math.round(mCellLeftRights[column][0] + (calWidth + 2) * (currentColumn));
					right = currentColumn == maxColumn - 1 ? Math.round(mCellLeftRights[column][1]) : left + calWidth;
				}
			}
		}

		int top;
		// Duplicates start at the top of the grid.
		if(baseItem.isMultiDayDuplicate()) {
			top = 0;
		} else {
			// Items on a full hour use that row's top, so they align with the cell and not with
			// the divider gap.
			if ((startTime % 60 == 0) && startTime > mDayStartMinute && startTime < mDayEndMinute) { //starts at Hour
				top = Math.round(mCellsTopBottoms[startTime / 60 - mDayStarts][0]);
			} else {
				// within an hour, so take the start time and convert that into
				// a pixel location given the calculated height per minute
				top = Math.round(((float) (startTime - mDayStartMinute) * mHeightPerMinute)) + mContentDividerPaddingTop;
			}
		}
		int bottom;
		// Items ending on a later day extend to the end of the shown range.
		if (baseItem.getEndDay() > baseItem.getStartDay()) {
			bottom = Math.round(mDayEndMinute * mHeightPerMinute);
		} else {
			// Items ending on a full hour inside the range end at the bottom of the previous row.
			if (endTime % 60 == 0 && endTime < mDayEndMinute && endTime / 60 > mDayStarts) { //ends at full hour
				bottom = Math.round(mCellsTopBottoms[endTime / 60 - mDayStarts - 1][1]);
			} else {
				// Items ending before the range get bottom 0 and are skipped below.
				if (endTime > mDayStartMinute) {
					bottom = Math.round(((float) (endTime - mDayStartMinute) * mHeightPerMinute));
				} else {
					bottom = 0;
				}
			}
		}

		// An item at the very top moves below the divider when no all-day area is shown.
		if(top == 0 && ((mMaxFullAllDayLinesNotExpanded == 0 && !mShowAllDayExpanded) || mHeightAllDayArea == 0)) {
			top = mContentDividerPaddingTop;
		}

		// Short items are stretched to the minimum height so text can fit.
		if(bottom > 0 && bottom - top < mEventMinHeight) {
			bottom = top + mEventMinHeight;
		}

		// With the footer, items are cut at the bottom of the grid area.
		if(mWidgetProperties.getShowPrevNextList() == 3) {
			bottom = Math.min(mHeightContentWithoutDividerPadding + mContentDividerPaddingTop, bottom);
		}

		// Only items that reach into the grid are painted.
		if (bottom > 0 && top < mHeightContentWithoutDividerPadding) {
			// Outlined items use their text color as the border, adjusted for readability when
			// they start today.
			if(status) {
				int textColor = baseItem.getTextColorOnBlankBg();
				if(baseItem.getStartDay() == mJulianToday) {
					textColor = SharedColorUtil.getReadableColorOnColorizedDay(mBackgroundColors[column], textColor, 2, appIsDarkTheme != widgetIsDarkTheme);
				}
				mPaintItemTitle.setColor(textColor);
			} else {
				setTextPaintColor(mPaintItemTitle, baseItem);
			}
			// Text rect inside the box, pulled up by the font's reserved space and allowed
			// slightly lower by the extra layout space.
			mRect.set(Math.round(left + mTextPadding + mStrokeWidth),
					Math.round(top - mTextPaddingReduceVertical + mTextPadding + mStrokeWidth),
					Math.round(right - mTextPadding - mStrokeWidth),
					Math.round(bottom - mTextPadding - mStrokeWidth + mTextLayoutExtraSpace));

			StaticLayout layout;
			// check time and location inline
			if (!mShowStartTime || bottom - top >= mEventMinHeightTwoLines) {
				// A rect reaching above the canvas is clamped to 0 if enough text area remains,
				// otherwise moved so exactly the minimum text area stays above its bottom.
				if (mRect.top < 0 && mRect.bottom - 0 > mEventMinVerticalTextAreaBeforeScroll) {
					mRect.top = 0;
				} else if (mRect.top < 0) {
					mRect.top = Math.round(mRect.bottom - mEventMinVerticalTextAreaBeforeScroll);
				}

				layout = getEventLayout(baseItem, mPaintItemTitle, mRect, mRect.width(), false);
			} else if(mRightToLeftLayout) {
				layout = getEventLayout(baseItem, mPaintItemTitle, mRect, mRect.width(), true);
			} else {
				// Inline text in left-to-right layouts is laid out on a far wider rect so it stays
				// on one line and is clipped later; the real width still decides whether the time
				// fits.
				int offset = mWidth * 5;
				mRect.right += offset;
				layout = getEventLayout(baseItem, mPaintItemTitle, mRect, mRect.width() - offset, true);
				mRect.right -= offset;
			}

			// Boxes with no width are not painted and get no text.
			if (right > left) {
				// Outline: full rect in the text color, then the inner area in the column's
				// background inset by the stroke width.
				if(status && baseItem instanceof Event) {
					mPaintRect.setColor(mPaintItemTitle.getColor());
					if(((Event) baseItem).getEventCancelled()) {
						mPaintRect.setAlpha(135);
					} else {
						mPaintRect.setAlpha(255);
					}
					mCanvasContent.drawRect(left, top, right, bottom, mPaintRect);
					mPaintRect.setColor(Util.setAlphaOfColor(mBackgroundColors[column], 255));
					mCanvasContent.drawRect(left + mStrokeWidth,
							top + mStrokeWidth,
							right - mStrokeWidth,
							bottom - mStrokeWidth, mPaintRect);
				} else {
					//handle overlapping events
					if(mOverlappingItemsMode && maxColumn > 1 && baseItem.getColumn() > 0) {
						// Stacked overlap items get a border rect first; cancelled ones are
						// repainted in the background and shown faded at alpha 135.
						if(baseItem instanceof Event && ((Event) baseItem).getEventCancelled()) {
							mCanvasContent.drawRect(left, top, right, bottom, mPaintRect);
							mCanvasContent.drawRect(left, top, right, bottom, mPaintOverlappingBorder);
							mPaintRect.setColor(Util.setAlphaOfColor(mBackgroundColors[column], 255));
							mCanvasContent.drawRect(left + 1,
									top + 1,
									right - 1,
									bottom - 1, mPaintRect);
							mPaintRect.setColor(baseItem.getColor());
							mPaintRect.setAlpha(135);
						} else {
							mPaintRect.setColor(baseItem.getColor());
							mPaintRect.setAlpha(255);
							mCanvasContent.drawRect(left, top, right, bottom, mPaintRect);
							mCanvasContent.drawRect(left, top, right, bottom, mPaintOverlappingBorder);
						}
						// The inner fill is inset by one pixel so the border shows around it.
						mCanvasContent.drawRect(left + 1,
								top + 1,
								right - 1,
								bottom - 1, mPaintRect);
					} else {
						// Cancelled items get an opaque background first, so the faded color does
						// not mix with items underneath.
						if(baseItem instanceof Event && ((Event) baseItem).getEventCancelled()) {
							mPaintRect.setColor(Util.setAlphaOfColor(mBackgroundColors[column], 255));
							mCanvasContent.drawRect(left, top, right, bottom, mPaintRect);
							mPaintRect.setColor(baseItem.getColor());
							mPaintRect.setAlpha(135);
						} else {
							mPaintRect.setColor(baseItem.getColor());
							mPaintRect.setAlpha(255);
						}
						mCanvasContent.drawRect(left, top, right, bottom, mPaintRect);
					}
				}
				//draw text
				boolean canDrawText = true;
				// Tasks always get text; other items need room for at least one "M" and the
				// minimum height.
				if(!(baseItem instanceof Task)) {
					if(right - left - mTextPadding * 2 < mTextMinWidth) {
						canDrawText = false;
					} else if(bottom - top - mTextPadding * 2 < mTextMinHeight) {
						canDrawText = false;
					} else if(bottom - top < mEventMinHeight) {
						canDrawText = false;
					}
				}
				// Text is drawn at the rect origin and clipped to its width and to a height
				// shortened by half the padding.
				if (layout != null && canDrawText) {
					int width = mRect.right - mRect.left;
					// Example: rect height 40 with padding 2 and stroke 1 gives 40 - 1 + 1 = 40
					// px.
					int maxLineForLayout = Math.round(mRect.bottom - mRect.top - mTextPadding / 2 + mStrokeWidth);
					mCanvasContent.save();
					mCanvasContent.translate(mRect.left, mRect.top);
					mRect.left = 0;
					mRect.top = 0;
					mRect.right = width;
					mRect.bottom = maxLineForLayout;
					mCanvasContent.clipRect(mRect);
					layout.draw(mCanvasContent);
					mCanvasContent.restore();
				}
			}
		}
	}

	/**
	 * Walks the shown days and passes each day's run of all-day items to drawAllDayEventsForDay.
	 */
	private void drawAllDayEvents() {
		// Only the first two loader lists are considered here.
		if (mItems == null || mShownItemListSize <= 0) {
			return;
		}
		int startIndex = mIndexFirstVisibleEvent;
		int endIndex;
		int dayIndex = 0;
		int lastStartTime = mJulianFirstDay; //for allday julian value is used, other start and end minute
		// maxSlot is computed once for all days.
		int maxSlot = getMaxSlot();

		// Days advance in display order while column indexes are mirrored for right-to-left
		// layouts.
		for (; dayIndex < mNumberOfDayToShow; dayIndex++) {
			// Skips items starting before the current day.
			while (startIndex < mShownItemListSize && mItems.get(startIndex).getStartDay() < lastStartTime) {
				startIndex++;
			}

			// The run stops at the first item of that day that is not drawn as all-day.
			if (startIndex < mShownItemListSize) {
				//new days timeframe begin
				endIndex = startIndex;
				//search all allday events which start on the same day
				while (endIndex < mShownItemListSize && mItems.get(endIndex).getStartDay() == lastStartTime && mItems.get(endIndex).drawAsAllDay()) {
					// endIndex ends one past the run, hence the decrement.
					endIndex++;
				}
				//all events on the day are catched
				endIndex--;
				// An empty run means no all-day item starts on this day.
				if (startIndex <= endIndex) {
					drawAllDayEventsForDay(mRightToLeftLayout ? mNumberOfDayToShow - dayIndex - 1 : dayIndex, startIndex, endIndex, maxSlot, mNumberOfDayToShow, lastStartTime == mJulianToday);
				}
				startIndex = endIndex + 1;
			}
			lastStartTime++;
		}
	}

	/**
	 * Draws the all-day bars of one day in their columns, then packs items beyond the visible
	 * lines side by side in the overflow line.
	 */
	private void drawAllDayEventsForDay(int dayIndex, int startIndex, int endIndex, int maxSlot, int maxEvents, boolean today) {
		Rect rectArea;
		for (int j = startIndex; j <= endIndex; j++) {
			BaseItem baseItem = mItems.get(j);

			//multi day duplicates are only drawn in the first visible column or as continuation of a timed event
			if(!((!mRightToLeftLayout && dayIndex  == 0) || (mRightToLeftLayout && dayIndex  == (mNumberOfDayToShow - 1)) ||
					!baseItem.isMultiDayDuplicate() || (!baseItem.isAllDay() && baseItem.getMultiDayOriginalStartDay() == (baseItem.getStartDay() - 1)))) {
				// Duplicates are drawn only in the first shown column, or for timed items that
				// started the day before; their bars elsewhere come from the bar of the earlier
				// day.
				continue;
			}

			// Marked duplicates take their column from the original first.
			if (baseItem.getMaxColumns() == 0) {
				computeMultiDayDuplicateColumn(baseItem, endIndex - startIndex + 1, j);
			}
			int column = baseItem.getColumn();
			// Columns beyond the visible lines go to the overflow line below.
			if (column < maxSlot) {
				// A bar spans its days on screen, capped at the shown days plus one; the right
				// edge index is clamped later.
				int numberOfDaysWithEventOnScreen = Math.min(getDaysForEvent(baseItem), maxEvents + 1);

				int indentStartTime = 0;
				int indentEndTime = 0;
				// Original all-day bars get a start indent; continued duplicates do not, so they
				// meet the column edge.
				if(baseItem.isAllDay()) {
					if (!baseItem.isMultiDayDuplicate()) {
						indentStartTime = mPaddingAllDayEvent;
					}
					// An end indent is added when the bar ends within the shown days, for example
					// day 5 of 7 spanning 2 days ends at 6, which is inside.
					if ((mRightToLeftLayout ? maxEvents - 1 - dayIndex : dayIndex) + numberOfDaysWithEventOnScreen - 1 < maxEvents) {
						indentEndTime = mPaddingAllDayEvent;
					}
				}

				// A single one-day item on that day gets double height when the area holds at
				// least two lines.
				int columnRectangleHeight = 1;
				if (startIndex == endIndex && baseItem.getMultiDayOriginalStartDay() == baseItem.getEndDay() && mHeightAllDayArea >= (mAllDayEventHeight + mPaddingAllDayEvent) * 2) {
					columnRectangleHeight = 2;
				}
				// Right-to-left bars extend to the left from the current column, and left-to-right
				// bars to the right.
				int left = (mRightToLeftLayout ? Math.round(mCellLeftRights[Math.max(dayIndex - numberOfDaysWithEventOnScreen + 1, 0)][0]) + indentEndTime :
						Math.round(mCellLeftRights[dayIndex][0]) + indentStartTime);
				int top = Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (mAllDayEventHeight + mPaddingAllDayEvent) * column + mPaddingAllDayEvent);
				int right = (mRightToLeftLayout ? Math.round(mCellLeftRights[dayIndex][1]) - indentStartTime :
						Math.round(mCellLeftRights[Math.min(dayIndex + numberOfDaysWithEventOnScreen - 1, mCellLeftRights.length - 1)][1]) - indentEndTime);
				// Bottom is the start of the line after the bar's last line, for example 24 + 4 +
				// 46 = 74 for column 1.
				int bottom = Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (column + columnRectangleHeight));
				rectArea = mRect = new Rect(left, top, right, bottom);

				drawOneAllDayEvent(baseItem, rectArea, false, columnRectangleHeight == 2, dayIndex, today);
			}
		}
		//draw the events which don't fit into the visible lines side by side in the last line
		if (mMaxColumnAllDayEvents >= maxSlot ) {
			// Counts the items whose column lies beyond the visible lines.
			int moreAllDayEventsToShow = 0;
			for (int j = startIndex; j <= endIndex; j++) {
				BaseItem baseItem = mItems.get(j);
				if (baseItem.getMaxColumns() == 0) {
					computeMultiDayDuplicateColumn(baseItem, endIndex - startIndex + 1, j);
				}
				if (baseItem.getColumn() >= maxSlot) {
					moreAllDayEventsToShow++;
				}
			}
			// Despite the name this is the column width, shared among the overflow items.
			float heightForOneAllDayEvent = mCellLeftRights[dayIndex][1] - mCellLeftRights[dayIndex][0];
			// Example: 48 px column and 3 overflow items give 16 px each.
			if (moreAllDayEventsToShow > 0) {
				heightForOneAllDayEvent /= moreAllDayEventsToShow;
				int allItemsCount = 0;
				for (int j = startIndex; j <= endIndex; j++) {
					BaseItem baseItem = mItems.get(j);
					if (baseItem.getColumn() >= maxSlot && baseItem.drawAsAllDay()) {
						boolean padding = false;
						// Each item is placed one slot further from the start edge.
						float adjustPadding = allItemsCount * heightForOneAllDayEvent;
						if (allItemsCount > 0) {
							padding = true;
						}
						// Items after the first leave a one-pixel gap.
						int left = (mRightToLeftLayout ? Math.round(mCellLeftRights[dayIndex][1] - adjustPadding - heightForOneAllDayEvent + (padding ? 0 : 0)) :
								Math.round(mCellLeftRights[dayIndex][0] + adjustPadding +  (padding ? 1 : 0)));
						// The overflow line sits directly after the last visible line.
						int top = Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (mAllDayEventHeight + mPaddingAllDayEvent) * maxSlot + mPaddingAllDayEvent);
						int right = (mRightToLeftLayout ? Math.round(mCellLeftRights[dayIndex][1] - adjustPadding - (padding ? 1 : 0)) :
								Math.round(mCellLeftRights[dayIndex][0] + adjustPadding + heightForOneAllDayEvent - (padding ? 0 : 0)));
						int bottom = Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (maxSlot + 1));
						rectArea = mRect = new Rect(left, top, right, bottom);
						drawOneAllDayEvent(baseItem, rectArea, true, false, dayIndex, today);
						allItemsCount++;
					}
				}
			}
		}
	}

	/**
	 * Counts the days a bar should cover.
	 */
	private int getDaysForEvent(BaseItem baseItem) {
		if(baseItem.isAllDay()) {
			// All-day items count both ends, for example days J to J + 2 give 3.
			return baseItem.getEndDay() - baseItem.getStartDay() + 1;
		}
		// Timed items count only the days crossed, for example 22:00 to 02:00 the next day gives
		// 1.
		return baseItem.getEndDay() - baseItem.getStartDay();
	}

	/**
	 * Paints one all-day bar in the top strip and its clipped text, filled or outlined by status.
	 */
	private void drawOneAllDayEvent(BaseItem baseItem, Rect rect, boolean allDayButton, boolean moreHeightForEvent, int column, boolean today) {
		//bar
		boolean status = baseItem instanceof Event && ((Event) baseItem).getAvailability() == 1 && mIndicateStatus;

		boolean widgetIsDarkTheme = getWidgetIsDarkTheme(mWidgetProperties.getTheme());
		boolean appIsDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));

		if ((baseItem instanceof Task || status) && widgetIsDarkTheme != appIsDarkTheme) {
			baseItem.computeTextColorOnBlankBg(!widgetIsDarkTheme);
		}

		// The bar is cut at the bottom of the all-day area, keeping its bottom padding.
		if (rect.bottom > mHeightWeekdayBar + mHeightAllDayArea + mAllDayDividerPaddingTop - mPaddingAllDayEvent) {
			rect.bottom = Math.round(mHeightWeekdayBar + mHeightAllDayArea + mAllDayDividerPaddingTop - mPaddingAllDayEvent);
		}

		// Outlined bars use a readable text color as border and the column background inside;
		// cancelled ones are faded to alpha 150.
		if(status) {
			int textColor = baseItem.getTextColorOnBlankBg();
			if(baseItem.getStartDay() == mJulianToday) {
				textColor = SharedColorUtil.getReadableColorOnColorizedDay(mBackgroundColors[column], textColor, 2, appIsDarkTheme != widgetIsDarkTheme);
			}
			mPaintRect.setColor(textColor);
			if (((Event) baseItem).getEventCancelled()) {
				mPaintRect.setAlpha(150);
			} else {
				mPaintRect.setAlpha(255);
			}
			mCanvasTop.drawRect(rect, mPaintRect);
			mPaintRect.setColor(Util.setAlphaOfColor(mBackgroundColors[column], 255));
			mCanvasTop.drawRect(rect.left + mStrokeWidth,
					rect.top + mStrokeWidth,
					rect.right - mStrokeWidth,
					rect.bottom - mStrokeWidth, mPaintRect);
			mPaintItemTitleAllDay.setColor(textColor);
		} else {
			// Filled bars use the item color, cancelled ones at alpha 170.
			mPaintRect.setColor(baseItem.getColor());
			if (baseItem instanceof Event && ((Event) baseItem).getEventCancelled()) {
				mPaintRect.setAlpha(170);
			} else {
				mPaintRect.setAlpha(255);
			}
			mCanvasTop.drawRect(rect, mPaintRect);
			setTextPaintColor(mPaintItemTitleAllDay, baseItem);
		}

		//text
		rect.left = Math.round(rect.left + mTextPadding + mStrokeWidth);
		// Multi-day bars keep their text from starting before the text padding, or in
		// right-to-left layouts from running past the widget width.
		if ((baseItem.getStartDay() != baseItem.getEndDay()) && !allDayButton) {
			if (!mRightToLeftLayout && rect.left < mTextPadding) {
				rect.left = Math.round(mTextPadding);
			} else if (mRightToLeftLayout && rect.right > mWidth) {
				rect.right = Math.round(mWidth);
			}
		}
		// Text starts one stroke below the bar's top.
		rect.top = rect.top + mStrokeWidth;
		rect.right = Math.round(rect.right - mTextPadding - mStrokeWidth);
		int textWidth = rect.right - rect.left;
		// Single-line text gets a line five times the widget width so it does not wrap, and is
		// clipped to textWidth later; double-height bars in left-to-right layouts wrap at the bar
		// width.
		int textLineSize = (!moreHeightForEvent || mRightToLeftLayout ? mWidth * 5 : rect.width());
		if (!mRightToLeftLayout) {
			rect.right = rect.left + textLineSize;
		}

		// The text rect ends above the bottom padding and stroke.
		rect.bottom = rect.bottom - mPaddingAllDayEvent - mStrokeWidth + 1;
		int rectHeight = rect.bottom - rect.top;
		// Text is skipped when the bar is narrower than one "M" plus padding.
		if (textWidth + mTextPadding * 2 >= mTextMinWidth) {
			StaticLayout layout = getAllDayEventLayout(baseItem, mPaintItemTitleAllDay, rect, !moreHeightForEvent);
			if (layout != null) {
				// In double-height bars a shorter text block is centred vertically.
				if(moreHeightForEvent && layout.getHeight() < rectHeight) {
					rect.top = rect.top + rectHeight / 2 - layout.getHeight() / 2;
				}
				mCanvasTop.save();
				mCanvasTop.translate(rect.left, rect.top);
				rect.left = 0;
				rect.top = 0;
				rect.right = textWidth;
				rect.bottom = rectHeight;
				mCanvasTop.clipRect(rect);
				layout.draw(mCanvasTop);
				mCanvasTop.restore();
			}
		}
	}

	/**
	 * Picks black or white text for a filled item and marks cancelled events with strikethrough
	 * and alpha 180.
	 */
	private void setTextPaintColor(TextPaint textPaint, BaseItem baseItem) {
		// Black when the setting forces it, or when text adapts and the item's color does not call
		// for white.
		boolean blackText = mEventTextColorAlwaysBlack || (mAdjustItemTextColor && !baseItem.getTextColorOnColoredBgIsWhite());
		if(blackText) {
			textPaint.setColor(Color.BLACK);
		} else {
			textPaint.setColor(Color.WHITE);
		}

		// Flags start from the title paint's flags, so the strikethrough is added or removed on
		// both paints alike.
		if (baseItem instanceof Event && ((Event) baseItem).getEventCancelled()) {
			textPaint.setFlags(mPaintItemTitle.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			textPaint.setAlpha(180);
		} else {
			textPaint.setFlags(mPaintItemTitle.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			textPaint.setAlpha(255);
		}
	}

	/**
	 * Lays out an all-day item's title and location at the rect's width; a layout error returns
	 * null and the text is skipped.
	 */
	private StaticLayout getAllDayEventLayout(BaseItem baseItem, TextPaint textPaint, Rect rect, boolean drawOnOneLine) {
		SpannableStringBuilder spannableStringBuilder;
		spannableStringBuilder = buildEventString(baseItem, false, drawOnOneLine, true);
		StaticLayout layout = null;
		try {
			// Spacing add of -3 px packs the lines tighter.
			layout = new StaticLayout(spannableStringBuilder, 0, spannableStringBuilder.length(), textPaint, rect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, -3.0f, true);
		} catch (IllegalArgumentException e) {
			// no layout, the text is not drawn
		}
		return layout;
	}

	/**
	 * Lays out a timed item's text, adding the start time only when the available width allows.
	 */
	private StaticLayout getEventLayout(BaseItem baseItem, TextPaint textPaint, Rect rect, float realTextLength, boolean eventPagersInline) {
		// Stacked text needs the time width, inline text needs the time width plus one "M" for the
		// title.
		boolean time = mShowStartTime && (!eventPagersInline && realTextLength >= mTimeTextWidth
				|| eventPagersInline && realTextLength >= mTimeTextWidth + mTextMinWidth);
		SpannableStringBuilder spannableStringBuilder;
		spannableStringBuilder = buildEventString(baseItem, time, eventPagersInline, false);
		StaticLayout layout = null;
		try {
			// The ellipsize width matches the rect width, with no ellipsize mode passed.
			layout = new StaticLayout(spannableStringBuilder, 0, spannableStringBuilder.length(), textPaint, rect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, -3.0f, true, null, rect.width());
		} catch (IllegalArgumentException e) {
			// no layout, the text is not drawn
		}
		return layout;
	}

	/**
	 * Builds the item text: optional start time, trimmed title, and location on its own line or
	 * inline after a comma.
	 */
	private SpannableStringBuilder buildEventString(BaseItem baseItem, boolean time, boolean location, boolean dayEvent) {
		SpannableStringBuilder spannableStringBuilder;
		spannableStringBuilder = new SpannableStringBuilder();
		// A right-to-left mark first keeps the text's direction right-to-left in right-to-left
		// layouts.
		if(mRightToLeftLayout) {
			spannableStringBuilder.append("\u200f");
		}
		if (time) {
			// Duplicates show midnight as their start time.
			int startTime = baseItem.isMultiDayDuplicate() ? 0 : baseItem.getStartMinute();
			// The minute format is used for 24-hour clocks and for times not on a full hour,
			// otherwise the hours-only format.
			spannableStringBuilder.append(SharedDateTimeUtil.getTimeAsText(startTime, mCalendar, mIs24HourFormat || startTime % 60 != 0 ? mDateFormatHoursMinutes : mDateFormatOnlyHours, !mIs24HourFormat));
			spannableStringBuilder.setSpan(mTypefaceSpanTime, 0, spannableStringBuilder.length(), 0);
			spannableStringBuilder.append(' ');
		}
		// Items without a title get a placeholder title from the item.
		spannableStringBuilder.append(baseItem.getEventTitleOrNoTitle(mContext).trim());
		String location2 = baseItem.getLocation();
		// Locations are added only when non-empty.
		if (location2 != null && location2.length() > 0) {
			if(!location) {
				spannableStringBuilder.append('\n');
			} else {
				// Inline locations have their line breaks replaced by commas so they stay on one
				// line.
				location2 = location2.replaceAll("\n",", ");
				spannableStringBuilder.append(", ");
			}
			spannableStringBuilder.append(location2.trim());
			// All-day locations keep the title size; timed ones use the location size relative to
			// the title.
			if(dayEvent) {
				spannableStringBuilder.setSpan(mTypefaceSpanLocationAllDay, spannableStringBuilder.length() - location2.trim().length(),
						spannableStringBuilder.length(), 0);
			} else {
				spannableStringBuilder.setSpan(mTypefaceSpanLocation, spannableStringBuilder.length() - location2.trim().length(),
						spannableStringBuilder.length(), 0);
			}
		}
		return spannableStringBuilder;
	}
}
