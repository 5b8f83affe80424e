package com.welmerel.bizcal.view;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import java.util.List;

public class MultiDayView extends View implements View.OnTouchListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {

    private Rect mRect = new Rect();
    protected float mHeightBarTop, mWidthBarLeft;

    // variables for multi-day events
    private List<BaseItem> mEventList;
    protected int mEventListSize;
    private int mIndexFirstVisibleEvent;
    private int mJulianStartDay;
    private int mDayNumber;
    private float mTranslateX;
    private float mWidthPerDay;
    private int mMaxColumnAllDayEvents;
    private int mMaxFullAllDayLinesNotExpanded;
    protected boolean mAllDayAreaIsExpanded = false;
    private int mCurrentLinesAllDayEvents;
    private float mAllDayEventHeight;
    private float mPaddingAllDayEvent;
    protected int mWidth;
    private BaseItem mDraggedEvent;
    private int mDraggedEventIndex;
    private int mDraggedEventCurrentJulianDay;
    private float mDraggedEventShadowY1;
    private float mDraggedEventShadowY2;
    private float mDraggedEventX;
    private boolean mDragActive;

    // Layouts and styling
    private boolean mRightToLeftLayout;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mAdjustEventTextColor;
    private boolean mIsDarkTheme;

    // Paint
    private final TextPaint mPaintWhiteText = new TextPaint();
    private final TextPaint mPaintBlackText = new TextPaint();
    private final TextPaint mPaintFadePastEventsLightThemeText = new TextPaint();
    private final Paint mPaintTriangle = new Paint();
    private final Paint mPaintTriangleBorder = new Paint();
    private float mTriangleWidth;
    private final Path mPathTriangle = new Path();

    /**
     * Picks the text paint. Colors are mapped to black when text is always black, or when
     * adjusting and the event's text on its colored background isn't white. A faded event then
     * gets the fade paint on a light theme and black on a dark theme. Unmapped colors stay white,
     * except faded events on a dark theme, which get black.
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
     * Draws two light-gray bordered triangles at opposite corners of the box (x1,y1)-(x2,y2) to
     * mark a selection.
     */
    private void drawMultiSelectionMarker(Canvas canvas, float x1, float y1, float x2, float y2) {
        // prevent triangles from touching each other
        float xLenop = Math.min(mTriangleWidth, Math.abs(x2 - x1)/1.5f);
        // Each leg is at most two thirds of its side, so the two opposite triangles keep a gap.
        // For example, a 24 px wide box with mTriangleWidth 20 gives min(20, 16) = 16.
        float yLenop = Math.min(mTriangleWidth, Math.abs(y2 - y1)/1.5f);

        mPathTriangle.reset();
        // In right-to-left layout the corners swap vertically, so the triangle at x2 starts at y2
        // and points upward.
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
     * Number of all-day rows shown before the overflow row; expanded shows up to 10. For example,
     * 3 collapsed lines with 4 columns needed shows 4 rows and no overflow row, while 5 needed
     * shows 3 rows plus the overflow row.
     */
    private int getMaxSlot() {
        int maxSlot = (mAllDayAreaIsExpanded) ? 10 : mMaxFullAllDayLinesNotExpanded;
        // if exactly one more line is needed, show it instead of the overflow line
        maxSlot = (mMaxColumnAllDayEvents == maxSlot + 1) ? maxSlot + 1 : maxSlot;
        return maxSlot;
    }

    // calculate how many days we want to draw
    private int getDaysToDraw() {
        // A nonzero horizontal scroll reveals part of one more day, so 7 days scrolled draws 8.
        int daysToDraw = mDayNumber;
        if (!(mTranslateX == 0)) {
            daysToDraw += 1;
        }
        return daysToDraw;
    }

    /**
     * Draws the event being dragged, only while the index isn't -1 and the event is set; the
     * shadow Y values are reset to -1 on every call.
     */
    private void drawDraggedEvent(Canvas canvas) {
        if (mDraggedEventIndex != -1 && mDraggedEvent != null) {
            mDraggedEventShadowY1 = -1;
            mDraggedEventShadowY2 = -1;
            if (mDraggedEvent.isAllDay()) {
                int daysToDraw = getDaysToDraw();
                int startDay = (mDraggedEventCurrentJulianDay - mJulianStartDay);
                // Clamped to the last visible line so an event from a hidden row still draws
                // inside the area.
                int column = Math.min(mDraggedEvent.getColumn(), mCurrentLinesAllDayEvents - 1);
                // Limited to the days from startDay up to one past the drawn days. For example, 7
                // days drawn, startDay 5 and a 4-day event give min(4, 8 - 5) = 3.
                int numDaysShown = Math.min(getDaysForEvent(mDraggedEvent), (daysToDraw + 1) - startDay);
                // A padding of -1 pushes that edge 1 px past the day boundary, so a continued
                // piece joins the piece beside it.
                float leftPadding = (mDraggedEvent.isMultiDayDuplicate()) ? -1 : mPaddingAllDayEvent;
                float rightPadding = (startDay + numDaysShown - 1 <= daysToDraw) ? mPaddingAllDayEvent : -1;
                float left;
                float right;
                // While dragging, the box follows the pointer x; in right-to-left layout it
                // extends leftward from there.
                if (mDragActive) {
                    left = (mRightToLeftLayout) ? mDraggedEventX - ((numDaysShown - 1) * mWidthPerDay) + rightPadding : mDraggedEventX + leftPadding;
                    right = (mRightToLeftLayout) ? mDraggedEventX + mWidthPerDay - leftPadding: mDraggedEventX + (numDaysShown * mWidthPerDay) - rightPadding;
                } else {
                    left = (mRightToLeftLayout) ? mWidthPerDay * (mDayNumber - startDay - numDaysShown) - mTranslateX + rightPadding : mWidthBarLeft + startDay * mWidthPerDay - mTranslateX + leftPadding;
                    right = (mRightToLeftLayout) ? mWidthPerDay * (mDayNumber - startDay) - mTranslateX - leftPadding : mWidthBarLeft + (startDay + numDaysShown) * mWidthPerDay - mTranslateX - rightPadding;
                }
                // fullSlot makes the box two rows tall.
                boolean fullSlot = mDraggedEvent.getItemId().equals("-42") || (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() && mDraggedEvent.getMaxColumns() == 1);
                // With mHeightBarTop 50, height 20, padding 2 and column 1, the box runs from 74
                // to 94, or to 116 with fullSlot.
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
     * A single forward scan across the visible days, relying on mEventList being sorted by start
     * day and on mIndexFirstVisibleEvent as its start.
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
                // The run ends at the first event not drawn as all-day; later events of that start
                // day are passed over by the next day's skip loop.
                while (endIndex < mEventListSize &&
                        mEventList.get(endIndex).getStartDay() == startJulianDay &&
                        mEventList.get(endIndex).drawAsAllDay()) {
                    endIndex++;
                }
                // If nothing matched, endIndex is now startIndex - 1 and nothing is drawn for this
                // day.
                endIndex--;

                if (startIndex <= endIndex) {
                    drawAllDayEventsForDay(canvas, day, startIndex, endIndex, maxSlot, daysToDraw);
                }
                startIndex = endIndex + 1;
            }
            startJulianDay++;
        }
    }

    /**
     * Draws the all-day events with indices startIndex..endIndex, all starting on the given
     * visible day.
     */
    private void drawAllDayEventsForDay(Canvas canvas, int day, int startIndex, int endIndex, int maxSlot, int daysToDraw) {
        int numEvents = endIndex - startIndex + 1;
        for (int i = 0; i <= endIndex - startIndex; i++) {
            BaseItem event = mEventList.get(startIndex + i);
            // After the first visible day, continuation pieces are skipped. The only exception is
            // a timed piece whose original start is exactly the previous day. On day 0 the pieces
            // are drawn so events begun before the view still show.
            if (day != 0 && event.isMultiDayDuplicate() && (event.isAllDay() || event.isExchangeAllDay() || event.getMultiDayOriginalStartDay() != event.getStartDay() - 1)) {
                continue;
            }

            // Events reporting 0 max columns get their column computed here before it is read.
            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, numEvents, startIndex + i);
            }
            int column = event.getColumn();
            // Rows at or past maxSlot are left to the overflow row below.
            if (column < maxSlot) {
                int numDaysShown = Math.min(getDaysForEvent(event), daysToDraw + 1);

                // Continued multi-day events and events reaching past the visible days get no padding on that side
                float leftPadding = (event.isMultiDayDuplicate()) ? -1 : mPaddingAllDayEvent;
                float rightPadding = (day + numDaysShown - 1 <= daysToDraw) ? mPaddingAllDayEvent : -1;
                // Items that aren't all-day but are drawn as all-day get no padding.
                if (!(event.isAllDay() || event.isExchangeAllDay())) {
                    leftPadding = 0;
                    rightPadding = 0;
                }

                // Two rows tall only when this day has a single event and it ends on its original
                // start day.
                boolean fullSlot = startIndex == endIndex && event.getMultiDayOriginalStartDay() == event.getEndDay();

                // Right-to-left mirrors the x positions from mWidth - mWidthBarLeft.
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
            // Each overflowing event gets an equal share of the day width, inset 1 px on each
            // side; 140 px shared by 4 events gives 35 px each.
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

                // The true flag draws the event as an overflow icon.
                drawOneAllDayEvent(canvas, event, mRect, startIndex + i, true, false, false);
                currentlyDrawnOverflowIcons++;
            }
        }
    }
}
