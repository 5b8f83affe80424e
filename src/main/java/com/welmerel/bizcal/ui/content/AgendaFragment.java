/*
 * Shows calendar items as a list with sticky-header support (turned off here) for a window of
 * Julian days from mMinDay to mMaxDay. On resume it registers with MainActivity as a load listener
 * and asks it for that window. Results come back in onLoadComplete, which filters multi-day copies
 * by settings, adds rows for empty days and keeps the scroll anchored before handing the list to
 * AgendaAdapter. Tapping the first or last row widens the window by mReloadInterval days and
 * reloads. Scrolling reports the top item's time back to the activity, while updateShownTime
 * scrolls to a chosen day or re-centres the window around it.
 */
package com.welmerel.bizcal.ui.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AgendaFragment extends BaseContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EventLoader2.LoadCompleteListener, AbsListView.OnScrollListener, View.OnTouchListener {

    protected int mMinDay;
    protected int mMaxDay;
    /**
     * Number of days added to one end of the window when the first or last row is tapped (49).
     */
    protected int mReloadInterval = 7 * 7;
    /**
     * Query passed to every load; results carrying a different query are ignored in
     * onLoadComplete.
     */
    protected String mQuery;

    protected boolean mShowEmptyDays;

    protected StickyListHeadersListView mListView;
    protected LinearLayout mEmptyView;
    protected TextView mEmptyViewText;
    protected View mEmptyViewArrow;
    protected View mLoadingView;

    protected AgendaAdapter mAdapter;

    private MainActivity mActivity;
    /**
     * Header id last seen at the top in onScroll, so the shown time is only pushed when the top
     * day changes.
     */
    private int firstHeaderId;

    /**
     * A date range requested by markDateRange outside the loaded window is stored here and marked
     * once the next full load arrives.
     */
    private boolean mMarkDateRangeOnLoadComplete = false;
    private long mMinTimeMarkDateRange;
    private long mMaxTimeMarkDateRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agenda, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the required calendar permission, setup stops here, leaving the list and adapter
        // unset.
        if (StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }

        int julianDay = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());

        // An mMaxDay of 0 means no window has been set yet. A restored window is kept only if it
        // still contains the selected day.
        if (mMaxDay == 0) {
            if (savedInstanceState == null) {
                initDaysAround(julianDay);
            } else {
                mMinDay = savedInstanceState.getInt("min");
                mMaxDay = savedInstanceState.getInt("max");

                if (julianDay < mMinDay || mMaxDay < julianDay) {
                    initDaysAround(julianDay);
                }
            }
        }


        if (getView() != null) {
            mListView = (StickyListHeadersListView) getView().findViewById(R.id.agenda_list);
            mAdapter = new AgendaAdapter((MainActivity) getActivity(), mListView, true, false, false, false);
            mAdapter.setEmptyMessage(getString(R.string.agenda_empty));

            mListView.setAdapter(mAdapter);
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setOnScrollListener(this);
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);
            mListView.setOnTouchListener(this);
            mListView.setAreHeadersSticky(false);

            mEmptyView = (LinearLayout) getView().findViewById(R.id.agenda_empty);
            mEmptyViewArrow = getView().findViewById(R.id.agenda_empty_arrow);
            mEmptyViewText = (TextView) getView().findViewById(R.id.agenda_empty_text);
            mLoadingView = getView().findViewById(R.id.agenda_loading);
        }

        if (savedInstanceState != null) {
            // Reopens action mode with the ids that were selected when the state was saved.
            ArrayList<String> selected = savedInstanceState.getStringArrayList("multiselection");
            if (selected != null && selected.size() > 0) {
                mAdapter.startActionMode(selected);
            }
        }

        // Empty-day rows are never shown in SearchFragment, whatever the setting says.
        mShowEmptyDays = Settings.Agenda.getAgendaShowEmptyDays(mActivity) && !(this instanceof SearchFragment);
    }

    protected void initDaysAround(int julianDay) {
        // The window runs 49 days back and 98 days ahead; for day 2000 it becomes 1951 to 2098.
        mMinDay = julianDay - 49;
        mMaxDay = julianDay + 98;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.updateToday();
        }

        mActivity.addLoaderListener(this);
        // SearchFragment does not load events here.
        if (!(this instanceof SearchFragment)) {
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        }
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
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("min", mMinDay);
        state.putInt("max", mMaxDay);
        state.putBoolean("moveto", true);
        if (mAdapter != null && mAdapter.getSelectedIds() != null) {
            state.putStringArrayList("multiselection", mAdapter.getSelectedIds());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_agenda, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateEmptyViewArrow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean showMainMenu() {
        return !hasActiveActionMode();
    }

    @Override
    public boolean hasActiveActionMode() {
        return mAdapter != null && mAdapter.isActionModeActive();
    }

    @Override
    public void onLoadComplete(List<BaseItem> events, HashMap<Integer, Integer> colorizedDays, boolean partialData, String query, int minDay, int maxDay) {
        // Ignores partial results and results for a query other than the current one.
        if (partialData || !TextUtils.equals(query, mQuery)) {
            return;
        }

        // A null list makes updateEmptyViews show the loading view.
        if (events == null) {
            mAdapter.setEvents(null, -1, true, mMinDay, mMaxDay);
        } else {

            int multiday = Settings.Agenda.getAgendaMultiDayEvents(mActivity);
            boolean eventsOverMidnight = Settings.Agenda.getAgendaEventsOverMidnight(mActivity);

            // Multi-day mode 3 with the over-midnight option off leaves the list unfiltered.
            if (multiday != 3 || eventsOverMidnight) {
                int today = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());

                Iterator<BaseItem> iterator = events.iterator();
                while (iterator.hasNext()) {
                    BaseItem item = iterator.next();
                    // Only multi-day copies whose original start day differs from their end day
                    // can be removed. Mode 0 drops every such copy. Mode 1 keeps them only on
                    // their end day, mode 2 only on the real current day, and mode 4 on either of
                    // those days.
                    if (multiday != 3 && item.getMultiDayOriginalStartDay() != item.getEndDay()
                            && (multiday == 0 && item.isMultiDayDuplicate() ||
                                multiday == 1 && item.isMultiDayDuplicate() && !(item.getStartDay() == item.getEndDay()) ||
                                multiday == 2 && item.isMultiDayDuplicate() && !(item.getStartDay() == today) ||
                                multiday == 4 && item.isMultiDayDuplicate() && !(item.getStartDay() == today || item.getStartDay() == item.getEndDay()))) {
                        iterator.remove();
                        continue;
                    }
                    if (eventsOverMidnight && item.isMultiDayDuplicate()) {
                        //removed when it started the day before and ends before its original start time
                        if (item.getStartDay() - 1 == item.getMultiDayOriginalStartDay() && (item.getEndMinute() < item.getMultiDayOriginalStartMinute())) {
                            iterator.remove();
                        }
                    }
                }
            }

            // Records the first visible position and its pixel offset so the view can be put back
            // after new data arrives. At position 0 the first child's height is used instead of
            // its top.
            int positionBefore = mListView.getFirstVisiblePosition();
            View firstChild = mListView.getListChildAt(0);
            int top = firstChild != null ? firstChild.getTop() : 0;
            if (firstChild != null && positionBefore == 0) {
                top = firstChild.getHeight();
            }

            // The id of the top item lets getDatePosition find that same item in the new list.
            BaseItem item = (BaseItem) mAdapter.getItem(positionBefore);
            String firstItemId = null;
            if (item != null) {
                firstItemId = item.getId();
            }

            // A non-zero index is moved one row down to step over the leading row at position 0,
            // which onItemClick treats as "load earlier".
            int positionAfter = getDatePosition(events, firstItemId, SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected()));
            if (positionAfter != 0) {
                positionAfter++;
            }

            // Counts the empty days from mMinDay up to the selected day, because each one adds a
            // row above the target. With mMinDay 100, selected day 105 and events on days 101 and
            // 103, days 100, 102 and 104 are counted, giving 3.
            if (mShowEmptyDays) {
                int emptyDays = 0;

                ListIterator<BaseItem> iterator = events.listIterator();
                int today = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
                int nextDay = mMinDay;
                while (iterator.hasNext() && nextDay < today) {
                    BaseItem nextItem = iterator.next();
                    while (nextDay < nextItem.getStartDay() && nextDay < today) {
                        nextDay++;
                        emptyDays++;
                    }
                    if (nextDay < today) {
                        nextDay = nextItem.getStartDay() + 1;
                    }
                }
                if (nextDay < today) {
                    emptyDays = emptyDays + (today - nextDay);
                }

                // A target of 0 skipped the one-row shift above, so that row is added here.
                if (positionAfter == 0) {
                    emptyDays++;
                }
                positionAfter = positionAfter + emptyDays;
            }

            // Layout is blocked while the adapter swaps data, then the list jumps to the new
            // position with the old offset so the view does not visibly jump.
            if (positionBefore != positionAfter) {
                mListView.setBlockLayoutChildren(true);
                mAdapter.setEvents(events, -1, true, mMinDay, mMaxDay);
                mListView.setBlockLayoutChildren(false);
                mListView.setSelectionFromTop(positionAfter, top);
            } else {
                mAdapter.setEvents(events, -1, true, mMinDay, mMaxDay);
            }
        }

        mAdapter.setColorizedDays(colorizedDays);
        // Reattaches the scroll listener, which updateShownTime detaches before a reload.
        mListView.setOnScrollListener(this);

        updateEmptyViews();

        // Runs a deferred markDateRange once, now that the widened window has loaded.
        if (mMarkDateRangeOnLoadComplete) {
            mMarkDateRangeOnLoadComplete = false;
            markDateRange(mMinTimeMarkDateRange, mMaxTimeMarkDateRange);
        }
    }

    /**
     * While events are null the list shows the loading view as its empty view. Once loaded it has
     * none, and mEmptyView stays hidden in both cases.
     */
    protected void updateEmptyViews() {
        if (mAdapter.getEvents() == null) {
            mListView.setEmptyView(mLoadingView);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setEmptyView(null);
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
        updateEmptyViewArrow();
    }

    protected void updateEmptyViewArrow() {
        View createButton = mActivity.findViewById(R.id.main_create);
        if (mEmptyView != null && createButton != null) {
            int[] location = new int[2];
            createButton.getLocationOnScreen(location);
            // Stretches the arrow from the left edge to half its own width past the create
            // button's centre. For a button at x 900 that is 112 wide and an arrow 48 wide, the
            // width is 980.
            int arrowHorizontalCenter = location[0] + createButton.getWidth() / 2 + getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) / 2;
            mEmptyViewArrow.getLayoutParams().width = arrowHorizontalCenter;
            mEmptyViewArrow.setVisibility(View.VISIBLE);
        } else if (mEmptyView != null) {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }

    /**
     * A range lying strictly inside the window is marked at once. Otherwise the window is widened
     * to one day past each end, and marking waits for onLoadComplete. Both paths call onResume to
     * reload.
     */
    public void markDateRange(long minT, long maxT) {
        if (mAdapter != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(minT);
            int min = SharedDateTimeUtil.getJulianDay(cal);
            cal.setTimeInMillis(maxT);
            int max = SharedDateTimeUtil.getJulianDay(cal);

            if (mMinDay < min && mMaxDay > max) {
                mAdapter.markDateRange(minT, maxT, false);
            } else {
                mMarkDateRangeOnLoadComplete = true;
                mMinTimeMarkDateRange = minT;
                mMaxTimeMarkDateRange = maxT;
                mMinDay = Math.min(mMinDay, min - 1);
                mMaxDay = Math.max(mMaxDay, max + 1);
            }
        }
        onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A top row with header id -1 is replaced by the next row when that one has a header.
        // All-day begins are shifted back by the default zone's raw offset, which ignores daylight
        // saving, before the time is passed to the activity.
        int currentHeaderId = (int) mAdapter.getHeaderId(firstVisibleItem);
        if (firstHeaderId != currentHeaderId) {
            firstHeaderId = currentHeaderId;

            BaseItem firstItem = null;
            if (currentHeaderId == -1) {
                if ((int) mAdapter.getHeaderId(firstVisibleItem + 1) != -1) {
                    firstItem = (BaseItem) mAdapter.getItem(firstVisibleItem + 1);
                }
            } else {
                firstItem = (BaseItem) mAdapter.getItem(firstVisibleItem);
            }

            if (firstItem != null) {
                long time = firstItem.getBegin();
                if (firstItem.isAllDay()) {
                    time = time - TimeZone.getDefault().getRawOffset();
                }
                mActivity.setShownTime(time, false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A click on position 1 with id -4 is ignored.
        if (position == 1 && id == -4L) {
            return;
        }

        // Position 0 widens the window into the past, and the last position widens it into the
        // future; either triggers a new load.
        if (position == 0) {
            mMinDay = mMinDay - mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        } else if (position == mListView.getCount() - 1) {
            mMaxDay = mMaxDay + mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        } else if (mAdapter.isActionModeActive()) {

            // In action mode, placeholder rows for empty days are ignored. Other clicks are passed
            // to the item's colour box.
            if (mShowEmptyDays && ((BaseItem) mListView.getItemAtPosition(position)).getId().startsWith("fake_header_item")) {
                return;
            }

            ColoredBox colorBox = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
            if (colorBox != null) {
                colorBox.callOnClick();
            }
        } else {
            BaseItem item = (BaseItem) mListView.getItemAtPosition(position);
            // A placeholder row for an empty day starts a new event at that row's placeholder
            // begin time.
            if (item.getId().startsWith("fake_header_item")) {
                mActivity.createEvent(item.getFakeBegin(), false, null);
                return;
            }

            // The settings decide whether a tap opens the event for editing or for viewing.
            if (Settings.Agenda.getAgendaDirectEditing(mActivity)) {
                mActivity.editEvent(item, true);
            } else {
                mActivity.showEvent(item, false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long clicks are consumed without any action.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Returns the first index whose item matches the given id on that day, or any item on that day
     * when the id is null, or the first item starting after that day. With start days 5, 5, 7 and
     * day 6 the result is 2. Day 9 also gives 2, the last index. An empty list gives 0, and so
     * does a null list.
     */
    public static int getDatePosition(List<BaseItem> events, String fakeId, int julianDay) {
        if (events != null) {
            int count = events.size();
            for (int i = 0; i < count; i++) {
                BaseItem item = events.get(i);
                if ((item.getId().equals(fakeId) && item.getStartDay() == julianDay)
                        || (fakeId == null && item.getStartDay() == julianDay)
                        || item.getStartDay() > julianDay) {
                    return i;
                }
            }
            return Math.max(events.size() - 1, 0);
        }
        return 0;
    }

    @Override
    public boolean handleShortcuts(int key, KeyEvent keyEvent) {

        if (mAdapter != null) {
            return mAdapter.handleShortcuts(key, keyEvent);
        }
        return false;
    }

    @Override
    public void updateShownTime(boolean timeChanged, boolean animate) {
        // A day strictly inside the window is scrolled to, with one added for the leading row.
        // Otherwise scroll reports are switched off and the window is re-centred on that day and
        // reloaded.
        if (timeChanged) {
            int julianDay = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
            if (mMinDay < julianDay && julianDay < mMaxDay) {
                List<BaseItem> items = mAdapter.getEvents();
                int position = getDatePosition(items, null, julianDay) + 1;
                if (animate) {
                    mListView.smoothScrollToPosition(position);
                } else {
                    mListView.setSelection(position);
                }
            } else {
                mListView.setOnScrollListener(null);
                initDaysAround(julianDay);
                mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
            }
        }
    }

    @Override
    public int getFragmentPosition() {
        return 4;
    }
}
