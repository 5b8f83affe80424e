/*
 * A preference row with a clickable body and an optional icon button, laid out from
 * preference_button and gated by BasePreference's flag. Binding wires both targets. The body calls
 * the preference click listener directly, and the icon calls its own listener. The icon is hidden
 * when no drawable is set, and a nonzero summary color overrides the theme color.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;

public class ButtonPreference extends BasePreference {
    private Drawable mButtonDrawable;
    private View.OnClickListener mButtonClickListener;
    private int mSummaryTextColor;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after BasePreference's init has processed the attributes.
        init();
    }

    private void init() {
        setLayoutResource(R.layout.preference_button);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        LinearLayout actionLayout = (LinearLayout) view.findViewById(R.id.preference_button_layout);
        if (actionLayout != null) {
            // While enabled, the body calls the click listener directly and skips
            // Preference.onClick. Otherwise the call goes to BasePreference.onClick.
            actionLayout.setOnClickListener(v -> {
                if (mIsPreferenceEnabled) {
                    if (getOnPreferenceClickListener() != null) {
                        getOnPreferenceClickListener().onPreferenceClick(ButtonPreference.this);
                    }
                } else {
                    super.onClick();
                }
            });
        }

        IconImageButton actionButton = (IconImageButton) view.findViewById(R.id.preference_button);
        if (actionButton != null) {
            // Without a drawable the button is GONE and takes no space. Its listener then stays
            // unset on this bind.
            if (mButtonDrawable != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setImageDrawable(mButtonDrawable);
                actionButton.setOnClickListener(v -> {
                    if (mIsPreferenceEnabled) {
                        if (mButtonClickListener != null) {
                            mButtonClickListener.onClick(v);
                        }
                    } else {
                        super.onClick();
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }

        // 0 means keep the theme color, so fully transparent black cannot be applied this way.
        if (mSummaryTextColor != 0) {
            TextView summary = (TextView) view.findViewById(android.R.id.summary);
            if (summary != null) {
                summary.setTextColor(mSummaryTextColor);
            }
        }
    }
}
