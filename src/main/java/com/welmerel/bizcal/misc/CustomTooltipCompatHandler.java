package com.welmerel.bizcal.misc;

import android.view.View;

import androidx.appcompat.widget.TooltipCompat;

/**
 * Tooltips on every API level: the platform tooltip where it exists (API 26 and up) and AppCompat's
 * long-press and hover popup below that.
 */
public class CustomTooltipCompatHandler {

    /**
     * A null text removes the tooltip.
     */
    public static void setTooltipText(View view, CharSequence tooltipText) {
        TooltipCompat.setTooltipText(view, tooltipText);
    }
}
