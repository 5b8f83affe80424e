package com.welmerel.bizcal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of the year and week screens. Its layout transition is switched on and off by the
 * screens, so showing or hiding a child such as the day slider animates only when they want it.
 */
public class AnimatableLinearLayout extends LinearLayout {

    public AnimatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
