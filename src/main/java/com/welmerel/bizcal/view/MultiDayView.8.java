package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import androidx.core.graphics.ColorUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {
    private static final String EMPTY_EVENT_ID = "-42";
    private static final int DRAG_AND_DROP_MODE_NORMAL_MOVE = 1;
    private static final int DRAG_AND_DROP_MODE_RESIZE_AND_MOVE = 2;
    private final Paint mPaintRect = new Paint();
    protected Paint mPaintRectBorder = new Paint();
    protected Paint mPaintBodyBG = new Paint();
    protected Paint mPaintTimeAndDays = new Paint();
    protected Paint mPaintTimeAndDaysBold = new Paint();
    // Paint for the event text
    private final TextPaint mPaintColoredText = new TextPaint();
    // Paint for the triangle fill
    private final Paint mPaintTriangle = new Paint();
    // Paint for the triangle border
    private final Paint mPaintTriangleBorder = new Paint();
    private final Calendar mCalendar = Calendar.getInstance();
    private final String[] mDayOfWeekStrings;
    private final String[] mDayOfMonthStrings;
    private final Rect mBounds = new Rect();
    private final Path mPathTriangle = new Path();
    protected Context mContext;
    protected int mEventListSize;
    protected float mHeightBarTop;
    protected float mWidthBarLeft;
    protected int mWidth;
    protected boolean mOnlyDrawFrame;
    protected boolean mFadePastEvents;
    protected StaticLayout[] mLayouts = null;
    private float mHeightPerMinuteDefault;
    private float mTimeTextWidth;
    private List<BaseItem> mEventList;
    private CustomTypefaceSpan mTypefaceSpanTime;
    private CustomTypefaceSpan mTypefaceSpanLocation;
    private boolean mComputePositions = false;
    private long mStartDay;
    private boolean mRightToLeftLayout;
    private SimpleDateFormat mDateFormatOnlyHours;
    private SimpleDateFormat mDateFormatHoursMinutes;
    private int mAbbrevDayStrings;
    private boolean mShowTimes;
    private float mRoundCorners;
    private float mStaticLayoutTolerance;
    private boolean mTimeFormat24Hours;
    private float mDaysTopPaddingLeft;
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mDraggedEventCurrentHour;
    private BaseItem mDraggedEvent;
    private boolean mDraggedEventNewStaticLayoutNeeded;
    private int mFadePastEventsAlpha;
    private int mDayNumber;
    private ArrayList<BaseItem> mMultiSelectionSelectedItems;
    private int mDragAndDropMode;
    private int mColorActiveIndicator;
    private String mActiveEventInstanceId;
    private int mDraggedEventIndex;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;
    private boolean mDragActive;
    private float mTextMinWidth;
    private float mTextPadding;
    private float mTextPaddingTopAllDayEvent;
    private float mHeightAllDayArea;
    private int mAllDayTextClipBottom1Line;
    private int mAllDayTextClipBottom2Lines;
    private boolean mIndicateStatus;
    private float mFlingMinDistanceX;
    private float mFastFlingMinDistanceX;
    private float mFlingMinVelocityX;
    private OnDaysChangedListener mOnDaysChangedListener;

    public interface OnDaysChangedListener {
        void onDaysChanged(long startDay, long endDay);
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
        boolean rtl = mRightToLeftLayout;
        if (!rtl && !TextUtils.isEmpty(event.getTitle())) {
            // Use title to guess the right layout direction
            int firstChar = Character.getDirectionality(event.getTitle().charAt(0));
            rtl = firstChar == Character.DIRECTIONALITY_RIGHT_TO_LEFT || firstChar == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        }

        // Skip the original of the dragged event unless the dragged instance itself is drawn
        if ((mDragAndDropMode == DRAG_AND_DROP_MODE_NORMAL_MOVE || (mDragAndDropMode == DRAG_AND_DROP_MODE_RESIZE_AND_MOVE && mDragAndDropResizeAndMoveCopiedEvent)) && (eventIndex == mDraggedEventIndex || (mDraggedEvent != null && EventUtil.eventsAreSameInstancesAndType(event, mDraggedEvent) && (mDraggedEvent.getStartDay() == event.getStartDay() || mDraggedEvent.isAllDay())))) {
            // The dragged copy is drawn by a separate call with draggedEventInstance true, so the
            // entry at its original place is left out and the event does not show twice.
            if (!draggedEventInstance) {
                return;
            }
        }

        if (!event.isMarkedForDeletion()) {
            TextPaint textPaint;
            boolean multiSelection = isMultiSelectionEvent(event);
            // An availability of 1 is drawn as a frame only when status indication is on;
            // frame-only mode makes every event a frame.
            boolean tentative = event instanceof Event && ((Event) event).getAvailability() == 1 && mIndicateStatus;
            if (mOnlyDrawFrame) {
                tentative = true;
            }

            // The rect is clamped to one pixel above the end of the all-day area; e.g. bar top 40
            // and area 60 give a bottom of at most 99.
            float endDayTop = mHeightBarTop + mHeightAllDayArea - 1;
            if (rect.bottom > endDayTop) {
                rect.bottom = Math.round(endDayTop);
            }
            RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
            if (!draggedEventInstance) {
                // The active event and the event being resized are filled with the indicator color
                // and get white text.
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
                // mDraggedEvent must not be null whenever the dragged instance is drawn.
                mPaintRect.setColor(mDraggedEvent.getColor());
                // setColor also replaces the alpha, so the alpha has to be set after the color;
                // 190 of 255 is roughly 75% opacity.
                mPaintRect.setAlpha(draggedEventAlpha);
                canvas.drawRoundRect(rectF, mRoundCorners, mRoundCorners, mPaintRect);
            }

            // The caller's Rect is changed in place from here on.
            rect.left = Math.round(rect.left + mTextPadding);

            // Keep the text of multi-day events inside the visible day area
            if (event.getStartDay() != event.getEndDay() && !spanningDay) {
                if (mRightToLeftLayout) {
                    if (rect.right > mWidth - mWidthBarLeft - mTextPadding) {
                        // The padding is not subtracted here because it is taken off the right
                        // edge just below; e.g. width 1080, bar 100 and padding 8 give 980 here
                        // and 972 after that.
                        rect.right = Math.round(mWidth - mWidthBarLeft);
                    }
                } else {
                    if (rect.left < mWidthBarLeft + mTextPadding) {
                        rect.left = Math.round(mWidthBarLeft + mTextPadding);
                    }
                }

            }
            rect.right = Math.round(rect.right - mTextPadding);
            // The width is taken before the widening below, so it is the visible text width used
            // for the minimum-width check and the clip.
            int size = rect.right - rect.left;
            // Prevent wrapping the text of one-line events
            if (!twoLines && !rtl) {
                // This widens the layout to five view widths so one-line text never wraps; the
                // clip below cuts it back to the real width kept in size.
                rect.right = rect.left + mWidth * 5;
            }

            rect.top = Math.round(rect.top + mTextPaddingTopAllDayEvent);

            // Update text decoration flags
            if (event instanceof Event && ((Event) event).getEventCancelled()) {
                // The text paints are shared between events, so the strike-through flag must be
                // cleared again for events that are not cancelled.
                textPaint.setFlags(textPaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                textPaint.setFlags(textPaint.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            StaticLayout layout = getAllDayEventLayout(mLayouts, eventIndex, event, textPaint, rect);
            // There is no layout when the layout array is missing, the index is out of range, or
            // the layout could not be built.
            if (layout == null) {
                return;
            }
            // Text is drawn only when the text width plus both paddings reaches the minimum width.
            if (size + mTextPadding * 2 >= mTextMinWidth) {
                canvas.save();
                canvas.translate(rect.left, rect.top);
                // The top is saved before the rect is reset to the translated origin.
                int top = rect.top;
                rect.left = 0;
                rect.right = size;
                rect.top = 0;
                rect.bottom = twoLines ? mAllDayTextClipBottom2Lines : mAllDayTextClipBottom1Line;
                // In translated coordinates, the clip ends at the same bottom limit that is
                // applied to the frame above.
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
        // Pointing down, the base is at y and the tip at y plus the height; pointing up, the base
        // is at y plus the height and the tip at y.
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
        // The fill is drawn before the border so the border stays on top.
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
        // Cancelled events are faded even when fading of past events is off.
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
        // A null item id never matches, so such an event keeps its column unchanged.
        String eid = event.getItemId();
        for (int i = position - 1; i >= 0; i--) {
            BaseItem entry = mEventList.get(i);
            // Only earlier entries whose max columns are not 0 count as already computed; the
            // column is copied but the given max is used.
            if ((entry.getItemId() != null) && entry.getItemId().equals(eid) && entry.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin() && entry.getMaxColumns() != 0) {
                event.setColumn(entry.getColumn());
                event.setMaxColumns(max);
                break;
            }
        }
    }

    private int getDaysForEvent(BaseItem event) {
        int days;
        if (!event.isAllDay()) {
            days = event.getEndDay() - event.getStartDay();
        } else {
            // All-day spans count both ends; e.g. start day 10 and end day 12 give 3 days, while a
            // timed event gives 2.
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

        if (mRightToLeftLayout) {
            // A right-to-left mark comes first so the text is laid out right to left even when it
            // starts with the time digits.
            result.append("\u200f");
        }

        // Items with the empty-event id get no time prefix.
        if (withTime && event.getItemId() != null && !event.getItemId().equals(EMPTY_EVENT_ID)) {
            // Trigger the time string
            int minutes = dragEvent && mDragActive ? Math.round(mDraggedEventCurrentHour * 60) : event.getStartMinute();

            // Multi-day duplicates are shown from the start of the day
            if (event.isMultiDayDuplicate()) {
                // Multi-day duplicates always show 0 minutes.
                minutes = 0;
            }

            // The hours-only format is used only in 12-hour mode at a full hour; e.g. 570 minutes
            // leaves 30, so hours and minutes are shown.
            final SimpleDateFormat formatter = (mTimeFormat24Hours || (minutes % 60 != 0)) ? mDateFormatHoursMinutes : mDateFormatOnlyHours;
            String timeDisplay = SharedDateTimeUtil.getTimeAsText(minutes, mCalendar, formatter, !mTimeFormat24Hours);
            result.append(timeDisplay);
            // The time span starts at 0, so it also covers the leading mark if one was added.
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
            // The span start uses the trimmed length, so it covers exactly the location text and
            // not the separator.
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
        if ((layouts == null) || (eventIndex < 0) || (eventIndex >= layouts.length)) {
            return null;
        }
        StaticLayout layout = layouts[eventIndex];

        // Check if we don't have to update (recycle) the layout.
        if (layout == null || Math.abs(rect.width() - layout.getWidth()) > mStaticLayoutTolerance) {
            SpannableStringBuilder text = buildEventString(event, false, true, false);
            try {
                // The -3 extra spacing pulls the lines closer together, and the ellipsize width
                // equals the layout width.
                layout = new StaticLayout(text, 0, text.length(), priorityText, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, -3.0f, true, null, rect.width());
            } catch (IllegalArgumentException ex) {
                // A failed layout is stored as null, so the next call tries to build it again.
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
            // The time is shown only if the width fits the time text, plus the extra width when
            // everything is on one line.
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
        mPaintTimeAndDaysBold.getTextBounds(dayString, 0, dayString.length(), mBounds);
        return mBounds.width() + mDaysTopPaddingLeft * 2;
    }

    /**
     * Get the longest day of week from Sunday to Saturday as calculated by getTextBounds().
     *
     * @return the day of week that's longest in the current locale
     */
    private int getLongestWeekDay() {
        int longestDayOfWeek = 0;
        int celLeftWidth = 0;
        for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; dayOfWeek++) {
            String day = DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_LONG);
            mPaintTimeAndDays.getTextBounds(day, 0, day.length(), mBounds);
            // On equal widths the earlier day wins; 0 is returned if no day measures wider than 0.
            if (mBounds.width() > celLeftWidth) {
                celLeftWidth = mBounds.width();
                longestDayOfWeek = dayOfWeek;
            }
        }
        return longestDayOfWeek;
    }

    private void setFlingMinDistanceX(int dayNumber) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mFlingMinDistanceX = getResources().getDimension(R.dimen.week_fling_min_distance_x);

        if (windowManager != null) {
            // The fast fling distance is 75% of the display width; e.g. 1080 gives 810.
            mFastFlingMinDistanceX = windowManager.getDefaultDisplay().getWidth() * 0.75f;
        } else {
            mFastFlingMinDistanceX = 768.0f; // fallback value
        }

        if (dayNumber == 1) {
            mFlingMinDistanceX /= 2;
            // A single-day view halves the fling distance and divides the fast distance by 1.2;
            // e.g. 810 becomes 675.
            mFastFlingMinDistanceX /= 1.2f;
        }

        // The minimum fling velocity is always seven times the minimum distance.
        mFlingMinVelocityX = mFlingMinDistanceX * 7;
    }

    public void setDayNumber(int dayNumber) {
        // Show header, when day number is greater than 1. Remove header when day number is equal to one.
        if (mDayNumber == 1 && dayNumber > 1) {
            addHeader();
            setFlingMinDistanceX(dayNumber);
        } else if (mDayNumber > 1 && dayNumber == 1) {
            removerHeader();
            setFlingMinDistanceX(dayNumber);
        }

        mDayNumber = dayNumber;
        dayNumberChanged();

        mCalendar.setTimeInMillis(mStartDay);
        // The end day is start plus count minus 1; e.g. a 7-day view ends 6 days after the start,
        // and the listener gets this inclusive end.
        mCalendar.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);

        if (mOnDaysChangedListener != null)
            mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendar.getTimeInMillis());

        // Show colored frames, if necessary
        computeShowColorizedDays();
        computeEventPositions();
        invalidate();
    }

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

                    // Multi-day duplicates are skipped so that a selection is replaced by the main
                    // entry; every other entry must have a non-null item id.
                    if (!event.isMultiDayDuplicate()) {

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
                            // An exception copy matches through its original id and its original
                            // instance time.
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

}
