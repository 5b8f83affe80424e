/*
 * Draws a rounded square box at the start edge in onDraw, after the TextView has drawn its text,
 * and makes room for it by widening the start padding. The setters only store the colour, the
 * checked and filled flags or the size, and then invalidate; onDraw reads them afresh on every
 * pass. init records the start padding given by the layout before setCheckboxSize adds the box and
 * the gap to it.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmerel.bizcal.util.SharedColorUtil;

/**
 * Label with a square box in front of it, drawn in the box colour (setBackgroundColor sets that
 * colour, not the view's background). A checked box is filled and shows a check mark, an
 * unchecked one only an outline; a filled box is filled whatever its state.
 */
public class ColorCheckbox extends AppCompatTextView {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBoxRect = new RectF();
    private final Path mCheckPath = new Path();

    private int mBoxColor = Color.GRAY;
    private int mCheckboxSize;
    private int mGap;
    private int mBasePaddingStart;
    private boolean mChecked;
    private boolean mFilled;

    public ColorCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mCheckPaint.setStyle(Paint.Style.STROKE);
        mCheckPaint.setStrokeCap(Paint.Cap.ROUND);
        mCheckPaint.setStrokeJoin(Paint.Join.ROUND);

        // Keeping the layout's own padding apart means each setCheckboxSize call adds box and gap
        // to it once, rather than on top of an earlier addition.
        mBasePaddingStart = getPaddingStart();
        mGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setCheckboxSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
    }

    /**
     * Side of the box in pixels; the text moves over to leave room for it.
     */
    public void setCheckboxSize(int size) {
        mCheckboxSize = size;
        // Example: a base padding of 0 with a 20 dp box and a 12 dp gap puts the text 32 dp from
        // the start edge.
        setPaddingRelative(mBasePaddingStart + mCheckboxSize + mGap, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        mBoxColor = color;
        invalidate();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setFilled(boolean filled) {
        mFilled = filled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float stroke = mStrokePaint.getStrokeWidth();
        // In a right-to-left layout the box sits at the right edge, the same base padding away
        // from it.
        float left = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? getWidth() - mBasePaddingStart - mCheckboxSize : mBasePaddingStart;
        float top = (getHeight() - mCheckboxSize) / 2f;
        // The rect is inset by half the stroke width on every side, so the outline stays within
        // the box side.
        mBoxRect.set(left + stroke / 2, top + stroke / 2, left + mCheckboxSize - stroke / 2, top + mCheckboxSize - stroke / 2);
        float corner = mCheckboxSize / 8f;

        // An opaque outline keeps a transparent colour visible.
        int opaqueColor = mBoxColor | 0xff000000;
        mStrokePaint.setColor(opaqueColor);
        if (mChecked || mFilled) {
            mFillPaint.setColor(mBoxColor);
            canvas.drawRoundRect(mBoxRect, corner, corner, mFillPaint);
        }
        canvas.drawRoundRect(mBoxRect, corner, corner, mStrokePaint);

        if (mChecked) {
            // The check mark is black or white, whichever reads on the opaque box colour.
            mCheckPaint.setColor(SharedColorUtil.isTextColorOnColoredBgBlack(opaqueColor) ? Color.BLACK : Color.WHITE);
            mCheckPaint.setStrokeWidth(mCheckboxSize / 8f);
            float size = mBoxRect.width();
            mCheckPath.reset();
            // The points are fractions of the rect width: a short stroke down from (0.22, 0.52) to
            // (0.42, 0.72), then a long stroke up to (0.78, 0.30). With a rect 18 px wide, the
            // corner point sits at about (7.6, 13.0) from its top left.
            mCheckPath.moveTo(mBoxRect.left + size * 0.22f, mBoxRect.top + size * 0.52f);
            mCheckPath.lineTo(mBoxRect.left + size * 0.42f, mBoxRect.top + size * 0.72f);
            mCheckPath.lineTo(mBoxRect.left + size * 0.78f, mBoxRect.top + size * 0.30f);
            canvas.drawPath(mCheckPath, mCheckPaint);
        }
    }
}
