package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Rectangular colour swatch that shows how transparent its colour is: a grey checkerboard is
 * painted first, and the colour on top of it. The board shows whenever the colour is not
 * opaque, and always when showTransparency is set.
 *
 * size is the swatch side in pixels the caller lays out; the checker cells are an eighth of it,
 * at least 4 dp. A size of 0 or less uses 4 dp cells.
 */
public class TransparencyGradientDrawable extends GradientDrawable {

    private final Paint mLightPaint = new Paint();
    private final Paint mDarkPaint = new Paint();
    private final boolean mShowTransparency;
    private final float mCellSize;
    // Kept here because the getter exists only from API 24.
    private int mColor;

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
        // ColorUtil makes this swatch a plain rectangle, so the board fills the bounds.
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
    }
}
