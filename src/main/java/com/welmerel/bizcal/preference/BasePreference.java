/*
 * Adds two display modes to androidx Preference. A warning mode, read from XML, colors the title.
 * A pro mode, active while mIsPreferenceEnabled is false, replaces the summary with a colored
 * label, keeps the row enabled and does not pass clicks through. Subclasses put their click action
 * in onClickPass, which runs only while the flag is true.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.welmerel.calendar.R;

public class BasePreference extends Preference {
    /**
     * Package-visible so subclasses here can gate their own clicks and widgets. init sets it to
     * true.
     */
    boolean mIsPreferenceEnabled;
    private boolean mIsWarning = false;

    public BasePreference(Context context) {
        super(context);
        init(null, 0);
    }

    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs, defStyle);
    }

    public void init(AttributeSet attrs, int defStyle) {
        mIsPreferenceEnabled = true;

        // Re-applies the current summary through the override now that the flag is known, so the
        // pro label replaces it when the flag is false.
        setSummary(getSummary());

        mIsWarning = false;

        if (attrs != null) {
            // Load attributes
            final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs, com.welmerel.bizcal.R.styleable.BasePreference, defStyle, defStyle);

            try {
                // Index 0 of the BasePreference styleable is the warning flag, defaulting to
                // false.
                mIsWarning = typedArray.getBoolean(0, false);
            } finally {
                typedArray.recycle();
            }
        }

        if (mIsWarning) {
            // Re-applies the title after mIsWarning is read, so the override colors its whole
            // length.
            setTitle(getTitle());
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        if (mIsPreferenceEnabled) {
            super.setSummary(summary);
        } else {
            SpannableString spanStringRed = new SpannableString(getContext().getString(R.string.pro_feature));
            spanStringRed.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_pro)), 0, spanStringRed.length(), 0);
            super.setSummary(spanStringRed);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mIsWarning) {
            SpannableString redTitle = new SpannableString(title);
            redTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_pro)), 0, redTitle.length(), 0);
            super.setTitle(redTitle);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mIsPreferenceEnabled) {
            super.setEnabled(enabled);
        } else {
            // While the flag is false the row stays enabled whatever value is passed.
            super.setEnabled(true);
        }
    }

    @Override
    protected void onClick() {
        if (mIsPreferenceEnabled) {
            // When the flag is false the click is dropped and Preference.onClick is not reached.
            onClickPass();
        }
    }

    protected void onClickPass() {
        super.onClick();
    }
}
