package com.welmerel.bizcal.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical month grid of the year view. A smooth scroll to a month brings that month's row to the
 * top edge, so the year view snaps to whole rows; the final move onto the row takes the given
 * snap duration in milliseconds.
 */
public class YearViewRowGridLayoutManager extends GridLayoutManager {

    private final Context mContext;
    private final int mSnapDuration;

    public YearViewRowGridLayoutManager(Context context, int spanCount, int snapDuration) {
        super(context, spanCount, RecyclerView.VERTICAL, false);
        mContext = context;
        mSnapDuration = snapDuration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(mContext) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected int calculateTimeForDeceleration(int dx) {
                // The last stretch onto the row takes the snap duration, short or long.
                return Math.max(1, mSnapDuration);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
