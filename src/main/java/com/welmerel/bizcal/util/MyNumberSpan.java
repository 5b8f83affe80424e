package com.welmerel.bizcal.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

/**
 * Marks a line of a numbered list: "N." is drawn in the leading margin of the line's first row.
 * The margin fits a two-digit number, so the text of all lines stays aligned.
 */
public class MyNumberSpan implements LeadingMarginSpan {

    private final TextPaint mTextPaint;
    private final int mNumber;
    private final String mNumberText;

    public MyNumberSpan(TextPaint textPaint, int number) {
        mTextPaint = textPaint;
        mNumber = number;
        mNumberText = number + ".";
    }

    /**
     * The number as drawn, with its dot, e.g. "3.".
     */
    public String getNumber() {
        return mNumberText;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        String widest = (mNumber >= 100 ? mNumberText : "88.") + " ";
        return (int) Math.ceil(mTextPaint.measureText(widest));
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Only on the first row of the span's line.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        float width = paint.measureText(mNumberText);
        // Right-aligned in the margin in left-to-right text, left-aligned in right-to-left text.
        float drawX = dir > 0 ? x + getLeadingMargin(true) - width - paint.measureText(" ") : x - getLeadingMargin(true) + paint.measureText(" ");
        canvas.drawText(mNumberText, drawX, baseline, paint);
        paint.setTextAlign(oldAlign);
    }
}
