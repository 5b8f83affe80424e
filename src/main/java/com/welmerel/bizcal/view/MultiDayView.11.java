package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener,
		PopupMenu.OnMenuItemClickListener {

	protected int mEventListSize = 0;

	private List<BaseItem> mEventList = null;
	protected Context mContext = null;

	protected int mWidth;
	protected int mHeight;
	protected float mWidthBarLeft;
	protected float mHeightBarTop;
	private float mTranslateX = 0f;
	private float mTranslateY = 0f;
	private float mWidthPerDay = 0f;
	private float mHeightPerHour = 0f;
	private float mHeightAllDayArea = 0f;

	private boolean mRightToLeftLayout = false;

	private boolean mActionModeShowDateRange;
	private boolean mActionModeDeleteAvailable;
	private boolean mActionModeUndoAvailable;
	private ActionModeDragAndDropListener mActionModeDragAndDropListener;

	private Bitmap mBitmapHandleTop;
	private Bitmap mBitmapHandleBottom;

	private boolean mDragActive;
	private float mDragOffsetY;
	private float mDragCurrentX;
	private float mDragCurrentY;
	private float mDragVerticalAccuracy;
	private int mDragOffsetDays;

	private boolean mDraggedEventShowHandles = false;
	private BaseItem mDraggedEvent;
	private List<BaseItem> mDraggedOriginalEventList;
	private List<BaseItem> mDraggedChangedEventList;
	private float mDraggedEventCurrentHour;
	private int mDraggedEventCurrentJulianDay;
	private int mDraggedOriginalStartMinute;
	private int mDraggedOriginalEndMinute;
	private boolean mDragAndDropCopyIncludesAttendees;
	private int mDragAndDropMode = 0;
	private boolean mDragAndDropResizeAndMoveCopiedEvent;
	private boolean mDragNewEventCreateByRelease;

	private BaseItem mEventCreationDrawerNewEvent;

	private boolean mDragScrollerHorizontalRunning = false;
	private boolean mDragScrollerVerticalRunning = false;
	private DragScrollerHorizontal mDragScrollerHorizontal;
	private DragScrollerVertical mDragScrollerVertical;

	private int mDayNumber = 0;
	private long mStartDay;
	private int mJulianStartDay;

	private OnNewEventPutInPlaceListener mOnNewEventPutInPlaceListener;

	public interface ActionModeDragAndDropListener {
		void onActionModeStarted();

		void onActionModeTitleChanged(String title);

		void onActionModeSubtitleChanged(boolean showDateRange, int startMinute, int endMinute, long startDay, int numberOfDays, boolean isEvent);

		void onActionModeFinished(List<BaseItem> changedEventsList, List<BaseItem> originalEventsList, List<BaseItem> addedEventsList, int dragAndDropMode);
		
		void onActionIconStatusChanged(boolean deleteAvailable, boolean undoAvailable);
	}

	/**
	 * Reports the dragged event's start, end and date span to the action mode subtitle; while a
	 * new event is being placed (mode 3) nothing is reported.
	 */
	private void draggedEventTimeOrDateChanged(boolean startMinuteRemainsUnchanged) {
		// mode 3: a new event is being placed
		if (mDragAndDropMode != 3) {
			int startMinute;
			if (startMinuteRemainsUnchanged) {
				startMinute = mDraggedEvent.getStartMinute();
			} else {
				startMinute = Math.round(mDraggedEventCurrentHour * 60f);
			}
			// Keeps the original duration, wrapping into the previous day if needed, e.g.
			// 23:00–00:30 moved to start 01:00 ends at 02:30.
			int endMinute = mDraggedEvent.getEndMinute() - mDraggedEvent.getStartMinute()
					+ startMinute;
			if (endMinute < 0)
				endMinute += 1440;

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mStartDay);

			int daysToAdd = mDraggedEventCurrentJulianDay - mJulianStartDay;
			
			// A timed event counts as multi-day unless it ends on its original start day or
			// exactly at midnight of the next day.
			if (!mDraggedEvent.isAllDay()
					&& mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent
							.getEndDay()
					&& (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent
							.getEndDay() - 1 || mDraggedEvent.getEndMinute() != 0)) {
				// For a multi-day event, the shift of this instance from the original start day is
				// removed, so the subtitle shows the original start day.
				daysToAdd -= mDraggedEvent.getStartDay() - mDraggedEvent.getMultiDayOriginalStartDay();
			}
			
			calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);

			long startDay = calendar.getTimeInMillis();
			// 0 means a single-day timed event; otherwise the number of days covered inclusively,
			// e.g. original start day 100 and end day 102 give 3.
			int dateRange = 1;
			if (!mDraggedEvent.isAllDay()
					&& (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent
							.getEndDay() || (mDraggedEvent
							.getMultiDayOriginalStartDay() == mDraggedEvent
							.getEndDay() - 1 && mDraggedEvent.getEndMinute() == 0))) {
				dateRange = 0;
			} else {
				dateRange += mDraggedEvent.getEndDay()
						- mDraggedEvent.getMultiDayOriginalStartDay();
				if (dateRange > 1) {
					calendar.add(Calendar.DAY_OF_YEAR, dateRange - 1);
				}
			}
			
			if (mActionModeDragAndDropListener != null) {
				mActionModeDragAndDropListener.onActionModeSubtitleChanged(mActionModeShowDateRange, startMinute, endMinute, startDay, dateRange, mDraggedEvent instanceof Event);
			}
		}
	}

	/**
	 * Starts or stops the auto-scrollers when the finger enters or leaves the edge zones. Requires
	 * mDayNumber > 0.
	 */
	private void checkDragArea() {
		float itemWidth = (mWidth - mWidthBarLeft) / mDayNumber;
		// Edge zone is a fraction of one day column: 1/14 for one day, 1/7 for three days, and 1/3
		// from seven days on.
		float startArea = mDayNumber < 7 ? 28f / (mDayNumber + 1) : 3;
		float xScrollPartLeft = itemWidth / startArea;
		float xScrollPartRight = itemWidth / startArea;
		if (!mRightToLeftLayout) {
			xScrollPartLeft += mWidthBarLeft;
		}
		
		float dx = 0f;
		float xScrollLeft = xScrollPartLeft;
		float xScrollRight = (!mRightToLeftLayout) ? mWidth : mWidth - mWidthBarLeft;
		xScrollRight -= xScrollPartRight;
		
		// dx is negative in the leading zone and positive in the trailing zone, and grows with
		// distance past the zone border.
		if (mDragCurrentX < xScrollLeft) {
			dx = mDragCurrentX - xScrollLeft;
		} else if (mDragCurrentX > xScrollRight) {
			dx = mDragCurrentX - xScrollRight;
		}
		
		// DragScrollerHorizontal
		if (dx != 0) {
			// The speed is always updated, but the scroller is posted only once and only when
			// horizontal scrolling is allowed.
			mDragScrollerHorizontal.setDx(dx);
			if (!mDragScrollerHorizontalRunning && allowHorizontalScrolling()) {
				post(mDragScrollerHorizontal);
				mDragScrollerHorizontalRunning = true;
			}
		} else {
			if (mDragScrollerHorizontalRunning) {
				stopDragScrollerHorizontal();
			}
		}
		
		// All-day events live outside the time grid, so only timed events scroll vertically. The
		// edge zones are 1/14 of the grid height, below the all-day area.
		if (!mDraggedEvent.isAllDay()) {
			dx = 0f;
			float yScrollPart = (mHeight - mHeightBarTop - mHeightAllDayArea) / 14;
			float yScrollTop = mHeightBarTop + mHeightAllDayArea + yScrollPart;
			float yScrollBottom = mHeight - yScrollPart;
			
			if (mDragCurrentY < yScrollTop) {
				dx = mDragCurrentY - yScrollTop;
			} else if (mDragCurrentY > yScrollBottom) {
				dx = mDragCurrentY - yScrollBottom;
			}
			
			// DragScrollerVertical
			if (dx != 0) {
				mDragScrollerVertical.setDy(dx);
				if (!mDragScrollerVerticalRunning) {
					post(mDragScrollerVertical);
					mDragScrollerVerticalRunning = true;
				}
			} else {
				if (mDragScrollerVerticalRunning) {
					stopDragScrollerVertical();
				}
			}
		}
	}
	
	/**
	 * Handles the special 1-day-view case while a new event is being created.
	 * 
	 * @return true if horizontal scrolling is allowed. If false is returned, the view isn't scrolled horizontally and the days aren't updated by the {@link DragScrollerHorizontal}.
	 */
	private boolean allowHorizontalScrolling() {
		if (mEventCreationDrawerNewEvent != null && mDayNumber <= 1) {
			return false;
		}
		return true;
	}

	/**
	 * Day is resolved before the hour, and both before the edge check, so the scrollers see the
	 * current drag position.
	 */
	private void moveDraggedEvent(MotionEvent event) {
		if (mDraggedEvent == null) {
			return;
		}

		mDragCurrentX = event.getX();
		mDragCurrentY = event.getY();
		
		if (allowHorizontalScrolling()) {
			checkDraggedEventDay();
		}
		
		checkDraggedEventHour();

		checkDragArea();
		invalidate();
	}

	/**
	 * Converts a y position to fractional hours, e.g. (500 - 100 - 0 + 200) / 60 = 10.0. accuracy
	 * is in hours.
	 */
	private float getTouchedTime(float yPos, boolean useRounding, float accuracy, boolean checkForSnap, boolean fromEndOfEvent) {
		float time = (yPos - mHeightBarTop - mHeightAllDayArea + mTranslateY) / mHeightPerHour;
		
		// snap to the original start minute if it isn't on the accuracy grid
		if (checkForSnap) {
			int eventStartMinute = mDraggedOriginalStartMinute;
			if (eventStartMinute % (accuracy * 60f) != 0) {
				float touchedMinute = time * 60;
				if (Math.abs(touchedMinute - eventStartMinute) < (accuracy * 60f) / 3) {
					return mDraggedOriginalStartMinute / 60f;
				}
			}
		}
		// snap to the original end minute if it isn't on the accuracy grid
		if (fromEndOfEvent) {
			int eventEndMinute = mDraggedOriginalEndMinute;
			if (eventEndMinute % (accuracy * 60f) != 0) {
				float touchedMinute = time * 60;
				if (Math.abs(touchedMinute - eventEndMinute) < (accuracy * 60f) / 3) {
					return mDraggedOriginalEndMinute / 60f;
				}
			}
		}
		
		if (useRounding) {
			time = Math.round(time / accuracy) * accuracy;
		}
		
		return time;
	}

	/**
	 * Math.floor keeps positions left of the first column on the previous day instead of
	 * truncating toward zero. In right-to-left layouts the columns are mirrored.
	 */
	private int getDraggedEventJulianDay() {
		int newDay;
		if (mRightToLeftLayout) {
			if (mDraggedEvent.isAllDay()) {
				// All-day events subtract the grab offset in days, so the bar's start day is used
				// rather than the touched day.
				newDay = mJulianStartDay + (mDayNumber - (int) Math.floor((mDragCurrentX + mTranslateX) / mWidthPerDay) - mDragOffsetDays - 1);
			} else {
				newDay = mJulianStartDay + (mDayNumber - (int) Math.floor((mDragCurrentX + mTranslateX) / mWidthPerDay) - 1);
			}
		} else {
			if (mDraggedEvent.isAllDay()) {
				newDay = mJulianStartDay + (int) Math.floor((mDragCurrentX - mWidthBarLeft + mTranslateX) / mWidthPerDay) - mDragOffsetDays;
			} else {
				newDay = mJulianStartDay + (int) Math.floor((mDragCurrentX - mWidthBarLeft + mTranslateX) / mWidthPerDay);
			}
		}
		
		return newDay;
	}
	
	/**
	 * Instances belong to the same occurrence when both item id and multiDayOriginalBegin match;
	 * all of them move by whole days only.
	 */
	private void updateAllInstances(BaseItem item, int dayDelta, boolean deleteOperation) {
		String mainEventItemId = item.getItemId();
		for (BaseItem i : mEventList) {
			if (i.getItemId().equals(mainEventItemId) && i.getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin()) {
				updateEvent(i, dayDelta, 0);
				// if the event got restored, its markedForDeletion is now false
				if (deleteOperation) {
					i.setMarkedForDeletion(false);
				}
			}
		}
	}
	
	private void setMarkForDeletionFlagAllInstances(BaseItem item, boolean markedForDeletion) {
		String mainEventItemId = item.getItemId();
		for (BaseItem i : mEventList) {
			if (i.getItemId().equals(mainEventItemId) && i.getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin()) {
				i.setMarkedForDeletion(markedForDeletion);
			}
		}
	}
	
	private void updateEvent(BaseItem item, int dayDelta, int minuteDelta) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(item.getBegin());
		// Adding DAY_OF_YEAR keeps the local wall-clock time across daylight saving changes.
		calendar.add(Calendar.DAY_OF_YEAR, dayDelta);
		if (minuteDelta != 0) {
			calendar.add(Calendar.MINUTE, minuteDelta);
		}
		item.setBegin(calendar.getTimeInMillis());
		calendar.setTimeInMillis(item.getEnd());
		calendar.add(Calendar.DAY_OF_YEAR, dayDelta);
		if (minuteDelta != 0) {
			calendar.add(Calendar.MINUTE, minuteDelta);
		}
		item.setEnd(calendar.getTimeInMillis());
		if (minuteDelta != 0) {
			item.setStartMinute(item.getStartMinute() + minuteDelta);
			item.setEndMinute(item.getEndMinute() + minuteDelta);
			item.setMultiDayOriginalStartMinute(item.getMultiDayOriginalStartMinute() + minuteDelta);
		}
		item.setStartDay(item.getStartDay() + dayDelta);
		item.setEndDay(item.getEndDay() + dayDelta);
		item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + dayDelta);
		// A negative end minute is moved to the end of the previous day.
		if (item.getEndMinute() < 0) {
			item.setEndMinute(item.getEndMinute() + 1440);
			item.setEndDay(item.getEndDay() - 1);
		}
	}

	private void dropDraggedEvent() {
		mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();
		// This reduces to the current day minus the event's start day.
		int daysMoved = (mJulianStartDay + (mDraggedEventCurrentJulianDay - mJulianStartDay)) - mDraggedEvent.getStartDay();

		// mode 2: copy event
		if (mDraggedEvent.isAllDay() && !mDraggedEvent.getItemId().equals("-42") && (mDragAndDropMode != 2)) {
			updateAllInstances(mDraggedEvent, daysMoved, false);
			
		} else {
			if (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay()
					&& (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() - 1 || mDraggedEvent.getEndMinute() != 0)) {
				// multi-day event: only the days are moved
				updateAllInstances(mDraggedEvent, daysMoved, false);
			} else {
				float touchedHour = getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false);
				int newStartMinute = Math.round(60f * touchedHour);

				long duration = mDraggedEvent.getEnd() - mDraggedEvent.getBegin();
				int durationMinute = Math.round(duration / 60000f);
				
				// Only day and time changed; keep the event within the day
				newStartMinute = Math.min(Math.max(newStartMinute, 0), 24 * 60 - durationMinute);
				int minutesMoved = newStartMinute - mDraggedEvent.getStartMinute();
				updateEvent(mDraggedEvent, daysMoved, minutesMoved);
			}
		}

		// mode 1: move event
		if (mDragAndDropMode == 1) {
			mDragActive = false;
			updateChangedEventList(mDraggedEvent, true);
			if (!mDraggedEvent.isAllDay()) {
				initDragAndDropHandles();
			}
			
			EventUtil.sortEvents(mEventList);
			
			eventsChanged();

			boolean undoAvailable = false;
			if (mDraggedOriginalEventList != null
					&& mDraggedOriginalEventList.size() > 0) {
				// Once undo is available it stays available; otherwise it depends on the dragged
				// event differing from the latest original snapshot.
				if (!mActionModeUndoAvailable) {
					undoAvailable = !(mDraggedEvent
							.partialCopyEquals(
									mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1)));
				} else {
					undoAvailable = true;
				}
			}
			mActionModeUndoAvailable = undoAvailable;
			mActionModeDeleteAvailable = true;
			
			invalidate();
		} else if (mDragAndDropMode == 3) {
			if (!mDragNewEventCreateByRelease) {
				mDragActive = false;
			} else {
				createDraggedNewEvent();
			}
		} else if (mDragAndDropMode == 2) {
			mDragActive = false;
			// Must run before the add below, or the copy is not created yet.
			updateChangedEventList(mDraggedEvent, true); // updates or adds the copied event (before mEventList.add(mDraggedEvent) is executed)

			if (!mDragAndDropResizeAndMoveCopiedEvent) {
				mEventList.add(mDraggedEvent);
				mEventListSize = mEventList.size();
			}
			if (!mDraggedEvent.isAllDay()) {
				initDragAndDropHandles();
			}
			
			EventUtil.sortEvents(mEventList);
			
			eventsChanged();

			boolean undoAvailable = false;
			if (mDraggedOriginalEventList != null
					&& mDraggedOriginalEventList.size() > 0) {
				if (!mActionModeUndoAvailable) {
					undoAvailable = !(mDraggedEvent
							.partialCopyEquals(
									mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1)));
				} else {
					undoAvailable = true;
				}
			}
			mActionModeUndoAvailable = undoAvailable;
			mActionModeDeleteAvailable = true;
			// Later drops move this same copy instead of creating another one.
			mDragAndDropResizeAndMoveCopiedEvent = true;
			
			invalidate();
		}
	}

	private void createDraggedNewEvent() {
		if (mDraggedEvent.isAllDay()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mDraggedEvent.getBegin());
			// All-day events are reported from midnight of their day. The listener must be set in
			// mode 3.
			mDraggedEvent.setBegin(SharedDateTimeUtil.setToMidnight(calendar).getTimeInMillis());
		}
		mOnNewEventPutInPlaceListener.onNewEventPutInPlace(mDraggedEvent.getBegin(), mDraggedEvent.isAllDay());
	}

	private void updateChangedEventList(BaseItem updatedItem, boolean createNewIfNecessary) {
		if (updatedItem != null && mDraggedChangedEventList != null) {
			boolean existsInList = false;
			for (BaseItem item : mDraggedChangedEventList) {
				// Existing entries are updated in place, so each occurrence appears at most once.
				if (item.getItemId().equals(updatedItem.getItemId()) && item.getMultiDayOriginalBegin() == updatedItem.getMultiDayOriginalBegin()) {
					
					boolean eventSpansMultipleDays = updatedItem.getStartDay() != updatedItem.getMultiDayOriginalStartDay();
					
					changeEventTimes(item, updatedItem, eventSpansMultipleDays);
					existsInList = true;
				}
			}

			if (createNewIfNecessary && !existsInList) {
				if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {
					// Create new copied item
					BaseItem copiedEvent = updatedItem.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
					// Set new copied item id
					copiedEvent.setItemId("COPIEDEVENT" + (mDraggedChangedEventList.size() + 1));
					copiedEvent.setId(copiedEvent.getItemId());

					// Copied event has no recurrence rule
					copiedEvent.setRrule(null);
					// Add copied item
					mDraggedChangedEventList.add(copiedEvent);
				} else {
					// Snapshot of the item's current state.
					mDraggedChangedEventList.add(updatedItem.createPartialCopy());
				}
			}
		}
	}

	/**
	 * Returns true only when the item matches every original again and an entry was removed. In
	 * copy mode the copy is also taken off the displayed list.
	 */
	private boolean removeFromChangedEventListIfAppropriate(BaseItem updatedItem) {
		// Keep the entry if the updated item differs from its original
		for (BaseItem item : mDraggedOriginalEventList) {
			if (item.getItemId().equals(updatedItem.getItemId()) && item.getMultiDayOriginalBegin() == updatedItem.getMultiDayOriginalBegin()
					&& !item.partialCopyEquals(updatedItem)) {
				return false;
			}
		}
		for (int k = 0; k < mDraggedChangedEventList.size(); k++) {
			BaseItem item = mDraggedChangedEventList.get(k);
			if (item.getItemId().equals(updatedItem.getItemId()) && item.getMultiDayOriginalBegin() == updatedItem.getMultiDayOriginalBegin()) {
				mDraggedChangedEventList.remove(k);
				if (mDragAndDropMode == 2 && updatedItem.getItemId().startsWith("COPIEDEVENT")) {
					for (BaseItem baseItem : mEventList) {
						if (baseItem.getItemId().equals(updatedItem.getItemId())) {
							// Safe inside the loop only because of the immediate break.
							mEventList.remove(baseItem);
							mEventListSize = mEventList.size();
							break;
						}
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The handles are recolored with the dragged event's color on every call.
	 */
	private void initDragAndDropHandles() {
		mDraggedEventShowHandles = true;

		mBitmapHandleTop = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.day_view_event_drag_handle_top), mDraggedEvent.getColor(), 0, 0);

		mBitmapHandleBottom = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.day_view_event_drag_handle_bottom)
				, mDraggedEvent.getColor()
				, 0
				, 0);
	}
}
