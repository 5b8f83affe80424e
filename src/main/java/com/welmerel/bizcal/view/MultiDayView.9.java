package com.welmerel.bizcal.view;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements View.OnTouchListener,
		GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener,
		PopupMenu.OnMenuItemClickListener {

	public interface OnDaysChangedListener {

		public void onDaysChanged(long start, long end);
	}

	private boolean mLastHorizontalScrollToLeft;

	protected int mWidth;

	protected boolean mRecalculateValues;
	// Touch fields
	private float mTranslateX;
	private float mTranslateY;

	private final RunScrollerHorizontal mRunScrollerHorizontal = new RunScrollerHorizontal();
	private final RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();
	private boolean mComputePositions = false;


	// Date Fields
	private final Calendar mCalendarScroller = Calendar.getInstance();
	private int mDayNumber;
	private int mJulianStartDay;
	private int mMaxDay;
	private int mMinDay;
	private long mStartDay;
	private boolean mFastScroll = false;

	private OnDaysChangedListener mOnDaysChangedListener;

	// All Day Event Fields
	private int mCurrentLinesAllDayEvents;
	private float mAllDayEventHeight;
	private float mPaddingAllDayEvent;
	private int mMaxFullAllDayLinesNotExpanded;
	protected boolean mAllDayAreaIsExpanded = false;
	private int mMaxColumnAllDayEvents;
	private int mIndexFirstVisibleEvent;

	// Drag and Drop fields
	private int mDraggedEventIndex;
	private BaseItem mDraggedEvent;
	private BaseItem mEventCreationDrawerNewEvent;
	private List<BaseItem> mDraggedChangedEventList;
	private String mDraggedEventOriginalItemId;
	private final static int DRAG_MODE_INACTIVE = 0;
	private final static int DRAG_MODE_COPY = 2;
	private final static int DRAG_MODE_EVENTCREATIONDRAWER = 3;
	private int mDragAndDropMode;
	private float mDragOffsetY;
	private int mDragOffsetDays;

	private boolean mMultiSelectionMode;

	private boolean mRightToLeftLayout;

	protected int mEventListSize;
	private List<BaseItem> mEventList;
	// Resources
	protected float mWidthBarLeft;
	protected float mHeightBarTop;
	private float mWidthPerDay;
	private float mHeightPerMinute;
	private float mEventMinHeight;

	/**
	 * Reapplies pending drag changes after setEvents has replaced the list. The
	 * event-creation-drawer event is re-added first, then the changed events are applied, then the
	 * dragged event replaces its own entry.
	 */
	private void restoreDraggedEvents() {
		// Add back the event creation drawer event
		if(mEventCreationDrawerNewEvent != null) {
			addEventCreationDrawerEventToList(false);
		}
		if (mEventList != null && mDraggedChangedEventList != null) {
			for (BaseItem draggedChangedEvent : mDraggedChangedEventList) {
				boolean eventExists = false;
				for (int i = 0; i < mEventListSize; i++) {
					// Any id match counts as existing, even a different instance, so copy mode
					// appends only events whose id is absent.
					if(mEventList.get(i).getItemId() != null && draggedChangedEvent.getItemId() != null &&
							mEventList.get(i).getItemId().equals(draggedChangedEvent.getItemId())) {
						eventExists = true;
					}
					if(EventUtil.eventsAreSameInstancesAndType(mEventList.get(i), draggedChangedEvent)) {
						if (!mEventList.get(i).isAllDay()) {
                            boolean isMarkedForDeletionNew = mEventList.get(i).isMarkedForDeletion() != draggedChangedEvent.isMarkedForDeletion();
                            changeEventTimes(mEventList.get(i), draggedChangedEvent, false);
                            // The deletion flag is spread to the other instances only if it
                            // changed and the event spans more than one day.
                            if(isMarkedForDeletionNew && draggedChangedEvent.getMultiDayOriginalStartDay() != draggedChangedEvent.getEndDay()) {
                                setMarkForDeletionFlagAllInstances(draggedChangedEvent, draggedChangedEvent.isMarkedForDeletion());
                            }
						} else {
							// Change all duplicates
							int dayDifference = (int) (draggedChangedEvent.getMultiDayOriginalStartDay() - mEventList.get(i).getMultiDayOriginalStartDay());
							updateAllInstances(mEventList.get(i), dayDifference, true);
							if(draggedChangedEvent.isMarkedForDeletion()) {
                                setMarkForDeletionFlagAllInstances(mEventList.get(i), true);
                            }
                        }
						// Only the first matching instance is updated here; other duplicates
						// change only through the all-day branch.
						break;
					}
				}

				if(mDragAndDropMode == DRAG_MODE_COPY && !eventExists) {
					mEventList.add(draggedChangedEvent);
					mEventListSize = mEventList.size();
				}
			}
		}
        if (mEventList != null && mDraggedEvent != null) {
            for(int i = 0; i < mEventListSize; i++) {
                // Check for equality of the event
				if(mEventList.get(i).getItemId() != null && mEventList.get(i).getItemId().equals(mDraggedEvent.getItemId()) &&
						!mEventList.get(i).isMultiDayDuplicate() && (!(mDraggedEvent instanceof Event) ||
						(mEventList.get(i).getMultiDayOriginalBegin() == ((Event)mDraggedEvent).getBeginBeforeModifications()))) {
                    mEventList.set(i, mDraggedEvent);
                }
            }
        }
	}

	/**
	 * With callerDoesItself true, only the end, the end minute and the deletion flag are copied.
	 */
	private void changeEventTimes(BaseItem eventToChange, BaseItem fromEvent, boolean callerDoesItself) {
		if(!callerDoesItself) {
			eventToChange.setBegin(fromEvent.getBegin());
			eventToChange.setStartDay(fromEvent.getStartDay());
			eventToChange.setEndDay(fromEvent.getEndDay());
			eventToChange.setStartMinute(fromEvent.getStartMinute());
			eventToChange.setMultiDayOriginalStartDay(fromEvent.getMultiDayOriginalStartDay());
			eventToChange.setMultiDayOriginalStartMinute(fromEvent.getMultiDayOriginalStartMinute());
		}
		eventToChange.setEndMinute(fromEvent.getEndMinute());
		eventToChange.setEnd(fromEvent.getEnd());
		eventToChange.setMarkedForDeletion(fromEvent.isMarkedForDeletion());
	}

    public void setEvents(List<BaseItem> events) {
        mEventList = events;
        mEventListSize = mEventList.size();
        // Re-sorted because restored times and appended copies can break the start-day order that
        // computeMaxColumnAllDayEvents depends on.
        if(mDragAndDropMode != DRAG_MODE_INACTIVE) {
            restoreDraggedEvents();
			EventUtil.sortEvents(mEventList);
        }
		if(mMultiSelectionMode) {
			restoreMultiSelectionSelectedItems();
		}
		eventsChanged();
        invalidate();
    }

	private int getDraggedEventIndex() {
		if(mDragAndDropMode == DRAG_MODE_EVENTCREATIONDRAWER) {
			// In drawer mode, returns the list size instead of searching.
			return mEventListSize;
		}
		int draggedEventIndex = -1;
		for(int i = 0; i < mEventListSize; i++) {
			if(EventUtil.eventsAreSameInstancesAndType(mEventList.get(i), mDraggedEvent)) {
				draggedEventIndex = i;
				break;
			}
		}
		// In copy mode the copied event can't be found, so look up the original event instead
		if ((draggedEventIndex == -1) && (mDragAndDropMode == DRAG_MODE_COPY) && (mDraggedEvent != null) && mDraggedEvent.getItemId().startsWith("COPIEDEVENT")) {
			for(int i = 0; i < mEventListSize; i++) {
				if(mEventList.get(i).getItemId().equals(mDraggedEventOriginalItemId) &&
						mEventList.get(i).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
					return i;
				}
			}
		}
		return draggedEventIndex;
	}

	protected void computeMaxColumnAllDayEvents() {
        if(mEventList == null) {
            mMaxColumnAllDayEvents = 0;
            return;
        }
		int allDayEventsColumnMax = 0;
		int assumedNewColumnNumber = mCurrentLinesAllDayEvents;
		int maxDays = getDaysToDraw();

		// Find the first index of the first event that is shown
		int i = 0;
		// Relies on the list being sorted by start day; both this skip and the break below assume
		// it.
		while(i < mEventListSize && mEventList.get(i).getStartDay() < mJulianStartDay) {
			i++;
		}
		mIndexFirstVisibleEvent = i;
		if(i < mEventListSize) {
			// Now we iterate through the event list and stop if the startDay is after the last drawn day
			int endDay = mJulianStartDay + maxDays - 1;
			for(; i < mEventListSize; i++) {
				BaseItem event = mEventList.get(i);
				if(event.getStartDay() > endDay) {
					break;
				}
				if(event.drawAsAllDay()) {
					// Entries with zero max columns were reset in computeEventPositions and get
					// their column computed here.
					if(event.getMaxColumns() == 0) {
						computeMultiDayDuplicateColumn(event, 1, i);
					}
					allDayEventsColumnMax = Math.max(allDayEventsColumnMax, event.getColumn() + 1);
				}
			}
		}

		// Store the max number of all day event columns
		mMaxColumnAllDayEvents = allDayEventsColumnMax;
		// Keeps at least 2 lines. Collapsed, this is capped at mMaxFullAllDayLinesNotExpanded + 1;
		// expanded, it is capped at 11.
		mCurrentLinesAllDayEvents = Math.max(2, allDayEventsColumnMax);
		// Check if the all day area is expanded or not
		if(!mAllDayAreaIsExpanded) {
			// If not, check if all events are shown or not
			mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesNotExpanded + 1, mCurrentLinesAllDayEvents);
		} else {
			mCurrentLinesAllDayEvents = Math.min(11, mCurrentLinesAllDayEvents);
		}
		// Check if the all day area needs an invalidation (expansion/animation), which happens if the number
		// of the shown all day lines changed
		if(mCurrentLinesAllDayEvents != assumedNewColumnNumber) {
			animateAllDayArea();
			mRecalculateValues = true;
		}
	}

	private void computeEventPositions() {
		if(mEventList != null) {
			// Minimum event height converted to minutes, then to ms. For example, 30 px at 1 px
			// per minute gives 1,800,000 ms.
			EventUtil.computePositions(mEventList, Math.round(mEventMinHeight / mHeightPerMinute * 60000), true, true);
			for(BaseItem event : mEventList) {
				if(event.isMultiDayDuplicate()) {
					if(event.isAllDay() || event.isExchangeAllDay() || (event.getMultiDayOriginalStartDay() < event.getStartDay() - 1 && event.getStartDay() != event.getEndDay())) {
						event.setMaxColumns(0);
					}
				}
			}
			mComputePositions = false;
		}
	}

	public boolean scrollToDate(long date, boolean noAnimation) {
		if(mDragAndDropMode == DRAG_MODE_EVENTCREATIONDRAWER) {
			endNewEventDrag();
		}
		Calendar dayCal = Calendar.getInstance();
		dayCal.setTimeInMillis(date);
		Calendar oldScrollerCal = Calendar.getInstance();
		oldScrollerCal.setTimeInMillis(mStartDay);

		long startJulianDayMillis = oldScrollerCal.getTimeInMillis();
		long endJulianDayMillis = dayCal.getTimeInMillis();

		boolean startDayChanged;
		// 4.32e8 ms is five days (5 × 86,400,000), so the scroll is animated only when the target
		// is closer than five days per visible day. For example, with 3 days shown, anything under
		// 15 days away is animated and anything farther is a jump.
		if(Math.abs(endJulianDayMillis - startJulianDayMillis) < mDayNumber * 4.32e8 && !noAnimation) {
			// Scroll to the day
			mFastScroll = true;
			startDayChanged = true;
			// Scroll to the right
			if(oldScrollerCal.before(dayCal)) {
				scrollToDay(dayCal, (mRightToLeftLayout) ? (mWidth * 3) : (-mWidth * 3));
			}
			// Scroll to the left
			else {
				scrollToDay(dayCal, (mRightToLeftLayout) ? (-mWidth * 3) : (mWidth * 3));
			}
		} else {
			// Jump
			mStartDay = dayCal.getTimeInMillis();
			mJulianStartDay = SharedDateTimeUtil.getJulianDay(dayCal);
			mTranslateX = 0f;
			onStartDayChanged();
			invalidate();
			startDayChanged = false;
		}
		return startDayChanged;
	}

	private void onStartDayChanged() {
		computeMaxColumnAllDayEvents();
		checkEventLoading();
	}

	private void checkEventLoading() {
		// Loading is skipped while an animated scrollToDate is still running.
		if (mFastScroll) {
			return;
		}

		boolean requestMoreEvents = false;

		// Loads more events once the visible range comes within 14 days of either loaded edge,
		// then pushes that edge 42 days past the view. For example, start 100, 7 days, mMaxDay
		// 120: 121 >= 120, so mMaxDay becomes 149.
		if (mJulianStartDay + mDayNumber + 14 >= mMaxDay) {
			mMaxDay = mJulianStartDay + mDayNumber + 42;
			requestMoreEvents = true;
		}

		if (mJulianStartDay - 14 <= mMinDay) {
			mMinDay = mJulianStartDay - 42;
			requestMoreEvents = true;
		}

		if (requestMoreEvents) {
			loadRequest();
		}
	}

	private void scrollToDay(Calendar startDay, float speedX) {
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis(mStartDay);
		// Get number of days to scroll
		int dayDifference;
		// If it is a date in the same year
		if(startDay.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR)) {
            // Assumes the target is in the same, next or previous year. For example, Dec 30 (day
            // 364 of 365) to Jan 2 gives 1 + 2 = 3 days.
            dayDifference = startDay.get(Calendar.DAY_OF_YEAR) - currentDay.get(Calendar.DAY_OF_YEAR);
		}
		// If the dates are in different years, scroll in the right day
		else if(currentDay.before(startDay)) {
			int daysLeftInYear = currentDay.getActualMaximum(Calendar.DAY_OF_YEAR) - currentDay.get(Calendar.DAY_OF_YEAR);
			dayDifference = startDay.get(Calendar.DAY_OF_YEAR) + daysLeftInYear;
		}
		// If the dates are in different years, scroll in the left day
		else {
			int daysAdvancedInYear = startDay.getActualMaximum(Calendar.DAY_OF_YEAR) - startDay.get(Calendar.DAY_OF_YEAR);
			dayDifference = -(currentDay.get(Calendar.DAY_OF_YEAR) + daysAdvancedInYear);
		}
		// Compute the horizontal distance to scroll
		float translationX = ((mRightToLeftLayout) ? (-dayDifference * mWidthPerDay) : (dayDifference * mWidthPerDay)) - mTranslateX;
		mRunScrollerHorizontal.init(translationX, speedX, false, false);
		post(mRunScrollerHorizontal);
	}

	private void snapToDay() {
		float offset;
		if(mRightToLeftLayout) {
			// LTR snaps forward past a quarter day if the last move was positive, otherwise only
			// past three quarters. With a 100 px day, that is 25 or 75. RTL always uses half.
			offset = (mLastHorizontalScrollToLeft) ? (mWidthPerDay) / 2f : (mWidthPerDay) / 2f;
		} else {
			offset = (mLastHorizontalScrollToLeft) ? (mWidthPerDay) / 4f : (mWidthPerDay * 3) / 4f;
		}
		if(mRightToLeftLayout) {
			if(Math.abs(mTranslateX) > offset) {
				// Start speed is five times the remaining distance.
				mRunScrollerHorizontal.init(-(mWidthPerDay + mTranslateX), (mWidthPerDay + mTranslateX) * 5f, false, true);
			} else {
				mRunScrollerHorizontal.init(-mTranslateX, mTranslateX * 5f, false, true);
			}
		} else {
			if(mTranslateX > offset) {
				mRunScrollerHorizontal.init(mWidthPerDay - mTranslateX, -(mWidthPerDay - mTranslateX) * 5f, false, true);
			} else {
				mRunScrollerHorizontal.init(-mTranslateX, mTranslateX * 5f, false, true);
			}
		}
		post(mRunScrollerHorizontal);
	}

	/**
	 * Keeps mTranslateX within [0, mWidthPerDay) for LTR or (-mWidthPerDay, 0] for RTL, and each
	 * wrap moves the start day by one. For example, 30 + 250 with 100 px days ends at 80, two days
	 * later.
	 */
	private void scrollHorizontally(float moveX, boolean isScroller) {
		float oldTranslateX = mTranslateX;
		mLastHorizontalScrollToLeft = moveX > 0;

		mTranslateX += moveX;
		// Check if horizontal scrolling is valid
		if(isScroller) {
			// Scroller offsets within 1 px of a boundary snap to it, so float residue doesn't
			// leave a sub-pixel shift or an extra day rollover.
			if((!mRightToLeftLayout && mTranslateX < 0f && mTranslateX > -1f) || (mRightToLeftLayout && Math.abs(mTranslateX) < 1f)) {
				mTranslateX = 0f;
			} else if((!mRightToLeftLayout && Math.abs(mTranslateX - mWidthPerDay) < 1f) || (mRightToLeftLayout && Math.abs(mTranslateX + mWidthPerDay) < 1f)) {
				mTranslateX = mRightToLeftLayout ? -mWidthPerDay : mWidthPerDay;
			}
		}
		// Check if dates changed
		boolean datesChanged = false;
		mCalendarScroller.setTimeInMillis(mStartDay);
		if(mRightToLeftLayout) {
			while(mTranslateX > 0f) {
				mTranslateX -= mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, -1);
				if(isScroller && Math.abs(mTranslateX) < 1f) {
					mTranslateX = 0f;
				}
				datesChanged = true;
			}
			while(mTranslateX <= -mWidthPerDay) {
				mTranslateX += mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, 1);
				if(isScroller && Math.abs(mTranslateX + mWidthPerDay) < 1f) {
					mTranslateX = -mWidthPerDay;
				}
				datesChanged = true;
			}
		} else {
			while(mTranslateX >= mWidthPerDay) {
				mTranslateX -= mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, 1);
				if(isScroller && Math.abs(mTranslateX - mWidthPerDay) < 1f) {
					mTranslateX = mWidthPerDay;
				}
				datesChanged = true;
			}
			while(mTranslateX < 0f) {
				mTranslateX += mWidthPerDay;
				mCalendarScroller.add(Calendar.DAY_OF_YEAR, -1);
				if(isScroller && mTranslateX < 0f && mTranslateX > -1f) {
					mTranslateX = 0f;
				}
				datesChanged = true;
			}
		}
		mStartDay = mCalendarScroller.getTimeInMillis();
		if(datesChanged) {
			mJulianStartDay = SharedDateTimeUtil.getJulianDay(mCalendarScroller);
			onStartDayChanged();
			// Advances to the last visible day for the listener; 7 days shows start + 6.
			mCalendarScroller.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);
			if(mOnDaysChangedListener != null) {
				mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendarScroller.getTimeInMillis());
			}
		} else if((oldTranslateX == 0f && mTranslateX != 0f) || (oldTranslateX != 0f && mTranslateX == 0f)) {
			computeMaxColumnAllDayEvents();
		}
		invalidate();
	}

	private void scrollVertically(float moveY) {
		mTranslateY += moveY;
		if(Math.abs(mTranslateY) < 1f) {
			mTranslateY = 0;
		}
		checkConstrainsVerticalScroll();
		invalidate();
	}

	private void initVerticalFling(float velocityY) {
		// Any horizontal offset is snapped before the vertical fling starts.
		if(mTranslateX != 0f) {
			snapToDay();
		}
		mRunScrollerVertical.init(velocityY);
		post(mRunScrollerVertical);
	}

	/**
	 * Returns the first entry with the same id and original begin, otherwise firstDrawnDay.
	 */
	private int getIndexOfFirstDay(BaseItem item, int firstDrawnDay) {
		// For a multi-day duplicate, find the index of the entry of the same event instance
		if (item.isMultiDayDuplicate()) {
			String id = item.getItemId();
			for (int i = 0; i < mEventList.size(); i++) {
				if (mEventList.get(i).getItemId().equals(id)) {
					// Check if it is the same starting day
					if (mEventList.get(i).getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin()) {
						return i;
					}
				}
			}
		}
		return firstDrawnDay;
	}

	private BaseItem getAllDayEventForDragAndDrop(int i) {
		// Check if the item is all day
		if (!mEventList.get(i).isAllDay()) {
			mDraggedEventIndex = -1;
			return null;
		}
		// Store index of the first list entry of this event instance
		mDraggedEventIndex = getIndexOfFirstDay(mEventList.get(i), i);
		// Set drag fields
		mDragOffsetDays = (int)(mEventList.get(i).getStartDay() - mEventList.get(i).getMultiDayOriginalStartDay());
		mDragOffsetY = 0f;
		return mEventList.get(mDraggedEventIndex);
	}

	private BaseItem getTouchedNewEvent(MotionEvent event) {
		// RTL counts columns from the right without the left bar. For example, LTR with a 50 px
		// bar, 100 px days and x 260 gives column 2.
		int dayNumber = (mRightToLeftLayout) ? mDayNumber - (int) Math.floor(event.getX() / mWidthPerDay) - 1 : (int) Math.floor((event.getX() - mWidthBarLeft) / mWidthPerDay);
		int activeAreaEventDay = mJulianStartDay + dayNumber;
		if(mDraggedEvent.getMultiDayOriginalStartDay() == activeAreaEventDay) {
			if(mDraggedEvent.isAllDay()) {
				// The all-day hit area is the top bar plus two all-day lines and padding.
				if(event.getY() <= mHeightBarTop + ((mAllDayEventHeight + mPaddingAllDayEvent) * 2f) + mPaddingAllDayEvent) {
					return mDraggedEvent;
				}
			} else {
				int min = Math.round(getTouchedTime(event.getY(), false, 0f, false, false) * 60);
				int minNeeded = Math.round(mEventMinHeight / mHeightPerMinute);
				// The hit area extends to at least minNeeded minutes past the start, so short
				// events remain touchable.
				int activeAreaEventMaxMinute = Math.max(mDraggedEvent.getEndMinute(), mDraggedEvent.getStartMinute() + minNeeded);
				if(min >= mDraggedEvent.getStartMinute() && min <= activeAreaEventMaxMinute) {
					return mDraggedEvent;
				}
			}
		}
		return null;
	}

}
