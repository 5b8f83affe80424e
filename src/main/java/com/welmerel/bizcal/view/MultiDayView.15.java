package com.welmerel.bizcal.view;

import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import com.welmerel.bizcal.data.model.BaseItem;
import java.util.List;

public class MultiDayView extends View implements
        View.OnTouchListener,
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnGenericMotionListener,
        PopupMenu.OnMenuItemClickListener {

    public interface OnShowEventListener {
        void onShowEvent(BaseItem event);
    }

    public interface OnDaysChangedListener {
        void onDaysChanged(long firstDay, long lastDay);
    }

    public interface OnDoubleTapOnEventAreaListener {
        void onDoubleTapOnEventArea(long timeInMillis, long endTimeInMillis, int screenX);
    }

    public interface OnSelectProFeatureListener {}

    public interface OnPopupMenuActionListener {
        void onPopupMenuAction(int action, BaseItem item);
    }

    public interface OnNewEventPutInPlaceListener {
        void onNewEventPutInPlace(long begin, boolean isAllDay);
    }

    public interface ActionModeMultiSelectionListener {
        void onActionModeMultiSelectionStarted();
        void onActionModeMultiSelectionItemSelectionChanged(int numSelected);
    }

    public interface ActionModeDragAndDropListener {
        void onActionModeStarted();
        void onActionModeTitleChanged(String title);
        void onActionModeSubtitleChanged(boolean visible, int pageNr, int datePattern, long beginTimeInMillis, int numDays, boolean force);
        void onActionIconStatusChanged(boolean selectAllIconVisible, boolean createTaskIconVisible);
        void onActionModeFinished(List<BaseItem> tasks, List<BaseItem> events, List<BaseItem> allDayEvents, int dayDifference);
    }

    public interface LoadRequestListener {
        void onLoadRequest(int firstDay, int lastDay, int firstRow, int lastRow);
    }

    /**
     * Timer and Scroller members
     */
    private boolean mFlingActiveVertical = false;
    private boolean mScrollActiveVertical = false;
    private boolean mRightToLeftLayout;
    private int mDayNumber;

    protected float mWidthBarLeft;
    protected float mHeightBarTop;
    protected float mHeightBarTopDefault;

    private float mWidthPerDay;
    private float mHeightPerHour;
    private float mHeightAllDayArea;
    private float mTranslateX;
    private float mTranslateY;
    private BaseItem mDraggedEvent;
    private float mDraggedEventX;
    private float mDraggedEventY;
    private int mJulianStartDay;
    protected boolean mRecalculateValues;
    protected boolean mExpandCollapseAreaTouched;

    private class RunScrollerVertical implements Runnable {

        private float mMinimumSpeedY;
        private float mDy;
        private long mFreeSpinTime;
        private boolean mStopped = false;

        public void init(float initialVelocityY) {
            // Inverts the fling velocity into a per-frame scroll step, so 2000 px/s becomes a step
            // of -18 px per 16 ms frame.
            mDy = -initialVelocityY * 0.009f;
            mMinimumSpeedY = 3.0f * getResources().getDisplayMetrics().density;
            // For the first 200 ms the fling keeps its full speed before it starts slowing down.
            mFreeSpinTime = System.currentTimeMillis() + 200;
            mFlingActiveVertical = true;
            mStopped = false;
        }

        @Override
        public void run() {
            // stopScroller only sets a flag, so the fling ends on the next frame that runs.
            if(mStopped) {
                endFling();
                return;
            }

            // decelerate after free spin ends
            if (System.currentTimeMillis() > mFreeSpinTime) {
                // Decays the step by 8% per frame, so a step of 18 px falls below a 6 px minimum
                // (density 2) after about 14 frames.
                mDy *= 0.92f;
            }

            if (Math.abs(mDy) > mMinimumSpeedY) {
                MultiDayView.this.scrollVertically(mDy);
                postDelayed(this, 16); // execute every screen refresh (60Hz)
            } else {
                endFling();
            }
        }

        public void stopScroller() {
            mStopped = true;
        }

        private void endFling() {
            mFlingActiveVertical = false;
            mScrollActiveVertical = false;
        }
    }

    private class AllDayAreaAnimator implements Runnable {

        private float mDy;
        private float mDestinationHeight;

        public void init(float destinationHeight) {
            mDestinationHeight = destinationHeight;
            // The step is a quarter of the distance at start and stays constant, so the target is
            // passed within about four frames and then clamped.
            mDy = (destinationHeight - mHeightAllDayArea) / 4.0f;
        }

        @Override
        public void run() {
            mHeightAllDayArea += mDy;
            // Collapsing stops here and returns, while expanding stops in the next branch; both
            // snap to the destination and clear the touched flag.
            if(mDy < 0.0f && mHeightAllDayArea < mDestinationHeight) {
                mHeightAllDayArea = mDestinationHeight;
                mExpandCollapseAreaTouched = false;
                mRecalculateValues = true;
                invalidate();
                return;
            }
            else if(mDy > 0.0f && mHeightAllDayArea > mDestinationHeight) {
                mHeightAllDayArea = mDestinationHeight;
                mExpandCollapseAreaTouched = false;
            }
            else {
                postDelayed(this, 16); // execute every screen refresh (60Hz)
            }
            mRecalculateValues = true;
            invalidate();
        }
    }


    private class HeaderAnimator implements Runnable {

        private float mDy;

        public void init(boolean collapse) {
            // Steps by an eighth of the default header height per frame, and the loop stops once
            // the height is clamped to 0 or to the default.
            mDy = mHeightBarTopDefault / 8.0f;
            if(collapse)
                mDy = -mDy;
        }

        @Override
        public void run() {
            mHeightBarTop += mDy;
            if(mHeightBarTop < 0.0f) {
                mHeightBarTop = 0.0f;
            }
            else if(mHeightBarTop > mHeightBarTopDefault) {
                mHeightBarTop = mHeightBarTopDefault;
            }
            else {
                postDelayed(this, 16); // execute every screen refresh (60Hz)
            }
            mRecalculateValues = true;
            invalidate();
        }
    }

    private class EventAnimatorHorizontal implements Runnable {

        private float mDx;
        private int mDestJulianDay;

        public void init(int destinationJulianDay) {
            mDestJulianDay = destinationJulianDay;
            float xDestination;
            // In right-to-left layout the day column is mirrored and the left bar is not added, so
            // with 7 days a target two days after the start lands in column 4.
            if(mRightToLeftLayout)
                xDestination = ((mDayNumber - (destinationJulianDay - mJulianStartDay) - 1) * mWidthPerDay - mTranslateX);
            else
                xDestination = (mWidthBarLeft + (destinationJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX);
            // A constant step of one seventh of the distance at start, so the event arrives in
            // about seven frames.
            mDx = (xDestination - mDraggedEventX) / 7.0f;
        }

        @Override
        public void run() {
            mDraggedEventX += mDx;
            float xDestination;

            // The destination is recomputed every frame because the view may scroll while the
            // event is moving.
            if(mRightToLeftLayout)
                xDestination = ((mDayNumber - (mDestJulianDay - mJulianStartDay) - 1) * mWidthPerDay - mTranslateX);
            else
                xDestination = (mWidthBarLeft + (mDestJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX);

            // Keeps moving until the destination is reached or passed, then snaps exactly onto it.
            if((mDx < 0.0f && mDraggedEventX > xDestination) || (mDx > 0.0f && mDraggedEventX < xDestination)) {
                postDelayed(this, 16);
            }
            else {
                mDraggedEventX = xDestination;
            }
            invalidate();
        }
    }

    private class EventAnimatorVertical implements Runnable {

        private float mDy;
        private float mDestHour;

        public void init(float destinationHour) {

            mDestHour = destinationHour;
            // A 90-minute event gives 1.5 hours, so its start hour is capped at 22.5.
            float eventDurationInHours = ((float) (mDraggedEvent.getEnd() - mDraggedEvent.getBegin())) / (60.0f * 60.0f * 1000.0f);
            mDestHour = Math.max(mDestHour, 0.0f);
            // keep the end time from exceeding 24:00
            mDestHour = Math.min(mDestHour, 24.0f - eventDurationInHours);
            // The target y is offset by the header and the all-day area and shifted by the current
            // vertical scroll.
            float yDestination = mHeightBarTop + mHeightAllDayArea + mDestHour * mHeightPerHour - mTranslateY;
            mDy = (yDestination - mDraggedEventY) / 7.0f;
        }

        @Override
        public void run() {
            mDraggedEventY += mDy;
            float yDestination = mHeightBarTop + mHeightAllDayArea + mDestHour * mHeightPerHour - mTranslateY;

            if((mDy < 0.0f && mDraggedEventY > yDestination) || (mDy > 0.0f && mDraggedEventY < yDestination)) {
                postDelayed(this, 16);
            }
            else {
                mDraggedEventY = yDestination;
            }
            invalidate();
        }
    }

    private class DragScrollerHorizontal implements Runnable {

        private float mDx;
        private final float mMaxSpeed;

        DragScrollerHorizontal() {
            // Caps the auto-scroll at 30 dp per frame; the vertical scroller caps it at 20 dp.
            mMaxSpeed = getResources().getDisplayMetrics().density * 30.0f;
        }

        public void setDx(float dx) {
            mDx = dx;
            if(Math.abs(mDx) > mMaxSpeed)
                mDx = mDx < 0 ? -mMaxSpeed : mMaxSpeed;
        }

        @Override
        public void run() {
            // Ending the drag stops this loop, because no further frame is posted.
            if(mDraggedEvent == null)
                return;
            MultiDayView.this.scrollHorizontally(mDx, false);
            mDraggedEventX -= mDx;
            checkDraggedEventDay();
            postDelayed(this, 16);
        }
    }

    private class DragScrollerVertical implements Runnable {

        private float mDy;
        private final float mMaxSpeed;

        DragScrollerVertical() {
            mMaxSpeed = getResources().getDisplayMetrics().density * 20.0f;
        }

        public void setDy(float dy) {
            mDy = dy;
            if(Math.abs(mDy) > mMaxSpeed) {
                mDy = mDy < 0 ? -mMaxSpeed : mMaxSpeed;
            }
        }

        @Override
        public void run() {
            if(mDraggedEvent == null)
                return;
            float translationYBefore = mTranslateY;
            scrollVertically(mDy);
            // Shifts the event by the change actually applied to mTranslateY, not by mDy, so the
            // event moves only as far as the view really scrolled.
            mDraggedEventY -= (mTranslateY - translationYBefore);
            checkDraggedEventHour();
            postDelayed(this, 16);
        }
    }
}
