/*
 * Draws a number as text onto a canvas, using a paint whose color comes from the theme and whose
 * size comes from a dimension. setNumber swaps the text and asks for a redraw.
 */
package com.welmerel.bizcal.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

public class YearActionBarNumberDrawable extends Drawable {

    private final Paint mTextPaint;
    private String number;

    public YearActionBarNumberDrawable(Context context, String number) {
        mTextPaint = new Paint();

        TypedValue tv = new TypedValue();
        // References are followed and the resourceId is then read as a color resource, so the
        // theme must point this attribute at a color.
        context.getTheme().resolveAttribute(R.attr.year_toolbar_badge_number, tv, true);

        mTextPaint.setColor(ContextCompat.getColor(context, tv.resourceId));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.col_switch_number_size));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        this.number = number;
    }

    public void setNumber(String number) {
        this.number = number;
        // Redraws through the drawable's callback so the new text shows.
        invalidateSelf();
    }

    // region Overridden methods

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // With center alignment, x is the text's center at two thirds of the width and y is the
        // baseline at seven eighths of the height. For 48x48 bounds that gives x=32, y=42.
        canvas.drawText(String.valueOf(number), width - (width / 3), height - (height / 8), mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    // endregion
}
