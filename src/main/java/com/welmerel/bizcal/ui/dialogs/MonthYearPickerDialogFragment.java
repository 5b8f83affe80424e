/*
 * Lets the user pick a month and year from the month adapter's scrolling list and hands the chosen
 * time to the dialog's finished listener. showDialog passes a start time and a home icon flag.
 * onCreate turns the start time into the adapter position to scroll to, and getContentView wires
 * up the adapter, the click listener and the layout manager. A click computes the first day of
 * that month, stores it and finishes the dialog. returnValues packs that time under
 * content_selected_time, the key the go-to listener reads.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.androidextensions.stickyrecyclerview.StickyHeadersLinearLayoutManager;
import com.welmerel.androidextensions.stickyrecyclerview.StickyHeadersRecyclerViewAdapter;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.calendar.R;

import java.util.Calendar;

public class MonthYearPickerDialogFragment extends DialogContentFragment implements StickyHeadersRecyclerViewAdapter.OnItemClickListener {

    public static void showDialog(BaseActivity activity, Fragment caller, String tag, OnDialogFinishedListener onDialogFinishedListener, long startTime, boolean showHomeIcon) {
        // Title and message are 0 and only the finished listener is given; startTime and
        // showHomeIcon travel as the two extra values.
        showDialog(MonthYearPickerDialogFragment.class, activity, caller, tag, 0, 0, null, null, null, onDialogFinishedListener, startTime, showHomeIcon);
    }

    // main
    private long mStartTime;
    private boolean mShowHomeIcon;
    private StickyHeadersLinearLayoutManager<MonthYearPickerDialogAdapter> mRecyclerViewManager;
    /**
     * Adapter position of the month to show first, taken either from the saved first visible row
     * or from mStartTime.
     */
    private int mPosition;

    // return values
    private long mSelectedTime;

    public MonthYearPickerDialogFragment() {
    }

    public MonthYearPickerDialogFragment(int flags, int requestCode, Fragment caller, OnPositiveButtonClickedListener onPositiveButtonClickedListener, OnNegativeButtonClickedListener onNegativeButtonClickedListener, OnCancelledListener onCancelledListener, OnDialogFinishedListener onDialogFinishedListener, Object... values) {
        super(flags, requestCode, caller, onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelledListener, onDialogFinishedListener);
        // Exactly two values are needed, the start time and then the home icon flag; any other
        // count leaves them at 0 and false.
        if (values == null || values.length != 2) {
            return;
        }
        mStartTime = (long) values[0];
        mShowHomeIcon = (boolean) values[1];
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved first visible row replaces the start time, so the list keeps
        // the user's scroll place.
        if (savedInstanceState != null) {
            mShowHomeIcon = savedInstanceState.getBoolean("key.extra.show.home.icon");
            mPosition = savedInstanceState.getInt("key.extra.position");
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mStartTime);
            // March 2024 gives (2024 - 1900) * 12 + 2 = 1490, that month's row in the adapter.
            int yearOffset = calendar.get(Calendar.YEAR) - 1900;
            mPosition = yearOffset * 12 + calendar.get(Calendar.MONTH);
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = inflateThemedView(mActivity, R.layout.dialog_month_year_picker);
        RecyclerView recyclerView = view.findViewById(R.id.month_year_list);

        // A new adapter is built each time the content view is made, and this fragment receives
        // its row clicks through onItemClick.
        MonthYearPickerDialogAdapter adapter = new MonthYearPickerDialogAdapter(mActivity);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(this);

        mRecyclerViewManager = new StickyHeadersLinearLayoutManager<>(mActivity, adapter);
        recyclerView.setLayoutManager(mRecyclerViewManager);

        mRecyclerViewManager.scrollToPosition(mPosition);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("key.extra.show.home.icon", mShowHomeIcon);
        // Saves the first visible row rather than the start position, so the list reopens where
        // the user scrolled; this relies on getContentView having created the layout manager.
        outState.putInt("key.extra.position", mRecyclerViewManager.findFirstVisibleItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String currentTag) {
        // When the host is a MainActivity, the go-to case binds a listener that shows the picked
        // time and then breaks. Otherwise control falls into the date picker case, which binds the
        // caller's scrollTo when the caller is a DatePickerDialogFragment.
        switch (currentTag) {
            case "TAG:dialog.fragment.main.activity.go.to":
                if (mActivity instanceof MainActivity) {
                    setDialogFinishedListener((bundle, cancelled) -> {
                        // A cancelled dialog or a missing bundle leaves the shown time unchanged.
                        if (!cancelled && bundle != null) {
                            long selectedTime = bundle.getLong("content_selected_time");
                            ((MainActivity) mActivity).setShownTime(selectedTime, true);
                        }
                    });
                    break;
                }
            // get to next case
            case "TAG:dialog.fragment.date.picker.go.to":
                if (mCallerFragment instanceof DatePickerDialogFragment) {
                    setDialogFinishedListener(((DatePickerDialogFragment) mCallerFragment)::scrollTo);
                }
        }
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.select_month_year);
    }

    @Override
    protected boolean showHomeIcon() {
        return mShowHomeIcon;
    }

    @Override
    protected Bundle returnValues() {
        Bundle bundleToReturn = new Bundle();
        bundleToReturn.putLong("content_selected_time", mSelectedTime);
        return bundleToReturn;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Uses the same mapping as the adapter, so position 1450 is November 2020.
        int year = (position / 12) + 1900;
        int month = position % 12;
        Calendar calendar = Calendar.getInstance();
        // Day 1 is set before the month so a current day such as 31 cannot push February into
        // March. The hour and minute stay those of the current time.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);

        mSelectedTime = calendar.getTimeInMillis();

        finishDialogAndPopFragment(false);
    }
}
