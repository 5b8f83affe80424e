package com.welmerel.bizcal.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.welmerel.bizcal.util.LogUtil;

/**
 * QuickContactBadge that survives a device without a contacts app: a tap that no activity can
 * handle is logged instead of crashing the screen.
 */
public class ExtendedQuickContactBadge extends QuickContactBadge {

    public ExtendedQuickContactBadge(Context context) {
        super(context);
    }

    public ExtendedQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        try {
            super.onClick(v);
        } catch (ActivityNotFoundException e) {
            LogUtil.logException(e);
        }
    }
}
