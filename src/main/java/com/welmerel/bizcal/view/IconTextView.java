package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

/**
 * TextView whose compound drawables are tinted in one icon colour. The colour comes from the theme's
 * iconColor, and drawables set later are tinted too.
 */
public class IconTextView extends AppCompatTextView {

    private int mIconColor;
    private boolean mHasIconColor;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a theme colour the drawables keep their own colours.
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true)) {
            setIconColor(ContextCompat.getColor(context, typedValue.resourceId));
        }
    }

    public void setIconColor(int color) {
        mIconColor = color;
        mHasIconColor = true;
        applyIconColor();
    }

    /**
     * Text and icons in one colour.
     */
    public void setTextViewColor(int color) {
        setTextColor(color);
        setIconColor(color);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        applyIconColor();
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        applyIconColor();
    }

    private void applyIconColor() {
        // Runs from the super constructor too, before the colour is known.
        if (!mHasIconColor) {
            return;
        }
        for (Drawable drawable : getCompoundDrawables()) {
            Util.colorizeDrawable(drawable, mIconColor);
        }
        for (Drawable drawable : getCompoundDrawablesRelative()) {
            Util.colorizeDrawable(drawable, mIconColor);
        }
        invalidate();
    }
}
