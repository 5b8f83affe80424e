package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

/**
 * ImageButton whose icon is tinted in one icon colour. The colour comes from the iconColor attribute
 * of the layout, else from the theme's iconColor, and can be changed with setIconColor. Every new
 * image keeps the current colour.
 */
public class IconImageButton extends AppCompatImageButton {

    private int mIconColor;
    private boolean mHasIconColor;

    public IconImageButton(Context context) {
        this(context, null);
    }

    public IconImageButton(Context context, AttributeSet attrs) {
        // The button style keeps the platform's button background and focus handling.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public IconImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconImageButton);
        if (a.hasValue(R.styleable.IconImageButton_iconColor)) {
            setIconColor(a.getColor(R.styleable.IconImageButton_iconColor, 0));
        } else {
            // Without a theme colour the icon keeps its own colours.
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true)) {
                setIconColor(typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data);
            }
        }
        a.recycle();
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

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyIconColor();
    }

    private void applyIconColor() {
        // Runs from the super constructor too, before the colour is known.
        Drawable drawable = getDrawable();
        if (mHasIconColor && drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(mIconColor, PorterDuff.Mode.SRC_ATOP));
            invalidate();
        }
    }
}
