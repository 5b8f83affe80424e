/*
 * Shows a square color swatch as the leading compound drawable of a text view. The swatch is
 * rebuilt through ColorUtil on construction, on every setColor call and on every size change. Its
 * side is a fixed dimension minus the vertical padding.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.calendar.R;

public class ColorTextView extends AppCompatTextView {
    private int mColor;
    private Drawable mDrawable;
    private boolean mShowTransparency;

    private boolean mNoFill;
    private Context mContext;

    private boolean mShowEmptyBox;

    public ColorTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        mContext = context;

        if (attributeSet != null) {
            TypedArray array = context.obtainStyledAttributes(attributeSet, com.welmerel.bizcal.R.styleable.ColorTextView);
            // Index 0 is the first attribute of the ColorTextView styleable. It defaults to false
            // when not set.
            mShowTransparency = array.getBoolean(0, false);
            array.recycle();
        }
        // At construction the swatch is drawn with color 0 and both setColor flags false.
        drawBitmap();
    }

    public void setColor(int color, boolean showEmptyBox, boolean noFill) {
        mColor = color;
        mShowEmptyBox = showEmptyBox;
        mNoFill = noFill;
        drawBitmap();
    }

    public int getColor() {
        return mColor;
    }

    private void drawBitmap() {
        // For example, a 48px dimension with 8px top and bottom padding gives a 32px square.
        int size = getResources().getDimensionPixelSize(R.dimen.dialog_colors_button_height) - getPaddingBottom() - getPaddingTop();
        // The previous drawable is passed back in, and it is null on the first call.
        mDrawable = ColorUtil.getColorDrawable(getResources(), mDrawable, mColor, mNoFill, mShowTransparency, size, mContext, mShowEmptyBox);
        mDrawable.setBounds(0, 0, size, size);
        setCompoundDrawablesRelative(mDrawable, null, null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The swatch size ignores w and h, so this only redraws it with the current padding.
        drawBitmap();
    }
}
