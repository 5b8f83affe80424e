package com.welmerel.bizcal.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-day calendar view that hit-tests touches against all-day and timed events and drives drag
 * and drop, resize, multi-selection and expanding the all-day area.
 */
public class MultiDayView extends View
        implements View.OnTouchListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener,
        View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {

    private boolean mActionModeDeleteAvailable;
    private ActionModeDragAndDropListener mActionModeDragAndDropListener;
    private String mActiveEventInstanceId;
    private float mAllDayEventHeight;
    private int mCurrentLinesAllDayEvents;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;
    private float mDragCurrentY;
    private int mDragOffsetDays;
    private float mDragOffsetY;
    private DragScrollerHorizontal mDragScrollerHorizontal;
    private DragScrollerVertical mDragScrollerVertical;
    private List<BaseItem> mDraggedChangedEventList;
    private BaseItem mDraggedEvent;
    private float mDraggedEventCurrentHour;
    private int mDraggedEventCurrentJulianDay;
    private float mDraggedEventLastHour;
    private int mDraggedEventLastJulianDay;
    private boolean mDraggedEventNewStaticLayoutNeeded;
    private List<BaseItem> mDraggedOriginalEventList;
    private List<BaseItem> mEventList;
    protected int mEventListSize;
    private float mEventMinHeight;
    private BaseItem mEventToOpen;
    private float mHeightAllDayArea;
    private float mHeightPerMinute;
    private float mIndentOverlapping;
    private int mIndexFirstVisibleEvent;
    private int mJulianStartDay;
    private int mMaxColumnAllDayEvents;
    private int mMaxFullAllDayLinesNotExpanded;
    private ArrayList<BaseItem> mMultiSelectionSelectedItems;
    private boolean mOverlappingItemsMode;
    private float mTranslateX;
    protected int mWidth;
    private float mWidthPerDay;
    protected boolean mAllDayAreaIsExpanded = false;
    protected boolean mExpandCollapseAreaTouched;

    // DragAndDrop
    private int mDragAndDropMode;
    private int mResizeMode;
    private int mDraggedEventIndex;
    private boolean mDraggedEventShowHandles;
    private boolean mMultiSelectionMode;
    private final EventAnimatorHorizontal mEventAnimatorHorizontal;
    private final EventAnimatorVertical mEventAnimatorVertical;
    private boolean mDragScrollerHorizontalRunning;
    private boolean mDragScrollerVerticalRunning;
    private boolean mDragActive;
    private float mDragVerticalAccuracy;
    private boolean mRightToLeftLayout;
    private int mDayNumber;
    protected float mHeightBarTop;
    protected float mWidthBarLeft;
    private float mPaddingAllDayEvent;

    /**
     * Callbacks for the action mode shown during drag and drop. onActionModeFinished receives the
     * current, original and changed event lists and the mode.
     */
    public interface ActionModeDragAndDropListener {
        public void onActionIconStatusChanged(boolean delete, boolean copyOrMove);
        public void onActionModeTitleChanged(String title);
        public void onActionModeSubtitleChanged(boolean dragAndDropRunning, int inserted, int deleted, long start, int minutesToNext, boolean outOfBounds);
        public void onActionModeStarted();
        public void onActionModeFinished(List<BaseItem> event, List<BaseItem> originalEventBeforeUpdate, List<BaseItem> changedEvents, int dragAndDropMode);
    }

    // Returns the event under the touch point, either in the all-day area or in the timed area.
    private BaseItem getTouchedEvent(MotionEvent motionEvent, boolean forDragAndDrop) {
        // In mode 3 the new event being placed is tested before existing events, so it takes
        // precedence.
        if (mDragAndDropMode == 3) {
            BaseItem touchedNewEvent = getTouchedNewEvent(motionEvent);
            if (touchedNewEvent != null) {
                return touchedNewEvent;
            }
        }
        // Hit testing only runs while the view is not translated horizontally and only for touches
        // outside the left bar and below the top bar.
        if (mTranslateX == 0f && mEventList != null && mEventListSize != 0
                && (!mRightToLeftLayout && motionEvent.getX() >= mWidthBarLeft
                || mRightToLeftLayout && motionEvent.getX() <= mWidth - mWidthBarLeft)
                && motionEvent.getY() >= mHeightBarTop) {
            // In right-to-left layouts the day columns are counted from the right and the left bar
            // is not subtracted. With 7 days and x inside the first 100 px column, the day offset
            // is 6. In left-to-right layouts, a bar of 50, a day width of 100 and x of 275 give
            // offset 2.
            int dayOffset = mRightToLeftLayout ? mDayNumber - (int) Math.floor(motionEvent.getX() / mWidthPerDay) - 1
                    : (int) Math.floor((motionEvent.getX() - mWidthBarLeft) / mWidthPerDay);
            int touchedDay = mJulianStartDay + dayOffset;
            int overflowPosition = 0;

            if (motionEvent.getY() - mHeightBarTop <= mHeightAllDayArea) {
                // all-day area
                int touchedLine = Math.min(Math.max((int) Math.floor((motionEvent.getY() - mHeightBarTop - mPaddingAllDayEvent / 2f)
                                / (mAllDayEventHeight + mPaddingAllDayEvent)), 0),
                        Math.max(mMaxColumnAllDayEvents - 1, mMaxFullAllDayLinesNotExpanded));

                // Both scans assume mEventList is ordered by start day from
                // mIndexFirstVisibleEvent on. Within a day, all-day items must come first, because
                // collection stops at the first timed item.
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
                            // 10 lines matches the limit at which checkExpandCollapse stops
                            // toggling.
                            visibleLines = 10;
                        } else {
                            // When there is exactly one column more than the collapsed limit, that
                            // line is shown in full instead of as a shared overflow line.
                            visibleLines = mMaxColumnAllDayEvents == mMaxFullAllDayLinesNotExpanded + 1
                                    ? mMaxFullAllDayLinesNotExpanded + 1 : mMaxFullAllDayLinesNotExpanded;
                        }
                        if (touchedLine < visibleLines) {
                            for (int i = firstIndex; i <= lastIndex; i++) {
                                BaseItem item = mEventList.get(i);
                                // A lone item on the day also accepts a touch one line below its
                                // column when its original multi-day start day equals its end day.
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
                            // If no item reaches the overflow column, the count stays 0. Float
                            // division then gives Infinity rather than an exception, and the hit
                            // loop below matches nothing.
                            for (int i = firstIndex; i <= lastIndex; i++) {
                                if (mEventList.get(i).getColumn() >= mMaxFullAllDayLinesNotExpanded) {
                                    overflowCount++;
                                }
                            }
                            // Overflow items split the day width equally. For example, a 120 px
                            // day with 3 overflow items gives slots 40 px wide.
                            float overflowWidth = mWidthPerDay / overflowCount;
                            // While an all-day event is being dragged, it is returned wherever the
                            // touch falls in the overflow line, so it stays picked as its slot
                            // shifts.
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
                                        // overflowPosition counts only overflow items, so slot n
                                        // spans n to n+1 slot widths from the day's left edge, or
                                        // from its right edge when right-to-left.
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
            int touchedMinute = Math.round(getTouchedTime(motionEvent.getY(), false, 0f, false, false) * 60f);
            // Events shorter than the minimum drawn height are hit-tested as if they lasted that
            // long. For example, a minimum height of 30 px at 1.5 px per minute means 20 minutes.
            int minDurationMinutes = Math.round(mEventMinHeight / mHeightPerMinute);
            while (firstIndex < mEventListSize) {
                BaseItem item = mEventList.get(firstIndex);
                if (item.getStartDay() >= touchedDay && !item.drawAsAllDay()) {
                    int endMinute = item.getEndMinute();
                    if (item.getStartDay() != item.getEndDay()) {
                        // An event that ends on a later day is treated as running to minute 1440
                        // of its start day.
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
                while (endIndex < mEventListSize) {
                    BaseItem item = mEventList.get(endIndex);
                    // Collects the items of the touched day that start at or before the touched
                    // minute. This assumes they are ordered by start minute.
                    if (item.getStartDay() != touchedDay || item.getStartMinute() > touchedMinute) {
                        break;
                    }
                    endIndex++;
                }
                int lastIndex = endIndex - 1;
                if (firstIndex <= lastIndex) {
                    if (firstIndex == lastIndex) {
                        BaseItem item = mEventList.get(firstIndex);
                        if (item.getMaxColumns() > 1) {
                            float left;
                            float right;
                            // In overlapping mode, items are indented by column times
                            // mIndentOverlapping and extend to the day's far edge. Otherwise each
                            // item takes an equal share of the day width.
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
                                    // Stores the finger's distance below the event's top edge so
                                    // the event does not jump when the drag starts. For example,
                                    // touched minute 630, start minute 600 and 1.5 px per minute
                                    // give 45 px. checkDraggedEventHour subtracts this offset.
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
                    // While dragging in overlapping mode, the dragged event wins over the others
                    // whenever the touch lies beyond its indented edge.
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
                    // The first item whose horizontal band and time range contain the touch is
                    // returned. In overlapping mode only the last column reaches the day edge; the
                    // others are one indent wide.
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
                            // With several candidates the start minute must be rechecked, because
                            // a candidate may end before the touched minute. The single-candidate
                            // branch needs no recheck, because both scans above already bound it.
                            if (item.getStartMinute() <= touchedMinute && endMinute >= touchedMinute) {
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

    private void checkExpandCollapse(MotionEvent motionEvent) {
        // Nothing can be toggled when the collapsed limit already equals the expanded line count.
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
                    // The column layout depends on the expanded state, so it is recomputed before
                    // redrawing.
                    computeMaxColumnAllDayEvents();
                    invalidate();
                }
            }
        }
    }

    public void endActionMode() {
        // Ending multi-selection clears the selection without notifying the drag-and-drop
        // listener.
        if (mMultiSelectionMode) {
            mMultiSelectionMode = false;
            mMultiSelectionSelectedItems = new ArrayList<BaseItem>();
            invalidate();
        } else {
            // Scrollers stop first so no posted scroll runs against the reset drag state.
            stopDragScrollerVertical();
            stopDragScrollerHorizontal();
            resetDraggedEvent();

            if (mActionModeDragAndDropListener != null) {
                // The listener receives the lists and mode before they are cleared below.
                mActionModeDragAndDropListener.onActionModeFinished(mEventList, mDraggedOriginalEventList, mDraggedChangedEventList, mDragAndDropMode);
            }
            mDragAndDropMode = 0;
            mDraggedOriginalEventList = null;
            mDraggedChangedEventList = null;
        }
    }

    private void endNewEventDrag() {
        mDragActive = false;
        mDraggedEvent = null;
        mDraggedEventIndex = -1;
        mDragOffsetDays = 0;
        mDragOffsetY = 0f;
        mDragAndDropMode = 0;

    }

    private void resetDraggedEvent() {
        // Mode 3 only ends the new-event drag. It does not touch handles, resize mode, changed
        // lists or the action mode.
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
        } else {
            mDragActive = false;
            mDraggedEventShowHandles = false;
            mResizeMode = 0;

            // This must run while mDraggedEvent still refers to the dragged item.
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

    private void stopDragScrollerHorizontal() {
        // Without a handler the view is detached, so only the running flag is cleared.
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

    private void checkDraggedEventHour() {
        // Subtracting the grab offset makes the time refer to the event's top edge.
        mDraggedEventCurrentHour = getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false);

        // make sure the hour is not out of range
        mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0f);

        // 3.6E06 is milliseconds per hour, so the start hour is capped at 24 minus the event
        // length in hours. For example, a 90 minute event can start no later than hour 22.5 and
        // still end by midnight. The floor of 0 is applied before this cap.
        float upperLimit = 24f - (mDraggedEvent.getEnd() - mDraggedEvent.getBegin()) / 3.6E06F;
        mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, upperLimit);

        // Animation and change callback run only when the rounded hour differs. The last value is
        // updated before the callback.
        if (mDraggedEventCurrentHour != mDraggedEventLastHour) {
            mDraggedEventNewStaticLayoutNeeded = true;
            mEventAnimatorVertical.init(mDraggedEventCurrentHour);
            post(mEventAnimatorVertical);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            draggedEventTimeOrDateChanged(false);
        }
    }

    private void checkDraggedEventDay() {
        mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();

        // As with the hour, the animation and callback fire only on an actual day change.
        if (mDraggedEventCurrentJulianDay != mDraggedEventLastJulianDay) {
            mEventAnimatorHorizontal.init(mDraggedEventCurrentJulianDay);
            post(mEventAnimatorHorizontal);
            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
            draggedEventTimeOrDateChanged(false);
        }
    }

}
