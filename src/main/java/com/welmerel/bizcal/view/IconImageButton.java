package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

/**
 * ImageButton whose icon is tinted in one icon colour. The colour comes from the theme's iconColor and
 * can be changed with setIconColor. Every new image keeps the current colour.
 */
public class IconImageButton extends AppCompatImageButton {

    private int mIconColor;
    private boolean mHasIconColor;

    public IconImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a theme colour the icon keeps its own colours.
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

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyIconColor();
    }

    private void applyIconColor() {
        // Runs from the super constructor too, before the colour is known.
        if (mHasIconColor) {
            Util.colorizeDrawable(getDrawable(), mIconColor);
            invalidate();
        }
    }
}
