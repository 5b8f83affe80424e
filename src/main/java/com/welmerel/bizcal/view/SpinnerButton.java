package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Clickable text that looks like a closed spinner: a small triangle in the bottom end corner, in
 * the text colour, tells that a tap opens a choice. The text keeps clear of the triangle.
 */
public class SpinnerButton extends AppCompatTextView {

    private final Paint mTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTrianglePath = new Path();
    private int mTriangleSize;

    public SpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrianglePaint.setStyle(Paint.Style.FILL);
        mTriangleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd() + mTriangleSize, getPaddingBottom());
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mTrianglePaint.setColor(getCurrentTextColor());
        // Dimmed like the text of a disabled spinner.
        mTrianglePaint.setAlpha(isEnabled() ? 255 : 97);

        float bottom = getHeight() - getPaddingBottom() / 2f;
        mTrianglePath.reset();
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            mTrianglePath.moveTo(0, bottom);
            mTrianglePath.lineTo(mTriangleSize, bottom);
            mTrianglePath.lineTo(0, bottom - mTriangleSize);
        } else {
            float right = getWidth();
            mTrianglePath.moveTo(right, bottom);
            mTrianglePath.lineTo(right - mTriangleSize, bottom);
            mTrianglePath.lineTo(right, bottom - mTriangleSize);
        }
        mTrianglePath.close();
        canvas.drawPath(mTrianglePath, mTrianglePaint);
    }
}
