package com.welmerel.androidextensions.stickyrecyclerview;

/**
 * One entry of the flat list built by StickyHeadersRecyclerViewAdapter: either a raw item (header
 * id null) or the header placed before a run of items sharing that header id.
 */
public class BaseRecyclerViewObject {

    private final Object mObject;
    private final Long mHeaderId;

    public BaseRecyclerViewObject(Object object, Long headerId) {
        mObject = object;
        mHeaderId = headerId;
    }

    public Object getObject() {
        return mObject;
    }

    /**
     * Null for items, the header id for headers.
     */
    public Long getHeaderId() {
        return mHeaderId;
    }

    /**
     * Headers and items get ids from separate name spaces, so a header never shares an id with
     * the item it precedes. Items are told apart by their object.
     */
    public String getId() {
        if (mHeaderId != null) {
            return "header:" + mHeaderId;
        }
        return "item:" + mObject;
    }
}
