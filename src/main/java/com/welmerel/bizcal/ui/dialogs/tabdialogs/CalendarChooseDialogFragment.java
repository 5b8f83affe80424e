/*
 * Shows a tabbed dialog that lists calendars and returns the one the user taps. Static fields set
 * by init fix the tab layout: a calendar array gives one calendar tab at position 0, and a null
 * array gives zero tabs. With zero tabs, the dialog closes itself when asked for tab icons. The
 * array survives recreation through the saved-state Bundle, and onCreate builds the list adapter
 * from it.
 */
package com.welmerel.bizcal.ui.dialogs.tabdialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welmerel.androidextensions.stickyrecyclerview.EmptyRecyclerView;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.CalendarChooseDialogRecyclerViewAdapter;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CalendarChooseDialogFragment extends TabBarDialogFragment implements CalendarChooseDialogRecyclerViewAdapter.CollectionClickedListener {

    private CalendarModel[] mCalendars;

    private CalendarChooseDialogRecyclerViewAdapter mCalendarAdapter;

    public CalendarChooseDialogFragment() {
    }

    /**
     * The first extra argument is read as the calendar array, so a non-null args must hold at
     * least one element.
     */
    public CalendarChooseDialogFragment(int titleRes, int existsCancelButtonRes, Fragment targetFragment, OnPositiveButtonClickedListener positiveListener, OnNegativeButtonClickedListener negativeListener, OnCancelledListener cancelledListener, OnDialogFinishedListener dialogFinishedListener, Object... args) {
        super(titleRes, existsCancelButtonRes, targetFragment, positiveListener, negativeListener, cancelledListener, dialogFinishedListener);

        if (args != null) {
            mCalendars = (CalendarModel[]) args[0];
        }
    }

    /**
     * Sets the static tab layout before showing the dialog. A negative deselectTabPos is replaced
     * by the calendar tab position, so it becomes 0, or -42 when calendars is null.
     */
    public static void showDialog(BaseActivity activity, Fragment parent,
                                  String tag, DialogContentFragment.OnDialogFinishedListener onDialogFinishedListener, CalendarModel[] calendars,
                                  @SuppressWarnings("unused") BaseItem item, int deselectTabPos) {
        init(calendars);
        if (deselectTabPos < 0) {
            deselectTabPos = sCalendarTabPos;
        }
        DialogContentFragment.showDialog(CalendarChooseDialogFragment.class, activity, parent, tag,
                0, 0, null, null, null, onDialogFinishedListener,
                calendars, deselectTabPos);
    }

    /**
     * Static, so shared by every instance and reset to zero in a fresh process; -42 marks that no
     * calendar tab exists.
     */
    private static int sCalendarTabPos;
    private static int sTabsCount;

    /**
     * Worked values: a non-null array gives position 0 and one tab; null gives position -42 and
     * zero tabs.
     */
    private static void init(CalendarModel[] calendars) {
        sCalendarTabPos = 0;
        sTabsCount = 1 + 0;

        if (calendars == null) {
            sCalendarTabPos = -42;
            sTabsCount -= 1;
        }
    }

    protected String getTitle() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the array comes from the Bundle written in onSaveInstanceState and
        // replaces whatever the constructor set.
        if (savedInstanceState != null) {
            ArrayList<CalendarModel> parcelableList =
                    savedInstanceState.getParcelableArrayList("key.extra.calendars");
            mCalendars = parcelableList != null ? parcelableList.toArray(new CalendarModel[0]) : null;
        }

        if (mCalendars != null) {
            mCalendarAdapter = new CalendarChooseDialogRecyclerViewAdapter(mActivity, this, mCalendars, this, false, false);
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = super.getContentView(savedInstanceState);
        // A single tab needs no tab bar; otherwise an offscreen page limit of two is set.
        if (sTabsCount == 1) {
            hideTabs();
        } else {
            setOffscreenPageLimit(2);
        }
        setPage(0);
        return view;
    }

    @Override
    protected View getTabContentView(LayoutInflater mInflater, ViewGroup container, int pos) {
        View view = inflateThemedView(mActivity, R.layout.dialog_editevent_calendarchoose);
        final FrameLayout resToClear = view.findViewById(R.id.dialog_hint_container);
        resToClear.setVisibility(View.GONE);

        EmptyRecyclerView calendarList = view.findViewById(R.id.dialog_calendarchoose_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        calendarList.setLayoutManager(layoutManager);
        // Only the calendar tab gets the adapter, so with position -42 no page shows calendars.
        if (pos == sCalendarTabPos) {
            calendarList.setAdapter(mCalendarAdapter);
        }
        calendarList.setEmptyView(view.findViewById(R.id.dialog_calendarchoose_empty));
        container.addView(view);
        return view;
    }

    @Override
    protected String[] getTabTitles() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("key.extra.calendars", mCalendars != null ?
                new ArrayList<>(Arrays.asList(mCalendars)) : null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // For the edit-screen tag, points the finished listener at EditActivity.setCollection when
        // the host activity is an EditActivity.
        if ("TAG:calendar.choose.dialog.fragment.edit".equals(tag)) {
            if (mActivity instanceof EditActivity) {
                setDialogFinishedListener(((EditActivity) mActivity)::setCollection);
            }
        }
    }

    @Override
    protected int[] getTabDrawableResIds() {
        // A zero count can mean null calendars, or statics never set in this process, for example
        // after a process restart. init is rerun with the restored array; if there is still no
        // tab, the dialog closes and no icons are returned.
        if (sTabsCount == 0) {
            init(mCalendars);
            if (sTabsCount == 0) {
                finishDialogAndPopFragment(true);
                return null;
            }
        }
        // With one calendar tab, this yields an array of length one holding the event icon.
        int[] tabs = new int[sTabsCount];
        if (sCalendarTabPos != -42) {
            tabs[0] = R.drawable.ic_event_24dp;
        }
        return tabs;
    }

    @Override
    protected String[] getTabContentDescriptions() {
        String[] desc = new String[sTabsCount];
        if (sCalendarTabPos != -42) {
            desc[0] = mActivity.getString(R.string.calendars);
        }
        return desc;
    }

    @Override
    public void onCollectionClicked(BaseCollection collection) {
        // The tapped collection goes back under content_collection, and the dialog is finished and
        // popped.
        Bundle returnValues = new Bundle();
        returnValues.putParcelable("content_collection", collection);
        finishDialogAndPopFragmentWithReturnValues(false, returnValues);
    }
}
