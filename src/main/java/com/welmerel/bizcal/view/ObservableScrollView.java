/*
 * A ScrollView that reports each scroll change to a single optional listener. scrollToNewPosition
 * also reports a scroll that does not move, so the listener hears about every requested position.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private ScrollViewListener mScrollViewListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    public void scrollToNewPosition(int newX, int newY) {
        int oldX = getScrollX();
        int oldY = getScrollY();
        super.scrollTo(newX, newY);
        // scrollTo triggers onScrollChanged only when the offset actually changes, so a scroll
        // that does not move is reported here with the requested coordinates instead.
        if (mScrollViewListener != null && getScrollX() == oldX && getScrollY() == oldY) {
            mScrollViewListener.onScrollChanged(this, newX, newY, oldX, oldY);
        }
    }

    public void setScrollViewListener(ScrollViewListener l) {
        this.mScrollViewListener = l;
    }

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView,
                             int x, int y, int oldX, int oldY);
    }
}
