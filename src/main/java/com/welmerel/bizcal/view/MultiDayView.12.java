package com.welmerel.bizcal.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.calendar.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {

    public interface ActionModeDragAndDropListener {
        public void onActionModeStarted();
        public void onActionModeFinished(List<BaseItem> changedEvents, List<BaseItem> originalEvents, List<BaseItem> createdCopies, int mode);
        public void onActionModeTitleChanged(String text);
        public void onActionModeSubtitleChanged(boolean newStartAndEndTimeSet, int dragState, int mode, long updatedVeventId, int newStartMinute, boolean isNewEvent);
        public void onActionIconStatusChanged(boolean undoAvailable, boolean deleteAvailable);
    }

    public interface ActionModeMultiSelectionListener {
        public void onActionModeMultiSelectionStarted();
        public void onActionModeMultiSelectionItemSelectionChanged(int eventListSize);
    }

    // flags
    private boolean mFlingActiveHorizontal = false;
    private boolean mFlingActiveVertical = false;
    private boolean mScrollActiveHorizontal = false;
    private boolean mScrollActiveVertical = false;
    private boolean mZoomActive = false;

    private boolean mDoubleTappedToResetZoom = false;
    private boolean mDoubleTappedToChangeView = false;

    private int mJulianStartDay;
    private int mDayNumber;
    protected int mWidth;
    private float mWidthPerDay;
    private float mHeightAllDayArea;

    protected Context mContext;
    private BaseActivity mActivity;

    private boolean mRightToLeftLayout;
    // 0 = none, 1 = move, 2 = copy, 3 = new event
    private int mDragAndDropMode;

    // 0 = none, 1 = start time, 2 = end time
    private int mResizeMode;

    protected float mHeightBarTop;
    protected float mWidthBarLeft;

    private BaseItem mDraggedEvent;
    private String mDraggedEventOriginalItemId;
    private int mDraggedEventCurrentJulianDay;
    private int mDraggedEventLastJulianDay;
    private float mDraggedEventX;
    private float mDraggedEventY;
    private boolean mDraggedEventNewStaticLayoutNeeded = false;

    private float mDragCurrentX;
    private float mDragCurrentY;
    private float mDraggedEventCurrentHour;
    private float mDraggedEventLastHour;
    private float mDragVerticalAccuracy;
    private int mDraggedOriginalStartMinute;
    private int mDraggedOriginalEndMinute;
    private float mDragOffsetY;

    private BaseItem mEventToOpen;
    private BaseItem mEventCreationDrawerNewEvent;
    private List<BaseItem> mDraggedOriginalEventList;
    private List<BaseItem> mDraggedChangedEventList;

    private ArrayList<BaseItem> mMultiSelectionSelectedItems;
    private List<BaseItem> mEventList;

    private boolean mDraggedEventShowHandles;
    private boolean mLongPressOnReadOnlyEvent = false;

    private long mStartDay;
    private long mStartDayBeforeScroll;

    private OnPopupMenuActionListener mOnPopupMenuActionListener;

    private ActionModeDragAndDropListener mActionModeDragAndDropListener;
    private ActionModeMultiSelectionListener mActionModeMultiSelectionListener;
    private int mDragAndDropModeLongPressDefault;
    private boolean mDragAndDropFastModeEnabled;
    private boolean mDragAndDropCopyIncludesAttendees;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    private boolean mMultiSelectionMode;
    private boolean mActionModeDeleteAvailable;
    private boolean mActionModeUndoAvailable;
    private boolean mActionModeShowDateRange;
    private boolean mDoNotCreateNewEventOnTapUp;
    private boolean mDragActive;
    private int mDraggedEventIndex;

    private void resizeEvent(MotionEvent event) {
        float currentHour = getTouchedTime(event.getY(), true, mDragVerticalAccuracy, mResizeMode == 1, mResizeMode == 2);

        // Converts the touched hour to a minute of the day and clamps it to 0..1440, so an end can
        // sit exactly at midnight. For example, 9.25 h gives 555.
        int newMinuteFull = Math.round(currentHour * 60.0f);
        newMinuteFull = Math.max(newMinuteFull, 0);
        newMinuteFull = Math.min(newMinuteFull, 60 * 24);

        int oldMinuteFull = 0;
        if (mResizeMode == 1) {
            oldMinuteFull = mDraggedEvent.getStartMinute();
        } else if (mResizeMode == 2) {
            oldMinuteFull = mDraggedEvent.getEndMinute();
        }

        // Nothing is changed or redrawn while the finger stays on the same minute.
        if (newMinuteFull != oldMinuteFull) {
            Calendar start = Calendar.getInstance();

            if (mResizeMode == 1) {
                mDraggedEventNewStaticLayoutNeeded = true;

                int endMinute = mDraggedEvent.getEndMinute();
                // make sure start and end times stay valid
                if (mDraggedEvent instanceof Event && newMinuteFull > endMinute && mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay()) {
                    newMinuteFull = endMinute;
                }

                start.setTimeInMillis(mDraggedEvent.getBegin());

                // change date
                start.add(Calendar.MINUTE, newMinuteFull - oldMinuteFull);
                mDraggedEvent.setBegin(start.getTimeInMillis());

                // change time
                mDraggedEvent.setStartMinute(newMinuteFull);

            } else if (mResizeMode == 2) {

                int startMinute = mDraggedEvent.getStartMinute();
                // make sure start and end times stay valid
                if (mDraggedEvent instanceof Event && newMinuteFull < startMinute && mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay()) {
                    newMinuteFull = startMinute;
                }

                start.setTimeInMillis(mDraggedEvent.getEnd());

                // change date
                start.add(Calendar.MINUTE, newMinuteFull - oldMinuteFull);
                mDraggedEvent.setEnd(start.getTimeInMillis());

                // change time
                mDraggedEvent.setEndMinute(newMinuteFull);
            }

            draggedEventTimeOrDateChanged(true);
            invalidate();
        }
    }

    /**
     * The mode is cleared first, then the change is recorded. The list is re-sorted because the
     * item's times have changed.
     */
    private void endResizeMode() {
        mResizeMode = 0;
        updateChangedEventList(mDraggedEvent, true);
        EventUtil.sortEvents(mEventList);
        eventsChanged();
        mActionModeUndoAvailable = true;
        mActionModeDeleteAvailable = true;
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent event) {

        // This is reset on every touch. Only the branch below sets it for the tap that follows.
        mDoNotCreateNewEventOnTapUp = false;

        // A new touch halts any running fling in either direction.
        if (mFlingActiveHorizontal) {
            stopFling(true);
        }
        if (mFlingActiveVertical) {
            stopFling(false);
        }

        if (mDragAndDropMode == 0 || mDragAndDropMode == 3) {
            markTouchedEvent(event);

            if (mEventToOpen == null && mDragAndDropMode == 0) {
                checkExpandCollapse(event);
            } else if (mDragAndDropMode == 3 && mEventToOpen != null && mEventToOpen.getItemId().equals("-42")) {
                startDragAndDropModeNewEvent(event.getX(), event.getY(), true, true);
            } else if (mDragAndDropMode == 3 && (mEventToOpen == null || !mEventToOpen.getItemId().equals("-42"))) {
                endNewEventDrag();
                // this prevents an immediate "creation" of a new event
                mDoNotCreateNewEventOnTapUp = true;
                invalidate();
            }
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        // A secondary-button tap with a popup listener is left alone here.
        if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY && mOnPopupMenuActionListener != null) {
            // don't do anything
        } else if (mDragAndDropMode == 1
                && !mDragAndDropFastModeEnabled) {

            selectDragAndDropEvent(event, false, false, true);
            if (mDraggedEvent != null) {
                initDragAndDropHandles();
            }

        } else if (mDragAndDropMode == 2) {

            // A tap in copy mode takes the touched item itself for resizing and moving instead of
            // cloning it again. The flag is cleared when copy mode restarts or a previous
            // selection is restored.
            mDragAndDropResizeAndMoveCopiedEvent = true;
            selectDragAndDropEvent(event, false, false, true);
            if (mDraggedEvent != null) {
                initDragAndDropHandles();
            }

        } else if (mEventToOpen == null
                && mDragAndDropMode == 0
                && !mMultiSelectionMode
                && (!mRightToLeftLayout && event.getX() > mWidthBarLeft || mRightToLeftLayout && event.getX() < mWidth - mWidthBarLeft)
                && event.getY() > mHeightBarTop
                && !mDoNotCreateNewEventOnTapUp) {

            startDragAndDropModeNewEventLater(event);
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
        // Scrolling is ignored while a fling, zoom, drag or resize is running.
        if (mFlingActiveHorizontal || mZoomActive || mFlingActiveVertical || mDragActive || mResizeMode != 0) {
            return false;
        } else {

            // if we were in the new event mode, we should end it, in order to go back into the scrollable mode
            if (mDragAndDropMode == 3) {
                endNewEventDrag();
            }


            mDoubleTappedToResetZoom = false;
            mDoubleTappedToChangeView = false;
            resetMarkedAreasAndEvents();

            // The start day is captured only at the first step of a horizontal scroll.
            if (!mScrollActiveHorizontal) {
                mStartDayBeforeScroll = mStartDay;
            }

            float xDistance = Math.abs(start.getX() - current.getX());
            float yDistance = Math.abs(start.getY() - current.getY());

            // The direction comes from the total displacement since the gesture began and is
            // locked once chosen. An active vertical scroll never turns horizontal, and the
            // reverse also holds.
            if (xDistance > yDistance && !mScrollActiveVertical) {
                if (!allowHorizontalScrolling()) {
                    // The parent is allowed to intercept this gesture again.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                } else {
                    scrollHorizontally(distanceX, false);
                    mScrollActiveHorizontal = true;
                }
            } else if (yDistance > 0 && !mScrollActiveHorizontal) {
                scrollVertically(distanceY);
                mScrollActiveVertical = true;
            }

            return true;
        }
    }

    public void startDragAndDropModeMove(boolean keepActionModeTitle) {
        // end a running new event drag first
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
            invalidate();
        }

        mDragAndDropMode = 1;
        // Fresh lists mean undo only covers changes made in this session. Undo stays off until
        // something changes.
        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();
        mActionModeUndoAvailable = false;
        recalculateDragAndDropAccuracy();

        if (!keepActionModeTitle) {
            actionModeTitleChanged(1);
        }
    }

    public void startDragAndDropModeCopy(boolean keepActionModeTitle) {
        // end a running new event drag first
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
            invalidate();
        }

        mDragAndDropMode = 2;
        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();
        mActionModeUndoAvailable = false;
        recalculateDragAndDropAccuracy();
        mDragAndDropResizeAndMoveCopiedEvent = false;

        if (!keepActionModeTitle) {
            actionModeTitleChanged(1);
        }
    }

    public void startMultiSelectionMode() {

        if (mDragAndDropMode == 3) {
            endNewEventDrag();
            invalidate();
        }

        mMultiSelectionMode = true;
        mMultiSelectionSelectedItems = new ArrayList<>();
        mActionModeShowDateRange = true;
        // A new selection always starts at zero items.
        mActionModeMultiSelectionListener.onActionModeMultiSelectionItemSelectionChanged(0);
    }

    public ArrayList<BaseItem> getMultiSelectionSelectedItems() {
        return mMultiSelectionSelectedItems;
    }

    private void selectMultiSelectionEvent(MotionEvent event) {
        BaseItem touchedEvent = getTouchedEvent(event, false);

        if (touchedEvent != null) {
            // A second touch on a selected item deselects it.
            if (isMultiSelectionEvent(touchedEvent)) {
                mMultiSelectionSelectedItems.remove(touchedEvent);
            } else {
                // && binds tighter than ||. An unmodifiable item is always refused. A modifiable
                // one is refused only if it is a recurring Event without a sync id on an account
                // other than "LOCAL" and "com.htc.pcsc".
                if (touchedEvent instanceof Event &&
                        touchedEvent.getRrule() != null &&
                        !touchedEvent.getRrule().isEmpty() &&
                        ((Event) touchedEvent).getSyncId() == null &&
                        !touchedEvent.getAccountType().equals("LOCAL") &&
                        !touchedEvent.getAccountType().equals("com.htc.pcsc")
                        || !touchedEvent.isCanModify()) {

                    // A modifiable item can only get here as the unsynced series case.
                    int stringResId = touchedEvent.isCanModify() ? R.string.series_must_be_synced : R.string.read_only_event_undragable;

                    if (mActivity != null) {
                        SnackbarAndToastUtil.showExtendedSnackbar(mActivity, mActivity.getString(stringResId), 0);
                    }

                } else {
                    mMultiSelectionSelectedItems.add(touchedEvent);
                }
            }

            // The count is reported even when the touched item was refused.
            if (mActionModeMultiSelectionListener != null) {
                mActionModeMultiSelectionListener.onActionModeMultiSelectionItemSelectionChanged(mMultiSelectionSelectedItems.size());
            }

            invalidate();
        }
    }

    /**
     * A former all-day item is placed at 12:00 on its original begin day. Minutes are not reset,
     * and the caller only calls this when start and end minute are 0.
     */
    private void setStartAndEndTimeForFormerAllDayEvent(BaseItem event) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.getMultiDayOriginalBegin());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        event.setBegin(calendar.getTimeInMillis());
        event.setMultiDayOriginalBegin(event.getBegin());
        event.setStartMinute(12 * 60);
        if (event instanceof Event) {
            calendar.setTimeInMillis(event.getEnd());
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            // A single-day Event gets the standard duration added. For example, 60 gives end
            // minute 780. A multi-day Event ends at 12:00 on its end day.
            int endMinute = (12 * 60);
            if (event.getMultiDayOriginalStartDay() == event.getEndDay()) {
                int standardEventTime = Settings.EventDefaults.getStandardEventTime(mActivity);
                calendar.add(Calendar.MINUTE, standardEventTime);
                endMinute += standardEventTime;
            }
            event.setEnd(calendar.getTimeInMillis());
            event.setEndMinute(endMinute);
        } else {
            // Items that are not Events become zero-length at the begin.
            event.setEnd(event.getBegin());
            event.setEndMinute(event.getStartMinute());
        }
    }

    private void selectDragAndDropEvent(MotionEvent event, boolean longPress, boolean returnOriginalEventIfNoDifferentAtPosition, boolean resetIfNone) {
        BaseItem eventToDrag = null;

        // without a long press, only the currently dragged event at this position is kept;
        // otherwise the previous state is restored
        if ((mDragAndDropFastModeEnabled || longPress) || !returnOriginalEventIfNoDifferentAtPosition) {
            eventToDrag = getTouchedEvent(event, true);

            if (eventToDrag != null) {
                // The whole OR is joined to the mode test. An unmodifiable item is refused in any
                // mode. An unsynced series is refused only for moving, and copying it is allowed.
                if (!eventToDrag.isCanModify()
                        || (eventToDrag instanceof Event
                            && eventToDrag.getRrule() != null
                            && !eventToDrag.getRrule().isEmpty()
                            && ((Event) eventToDrag).getSyncId() == null
                            && !eventToDrag.getAccountType().equals("LOCAL")
                            && !eventToDrag.getAccountType().equals("com.htc.pcsc"))
                        && (mDragAndDropMode == 1 || (mDragAndDropMode == 0 && mDragAndDropModeLongPressDefault == 1))) {

                    int stringResId = eventToDrag.isCanModify() ? R.string.series_must_be_synced : R.string.read_only_event_undragable;

                    if (mActivity != null) {
                        SnackbarAndToastUtil.showExtendedSnackbar(mActivity, mActivity.getString(stringResId), 0);
                    }

                    mDraggedEventIndex = -1;
                    eventToDrag = null;
                    mLongPressOnReadOnlyEvent = true;
                }
            }
        } else {
            // The index and offset are saved so they can be restored when the touch lands on a
            // different item.
            int tempDraggedEventIndex = mDraggedEventIndex;
            float tempDraggedEventOffset = mDragOffsetY;
            eventToDrag = getTouchedEvent(event, true);
            if (mDraggedEvent != null && EventUtil.eventsAreSameInstancesAndType(eventToDrag, mDraggedEvent)) {

            } else {
                mDraggedEventIndex = tempDraggedEventIndex;
                mDragOffsetY = tempDraggedEventOffset;
                mDragAndDropResizeAndMoveCopiedEvent = false;
                return;
            }
        }

        // if we are currently editing a new event, we switch back to it if we clicked outside any event
        if (mEventCreationDrawerNewEvent != null &&
                (mDraggedEvent == null || mDraggedEvent.getItemId() == null) &&
                eventToDrag == null &&
                !mLongPressOnReadOnlyEvent &&
                (!mRightToLeftLayout && event.getX() > mWidthBarLeft || mRightToLeftLayout && event.getX() < mWidth - mWidthBarLeft)) {
            eventToDrag = mEventCreationDrawerNewEvent;
            boolean originalIsAllDay = eventToDrag.isAllDay();
            // The new event becomes all-day when the touch is within the top bar plus the all-day
            // area.
            eventToDrag.setAllDay(event.getY() <= mHeightBarTop + mHeightAllDayArea);

            // a timed new event spanning several days is not taken over here
            if (!eventToDrag.isAllDay() && !originalIsAllDay
                    && eventToDrag.getMultiDayOriginalStartDay() != eventToDrag.getEndDay()) {
                return;
            }

            // When the item switches between all-day and timed, it is re-added to the list.
            if (originalIsAllDay != eventToDrag.isAllDay()) {
                if (!eventToDrag.isAllDay() && eventToDrag.getStartMinute() == 0 && eventToDrag.getEndMinute() == 0) {
                    setStartAndEndTimeForFormerAllDayEvent(eventToDrag);
                }

                addEventCreationDrawerEventToList(true);
            }
        }

        // Without feature 4, only the item with id "-21" can be dragged while a creation drawer
        // event exists.
        if (!ProUtil.isFeatureEnabled(null, mContext, 4)
                && mEventCreationDrawerNewEvent != null && eventToDrag != null
                && !eventToDrag.getItemId().equals("-21")
                ) {
            mDraggedEventIndex = -1;
            eventToDrag = null;
        }

        if ((mDragAndDropMode == 2) || (longPress && mDragAndDropModeLongPressDefault == 2)) {
            // in copy mode, multi-day events can't be dragged
            if (eventToDrag != null && eventToDrag.getMultiDayOriginalStartDay() != eventToDrag.getEndDay()
                    && (eventToDrag.getMultiDayOriginalStartDay() != (eventToDrag.getEndDay() - 1) || eventToDrag.getEndMinute() != 0)) {
                mDraggedEventIndex = -1;
                eventToDrag = null;
                mLongPressOnReadOnlyEvent = true;
            }
        }

        // The item with id "-42" never enters this path.
        if (eventToDrag != null && !eventToDrag.getItemId().equals("-42")) {
            // a long press starts the action mode and the default drag and drop mode
            if (longPress) {
                if (mActionModeDragAndDropListener != null) {
                    mActionModeDragAndDropListener.onActionModeStarted();
                }

                if (mDragAndDropModeLongPressDefault == 1) {
                    startDragAndDropModeMove(true);

                } else if (mDragAndDropModeLongPressDefault == 2) {
                    startDragAndDropModeCopy(true);
                }
            }

            // Haptic feedback fires only when a different item is picked up or a fresh copy is
            // made.
            if (mDraggedEvent == null || !EventUtil.eventsAreSameInstancesAndType(eventToDrag, mDraggedEvent) || (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent)) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }

            mDragActive = true;
            mDraggedEventShowHandles = false;

            // The partial copy is taken before any change and stored as the original state.
            BaseItem partialCopy = eventToDrag.createPartialCopy();

            if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {

                mDraggedEvent = eventToDrag.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
                // Copies get ids "COPIEDEVENT1", "COPIEDEVENT2", … from the changed-list size. The
                // rrule is cleared so the copy is a single event. The partial copy gets the same
                // id, so its original entry refers to the copy.
                mDraggedEvent.setItemId("COPIEDEVENT" + (mDraggedChangedEventList.size() + 1));
                mDraggedEvent.setId(mDraggedEvent.getItemId());
                mDraggedEvent.setRrule(null);
                partialCopy.setItemId(mDraggedEvent.getItemId());
                mDraggedEventOriginalItemId = eventToDrag.getItemId();

            } else {
                mDraggedEvent = eventToDrag;
            }

            mDraggedOriginalEventList.add(partialCopy);
            mDraggedOriginalStartMinute = eventToDrag.getStartMinute();
            mDraggedOriginalEndMinute = eventToDrag.getEndMinute();
            mDragCurrentX = event.getX();
            mDragCurrentY = event.getY();

            int touchedJulianDay = getDraggedEventJulianDay();
            mDraggedEventCurrentJulianDay = touchedJulianDay;
            mDraggedEventLastJulianDay = touchedJulianDay;

            // Left-to-right day columns start after the time bar. Right-to-left columns are
            // mirrored with no bar offset. For example, with 7 days, day index 2 and 100 px per
            // day, right-to-left gives (7-2-1)*100+1 = 401.
            mDraggedEventX = (mRightToLeftLayout ? ((mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1) * mWidthPerDay) : ((mDraggedEventCurrentJulianDay - mJulianStartDay) * mWidthPerDay + mWidthBarLeft)) + 1;

            // Subtracting the grab offset keeps the item where it was picked up instead of
            // snapping its top to the finger.
            mDraggedEventY = mDragCurrentY - mDragOffsetY;
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, false, 0, true, false);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            mActionModeDeleteAvailable = true;
            actionIconStatusChanged();
            actionModeTitleChanged(0);

            // timed events spanning several days stop the current drag and drop activities
            if (!mDraggedEvent.isAllDay()
                    && mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay()
                    && (mDraggedEvent.getMultiDayOriginalStartDay() != (mDraggedEvent.getEndDay() - 1) || mDraggedEvent.getEndMinute() != 0)) {
                stopCurrentDragAndDropActivities();
            }

            invalidate();

        } else if (mDraggedEvent != null && resetIfNone) {
            // Touching empty space drops the current item only when the caller asks for that.
            resetDraggedEvent();
        }
    }

    /**
     * Returns true when an entry before previousValidIndex in the original list has the same item
     * id. Index 0 has nothing before it, so it returns false.
     */
    private boolean itemRedundant(BaseItem item, int previousValidIndex) {
        if (previousValidIndex == 0) {
            return false;
        }

        for (int i = previousValidIndex - 1; i >= 0; i--) {
            if (mDraggedOriginalEventList.get(i).getItemId().equals(item.getItemId())) {
                return true;
            }
        }

        return false;
    }
}
