/*
 * Shows a permission explanation dialog in two modes: a prolog before a runtime request, and a
 * system explanation whose positive button opens the app settings instead. The static helpers pass
 * the permission group, the text and, for the second mode, a true flag as trailing objects, which
 * the constructor unpacks and onSaveInstanceState and onCreate carry across recreation. onCreate
 * highlights the app name inside the text, and getContentView then picks an icon by permission
 * group and shows the styled text. A restored instance closes itself once its activity is created.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.base.TopDialogContentFragment;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.calendar.R;

import java.util.Arrays;
import java.util.Locale;

public class PermissionDialogFragment extends TopDialogContentFragment {
    private String mText;
    /**
     * Styled copy of mText built in onCreate; it stays null when mText is empty, and
     * getContentView relies on onCreate having run first.
     */
    private SpannableStringBuilder mStringBuilder;
    private String[] mPermissionGroup;
    /**
     * True only when a third constructor object is passed, as showSystemExplanationDialog does; it
     * switches the positive button to opening app settings and reveals the extra explanation text.
     */
    private boolean mShowSystemExplanation;
    private int mColorBlue;

    public static void showPrologDialog(BaseActivity callingActivity, Fragment callingFragment, OnPositiveButtonClickedListener positiveButtonClickedListener, OnCancelledListener cancelledListener, String[] permissionGroup, String text) {
        // The prolog mode passes only the group and text, so mShowSystemExplanation keeps its
        // default false.
        showDialog(PermissionDialogFragment.class, callingActivity, callingFragment, "TAG:permission.dialog.fragment.prolog", R.string.not_now, R.string.allow, positiveButtonClickedListener, null, cancelledListener, null, permissionGroup, text);
    }

    public static void showSystemExplanationDialog(BaseActivity callingActivity, Fragment callingFragment, OnPositiveButtonClickedListener positiveButtonClickedListener, String[] permissionGroup, String text) {
        showDialog(PermissionDialogFragment.class, callingActivity, callingFragment, "TAG:permission.dialog.fragment.system.explanation", R.string.not_now, R.string.settings, positiveButtonClickedListener, null, null, null, permissionGroup, text, true);
    }

    public PermissionDialogFragment() {
        super();
    }

    public PermissionDialogFragment(int positiveButtonText, int negativeButtonText, Fragment targetFragment, DialogContentFragment.OnPositiveButtonClickedListener positiveButtonClickedListener, DialogContentFragment.OnNegativeButtonClickedListener negativeButtonClickedListener, DialogContentFragment.OnCancelledListener cancelledListener, DialogContentFragment.OnDialogFinishedListener dialogFinishedListener, Object... objects) {
        super(positiveButtonText, negativeButtonText, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, dialogFinishedListener);
        // Objects are read by position: [0] the permission group array, [1] the text, and an
        // optional [2] system-explanation flag; with fewer than two objects all three fields keep
        // their defaults.
        if(objects != null && objects.length >= 2) {
            mPermissionGroup = (String[]) objects[0];
            mText = (String) objects[1];
            if (objects.length == 3) {
                mShowSystemExplanation = (boolean) objects[2];
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fields come from the bundle written by onSaveInstanceState, since the
        // framework rebuilds the fragment through the no-argument constructor, which sets none of
        // them.
        if(savedInstanceState != null) {
            mPermissionGroup = savedInstanceState.getStringArray("key.extra.permission.group");
            mText = savedInstanceState.getString("key.extra.text");
            mShowSystemExplanation = savedInstanceState.getBoolean("key.extra.system.explanation");
        }

        // Under a Russian default locale a separate app name string is used, so the name searched
        // for matches the wording of the text in that locale.
        String appName = !"ru".equals(Locale.getDefault().getLanguage()) ? mActivity.getString(R.string.app_name) : mActivity.getString(R.string.app_name_permission_requests_ru);

        if(!TextUtils.isEmpty(mText)) {
            mStringBuilder = new SpannableStringBuilder(mText);
            // Only the first occurrence is styled, and the span end is exclusive; e.g. an app name
            // of length 6 found at index 12 styles characters 12 to 17.
            if(mText.contains(appName)) {
                int startIndex = mText.indexOf(appName);
                if(startIndex != -1) {
                    // White is used on a dark dialog theme and black on a light one, so the
                    // highlighted name contrasts with the background.
                    @ColorInt int color = Color.WHITE;
                    if(!ThemeUtil.isDialogDarkThemed(Settings.Themecolor.getTheme(mActivity))) {
                        color = Color.BLACK;
                    }

                    int endIndex = startIndex + appName.length();

                    mStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    mStringBuilder.setSpan(new RelativeSizeSpan(1.1f), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    mStringBuilder.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        // Resolved once here from the theme attribute and returned by getPositiveButtonTextColor
        // for the positive button label.
        mColorBlue = getThemedColor(R.attr.permission_color_blue);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A dialog rebuilt from saved state is closed right away instead of being shown again, and
        // handleListenersOrientationChange correspondingly rebinds nothing.
        if(savedInstanceState != null) {
            finishDialogAndPopFragment(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("key.extra.permission.group", mPermissionGroup);
        outState.putString("key.extra.text", mText);
        outState.putBoolean("key.extra.system.explanation", mShowSystemExplanation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPositiveButtonClicked() {
        // In system-explanation mode the button opens the app settings and cancels the dialog
        // itself, returning false instead of running the base positive handling.
        if(mShowSystemExplanation) {
            PermissionGroupHelper.openAppSettings(mActivity);
            cancel();
            return false;
        }

        return super.onPositiveButtonClicked();
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public boolean drawRoundCorners() {
        return true;
    }

    @Override
    protected boolean drawPositiveButtonBold() {
        return true;
    }

    @Override
    protected int getPositiveButtonTextColor() {
        return mColorBlue;
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_permission);
        IconImageView iconView = (IconImageView)view.findViewById(R.id.dialog_permission_group_icon);
        // Arrays.equals compares the groups element by element; a group matching none of the three
        // keeps the image the layout sets.
        if(Arrays.equals(mPermissionGroup, PermissionGroup.CALENDAR)) {
            iconView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_notification_icon_24dp));
        } else if(Arrays.equals(mPermissionGroup, PermissionGroupHelper.getStoragePermissionArray())) {
            iconView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_permission_shield_storage_48dp));
        } else if(Arrays.equals(mPermissionGroup, PermissionGroup.NOTIFICATION)) {
            iconView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_notifications_24dp));
        }
        TextView prolog_textView = (TextView)view.findViewById(R.id.dialog_permission_prolog_text);
        prolog_textView.setText(mStringBuilder);

        if(mShowSystemExplanation) {
            // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX; e.g. 20px
            // becomes 16px, making room for the explanation text that is made visible next.
            prolog_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, prolog_textView.getTextSize() * 0.8f);
            TextView systemExplanation_textView = (TextView)view.findViewById(R.id.dialog_permission_system_explanation_text);
            systemExplanation_textView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // empty
    }
}
