/*
 * Debounces filtering on an autocomplete text field. Each filter request cancels any pending one
 * and is reposted after a delay, 500 ms while mDelay is -1, so only the last of several quick
 * inputs reaches the superclass filter. A static handler on the main looper carries the text in
 * obj and the key code in arg1. It holds the view through a weak reference, so a pending message
 * does not keep a discarded view alive and is dropped once the view is gone.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class DelayedAutoCompleteTextView extends WordSuggestionsAutoCompleteTextView {

    private int mDelay = -1;

    private final Handler mHandler = new DelayHandler(this);

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Postpone filtering so that only the last of several quick inputs is filtered
        mHandler.removeCallbacksAndMessages(null);
        final Message message = mHandler.obtainMessage(0, keyCode, 0, text);
        mHandler.sendMessageDelayed(message, mDelay != -1 ? mDelay : 500);
    }

    // Called from DelayHandler.handleMessage
    private void callSuperPerformFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }

    private static class DelayHandler extends Handler {

        private WeakReference<DelayedAutoCompleteTextView> mViewWeakReference;

        private DelayHandler(DelayedAutoCompleteTextView view) {
            super(Looper.getMainLooper());
            mViewWeakReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            DelayedAutoCompleteTextView view = mViewWeakReference.get();
            if (view != null) {
                view.callSuperPerformFiltering((CharSequence) msg.obj, msg.arg1);
            }
        }
    }
}
