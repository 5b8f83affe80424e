/*
 * Hosts a scrollable multi-day calendar view that shows one or more days and keeps it in step with
 * the shown time range held by the activity. A slider and keyboard shortcuts set how many days are
 * visible, and a double tap zooms between one day and a wider range. The view reports day changes,
 * load requests, taps and edit gestures back here through listener interfaces; data loads come
 * back through the activity's loader. Two action modes, drag-and-drop and multi-selection, share
 * one ActionMode field and survive recreation through the saved state. When drag-and-drop ends,
 * the edits are turned into calendar operations and written in one batch.
 */
package com.welmerel.bizcal.ui.content;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.MassiveCalendarOperations;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.AnimatableLinearLayout;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the listener for nearly every MultiDayView callback and as the ActionMode callback, so
 * the view and the action bar talk to each other only through this class.
 */
public class WeekFragment extends BaseContentFragment implements EventLoader2.LoadCompleteListener, SeekBar.OnSeekBarChangeListener, MultiDayView.OnDaysChangedListener, MultiDayView.LoadRequestListener, MultiDayView.OnShowEventListener, MultiDayView.OnPopupMenuActionListener, ActionMode.Callback, MultiDayView.ActionModeMultiSelectionListener, MultiDayView.ActionModeDragAndDropListener, MultiDayView.OnNewEventPutInPlaceListener, MultiDayView.OnDoubleTapOnEventAreaListener, MultiDayView.OnSelectProFeatureListener {
	/**
	 * Shared scratch calendar, reused by the subtitle formatting to avoid allocating one per call;
	 * it is not tied to the shown time.
	 */
	private final Calendar mCalendar = Calendar.getInstance();

	private MultiDayView mMultiDayView;
	private LinearLayout mDaySlider;
	private TextView mDayTextView;
	private SeekBar mDaySeekBar;
	/**
	 * Number of visible days minus one, so 0 means a single day; -1 marks that onActivityCreated
	 * has not yet derived it from the shown range. The slider progress uses the same scale.
	 */
	private int mDaysToShow = -1;
	private ActionMode mActionMode;
	private View mWeekView;

	private ArrayList<BaseItem> mDraggedOriginalEvents;
	private ArrayList<BaseItem> mDraggedChangedEvents;
	/**
	 * Cached copy of the multi-selection, refreshed by getSelectedItems and restored from saved
	 * state; most multi-selection actions read this array rather than asking the view again.
	 */
	private BaseItem[] mMultiSelectionSelectedItems;
	/**
	 * Drag-and-drop mode read back from saved state and handed to the view once it is initialised.
	 */
	private int mDragAndDropModeToRestore;
	/**
	 * Set in onCreate when saved state shows an action mode was open, and cleared once
	 * onActivityCreated has restored it.
	 */
	private boolean mRestoreActionMode;
	private boolean mMultiSelectionModeEnabled = false;
	private boolean mRightToLeftLayout;
	/**
	 * Julian day seen at the last resume, used to detect a date change while paused.
	 */
	private int mToday;
	private boolean mShowFab;
	private boolean mIs24HourFormat;
	/**
	 * Highest slider value; it starts at 14 and is raised when more days are shown. Reaching it
	 * means "leave for the other navigation" rather than a day count.
	 */
	private int mDaySeekBarMaxValue = 14;
	private boolean mFadePastEvents;
	/**
	 * The two icon flags are set by the view through onActionIconStatusChanged and read by
	 * onPrepareActionMode and the CTRL+D / CTRL+U shortcuts.
	 */
	private boolean mActionModeDeleteIconEnabled;
	private boolean mActionModeUndoIconEnabled;
	/**
	 * True while the action mode subtitle shows the action bar's date range instead of the time of
	 * a dragged event.
	 */
	private boolean mActionModeShowDateRange;
	/**
	 * Snapshot of the activity's shown times taken when a slider drag begins, so that time can be
	 * restored if the drag ends at either end of the slider.
	 */
	private long mShownTimeSelectedOnStartTrackingTouch;
	private long mShownTimeStartOnStartTrackingTouch;
	private long mShownTimeEndOnStartTrackingTouch;
	/**
	 * State from the last double tap that zoomed in to one day, used to zoom back out to the same
	 * range.
	 */
	private long mDoubleTapStartDateTappedDay;
	private long mDoubleTapStartDateWeek;
	private int mDoubleTapDayNumberWeek;

	private boolean mShowDaySlider;

	@SuppressLint("ObsoleteSdkInt")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once here; the subtitle time format uses this value for as long as the fragment
		// lives.
		mIs24HourFormat = DateFormat.is24HourFormat(mActivity);

		if (savedInstanceState != null) {
			// Only the flag is read at first; the remaining keys are present only if
			// onSaveInstanceState wrote them while an action mode was open.
			mRestoreActionMode = savedInstanceState.getBoolean("action_mode_started", false);
		} else {
			mRestoreActionMode = false;
		}

		if (mRestoreActionMode) {
			// The presence of "selected_events" marks a multi-selection mode; otherwise the
			// drag-and-drop keys were saved. This mirrors the branch in onSaveInstanceState.
			if (savedInstanceState.containsKey("selected_events")) {
				mMultiSelectionModeEnabled = true;

				ArrayList<BaseItem> savedSelectedItems = savedInstanceState.getParcelableArrayList("selected_events");
				if (savedSelectedItems != null) {
					mMultiSelectionSelectedItems = savedSelectedItems.toArray(new BaseItem[0]);
				}
			} else {
				// A missing mode key falls back to 1.
				mDragAndDropModeToRestore = savedInstanceState.getInt("drag_and_drop_mode", 1);
				mDraggedOriginalEvents = savedInstanceState.getParcelableArrayList("dragged_events_originals");
				mDraggedChangedEvents = savedInstanceState.getParcelableArrayList("dragged_events_changed");
			}
		}

		// Read once and used for undo icon direction, the subtitle direction mark, and which arrow
		// key means "next".
		mRightToLeftLayout = Util.isRightToLeft(mActivity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is written only while an action mode is active, and the keys depend on its kind,
		// so that onCreate can tell the two kinds apart.
		if (mActionMode != null) {
			outState.putBoolean("action_mode_started", true);

			if (mMultiSelectionModeEnabled) {
				outState.putParcelableArrayList("selected_events", getMultiSelectionSelectedItems());
			} else {
				outState.putInt("drag_and_drop_mode", getDragAndDropMode());
				outState.putParcelableArrayList("dragged_events_originals", getDraggedOriginalEvents());
				outState.putParcelableArrayList("dragged_events_changed", getDraggedEvents());
			}
		}

		super.onSaveInstanceState(outState);
	}

	private ArrayList<BaseItem> getDraggedOriginalEvents() {
		// Wraps the view's list in a new ArrayList because the bundle needs an ArrayList.
		return new ArrayList<>(mMultiDayView.getDraggedOriginalEventList());
	}

	private ArrayList<BaseItem> getDraggedEvents() {
		return mMultiDayView.getDraggedChangedEventsAsArrayList();
	}

	private int getDragAndDropMode() {
		return mMultiDayView.getDragAndDropMode();
	}

	private ArrayList<BaseItem> getMultiSelectionSelectedItems() {
		return mMultiDayView.getMultiSelectionSelectedItems();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only finds the views here; they are configured in onActivityCreated once the activity's
		// shown time and settings can be read.
		mWeekView = inflater.inflate(R.layout.fragment_week, container, false);

		mMultiDayView = (MultiDayView) mWeekView.findViewById(R.id.day_multidayview);
		mDaySlider = (LinearLayout) mWeekView.findViewById(R.id.day_dayslider);
		mDayTextView = (TextView) mWeekView.findViewById(R.id.day_daycounttext);

		mDaySeekBar = (SeekBar) mWeekView.findViewById(R.id.day_daycountseekbar);

		return mWeekView;
	}

	@SuppressLint("ObsoleteSdkInt")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without the required calendar permission, setup stops here and the view is never
		// initialised or given listeners.
		if (StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(mActivity)) {
			return;
		}

		// Determine whether the FAB is shown in this view
		if (Settings.UiFab.getFabEnabled(mActivity) && (Settings.UiFab.getFabViews(mActivity).contains(String.valueOf(getFragmentPosition()))) && Settings.UiFab.getFabActions(mActivity).size() > 0) {
			mShowFab = true;
		} else {
			mShowFab = false;
		}

		if (mShowFab) {
			//Use more space for seekbar
			int spacing = Math.round(getResources().getDimension(R.dimen.fab_birthday_padding_day_view));
			// Leaves room at the end of the slider for the FAB by using twice the FAB padding as
			// right padding, while the other sides follow the slider container.
			mDaySeekBar.setPadding(mDaySlider.getPaddingStart(), mDaySlider.getPaddingTop(), spacing * 2, mDaySlider.getPaddingBottom());
		}

		boolean restart = false;

		// On first start the number of days is taken from the shown time range
		if (mDaysToShow == -1) {
			restart = true;
		}

		// DayFragment reuses this class, so the subclass check forces single-day behaviour.
		boolean isDay = this instanceof DayFragment;

		// A single-day view starts from the selected day; a range starts from the range start.
		Calendar start = (this instanceof DayFragment || mDaysToShow == 0) ? mActivity.getShownTimeSelected() : mActivity.getShownTimeStart();
		Calendar end = mActivity.getShownTimeEnd();

		if (restart) {
			// The day count comes from the Julian day difference. For example, start day 100 and
			// end day 106 give 6, so seven days are shown.
			mDaysToShow = SharedDateTimeUtil.getJulianDay(end) - SharedDateTimeUtil.getJulianDay(start);
		}

		if (isDay) {
			mDaysToShow = 0;
			long time = start.getTimeInMillis();
			// Aligns the activity's shown time to the single selected day.
			mActivity.setShownTime(time, false);
		} else if (restart && mDaysToShow == 0 && (Settings.Week.getWeekViewStartupDays(mActivity) != 1)) {
			// Use the configured number of startup days
			mDaysToShow = Settings.Week.getWeekViewStartupDays(mActivity) - 1;
			// When the shown range covers a single day, the configured startup days take its
			// place. For example, a setting of 5 gives mDaysToShow 4, and the activity's range is
			// widened to match.
			mActivity.setShownTime(mActivity.getShownTimeSelected().getTimeInMillis(), false, false, false, mDaysToShow, false);
		}

		// The view takes the real day count, so one is added back. This fragment is passed as each
		// of the eight listeners.
		mMultiDayView.init(start.getTimeInMillis(), mDaysToShow + 1, this, this, this, this, this, this, this, this);
		if (Util.enableKeyboardShortcuts(mActivity)) {
			// The popup menu listener is attached only when keyboard shortcuts are enabled.
			mMultiDayView.setOnPopupMenuActionListener(this);
		}

		if (mRestoreActionMode) {
			if (mMultiSelectionModeEnabled) {
				// Restoring must follow init, because the view needs its days set up before it can
				// re-enter a mode with the saved items.
				mMultiDayView.restoreMultiSelectionActionMode(mMultiSelectionSelectedItems);
			} else {
				// Hands back the items saved in onSaveInstanceState together with the saved mode.
				mMultiDayView.restoreActionMode(mDraggedOriginalEvents, mDraggedChangedEvents, mDragAndDropModeToRestore);
			}

			mRestoreActionMode = false;
		}

		//Day tasks always gets faded if the user chooses to fade past events
		/** Resolve the attribute first **/
		TypedValue value = new TypedValue();
		mFadePastEvents = Settings.Ui.getFadePastEvents(mActivity);
		if (mFadePastEvents) {
			// The resolved attribute is written into value, which nothing below reads.
			mActivity.getTheme().resolveAttribute(R.attr.fade_day_tasks, value, true);
		}

		// Setup slider
		if (mDaysToShow == 0) {
			// Slider visibility is stored separately for single-day and multi-day views.
			mShowDaySlider = SettingsHelper.Day.getShowDaySlider(mActivity);
		} else {
			mShowDaySlider = SettingsHelper.Week.getShowDaySlider(mActivity);
		}

		if (!mShowDaySlider && mDaysToShow == 0) {
			((AnimatableLinearLayout) mWeekView).setLayoutTransition(null);
		} else {
			((AnimatableLinearLayout) mWeekView).setLayoutTransition(new LayoutTransition());
		}
		// Redraws the options menu so the show and hide slider items match mShowDaySlider.
		mActivity.invalidateOptionsMenu();

		mDaySlider.setVisibility(mShowDaySlider ? View.VISIBLE : View.GONE);

		// Use number of days and call listener to show in slider
		if (mDaysToShow + 1 > 14) {
			mDaySeekBarMaxValue = mDaysToShow + 1;
			mDaySeekBar.setMax(mDaySeekBarMaxValue);
		}

		mDaySeekBar.setProgress(mDaysToShow);
		// The listener is attached after setProgress, so the initial progress does not trigger
		// onProgressChanged.
		mDaySeekBar.setOnSeekBarChangeListener(this);

		mDayTextView.setText(getResources().getQuantityString(R.plurals.day_number, (mDaysToShow + 1), (mDaysToShow + 1)));
	}

	@Override
	public void onResume() {
		super.onResume();
		//If the day has changed
		int newToday = SharedDateTimeUtil.getJulianDay(Calendar.getInstance(TimeZone.getDefault()));
		if (newToday != mToday) {
			mToday = newToday;
			//Recreate the action bar title so that the day is displayed correctly
			mActivity.refreshActionBarTitle(false);
		}
		// Registered here and removed in onPause, so loader results reach the view only while the
		// fragment is resumed.
		mActivity.addLoaderListener(this);

		// Asks the view to start its own load, which comes back through onLoadRequest and then
		// onLoadComplete.
		mMultiDayView.initialLoad();
	}

	@Override
	public void onPause() {
		super.onPause();
		mActivity.removeLoaderListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Collapse or close FAB
		mActivity.collapseFAB();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_week, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Entry points that would start a new mode are hidden while any action mode is active.
		menu.findItem(R.id.week_drag_and_drop_move).setVisible(mActionMode == null);
		menu.findItem(R.id.week_drag_and_drop_copy).setVisible(mActionMode == null);
		// Without pro the item that names the pro feature is shown instead.
		boolean multiSelectionEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
		menu.findItem(R.id.week_multi_selection).setVisible(mActionMode == null && multiSelectionEnabled);
		menu.findItem(R.id.week_multi_selection_pro).setVisible(mActionMode == null && !multiSelectionEnabled);
		menu.findItem(R.id.week_show_slider).setVisible(!mShowDaySlider);
		menu.findItem(R.id.week_hide_slider).setVisible(mShowDaySlider);
		// The print item from the menu resource is always hidden in this view.
		menu.findItem(R.id.week_print).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String analyticsName = this.getClass().getSimpleName();
		// Analytics are reported under the view being shown rather than the class: a WeekFragment
		// showing one day reports as DayFragment, and a DayFragment showing more reports as
		// WeekFragment.
		if (this.getClass() == WeekFragment.class && mDaysToShow == 0) {
			analyticsName = DayFragment.class.getSimpleName();
		} else if (this.getClass() == DayFragment.class && mDaysToShow > 0) {
			analyticsName = WeekFragment.class.getSimpleName();
		}

		int itemId = item.getItemId();
		if (itemId == R.id.week_show_slider) {
			FlurryUtil.sendEvent("Actionbar Buttons", analyticsName, "show slider");
			mShowDaySlider = true;

			mDaySlider.setVisibility(View.VISIBLE);
			mActivity.invalidateOptionsMenu();

			// Progress 0 means a single day, so the choice is saved under the day setting; any
			// other progress saves it under the week setting.
			if (mDaySeekBar.getProgress() == 0) {
				SettingsHelper.Day.setShowDaySlider(mActivity, true);
			} else {
				SettingsHelper.Week.setShowDaySlider(mActivity, true);
			}

			((AnimatableLinearLayout) mWeekView).setLayoutTransition(new LayoutTransition());
			return true;
		} else if (itemId == R.id.week_hide_slider) {
			FlurryUtil.sendEvent("Actionbar Buttons", analyticsName, "hide slider");
			mShowDaySlider = false;

			mDaySlider.setVisibility(View.GONE);
			mActivity.invalidateOptionsMenu();

			// Hiding the slider in single-day mode also drops the layout transition, matching the
			// setup in onActivityCreated.
			if (mDaySeekBar.getProgress() == 0) {
				SettingsHelper.Day.setShowDaySlider(mActivity, false);
				((AnimatableLinearLayout) mWeekView).setLayoutTransition(null);
			} else {
				SettingsHelper.Week.setShowDaySlider(mActivity, false);
			}

			return true;
		} else if (itemId == R.id.week_drag_and_drop_move) {
			FlurryUtil.sendEvent("Actionbar Buttons", analyticsName, "drag and drop move");
			startDragAndDropMove();
			return true;
		} else if (itemId == R.id.week_drag_and_drop_copy) {
			FlurryUtil.sendEvent("Actionbar Buttons", analyticsName, "drag and drop copy");
			startDragAndDropCopy();
			return true;
		} else if (itemId == R.id.week_multi_selection || itemId == R.id.week_multi_selection_pro) {
			// When the check fails, no mode starts: the pro dialog offers the feature.
			if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
				FlurryUtil.sendEvent("Actionbar Buttons", analyticsName, "multi-selection mode");
				startMultiSelectionMode();
			} else {
				mActivity.startGoProActivity();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getFragmentPosition() {
		// Before onCreateView the class decides. Afterwards the day count decides: 0 extra days
		// gives 3, any other value gives 2.
		if (mDaySeekBar == null) {
			return this instanceof DayFragment ? 3 : 2;
		} else {
			return mDaysToShow != 0 ? 2 : 3;
		}
	}

	@Override
	public boolean showUpIndicator() {
		return false;
	}

	@Override
	public boolean showMainMenu() {
		// The main menu is suppressed while an action mode owns the action bar.
		return !hasActiveActionMode();
	}

	@Override
	public boolean hasActiveActionMode() {
		return mActionMode != null;
	}

	@Override
	public void onLoadComplete(List<BaseItem> events, HashMap<Integer, Integer> colorizedDays, boolean append, String receivedQuery, int focusEvent, int loadId) {
		// Colorised days are set before the events, presumably so the redraw from setEvents
		// already uses them; the other parameters are not used here.
		mMultiDayView.setColorizedDays(colorizedDays);
		mMultiDayView.setEvents(events);
	}

	@Override
	public void updateShownTime(boolean scroll, boolean weatherChanged) {
		// This can be called before the fragment is attached, so it returns early in that case.
		if (mActivity == null) {
			return;
		}
		long startMillis;

		// Uses the same start rule as onActivityCreated: the selected day for a single-day view,
		// the range start otherwise.
		if (mDaysToShow == 0) {
			startMillis = mActivity.getShownTimeSelected().getTimeInMillis();
		} else {
			startMillis = mActivity.getShownTimeStart().getTimeInMillis();
		}
		if (scroll) {
			mMultiDayView.scrollToDate(startMillis, false);
		}
	}

	@Override
	public void onDaysChanged(long startTime, long endTime) {
		// The selected time becomes the current moment if today is in range, and otherwise the
		// first visible day.
		long selectedTime = startTime;
		if (DateTimeUtil.timeRangeIncludesToday(startTime, endTime)) {
			selectedTime = System.currentTimeMillis();
		}

		// Equal start and end mean one day, so only a single time is passed; otherwise the full
		// range is passed.
		if (startTime != endTime) {
			mActivity.setShownTime(selectedTime, startTime, endTime, false);
		} else {
			mActivity.setShownTime(selectedTime, false);
		}

		if (mActionMode != null && mActionModeShowDateRange) {
			// Refreshes the subtitle from the activity's new range; the zero arguments are ignored
			// when showDateRange is true.
			onActionModeSubtitleChanged(true, 0, 0, 0, 0, true);
		}
	}

	@Override
	public void onLoadRequest(int focusTime, int mode, int loadId, int search) {
		// Passes the view's request straight to the activity together with its current search
		// query; the results come back through onLoadComplete.
		mActivity.loadEvents(focusTime, mode, loadId, search, mActivity.getQuery(), true);
	}

	@Override
	public void onShowEvent(BaseItem event) {
		// With direct editing on, the editor opens without ending an active action mode; otherwise
		// the mode is finished first so the detail screen does not open with it still active.
		if (Settings.Week.getWeekDirectEditing(mActivity)) {
			mActivity.editEvent(event, true);
		} else {
			if (mActionMode != null) {
				mActionMode.finish();
			}

			mActivity.showEvent(event, false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is the day count minus one, matching mDaysToShow; for example, progress 2 means
		// three days.
		mDaysToShow = progress;

		int daysSelected = mDaysToShow + 1;

		// Only values up to the maximum resize the view. Progress at the maximum gives one more
		// than it, for example 14 gives 15 days against a maximum of 14, so the label changes to
		// the month text instead.
		if (daysSelected <= mDaySeekBarMaxValue) {
			mMultiDayView.setDayNumber(daysSelected);
			mDayTextView.setText(getResources().getQuantityString(R.plurals.day_number, daysSelected, daysSelected));
		} else {
			mDayTextView.setText(R.string.month);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Store values in order to restore them if the user quits the SeekBar without selecting a different number of days
		mShownTimeSelectedOnStartTrackingTouch = mActivity.getShownTimeSelected().getTimeInMillis();
		mShownTimeStartOnStartTrackingTouch = mActivity.getShownTimeStart().getTimeInMillis();
		mShownTimeEndOnStartTrackingTouch = mActivity.getShownTimeEnd().getTimeInMillis();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing at the maximum switches navigation with a slide animation. Releasing at 0 or
		// at the maximum restores the times captured in onStartTrackingTouch.
		if (seekBar.getProgress() == mDaySeekBarMaxValue) {
			int animationIn = R.anim.slide_in_right;
			int animationOut = R.anim.slide_out_left;

			mActivity.changeNavigation(1, false, animationIn, animationOut);

			// Just in case the user has moved somewhere in the month tab (if he has swiped) but has not actually selected another day (and then maybe moved to another date)
			// get back to the date we started the swiping from as soon as the user leaves this tab
			mActivity.setShownTime(mShownTimeSelectedOnStartTrackingTouch, mShownTimeStartOnStartTrackingTouch, mShownTimeEndOnStartTrackingTouch, false);
		} else if (seekBar.getProgress() == 0) {
			// Just in case the user has moved somewhere in this tab (if he has swiped) but has not actually selected another day (and then maybe moved to another date)
			// get back to the date we started the swiping from as soon as the user leaves this tab
			mActivity.setShownTime(mShownTimeSelectedOnStartTrackingTouch, mShownTimeStartOnStartTrackingTouch, mShownTimeEndOnStartTrackingTouch, false);
		}
	}

	private void startDragAndDropMove() {
		// Starting the ActionMode first means mActionMode exists before the view enters drag mode
		// and begins reporting icon and title changes.
		onActionModeStarted();
		mMultiDayView.startDragAndDropModeMove(false);
	}

	private void startDragAndDropCopy() {
		onActionModeStarted();
		mMultiDayView.startDragAndDropModeCopy(false);
	}

	private void startMultiSelectionMode() {
		onActionModeMultiSelectionStarted();
	}

	@Override
	public void onPopupMenuAction(int action, BaseItem item) {
		// Action codes are handled by branch: 0 edit, 1 delete, 2 copy, 3 copy to multiple days, 4
		// move, 5 recolour, 6 transfer to another calendar.
		if (action == 0) {
			mActivity.editEvent(item, true);
		} else if (action == 1) {
			BaseItem[] events = new BaseItem[1];
			events[0] = item;

			// Delete events
			mActivity.deleteEvents(events,
					item instanceof Event && item.getRrule() != null ? 1 : 0,
					(item instanceof Event && ((Event) item).getSyncId() != null));
		} else if (action == 2) {
			mActivity.copyEvents(new BaseItem[]{item}, false, false);
		} else if (action == 3) {
			// An event spanning several days is split into per-day items, and a task with subtasks
			// is expanded with them, before the copy.
			if (item instanceof Event && item.getEndDay() != item.getStartDay()) {
				mActivity.copyEventToMultipleDays(EventUtil.getSeparateEventsFromOneMultiDayEvent(mActivity, (Event) item));
			} else if (item instanceof Task && ((Task) item).isHasSubTasks()) {
				mActivity.copyEventToMultipleDays(EventUtil.getItemWithSubTasks((Task) item, true, mActivity));
			} else {
				mActivity.copyEventToMultipleDays(new BaseItem[]{item});
			}
		} else if (action == 4) {
			mActivity.moveEventsTo(new BaseItem[]{item}, false, false);
		} else if (action == 5) {
			mActivity.changeColorOfEvents(new BaseItem[]{item});
		} else if (action == 6) {
			ArrayList<BaseItem> selectedItems = new ArrayList<>();
			selectedItems.add(item);
			actionItemChangeCalendar(selectedItems);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The mode is stored here, and callers rely on this field as soon as
		// startSupportActionMode returns.
		mActionMode = mode;

		mActionModeUndoIconEnabled = false;
		mActionModeDeleteIconEnabled = false;

		// mMultiSelectionModeEnabled must already be set when this runs, because it picks which of
		// the two menus is inflated.
		mActivity.getMenuInflater().inflate(mMultiSelectionModeEnabled ? R.menu.fragment_week_multi_selection_am : R.menu.fragment_week_am, menu);

		// Redraws the options menu so onPrepareOptionsMenu hides the items that start a mode.
		mActivity.invalidateOptionsMenu();

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (mMultiSelectionModeEnabled) {
			boolean hasRecurrentEventWithSyncId = false;
			boolean onlyEvents = true;
			boolean onlyTasks = true;
			boolean hasInvitation = false;

			ArrayList<BaseItem> selection = mMultiDayView.getMultiSelectionSelectedItems();
			// On an empty or missing selection the loop is skipped and both "only" flags stay
			// true.
			if (selection != null && selection.size() > 0) {
				for (BaseItem item : selection) {
					if (item instanceof Event) {
						if (item.isCanInvite()) {
							hasInvitation = true;
						}

						if (!TextUtils.isEmpty(item.getRrule()) && ((Event) item).getSyncId() != null) {
							hasRecurrentEventWithSyncId = true;
						}

						onlyTasks = false;
					} else if (item instanceof Task) {
						onlyEvents = false;
					} else {
						// An item that is neither an Event nor a Task clears both flags, which
						// hides the transfer item.
						onlyEvents = false;
						onlyTasks = false;
					}
				}
			}

			// Hide "transfer to calendar" for mixed selections of events and tasks
			menu.findItem(R.id.week_multi_selection_transfer_to_calendar).setVisible(onlyEvents || onlyTasks).setTitle(R.string.transfer_to_calendar);
			menu.findItem(R.id.week_multi_selection_add_attendees).setVisible(hasInvitation);
			// Combining items is offered only when its setting is on and more than one item is
			// selected.
			menu.findItem(R.id.week_multi_selection_combine_items).setVisible(Settings.Week.getWeekActivateCombineEvents(mActivity) && selection != null && selection.size() > 1);
			menu.findItem(R.id.week_multi_selection_detach_instance).setVisible(Settings.Week.getWeekActivateDetachInstance(mActivity) && hasRecurrentEventWithSyncId);
		} else {
			menu.findItem(R.id.week_drag_and_drop_delete).setVisible(mActionModeDeleteIconEnabled);

			if (mRightToLeftLayout) {
				MenuItem undoMenuItem = menu.findItem(R.id.week_drag_and_drop_undo);
				// Layouts read right to left get the mirrored undo icon.
				undoMenuItem.setIcon(ContextCompat.getDrawable(mActivity, R.drawable.ic_undo_rtl_24dp));
			}

			menu.findItem(R.id.week_drag_and_drop_undo).setVisible(mActionModeUndoIconEnabled);
		}

		return true;
	}

	private void actionItemMultiSelectionCopy(ArrayList<BaseItem> selection) {
		// Counted from the cached array before subtasks are added to the list, so a single task
		// with subtasks still counts as one item.
		boolean multipleEvents = mMultiSelectionSelectedItems.length > 1;

		// Add sub tasks
		EventUtil.addSubTasksCorrectlyToList(selection, mActivity);

		mActivity.copyEvents(selection.toArray(new BaseItem[0]), multipleEvents, false);
	}

	private void actionItemMultiSelectionDelete() {
		// Counts recurring events. The sync flag stays true only while every recurring event seen
		// has a sync ID, and with no recurring events it stays true.
		int recurrentEvents = 0;
		boolean syncedRecurrenEvents = true;

		for (BaseItem item : mMultiSelectionSelectedItems) {
			if (item instanceof Event && item.getRrule() != null) {
				recurrentEvents++;

				if (syncedRecurrenEvents && ((Event) item).getSyncId() != null) {
					syncedRecurrenEvents = true;
				} else {
					syncedRecurrenEvents = false;
				}
			}
		}

		mActivity.deleteEvents(mMultiSelectionSelectedItems, recurrentEvents, syncedRecurrenEvents);
	}

	private void actionItemChangeCalendar(ArrayList<BaseItem> selection) {
		// Add sub tasks
		EventUtil.addSubTasksCorrectlyToList(selection, mActivity);
		mActivity.transferToAnotherCollection(selection.toArray(new BaseItem[0]), false);
	}

	// Get selected items and display a snackbar if none (possible with keyboard shortcuts not using the action mode)
	private ArrayList<BaseItem> getSelectedItems() {
		// Outside multi-selection this returns an empty list, never null, so drag-and-drop actions
		// in onActionItemClicked still run.
		ArrayList<BaseItem> selectedItems = new ArrayList<>();

		if (mMultiSelectionModeEnabled) {
			selectedItems = mMultiDayView.getMultiSelectionSelectedItems();

			// Refreshes the cached array that the other multi-selection actions and shortcuts
			// read.
			mMultiSelectionSelectedItems = selectedItems.toArray(new BaseItem[0]);

			if (mMultiSelectionSelectedItems.length == 0) {
				SnackbarAndToastUtil.showExtendedSnackbar(mActivity, mActivity.getString(R.string.select_events_first), -1);
				return null;
			}
		}

		return selectedItems;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		ArrayList<BaseItem> selectedItems = getSelectedItems();
		// A null result means the snackbar has already been shown, so the click is consumed with
		// no action.
		if (selectedItems == null) {
			return true;
		}

		int itemId = item.getItemId();
		if (itemId == R.id.week_drag_and_drop_undo) {
			mMultiDayView.executeUndo();
		} else if (itemId == R.id.week_drag_and_drop_delete) {
			mMultiDayView.deleteDraggedEvent();
		} else if (itemId == R.id.week_multi_selection_delete) {
			actionItemMultiSelectionDelete();
		} else if (itemId == R.id.week_multi_selection_move_to) {
			mActivity.moveEventsTo(mMultiSelectionSelectedItems, false, false);
		} else if (itemId == R.id.week_multi_selection_move_by) {
			// moveEventsBy gets the selection together with its length.
			mActivity.moveEventsBy(mMultiSelectionSelectedItems, mMultiSelectionSelectedItems.length, false);
		} else if (itemId == R.id.week_multi_selection_copy) {
			actionItemMultiSelectionCopy(selectedItems);
		} else if (itemId == R.id.week_multi_selection_transfer_to_calendar) {
			actionItemChangeCalendar(selectedItems);
		} else if (itemId == R.id.week_multi_selection_share) {
			mActivity.shareEvents(mMultiSelectionSelectedItems, mMultiSelectionSelectedItems.length);
		} else if (itemId == R.id.week_multi_selection_change_color) {
			mActivity.changeColorOfEvents(mMultiSelectionSelectedItems);
		} else if (itemId == R.id.week_multi_selection_add_text_to_title) {
			mActivity.addTextToTitle(mMultiSelectionSelectedItems);
		} else if (itemId == R.id.week_multi_selection_add_text_to_description) {
			mActivity.addTextToDescription(mMultiSelectionSelectedItems);
		} else if (itemId == R.id.week_multi_selection_add_attendees) {
			mActivity.addAttendees(mMultiSelectionSelectedItems);
		} else if (itemId == R.id.week_multi_selection_detach_instance) {
			mActivity.detachInstances(mMultiSelectionSelectedItems);
		}

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The view's mode ends first, then the fragment flags are cleared, and the menu is redrawn
		// so the mode entry items come back.
		mMultiDayView.endActionMode();
		mMultiSelectionModeEnabled = false;

		mActionMode = null;

		mActivity.invalidateOptionsMenu();
	}

	@Override
	public void onActionModeMultiSelectionItemSelectionChanged(int selectedItems) {
		if (mActionMode != null) {
			mActionMode.setTitle(mActivity.getResources().getQuantityString(R.plurals.event_number, selectedItems, selectedItems));
		}
	}

	@Override
	public void onActionModeMultiSelectionStarted() {
		// The flag and the date range subtitle must be set before starting the mode:
		// onCreateActionMode reads the flag, and the subtitle line dereferences mActionMode, which
		// onCreateActionMode assigns.
		mMultiSelectionModeEnabled = true;
		mActionModeShowDateRange = true;
		mActivity.startSupportActionMode(this);
		mActionMode.setSubtitle(mActivity.getSupportActionBar() != null ? mActivity.getSupportActionBar().getTitle() : "");

		// The view enters selection mode only after the ActionMode exists, so its selection count
		// callbacks can set the title.
		mMultiDayView.startMultiSelectionMode();
	}

	@Override
	public void onActionModeStarted() {
		mActivity.startSupportActionMode(this);
	}

	@Override
	public void onActionIconStatusChanged(boolean enableDeleteIcon, boolean enableUndoIcon) {
		// Update close-icon
		AppCompatImageView closeIcon = (AppCompatImageView) mActivity.findViewById(R.id.action_mode_close_button);
		// While drag-and-drop edits exist, the close button shows a check icon;
		// onActionModeFinished sets the back arrow again.
		closeIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_check_24dp));

		mActionModeDeleteIconEnabled = enableDeleteIcon;
		mActionModeUndoIconEnabled = enableUndoIcon;

		if (mActionMode != null) {
			// Calls onPrepareActionMode again so the delete and undo items follow the new flags.
			mActionMode.invalidate();
		}
	}

	@Override
	public void onActionModeTitleChanged(String title) {
		if (mActionMode != null) {
			mActionMode.setTitle(title);
			mActionMode.invalidate();
		}
	}

	@Override
	public void onActionModeSubtitleChanged(boolean showDateRange, int startTime, int endTime, long startDay, int firstDayNumber, boolean endTimeFirstEvent) {
		mActionModeShowDateRange = showDateRange;

		if (mActionMode != null) {
			if (showDateRange) {
				// With showDateRange the subtitle copies the action bar title; otherwise the time
				// and day of the dragged item are formatted.
				mActionMode.setSubtitle(mActivity.getSupportActionBar() != null ? mActivity.getSupportActionBar().getTitle() : "");
			} else {
				mActionMode.setSubtitle(getActionModeSubtitleText(startTime, endTime, startDay, firstDayNumber));
			}
		}
	}

	@Override
	public void onActionModeFinished(List<BaseItem> originalEventsToDrag, List<BaseItem> changedEventsToDrag, List<BaseItem> allChangedEvents, int dragAndDropMode) {
		// Restore close-icon
		AppCompatImageView closeIcon = (AppCompatImageView) mActivity.findViewById(R.id.action_mode_close_button);
		closeIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_back_24dp));

		// Treat multi-day events in a separate way
		if (dragAndDropMode != 2 && changedEventsToDrag != null) {
			for (BaseItem changedEvent : changedEventsToDrag) {
				EventUtil.applyEndTimeChangesToFirstInstanceOfMultiDayEvent(changedEvent, originalEventsToDrag);
			}
		}

		List<CalendarOperation> updateOperations = new ArrayList<>();
		String collectionIdOfUpdatedRecurringEvent = null;

		// Iterate over the list of dragged events
		for (BaseItem originalEvent : originalEventsToDrag) {
			// Duplicate segments of multi-day events are skipped, so each event yields at most one
			// operation.
			if (!originalEvent.isMultiDayDuplicate() && changedEventsToDrag != null) {
				// Look for the matching changed event
				for (BaseItem modifiedEvent : changedEventsToDrag) {
					// Copied events are marked by the "COPIEDEVENT" id prefix
					if (dragAndDropMode == 2 && originalEvent.getItemId().startsWith("COPIEDEVENT") && originalEvent.getItemId().equals(modifiedEvent.getItemId())) {
						// Drag and drop copy leads to setting "dtstart", "dtend" and "duration" ...
						if (!originalEvent.isMarkedForDeletion()) {
							originalEvent.setDtstart(originalEvent.getBegin());
							originalEvent.setDtend(originalEvent.getEnd());
							// The duration is the length in whole seconds. For example, begin
							// 09:00 and end 10:30 differ by 5,400,000 ms, which gives "P5400S".
							originalEvent.setDuration("P" + (originalEvent.getEnd() - originalEvent.getBegin()) / 1000 + "S");
							if (originalEvent instanceof Event) {
								((Event) originalEvent).setEventCancelled(false);
							}
							CalendarOperation saveOperation = originalEvent.getSaveContentProviderOperations(-1, mActivity, null);
							updateOperations.add(saveOperation);
						}

						break;
					}

					// A moved or resized item matches on item ID and multi-day original begin.
					// itemHasBeenModified may copy the new times into originalEvent here, before
					// the values below are read.
					if (originalEvent.getItemId().equals(modifiedEvent.getItemId()) && originalEvent.getMultiDayOriginalBegin() == modifiedEvent.getMultiDayOriginalBegin() && itemHasBeenModified(originalEvent, modifiedEvent, allChangedEvents)) {
						// The event has been modified in drag or resize mode
						String originalRRule = originalEvent.getRrule();

						if (originalEvent.isMarkedForDeletion()) {
							// An item marked for deletion becomes a delete operation and is not
							// saved.
							CalendarOperation deleteOperation = originalEvent.getDeleteContentProviderOperation(0, mActivity);
							updateOperations.add(deleteOperation);
						} else {
							//... likewise for moved or resized events
							originalEvent.setDtstart(originalEvent.getBegin());
							originalEvent.setDtend(originalEvent.getEnd());
							originalEvent.setDuration("P" + (originalEvent.getEnd() - originalEvent.getBegin()) / 1000 + "S");
							if (originalEvent instanceof Event) {
								((Event) originalEvent).setEventCancelled(false);
							}

							CalendarOperation saveOperation = originalEvent.getSaveContentProviderOperations(0, mActivity, null);
							updateOperations.add(saveOperation);

							// Add operations for reminders and attendees
							if (originalEvent instanceof Event && originalRRule != null && !originalRRule.isEmpty()) {
								Event eventWithOriginalRRule = (Event) originalEvent;

								if (eventWithOriginalRRule.getSyncId() != null) {
									// NOTE: The same reminders and attendees are inserted for all exceptions!
									List<BaseReminder> originalReminders = originalEvent.getReminders(mActivity.getContentResolver());
									for (BaseReminder reminder : originalReminders) {
										reminder.setItemId(originalEvent.getItemId());
										updateOperations.add(reminder.getSaveContentProviderOperation());
									}

									List<EventAttendee> originalAttendees = eventWithOriginalRRule.getAttendees(mActivity.getContentResolver());
									for (EventAttendee attendee : originalAttendees) {
										attendee.setEventId(originalEvent.getItemId());
										updateOperations.add(attendee.getSaveContentProviderOperation());
									}
								}
							}
						}

						// Update the collection ID if the modified event is a recurring event
						if (originalEvent instanceof Event && originalRRule != null && !originalRRule.isEmpty() && collectionIdOfUpdatedRecurringEvent == null) {
							// Only the first recurring event's collection is kept; it is used for
							// the device-specific workaround after the batch starts.
							collectionIdOfUpdatedRecurringEvent = originalEvent.getCollectionId();
						}

						// Update event has been found - No point in looping further once we have found it
						break;
					}
				}
			}
		}

		// Insert the dragged events into the content provider
		if (updateOperations.size() > 0) {
			// All operations go into one batch, and no batch starts when nothing changed.
			MassiveCalendarOperations operations = new MassiveCalendarOperations(mActivity);
			operations.startOperation(updateOperations.toArray(new CalendarOperation[0]));
		}

		if (collectionIdOfUpdatedRecurringEvent != null && EventUtil.deviceHasEmuiRom()) {
			EventUtil.executeWorkaroundForEmuiRoms(mActivity, collectionIdOfUpdatedRecurringEvent);
		}
	}

	private boolean itemHasBeenModified(BaseItem originalEvent, BaseItem modifiedEvent, List<BaseItem> allModifiedEvents) {
		// The changed list is checked first; if it differs, the item counts as modified and
		// originalEvent is left unchanged.
		if (!modifiedEvent.partialCopyEquals(originalEvent)) {
			return true;
		}

		// Otherwise the first entry in the full list with the same ID and multi-day original begin
		// decides the result.
		for (BaseItem modifiedEventOnly : allModifiedEvents) {
			if (originalEvent.getItemId().equals(modifiedEventOnly.getItemId()) && originalEvent.getMultiDayOriginalBegin() == modifiedEventOnly.getMultiDayOriginalBegin()) {
				if (!(modifiedEventOnly.partialCopyEquals(originalEvent))) {
					// Copies the new begin, end, day and minute fields and the delete mark into
					// originalEvent, so the save or delete built by the caller uses the changed
					// values.
					originalEvent.setBegin(modifiedEventOnly.getBegin());
					originalEvent.setStartDay(modifiedEventOnly.getStartDay());
					originalEvent.setEndDay(modifiedEventOnly.getEndDay());
					originalEvent.setStartMinute(modifiedEventOnly.getStartMinute());

					originalEvent.setMultiDayOriginalStartDay(modifiedEventOnly.getMultiDayOriginalStartDay());
					originalEvent.setMultiDayOriginalStartMinute(modifiedEventOnly.getMultiDayOriginalStartMinute());

					originalEvent.setEndMinute(modifiedEventOnly.getEndMinute());
					originalEvent.setEnd(modifiedEventOnly.getEnd());
					originalEvent.setMarkedForDeletion(modifiedEventOnly.isMarkedForDeletion());
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	private CharSequence getActionModeSubtitleText(int startMinute, int endMinute, long startDay, int firstDayNumber) {
		CharSequence dateTimeRange;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String pattern;

		// firstDayNumber 0 means the dragged item lies within one day, formatted as start to end
		// time followed by the date. Any other value means a date range.
		if (firstDayNumber == 0) {
			Locale locale = Locale.getDefault();
			pattern = SharedDateTimeUtil.getSimpleDateFormatPatternForTime(mIs24HourFormat, true, true, locale.getLanguage());
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);

			// Single day
			// Start time
			sb.append(SharedDateTimeUtil.getTimeAsText(startMinute, mCalendar, sdf, !mIs24HourFormat));

			// End time
			if (startMinute != endMinute) {
				if (mRightToLeftLayout) {
					// U+200F, the right-to-left mark, keeps the time range in order in layouts
					// read right to left.
					sb.append("\u200F");
				}

				sb.append(" - ").append(SharedDateTimeUtil.getTimeAsText(endMinute, mCalendar, sdf, !mIs24HourFormat));
			}

			// mCalendar is set to startDay only to read the year for formatMonthDay.
			sb.append("  ");

			// Day
			mCalendar.setTimeInMillis(startDay);
			sb.append(SharedDateTimeUtil.formatMonthDay(mActivity, startDay, TimeZone.getDefault(), mCalendar.get(Calendar.YEAR), true));

			dateTimeRange = sb;
		} else {
			// Multi-day range
			Calendar endDate = Calendar.getInstance();
			endDate.setTimeInMillis(startDay);
			// The end date is startDay plus firstDayNumber days. For example, firstDayNumber 2
			// covers three dates.
			endDate.add(Calendar.DAY_OF_YEAR, firstDayNumber);
			int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
			sb.append(SharedDateTimeUtil.formatDateRange(mActivity, startDay, endDate.getTimeInMillis(), flags, endDate.getTimeZone().getID()));
			dateTimeRange = sb;
		}

		return dateTimeRange;
	}


	@Override
	public void onNewEventPutInPlace(long timeInMillis, boolean addsAllDay) {
		long timeInMillisNewEvent = timeInMillis;

		if (addsAllDay) {
			// For all-day creation, the local zone offset at that instant is added. For example,
			// UTC+2 adds 7,200,000 ms.
			int offset = Calendar.getInstance().getTimeZone().getOffset(timeInMillis);
			timeInMillisNewEvent = timeInMillis + offset;
		}

		// A subject is requested only for timed events and only when the create setting is 0.
		boolean addSubject = !addsAllDay && Settings.CreateEdit.getCreateShows(mActivity) == 0;

		Intent createIntent = EditActivity.getCreateIntent(mActivity, timeInMillisNewEvent, addsAllDay, addSubject);
		// The editor is started with request code 30, so its result is returned to the activity.
		mActivity.startActivityForResult(createIntent, 30);
	}

	public void createEventInCenterOfView() {
		mMultiDayView.createEventInCenterOfView();
	}

	public void moveViewToTopEvent() {
		mMultiDayView.moveViewToTopEvent();
	}

	public void moveViewToBottomEvent() {
		mMultiDayView.moveViewToBottomEvent();
	}

	@Override
	public void onDoubleTapOnEventArea(long startDateTappedDay, long startDateWeek, int dayNumberWeek) {
		long shownTime;
		int dayNumber;

		// A single day is shown: zoom out, otherwise zoom in to the tapped day
		if (dayNumberWeek == 1) {
			//Set the shown time to the previous date
			if (startDateTappedDay == mDoubleTapStartDateTappedDay) {
				shownTime = mDoubleTapStartDateWeek;
				dayNumber = mDoubleTapDayNumberWeek;
			} else {
				// With no stored count the configured startup days are used, and the tapped day is
				// placed near the middle of the range.
				dayNumber = mDoubleTapDayNumberWeek == 0 ? Settings.Week.getWeekViewStartupDays(mActivity) : mDoubleTapDayNumberWeek;

				// The number of days before the tapped day is ceil(n/2) - 1. For example, 7 days
				// give ceil(3.5) - 1 = 3, and 4 days give 1.
				int daysBack = (int) Math.ceil((float) dayNumber / 2) - 1;

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(startDateTappedDay);
				calendar.add(Calendar.DAY_OF_YEAR, -daysBack);

				shownTime = calendar.getTimeInMillis();
			}
		} else {
			shownTime = startDateTappedDay;

			// The range before zooming in is remembered for the next double tap that zooms back
			// out.
			mDoubleTapStartDateTappedDay = startDateTappedDay;
			mDoubleTapStartDateWeek = startDateWeek;
			mDoubleTapDayNumberWeek = dayNumberWeek;

			dayNumber = 1;
		}

		// Change the current shown time and move the view to it
		mActivity.setShownTime(shownTime, false);

		mMultiDayView.scrollToDate(shownTime, true);

		mDaysToShow = dayNumber - 1;
		// Setting the progress lets onProgressChanged resize the view and update the label when
		// the value differs.
		mDaySeekBar.setProgress(mDaysToShow);
	}

	public int getNumberOfDaysShown() {
		return mDaysToShow;
	}

	@Override
	public boolean handleShortcuts(int keyCode, KeyEvent event) {
		if (event.isCtrlPressed()) {
			// CTRL + 1-9
			if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutNumberDays(mActivity)) {
					// Ctrl+1 to Ctrl+9 map to progress 0 to 8. For example, Ctrl+3 gives progress
					// 2, which shows three days.
					int daysToShow = (keyCode - KeyEvent.KEYCODE_1 + 1) - 1;
					mDaySeekBar.setProgress(daysToShow);
					return true;
				}
			}

			// CTRL + LEFT, RIGHT, UP and DOWN navigation
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutNextPrevious(mActivity)) {
					// && binds tighter than ||, so "next" means Down, Right in left-to-right
					// layouts, or Left in right-to-left layouts.
					boolean nextPressed = keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !mRightToLeftLayout || keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mRightToLeftLayout;
					mMultiDayView.goToNextPreviousWeek(nextPressed);
					return true;
				}
			}

			// CTRL + M
			if (keyCode == KeyEvent.KEYCODE_M) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutDragAndDropMove(mActivity)) {
					// Enabled shortcuts consume the key even when the feature check fails or
					// nothing can be done.
					if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
						if (mActionMode == null) {
							startDragAndDropMove();
						} else if (mMultiSelectionModeEnabled && getSelectedItems() != null) {
							// Inside multi-selection, Ctrl+M moves the selection instead of
							// starting a new mode; getSelectedItems also refreshes the cached
							// array used here.
							mActivity.moveEventsTo(mMultiSelectionSelectedItems, false, false);
						}
					}

					return true;
				}
			}

			// CTRL + C
			if (keyCode == KeyEvent.KEYCODE_C) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutDragAndDropCopy(mActivity)) {
					if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
						if (mActionMode == null) {
							startDragAndDropCopy();
						} else if (mMultiSelectionModeEnabled) {
							// Inside multi-selection, Ctrl+C copies the selection; in
							// drag-and-drop mode it does nothing but still consumes the key.
							ArrayList<BaseItem> selectedItems = getSelectedItems();
							if (selectedItems != null) {
								actionItemMultiSelectionCopy(selectedItems);
							}
						}
					}

					return true;
				}
			}

			// CTRL + S
			if (keyCode == KeyEvent.KEYCODE_S) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutMultiSelection(mActivity)) {
					if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
						if (mActionMode == null) {
							// Ctrl+S only starts multi-selection and does nothing while any action
							// mode is active.
							startMultiSelectionMode();
						}
					}

					return true;
				}
			}

			// CTRL + D
			if (keyCode == KeyEvent.KEYCODE_D) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutDragAndDropDelete(mActivity)) {
					// The delete of a dragged item is tried first; the multi-selection delete runs
					// only if that branch does not apply.
					if (mActionMode != null && mActionModeDeleteIconEnabled) {
						mMultiDayView.deleteDraggedEvent();
					} else if (mMultiSelectionModeEnabled && getSelectedItems() != null) {
						actionItemMultiSelectionDelete();
					}

					return true;
				}
			}

			// CTRL + U
			if (keyCode == KeyEvent.KEYCODE_U) {
				if (Settings.KeyboardShortcuts.getKeyboardShortcutDragAndDropUndo(mActivity)) {
					// Undo runs only while the view reports that undo is available.
					if (mActionMode != null && mActionModeUndoIconEnabled) {
						mMultiDayView.executeUndo();
					}

					return true;
				}
			}
		}

		// Keys pressed without Ctrl, and disabled shortcuts, are left for the caller to handle.
		return false;
	}
}
