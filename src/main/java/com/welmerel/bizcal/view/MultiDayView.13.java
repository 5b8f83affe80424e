package com.welmerel.bizcal.view;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.calendar.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
        View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {


    protected Context mContext;

    private ActionModeDragAndDropListener mActionModeDragAndDropListener;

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

    private ActionModeMultiSelectionListener mActionModeMultiSelectionListener;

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

    private boolean mMultiSelectionMode;

    private float mHeightAllDayArea;

    protected float mWidthBarLeft;
    protected float mHeightBarTop;

    private float mTranslateY;

    private float mDragOffsetY;
    private float mDragCurrentX;
    private float mDragCurrentY;

    // Position of the dragged event
    private float mDraggedEventX;
    private float mDraggedEventY;
    private float mDraggedEventCurrentHour;
    private float mDraggedEventLastHour;
    private int mDraggedEventCurrentJulianDay;
    private int mDraggedEventLastJulianDay;

    private boolean mDragNewEventCreateByRelease;

    private float mDragVerticalAccuracy;

    private BaseItem mDraggedEvent;
    private List<BaseItem> mDraggedChangedEventList;
    /**
     * Undo backups with the newest last; each entry is the state before one change.
     */
    private List<BaseItem> mDraggedOriginalEventList;

    // Multi Selection: multiple selected items
    private ArrayList<BaseItem> mMultiSelectionSelectedItems;

    private List<BaseItem> mEventList;
    protected int mEventListSize;
    /**
     * -1 means none selected. mEventListSize means a new event not yet in the list.
     */
    private int mDraggedEventIndex;
    private boolean mDraggedEventShowHandles;

    private BaseItem mPopupMenuItem;

    /**
     * Modes 1 and 2 are the move action modes, and 2 is the one that also handles copies. Mode 3
     * is set while a new event is dragged.
     */
    private int mDragAndDropMode;
    private int mDayNumber;
    private int mJulianStartDay;
    private long mStartDay;
    private boolean mRightToLeftLayout;

    private float mHeightPerHour;
    private float mHeightPerMinute;
    private float mWidthPerDay;

    private int mDragNewEventDefaultDurationMinutes;

    private float mNewEventX;
    private float mNewEventY;

    private int mIndexFirstVisibleEvent;

    private boolean mActionModeShowDateRange;
    private boolean mActionModeUndoAvailable;
    private boolean mActionModeDeleteAvailable;


    private long mEventCreationDrawerEventMultiDayOriginalBegin;

    private final Handler mHandler;
    private final Runnable mStartDragAndDropModeNewEventRunnable;

    private int mColorActiveIndicator;

    private boolean mDragActive;

    private boolean mDragScrollerVerticalRunning;
    private boolean mDragScrollerHorizontalRunning;

    private int mResizeMode;

    // Double tapping to reset zoom level
    private boolean mDoubleTappedToResetZoom = false;
    private boolean mZoomActive = false;
    private boolean mDoubleTappedToChangeView = false;

    /**
     * Drops undo entries from the newest end while the matching event in mEventList still equals
     * its backup. Entries with no matching event are kept, and the scan moves on to older ones.
     */
    private void removeUnnecessaryUndoItems() {
        if (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() != 0) {
            // Iterating backwards means remove(i) never shifts an index that has not been visited
            // yet.
            for (int i = mDraggedOriginalEventList.size() - 1; i >= 0; i--) {
                for (int j = 0; j < mEventListSize; j++) {
                    if (EventUtil.eventsAreSameInstancesAndType(mEventList.get(j), mDraggedOriginalEventList.get(i))) {
                        // Operator precedence groups this as "changed" OR (mode 2 AND a copied
                        // item AND not itemRedundant). Either case means the entry is still a real
                        // undo step. So pruning stops here, and older entries stay even if they
                        // are no-ops.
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
        // A timed event takes the backup's times, and a multi-day one then updates all instances
        // with no day shift. An all-day event shifts all instances by the day difference, for
        // example a backup day two days earlier gives -2.
        for (BaseItem current : mEventList) {
            if (EventUtil.eventsAreSameInstancesAndType(current, backup)) {
                if (!current.isAllDay()) {
                    changeEventTimes(current, backup, false);
                    if (current.getMultiDayOriginalStartDay() != current.getEndDay()) {
                        updateAllInstances(current, 0, true);
                    }
                } else {
                    int jdDiff = backup.getMultiDayOriginalStartDay() - current.getMultiDayOriginalStartDay();
                    updateAllInstances(current, jdDiff, true);
                }

                // This path assumes backup is the last element of the undo list, as executeUndo
                // passes it. Trailing no-ops are then pruned, so the next undo does something
                // visible.
                if (!keepUndoItem) {
                    mDraggedOriginalEventList.remove(mDraggedOriginalEventList.size() - 1);
                    removeUnnecessaryUndoItems();

                    if (!removeFromChangedEventListIfAppropriate(backup)) {
                        updateChangedEventList(backup, false);
                    }

                    resetDraggedEvent();
                    // Times changed, so the list is re-sorted because day lookups rely on
                    // start-day order.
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
        // Pruning first makes the undo act on a real change rather than a no-op entry.
        removeUnnecessaryUndoItems();

        if (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) {
            undoOneEvent(mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1), false);
            invalidate();
        }
        // The icon is only updated when undo turns from available to unavailable.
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
     * Level 0 is the title while dragging. Level 1 shows the date range and the idle hint. Other
     * levels do nothing.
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

    /**
     * In mode 2 the original list must be non-null here.
     */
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
            // A timed event counts as a single instance if it ends on its start day, or exactly at
            // midnight of the next day (for example 22:00 to 00:00). Anything longer flags every
            // instance.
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

    /**
     * Ends each running part of a drag: scrollers, the drop, and resize. Icons are refreshed only
     * in modes 1 and 2.
     */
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
                        // Matches by item id and original begin. Copied events are returned as
                        // they are, others as partial copies. The result follows mEventList order,
                        // and each event is added at most once.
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
            // Returns null when either list is missing, and an empty list when nothing matches.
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
        // The selection and its count are only restored when the multi selection listener is set.
        if (mActionModeMultiSelectionListener != null) {
            mActionModeMultiSelectionListener.onActionModeMultiSelectionStarted();

            // Init multi selection items
            if (multiSelectionSelectedItems != null && multiSelectionSelectedItems.length > 0) {
                mMultiSelectionSelectedItems = new ArrayList<>();
                Collections.addAll(mMultiSelectionSelectedItems, multiSelectionSelectedItems);
            }

            // Update text
            mActionModeMultiSelectionListener.onActionModeMultiSelectionItemSelectionChanged(mMultiSelectionSelectedItems.size());
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Long press is ignored during double-tap handling, zoom, multi selection, or while a
        // popup menu is shown. It creates a new event only outside modes 1 and 2 with no drag
        // active.
        if (!mDoubleTappedToChangeView && !mDoubleTappedToResetZoom && !mZoomActive && !mMultiSelectionMode) {
            if (mPopupMenuItem != null) {
                return; // Don't do anything if a popup menu is currently shown
            }
            if (mDragAndDropMode != 1 &&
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
        // Relies on mEventList being sorted by start day. Events before mIndexFirstVisibleEvent
        // are never checked.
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
        // The touch point is kept in fields because the MotionEvent is not handed on to the
        // delayed start 130 ms later.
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
        // The touch is all-day only inside the top bar plus the all-day area. When continuing a
        // drag, it also needs mDraggedEvent to be non-null and already all-day.
        boolean allDay = touchedY <= mHeightBarTop + mHeightAllDayArea && (!resizeExisting ||
                mDraggedEvent.isAllDay());
        // Maps x to a day column. LTR skips the left bar: with bar 50, width 100 and x 250, the
        // result is floor(200/100) = 2. RTL counts columns from the right with no bar: with 7 days
        // and x 250, the result is 7 - 2 - 1 = 4.
        int jd = mRightToLeftLayout ? mDayNumber - (int) Math.floor(touchedX / mWidthPerDay)
                - 1 : (int) Math.floor((touchedX - mWidthBarLeft) / mWidthPerDay);
        mDraggedEventCurrentJulianDay = jd + mJulianStartDay;

        // A plain long press in the all-day area of a day that already has all-day events starts
        // nothing.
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
                // Keeps the grab point stable when an existing drag is continued from a new touch
                // position.
                mDragOffsetY += difY;
            } else {
                // Centers the new event under the finger. With a 60 minute default and 2 px per
                // minute the offset is 60 px.
                mDragOffsetY = mDragNewEventDefaultDurationMinutes / 2f * mHeightPerMinute;
            }

            mDraggedEventY = touchedY - mDragOffsetY;
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, true, mDragVerticalAccuracy, false, false);
            mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0);
            // Clamps the start so the default duration still ends by midnight. For a 60 minute
            // default the latest start is (1440 - 60) / 60 = 23.0 hours.
            mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, (1440 - mDragNewEventDefaultDurationMinutes) / 60f);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            // Recomputes y from the clamped hour, so the drawn event snaps to the allowed range.
            mDraggedEventY = mHeightBarTop + mHeightAllDayArea + mDraggedEventCurrentHour * mHeightPerHour - mTranslateY;

            int currentTabCalendarColor = EventUtil.getNewEventCalendarColor(mContext, mColorActiveIndicator);

            mDraggedEvent = getNewEventToDrag(mDraggedEventCurrentJulianDay, mDraggedEventCurrentHour,
                    mDragNewEventDefaultDurationMinutes, allDay, currentTabCalendarColor);
            // An index equal to the list size marks the dragged event as not yet part of
            // mEventList.
            mDraggedEventIndex = mEventListSize;
            invalidate();
        }
    }

    /**
     * Creates a new event to drag, starting at the given julian day and hour.
     */
    private BaseItem getNewEventToDrag(int julianDay, float hours,
                                       int currentDurationInMinutes, boolean allDay, int color) {
        // Converts fractional hours to whole minutes, for example 9.25 becomes 555.
        int minutes = Math.round(hours * 60);
        // Convert to a start- and endTime in ms
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(mStartDay);
        // Starts at midnight of mStartDay, then adds days and minutes with Calendar.add, which
        // carries over month and year ends.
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

        // The end day and minute come from endTime, so a late start spills over. Starting at 23:30
        // with 60 minutes gives the next day with end_min 30.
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
            // Shifts the instant by the default zone's offset minus the calendar's zone offset. If
            // the default is +60 min and the calendar zone is +0, fakeBegin is one hour earlier.
            long fakeBegin = startTimeLong - (TimeZone.getDefault().getOffset(startTimeLong) - startTime.getTimeZone().getOffset(startTimeLong));
            long endTimeLong = endTime.getTimeInMillis();
            long fakeEnd = endTimeLong - (TimeZone.getDefault().getOffset(endTimeLong) - endTime.getTimeZone().getOffset(endTimeLong));

            newEvent.setFakeBegin(fakeBegin);
            newEvent.setFakeEnd(fakeEnd);
            newEvent.setFakeTimes(true);
            // The check reads newEvent's all-day state before setAllDay is called below.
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
        // A new event is laid out alone in a single column.
        newEvent.setColumn(0);
        newEvent.setMaxColumns(1);

        return newEvent;
    }

}
