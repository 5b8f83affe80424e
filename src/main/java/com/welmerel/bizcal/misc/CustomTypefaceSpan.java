package com.welmerel.bizcal.misc;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Sets a typeface object (not only a family name) and scales the text size, in one span. A
 * relative size of 0.8 draws the covered text at 80% of the size around it.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;
    private final float mRelativeSize;

    public CustomTypefaceSpan(String family, Typeface typeface, float relativeSize) {
        super(family);
        mTypeface = typeface;
        mRelativeSize = relativeSize;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = old != null ? old.getStyle() : 0;
        // Bold or italic asked for by other spans but missing in the typeface is faked.
        int fake = oldStyle & ~mTypeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(mTypeface);
        paint.setTextSize(paint.getTextSize() * mRelativeSize);
    }
}
