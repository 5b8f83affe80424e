package com.welmerel.bizcal.misc;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Navigation icon that turns from three bars (parameter 0) into a back arrow (parameter 1). The
 * drawer follows its slide offset with setParameter; values in between show the morph, with the
 * whole icon turning half a circle on the way.
 */
public class DrawerIconDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mSize;
    private final float mBarLength;
    private final float mBarGap;
    private final float mArrowHeadLength;
    private float mParameter;

    public DrawerIconDrawable(Resources resources) {
        mSize = Math.round(dp(resources, 24));
        mBarLength = dp(resources, 18);
        mBarGap = dp(resources, 3);
        mArrowHeadLength = dp(resources, 11);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(resources, 2));
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setColor(Color.BLACK);
    }

    private static float dp(Resources resources, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }

    /**
     * 0 draws the bars, 1 the arrow; values outside are clamped.
     */
    public void setParameter(float parameter) {
        float clamped = Math.max(0f, Math.min(1f, parameter));
        if (mParameter != clamped) {
            mParameter = clamped;
            invalidateSelf();
        }
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float t = mParameter;
        float strokeWidth = mPaint.getStrokeWidth();

        // The top and bottom bars shorten and tilt into the arrow head; the middle bar becomes the
        // shaft, a little shorter than a bar.
        float headLength = lerp(mBarLength, mArrowHeadLength, t);
        float shaftLength = lerp(mBarLength, mBarLength - strokeWidth, t);
        float angle = (float) Math.toRadians(lerp(0f, 45f, t));
        float spacing = lerp(mBarGap + strokeWidth, 0f, t);

        float headDx = (float) (headLength * Math.cos(angle));
        float headDy = (float) (headLength * Math.sin(angle));

        mPath.rewind();
        // Drawn around the centre; the arrow points left before the canvas turn below.
        float shaftStart = -shaftLength / 2f;
        mPath.moveTo(shaftStart, 0);
        mPath.rLineTo(shaftLength, 0);

        float headStartX = lerp(-mBarLength / 2f, shaftStart, t);
        mPath.moveTo(headStartX, -spacing);
        mPath.rLineTo(headDx, -headDy);
        mPath.moveTo(headStartX, spacing);
        mPath.rLineTo(headDx, headDy);

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // Half a turn over the morph, so the bars spin into the arrow.
        canvas.rotate(lerp(180f, 360f, t));
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    private static float lerp(float start, float end, float fraction) {
        return start + (end - start) * fraction;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }
}
