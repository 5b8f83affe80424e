package com.welmerel.androidextensions.stickyrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list whose current section header stays pinned at the top while its items scroll
 * below it; the next header pushes it up and out. The pinned copy is a header holder of the
 * adapter, bound like any other header and drawn over the list.
 *
 * scrollToPosition and findFirstVisibleItemPosition work in raw item positions, the positions the
 * adapter reports to its click listener, not in positions of the flat list with headers.
 */
public class StickyHeadersLinearLayoutManager<T extends StickyHeadersRecyclerViewAdapter> extends LinearLayoutManager {

    private final T mAdapter;
    private final StickyHeaderDecoration mDecoration = new StickyHeaderDecoration();
    private int mPendingItemsPosition = RecyclerView.NO_POSITION;
    private RecyclerView mRecyclerView;

    public StickyHeadersLinearLayoutManager(Context context, T adapter) {
        super(context, RecyclerView.VERTICAL, false);
        mAdapter = adapter;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
        view.removeItemDecoration(mDecoration);
        view.addItemDecoration(mDecoration);
        view.removeOnItemTouchListener(mDecoration);
        view.addOnItemTouchListener(mDecoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(mDecoration);
        view.removeOnItemTouchListener(mDecoration);
        mRecyclerView = null;
    }

    /**
     * Scrolls the item with this raw position to the top, just below the pinned header.
     */
    @Override
    public void scrollToPosition(int itemsPosition) {
        int flatPosition = getFlatPosition(itemsPosition);
        if (flatPosition == RecyclerView.NO_POSITION) {
            return;
        }
        mPendingItemsPosition = itemsPosition;
        super.scrollToPosition(flatPosition);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Adapter data may have changed, so the pinned header is bound again on the next draw.
        mDecoration.mBoundHeaderPosition = RecyclerView.NO_POSITION;
        // The header height is only known once the list has a width, so the offset below the
        // pinned header is applied at layout time.
        if (mPendingItemsPosition != RecyclerView.NO_POSITION && getWidth() > 0) {
            int flatPosition = getFlatPosition(mPendingItemsPosition);
            mPendingItemsPosition = RecyclerView.NO_POSITION;
            if (flatPosition != RecyclerView.NO_POSITION) {
                int headerPosition = findHeaderPosition(flatPosition);
                int offset = 0;
                if (headerPosition != RecyclerView.NO_POSITION && headerPosition != flatPosition) {
                    offset = mDecoration.getHeaderHeight(headerPosition);
                }
                super.scrollToPositionWithOffset(flatPosition, offset);
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    /**
     * Raw position of the first item at least partly visible below the pinned header, or
     * NO_POSITION for an empty list. A visible header counts as the item it precedes. Rows hidden
     * under the pinned header are skipped, so scrolling back to the result shows the same rows.
     */
    @Override
    public int findFirstVisibleItemPosition() {
        int flatPosition = RecyclerView.NO_POSITION;
        int pinnedBottom = mDecoration.getPinnedHeaderBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = child != null ? getPosition(child) : RecyclerView.NO_POSITION;
            if (position != RecyclerView.NO_POSITION && getDecoratedBottom(child) > pinnedBottom
                    && getDecoratedTop(child) < getHeight() - getPaddingBottom()) {
                flatPosition = position;
                break;
            }
        }
        if (flatPosition == RecyclerView.NO_POSITION) {
            flatPosition = super.findFirstVisibleItemPosition();
        }
        if (flatPosition == RecyclerView.NO_POSITION || flatPosition >= mAdapter.getItemCount()) {
            return flatPosition;
        }
        return mAdapter.getItemsPositionFromItemsAndHeadersListPosition(flatPosition);
    }

    /**
     * Flat position of the raw item, or NO_POSITION when the adapter holds no such item.
     */
    private int getFlatPosition(int itemsPosition) {
        if (itemsPosition < 0) {
            return RecyclerView.NO_POSITION;
        }
        int count = mAdapter.getItemCount();
        int items = 0;
        for (int i = 0; i < count; i++) {
            if (!mAdapter.isStickyHeader(i)) {
                if (items == itemsPosition) {
                    return i;
                }
                items++;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * The header at or before this flat position, or NO_POSITION for items without a header.
     */
    private int findHeaderPosition(int flatPosition) {
        for (int i = flatPosition; i >= 0; i--) {
            if (mAdapter.isStickyHeader(i)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Draws the pinned header over the list and swallows taps on it, so they do not reach the row
     * hidden below.
     */
    private class StickyHeaderDecoration extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

        private BindableViewHolder mHeaderHolder;
        private int mBoundHeaderPosition = RecyclerView.NO_POSITION;
        private int mBoundWidth = -1;
        private int mHeaderBottom;
        private boolean mDownOnHeader;

        private BindableViewHolder getHeaderHolder(RecyclerView parent, int headerPosition) {
            if (mHeaderHolder == null) {
                mHeaderHolder = mAdapter.onCreateViewHolder(parent, 0);
                mBoundHeaderPosition = RecyclerView.NO_POSITION;
            }
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (mBoundHeaderPosition != headerPosition || mBoundWidth != width) {
                mAdapter.onBindViewHolder(mHeaderHolder, headerPosition);
                measureAndLayout(mHeaderHolder.itemView, width);
                mBoundHeaderPosition = headerPosition;
                mBoundWidth = width;
            }
            return mHeaderHolder;
        }

        private void measureAndLayout(View view, int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int heightSpec;
            if (params != null && params.height > 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
            } else {
                heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        int getPinnedHeaderBottom() {
            return mHeaderBottom;
        }

        int getHeaderHeight(int headerPosition) {
            if (mRecyclerView == null) {
                return 0;
            }
            return getHeaderHolder(mRecyclerView, headerPosition).itemView.getMeasuredHeight();
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            mHeaderBottom = 0;
            if (parent.getChildCount() == 0 || mAdapter.getItemCount() == 0) {
                return;
            }

            // The first child still reaching below the top edge decides the section.
            View topChild = null;
            int topPosition = RecyclerView.NO_POSITION;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && child.getBottom() > parent.getPaddingTop()) {
                    topChild = child;
                    topPosition = position;
                    break;
                }
            }
            if (topChild == null) {
                return;
            }

            int headerPosition = findHeaderPosition(topPosition);
            if (headerPosition == RecyclerView.NO_POSITION) {
                return;
            }

            View header = getHeaderHolder(parent, headerPosition).itemView;
            int headerHeight = header.getMeasuredHeight();
            int top = parent.getPaddingTop();

            // The next header pushes the pinned one up once it reaches its bottom edge.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position > headerPosition && position != RecyclerView.NO_POSITION
                        && position < mAdapter.getItemCount() && mAdapter.isStickyHeader(position)) {
                    if (child.getTop() < top + headerHeight && child.getTop() > top) {
                        top = child.getTop() - headerHeight;
                    }
                    break;
                }
            }

            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
            mHeaderBottom = top + headerHeight;
        }

        /**
         * Only a tap that starts and ends on the pinned header is taken, so the row below gets a
         * cancel instead of a click. A drag starting there still scrolls the list.
         */
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownOnHeader = e.getY() < mHeaderBottom;
                    return false;
                case MotionEvent.ACTION_UP:
                    return mDownOnHeader && e.getY() < mHeaderBottom;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
