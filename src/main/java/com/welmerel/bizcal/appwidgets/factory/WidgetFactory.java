/*
 * Builds the rows of a home-screen calendar list widget as RemoteViews for a RemoteViewsService
 * host. onDataSetChanged reloads the widget's properties and recomputes today's Julian day, font
 * sizes, the color-box edge, text paints and tinted icon bitmaps. getViewAt then dispatches each
 * position of mItems to a header, empty-day, or single, double or triple line renderer. Each item
 * renderer first calls getListItemViewAt, which refills the shared mTimes slots, and then draws
 * the color box from those slots. Protected helpers filter the raw items, mark tasks and subtasks
 * through the item flags the renderers read, extract phone numbers and emails, and insert day
 * headers.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The host calls onDataSetChanged before it asks for rows, and every renderer depends on the
 * sizes, paints and bitmaps computed there. getViewAt therefore assumes at least one refresh has
 * run with non-null properties. Rendering state such as mTimes, mCalendar and the paints is shared
 * between rows and rewritten for each row.
 */
public abstract class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Display settings for mAppWidgetId, read on every render. Only getViewAt and getLoadingView
     * check them for null; the other renderers assume they are set.
     */
    protected WidgetProperties mWidgetProperties;

    /**
     * Julian day number of today, recomputed in onDataSetChanged. Start and end days are compared
     * with it to pick today backgrounds, header titles, the days-to count and the postpone button.
     */
    protected int mJulianToday;
    /**
     * Local midnight of today. The today header has begin 0, so its week number is read from this
     * calendar.
     */
    protected Calendar mCalendarToday;
    /**
     * Rows in display order, including inserted header items and fake empty-day items. Positions
     * passed in by the host index directly into this list.
     */
    protected List<BaseItem> mItems;
    /**
     * When false, no fill-in intents are attached, so rows still render but clicks carry no
     * extras.
     */
    protected boolean mSetIntents;
    protected boolean mFlagNotReloadItems;
    protected boolean mDoNotLoadItemsInDataChanged;

    /**
     * Used to load this widget's properties, and sent back in task and postpone intents so that
     * only this widget is refreshed.
     */
    protected int mAppWidgetId;

    protected Context mContext;
    protected Resources mResources;
    /**
     * Screen density. It turns dimension pixels into dp values for text sizes, and dp values back
     * into pixels for bitmaps.
     */
    protected float mDensity;
    /**
     * Title and time/location text sizes in scaled units. They are passed to setTextSize, and they
     * are multiplied by mDensity whenever an icon must match them in pixels.
     */
    private int mFontSizeTitle, mFontSizeTimeAndLocation;
    private int mAllDayIndicator, mFontSizeDayBig, mFontSizeDaySmall;
    private int mTextMargin;
    private int mMapImageSize;
    /**
     * One-element holder for the edge, in pixels, of the color box. onDataSetChanged builds it in
     * steps: base size, then color-box scale, then the text paints are derived from it, then
     * padding is added. Every color-box drawer sizes its bitmap from the final value.
     */
    private final int[] mColorImageSize = new int[1];
    private int mColorReminderText, mFontColorDayProSidebarText, mFontColorDayProSidebarText2nd, mDisabledColorTextTitle, mDisabledColorTextTimeAndLocation, mPaddingSubTask, mPaddingListItemLittle;
    /**
     * Four time strings refilled for each row by DateTimeUtil.getListItemTimes in
     * getListItemViewAt. Slots 0 to 2 are drawn inside the time box and slot 3 is the text shown
     * in the time field. setColorBox and the layout methods must therefore run after
     * getListItemViewAt for the same item.
     */
    private final String[] mTimes = new String[4];
    private final boolean mIs24h;
    private final boolean mCanMakePhoneCalls;
    private Paint mColorImagePaint, mBigTextPaint, mSmallTextPaint, mAmPmTextPaint;
    private Calendar mCalendar, mCalendarUTC, mCalendarWeekNumber, mCalendarNow;
    /**
     * Color and size last used for the cached icon bitmaps. onDataSetChanged rebuilds the icons
     * only when these differ from the current properties.
     */
    private int mCurrentYear, mLastColorTextTitle, mLastColorTextTimeAndLocation, mLastMapImageSize, mLastTextIconSize;
    private Rect mRect;
    /**
     * Tinted icons built in onDataSetChanged. The white and black pairs let the box drawers pick
     * the variant that contrasts with the item color.
     */
    private Bitmap mBitmapTaskOverdueWhite, mBitmapTaskOverdueBlack, mBitmapReminderIcon, mBitmapLocationIcon, mBitmapMap, mBitmapPhone, mBitmapEmail, mBitmapPostponeRed, mBitmapPostponeBlack, mBitmapTodayWhite, mBitmapTodayBlack, mBitmapHeaderAdd;
    private boolean mEventTextColorAlwaysBlack, mAdjustColorBoxTextColor, mShowPaddingSmall, mDividerNotShownOrFullyOpaque, mIsDayProWidget;
    private final String mPackageName;
    private final boolean mRightToLeftLayout;
    /**
     * Hour formatter used only in right-to-left 12-hour layouts, where it rewrites the begin time
     * of afternoon items. It stays null otherwise.
     */
    private SimpleDateFormat mDateFormatHoursAmPm;

    /**
     * Captures values that depend on the context rather than on settings: density, the 24-hour
     * preference, phone capability and layout direction. Sizes and bitmaps are not built here;
     * they need onDataSetChanged.
     */
    public WidgetFactory(Context context, int appWidgetId, WidgetProperties widgetProperties, boolean setIntents, List<BaseItem> items) {
        mContext = context;
        mItems = items;
        mResources = mContext.getResources();
        mDensity = mResources.getDisplayMetrics().density;
        mIs24h = DateFormat.is24HourFormat(mContext);
        mAppWidgetId = appWidgetId;
        mWidgetProperties = widgetProperties;
        mColorImagePaint = new Paint();
        mColorImagePaint.setAntiAlias(true);
        mColorImagePaint.setStyle(Paint.Style.FILL);
        mSetIntents = setIntents;
        mPackageName = mContext.getPackageName();
        mCanMakePhoneCalls = Util.canMakePhoneCalls(mContext);
        mRightToLeftLayout = Util.isRightToLeft(mContext);
        // Only a right-to-left 12-hour layout needs the hour formatter, because getListItemViewAt
        // then drops the separate AM/PM slot.
        if (mRightToLeftLayout && !mIs24h) {
            Locale locale = Locale.getDefault();
            mDateFormatHoursAmPm = new SimpleDateFormat(SharedDateTimeUtil
                    .getSimpleDateFormatPatternForTime(false, false, true, locale.getLanguage()), locale);
        }
    }

    /**
     * Pushes properties from outside and sets mFlagNotReloadProperties, so onDataSetChanged keeps
     * them instead of reading SettingsHelper. onDataSetChanged clears that flag only inside its
     * reload branch, so later refreshes keep using these properties for as long as they are
     * non-null.
     */
    public void setWidgetProperties(WidgetProperties widgetProperties) {
        mWidgetProperties = widgetProperties;
        mFlagNotReloadProperties = true;
    }

    /**
     * Stores the inverse: passing true clears mFlagNotReloadItems and passing false sets it.
     */
    public void setReloadItemsFromDatabase(boolean reloadItemsFromDatabase) {
        mFlagNotReloadItems = !reloadItemsFromDatabase;
    }

    /**
     * Runs the same refresh as onDataSetChanged; a subclass override of onDataSetChanged is also
     * what this call reaches.
     */
    public void onDataSetChangedWithoutDataLoading() {
        onDataSetChanged();
    }

    /**
     * Set by setWidgetProperties. While it is true and the properties are non-null,
     * onDataSetChanged skips the settings reload.
     */
    private boolean mFlagNotReloadProperties;

    /**
     * Recomputes everything the renderers read, and the order of steps matters. Font sizes give
     * the box edge; the edge is scaled, sizes the text paints, and only then gets padding; icon
     * sizes derive from the padded edge; the map icon size is capped only after the header add
     * icon has used it. If properties cannot be loaded, every field keeps its previous value.
     */
    @Override
    public void onDataSetChanged() {
        // Reloads from settings unless properties were pushed in; a null value always forces a
        // reload.
        if (mWidgetProperties == null || !mFlagNotReloadProperties) {
            mWidgetProperties = SettingsHelper.Widget.getWidgetPreferences(mContext, mAppWidgetId);
            mFlagNotReloadProperties = false;
        }
        if (mWidgetProperties != null) {
            mIsDayProWidget = false;
            mResources = mContext.getResources();
            mDensity = mResources.getDisplayMetrics().density;
            // Fresh calendars on each refresh let the day boundary move forward. getListItemViewAt
            // positions all-day items with mCalendarUTC and timed items with mCalendar.
            mCalendarNow = Calendar.getInstance();
            mCalendar = Calendar.getInstance();
            mCalendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            mCalendarToday = SharedDateTimeUtil.setToMidnight(Calendar.getInstance());
            mCalendarWeekNumber = DateTimeUtil.getWeekNumberCalendar(mContext);
            // Every start-day comparison in this class uses this Julian day, so a refresh after
            // midnight is needed before the today markers move.
            mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendarToday);
            mCurrentYear = mCalendarToday.get(Calendar.YEAR);

            float fontScaleTitle, fontScaleTimeAndLocation;
            // Sizes are percentages. A setting of 120 gives a scale of 1.2 in the normal branch
            // and about 1.09 in the day-pro branch, which divides by 110.
            if (mIsDayProWidget) {
                fontScaleTitle = (float) mWidgetProperties.getFontSizeDayProTitle() / 110;
                fontScaleTimeAndLocation = (float) mWidgetProperties.getFontSizeDayProTime() / 110;
            } else {
                fontScaleTitle = (float) mWidgetProperties.getFontSizeTitle() / 100;
                fontScaleTimeAndLocation = (float) mWidgetProperties.getFontSizeTime() / 100;
            }
            float fontScaleDay = (float) mWidgetProperties.getFontSizeDay() / 100;
            float colorBoxScale = (float) mWidgetProperties.getColorBoxSize() / 100;
            // Extra small padding applies when the title is enlarged but the time line is not.
            // Title scale 1.0 with time scale 0.8 turns it on; a time scale of 0.9 turns it off.
            mShowPaddingSmall = fontScaleTitle > 0.8 && fontScaleTimeAndLocation <= 0.8;
            mPaddingListItemLittle = mResources.getDimensionPixelSize(R.dimen.appwidget_listitem_padding_little);
            mFontColorDayProSidebarText = mWidgetProperties.getColorDayProText();
            // Secondary sidebar color: the same RGB with half the alpha, so an alpha of 255
            // becomes 127.
            mFontColorDayProSidebarText2nd = Color.argb((int) (Color.alpha(mFontColorDayProSidebarText) * 0.5f), Color.red(mFontColorDayProSidebarText),
                    Color.green(mFontColorDayProSidebarText), Color.blue(mFontColorDayProSidebarText));
            // Cancelled events use these half-alpha copies of the title and time colors.
            mDisabledColorTextTitle = Color.argb((int) (Color.alpha(mWidgetProperties.getColorTextTitle()) * 0.5f),
                    Color.red(mWidgetProperties.getColorTextTitle()),
                    Color.green(mWidgetProperties.getColorTextTitle()),
                    Color.blue(mWidgetProperties.getColorTextTitle())
            );
            mDisabledColorTextTimeAndLocation = Color.argb((int) (Color.alpha(mWidgetProperties.getColorTextTimeAndLocation()) * 0.5f),
                    Color.red(mWidgetProperties.getColorTextTimeAndLocation()),
                    Color.green(mWidgetProperties.getColorTextTimeAndLocation()),
                    Color.blue(mWidgetProperties.getColorTextTimeAndLocation())
            );

            // True when no header divider is drawn or the divider is fully opaque. The background
            // rules use it to decide whether rows may stay transparent.
            mDividerNotShownOrFullyOpaque = !mWidgetProperties.getHeaderDivider() || Color.alpha(mWidgetProperties.getColorDivider()) == 255;

            // Layout 0 is a single line: the icon edge is the larger text size in pixels, and the
            // box is 8dp smaller. For example, title 16 and time 12 at density 2 give 32px icons
            // and a 16px box, before scaling and padding.
            if (mWidgetProperties.getListLayout() == 0) {
                mFontSizeTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_medium) / mDensity * fontScaleTitle);
                mFontSizeTimeAndLocation = (int) (mResources.getDimension(R.dimen.appwidget_textsize_small) / mDensity * fontScaleTimeAndLocation);
                mMapImageSize = (int) (Math.max(mFontSizeTitle, mFontSizeTimeAndLocation) * mDensity);
                mColorImageSize[0] = (int) (mMapImageSize - 8 * mDensity);
            } else if (mWidgetProperties.getListLayout() == 1) {
                mFontSizeTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_medium) / mDensity * fontScaleTitle);
                mFontSizeTimeAndLocation = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * fontScaleTimeAndLocation);
                mColorImageSize[0] = (int) ((mFontSizeTitle + mFontSizeTimeAndLocation) * mDensity);
                if (mIsDayProWidget) {
                    mMapImageSize = mColorImageSize[0];
                    mColorImageSize[0] = (int) (mMapImageSize - 2 * mDensity);
                } else {
                    mMapImageSize = (int) (mColorImageSize[0] * 0.75f);
                }
            } else if (mWidgetProperties.getListLayout() == 2) {
                mFontSizeTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_medium) / mDensity * fontScaleTitle);
                mFontSizeTimeAndLocation = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * fontScaleTimeAndLocation);
                mColorImageSize[0] = (int) ((mFontSizeTitle + mFontSizeTimeAndLocation * 2) * mDensity);
                mMapImageSize = (int) (mColorImageSize[0] * 0.65f);
            }

            // Text color setting: 1 picks black or white for each item color, and 2 always uses
            // black. Both are checked again for every box when the text and icon variant is
            // chosen.
            mAdjustColorBoxTextColor = Settings.Ui.getTextColor(mContext) == 1;
            mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;

            // The compound assignment scales the int edge by the percentage and truncates, so 52px
            // at 150% becomes 78.
            mColorImageSize[0] *= colorBoxScale;

            // The text paints are sized before the padding below is added, so the big time text is
            // half the scaled box, not half the padded one.
            initColorTimeBoxTools();

            mAllDayIndicator = mWidgetProperties.getAllDayIndicators();

            // Day text sizes are recomputed only for agenda widgets; other widget types keep their
            // previous values.
            if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA) {
                mFontSizeDayBig = (int) (mResources.getDimension(R.dimen.appwidget_textsize_large) / mDensity * fontScaleDay);
                mFontSizeDaySmall = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * fontScaleDay);
            }

            // The padding becomes part of the box width and height, so every color-box bitmap and
            // every transparent spacer grows by it.
            mColorImageSize[0] += mResources.getDimension(R.dimen.appwidget_padding_text_big);

            if (mShowPaddingSmall)
                mColorImageSize[0] += mResources.getDimension(R.dimen.appwidget_padding_text_small);
            // The subtask indent is half the box edge, and at least 10px.
            mPaddingSubTask = Math.max(mColorImageSize[0] / 2, 10);

            // The overdue and today icons are about 55% of the box edge so they fit inside it; a
            // 54px box gives 30px icons.
            int size = (int) (mColorImageSize[0] / 1.8f);
            mBitmapTaskOverdueWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_overdue_24dp), 0xffffffff, size, size);
            mBitmapTaskOverdueBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_overdue_24dp), 0xff000000, size, size);
            Drawable arrowRight = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_forward_24dp);
            mBitmapTodayWhite = Util.colorizeDrawable(arrowRight, 0xffffffff, size, size, mRightToLeftLayout);
            mBitmapTodayBlack = Util.colorizeDrawable(arrowRight, 0xff000000, size, size, mRightToLeftLayout);


            // The add icon is sized from the big day text. It also receives mMapImageSize before
            // that value is capped below.
            size = (int) (mFontSizeDayBig * mDensity);
            mBitmapHeaderAdd = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_add_18dp), mWidgetProperties.getColorTextListHeader(), size, size, mMapImageSize, mMapImageSize);

            // Action icons never exceed the maximum height for item buttons.
            mMapImageSize = Math.min(mMapImageSize, (int) mResources.getDimension(R.dimen.appwidget_item_button_max_height));

            // Action icons are retinted only when one is missing, or when the title color or icon
            // size has changed since the last refresh, so unchanged refreshes reuse the bitmaps.
            if (mBitmapMap == null || mBitmapPhone == null || mBitmapEmail == null || mBitmapPostponeRed == null || mBitmapPostponeBlack == null || mLastColorTextTitle != mWidgetProperties.getColorTextTitle() || mLastMapImageSize != mMapImageSize) {
                mLastColorTextTitle = mWidgetProperties.getColorTextTitle();
                mLastMapImageSize = mMapImageSize;
                mBitmapMap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_map_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
                mBitmapPhone = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_local_phone_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
                mBitmapEmail = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_mail_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
                // The postpone icon is mirrored in right-to-left layouts. The red variant uses the
                // brand color instead of the title color.
                mBitmapPostponeRed = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_postpone_rtl_24dp : R.drawable.ic_postpone_24dp), ContextCompat.getColor(mContext, R.color.brand_red), mMapImageSize, mMapImageSize);
                mBitmapPostponeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, !mRightToLeftLayout ? R.drawable.ic_postpone_24dp : R.drawable.ic_postpone_rtl_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
            }

            // Reminder and location icons match the time text size in pixels. They are cached the
            // same way, keyed on the time color and that size.
            size = (int) (mFontSizeTimeAndLocation * mDensity);
            if (mBitmapReminderIcon == null || mBitmapLocationIcon == null || mLastColorTextTimeAndLocation != mWidgetProperties.getColorTextTimeAndLocation() || mLastTextIconSize != size) {
                mLastColorTextTimeAndLocation = mWidgetProperties.getColorTextTimeAndLocation();
                mLastTextIconSize = size;
                // Reminder text and the reminder icon use the time color at half alpha.
                mColorReminderText = Util.reduceAlphaOfColor(mLastColorTextTimeAndLocation, 0.5f);
                mBitmapReminderIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_notifications_active_18dp), mIsDayProWidget ? mFontColorDayProSidebarText2nd : mColorReminderText, size, size);
                mBitmapLocationIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_place_18dp), mIsDayProWidget ? mFontColorDayProSidebarText2nd : mLastColorTextTimeAndLocation, size, size);
            }

            // The formatter is rebuilt on every refresh so that a changed default locale is picked
            // up.
            if (mRightToLeftLayout && !mIs24h) {
                Locale locale = Locale.getDefault();
                mDateFormatHoursAmPm = new SimpleDateFormat(SharedDateTimeUtil
                        .getSimpleDateFormatPatternForTime(false, false, true, locale.getLanguage()), locale);
            }
        }
    }

    /**
     * Derives the text sizes from the box edge: big text is half the edge, small text a quarter,
     * and AM/PM text three sixteenths. A 64px box gives 32, 16 and 12. The margin grows with
     * layout and box size: 1dp for single line or boxes under 20dp, 2dp for double line or boxes
     * under 30dp, and 3dp for triple line.
     */
    private void initColorTimeBoxTools() {
        float textSizeBig = mColorImageSize[0] / 2f, textSizeSmall, textSizeAmPm;
        textSizeSmall = textSizeBig / 2;
        textSizeAmPm = textSizeSmall * 0.75f;

        if (mWidgetProperties.getListLayout() == 0 || mColorImageSize[0] < 20 * mDensity)
            mTextMargin = (int) (mDensity);
        else if (mWidgetProperties.getListLayout() == 1 || mColorImageSize[0] < 30 * mDensity)
            mTextMargin = (int) (2 * mDensity);
        else if (mWidgetProperties.getListLayout() == 2)
            mTextMargin = (int) (3 * mDensity);

        // The paints start white; the box drawers switch them to black or white for each item
        // before drawing.
        mRect = new Rect();
        mBigTextPaint = new Paint();
        mBigTextPaint.setAntiAlias(true);
        mBigTextPaint.setTextSize(textSizeBig);
        mBigTextPaint.setColor(0xffffffff);
        mBigTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setAntiAlias(true);
        mSmallTextPaint.setTextSize(textSizeSmall);
        mSmallTextPaint.setColor(0xffffffff);
        mSmallTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mAmPmTextPaint = new Paint();
        mAmPmTextPaint.setAntiAlias(true);
        mAmPmTextPaint.setTextSize(textSizeAmPm);
        mAmPmTextPaint.setColor(0xffffffff);
        mAmPmTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {}

    /**
     * A null item list counts as empty.
     */
    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public List<BaseItem> getItems() {
        return mItems;
    }

    /**
     * The dispatch order matters. The header id is checked first, then fake empty-day items (only
     * in agenda widgets that show empty days), then the list layout. A null list, null properties
     * or a position past the end give null.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        if (mItems != null && mItems.size() > position && mWidgetProperties != null) {
            // Header items created by addListHeaders carry this fixed id.
            if (mItems.get(position).getId().equals("appwidget.listitem.header.id:367482329")) {
                return getHeaderViewAt(position);
            } else if (mWidgetProperties.isShowEmptyDays() && mWidgetProperties.getWidgetType() == WidgetType.AGENDA
                    && mItems.get(position).getId().startsWith("fake_header_item")) {
                return getEmptyViewAt(position);
            } else if (mWidgetProperties.getListLayout() == 0) {
                return getSingleLineViewAt(position);
            } else if (mWidgetProperties.getListLayout() == 1) {
                return mIsDayProWidget ? getDayProDoubleLineViewAt(position) : getDoubleLineViewAt(position);
            } else if (mWidgetProperties.getListLayout() == 2) {
                return getTripleLineViewAt(position);
            }
        }
        return null;
    }

    /**
     * Fills the parts shared by all row layouts: text colors and sizes, mTimes, the today
     * background, location, next reminder, the map, phone and email buttons, the task checkbox,
     * postpone, strike-through and the row click intent. It must run before setColorBox for the
     * same item because it refills mTimes. It returns the same views object it was given.
     */
    private RemoteViews getListItemViewAt(BaseItem item, RemoteViews views, int position) {
        boolean isEvent = item instanceof Event;
        // Title color precedence: cancelled events get the half-alpha title color, then the item
        // color if title colorizing is on, then the sidebar color for day-pro, and otherwise the
        // configured title color.
        if (isEvent && (((Event) item).getEventCancelled()))
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mDisabledColorTextTitle);
        else if (mWidgetProperties.getColorizeTitle())
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", item.getColor());
        else if (mIsDayProWidget)
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mFontColorDayProSidebarText);
        else
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mWidgetProperties.getColorTextTitle());
        views.setFloat(R.id.appwidget_listitem_text_title, "setTextSize", mFontSizeTitle);
        views.setFloat(R.id.appwidget_listitem_text_time, "setTextSize", mFontSizeTimeAndLocation);
        views.setFloat(R.id.appwidget_listitem_text_endtime, "setTextSize", mFontSizeTimeAndLocation);
        if (mIsDayProWidget) {
            views.setInt(R.id.appwidget_listitem_text_time, "setTextColor", mFontColorDayProSidebarText2nd);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setTextColor", mFontColorDayProSidebarText2nd);
        } else if (isEvent && ((Event) item).getEventCancelled()) {
            views.setInt(R.id.appwidget_listitem_text_time, "setTextColor", mDisabledColorTextTimeAndLocation);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setTextColor", mDisabledColorTextTimeAndLocation);
        } else {
            views.setInt(R.id.appwidget_listitem_text_time, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
            views.setInt(R.id.appwidget_listitem_text_endtime, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
        }

        // All-day items are positioned with the UTC calendar and timed items with the local one.
        Calendar calendar = item.isAllDay() ? mCalendarUTC : mCalendar;
        calendar.setTimeInMillis(item.getBegin());
        int startDay = item.getStartDay();
        DateTimeUtil.getListItemTimes(mTimes, item, mContext, mIs24h, mWidgetProperties.isListShowEndTime(), mCurrentYear, mJulianToday, false, mWidgetProperties.getAllDayIndicators());

        // In right-to-left 12-hour mode the AM/PM slot is not drawn separately. For afternoon
        // items the begin time is reformatted with the hour formatter, and the slot is always
        // cleared so the box draws no AM/PM text.
        if (mRightToLeftLayout && !mIs24h){
            if (mTimes[2].equals(mContext.getString(R.string.pm)))
                mTimes[0] = SharedDateTimeUtil.getTimeAsText(item.getStartMinute(), mCalendar , mDateFormatHoursAmPm, false);
            mTimes[2] = "";
        }

        // Agenda rows use three background rules, which the empty-day and header rows share. If
        // the list and today colors are equal and the divider is hidden or opaque, every row is
        // transparent. If the today color is opaque, today's rows use it and other rows stay
        // transparent. Otherwise, other rows get the list color. Subtasks follow their parent
        // rather than their own start day.
        if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA) {
            if (mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
            } else if (Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 0xFF && mDividerNotShownOrFullyOpaque) {
                if (startDay == mJulianToday && !item.isFlagBoolean3())
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                else if (item.isFlagBoolean3()) {
                    // filterItems sets flagBoolean3 on subtasks and places each subtask after its
                    // parent, so the parent search walks backwards from the previous row.
                    if (happensParentTaskToday(position - 1, (Task) item))
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    else
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
                } else
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
            } else {
                if (startDay == mJulianToday && !item.isFlagBoolean3())
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                else if (item.isFlagBoolean3()) {
                    if (happensParentTaskToday(position - 1, (Task) item))
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    else
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                } else
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
            }
        }


        views.setFloat(R.id.appwidget_listitem_text_location, "setTextSize", mFontSizeTimeAndLocation);
        views.setFloat(R.id.appwidget_listitem_text_reminder, "setTextSize", mFontSizeTimeAndLocation);

        if (mIsDayProWidget) {
            views.setInt(R.id.appwidget_listitem_text_location, "setTextColor", mFontColorDayProSidebarText);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setTextColor", mFontColorDayProSidebarText2nd);
        } else {
            if ((item instanceof Event) && ((Event) item).getEventCancelled())
                views.setInt(R.id.appwidget_listitem_text_location, "setTextColor", mDisabledColorTextTimeAndLocation);
            else
                views.setInt(R.id.appwidget_listitem_text_location, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
            views.setInt(R.id.appwidget_listitem_text_reminder, "setTextColor", mColorReminderText);
        }

        if (!TextUtils.isEmpty(item.getLocation()) && mWidgetProperties.isListShowLocation()) {
            views.setTextViewText(R.id.appwidget_listitem_text_location, item.getLocation());
            if (mBitmapLocationIcon != null) {
                views.setImageViewBitmap(R.id.appwidget_listitem_text_location_icon, mBitmapLocationIcon);
                views.setViewVisibility(R.id.appwidget_listitem_text_location_icon, View.VISIBLE);
            }
            views.setViewVisibility(R.id.appwidget_listitem_text_location, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_text_location, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_text_location_icon, View.GONE);
        }

        // Shows the next reminder still to fire. Among reminders whose trigger time, begin minus
        // minutes, is still in the future, the one with the most minutes fires first. For example,
        // with begin in 2 hours and reminders at 10, 60 and 180 minutes, 180 has already passed,
        // so 60 is shown. The value -11111 means none is pending.
        if (item.isHasReminders() && mWidgetProperties.isListShowReminder()) {
            // Reminders are read through the content resolver with the calling identity cleared,
            // so the query runs as this app rather than as the host process that called in. The
            // identity is restored right after.
            long identityToken = Binder.clearCallingIdentity();
            ArrayList<BaseReminder> reminders = item.getReminders(mContext.getContentResolver());
            Binder.restoreCallingIdentity(identityToken);
            int minutesLess = -11111;
            // The trigger times are measured from the multi-day original begin rather than from
            // getBegin.
            long begin = item.getMultiDayOriginalBegin();
            for (BaseReminder reminder : reminders) {
                if (begin - reminder.getMinutes() * 60000L > System.currentTimeMillis())
                    if (reminder.getMinutes() > minutesLess)
                        minutesLess = reminder.getMinutes();
            }

            if (minutesLess != -11111) {
                String reminderTime;
                // Birthdays, and items that use all-day reminders, get their own reminder-time
                // formatting.
                if ((item instanceof Birthday) || EventUtil.useAllDayReminders(item))
                    reminderTime = DateTimeUtil.formatBirthdayAndAllDayReminderTime(mContext, minutesLess, true);
                else
                    reminderTime = DateTimeUtil.formatMinutes(mContext, minutesLess, true);
                views.setTextViewText(R.id.appwidget_listitem_text_reminder, reminderTime);
                if (mBitmapReminderIcon != null)
                    views.setImageViewBitmap(R.id.appwidget_listitem_text_reminder_icon, mBitmapReminderIcon);
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder_icon, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder_icon, View.GONE);
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_text_reminder_icon, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_text_reminder, View.GONE);
        }

        // The map button appears only for items with a location; its fill-in intent carries the
        // address from Util.getItemAddress.
        if (mWidgetProperties.isListShowLocationButton() && mBitmapMap != null && !TextUtils.isEmpty(item.getLocation())) {
            views.setViewVisibility(R.id.appwidget_listitem_image_location, View.VISIBLE);
            views.setImageViewBitmap(R.id.appwidget_listitem_image_location, mBitmapMap);
            if (mSetIntents) {
                Bundle b = new Bundle();
                b.putString("appwidget.factory.intent.extra.location", Util.getItemAddress(mContext, item));
                Intent intent = new Intent();
                intent.putExtras(b);
                views.setOnClickFillInIntent(R.id.appwidget_listitem_image_location, intent);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_image_location, View.GONE);
        }

        // Phone and email buttons are considered only when one of them is enabled; the phone
        // button also needs calling capability. Neither is shown for items whose flagBoolean2 is
        // set, which filterItems copies from Task.isStatus.
        if ((mWidgetProperties.isListShowPhoneButton() && mCanMakePhoneCalls) || mWidgetProperties.isListShowEmailButton()) {
            if (mWidgetProperties.isListShowPhoneButton() && mBitmapPhone != null && item.getPhoneNumbers() != null && item.getPhoneNumbers().length > 0 && !item.isFlagBoolean2()) {
                if (mBitmapPhone != null) {
                    views.setViewVisibility(R.id.appwidget_listitem_phone_location, View.VISIBLE);
                    views.setImageViewBitmap(R.id.appwidget_listitem_phone_location, mBitmapPhone);
                }
                if (mSetIntents) {
                    Bundle b = new Bundle();
                    b.putStringArray("appwidget.factory.intent.extra.numbers.to.call", item.getPhoneNumbers());
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_phone_location, intent);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_phone_location, View.GONE);
            }

            if (mWidgetProperties.isListShowEmailButton() && mBitmapEmail != null && item.getEmailAddresses() != null && item.getEmailAddresses().length > 0 && !item.isFlagBoolean2()) {
                if (mBitmapEmail != null) {
                    views.setViewVisibility(R.id.appwidget_listitem_email_location, View.VISIBLE);
                    views.setImageViewBitmap(R.id.appwidget_listitem_email_location, mBitmapEmail);
                }
                if (mSetIntents) {
                    Bundle b = new Bundle();
                    b.putStringArray("appwidget.factory.intent.extra.emails.to.wrote.to", item.getEmailAddresses());
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_email_location, intent);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_email_location, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_phone_location, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_email_location, View.GONE);
        }

        setListItemIntent(views, item, R.id.appwidget_listitem);

        // flagBoolean1 marks tasks and headers. The checkbox intent sends the item and parent ids,
        // the inverse of flagBoolean2 as the new status, and this widget id for the refresh.
        if (item.isFlagBoolean1() && !mWidgetProperties.isHideTaskCheckBox()) {
            if (mSetIntents) {
                Bundle b = new Bundle();
                b.putString("appwidget.factory.intent.extra.task.item.id", item.getItemId());
                b.putString("appwidget.factory.intent.extra.task.parent.id", ((Task) item).getParentTaskId());
                b.putBoolean("appwidget.factory.intent.extra.task.status", !item.isFlagBoolean2());
                b.putIntArray("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});

                Intent intent = new Intent();
                intent.putExtras(b);
                views.setOnClickFillInIntent(R.id.appwidget_listitem_image_task, intent);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_image_task, View.GONE);
        }

        // Starts hidden. It is shown only for tasks without flagBoolean2 that ended before now,
        // end today or earlier, or were moved to today.
        views.setViewVisibility(R.id.appwidget_listitem_image_postpone, View.GONE);
        if (mWidgetProperties.isListShowPostponeButton() && item.isFlagBoolean1() && !item.isFlagBoolean2() &&
                ((((item.getDtend() > 0 && item.getDtend() < mCalendarNow.getTimeInMillis()) || item.getEndDay() <= mJulianToday) ||
                        (item instanceof Task && ((Task) item).isMovedToToday()))
                )
                ) {
            boolean isMovedToday = item instanceof Task && ((Task) item).isMovedToToday()
                    && ((Task) item).getBeginBeforeMoveToToday() != item.getBegin();
            // With a postpone time setting of 0, a task ending today that was not moved from
            // another day keeps the button hidden. isMovedToday also requires the begin to differ
            // from the begin recorded before the move.
            if (Settings.Tasks.getTasksPostponeTime(mContext) == 0 && item.getEndDay() == mJulianToday && !isMovedToday) {
                views.setViewVisibility(R.id.appwidget_listitem_image_postpone, View.GONE);
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_image_postpone, View.VISIBLE);
                if (mIsDayProWidget) {
                    if ((!TextUtils.isEmpty(mTimes[0]) || !TextUtils.isEmpty(mTimes[1])) && !isMovedToday && (item.getDtend() >= mCalendarNow.getTimeInMillis() || item.isAllDay())) {
                        if (mBitmapPostponeBlack != null)
                            views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeBlack);
                    } else if (mBitmapPostponeRed != null)
                        views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeRed);
                } else {
                    if (mBitmapPostponeBlack != null)
                        views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeBlack);
                }
                if (mSetIntents) {
                    Bundle b = new Bundle();
                    // The whole item travels as Gson JSON, together with this widget id.
                    b.putString("appwidget.factory.intent.extra.task.postpone", Util.getGson().toJson(item));
                    b.putIntArray("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});

                    Intent intent = new Intent();
                    intent.putExtras(b);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_image_postpone, intent);
                }
            }
        }

        views.setViewVisibility(R.id.appwidget_listitem_linked_contact_badge, View.GONE);

        views.setTextViewText(R.id.appwidget_listitem_text_title, item.getEventTitleOrNoTitle(mContext));
        // Strike-through: cancelled events strike only the title, and items with flagBoolean2
        // strike every text. Each branch sets the complete paint flags, since setPaintFlags
        // replaces them rather than adding to them.
        if (isEvent && ((Event) item).getEventCancelled()) {
            views.setInt(R.id.appwidget_listitem_text_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setInt(R.id.appwidget_listitem_text_time, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_location, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        } else if (item.isFlagBoolean2()) {
            views.setInt(R.id.appwidget_listitem_text_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setInt(R.id.appwidget_listitem_text_time, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setInt(R.id.appwidget_listitem_text_location, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            views.setInt(R.id.appwidget_listitem_text_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_time, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_location, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        }

        return views;
    }

    /**
     * Attaches the click fill-in intent for viewId, with the item id, the begin and end times and
     * a type code. The task flag is checked first, then Event, then Birthday; an item matching
     * none of these gets no type extra. Nothing is attached when intents are disabled.
     */
    private void setListItemIntent(RemoteViews views, BaseItem item, int viewId) {
        if (mSetIntents) {
            Bundle b = new Bundle();
            if (item.isFlagBoolean1())
                b.putInt("appwidget.factory.intent.extra.item.type", 34672342);
            else if (item instanceof Event)
                b.putInt("appwidget.factory.intent.extra.item.type", 12399712);
            else if (item instanceof Birthday)
                b.putInt("appwidget.factory.intent.extra.item.type", 12399720);

            b.putString("appwidget.factory.intent.extra.item.id", item.getItemId());
            b.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());
            b.putLong("appwidget.factory.intent.extra.item.end.time", item.getEnd());

            Intent intent = new Intent();
            intent.putExtras(b);
            views.setOnClickFillInIntent(viewId, intent);
        }
    }

    /**
     * Walks backwards from position to row 0, looking for a row whose id equals the task's parent
     * id and that starts today. It returns false when no such row is found before the top. The
     * cost grows with the distance back to the parent.
     */
    private boolean happensParentTaskToday(int position, Task task) {
        while (position >= 0) {
            if (mItems.get(position).getId().equals(task.getParentTaskId()) && mItems.get(position).getStartDay() == mJulianToday)
                return true;
            position--;
        }
        return false;
    }

    /**
     * Renders a fake empty-day row. A transparent spacer keeps the title aligned with item text,
     * the same three background rules as item rows apply, and a click starts a new-item edit at
     * that day's begin.
     */
    public RemoteViews getEmptyViewAt(int position) {
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_empty);

        final BaseItem item = mItems.get(position);
        setColorBoxTransparent(views, item);

        if (mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
            views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
        } else if (Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 0xFF && mDividerNotShownOrFullyOpaque) {
            if (item.getStartDay() == mJulianToday)
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
            else
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
        } else {
            if (item.getStartDay() == mJulianToday)
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
            else
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
        }

        // Empty rows draw their title in the time/location color, not in the title color.
        if (mIsDayProWidget)
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mFontColorDayProSidebarText);
        else
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
        views.setFloat(R.id.appwidget_listitem_text_title, "setTextSize", mFontSizeTitle);
        views.setTextViewText(R.id.appwidget_listitem_text_title, item.getEventTitleOrNoTitle(mContext));

        if (mSetIntents) {
            Intent intent;
            intent = new Intent(mContext, WidgetProvider.class);
            intent.setAction("appwidget.factory.intent.action.list.item");
            Bundle b = new Bundle();
            b.putInt("appwidget.factory.intent.extra.item.edit.type", 12399712);
            b.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());
            intent.putExtras(b);
            views.setOnClickFillInIntent(R.id.appwidget_listitem, intent);
        }

        return views;
    }

    /**
     * Renders a header only for items with flagBoolean1, which addListHeaders sets; any other item
     * gives null. The single-line layout uses the compact header layout. Today is detected by
     * comparing the title with the today string that setHeaderItemDate assigns.
     */
    public RemoteViews getHeaderViewAt(int position) {
        RemoteViews views = null;

        if (mItems.get(position).isFlagBoolean1()) {

            final BaseItem item = mItems.get(position);
            if (mWidgetProperties.getListLayout() == 0)
                views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_header_single);
            else
                views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_header);

            if (item == null)
                return views;

            // With indented headers, the transparent color-box spacer is reused as padding so the
            // date lines up with item text; its background follows the row background rules.
            if (mWidgetProperties.isIndentHeader()) {
                Bitmap bitmap = setColorBoxTransparent(views, item);
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.appwidget_listitem_diver_padding_image, bitmap);
                    views.setViewVisibility(R.id.appwidget_listitem_diver_padding_image, View.VISIBLE);
                    if (mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
                        views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", 0);
                    } else if (Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 0xFF && mDividerNotShownOrFullyOpaque) {
                        if (item.getTitle().equals(mContext.getString(R.string.today)))
                            views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                        else
                            views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", 0);
                    } else {
                        if (item.getTitle().equals(mContext.getString(R.string.today)))
                            views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                        else
                            views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                    }
                } else
                    views.setViewVisibility(R.id.appwidget_listitem_diver_padding_image, View.GONE);
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.GONE);
                views.setViewVisibility(R.id.appwidget_listitem_diver_padding_image, View.GONE);
            }


            if (mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
                views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", 0);
            } else if (Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 0xFF && mDividerNotShownOrFullyOpaque) {
                if (item.getTitle().equals(mContext.getString(R.string.today))) {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                } else {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", 0);
                    views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", 0);
                }
            } else {
                if (item.getTitle().equals(mContext.getString(R.string.today))) {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                } else {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                    views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                }
            }

            views.setInt(R.id.appwidget_listitem_text_big, "setTextColor", mWidgetProperties.getColorTextListHeader());
            views.setFloat(R.id.appwidget_listitem_text_big, "setTextSize", mFontSizeDayBig);
            views.setInt(R.id.appwidget_listitem_text_small, "setTextColor", mWidgetProperties.getColorTextListHeader());
            views.setFloat(R.id.appwidget_listitem_text_small, "setTextSize", mFontSizeDaySmall);
            views.setTextViewText(R.id.appwidget_listitem_text_big, item.getTitle());

            // Week numbers are skipped for the no-due-date header, whose dtstart is MAX_VALUE. The
            // today header has begin 0 from setHeaderItemDate, so today's calendar supplies its
            // week.
            if (mWidgetProperties.isShowWeekNumbers() && item.getDtstart() != Long.MAX_VALUE) {
                int weekNumber;
                if (item.getBegin() == 0)
                    weekNumber = mCalendarToday.get(Calendar.WEEK_OF_YEAR);
                else {
                    mCalendarWeekNumber.setTimeInMillis(item.getBegin());
                    weekNumber = mCalendarWeekNumber.get(Calendar.WEEK_OF_YEAR);
                }
                String weekNumberString = mContext.getString(R.string.agenda_weeknumber_short_format, weekNumber);
                // The small line joins the weekday description, a comma with two spaces, and the
                // formatted week; without a description, only the week is shown.
                views.setTextViewText(R.id.appwidget_listitem_text_small, !TextUtils.isEmpty(item.getDescription()) ? item.getDescription() + ",  " + weekNumberString : weekNumberString);
            } else {
                views.setTextViewText(R.id.appwidget_listitem_text_small, item.getDescription());
            }

            if (mWidgetProperties.getHeaderDivider()) {
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_layout, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_bottom, View.VISIBLE);
                views.setInt(R.id.appwidget_layout_divider_padding, "setBackgroundColor", mWidgetProperties.getColorDivider());
            } else {
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_layout, View.GONE);
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_bottom, View.GONE);
            }

            if (mSetIntents) {
                Bundle b = new Bundle();
                // Clicking the header sends a fixed page index and the day's begin time.
                b.putInt("appwidget.factory.intent.extra.viewpager.position", 3);
                b.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());

                Intent intent = new Intent();
                intent.putExtras(b);
                views.setOnClickFillInIntent(R.id.appwidget_listitem, intent);
            }

            // The add button uses the same new-item fill-in as empty rows, at this day's begin.
            if (mWidgetProperties.isShowHeaderAddButtons()) {
                if (mBitmapHeaderAdd != null) {
                    views.setImageViewBitmap(R.id.appwidget_layout_button_add_event_task_item, mBitmapHeaderAdd);
                    views.setViewVisibility(R.id.appwidget_layout_button_add_event_task_item, View.VISIBLE);
                }
                if (mSetIntents) {
                    Intent intent;
                    intent = new Intent(mContext, WidgetProvider.class);
                    intent.setAction("appwidget.factory.intent.action.list.item");
                    Bundle b = new Bundle();
                    b.putInt("appwidget.factory.intent.extra.item.edit.type", 12399712);
                    b.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());
                    intent.putExtras(b);
                    views.setOnClickFillInIntent(R.id.appwidget_layout_button_add_event_task_item, intent);
                }
            } else
                views.setViewVisibility(R.id.appwidget_layout_button_add_event_task_item, View.GONE);
        }

        return views;
    }

    /**
     * Picks the color-box drawer by color-box layout 0 to 5. Layout 0 draws nothing except a
     * transparent indent for subtasks. Layouts 2 and 5 draw the time box from mTimes, so
     * getListItemViewAt must have run first. Exceptions from layout 5 are logged instead of
     * propagating.
     */
    private void setColorBox(RemoteViews views, BaseItem item) {
        if (mIsDayProWidget)
            setSmallItemColorBarWithNoIndention(views, item);
        else
            switch (mWidgetProperties.getColorBoxLayout()) {
                case 0:
                    if (item.isFlagBoolean3())
                        setItemTransparentSubTask(views);
                    else
                        views.setViewVisibility(R.id.appwidget_listitem_image_color, View.GONE);
                    break;
                case 1:
                    setItemColor(views, item);
                    break;
                case 2:
                    setItemColorTimeBox(views, item, mTimes[0], mTimes[1], mTimes[2]);
                    break;
                case 3:
                    setItemColorBar(views, item);
                    break;
                case 4:
                    setItemColorIndicatorBox(views, item);
                    break;
                case 5:
                    try {
                        setEmoticonIfAvailable(views, item, mTimes[0], mTimes[1], mTimes[2]);
                    } catch (Exception ex) {
                        LogUtil.logException(ex);
                    }
                    break;
            }
    }

    /**
     * Single-line row: shared fields, then the color box, then one time field. Timed items put
     * slot 3 in the end-time field when agenda end times are on, and in the time field otherwise;
     * all-day items hide both fields.
     */
    public RemoteViews getSingleLineViewAt(int position) {
        final BaseItem item = mItems.get(position);
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_single);
        views = getListItemViewAt(item, views, position);

        setColorBox(views, item);

        if (!item.isAllDay()) {
            if (mWidgetProperties.isListShowEndTime() && mWidgetProperties.getWidgetType() == WidgetType.AGENDA) {
                views.setTextViewText(R.id.appwidget_listitem_text_endtime, mTimes[3]);
                views.setViewVisibility(R.id.appwidget_listitem_text_endtime, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
            } else {
                views.setTextViewText(R.id.appwidget_listitem_text_time, mTimes[3]);
                views.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_listitem_text_endtime, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_text_endtime, View.GONE);
        }

        // Day-pro rows replace the time with an overdue label for items that are already past.
        if (mIsDayProWidget) {
            if ((item.getDtend() < mCalendarNow.getTimeInMillis() && !item.isAllDay()) || (item.getEndDay() < mJulianToday && item.isAllDay())) {
                views.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
                views.setTextViewText(R.id.appwidget_listitem_text_time, mContext.getString(R.string.overdue));
            } else
                views.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
        }

        return views;
    }

    /**
     * Double-line row: shared fields, then the color box, then the second-line time text from
     * showPaddingAndDateText.
     */
    public RemoteViews getDoubleLineViewAt(int position) {
        RemoteViews views;

        final BaseItem item = mItems.get(position);
        views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_double);
        views = getListItemViewAt(item, views, position);

        setColorBox(views, item);

        showPaddingAndDateText(views, item, false);

        return views;
    }

    /**
     * Day-pro double-line row. The reminder line is shown for a location, reminders or past items;
     * when it is shown the title is limited to one line, and otherwise to two.
     */
    public RemoteViews getDayProDoubleLineViewAt(int position) {
        RemoteViews views;

        final BaseItem item = mItems.get(position);
        views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_double_daypro);
        views = getListItemViewAt(item, views, position);

        setColorBox(views, item);

        // Past means a timed item ending before now, or an all-day item ending before today.
        boolean flag = (item.getDtend() < mCalendarNow.getTimeInMillis() && !item.isAllDay()) || (item.getEndDay() < mJulianToday && item.isAllDay());
        if ((!TextUtils.isEmpty(item.getLocation()) && mWidgetProperties.isListShowLocation()) || (item.isHasReminders() && mWidgetProperties.isListShowReminder()) || flag) {
            views.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.VISIBLE);
            views.setInt(R.id.appwidget_listitem_text_title, "setMaxLines", 1);

            if (flag) {
                views.setTextViewText(R.id.appwidget_listitem_text_time, mContext.getString(R.string.overdue));
                views.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
            } else
                views.setTextViewText(R.id.appwidget_listitem_text_time, "");
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.GONE);
            views.setInt(R.id.appwidget_listitem_text_title, "setMaxLines", 2);
        }

        return views;
    }

    /**
     * Triple-line row, built like the double-line row but with the triple layout and the triple
     * handling of empty time lines.
     */
    public RemoteViews getTripleLineViewAt(int position) {
        final BaseItem item = mItems.get(position);
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_triple);
        views = getListItemViewAt(item, views, position);

        setColorBox(views, item);

        showPaddingAndDateText(views, item, true);

        return views;
    }

    /**
     * Fills the time line of double and triple rows, in this order. Undated top-level tasks, or
     * subtasks of undated parents (flagBoolean4), under sort orders below 2 show nothing, and
     * triple rows drop their reminder line. Birthdays show their collection name, and other
     * undated items show the no-due-date text. Otherwise slot 3 is shown; subtasks starting on a
     * different day than their parent (flagLong1) get their own date first.
     */
    private void showPaddingAndDateText(RemoteViews views, BaseItem item, boolean triple) {
        views.setBoolean(R.id.appwidget_listitem_text_title, "setSingleLine", !mWidgetProperties.isShowFullTitle());
        if (mShowPaddingSmall)
            views.setViewVisibility(R.id.appwidget_padding_view_small, View.VISIBLE);
        else
            views.setViewVisibility(R.id.appwidget_padding_view_small, View.GONE);

        views.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.VISIBLE);
        views.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);

        if (item instanceof Task && item.getDtstart() == Long.MAX_VALUE && (!item.isFlagBoolean3() || item.isFlagBoolean4()) && mWidgetProperties.getSortOrder() < 2) {

            views.setTextViewText(R.id.appwidget_listitem_text_time, "");
            if (triple) {
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.GONE);
                views.setViewVisibility(R.id.appwidget_padding_view_small, View.VISIBLE);
            }
        } else if (item instanceof Birthday) {
            views.setTextViewText(R.id.appwidget_listitem_text_time, item.getCollectionName());
        } else if (item.getDtstart() == Long.MAX_VALUE) {
            views.setTextViewText(R.id.appwidget_listitem_text_time, mContext.getString(R.string.no_due_date));
        } else if (!TextUtils.isEmpty(mTimes[3])) {
            if (item.isFlagBoolean3() && item.getFlagLong1() != item.getStartDay()) {
                mCalendar.setTimeInMillis(item.getBegin());
                // The prefix is a space, the short month name and the day of month, followed by a
                // comma and slot 3.
                String dateText = " " + mCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + mCalendar.get(Calendar.DAY_OF_MONTH);
                views.setTextViewText(R.id.appwidget_listitem_text_time, dateText + ", " + mTimes[3]);
            } else {
                views.setTextViewText(R.id.appwidget_listitem_text_time, mTimes[3]);
            }
        } else {
            // When there is no time text and the all-day indicator setting is below 2, triple rows
            // collapse the line, while double rows keep its space invisible so the row height
            // stays the same.
            views.setTextViewText(R.id.appwidget_listitem_text_time, "");
            if (mAllDayIndicator < 2)
                if (triple)
                    views.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
                else
                    views.setViewVisibility(R.id.appwidget_listitem_text_time, View.INVISIBLE);
        }
    }

    /**
     * Placeholder shown while rows load. Agenda widgets apply the same transparency rule as rows,
     * and the text uses the header color. Null properties give null.
     */
    @Override
    public RemoteViews getLoadingView() {
        RemoteViews views = null;
        if (mWidgetProperties != null) {
            views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_loading);

            if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA) {
                if ((mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() || Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 255) && mDividerNotShownOrFullyOpaque) {
                    views.setInt(R.id.appwidget_listitem_text_loading, "setBackgroundColor", 0);
                } else {
                    views.setInt(R.id.appwidget_listitem_text_loading, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                }
            }

            views.setInt(R.id.appwidget_listitem_text_loading, "setTextColor", mWidgetProperties.getColorTextListHeader());
        }
        return views;
    }

    /**
     * Matches the eight layouts this factory inflates: loading, empty, two header layouts, and the
     * single, double, day-pro double and triple rows.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }

    /**
     * Row ids are positions and are not stable, since headers are inserted and the list is rebuilt
     * on every refresh.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Draws a transparent spacer as wide as the color box, or as the color bar for layout 3, and
     * makes it invisible so text aligns with rows that have a box. Its height is 2px, except on
     * empty-day rows, which take the smaller of the box edge and the title height, 20% taller in
     * the triple layout. Layout 0 hides the box and returns null. Example: box 54 and title 16 at
     * density 2 give height 32, or 38 in triple.
     */
    private Bitmap setColorBoxTransparent(@NonNull RemoteViews views, @NonNull BaseItem item) {
        if (mWidgetProperties.getColorBoxLayout() == 0) {
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.GONE);
            return null;
        } else {
            int height = 2;

            if (item.getId().startsWith("fake_header_item")) {
                height = (int) Math.min(mColorImageSize[0], mFontSizeTitle * mDensity);

                if (mWidgetProperties.getListLayout() == 2) height *= 1.2f;
            }

            Bitmap bitmap = Bitmap.createBitmap(mWidgetProperties.getColorBoxLayout() == 3 ?
                    Math.max(mColorImageSize[0] / 4, (int) (3 * mDensity)) : mColorImageSize[0], height, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.INVISIBLE);
            }
            return bitmap;
        }
    }

    /**
     * Transparent indent for subtasks when no color box is drawn: mPaddingSubTask wide, 75% of
     * that in multi-line layouts, and 2px tall.
     */
    private void setItemTransparentSubTask(@NonNull RemoteViews views) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(mWidgetProperties.getListLayout() != 0 ? (int) (mPaddingSubTask * 0.75f) : mPaddingSubTask, 2, conf);

        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            mColorImagePaint.setColor(0x00000000);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mColorImagePaint);

            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Solid square box in the item color. Subtasks get a transparent left indent of
     * mPaddingSubTask, which needs ARGB_8888 because RGB_565 has no alpha. A box of 54 with an
     * indent of 27 gives an 81 by 54 bitmap filled from x 27. Cancelled events are drawn at alpha
     * 150 of 255.
     */
    private void setItemColor(@NonNull RemoteViews views, @NonNull BaseItem item) {
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        int padding = 0;
        if (item.isFlagBoolean3()) {
            conf = Bitmap.Config.ARGB_8888;
            padding = mPaddingSubTask;
        }
        Bitmap bitmap = Bitmap.createBitmap(padding + mColorImageSize[0], mColorImageSize[0], conf);

        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            mColorImagePaint.setColor(item.getColor());
            canvas.drawRect(padding, 0, canvas.getWidth(), canvas.getHeight(), mColorImagePaint);

            setListItemIntent(views, item, R.id.appwidget_listitem_image_color);

            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
            if (item instanceof Event && ((Event) item).getEventCancelled())
                views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 150);
            else
                views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 255);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Narrow bar, a quarter of the box or at least 3dp wide, with the same subtask indent and
     * cancelled alpha as setItemColor.
     */
    private void setItemColorBar(@NonNull RemoteViews views, @NonNull BaseItem item) {
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        int padding = 0;
        if (item.isFlagBoolean3()) {
            conf = Bitmap.Config.ARGB_8888;
            padding = mPaddingSubTask;
        }

        Bitmap bitmap = Bitmap.createBitmap(padding + Math.max(mColorImageSize[0] / 4, (int) (3 * mDensity)), mColorImageSize[0], conf);

        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            mColorImagePaint.setColor(item.getColor());
            canvas.drawRect(padding, 0, canvas.getWidth(), canvas.getHeight(), mColorImagePaint);

            if (item instanceof Event && ((Event) item).getEventCancelled())
                views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 150);
            else
                views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 255);

            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Bar a fifth of the box or at least 2dp wide, with no indent. Subtasks get the bitmap but
     * invisible, so the spacing stays. The method also applies fixed small paddings and hides the
     * emoticon view.
     */
    private void setSmallItemColorBarWithNoIndention(@NonNull RemoteViews views, @NonNull BaseItem item) {
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(mColorImageSize[0] / 5, (int) (2 * mDensity)), mColorImageSize[0], conf);

        if (bitmap != null) {
            if (!item.isFlagBoolean3()) {
                Canvas canvas = new Canvas(bitmap);
                mColorImagePaint.setColor(item.getColor());
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mColorImagePaint);

                if (item instanceof Event && ((Event) item).getEventCancelled())
                    views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 150);
                else
                    views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 255);

                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
            } else {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.INVISIBLE);
            }
        }

        views.setViewPadding(R.id.appwidget_listitem_image_color, mPaddingListItemLittle, mPaddingListItemLittle, 0, mPaddingListItemLittle);
        views.setViewPadding(R.id.appwidget_listitem_single_text_layout, mPaddingListItemLittle, 0, 0, 0);
        views.setViewVisibility(R.id.appwidget_listitem_emoticon, View.GONE);
    }

    /**
     * Box showing the days until the item ends. daysTo is the end day minus today; undated items
     * use MAX_VALUE and show no text. Text or the today arrow is drawn only when the box is over
     * 14dp.
     */
    private void setItemColorIndicatorBox(@NonNull RemoteViews views, @NonNull BaseItem item) {
        int padding = 0;
        int size = mColorImageSize[0] + padding;
        Bitmap.Config conf = Bitmap.Config.RGB_565;

        // A nonzero value selects black text and the black today icon. It is cleared to 0 (white)
        // unless the always-black setting is on, or per-item adjustment reports that the item
        // color does not take white text.
        int textOnColorIsWhite = 1;

        Bitmap bitmap = Bitmap.createBitmap(size, mColorImageSize[0], conf);
        if (bitmap != null) {

            Canvas canvas = new Canvas(bitmap);
            if (item != null && !item.isFlagBoolean3()) {
                mColorImagePaint.setColor(item.getColor());
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mColorImagePaint);

                if (!mEventTextColorAlwaysBlack && (!mAdjustColorBoxTextColor || item.getTextColorOnColoredBgIsWhite()))
                    textOnColorIsWhite = 0;

                int daysTo = item.getEndDay() - mJulianToday;
                if (item.getDtstart() == Long.MAX_VALUE)
                    daysTo = Integer.MAX_VALUE;

                if (mColorImageSize[0] > 14 * mDensity) {
                    String daysText;
                    // Labels are clamped. Below -99 shows -99, other negatives show as they are, 0
                    // draws the today arrow instead of text, 1 to 99 show with a plus sign, and
                    // above 99 shows >99. Right-to-left layouts format the number with
                    // Util.getLanguageSpecificDigit.
                    if (daysTo < -99) {
                        daysText = mRightToLeftLayout ? Util.getLanguageSpecificDigit(-99) : "-99";
                    } else if (daysTo < 0) {
                        daysText = mRightToLeftLayout ? Util.getLanguageSpecificDigit(daysTo) : Integer.toString(daysTo);
                    } else if (daysTo == 0) {
                        int startX = canvas.getWidth() / 2 - mBitmapTodayWhite.getWidth() / 2;
                        int startY = canvas.getHeight() / 2 - mBitmapTodayWhite.getHeight() / 2;
                        canvas.drawBitmap(textOnColorIsWhite != 0 ? mBitmapTodayBlack : mBitmapTodayWhite, startX, startY, mBigTextPaint);
                        daysText = null;
                    } else if (daysTo != Integer.MAX_VALUE) {
                        if (daysTo > 99) {
                            daysText = mRightToLeftLayout ? Util.getLanguageSpecificDigit(99) : ">99";
                        } else
                            daysText = "+" + (mRightToLeftLayout ? Util.getLanguageSpecificDigit(daysTo) : Integer.toString(daysTo));
                    } else
                        daysText = null;

                    if (daysText != null) {

                        mBigTextPaint.getTextBounds(daysText, 0, daysText.length(), mRect);
                        float bigTextHeight = mRect.height();
                        float bigTextWidth = mRect.width();

                        // Centers the text. A module of text height plus 1 plus two margins is
                        // centered vertically, and the baseline sits one margin above the module's
                        // bottom. Example: box 54, margin 2, text 18 wide and 20 tall: the module
                        // is 25 and the baseline 37.5; the bordered width is 18+2+4 = 24, so x = 2
                        // + 15 = 17.
                        int textmodule = (int) bigTextHeight + 1 + 2 * mTextMargin;
                        int textWidthBorders = (int) (bigTextWidth + mTextMargin) + 2 * mTextMargin;

                        float startXBigtext = mTextMargin + (size - padding - textWidthBorders) / 2f,
                                startYBigtext = (mColorImageSize[0] - textmodule) / 2f + textmodule - mTextMargin;

                        if (textOnColorIsWhite != 0) {
                            mBigTextPaint.setColor(0xff000000);
                        } else {
                            mBigTextPaint.setColor(0xffffffff);
                        }
                        canvas.drawText(daysText, startXBigtext, startYBigtext, mBigTextPaint);
                    }
                }

                if (item instanceof Event && ((Event) item).getEventCancelled())
                    views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 150);
                else
                    views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 255);
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
            } else {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.INVISIBLE);
            }
        }
    }


    /**
     * Box with the begin time in big text and the end time in small text to its right. The AM/PM
     * text shares the big text's baseline, at the same x as the small text. Undated items, and
     * boxes of 14dp or less, show only the color. When both times are empty on a dated item, the
     * overdue icon is centered instead.
     */
    private void setItemColorTimeBox(@NonNull RemoteViews views, @NonNull BaseItem item, @NonNull String originalBeginTime, @NonNull String originalEndTime, @NonNull String originalAmPm) {
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        int padding = 0;
        if (item.isFlagBoolean3()) {
            conf = Bitmap.Config.ARGB_8888;
            padding = mPaddingSubTask;
        }
        boolean hasDueDate = item.getDtstart() != Long.MAX_VALUE;

        int size = mColorImageSize[0] + padding;
        Bitmap bitmap = Bitmap.createBitmap(size, mColorImageSize[0], conf);

        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            mColorImagePaint.setColor(item.getColor());
            canvas.drawRect(padding, 0, canvas.getWidth(), canvas.getHeight(), mColorImagePaint);

            boolean textOnColorIsWhite = false;
            // true selects black text, following the same rule as the indicator box.
            if (mEventTextColorAlwaysBlack || (mAdjustColorBoxTextColor && !item.getTextColorOnColoredBgIsWhite()))
                textOnColorIsWhite = true;

            boolean drawDate = hasDueDate && mColorImageSize[0] > 14 * mDensity;

            if (drawDate && (!TextUtils.isEmpty(originalBeginTime) || !TextUtils.isEmpty(originalEndTime))) {
                mBigTextPaint.getTextBounds(originalBeginTime, 0, originalBeginTime.length(), mRect);
                float bigTextHeight = mRect.height();
                float bigTextWidth = mRect.width();

                mSmallTextPaint.getTextBounds(originalEndTime, 0, originalEndTime.length(), mRect);
                float smallTextHeight = mRect.height();
                float smallTextWidth = mRect.width();

                mAmPmTextPaint.getTextBounds(originalAmPm, 0, originalAmPm.length(), mRect);

                // The total width is the big and small text widths, plus one margin between them
                // and two outer margins, centered in the box after the indent. Example: box 64,
                // margin 3, big text 30 by 22, small text 14 by 11, no indent. The module is 29
                // and the width 53; big text goes at x 8.5 with baseline 43.5, and small text at x
                // 41.5 with baseline 31.5.
                int textmodule = (int) bigTextHeight + 1 + 2 * mTextMargin;
                int textWidthBorders = (int) (bigTextWidth + smallTextWidth + mTextMargin) + 2 * mTextMargin;

                float startXBigtext = padding + (float) mTextMargin + (size - padding - textWidthBorders) / 2f,
                        startYBigtext = (mColorImageSize[0] - textmodule) / 2f + textmodule - mTextMargin,
                        startXSmalltext = (float) (padding + bigTextWidth + mTextMargin + (float) mTextMargin + (size - padding - textWidthBorders) / 2f),
                        startYSmalltext = mTextMargin + smallTextHeight + (mColorImageSize[0] - textmodule) / 2f,
                        startXAmPmText = (float) (padding + bigTextWidth + mTextMargin + (float) mTextMargin + (size - padding - textWidthBorders) / 2f);

                if (textOnColorIsWhite) {
                    mBigTextPaint.setColor(0xff000000);
                    mSmallTextPaint.setColor(0xff000000);
                    mAmPmTextPaint.setColor(0xff000000);
                } else {
                    mBigTextPaint.setColor(0xffffffff);
                    mSmallTextPaint.setColor(0xffffffff);
                    mAmPmTextPaint.setColor(0xffffffff);
                }
                canvas.drawText(originalBeginTime, startXBigtext, startYBigtext, mBigTextPaint);
                canvas.drawText(originalEndTime, startXSmalltext, startYSmalltext, mSmallTextPaint);
                canvas.drawText(originalAmPm, startXAmPmText, startYBigtext, mAmPmTextPaint);
            } else if (drawDate) {
                // Shifted right by half the indent so the icon centers on the colored part of the
                // box.
                int overdueIconX = padding / 2 + canvas.getWidth() / 2 - mBitmapTaskOverdueWhite.getWidth() / 2;
                int overdueIconY = canvas.getHeight() / 2 - mBitmapTaskOverdueWhite.getHeight() / 2;
                canvas.drawBitmap(textOnColorIsWhite ? mBitmapTaskOverdueBlack : mBitmapTaskOverdueWhite, overdueIconX, overdueIconY, mBigTextPaint);
            }

            // Only dated boxes large enough for text get their own click intent.
            if (drawDate) setListItemIntent(views, item, R.id.appwidget_listitem_image_color);

            if (item instanceof Event && ((Event) item).getEventCancelled())
                views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 150);
            else
                views.setInt(R.id.appwidget_listitem_image_color, "setImageAlpha", 255);
            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmap);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Draws the same time box as color-box layout 2.
     */
    private void setEmoticonIfAvailable(@NonNull RemoteViews views, @NonNull BaseItem item, @NonNull String originalBeginTime, @NonNull String originalEndTime, @NonNull String originalAmPm) {
        setItemColorTimeBox(views, item, originalBeginTime, originalEndTime, originalAmPm);
    }

    /**
     * Returns a new list without the multi-day copies that filterOutMultiDayItem rejects; the
     * input list is not changed. It runs with the calling identity cleared, as the reminder query
     * does.
     */
    protected ArrayList<BaseItem> filterMultiDayItems(@NonNull ArrayList<BaseItem> rawItems, int todayHeaderState, int startDayFilter, boolean dayMode) {
        long identityToken = Binder.clearCallingIdentity();

        ArrayList<BaseItem> items = new ArrayList<>();
        if (rawItems != null && rawItems.size() > 0) {
            for (BaseItem item : rawItems) {
                if (!filterOutMultiDayItem(item, todayHeaderState, startDayFilter, dayMode))
                    items.add(item);
            }
        }

        Binder.restoreCallingIdentity(identityToken);
        return items;
    }

    /**
     * Builds the display list. It drops multi-day copies when todayHeaderState is 0 or more, drops
     * all-day items the day view already covers in dayMode, and drops timed items hidden by the
     * event visibility setting in agenda widgets. It marks tasks through the item flags and, with
     * includeSubtasks, appends each task's subtasks right after it. Items are changed in place and
     * a new list is returned.
     */
    protected ArrayList<BaseItem> filterItems(@NonNull ArrayList<BaseItem> rawItems, int todayHeaderState, boolean includeSubtasks, long beginTimeDelta, boolean dayMode, int startDayFilter, boolean dayMode2) {
        long identityToken = Binder.clearCallingIdentity();

        ArrayList<BaseItem> items = new ArrayList<>();
        if (rawItems != null && rawItems.size() > 0) {

            for (BaseItem item : rawItems) {
                // In dayMode, all-day events and birthdays on startDayFilter are dropped. All-day
                // tasks starting on or before that day are dropped too, unless overdue tasks are
                // shown and isStatus is false.
                if ((todayHeaderState >= 0 && filterOutMultiDayItem(item, todayHeaderState, startDayFilter, dayMode2)) ||
                        (dayMode && item.isAllDay() && ((item instanceof Event && item.getStartDay() == startDayFilter) || (item instanceof Task && item.getStartDay() <= startDayFilter && (!mWidgetProperties.isShowOverdueTasks() || ((Task) item).isStatus())) || (item instanceof Birthday && item.getStartDay() == startDayFilter))))
                    continue;

                int eventVisibility = mWidgetProperties.getEventVisibility();

                // Event visibility 1 hides timed items that ended before beginTimeDelta, and 2
                // hides those that began before it. All-day items, moved tasks and fake empty-day
                // items are never hidden by this rule.
                if (eventVisibility > 0
                        && !item.getId().startsWith("fake_header_item")
                        && mWidgetProperties.getWidgetType() == WidgetType.AGENDA
                        && ((item instanceof Task && !item.isAllDay() && !((Task) item).isMovedToToday()) || (item instanceof Event && !item.isAllDay())) &&
                        (
                                (eventVisibility == 1 && item.getEnd() < beginTimeDelta) ||
                                        (eventVisibility == 2 && item.getBegin() < beginTimeDelta)
                        )
                ) continue;

                // Flags read by the renderers: flagBoolean1 marks a task, flagBoolean2 copies
                // isStatus, and flagBoolean3 copies isExtraSubtask.
                if (item instanceof Task) {
                    item.setFlagBoolean1(true);
                    item.setFlagBoolean2(((Task) item).isStatus());
                    item.setFlagBoolean3(((Task) item).isExtraSubtask());
                }

                items.add(item);

                // Subtasks are loaded per task and inserted directly after their parent, which
                // happensParentTaskToday and the subtask indent rely on. A subtask is skipped by
                // the same dayMode and visibility rules, or when completed subtasks are hidden;
                // undated subtasks are never hidden by visibility.
                if (includeSubtasks && item.isFlagBoolean1()) {
                    ArrayList<Task> subTasks = ((Task) item).getSubTasks(mContext);
                    if (subTasks != null)
                        for (int u = 0; u < subTasks.size(); u++) {
                            Task subTask = subTasks.get(u);
                            if ((dayMode && subTask.isAllDay() && subTask.getStartDay() <= startDayFilter && (!mWidgetProperties.isShowOverdueTasks() || subTask.isStatus())) || (mWidgetProperties.isHideCompletedTasks() && subTask.isStatus()) ||
                                    (eventVisibility > 0 && subTask.getDtstart() != Long.MAX_VALUE && ((eventVisibility == 1 && subTask.getEnd() < beginTimeDelta) ||
                                            (eventVisibility == 2 && subTask.getBegin() < beginTimeDelta))))
                                continue;

                            // flagBoolean4 records whether the parent is undated and flagLong1
                            // holds the parent's start day; showPaddingAndDateText reads both.
                            subTask.setFlagBoolean1(true);
                            subTask.setFlagBoolean2(subTask.isStatus());
                            subTask.setFlagBoolean3(true);
                            subTask.setFlagBoolean4(item.getDtstart() == Long.MAX_VALUE);
                            subTask.setFlagLong1(item.getStartDay());

                            items.add(subTask);
                        }
                }
            }
        }

        Binder.restoreCallingIdentity(identityToken);
        return items;
    }

    /**
     * True when a multi-day copy should be dropped. A todayHeaderState of 3 or below 0 disables
     * the first rule, which applies only when the original start day differs from the end day.
     * State 0 drops every copy, 1 drops copies whose start and end days differ, 2 drops copies not
     * on startDayFilter, and 4 drops copies that meet both of those. In dayMode, a copy on the day
     * after the original start is also dropped when it ends before the original start minute.
     */
    private boolean filterOutMultiDayItem(BaseItem item, int todayHeaderState, int startDayFilter, boolean dayMode) {
        return (todayHeaderState >= 0 && todayHeaderState != 3 &&
                item.getMultiDayOriginalStartDay() != item.getEndDay() &&
                ((todayHeaderState == 0 && item.isMultiDayDuplicate()) ||
                        (todayHeaderState == 1 && item.isMultiDayDuplicate() && item.getStartDay() != item.getEndDay()) ||
                        (todayHeaderState == 2 && item.isMultiDayDuplicate() && item.getStartDay() != startDayFilter) ||
                        (todayHeaderState == 4 && item.isMultiDayDuplicate() && item.getStartDay() != startDayFilter && item.getStartDay() != item.getEndDay())
                )) ||
                (dayMode &&
                        item.isMultiDayDuplicate() && item.getStartDay() - 1 == item.getMultiDayOriginalStartDay() && item.getEndMinute() < item.getMultiDayOriginalStartMinute()
                );
    }

    /**
     * Extracts phone numbers and email addresses from each item's title, description and location,
     * joined with spaces. This runs only when the phone button (with calling capability) or the
     * email button is enabled. The result is used only when LocationUtil returns four arrays: the
     * first is stored as phones and the second as emails. The text is empty only when all three
     * fields are null.
     */
    protected void parsePhoneNumbersAndEmailAddresses(@NonNull ArrayList<BaseItem> items) {
        String text;
        if (items != null && items.size() > 0 && ((mWidgetProperties.isListShowPhoneButton() && mCanMakePhoneCalls) || mWidgetProperties.isListShowEmailButton()))
            for (BaseItem item : items) {
                text = "";
                if (item.getTitle() != null) text += ' ' + item.getTitle();
                if (item.getDescription() != null) text += ' ' + item.getDescription();
                if (item.getLocation() != null) text += ' ' + item.getLocation();

                if (!TextUtils.isEmpty(text)) {
                    String[][] numbersAndMails = LocationUtil.getPhonesEmailsWebsitesAddressFromText(mContext, text);

                    if (numbersAndMails != null && numbersAndMails.length == 4) {
                        item.setPhoneNumbers(numbersAndMails[0]);
                        item.setEmailAddresses(numbersAndMails[1]);
                    }
                }
            }
    }

    /**
     * Inserts a header item before the first item of each new start day. Inserting at i shifts the
     * current item to i+1, where it is seen again with the same start day, so no second header
     * follows. Extra subtasks are skipped and so never start a header. Example: start days 10, 10,
     * 11 become H, 10, 10, H, 11.
     */
    protected void addListHeaders(ArrayList<BaseItem> items) {
        if (items != null && items.size() > 0) {
            Calendar calendarHelper = Calendar.getInstance();
            // Starts at -1 so that the first item's start day differs from it and that item gets a
            // header.
            long lastStartDay = -1;
            BaseItem item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);

                if (item instanceof Task && ((Task) item).isExtraSubtask()) continue;

                if (item.getStartDay() != lastStartDay) {
                    // The time zone follows the item: UTC for all-day items, the item's own zone
                    // when it uses fake times, and the default zone otherwise, so the weekday name
                    // matches the item's date.
                    if (item.isAllDay())
                        calendarHelper.setTimeZone(TimeZone.getTimeZone("UTC"));
                    else
                        calendarHelper.setTimeZone(item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault());
                    calendarHelper.setTimeInMillis(item.getBegin());

                    Task header = new Task();

                    header.setId("appwidget.listitem.header.id:367482329");
                    header.setAllDay(item.isAllDay());
                    setHeaderItemDate(item, header, calendarHelper, mJulianToday);
                    header.setFlagBoolean1(true);
                    items.add(Math.min(i, items.size()), header);
                }

                lastStartDay = item.getStartDay();
            }
        }
    }

    /**
     * Titles the header. Today gets begin 0 and the today string, and tomorrow keeps the item's
     * begin. Undated items get begin 0 and dtstart MAX_VALUE, so week numbers are skipped for
     * them. Other days get a month-day date as the title and the long weekday name as the
     * description.
     */
    private void setHeaderItemDate(BaseItem item, Task result, Calendar calendarHelper, int julianDayToday) {
        if (item.getStartDay() == julianDayToday) {
            result.setBegin(0);
            result.setTitle(mContext.getString(R.string.today));
        } else if (item.getStartDay() == julianDayToday + 1) {
            result.setBegin(item.getBegin());
            result.setTitle(mContext.getString(R.string.tomorrow));
        } else if (item.getDtstart() == Long.MAX_VALUE) {
            result.setBegin(0);
            result.setTitle(mContext.getString(R.string.no_due_date));
            result.setDtstart(Long.MAX_VALUE);
        } else {
            result.setBegin(item.getBegin());
            String date = SharedDateTimeUtil.formatMonthDay(mContext, item.getBegin(), item.isAllDay() ? TimeZone.getTimeZone("UTC") :
                    item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault(), mCurrentYear, false);
            String day = calendarHelper.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            result.setTitle(date);
            result.setDescription(day);
        }
    }
}
