package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

/**
 * TextView whose compound drawables are tinted in one icon colour. The colour comes from the
 * iconColor attribute of the layout, else from the theme's iconColor, and drawables set later are
 * tinted too.
 */
public class IconTextView extends AppCompatTextView {

    private int mIconColor;
    private boolean mHasIconColor;

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
        if (a.hasValue(R.styleable.IconTextView_iconColor)) {
            setIconColor(a.getColor(R.styleable.IconTextView_iconColor, 0));
        } else {
            // Without a theme colour the drawables keep their own colours.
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
        tint(getCompoundDrawables());
        tint(getCompoundDrawablesRelative());
        invalidate();
    }

    private void tint(Drawable[] drawables) {
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(mIconColor, PorterDuff.Mode.SRC_ATOP));
            }
        }
    }
}
