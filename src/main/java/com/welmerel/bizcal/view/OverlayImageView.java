/*
 * A view that stretches a drawable over its whole area and, when the pro flag is set, writes a
 * label over it. The flag comes from the view's styled attributes or from setDrawPro, and the
 * overlay defaults to a light colour drawable that setOverlay can replace. Drawable state changes
 * are passed on to stateful overlays so they redraw.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

public class OverlayImageView extends View {

    private Drawable mOverlay;
    private Context mContext;

    private final Paint mProPaint = new Paint();

    private boolean mDrawPro = false;

    public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        // This default overlay is used until setOverlay replaces it.
        mOverlay = ContextCompat.getDrawable(context, R.drawable.color_overlay_light);

        init(context, attrs, defStyle);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;

        init(context, attrs, 0);
    }

    public void setOverlay(int id) {
        mOverlay = ContextCompat.getDrawable(mContext, id);
        // Applies the view's current drawable state to the newly loaded drawable before it is
        // redrawn.
        drawableStateChanged();
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mOverlay != null && mOverlay.isStateful()) {
            // Passes the view's state to a stateful overlay, such as one with a pressed variant.
            mOverlay.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw overlay
        if (mOverlay != null && mOverlay.getIntrinsicWidth() != 0 && mOverlay.getIntrinsicHeight() != 0) {
            // The overlay always fills the full view size.
            mOverlay.setBounds(0, 0, getWidth(), getHeight());

            if (!mDrawPro) {
                if (getPaddingTop() != 0 || getPaddingLeft() != 0) {
                    int saveCount = canvas.getSaveCount();
                    // The save and restoreToCount pair removes the padding translation again after
                    // the overlay is drawn.
                    canvas.save();
                    canvas.translate(getPaddingLeft(), getPaddingTop());
                    mOverlay.draw(canvas);
                    canvas.restoreToCount(saveCount);
                } else {
                    mOverlay.draw(canvas);
                }
            } else {
                //PRO Paint
                mProPaint.setAntiAlias(true);
                mProPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                mProPaint.setTextSize(getResources().getDimension(R.dimen.themecolor_additional_elements_pro_text));
                mProPaint.setColor(ContextCompat.getColor(mContext,R.color.color_pro));

                // In pro mode the overlay is drawn without the padding offset, and the label is
                // drawn on top of it.
                mOverlay.draw(canvas);

                // The label's x position and baseline come from dimension resources.
                canvas.drawText(getContext().getString(R.string.pref_themecolor_color_view_pro_text),getResources().getDimension(R.dimen.spacing_minor),getResources().getDimension(R.dimen.touch_target_micro),mProPaint);
            }
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OverlayImageView, defStyle, 0);
        // Index 0 is the first attribute in the OverlayImageView styleable, read as the pro flag
        // with false as the default.
        mDrawPro = ta.getBoolean(0, false);
        // The TypedArray must be recycled once its values have been read.
        ta.recycle();
    }

    public void setDrawPro(boolean draw) {
        mDrawPro = draw;
        // Invalidating redraws the view at once with or without the label.
        invalidate();
    }
}
