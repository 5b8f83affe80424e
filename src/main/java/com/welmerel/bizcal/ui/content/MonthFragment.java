/*
 * Hosts the month grid and acts as the listener for the MonthView's callbacks. It passes the
 * view's load requests to mActivity.loadEvents and gets results back through onLoadComplete, which
 * feeds the view and any open day popup. Selecting a single day opens a Popup and records that day
 * in mDayStartTime; a 300 ms delayed reset after dismissal makes a repeat selection of the same
 * day clear the highlight instead of reopening the popup. A seek bar sets how many weeks are
 * drawn, and its two end positions switch navigation on release. Settings are read in onCreate,
 * the view is initialised in onActivityCreated, and onResume registers for load results and starts
 * the first load.
 */
package com.welmerel.bizcal.ui.content;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.HistoryInitTask;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.Popup;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MonthFragment extends BaseContentFragment implements EventLoader2.LoadCompleteListener, MonthView.OnMonthViewChangedListener, MonthView.LoadRequestListener, MonthView.OnSingleDaySelectionChangedListener, MonthView.OnMultiDaysSelectedListener, MonthView.OnCreateNewEventListener, PopupWindow.OnDismissListener, SeekBar.OnSeekBarChangeListener, ActionMode.Callback {
    private MonthView mMonthView;
    private Popup mPopup;
    /**
     * Upper week count; starts at 8 and is raised to 12 in desktop mode or when the saved count is
     * above 8.
     */
    private int mMaxWeeks = 8;
    /**
     * Month captured when a popup is dismissed; onMonthChanged compares it with the view's month
     * to drop stale popup state.
     */
    private int mCurrentMonth;
    private int mWeeksToDraw;
    /**
     * Start of the day whose popup is open or was just dismissed; -1 means no day.
     */
    private long mDayStartTime = -1;
    /**
     * Start of the month last reported by onMonthChanged; it becomes the shown time again once
     * today scrolls out of view.
     */
    private long mCurrentMonthStartTime;
    /**
     * While true, onMonthChanged leaves the shown time alone, because onFirstWeekChanged has
     * already set it to now.
     */
    private boolean mTodayIsVisible = false;
    private LinearLayout mWeekSlider;
    private SeekBar mWeekSeekBar;
    private TextView mWeekTextView;
    private boolean mShowWeekSlider;
    /**
     * Latest loaded events; handed to each new popup and used to refresh an open one.
     */
    private List<BaseItem> mEventsList;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending delayed reset of mDayStartTime; it is removed before a new one is posted or a new
     * day is opened.
     */
    private Runnable mRunnable;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; while it is set,
     * showMainMenu returns false.
     */
    private ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any views exist; onActivityCreated and the seek bar setup depend on these
        // values.
        mWeeksToDraw = SettingsHelper.Month.getNumberOfWeeksInMonth(mActivity);
        mShowWeekSlider = SettingsHelper.Month.getShowWeekSlider(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_month, container, false);
        mMonthView = (MonthView) root.findViewById(R.id.month_monthview);
        LinearLayout headerWeekdays = (LinearLayout) root.findViewById(R.id.month_header_weekdays);
        MonthView.addWeekdaysToHeaderLayout(mActivity, inflater, headerWeekdays, false);
        mWeekSlider = (LinearLayout) root.findViewById(R.id.month_week_slider);
        mWeekTextView = (TextView) root.findViewById(R.id.month_week_count_text);
        mWeekSeekBar = (SeekBar) root.findViewById(R.id.month_week_count_seekbar);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without the calendar permission, where it is required, the slider, seek bar and
        // MonthView are left uninitialised.
        if (StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }
        mWeekSlider.setVisibility(mShowWeekSlider ? View.VISIBLE : View.GONE);
        // Example: a saved count of 10 exceeds 8, so the maximum becomes 12 and the bar's max
        // becomes 13, leaving 1 to 12 as week counts and 13 as an end stop.
        if (Util.isSuitableForDesktopMode(mActivity) || mWeeksToDraw > mMaxWeeks) {
            mMaxWeeks = 12;
            mWeekSeekBar.setMax(mMaxWeeks + 1);
        }
        // The progress is set before the listener is attached, so onProgressChanged does not fire
        // here; the label is filled in on the next line instead.
        mWeekSeekBar.setProgress(mWeeksToDraw);
        mWeekSeekBar.setOnSeekBarChangeListener(this);
        mWeekTextView.setText(getResources().getQuantityString(R.plurals.week_number, mWeeksToDraw, mWeeksToDraw));
        mActivity.setPopupShowAdvancedActions(false);
        // This fragment fills five listener roles; the last argument is passed as null.
        mMonthView.init(mActivity.getShownTimeSelected().getTimeInMillis(), mWeeksToDraw, this, this, this, this, this, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the bar was left on an end stop, which navigated away without saving, put it back to
        // the saved week count.
        if (mWeekSeekBar.getProgress() == 0 || mWeekSeekBar.getProgress() == mWeekSeekBar.getMax()) {
            mWeekSeekBar.setProgress(SettingsHelper.Month.getNumberOfWeeksInMonth(mActivity));
        }
        // Load results are received only while resumed; onPause removes the listener again.
        mActivity.addLoaderListener(this);
        mMonthView.initialLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.collapseFAB();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActionMode != null) {
            // Only a flag is stored; the action mode itself is not saved.
            outState.putBoolean("action_mode_started", true);
        }
    }

    @Override
    public boolean showMainMenu() {
        // Re-queried whenever onCreateActionMode or onDestroyActionMode invalidates the options
        // menu.
        return !hasActiveActionMode();
    }

    @Override
    public int getFragmentPosition() {
        return 1;
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_month, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.month_print).setVisible(false);
        menu.findItem(R.id.month_show_hide_slider).setVisible(false);
        menu.findItem(R.id.month_colorize_days).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.month_show_hide_slider) {
            // The new visibility is saved to settings and the menu is rebuilt.
            mShowWeekSlider = !mShowWeekSlider;
            SettingsHelper.Month.setShowWeekSlider(mActivity, mShowWeekSlider);
            mWeekSlider.setVisibility(mShowWeekSlider ? View.VISIBLE : View.GONE);
            mActivity.invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasActiveActionMode() {
        return mActionMode != null;
    }

    public void dismissPopup() {
        if (mPopup != null) {
            // Dismissing calls onDismiss through the listener set in onSingleDaySelectionChanged,
            // which schedules the delayed day reset.
            mPopup.getPopupWindow().dismiss();
            mPopup = null;
        }
    }

    @Override
    public void updateShownTime(boolean fastScroll, boolean elegantScroll) {
        // Only a fast scroll moves the grid; it closes any popup and clears the day so the target
        // date can open a fresh one.
        if (fastScroll) {
            long startTime = mActivity.getShownTimeSelected().getTimeInMillis();
            if (mPopup != null) {
                mPopup.getPopupWindow().dismiss();
                mPopup = null;
                mDayStartTime = -1;
            }
            mMonthView.scrollToDate(startTime);
        }
    }

    @Override
    public void onLoadComplete(List<BaseItem> eventsList, HashMap<Integer, Integer> eventsMap, boolean isShowSkipNotification, String query, int loadId, int scrollDistance) {
        // The first history fill runs only on a load that is not flagged isShowSkipNotification.
        if (!isShowSkipNotification) {
            checkFillHistory(eventsList);
        }
        mMonthView.setEvents(eventsList);
        mEventsList = eventsList;
        // An open popup gets the new list and redraws, so it stays in step with the grid.
        if (mPopup != null && mPopup.getPopupWindow().isShowing()) {
            mPopup.getPopupAdapter().setEventsList(mEventsList);
            mPopup.updatePopupWindowMonthView();
        }
    }

    private void checkFillHistory(List<BaseItem> eventsList) {
        if (SettingsHelper.Setup.getFillHistory(mActivity)) {
            // The setting is cleared before the task starts, so the fill runs once; it runs on the
            // thread pool executor rather than the default serial one.
            SettingsHelper.Setup.setFillHistory(mActivity, false);
            new HistoryInitTask(eventsList, mActivity.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onMonthChanged(Calendar currentDate) {
        // Popup state is dropped when the month differs from the one captured at the last
        // dismissal.
        if (mCurrentMonth != mMonthView.getCurrentMonth()) {
            mDayStartTime = -1;
            mPopup = null;
        }
        mCurrentMonthStartTime = currentDate.getTimeInMillis();
        if (!mTodayIsVisible) {
            mActivity.setShownTime(currentDate.getTimeInMillis(), false);
        }
        if (mActionMode != null) {
            // The action mode subtitle follows the action bar title, or is empty when there is no
            // action bar.
            mActionMode.setSubtitle(mActivity.getSupportActionBar() != null ? mActivity.getSupportActionBar().getTitle() : "");
        }
    }

    @Override
    public void onMouseOrKeyboardScrollInitiated() {
        if (mPopup != null && mPopup.getPopupWindow() != null && mPopup.getPopupWindow().isShowing()) {
            mPopup.getPopupWindow().dismiss();
        }
        // Cleared even when no popup was showing, so the next day selection builds a new one.
        mPopup = null;
    }

    @Override
    public void onFirstWeekChanged(int week, boolean todayIsVisible) {
        mTodayIsVisible = todayIsVisible;
        // When today is in view the shown time is now; otherwise it falls back to the start of the
        // current month.
        if (todayIsVisible) {
            mActivity.setShownTime(System.currentTimeMillis(), false);
        } else {
            mActivity.setShownTime(mCurrentMonthStartTime, false);
        }
    }

    @Override
    public void onLoadRequest(int firstJulian, int lastJulian, int firstWeekJulian, int lastWeekJulian) {
        // The activity's current search query goes with every range request.
        mActivity.loadEvents(firstJulian, lastJulian, firstWeekJulian, lastWeekJulian, mActivity.getQuery(), true);
    }

    @Override
    public void onSingleDaySelectionChanged(long startTimeMillis, boolean isSelected, int julianDay, Rect monthRect) {
        // Opens a popup only for a selected day with a rectangle that differs from the recorded
        // day; any other case clears the highlight and the recorded day.
        if (monthRect != null && isSelected && mDayStartTime != startTimeMillis) {
            mPopup = new Popup(mActivity, julianDay, monthRect, startTimeMillis);
            mPopup.getPopupWindow().setOnDismissListener(this);
            mDayStartTime = startTimeMillis;
            // Cancels a reset still pending from an earlier dismissal before the new day is
            // recorded.
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            mPopup.showInMonthView(mMonthView, mEventsList);
            mActivity.setShownTime(startTimeMillis, false);
        } else {
            mMonthView.setJulianActiveDay(-1);
            mMonthView.invalidate();
            mMonthView.callMonthChanged();
            mDayStartTime = -1;
        }
    }

    @Override
    public void onMultiDaysSelected(long startTimeMills, long endTimeMillis, int excludedLeftDays, int excludedRightDays) {
        // The slide direction follows the side with fewer excluded days and is mirrored for
        // right-to-left layouts; in left-to-right, 1 excluded on the left and 3 on the right slide
        // in from the left.
        if (Util.isRightToLeft(mActivity)) {
            if (excludedLeftDays < excludedRightDays) {
                mActivity.changeNavigation(2, true, R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                mActivity.changeNavigation(2, true, R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } else {
            if (excludedLeftDays < excludedRightDays) {
                mActivity.changeNavigation(2, true, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                mActivity.changeNavigation(2, true, R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    @Override
    public void onDismiss() {
        if (mMonthView != null) {
            // Saved so that onMonthChanged can tell whether the month has changed since this
            // dismissal.
            mCurrentMonth = mMonthView.getCurrentMonth();
            mMonthView.setJulianActiveDay(-1);
            mMonthView.invalidate();
            // Captured so the delayed reset clears mDayStartTime only if no other day was selected
            // in the meantime.
            final long currentTime = mDayStartTime;
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }

            // Reset the selected day shortly after dismissal unless another day was selected meanwhile
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mDayStartTime == currentTime) {
                        mDayStartTime = -1;
                    }
                    mRunnable = null;
                }
            };

            // For these 300 ms a selection of the same day still matches mDayStartTime and takes
            // the clearing branch instead of reopening the popup.
            mHandler.postDelayed(mRunnable, 300);
        }
    }

    @Override
    public void onCreateNewEvent(long startTimeMillis) {
        mActivity.createEvent(startTimeMillis);
    }

    public void setWeekSlider(int newValue) {
        // Only values strictly between the end stops are accepted; setProgress runs
        // onProgressChanged, which updates mWeeksToDraw before it is saved.
        if (newValue >= 1 && newValue < mWeekSeekBar.getMax()) {
            mWeekSeekBar.setProgress(newValue);
            SettingsHelper.Month.setNumberOfWeeksInMonth(mActivity, mWeeksToDraw);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // End stops leave mWeeksToDraw and the grid unchanged and only relabel the bar.
        if (progress >= 1 && progress < mWeekSeekBar.getMax()) {
            mWeeksToDraw = progress;
            mMonthView.setWeeksToDraw(mWeeksToDraw);
        }
        if (progress == 0) {
            mWeekTextView.setText(R.string.week);
        } else if (progress == mWeekSeekBar.getMax()) {
            mWeekTextView.setText(R.string.year);
        } else {
            mWeekTextView.setText(getResources().getQuantityString(R.plurals.week_number, mWeeksToDraw, mWeeksToDraw));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, 0 calls changeNavigation with 2 and the maximum with 0; any other position
        // saves the week count.
        if (seekBar.getProgress() == 0) {
            mActivity.changeNavigation(2, true, R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (seekBar.getProgress() == seekBar.getMax()) {
            mActivity.changeNavigation(0, true, R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            SettingsHelper.Month.setNumberOfWeeksInMonth(mActivity, mWeeksToDraw);
        }
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Digit key codes are consecutive, so KEYCODE_5 minus KEYCODE_0 gives 5 weeks;
        // setWeekSlider rejects values at or above the bar's max.
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_8) {
            if (event.isCtrlPressed() && Settings.KeyboardShortcuts.getKeyboardShortcutNumberWeeks(mActivity)) {
                setWeekSlider(keyCode - KeyEvent.KEYCODE_0);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.isCtrlPressed() && Settings.KeyboardShortcuts.getKeyboardShortcutNextPrevious(mActivity)) {
                // Down goes to the next month and up to the previous one.
                mMonthView.goToNextPreviousMonth(keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mActionMode.setTitle(R.string.tap_to_colorize);
        mActionMode.setSubtitle(mActivity.getSupportActionBar() != null ? mActivity.getSupportActionBar().getTitle() : "");
        mActivity.getMenuInflater().inflate(R.menu.fragment_month_am, menu);
        // Rebuilds the menu so showMainMenu hides the main menu while the mode is active.
        mActivity.invalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        // Rebuilds the menu so the main menu shows again.
        mActivity.invalidateOptionsMenu();
    }
}
