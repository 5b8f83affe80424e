package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import androidx.core.view.GestureDetectorCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

/**
 * Multi-day time grid that takes touch, fling, pinch zoom, double tap, mouse wheel and right-click
 * input. Horizontal moves go by whole pages of mDayNumber days, and vertical scroll is kept within
 * 24 hours.
 */
public class MultiDayView extends View implements View.OnTouchListener,
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnGenericMotionListener,
        PopupMenu.OnMenuItemClickListener
{
    private float mFlingMinVelocityX;
    private float mFlingMinDistanceX;
    private float mFlingMinDistanceY;


    private boolean mFlingActiveHorizontal = false;
    private boolean mFlingActiveVertical = false;
    private boolean mScrollActiveHorizontal = false;
    private boolean mScrollActiveVertical = false;
    private boolean mFastScroll = false;


    private int mJulianStartDay;
    private long mStartDay;
    private long mLastWeekChange;
    private long mStartDayBeforeScroll;

    private int mDayNumber;

    // layout settings
    private boolean mRightToLeftLayout;

    // size
    private float mWidthPerDay;
    private float mHeightPerMinuteDefault;
    private float mHeightForEvents;
    private float mHeightPerMinute;
    private float mHeightPerHour;
    protected float mWidthBarLeft;
    private float mScaleFactorY;
    private float mScaleFactorYMin;
    private float mScaleFactorYMax;
    private int mNumberOfHorizontalLines;

    // scroll position
    private float mTranslateX;
    private float mTranslateY;
    private final MultiDayView.RunScrollerHorizontal mRunScrollerHorizontal = new MultiDayView.RunScrollerHorizontal();
    private final MultiDayView.RunScrollerVertical mRunScrollerVertical = new MultiDayView.RunScrollerVertical();

    private ScaleGestureDetector mScaleDetector;
    private boolean mZoomActive = false;
    private long mScaleBeginTime;
    private long mScaleEndime;

    private boolean mShowColorizedDays;

    private boolean mDoubleTappedToResetZoom = false;
    private boolean mDoubleTappedToChangeView = false;
    private int mDoubleTappedJulianDay;

    protected boolean mExpandCollapseAreaTouched;


    private GestureDetectorCompat mDetector;

    // event on touch
    private int mDragAndDropMode;
    private int mResizeMode;
    private boolean mMultiSelectionMode;
    private BaseItem mEventToOpen;
    private boolean mDragActive;

    private final Handler mHandler;
    private final Runnable mRefreshDayStringsRunnable;
    private final Runnable mStartDragAndDropModeNewEventRunnable;

    protected Context mContext;

    private BaseActivity mActivity;
    private HashMap<Integer, Integer> mColorizedDays;
    private PopupMenu mPopupMenu;
    private BaseItem mPopupMenuItem;
    private String mActiveEventInstanceId;
    private OnShowEventListener mOnShowEventListener;
    private OnDoubleTapOnEventAreaListener mOnDoubleTapOnEventAreaListener;
    private OnPopupMenuActionListener mOnPopupMenuActionListener;

    protected int mWidth;
    protected boolean mRecalculateValues;
    protected boolean mResetValues;


    /**
     * Ignored while dragging, resizing or zooming, so a gesture that moves an event never also
     * scrolls the grid.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mDragActive && mResizeMode == 0 && !mZoomActive) // drag and drop: don't scroll
        {
            if (mDragAndDropMode == 3)
                endNewEventDrag();
            mDoubleTappedToResetZoom = false;
            mDoubleTappedToChangeView = false;
            resetMarkedAreasAndEvents();


            // The origin is taken only when no horizontal scroll is active, so repeated flings in
            // one scroll all start from the same day.
            if (!mScrollActiveHorizontal)
                mStartDayBeforeScroll = mStartDay;
            float distanceX = Math.abs(e1.getX() - e2.getX());
            float distanceY = Math.abs(e1.getY() - e2.getY());


            // The dominant axis decides the direction, and a tie counts as horizontal.
            if (distanceX >= distanceY) // horizontal fling
            {
                if (!allowHorizontalScrolling()) {
                    // onTouch asked the parent not to intercept, and this hands the swipe back to
                    // the parent instead.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }

                int scrollDistance = 0;

                if (distanceX > mFlingMinDistanceX && Math.abs(velocityX) > mFlingMinVelocityX) {
                    // Right-to-left mirrors the sign, so a positive velocity (finger moving right)
                    // means next days here and previous days below.
                    if (mRightToLeftLayout) {
                        if (velocityX > 0) { // scroll to next days
                            scrollDistance = mDayNumber;
                        } else { // scroll to previous days
                            scrollDistance = -mDayNumber;
                        }
                    } else {

                        if (velocityX > 0) { // scroll to previous days
                            scrollDistance = -mDayNumber;
                        } else { // scroll to next days
                            scrollDistance = mDayNumber;
                        }
                    }

                }

                if (scrollDistance != 0) {
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(mStartDayBeforeScroll);
                    // Within 100 ms of the last fling end the day is not advanced, so the scroll
                    // settles back on mStartDayBeforeScroll instead of skipping another page.
                    if (System.currentTimeMillis() - mLastWeekChange > 100) // prevent to scroll by several days
                    {
                        day.add(Calendar.DAY_OF_YEAR, scrollDistance);
                    }
                    float velocity = velocityX;
                    // Raises the speed to at least three times the minimum and keeps its sign.
                    // With a minimum of 100, a velocity of -150 becomes -300.
                    if (Math.abs(velocity) < mFlingMinVelocityX * 3) {
                        if (velocity > 0)
                            velocity = mFlingMinVelocityX * 3;
                        else
                            velocity = -mFlingMinVelocityX * 3;
                    }


                    scrollToDay(day, velocity);
                    return true;
                }


            } else { // vertical fling
                // Vertical flings need only the minimum distance, with no velocity threshold, and
                // still return false.
                if (distanceY > mFlingMinDistanceY) {
                    initVerticalFling(velocityY);
                }
            }
        }
        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // keep the parent from intercepting touch events while horizontal scrolling is not allowed
        if (!allowHorizontalScrolling()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector gets every event first, so a pinch is tracked even when the gesture
        // detector consumes the event.
        mScaleDetector.onTouchEvent(event);

        // Events are swallowed while a fling runs, except during a drag or resize, which fall
        // through to the action handling below.
        if (mDetector.onTouchEvent(event) || mFlingActiveHorizontal || mFlingActiveVertical) {
            if (mDragActive || mResizeMode != 0) {
                // drag and drop: don't scroll
            } else {
                return true;
            }
        }


        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger aborts drag modes 1 and 2 and restores the dragged event.
                if (mDragAndDropMode == 1 ||
                        mDragAndDropMode == 2) {
                    stopCurrentDragAndDropActivities();
                    resetDraggedEvent();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragAndDropMode != 0 && mDragActive) {
                    moveDraggedEvent(event);
                } else if (mDragAndDropMode != 0 && mResizeMode != 0) {
                    resizeEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mDragAndDropMode != 0) {
                    stopCurrentDragAndDropActivities();
                }


                if (mDoubleTappedToResetZoom) {
                    mResetValues = true;
                    mDoubleTappedToResetZoom = false;
                    invalidate();
                } else if (mDoubleTappedToChangeView) {
                    doubleTappedToChangeView();
                }


                if (mMultiSelectionMode) {
                    // Skipped for 120 ms after a zoom ends, so lifting the fingers after a pinch
                    // doesn't select an event.
                    if (!mZoomActive && System.currentTimeMillis() - mScaleEndime > 120) { //wait after zoom; gives some time to move

                        selectMultiSelectionEvent(event);
                    }
                }


                // Scroll flags are cleared on every lift, and a leftover horizontal offset snaps
                // to a whole day.
                mScrollActiveHorizontal = false;
                mScrollActiveVertical = false;

                if (mTranslateX != 0)
                    snapToDay();

                if (mActiveEventInstanceId != null) {
                    mActiveEventInstanceId = null;
                    invalidate();
                }

                if (mExpandCollapseAreaTouched) {
                    mExpandCollapseAreaTouched = false;
                    invalidate();
                }
                break;
        }
        return true;
    }

    private void doubleTappedToChangeView() {
        mDoubleTappedToChangeView = false;
        if (mOnDoubleTapOnEventAreaListener != null) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(mStartDay);
            // Converts the julian offset into a time. With a start of 100 and a tap on 103, the
            // result is mStartDay plus 3 days.
            time.add(Calendar.DAY_OF_YEAR, mDoubleTappedJulianDay - mJulianStartDay);

            mOnDoubleTapOnEventAreaListener.onDoubleTapOnEventArea(time.getTimeInMillis(), mStartDay, mDayNumber);
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }


    private void stopFling(boolean horizontal) {
        if (horizontal)
            mRunScrollerHorizontal.stopScroller();
        else
            mRunScrollerVertical.stopScroller();
    }

    /**
     * Keeps mTranslateY within [0, 24 h height - visible height]. Max is applied last, so a grid
     * shorter than the area gives 0. With 60 px per hour and 1000 px visible, the limit is 1440 -
     * 1000 = 440.
     */
    private void checkConstrainsVerticalScroll() {
        mTranslateY = Math.min(mTranslateY, mHeightPerHour * 24 - mHeightForEvents);
        mTranslateY = Math.max(mTranslateY, 0);
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float center = detector.getFocusY();
        // The minute under the focus point. It is kept under the finger after rescaling.
        float pixelangleCenter = (mTranslateY + center) / mHeightPerMinute;
        mScaleFactorY *= detector.getScaleFactor();
        // The factor is clamped before the heights are derived from it.
        mScaleFactorY = Math.max(mScaleFactorY, mScaleFactorYMin);
        mScaleFactorY = Math.min(mScaleFactorY, mScaleFactorYMax);
        mHeightPerMinute = mHeightPerMinuteDefault*mScaleFactorY;
        mHeightPerHour = mHeightPerMinute*60;

        if (mDragAndDropMode != 0)
            recalculateDragAndDropAccuracy();
        // One extra line covers the partial hours at the top and bottom. With 1000 px visible at
        // 120 px per hour, that is ceil(8.33) + 1 = 10.
        mNumberOfHorizontalLines = (int) Math.ceil(mHeightForEvents / mHeightPerHour) + 1;
        // With translate 300, focus 200 and 1 px per minute, the minute is 500. At 2 px per
        // minute, translate becomes 500 * 2 - 200 = 800.
        mTranslateY = pixelangleCenter * mHeightPerMinute - center;


        checkConstrainsVerticalScroll();

        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaleBeginTime = System.currentTimeMillis();
        mZoomActive = true;
        if (mDragAndDropMode != 0) {
            stopCurrentDragAndDropActivities();
            resetDraggedEvent();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only a pinch lasting over 120 ms cancels a pending double-tap action. A brief two-finger
        // touch keeps it.
        if (System.currentTimeMillis() - mScaleBeginTime > 120) { // wait for scale end
            mDoubleTappedToChangeView = false;
            mDoubleTappedToResetZoom = false;
        }
        mZoomActive = false;
        // Read by ACTION_UP to delay multi-selection after zoom.
        mScaleEndime = System.currentTimeMillis();
        computeEventPositions();
        invalidate();
    }


    /**
     * Steps once per 16 ms frame. A free fling decays until |mDx| <= 15 and then snaps. A targeted
     * fling moves exactly mScrollDistanceX.
     */
    private class RunScrollerHorizontal implements Runnable
    {
        private boolean mStopped = false;
        private float mScrolled;
        private float mDx;
        private boolean mFreeFling;
        private float mScrollDistanceX;
        private float mFrictionCoef = 0.7f;
        private float mMinimumSpeedX;
        private long mFreeSpinTime;

        public void init(float scrollDistanceX, float initSpeed, boolean freeFling, boolean fromPreviousPage) {
            mScrollDistanceX = scrollDistanceX;
            // Turns velocity per second into pixels per frame, with the sign opposite to the
            // velocity. 3000 px/s gives -66 px per frame.
            float frameTime = 0.022f; // 1 / 60 * 1.33
            mDx = -initSpeed * frameTime;
            mFreeFling = freeFling;
            float density = getResources().getDisplayMetrics().density;
            // The minimum speed is in pixels per frame: 15 dp normally, 1 dp when
            // fromPreviousPage.
            if (!fromPreviousPage)
                mMinimumSpeedX = 15f * density;
            else
                mMinimumSpeedX = 1f * density;
            // No friction is applied during the first 180 ms.
            mFreeSpinTime = System.currentTimeMillis() + 180;
            if(mFreeFling)
                mFrictionCoef = 0.9f;
            mScrolled = 0;
            mFlingActiveHorizontal = true;
            mStopped = false;
        }

        @Override
        public void run() {
            if (mStopped) {
                endFling(true);
                return;
            }

            // During a fast scroll, friction applies only to free flings.
            if(System.currentTimeMillis() > mFreeSpinTime && (!mFastScroll || mFreeFling)) {
                mDx *= mFrictionCoef;
            }



            if(mFreeFling) {
                if (Math.abs(mDx) > 15) {
                    scrollHorizontally(mDx, false);
                    postDelayed(this, 16);
                } else {
                    endFling(true);
                }
            } else {
                // The speed floor guarantees a targeted scroll reaches its distance.
                if (Math.abs(mDx) < mMinimumSpeedX)
                    mDx = mDx < 0 ? -mMinimumSpeedX : mMinimumSpeedX;

                mScrolled += mDx;
                if (Math.abs(mScrolled) < Math.abs(mScrollDistanceX)) {
                    scrollHorizontally(mDx, false);
                    postDelayed(this, 16);
                } else {
                    if(mFastScroll) {
                        mFastScroll = false;
                        checkEventLoading();
                    }
                    // The last step covers only the remainder. With a distance of 300, 280 px
                    // already scrolled and mDx 30, the step is 20.
                    scrollHorizontally(mScrollDistanceX - (mScrolled - mDx), true);
                    endFling(false);
                }
            }
        }

        /**
         * Takes effect on the next frame, which then ends the fling.
         */
        public void stopScroller() {
            mStopped = true;
        }

        private void endFling(boolean updateJulianDay) {
            mFlingActiveHorizontal = false;
            mScrollActiveHorizontal = false;
            if(mFastScroll) {
                mFastScroll = false;
                checkEventLoading();
            }
            // Starts the 100 ms window that blocks the next page change.
            mLastWeekChange = System.currentTimeMillis();
            if (updateJulianDay)
                snapToDay();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRecalculateValues = true;
        // Day strings are refreshed only on a width change and debounced. A pending refresh is
        // replaced, so resizes within 50 ms run it once.
        if (w != oldw) {
            mHandler.removeCallbacks(mRefreshDayStringsRunnable);
            mHandler.postDelayed(mRefreshDayStringsRunnable, 50);
        }
        invalidate();
    }

    public interface OnShowEventListener {
        void onShowEvent(BaseItem item);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // When a popup listener exists, a secondary-button tap is left to the popup path.
        if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY && mOnPopupMenuActionListener != null)
            return false; // handled in onGenericMotion -> BUTTON_SECONDARY

        if (mEventToOpen != null && mDragAndDropMode == 0 && !mMultiSelectionMode) {
            if (mOnShowEventListener != null) {
                mOnShowEventListener.onShowEvent(mEventToOpen);
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap cancels a pending start of a new-event drag.
        mHandler.removeCallbacks(mStartDragAndDropModeNewEventRunnable);
        if (mMultiSelectionMode)
            return false;
        if (mDragAndDropMode == 3)
            endNewEventDrag();

        // A double tap on the hour bar (left, or right in right-to-left), or during any drag mode,
        // resets zoom. Elsewhere it changes the view. Both act on ACTION_UP in onTouch.
        if ((!mRightToLeftLayout && e.getX() <= mWidthBarLeft)
                || (mRightToLeftLayout && e.getX() > mWidth - mWidthBarLeft)
                || mDragAndDropMode != 0)
            mDoubleTappedToResetZoom = true;
        else {
            mDoubleTappedToChangeView = true;

            // Right-to-left counts columns from the left edge backwards. With 7 days, 100 px per
            // day and x = 50, this gives start + 6.
            if (mRightToLeftLayout)
                mDoubleTappedJulianDay = mJulianStartDay + mDayNumber - (int) Math.floor(e.getX() / mWidthPerDay) - 1;
            else
                mDoubleTappedJulianDay = mJulianStartDay + (int) Math.floor((e.getX() - mWidthBarLeft) / mWidthPerDay);
        }
        // Returns false so the lift still reaches onTouch, where the flagged action runs.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        // A wheel turn with negative vscroll goes to the next page, and positive goes to the
        // previous page.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 // pointer device, e.g. mouse wheel
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            return goToNextPreviousWeek(vscroll < 0f);
        } else if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY &&
                event.getAction() == MotionEvent.ACTION_BUTTON_PRESS &&
                mOnPopupMenuActionListener != null) {
            // Right-press over an event opens the menu. The id marks the event as active until the
            // button is released.
            mPopupMenuItem = getTouchedEvent(event, false);
            if (mPopupMenuItem != null) {
                mActiveEventInstanceId = mPopupMenuItem.getId();
                showPopupInPosition(event.getX(), event.getY());
            }
            return true;
        } else if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY &&
                event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE &&
                mOnPopupMenuActionListener != null) {
            mActiveEventInstanceId = null;
            return true;
        }

        return false;
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Action codes are not in menu order: edit 0, delete 1, copy 2, multi copy 3, move 4,
        // color 5, calendar 6.
        if (menuItem.getItemId() == R.id.popup_menu_edit) {
            mOnPopupMenuActionListener.onPopupMenuAction(0, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_copy) {
            mOnPopupMenuActionListener.onPopupMenuAction(2, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_multi_copy) {
            mOnPopupMenuActionListener.onPopupMenuAction(3, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_delete) {
            mOnPopupMenuActionListener.onPopupMenuAction(1, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_move_to) {
            mOnPopupMenuActionListener.onPopupMenuAction(4, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_change_color) {
            mOnPopupMenuActionListener.onPopupMenuAction(5, mPopupMenuItem);
        } else if (menuItem.getItemId() == R.id.popup_menu_change_calendar) {
            mOnPopupMenuActionListener.onPopupMenuAction(6, mPopupMenuItem);
        }
        return true;
    }

    public void showPopupInPosition(final float x, final float y) {

        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();

        // actionbar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
        }

        // statusbar height
        int statusBarHeight = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
        }

        // The anchor is placed in content coordinates. The touch point is shifted down by the
        // action bar and status bar, and right by the drawer when it is shown permanently.
        final ViewGroup content = (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        // invisible 1x1 anchor view for the popup menu at the touched position
        View myView = new View(mActivity);
        myView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        myView.setBackgroundColor(Color.TRANSPARENT);
        content.addView(myView);

        final View view = myView;
        view.setX(x + (Util.drawerIsShownPermanently(mActivity) ? mActivity.getResources().getDimension(R.dimen.drawer_width) : 0));
        view.setY(y + actionBarHeight + statusBarHeight);

        mPopupMenu = new PopupMenu(mActivity, view);
        mPopupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = mPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_item_actions, mPopupMenu.getMenu());
        mPopupMenu.getMenu().findItem(R.id.popup_menu_change_calendar).setTitle(R.string.transfer_to_calendar);

        if (!ProUtil.isFeatureEnabled(mActivity, 4))
            mPopupMenu.getMenu().findItem(R.id.popup_menu_multi_copy).setVisible(false);


        mPopupMenu.show();
        // On dismiss the anchor view is removed and the item cleared, so each menu adds and
        // removes exactly one anchor.
        mPopupMenu.setOnDismissListener(menu -> {
            content.removeView(view);
            mPopupMenuItem = null;
            mPopupMenu = null;
        });
    }

    public boolean goToNextPreviousWeek(boolean next) {
        // The same guards as onFling, plus this is ignored while a horizontal fling is still
        // running.
        if (mDragActive || mResizeMode != 0 || mZoomActive || mFlingActiveHorizontal) // drag and drop: don't scroll
            return false;
        if (mDragAndDropMode == 3)
            endNewEventDrag();
        mDoubleTappedToResetZoom = false;
        mDoubleTappedToChangeView = false;
        resetMarkedAreasAndEvents();


        if (!mScrollActiveHorizontal)
            mStartDayBeforeScroll = mStartDay;

        int scrollDistance;

        // Right-to-left mirrors the direction, so next means negative days.
        if (mRightToLeftLayout) {
            if (next)
                scrollDistance = -mDayNumber;
            else
                scrollDistance = mDayNumber;
        } else {
            if (!next)
                scrollDistance = -mDayNumber;
            else
                scrollDistance = +mDayNumber;
        }


        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(mStartDayBeforeScroll);
        if (System.currentTimeMillis() - mLastWeekChange > 100) // prevent to scroll by several days
            day.add(Calendar.DAY_OF_YEAR, scrollDistance);


        int veloFactor = 6;
        // The higher factor applies only to a forward move of exactly one day.
        if (scrollDistance == 1)
            veloFactor = 8;


        // The velocity sign is opposite to the direction, matching onFling, where a forward move
        // in left-to-right comes from negative velocity. With a minimum of 100, a forward page
        // gives -600.
        scrollToDay(day, (scrollDistance >= 0 ? -1 : 1) * mFlingMinVelocityX * veloFactor);

        return true;


    }

    public void setColorizedDays(HashMap<Integer, Integer> colorizedDays) {
        mColorizedDays = colorizedDays;
    }

    private void computeShowColorizedDays() {
        Set<String> showColorizedDaysViews = Settings.Ui.getColorizedDaysViews(mActivity);

        if (SettingsHelper.Month.getShowColorizedDays(mActivity)) {
            // A null set shows colorized days in every view. Otherwise the day view needs entry
            // "3" and multi-day views need entry "2".
            mShowColorizedDays = showColorizedDaysViews == null ||
                    (mDayNumber == 1 && showColorizedDaysViews.contains(String.valueOf(3))) || // day view
                    (mDayNumber > 1 && showColorizedDaysViews.contains(String.valueOf(2))); // week and work week view
        }
        else {
            mShowColorizedDays = false;
        }

    }
}
