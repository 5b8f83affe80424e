/*
 * Shows a scrollable grid of months, built on an adapter bounded by the years 1980 and 2050, and
 * keeps it in step with the activity's shown time, the event load window and a per-day heat map.
 * The fragment keeps two Julian-day ranges: the centre year, plus a half-year margin on each side.
 * They are set in onActivityCreated and loaded through the activity in onResume and whenever
 * expandDataRange sees the centre year change. Each finished load arrives in onLoadComplete, which
 * starts a YearFragmentLoadHeatMapTask to compute per-day values off the main thread. The grid is
 * built only after the first layout pass gives a non-zero size, because row height is derived from
 * the space available.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.AnimatableLinearLayout;
import com.welmerel.bizcal.view.YearViewRecyclerAdapter;
import com.welmerel.bizcal.view.YearViewRowGridLayoutManager;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class YearFragment extends BaseContentFragment implements EventLoader2.LoadCompleteListener, View.OnTouchListener,
                                                                PopupWindow.OnDismissListener {

    /**
     * Heat map style from settings; 0 makes the task count items per day, and any other value
     * makes it sum minutes.
     */
    private int mHeatMapStyle;
    /**
     * Reset posted by onDismiss, kept so that a later dismiss can cancel it before it runs.
     */
    private Runnable mRunnable;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last touched Julian day, where -1 means none; onTouch and the delayed reset in onDismiss set
     * it back to -1.
     */
    private int mJulianDayNumber;
    private MainActivity mActivity;
    private boolean mShow12Months = true;
    private RecyclerView mRecyclerView;
    private MenuItem mItemSwitchCol;
    private YearViewRecyclerAdapter mYearViewRecyclerAdapter;
    private YearFragmentLoadHeatMapTask mYearFragmentLoadHeatMapTask;
    /**
     * Outer bounds of the event load window, in Julian days, reaching half a year before and after
     * the centre year.
     */
    private int mMinimumDay;
    private int mMaximumDay;
    /**
     * Centre bounds, 1 January to 31 December of the centre year, passed to loadEvents together
     * with the outer bounds.
     */
    private int mMinimumCenterDay;
    private int mMaximumCenterDay;

    /**
     * Year the four bounds are centred on; expandDataRange compares the shown year against it to
     * decide whether to shift and reload.
     */
    private int mScrollStateYear;

    private int mNumColumns;
    private boolean mOnlyShowUpcomingMonth;
    private YearViewRowGridLayoutManager mYearViewRowGridLayoutManager;
    /**
     * Time of the last mouse-wheel jump, used to ignore wheel events for 300 ms afterwards.
     */
    private long mLastYearChangeTime;
    private boolean mShowHeatMap;
    private MenuItem mMenuItemShowHideHeatMap;

    /**
     * Read directly by YearFragmentLoadHeatMapTask: minutes credited for each all-day item and
     * each task, and the core window, in minutes of the day, that timed items are clipped to.
     */
    public int mAllDayEventsDuration;
    public int mTasksEventsDuration;
    public int mStartCoreMinute;
    public int mEndCoreMinute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();

        // These settings are read only here, so the fragment picks up later changes only when it
        // is created again.
        mHeatMapStyle = Settings.Year.getYearViewColorBasedOnEventLength(mActivity);
        mOnlyShowUpcomingMonth = Settings.Year.getYearViewOnlyShowUpcomingMonths(mActivity);
        mAllDayEventsDuration = Settings.Year.getYearViewAlldayEventsMinutes(mActivity);
        mTasksEventsDuration = Settings.Year.getYearViewTaskMinutes(mActivity);
        mStartCoreMinute = Settings.Time.getStartTime(mActivity);
        mEndCoreMinute = Settings.Time.getEndTime(mActivity);
        mShow12Months = SettingsHelper.Year.getShow12Months(mActivity);
        mShowHeatMap = SettingsHelper.Year.getShowHeatMap(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AnimatableLinearLayout view = (AnimatableLinearLayout) inflater.inflate(
                R.layout.fragment_year, container, false);

        // Waits for a layout pass with a non-zero size, then removes itself so the grid is built
        // once; the space along the layout's orientation, minus padding, is shared out between the
        // rows.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (view.getHeight() > 0 && view.getWidth() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int available;
                    if (view.getOrientation() == AnimatableLinearLayout.VERTICAL) {
                        available = view.getHeight() - view.getPaddingBottom() - view.getPaddingTop();
                    } else {
                        available = view.getWidth() - view.getPaddingRight() - view.getPaddingLeft();
                    }

                    initRecyclerView(view, available);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without calendar permission the bounds keep their zero defaults.
        if(!PermissionGroupHelper.hasCalendarPermission(mActivity))
            return;

        // Saved bounds are read only when the saved minimum day is non-zero. Otherwise the window is
        // rebuilt from the selected year.
        if(savedInstanceState != null && savedInstanceState.getInt("minimumDay") != 0) {
            mMinimumDay = savedInstanceState.getInt("minimumDay");
            mMaximumDay = savedInstanceState.getInt("maximumDay");
            mMinimumCenterDay = savedInstanceState.getInt("minimumCenterDay");
            mMaximumCenterDay = savedInstanceState.getInt("maximumCenterDay");
            mScrollStateYear = savedInstanceState.getInt("scrollYear");
        } else {
            int mInitialYearValue = mActivity.getShownTimeSelected().get(Calendar.YEAR);

            Calendar tempCal = Calendar.getInstance();

            tempCal.set(mInitialYearValue, 0, 1);
            mMinimumCenterDay = SharedDateTimeUtil.getJulianDay(tempCal);

            tempCal.set(mInitialYearValue, 11, 31);
            mMaximumCenterDay = SharedDateTimeUtil.getJulianDay(tempCal);

            // Month 6 with day 0 is rolled back by the lenient Calendar to 30 June, so for 2024
            // the outer window runs from 30 June 2023 to 30 June 2025.
            tempCal.set(mInitialYearValue - 1, 6, 0);
            mMinimumDay = SharedDateTimeUtil.getJulianDay(tempCal);

            tempCal.set(mInitialYearValue + 1, 6, 0);
            mMaximumDay = SharedDateTimeUtil.getJulianDay(tempCal);

            mScrollStateYear = mInitialYearValue;
        }
    }

    /**
     * Builds the layout manager and adapter once the size is known; availableWidth holds height or
     * width, depending on orientation.
     */
    private void initRecyclerView(View view, int availableWidth) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.year_grid_view);

        if(mShow12Months) {
            mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_default);
        } else {
            mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_switched);
        }

        mYearViewRowGridLayoutManager = new YearViewRowGridLayoutManager(
                mActivity, mNumColumns, getResources().getInteger(R.integer.snap_to_row_duration));
        // Rows on screen equal months shown divided by columns, and the space is split evenly
        // between them; for example, 12 months in 3 columns over 1200 px gives 4 rows of 300 px.
        int rowHeight = availableWidth / ((mShow12Months ? 12 : 6) / mNumColumns);
        mYearViewRecyclerAdapter = new YearViewRecyclerAdapter(mActivity, 1980, 2050, rowHeight);
        mYearViewRecyclerAdapter.setOnlyShowUpcomingMonth(mOnlyShowUpcomingMonth);
        mYearViewRecyclerAdapter.setNumColumns(mNumColumns);

        mRecyclerView.setLayoutManager(mYearViewRowGridLayoutManager);
        mRecyclerView.setAdapter(mYearViewRecyclerAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, the load window follows the year, the activity's shown
                // time is set from the first visible position, and the grid snaps to a whole row.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    expandDataRange();

                    int amount = mShow12Months ? 2 : -2;
                    // Each position is taken as a 30.5-day month, and twenty 365-day years are
                    // subtracted; in 12-month mode, position 0 gives (365 + 2) × 30.5 = 11193.5
                    // days minus 7300, about 3893 days after the Unix epoch.
                    Long millis = (long) ((((mYearViewRowGridLayoutManager.findFirstVisibleItemPosition()
                            + 365 + amount) * 30.5 * 24 * 60 * 60 * 1000L) - 20 * (365 * 24 * 60 * 60 * 1000L)));
                    mActivity.setShownTime(millis, false);

                    // snap to the row that is mostly visible
                    if(mRecyclerView.getChildAt(0).getBottom() != 0 &&
                            mRecyclerView.getChildAt(0).getHeight() / mRecyclerView.getChildAt(0).getBottom() > 2) {
                        // Integer division: a first row 300 px tall whose bottom sits at 90 gives
                        // 3, so the grid moves on to the last visible position; a bottom at 120
                        // gives 2, and the else branch keeps the first.
                        mRecyclerView.smoothScrollToPosition(mYearViewRowGridLayoutManager.findLastVisibleItemPosition());
                    } else {
                        mRecyclerView.smoothScrollToPosition(mYearViewRowGridLayoutManager.findFirstVisibleItemPosition());
                    }
                }
            }
        });

        // Each wheel step moves the shown time by one screen of months, 12 or 6, and wheel events
        // within the next 300 ms are consumed without effect, so one flick cannot skip several
        // screens.
        mRecyclerView.setOnGenericMotionListener((v, motionEvent) -> {
            if (System.currentTimeMillis() - mLastYearChangeTime >= 300) {
                if (0 != (motionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_SCROLL:
                            int offset = mShow12Months ? 12 : 6;
                            // A zero or positive AXIS_VSCROLL, the wheel turned up, steps back in
                            // time.
                            if (motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) >= 0.0f) {
                                offset *= -1;
                            }

                            Calendar temp = Calendar.getInstance();
                            temp.setTimeInMillis(mActivity.getShownTimeSelected().getTimeInMillis());
                            temp.add(Calendar.MONTH, offset);

                            mActivity.setShownTime(temp.getTimeInMillis(), true);

                            mLastYearChangeTime = System.currentTimeMillis();

                            return true;
                    }
                }
            } else
                return true;

            // Pointer events other than scroll are not consumed and are left to the view.
            return false;
        });

        // Starting position comes from the shown time, mapped by getSelectionFromTime.
        mRecyclerView.scrollToPosition(getSelectionFromTime());

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so results reach the fragment only while it is
        // resumed; each resume reloads the current window.
        mActivity.addLoaderListener(this);
        mActivity.loadEvents(mMinimumDay, mMaximumDay,
                mMinimumCenterDay, mMaximumCenterDay, mActivity.getQuery(), false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled AsyncTask skips onPostExecute, so a running heat map task cannot hand values
        // to the adapter after the fragment pauses.
        if(mYearFragmentLoadHeatMapTask != null)
            mYearFragmentLoadHeatMapTask.cancel(true);

        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.collapseFAB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(!PermissionGroupHelper.hasCalendarPermission(mActivity))
            return;

        if (isAdded() && mActivity != null) {
            // Leaving the year view resets the activity's shown time to now.
            mActivity.setShownTime(System.currentTimeMillis(), false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onActivityCreated; a saved minimumDay of 0 makes that method
        // rebuild the window from the selected year instead.
        outState.putInt("minimumDay", mMinimumDay);
        outState.putInt("maximumDay", mMaximumDay);
        outState.putInt("minimumCenterDay", mMinimumCenterDay);
        outState.putInt("maximumCenterDay", mMaximumCenterDay);
        outState.putInt("scrollYear", mScrollStateYear);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean showMainMenu() {
        return true;
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_year, menu);

        mItemSwitchCol = menu.findItem(R.id.switch_year_view_col);

        int actionBarColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        Drawable itemSwitchIcon = mItemSwitchCol.getIcon();
        Util.colorizeDrawable(itemSwitchIcon, actionBarColor);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon is cast to LayerDrawable so a badge can be drawn on it; the badge names the
        // mode a tap switches to, 12 while showing 6 and 6 while showing 12.
        LayerDrawable itemSwitchIcon = (LayerDrawable) mItemSwitchCol.getIcon();

        if(!mShow12Months){
            String sixMonths = mActivity.getString(R.string.show_12_months);
            mItemSwitchCol.setContentDescription(sixMonths);
            mItemSwitchCol.setTooltipText(sixMonths);

            Util.setBadgeCount(mActivity, itemSwitchIcon, "12");
        } else {
            String sixMonths = mActivity.getString(R.string.show_6_months);
            mItemSwitchCol.setContentDescription(sixMonths);
            mItemSwitchCol.setTooltipText(sixMonths);

            Util.setBadgeCount(mActivity, itemSwitchIcon, "6");
        }

        // setVisible returns the item itself, so the field still holds it after it is hidden.
        mMenuItemShowHideHeatMap = menu.findItem(R.id.show_hide_heat_map)
                .setVisible(false);

        menu.findItem(R.id.switch_year_view_col).setVisible(false);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before the column change so that upcoming-months mode can return to the same
        // position.
        int selectedItem = mYearViewRowGridLayoutManager.findFirstVisibleItemPosition();

        if (item.getItemId() == R.id.switch_year_view_col) {
            mShow12Months = !mShow12Months;
            SettingsHelper.Year.setShow12Months(mActivity, mShow12Months);

            if(mShow12Months){
                mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_default);
            } else {
                mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_switched);
            }

            // Row height is recomputed from the layout manager's own size, using the same
            // months-per-column split as initRecyclerView.
            mYearViewRowGridLayoutManager.setSpanCount(mNumColumns);
            int available;
            if (mYearViewRowGridLayoutManager.getOrientation() == AnimatableLinearLayout.VERTICAL) {
                available = mYearViewRowGridLayoutManager.getHeight()
                        - mYearViewRowGridLayoutManager.getPaddingBottom()
                        - mYearViewRowGridLayoutManager.getPaddingTop();
            } else {
                available = mYearViewRowGridLayoutManager.getWidth()
                        - mYearViewRowGridLayoutManager.getPaddingRight()
                        - mYearViewRowGridLayoutManager.getPaddingLeft();
            }

            int rowHeight = available / ((mShow12Months ? 12 : 6) / mNumColumns);
            mYearViewRecyclerAdapter.setRowHeight(rowHeight);

            // In upcoming-months mode the grid returns to the position read before the switch;
            // otherwise the current shown time is applied to the activity again.
            if (mOnlyShowUpcomingMonth) {
                mRecyclerView.scrollToPosition(selectedItem);
                mYearViewRecyclerAdapter.setOnlyShowUpcomingMonth(true);
            } else {
                mActivity.setShownTime(mActivity.getShownTimeSelected().getTimeInMillis(), true);
                mYearViewRecyclerAdapter.setOnlyShowUpcomingMonth(false);
            }

            mYearViewRecyclerAdapter.setNumColumns(mNumColumns);
            mYearViewRecyclerAdapter.notifyDataSetChanged();
            // Reruns onPrepareOptionsMenu, so the badge and tooltip show the new target mode.
            mActivity.invalidateOptionsMenu();

            mRecyclerView.scrollToPosition(mYearViewRowGridLayoutManager.findFirstVisibleItemPosition());

            return true;
        } else if (item.getItemId() == R.id.show_hide_heat_map) {
            // The choice is stored in settings, and rebinding every item redraws the grid.
            mShowHeatMap = !mShowHeatMap;
            mMenuItemShowHideHeatMap.setTitle(mShowHeatMap ? R.string.hide_heat_map : R.string.show_heat_map);
            SettingsHelper.Year.setShowHeatMap(mActivity, mShowHeatMap);

            mYearViewRecyclerAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getFragmentPosition() {
        return 0;
    }

    @Override
    public void updateShownTime(boolean isDateTimeChange, boolean flag) {
        // Only date changes move the grid: the shown time is applied again, the target position is
        // computed, and the load window is shifted to the new year.
        if (isDateTimeChange) {
            long shownTimeBegin = mActivity.getShownTimeSelected().getTimeInMillis();
            mActivity.setShownTime(shownTimeBegin, false);
            int selectionTime = getSelectionFromTime();

            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            // When the target lies ahead of the first visible position, it is pushed on by all but
            // one screen of rows, so the scroll goes far enough for the selected row to reach the
            // top; 12 months in 3 columns adds (4 − 1) × 3 = 9.
            if(layoutManager != null && layoutManager.findFirstVisibleItemPosition() < selectionTime - 1){
                int monthMillis = (mShow12Months ? 12 : 6) / mNumColumns;
                selectionTime += ((monthMillis - 1) * mNumColumns);
            }

            mRecyclerView.scrollToPosition(selectionTime);
            expandDataRange();
        }
    }

    @Override
    public void onLoadComplete(List<BaseItem> list, HashMap<Integer, Integer> touchedJulianDays, boolean showLoader, String query, int min, int max) {
        // A newer load replaces the previous heat map computation, which is cancelled before the
        // new task starts on the shared thread pool.
        if(mYearFragmentLoadHeatMapTask != null)
            mYearFragmentLoadHeatMapTask.cancel(true);

        mYearFragmentLoadHeatMapTask = new YearFragmentLoadHeatMapTask(this, mYearViewRecyclerAdapter, mHeatMapStyle);
        BaseItem[] temp = list.toArray(new BaseItem[0]);
        mYearFragmentLoadHeatMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);

        // The adapter stays null until the first layout pass builds it; the task receives that
        // same reference and checks it before use.
        if(mYearViewRecyclerAdapter != null)
            mYearViewRecyclerAdapter.setColorizedDays(touchedJulianDays);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On finger lift the touched-day highlight is cleared and the click is forwarded;
        // returning false leaves the event to the view's other handling.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            mYearViewRecyclerAdapter.setTouchedJulianDay(0);
            mJulianDayNumber = -1;
            v.performClick();
        }
        return false;
    }

    /**
     * Shifts all four bounds by 365 days for each year between the shown year and
     * mScrollStateYear, reloads events for the moved window, and records the new year; going from
     * 2023 to 2025 adds 730 to each bound, and no year change means no reload.
     */
    private void expandDataRange() {
        int newCenterYear = mActivity.getShownTimeSelected().get(Calendar.YEAR);

        if (newCenterYear < mScrollStateYear) {
            mMinimumDay -= (mScrollStateYear - newCenterYear) * 365;
            mMinimumCenterDay -= (mScrollStateYear - newCenterYear) * 365;
            mMaximumDay -= (mScrollStateYear - newCenterYear) * 365;
            mMaximumCenterDay -= (mScrollStateYear - newCenterYear) * 365;

            mActivity.loadEvents(mMinimumDay, mMaximumDay, mMinimumCenterDay,
                    mMaximumCenterDay, mActivity.getQuery(), false);

            mScrollStateYear = newCenterYear;
        } else if (newCenterYear > mScrollStateYear) {
            mMaximumDay += (newCenterYear - mScrollStateYear) * 365;
            mMaximumCenterDay += (newCenterYear - mScrollStateYear) * 365;
            mMinimumDay += (newCenterYear - mScrollStateYear) * 365;
            mMinimumCenterDay += (newCenterYear - mScrollStateYear) * 365;

            mActivity.loadEvents(mMinimumDay, mMaximumDay, mMinimumCenterDay,
                    mMaximumCenterDay, mActivity.getQuery(), false);
            mScrollStateYear = newCenterYear;
        }
    }

    /**
     * Maps the shown time to an adapter position, twelve per year counted from 1980, so June 2024
     * normally gives (2024 − 1980) × 12 = 528. In 6-month mode, 6 is added when the shown end
     * month index is above 5. Upcoming-months mode adds the month index instead, so March 2024
     * gives 530, and it steps back one when 6-month mode lands on a column boundary.
     */
    private int getSelectionFromTime() {
        int selectionTime;

        if (!mOnlyShowUpcomingMonth) {
            selectionTime = (mActivity.getShownTimeSelected().get(Calendar.YEAR) - 1980) * 12;

            if (!mShow12Months && mActivity.getShownTimeEnd().get(Calendar.MONTH) > 5) {
                selectionTime += 6;
            }
        } else {
            selectionTime = ((mActivity.getShownTimeSelected().get(Calendar.YEAR) - 1980) * 12)
                    + mActivity.getShownTimeSelected().get(Calendar.MONTH);

            if(selectionTime % mNumColumns == 0 && !mShow12Months){
                selectionTime--;
            }
        }

        return selectionTime;
    }

    /**
     * Clears the highlight, then after 300 ms resets mJulianDayNumber to -1 only if it still holds
     * the day captured here; any earlier pending reset is cancelled first, so only the latest one
     * runs.
     */
    @Override
    public void onDismiss() {
        mYearViewRecyclerAdapter.setTouchedJulianDay(0);
        final int mLastTouchedDay = mJulianDayNumber;

        if(mRunnable != null)
            mHandler.removeCallbacks(mRunnable);

        mRunnable = () -> {
            if(mLastTouchedDay == mJulianDayNumber) {
                mJulianDayNumber = -1;
            }

            mRunnable = null;
        };

        mHandler.postDelayed(mRunnable, 300);
    }
}
