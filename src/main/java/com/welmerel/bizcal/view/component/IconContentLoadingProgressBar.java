/*
 * Progress bar that tints its indeterminate drawable with a color read from its XML attributes;
 * setIconColor can change the color later.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.ContentLoadingProgressBar;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.util.Util;

/**
 * Class for setting the colorized ContentLoadingProgressBar
 */
public class IconContentLoadingProgressBar extends ContentLoadingProgressBar {

    public IconContentLoadingProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(
                attributeSet, R.styleable.IconContentLoadingProgressBar, 0, 0);

        // Reads the first attribute of the styleable; if it is absent, the color defaults to 0.
        setIconColor(a.getColor(0, 0));

        a.recycle();
    }

    public void setIconColor(int color) {
        // Colorizes the drawable currently installed, so each call works on the result of the
        // previous one.
        setIndeterminateDrawable(Util.colorizeDrawable(getIndeterminateDrawable(), color));
    }
}
