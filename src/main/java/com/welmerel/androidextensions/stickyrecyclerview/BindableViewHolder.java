package com.welmerel.androidextensions.stickyrecyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder of StickyHeadersRecyclerViewAdapter. Headers and items are bound alike: a header gets
 * the raw object of the item it precedes, and the position is always the raw item position.
 */
public abstract class BindableViewHolder extends RecyclerView.ViewHolder {

    public BindableViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Context context, Object item, int position);
}
