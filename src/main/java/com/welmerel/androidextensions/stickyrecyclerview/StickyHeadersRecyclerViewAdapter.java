/*
 * Expands a raw item array into a RecyclerView list with a header row before each run of items
 * that share a header id. setItems builds the combined array and a map of header positions, and
 * the adapter callbacks read both, turning combined positions back into raw item positions for
 * binding and clicks. Subclasses supply header ids, item view types and holders, and view type 0
 * is kept for headers.
 */
package com.welmerel.androidextensions.stickyrecyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class StickyHeadersRecyclerViewAdapter extends RecyclerView.Adapter<BindableViewHolder> {
    private final Context mContext;
    private final HashMap<Integer, BaseRecyclerViewObject> mHeaderItemObjects =
            new HashMap<>();
    private Object[] mRawItems;
    private BaseRecyclerViewObject[] mItemsAndHeaders;
    private OnItemClickListener mOnItemClickListener;

    public StickyHeadersRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * Rebuilds the combined array and the header map from scratch, and a null array leaves the
     * adapter empty. Example: header ids 5, 5, 7 give [H5, item0, item1, H7, item2], with headers
     * at positions 0 and 3.
     */
    public void setItems(Object[] items, boolean notifyChangedAndRefreshFull) {
        mRawItems = items;
        mItemsAndHeaders = null;
        mHeaderItemObjects.clear();
        if (mRawItems != null) {
            List<BaseRecyclerViewObject> result = new ArrayList<>();

            long previousId = -1;
            for (int i = 0; i < mRawItems.length; ++i) {
                long id = getHeaderId(i);
                // An id of -1 means no header. previousId changes only when a header is added, so
                // ids 5, -1, 5 produce a single header.
                if (id != -1 && previousId != id) {
                    // A header wraps the same raw object as the item it precedes, so its holder
                    // binds that item's data.
                    BaseRecyclerViewObject headerObject = new BaseRecyclerViewObject(mRawItems[i], id);
                    result.add(headerObject);
                    mHeaderItemObjects.put(result.size() - 1, headerObject);
                    previousId = id;
                }
                result.add(new BaseRecyclerViewObject(mRawItems[i], null));
            }
            mItemsAndHeaders = result.toArray(new BaseRecyclerViewObject[0]);
        }

        if (notifyChangedAndRefreshFull) {
            notifyChangedAndRefreshFull();
        }
    }

    @Override
    public int getItemCount() {
        return mItemsAndHeaders != null ? mItemsAndHeaders.length : 0;
    }

    @Override
    public long getItemId(int position) {
        return mItemsAndHeaders != null ? mItemsAndHeaders[position].getId().hashCode() : position;
    }

    @Override
    public int getItemViewType(int position) {
        if (isStickyHeader(position)) {
            return 0;
        } else {
            // Item types must be 1 or greater, because onCreateViewHolder subtracts one to index
            // the holder array and 0 would be read as a header.
            return getNumberOfDifferentItemViewTypes(getItemsPositionFromItemsAndHeadersListPosition(position));
        }
    }

    /**
     * Subtracts the header slots that come before the position. In [H5, item0, item1, H7, item2],
     * position 4 has headers at 0 and 3 before it, giving 4 - 2 = 2, and the header at 3 maps to
     * 2, the item it precedes. The cost grows linearly with position.
     */
    protected int getItemsPositionFromItemsAndHeadersListPosition(int position) {
        if (mHeaderItemObjects.size() == 0) {
            return position;
        }
        int sum = 0;
        for (int i = 0; i < position; ++i) {
            if (mHeaderItemObjects.get(i) != null) {
                ++sum;
            }
        }
        return Math.max(0, position - sum);
    }

    public boolean isStickyHeader(int position) {
        return mItemsAndHeaders[position].getHeaderId() != null;
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return getHeaderViewHolderInstance(parent, viewType);
        }
        // The subclass returns an array of holders and only the one at viewType - 1 is used, so
        // type 2 takes index 1.
        return getItemViewHolderInstances(parent, viewType - 1)[viewType - 1];
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        int itemsPosition = getItemsPositionFromItemsAndHeadersListPosition(position);
        holder.bind(mContext, mItemsAndHeaders[position].getObject(), itemsPosition);
        // The click reports the raw item position rather than the combined one, along with the id
        // from getItemId.
        if (this.mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(view ->
                    this.mOnItemClickListener.onItemClick(holder.itemView, itemsPosition, getItemId(position)));
        }
    }

    public abstract int getNumberOfDifferentItemViewTypes(int itemsPosition);

    public abstract long getHeaderId(int itemsPosition);

    public abstract BindableViewHolder getHeaderViewHolderInstance(ViewGroup parent,
                                                                   int viewType);

    public abstract BindableViewHolder[] getItemViewHolderInstances(ViewGroup parent,
                                                                    int viewType);

    /**
     * Counts raw items only, so unlike getItemCount it leaves out the inserted headers.
     */
    public int getCount() {
        return this.mRawItems != null ? mRawItems.length : 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyChangedAndRefreshFull() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int itemsPosition, long itemId);
    }
}
