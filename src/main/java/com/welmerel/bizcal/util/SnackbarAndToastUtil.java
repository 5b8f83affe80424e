package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Messages for the user: snackbars that show long texts in full, and toasts in one dark look
 * whatever the theme.
 */
public abstract class SnackbarAndToastUtil {

    /**
     * Lines a snackbar text may take before it is cut.
     */
    private static final int SNACKBAR_MAX_LINES = 5;

    /**
     * @param duration Snackbar.LENGTH_SHORT (-1), LENGTH_LONG (0) or LENGTH_INDEFINITE (-2)
     */
    public static void showExtendedSnackbar(Activity activity, String text, int duration) {
        showExtendedSnackbar(activity, text, duration, 0, null);
    }

    /**
     * With an action text and listener the snackbar offers that action; a text id of 0 gives
     * none.
     */
    public static void showExtendedSnackbar(Activity activity, String text, int duration, int actionTextResId, View.OnClickListener actionListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(SNACKBAR_MAX_LINES);
        if (actionTextResId != 0 && actionListener != null) {
            snackbar.setAction(actionTextResId, actionListener);
        }
        snackbar.show();
    }

    /**
     * Short toast with light text on a dark rounded background.
     */
    public static void showDarkToast(Context context, String text) {
        if (context == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        int horizontal = (int) (16 * density);
        int vertical = (int) (10 * density);
        textView.setPadding(horizontal, vertical, horizontal, vertical);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xe6303030);
        background.setCornerRadius(24 * density);
        textView.setBackground(background);

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        //noinspection deprecation
        toast.setView(textView);
        toast.show();
    }
}
