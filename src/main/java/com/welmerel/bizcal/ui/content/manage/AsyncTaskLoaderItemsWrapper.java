package com.welmerel.bizcal.ui.content.manage;

import com.welmerel.bizcal.data.model.BaseCollection;

/**
 * Result of a collection loader: the collections to show and the highest favorite position found
 * among them (-1 when there is none).
 */
class AsyncTaskLoaderItemsWrapper {
    private final BaseCollection[] mItems;
    private final int mPosition;

    AsyncTaskLoaderItemsWrapper(BaseCollection[] items, int position) {
        mItems = items;
        mPosition = position;
    }

    BaseCollection[] getItems() {
        return mItems;
    }

    int getPosition() {
        return mPosition;
    }
}
