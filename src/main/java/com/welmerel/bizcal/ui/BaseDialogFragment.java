/*
 * Wraps a subclass's content in a shared dialog frame with a toolbar and up to two text buttons,
 * inside the hosting DialogActivity. onCreate stores the host, sets its window background and
 * picks the toolbar content color from the theme setting. onCreateView inflates the frame, applies
 * any button text and listeners stored earlier, inserts the view from getContentView and styles
 * the toolbar. The button setters work before or after the view exists, because they store their
 * arguments in fields that onCreateView replays. refreshActionBar and setToolbarColor recolor the
 * title, navigation icon and overflow icon.
 */
package com.welmerel.bizcal.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.DrawerIconDrawable;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public abstract class BaseDialogFragment extends Fragment {

    /**
     * Set in onCreate by casting the host activity, so a host that is not a DialogActivity throws
     * ClassCastException there.
     */
    protected DialogActivity mActivity;

    protected Toolbar mToolbar;
    protected ViewGroup mDialogContent;
    protected TextView mPositiveButton;
    protected TextView mNegativeButton;
    protected View mSpaceTop;
    protected View mSpaceBottom;
    private View mDividerHorizontal;
    private ViewGroup mButtonContainer;
    /**
     * Text and listeners are kept so that setter calls made before onCreateView still take effect
     * once the button views exist.
     */
    private String mNegativeText;
    private View.OnClickListener mNegativeListener;
    private String mPositiveText;
    private View.OnClickListener mPositiveListener;

    /**
     * Color for the toolbar title and icons, taken from the theme in onCreate and replaced only by
     * setToolbarColor.
     */
    private int mActionbarContentColor;

    private DrawerIconDrawable mDrawerIconDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity)getActivity();
        if(mActivity != null) {
            mActivity.getWindow().setBackgroundDrawable(ThemeUtil.getDialogBackgroundDrawable(mActivity));
        }
        mActionbarContentColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_base, container, false);
        mDividerHorizontal = layout.findViewById(R.id.dialog_divider_horizontal);
        mSpaceTop = layout.findViewById(R.id.dialog_space_top);
        mSpaceBottom = layout.findViewById(R.id.dialog_space_bottom);
        mButtonContainer = (ViewGroup) layout.findViewById(R.id.dialog_button_container);
        mPositiveButton = (TextView) layout.findViewById(R.id.dialog_positive_button);
        mNegativeButton = (TextView) layout.findViewById(R.id.dialog_negative_button);

        // Replays earlier setter calls; if none were made, both texts are null, so both buttons,
        // the divider and the button container end up GONE.
        setPositiveButton(mPositiveText, mPositiveListener);
        setNegativeButton(mNegativeText, mNegativeListener);

        mDialogContent = (ViewGroup) layout.findViewById(R.id.dialog_content);
        View contentView = getContentView(inflater, mDialogContent, savedInstanceState);
        // Index 1 puts the subclass view after the container's first child, so the layout's
        // content container must already hold at least one child or addView throws.
        mDialogContent.addView(contentView, 1);

        mToolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        mDrawerIconDrawable = new DrawerIconDrawable(getResources());
        mDrawerIconDrawable.setParameter(1.0f);
        mDrawerIconDrawable.setStrokeColor(ContextCompat.getColor(mActivity, R.color.dialog_title));
        mToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(mActivity, Settings.Themecolor.getTheme(mActivity))));
        mToolbar.setNavigationIcon(mDrawerIconDrawable);
        mToolbar.setNavigationOnClickListener(view -> callFinish());

        mToolbar.setOnMenuItemClickListener(item -> onOptionsItemSelected(item));
        inflateMenu(mToolbar);
        // Replaces the navigation icon set just above with null when the tag is null or matches
        // the activity's start fragment.
        refreshActionBar();

        if(Util.isChromeOSOrWindows()) {
            // Close the dialog when the primary mouse button is pressed outside the dialog content
            layout.setOnGenericMotionListener((view, motionEvent) -> {
                if(motionEvent.getButtonState() == MotionEvent.BUTTON_PRIMARY && motionEvent.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
                    int[] location = new int[2];
                    mDialogContent.getLocationInWindow(location);
                    // Worked example: with the content top at y=200 and height 400, presses above
                    // 184 or below 584 count as outside and close the dialog.
                    if(motionEvent.getY() < location[1] - 16 || motionEvent.getY() > location[1] + mDialogContent.getHeight() - 16) {
                        mActivity.onBackPressed();
                        return true;
                    }
                }
                return false;
            });
        }

        return layout;
    }

    /**
     * Runs when the toolbar navigation icon is clicked.
     */
    public abstract void callFinish();

    /**
     * Hook for subclasses to add toolbar menu items, whose clicks go to onOptionsItemSelected; by
     * default no items are added.
     */
    public void inflateMenu(Toolbar toolbar) {

    }

    /**
     * Read by refreshActionBar each time it runs, so a changed title shows after the next refresh.
     */
    public abstract String getTitle(Resources r);

    protected abstract View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Does nothing until onCreateView has assigned mToolbar. The navigation icon is shown only for
     * a fragment whose tag is non-null and differs from the activity's start fragment.
     */
    protected void refreshActionBar() {
        if(mToolbar != null) {
            mDrawerIconDrawable = (DrawerIconDrawable) Util.colorizeDrawable(mDrawerIconDrawable, mActionbarContentColor);
            mToolbar.setTitle(getTitle(mActivity.getResources()));
            mToolbar.setTitleTextColor(mActionbarContentColor);
            mToolbar.setNavigationIcon(getTag() != null && !getTag().equals(mActivity.getStartFragment()) ? mDrawerIconDrawable : null);
            mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), mActionbarContentColor));

            ThemeUtil.updateToolbarElevation(mActivity, mToolbar);
        }
    }

    /**
     * Transparent or black falls back to the theme's toolbar color; any other color gets a content
     * color chosen for contrast with it. Returns that content color. Needs mToolbar, so call it
     * only after onCreateView.
     */
    protected int setToolbarColor(int color) {
        if(color != Color.TRANSPARENT && color != Color.BLACK) {
            mActionbarContentColor = SharedColorUtil.getTextColorForBackground(color);
            mToolbar.setBackground(new ColorDrawable(color));
        } else {
            int whichTheme = Settings.Themecolor.getTheme(mActivity);
            mActionbarContentColor  = ThemeUtil.getActionbarContentColor(mActivity, whichTheme);
            mToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(mActivity, whichTheme)));
        }
        mDrawerIconDrawable = (DrawerIconDrawable) Util.colorizeDrawable(mDrawerIconDrawable, mActionbarContentColor);
        mToolbar.setTitleTextColor(mActionbarContentColor);
        mToolbar.setNavigationIcon(getTag() != null && !getTag().equals(mActivity.getStartFragment()) ? mDrawerIconDrawable : null);
        mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), mActionbarContentColor));
        return mActionbarContentColor;
    }

    public void setPositiveButton(int stringRes, View.OnClickListener listener) {
        // getString needs the fragment attached to a context, so the resource overloads throw
        // IllegalStateException before attachment.
        String text = getString(stringRes);
        setPositiveButton(text, listener);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        if(mPositiveButton != null) {
            // A null text hides the button, but the listener is still attached.
            mPositiveButton.setVisibility(text != null ?  View.VISIBLE : View.GONE);
            if(text != null) {
                mPositiveButton.setText(text);
            }
            mPositiveButton.setOnClickListener(listener);
            setDividerVisibility();
        }
    }

    public void setNegativeButton(int stringRes, View.OnClickListener listener) {
        String text = getString(stringRes);
        setNegativeButton(text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        mNegativeText = text;
        mNegativeListener = listener;
        if(mNegativeButton != null) {
            mNegativeButton.setVisibility(text != null ?  View.VISIBLE : View.GONE);
            if(text != null) {
                mNegativeButton.setText(text);
            }
            mNegativeButton.setOnClickListener(listener);
            setDividerVisibility();
        }
    }

    /**
     * Reads both button views, which onCreateView assigns before replaying either setter, so
     * neither is null here.
     */
    private void setDividerVisibility() {
        if(mNegativeButton.getVisibility() == View.GONE && mPositiveButton.getVisibility() == View.GONE) {
            mDividerHorizontal.setVisibility(View.GONE);
            mButtonContainer.setVisibility(View.GONE);
        } else {
            mDividerHorizontal.setVisibility(View.VISIBLE);
            mButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
