package com.welmerel.bizcal.misc;

import android.graphics.Typeface;

/**
 * Draws the covered text in the given typeface, e.g. the icon font or an italic face, at the size
 * around it.
 */
public class CalligraphyTypefaceSpan extends CustomTypefaceSpan {

    public CalligraphyTypefaceSpan(Typeface typeface) {
        super("", typeface, 1f);
    }
}
