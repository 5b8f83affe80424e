package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Colour swatch that shows how transparent its colour is: a grey checkerboard is painted inside
 * the shape first, and the colour on top of it. The board shows whenever the colour is not
 * opaque, and always when showTransparency is set.
 *
 * size is the swatch side in pixels the caller lays out; the checker cells are an eighth of it,
 * at least 4 dp. A size of 0 or less uses 4 dp cells.
 */
public class TransparencyGradientDrawable extends GradientDrawable {

    private final Paint mLightPaint = new Paint();
    private final Paint mDarkPaint = new Paint();
    private final Path mClipPath = new Path();
    private final RectF mBoundsF = new RectF();
    private final boolean mShowTransparency;
    private final float mCellSize;
    private int mColor;
    // Kept here because the getters exist only from API 24.
    private int mShape = RECTANGLE;
    private float mCornerRadius;

    public TransparencyGradientDrawable(Context context, int size, boolean showTransparency) {
        super();
        mShowTransparency = showTransparency;
        float minCell = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        mCellSize = size > 0 ? Math.max(size / 8f, minCell) : minCell;
        mLightPaint.setColor(Color.WHITE);
        mDarkPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
    }

    @Override
    public void setColor(int argb) {
        mColor = argb;
        super.setColor(argb);
    }

    @Override
    public void setShape(int shape) {
        mShape = shape;
        super.setShape(shape);
    }

    @Override
    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        super.setCornerRadius(radius);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mShowTransparency || Color.alpha(mColor) < 255) {
            drawCheckerboard(canvas);
        }
        super.draw(canvas);
    }

    private void drawCheckerboard(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        mBoundsF.set(bounds);
        mClipPath.reset();
        if (mShape == OVAL) {
            mClipPath.addOval(mBoundsF, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(mBoundsF, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }

        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        canvas.drawRect(bounds, mLightPaint);
        int row = 0;
        for (float top = bounds.top; top < bounds.bottom; top += mCellSize, row++) {
            int column = 0;
            for (float left = bounds.left; left < bounds.right; left += mCellSize, column++) {
                if ((row + column) % 2 == 1) {
                    canvas.drawRect(left, top, Math.min(left + mCellSize, bounds.right),
                            Math.min(top + mCellSize, bounds.bottom), mDarkPaint);
                }
            }
        }
        canvas.restoreToCount(saveCount);
    }
}
