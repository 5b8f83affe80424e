package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calendar view showing several days side by side with a time scale.
 */
public class MultiDayView extends View implements View.OnTouchListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener,
        PopupMenu.OnMenuItemClickListener {
    protected Paint mPaintLine = new Paint();
    private final Paint mPaintRect = new Paint();
    protected Paint mPaintBodyBG = new Paint();
    protected Paint mPaintTimeAndDays = new Paint();
    protected Paint mPaintTimeAndDaysBold = new Paint();
    private final Paint mPaintCurrentTimeLine = new Paint();
    private final Calendar mCalendar = Calendar.getInstance();
    private final Rect mIconBoundsExpandCollapse;
    protected boolean mAllDayAreaIsExpanded = false;
    protected boolean mExpandCollapseAreaTouched;
    private final String[] mTimeStrings;

    protected boolean mDrawCurrentTimeLine;
    // width of the time bar at the left side
    protected float mWidthBarLeft;
    protected Context mContext;
    protected int mWidth;
    protected int mHeight;
    private boolean mRightToLeftLayout;
    private int mDayNumber;
    private int mMaxColumnAllDayEvents;
    private int mIconExpandCollapseWidth;
    private int mIconExpandCollapseHeight;
    private int mColorActiveBG;
    private int mColorDisabledEvents;
    private Drawable mIconExpand;
    private Drawable mIconCollapse;
    private float mTimeAndDaysHeight;
    protected float mHeightBarTopDefault;
    protected float mHeightBarTop;
    private float mHeightAllDayArea;
    private float mTranslateX;
    private float mTranslateY;
    private float mTimeLeftPaddingTop;
    private float mTimeLeftPaddingLeft;
    private float mWidthPerDay;
    private List<BaseItem> mEventList;
    protected int mEventListSize;
    private ArrayList<BaseItem> mMultiSelectionSelectedItems;
    private boolean mMultiSelectionMode;
    // if -1 -> no shadow for dragged event is drawn
    private float mDraggedEventShadowY1;
    private float mDraggedEventShadowY2;
    private int mColorDraggedEventShadow;
    private boolean mTimeFormat24Hours;
    private BaseItem mDraggedEvent;
    // julian day under the dragged event, used for the shadow in the day bar on top
    private int mDraggedEventCurrentJulianDay;
    private OnNewEventPutInPlaceListener mOnNewEventPutInPlaceListener;
    private long mStartDay;
    private int mJulianStartDay;
    private int mJulianToday;
    private float mHeightForEvents;
    private float mDaysTopPaddingLeft;
    private float mDaysTopPaddingTop;
    private int mDragAndDropMode;
    private int mCurrentLinesAllDayEvents;
    private int mIndexFirstVisibleEvent;
    private float mCurrentTimeLineY1;
    private float mCurrentTimeLineY2;
    private float mHeightPerHour;
    private float mHeightPerMinute;
    private int mColorTriangleTop;
    private int mColorTriangleBottom;
    private float mTriangleWidth;
    private float mTriangleHeight;
    private float mPaddingTriangle;
    private int mMaxFullAllDayLinesNotExpanded;
    private int mPaddingLeftIconExpandCollapse;
    private boolean mShowArrowsToOutOfSightEvents;


    private void drawBorders(Canvas canvas) {
        float top = 1;
        // In right-to-left layout the time bar sits at the right edge.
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
            // Starts one pixel below the day bar so the line under the day bar stays visible.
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


    private void drawDisableRect(Canvas canvas) {
        mPaintRect.setColor(mColorDisabledEvents);
        // setColor also replaces the alpha, so the alpha must be set after it. 50 of 255 gives a
        // faint overlay.
        mPaintRect.setAlpha(50);
        canvas.drawRect(
                0,
                0,
                mWidth,
                mHeight,
                mPaintRect
        );
        // Leaves the shared paint fully opaque for the following draws.
        mPaintRect.setAlpha(255);
    }


    // draw the icon and remember its bounds for checking if it is clicked
    private void drawExpandCollapse(Canvas canvas) {
        // The expand icon needs a collapsed area with lines left over. The collapse icon needs an
        // expanded area holding more lines than fit when collapsed. If neither branch applies,
        // mIconBoundsExpandCollapse keeps its previous value.
        if (!mAllDayAreaIsExpanded && (mCurrentLinesAllDayEvents < mMaxColumnAllDayEvents)
                && mMaxFullAllDayLinesNotExpanded != 10 && mIconExpand != null) {
            if (mRightToLeftLayout) {
                // Right-to-left places the icon at the right edge. Both layouts align its bottom
                // with the bottom of the all-day area.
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

        // The shadow is only drawn when both vertical bounds are set. -1 in either one suppresses
        // it.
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

        // Labels are drawn at their baseline. Extending the limit by one text height keeps a label
        // whose text still reaches into the view.
        float endY = mHeight + mTimeAndDaysHeight;

        // y position of the first label, corrected by the scroll offset
        float yPos = startY + mHeightPerHour - mTranslateY;

        // draw time scale text values
        for (int i = 0; i < 24; ++i) {
            // Labels outside the range are skipped, but yPos still advances for every hour.
            if (yPos >= startY && yPos < endY) {
                final int index;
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
            // The two hour terms cancel, so this is the label base minus the scroll offset, the
            // same first-label position that drawTimeBarLeft uses.
            startY = startY - mHeightPerHour + mHeightPerHour - mTranslateY;

            // the y coordinate of the bottom
            float endY = mHeight + mTimeAndDaysHeight;

            // compute the actual time at the center relative to numbers of hours and minutes of the whole 24h day
            float hoursBefore = mTranslateY / mHeightPerHour;
            // Takes the hours scrolled past and adds half of the remaining span between startY and
            // endY. Example: mTranslateY 400 and mHeightPerHour 100 give hoursBefore 4; a span of
            // 1000 gives 10 hours, so the center is 4 + (10 - 4) / 2 = 7.0.
            float centerHour = hoursBefore + ((endY - startY) / mHeightPerHour - hoursBefore) / 2;

            int hour = (int) Math.floor(centerHour);
            // Can yield 60 when the fraction is at least 59.5 minutes; the Calendar then carries
            // it into the next hour.
            int min = (int) Math.round((centerHour - hour) * 60);

            // apply custom minute interval for new events
            int calendarInterval = Settings.Week.getWeekDragAndDropInterval(mContext);

            // Rounds to the nearest multiple of the interval. With 15, a value of 52 becomes 45
            // and 58 becomes 60.
            min = calendarInterval * Math.round((float) min / calendarInterval);

            Calendar newEvent = Calendar.getInstance();
            // set to the first day selected
            newEvent.setTimeInMillis(mStartDay);
            newEvent.set(Calendar.HOUR, hour);
            newEvent.set(Calendar.MINUTE, min);
            mOnNewEventPutInPlaceListener.onNewEventPutInPlace(newEvent.getTimeInMillis(), false);
        }
    }


    public void moveViewToTopEvent() {
        if (mEventList != null) {
            int index = mIndexFirstVisibleEvent;
            // skip all-day events
            while (mEventList.size() > index && mEventList.get(index).drawAsAllDay()) {
                index++;
            }
            if (index < mEventList.size()) {
                BaseItem bestItem = mEventList.get(index);
                // This is the distance between the event start and the current offset. Example:
                // start minute 540 at 2 px per minute with mTranslateY 600 gives 480.
                float targetY = bestItem.getStartMinute() * mHeightPerMinute - mTranslateY;
                scrollVertically(targetY);
            }
        }
    }


    public void moveViewToBottomEvent() {
        if (mEventList != null) {
            int index = mIndexFirstVisibleEvent;
            // find the last event starting on or before the first day
            while (mEventList.size() > index && mEventList.get(index).getStartDay() <= mJulianStartDay) {
                index++;
            }
            index--;
            // If no event starts by then, the index falls below mIndexFirstVisibleEvent and may
            // reach -1. This check then skips scrolling.
            if (index >= 0 && index < mEventList.size()) {
                BaseItem bestItem = mEventList.get(index);
                // events ending on a later day are scrolled to the end of the day
                float minute = bestItem.getEndDay() > mJulianStartDay ? 1440 : bestItem.getEndMinute();
                // Subtracting the event area height puts the event end at the bottom edge of the
                // visible area, not the top.
                float targetY = minute * mHeightPerMinute - mTranslateY - mHeightForEvents;
                scrollVertically(targetY);
            }
        }
    }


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

        final int dayCount = getDaysToDraw();

        // start the text at second column (after the time scale)
        float x = mRightToLeftLayout
                ? -mTranslateX + mWidthPerDay * mDayNumber - mDaysTopPaddingLeft
                : mWidthBarLeft - mTranslateX + mDaysTopPaddingLeft;
        float y;

        // Weekday and day number are advanced by hand instead of via the Calendar.
        mCalendar.setTimeInMillis(mStartDay);
        int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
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

            // DAY_OF_WEEK runs from 1 to 7, so it wraps from 7 back to 1.
            if (weekDay < 7) {
                weekDay++;
            } else {
                weekDay = 1;
            }
            // Wraps after the last day of the start month. Example: starting on the 30th of a
            // 31-day month gives 30, 31, 1, 2.
            if (day < daysInMonth) {
                day++;
            } else {
                day = 1;
            }
        }
    }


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
                    // The start index is inclusive and the end is one past the day's last event,
                    // hence the -1. Days without events are skipped.
                    if (eventIndex <= eventIndexOnDayEnd - 1) {
                        drawEventsForDay(canvas, dayIndex, eventIndex, eventIndexOnDayEnd - 1);
                    }
                    // eventIndex is now the first event for the next day or mEventListSize
                    eventIndex = eventIndexOnDayEnd;
                }
                // Advances for every column, even after all events are used up.
                julianDay++;
            }
        }
    }


    private void drawEventsForDay(Canvas canvas, int dayIndex, int eventIndex, int eventIndexOnDayEnd) {
        // -1 means no arrow. The values are reset per day so a colour from the previous column
        // does not produce arrows in this one.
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
            if (mRightToLeftLayout) {
                // The arrow sits at the column's left edge in right-to-left layout and at its
                // right edge otherwise.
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


    private void drawCurrentTimeLine(Canvas canvas, int dayIndex) {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // The line is inset one pixel on each side of the column: +1 here, and -2 on the width
        // below.
        float left = mRightToLeftLayout
                ? -mTranslateX + mWidthPerDay * (mDayNumber - dayIndex - 1) + 1
                : -mTranslateX + mWidthBarLeft + mWidthPerDay * dayIndex + 1;
        float right = mWidthPerDay + left - 2;

        // Minutes since midnight times pixels per minute. Example: 14:30 is 870 minutes, which at
        // 1.5 px gives 1305 below the all-day area before scrolling.
        float top = mHeightBarTop
                + mHeightAllDayArea
                + (mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE)) * mHeightPerMinute - mTranslateY;

        // The positions are stored even when the line lies outside the event area and is not
        // drawn.
        mCurrentTimeLineY1 = top;

        // The line is one density unit plus one pixel thick.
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


    private boolean isMultiSelectionEvent(BaseItem item) {
        // The selected list is only read in multi-selection mode, because the first operand
        // short-circuits.
        return mMultiSelectionMode && mMultiSelectionSelectedItems.contains(item);
    }


}
