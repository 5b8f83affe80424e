/*
 * Hosts one page of a dialog inside a WrapperDialogFragment and builds the shared frame around the
 * subclass's content view: a card with an optional custom background, a title bar, and negative
 * and positive buttons. showDialog reuses a fragment found under the tag or builds one by
 * reflection, then either loads it into the open wrapper or opens a new wrapper. onCreate and
 * onCreateView resolve the theme, corner radius and colors, size the dialog through padding, and
 * ask the subclass through its overridable hooks what to show. Closing goes through
 * finishDialogAndPopFragment or its variant with explicit return values; both pop the page from
 * the wrapper before the finished listener runs. Button text ids and the caller fragment's tag or
 * id survive recreation through the saved state, while listeners must be restored by the subclass
 * in handleListenersOrientationChange.
 */
package com.welmerel.bizcal.ui.dialogs.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CustomTooltipCompatHandler;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DatePickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MoveToDialogFragment;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;

import java.lang.reflect.Constructor;
import java.util.UUID;

public abstract class DialogContentFragment extends Fragment {
    /**
     * Text color shared by both buttons by default; resolved from the theme in onCreate and
     * replaced by color_pro in onCreateView when the pro-only positive text is used, which also
     * changes what getNegativeButtonTextColor returns from then on.
     */
    private int mButtonDefaultTextColor;
    /**
     * String resource id of the negative button; 0 means the button gets no text and does not
     * count toward showing the button container.
     */
    protected int mNegativeButtonText;
    protected int mPositiveButtonText;
    private ViewGroup mButtonContainer;
    protected TextView mNegativeButton;
    /**
     * Corner radius in pixels, set in onCreate and used for the card and for the top corners of
     * the title bar background.
     */
    protected float mBackgroundRadius;

    protected TextView mPositiveButton;
    protected View mRootView;
    protected BaseActivity mActivity;
    protected boolean mAnimationIsShownOnStart;

    /**
     * Wrapper that hosts this page; it must be set before any close or pop call, and before
     * onCreateView on a restored instance, because those paths dereference it.
     */
    protected WrapperDialogFragment mWrapperDialogFragment;
    /**
     * Fragment that opened the dialog; rebuilt after recreation from the saved tag or id, and
     * tested by the padding rules to tell whether a TopDialogContentFragment is stacked on another
     * dialog page.
     */
    protected Fragment mCallerFragment;

    protected OnPositiveButtonClickedListener mOnPositiveButtonClickedListener;
    protected OnNegativeButtonClickedListener mOnNegativeButtonClickedListener;
    protected OnCancelledListener mOnCancelListener;
    protected OnDialogFinishedListener mDialogFinishedListener;

    /**
     * Shows a dialog of the given subclass under tag, generating a random UUID tag when tag is
     * null or empty so each such call builds a fresh fragment. The trailing arguments reach the
     * subclass as the final Object[] constructor parameter.
     */
    protected static void showDialog(Class<? extends DialogContentFragment> clazz,
                                   BaseActivity activity, Fragment callerFragment, String tag, int negativeButton,
                                   int positiveButton, OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                   OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                   OnCancelledListener onCancelListener, OnDialogFinishedListener onDialogFinishedListener, Object... arguments) {
        String definitiveTag;
        if (TextUtils.isEmpty(tag)) {
            definitiveTag = UUID.randomUUID().toString();
        } else {
            definitiveTag = tag;
        }

        // try to get fragment with given tag
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment already registered under the tag is reused only while it is still added;
        // otherwise a new instance is built.
        DialogContentFragment dialog = (DialogContentFragment) fm.findFragmentByTag(definitiveTag);
        if (dialog == null || !dialog.isAdded()) {
            try {
                // getConstructor finds only a public constructor with exactly this signature, so
                // every subclass shown this way must declare (int, int, Fragment, the four
                // listeners, Object[]); the seven-argument constructor of this class does not
                // match.
                Constructor constructor = clazz.getConstructor(int.class, int.class, Fragment.class, OnPositiveButtonClickedListener.class,
                        OnNegativeButtonClickedListener.class, OnCancelledListener.class, OnDialogFinishedListener.class, Object[].class);
                dialog = (DialogContentFragment) constructor.newInstance(negativeButton, positiveButton, callerFragment,
                        onPositiveButtonClickedListener, onNegativeButtonClickedListener, onCancelListener, onDialogFinishedListener, arguments);
            } catch (Exception e) {
                // Reflection failures are only logged. If nothing was found under the tag, dialog
                // stays null and nothing is shown; a found but not-added instance is still shown.
                LogUtil.logE(definitiveTag, e.getMessage());
            }
        }

        if (dialog != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            WrapperDialogFragment wrapperFragment = (WrapperDialogFragment) fragmentManager.findFragmentByTag(WrapperDialogFragment.TAG);
            // if wrapper exists --> load new content fragment into existing wrapper, else create a new wrapper
            if (wrapperFragment != null && !wrapperFragment.isDismissed()) {
                if (dialog instanceof TopDialogContentFragment) {
                    // show dialog using second wrapper fragment so that top dialog is visible instead of replacing the existing fragment
                    dialog.setWrapperDialogFragment(WrapperDialogFragment.showWrapperDialogFragment(dialog,
                            activity, TopDialogContentFragment.TAG_WRAPPER, definitiveTag));
                } else {
                    // The page keeps a reference to the same wrapper it is loaded into, so its
                    // later close calls pop from that wrapper.
                    dialog.setWrapperDialogFragment(wrapperFragment);
                    wrapperFragment.changeContentFragment(dialog, definitiveTag);
                }

            } else {
                // With no open wrapper a new one is created under WrapperDialogFragment.TAG, the
                // tag the lookup above searches for, so the next showDialog call loads into it.
                dialog.setWrapperDialogFragment(WrapperDialogFragment.showWrapperDialogFragment(dialog,
                        activity, WrapperDialogFragment.TAG, definitiveTag));
            }
        }
    }

    /**
     * No-argument constructor for recreation by the fragment framework; button texts and the
     * caller come back from the saved state, listeners only through
     * handleListenersOrientationChange.
     */
    public DialogContentFragment() {}

    /**
     * Stores ids and listeners only; no view or context work happens here because the fragment is
     * not attached yet.
     */
    public DialogContentFragment(int negativeButton, int positiveButton, Fragment callerFragment,
                                 OnPositiveButtonClickedListener onPositiveButtonClickedListener,
                                 OnNegativeButtonClickedListener onNegativeButtonClickedListener,
                                 OnCancelledListener onCancelListener, OnDialogFinishedListener onDialogFinishedListener) {
        mNegativeButtonText = negativeButton;
        mPositiveButtonText = positiveButton;
        mCallerFragment = callerFragment;
        mOnPositiveButtonClickedListener = onPositiveButtonClickedListener;
        mOnNegativeButtonClickedListener = onNegativeButtonClickedListener;
        mOnCancelListener = onCancelListener;
        mDialogFinishedListener = onDialogFinishedListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity must be assigned before drawRoundCorners and getThemedColor, since both read
        // it; drawRoundCorners would otherwise return false.
        mActivity = (BaseActivity) getActivity();

        if (drawRoundCorners()) {
            mBackgroundRadius = getResources().getDimension(R.dimen.dialog_corner_radius_new);
        } else {
            mBackgroundRadius = getResources().getDimension(R.dimen.dialog_corner_radius);
        }
        // The attribute must point to a color resource, because getThemedColor reads
        // typedValue.resourceId.
        mButtonDefaultTextColor = getThemedColor(R.attr.dialog_positive_negative_buttons);
        // After recreation the constructor did not run, so the button ids come from the keys
        // written in onSaveInstanceState; a missing key reads as 0, which leaves the button
        // without text.
        if (savedInstanceState != null) {
            mNegativeButtonText = savedInstanceState.getInt("key.extra.button.text.negative");
            mPositiveButtonText = savedInstanceState.getInt("key.extra.button.text.positive");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {



        // The caller lookup runs before any view is built because the padding rules below test
        // mCallerFragment.
        if (savedInstanceState != null) {
            // try to get caller fragment using tag
            String callerFragmentTag = savedInstanceState.getString("key.extra.caller.fragment.tag");
            int callerFragmentId = savedInstanceState.getInt("key.extra.caller.fragment.id");
            getCallerFragment(callerFragmentTag, callerFragmentId);
        }

        mRootView = inflateThemedView(R.layout.dialog_content_fragment);

        final CardView card = mRootView.findViewById(R.id.dialog_android_cardview_background);
        final ImageView backgroundImage = mRootView.findViewById(R.id.dialog_android_content_custom_background);

        card.setRadius(mBackgroundRadius);

        // A non-zero drawable replaces the card color; the card color is cleared so the image
        // shows instead.
        if (getBackgroundDrawable() != 0) {
            card.setCardBackgroundColor(null);
            backgroundImage.setImageResource(getBackgroundDrawable());
            backgroundImage.setVisibility(View.VISIBLE);
        } else {
            backgroundImage.setVisibility(View.GONE);
        }


        // Three fixed side paddings in pixels: the small one for a stacked top page in phone
        // portrait, the middle one for ordinary pages in phone landscape, the big one for stacked
        // top pages on smaller tablets and in phone landscape.
        int paddingTopBottom = (int) mActivity.getResources().getDimension(R.dimen.dialog_landscape_additional_padding_small);
        int paddingLeftRight = (int) mActivity.getResources().getDimension(R.dimen.dialog_landscape_additional_padding);
        int paddingStacked = (int) mActivity.getResources().getDimension(R.dimen.dialog_landscape_additional_padding_big);
        if (Util.isTablet(mActivity)) {
            // On wide tablets (sw_dp at least 720) the dialog width is set by computing side
            // padding from a target width in dp, chosen by subclass and orientation.
            if (getResources().getInteger(R.integer.sw_dp) >= 720) {
                boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                int dialogBaseWidth;
                if (portrait) {
                    if (this instanceof DatePickerDialogFragment || this instanceof MoveToDialogFragment) {
                        dialogBaseWidth = 1080;
                    } else {
                        dialogBaseWidth = 760;
                    }
                } else {
                    if (this instanceof DatePickerDialogFragment || this instanceof MoveToDialogFragment) {
                        dialogBaseWidth = 1200;
                    } else if (this instanceof TimePickerDialogFragment) {
                        dialogBaseWidth = 960;
                    } else {
                        dialogBaseWidth = 1060;
                    }
                }
                // A top page stacked over another dialog page gets a target width 80 dp narrower
                // than its base.
                if (this instanceof TopDialogContentFragment && mCallerFragment instanceof DialogContentFragment) {
                    dialogBaseWidth -= 80;
                }
                // Half the spare width in dp, converted to pixels with densityDpi / 160 and
                // clamped at 0. Example: screenWidthDp 1280 and base 1060 at densityDpi 320 give
                // (220 / 2) * 2 = 220 px on each side; a screen narrower than the base gets 0.
                int limit = Math.max(0, Math.round((getResources().getConfiguration().screenWidthDp - dialogBaseWidth) / 2f
                        * (getResources().getDisplayMetrics().densityDpi / 160f)));
                mRootView.setPadding(limit, 0, limit, 0);
            } else {
                if (this instanceof TopDialogContentFragment && mCallerFragment instanceof DialogContentFragment) {
                    mRootView.setPadding(paddingStacked, 0, paddingStacked, 0);
                }
            }
        } else if (Util.isLandscape(mActivity)) {
            // Subclasses returning true from showFullscreenInLandscapeOnPhones get no side padding
            // set here in phone landscape.
            if(!showFullscreenInLandscapeOnPhones()) {
                if (this instanceof TopDialogContentFragment && mCallerFragment instanceof DialogContentFragment) {
                    mRootView.setPadding(paddingStacked, 0, paddingStacked, 0);
                } else {
                    mRootView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
                }
            }
        } else {
            // Phone portrait: only a stacked top page gets side padding; other pages keep the
            // layout's own padding.
            if (this instanceof TopDialogContentFragment && mCallerFragment instanceof DialogContentFragment) {
                mRootView.setPadding(paddingTopBottom, 0, paddingTopBottom, 0);
            }
        }


        final RelativeLayout titleBarLayout = mRootView.findViewById(R.id.dialog_content_fragment_title_bar_layout);

        mButtonContainer = mRootView.findViewById(R.id.dialog_android_button_container);
        mPositiveButton = mRootView.findViewById(R.id.dialog_android_positive_button);
        mNegativeButton = mRootView.findViewById(R.id.dialog_android_negative_button);

        final ViewGroup contentContainer = mRootView.findViewById(R.id.dialog_android_content);
        // The subclass view is inserted at index 0 of the content container, ahead of any children
        // the layout already places there.
        final View contentView = getContentView(savedInstanceState);
        contentContainer.addView(contentView, 0);



        if (Util.isChromeOSOrWindows()) {
            // a primary click outside of the dialog cancels it
            mRootView.setOnGenericMotionListener((v, event) -> {
                // Only a press of the primary button counts; releases, hovers and other buttons
                // return false and pass through.
                if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY && event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
                    int[] loc = new int[2];
                    contentView.getLocationInWindow(loc);
                    // The accepted area spans the content's width and, vertically, extends up by
                    // the title bar height and down by the button container height; a press
                    // outside it cancels.
                    if (event.getX() < loc[0] || event.getX() > loc[0] + contentView.getWidth()
                            || event.getY() < loc[1] - titleBarLayout.getHeight()
                            || event.getY() > loc[1] + contentView.getHeight() + mButtonContainer.getHeight()) {
                        cancel();
                        return true;
                    }
                }
                return false;
            });
        }

        // initTitleBar reads mNegativeButtonText for the home icon tooltip, so the value restored
        // in onCreate is already in place here.
        initTitleBar(mRootView, titleBarLayout);

        // Text and ripple are applied whenever an id is set, but the button becomes visible only
        // through showCancelButton below.
        if (mNegativeButtonText != 0) {
            mNegativeButton.setText(mNegativeButtonText);
            mNegativeButton.setTextColor(getNegativeButtonTextColor());
            mNegativeButton.setBackground(getRipple(getNegativeButtonTextColor()));
        }

        if (showCancelButton()) {
            mNegativeButton.setVisibility(View.VISIBLE);
        }

        // The pro-only text is swapped in only when a subclass supplies one and ProUtil reports
        // feature 7 as not enabled; the swap also changes the shared button color to color_pro and
        // is written into the saved state.
        if (mPositiveButtonText != 0) {
            int bentoPositiveStringId = getPositiveButtonProOnlyText();
            if (bentoPositiveStringId != 0 && !ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mButtonDefaultTextColor = ContextCompat.getColor(mActivity, R.color.color_pro);
                mPositiveButtonText = bentoPositiveStringId;
            }
            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setTextColor(getPositiveButtonTextColor());
            mPositiveButton.setBackground(getRipple(getPositiveButtonTextColor()));
            if (drawPositiveButtonBold()) {
                mPositiveButton.setTypeface(ResourcesCompat.getFont(mActivity, R.font.inter_bold));
            }
        }

        // showPositiveButton defaults to true whenever a positive text id is set.
        if (showPositiveButton()) {
            mPositiveButton.setVisibility(View.VISIBLE);
        }

        // The container is shown when at least one button has a text id and is not GONE; with
        // neither, the empty button row is removed.
        mButtonContainer.setVisibility(mNegativeButtonText != 0 && mNegativeButton.getVisibility() != View.GONE
                || mPositiveButtonText != 0 && mPositiveButton.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);

        mRootView.setBackground(ThemeUtil.getDialogBackgroundDrawable(mActivity));
        return mRootView;
    }

    /**
     * Gets caller fragment using caller Fragment tag if possible, else it looks for the Fragment inside activity using callerFragmentId.
     */
    private void getCallerFragment(String callerFragmentTag, int callerFragmentId) {
        // try to get caller fragment using tag
        if (!TextUtils.isEmpty(callerFragmentTag)) {
            // The tag lookup tries the activity's fragment manager first, then the wrapper's child
            // manager for a caller nested inside the dialog.
            mCallerFragment = mActivity.getSupportFragmentManager().findFragmentByTag(callerFragmentTag);
        }
        // This branch dereferences mWrapperDialogFragment, so the wrapper must already be set
        // whenever a tagged caller is not found at activity level.
        if (mCallerFragment == null && !TextUtils.isEmpty(callerFragmentTag)) {
            // may be a nested child fragment
            mCallerFragment = mWrapperDialogFragment.getChildFragmentManager().findFragmentByTag(callerFragmentTag);
        }

        // For a top page the caller can live inside another wrapper, so each
        // WrapperDialogFragment's child manager is searched and the first match wins.
        if (mCallerFragment == null && this instanceof TopDialogContentFragment) {
            // get inner wrapper dialog and then inner caller fragment
            for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WrapperDialogFragment) {
                    mCallerFragment = fragment.getChildFragmentManager().findFragmentByTag(callerFragmentTag);
                    if (mCallerFragment != null) {
                        break;
                    }
                }
            }
        }

        // The id fallback runs last and only in the activity's fragment manager, matching
        // onSaveInstanceState, which stores an id only for untagged preference fragments.
        if (mCallerFragment == null) {
            if (callerFragmentId != 0) {
                mCallerFragment = mActivity.getSupportFragmentManager().findFragmentById(callerFragmentId);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are not saved in the bundle, so after recreation the subclass must reattach
        // them; without a tag nothing is restored.
        if (savedInstanceState != null) {
            // restore of all listeners after orientation change
            String tag = getTag();
            if (tag != null) {
                handleListenersOrientationChange(tag);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here rather than in onCreateView. A positive click closes with canceled false only
        // when onPositiveButtonClicked returns true; the negative button goes through
        // onNegativeButtonClicked, which cancels.
        mPositiveButton.setOnClickListener(v -> {
            if (onPositiveButtonClicked()) {
                finishDialogAndPopFragment(false);
            }
        });
        mNegativeButton.setOnClickListener(v -> onNegativeButtonClicked());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The tag is preferred because it also resolves nested callers; an id is stored only for a
        // BasePreferenceFragment with a non-zero id, so any other untagged caller cannot be found
        // again after recreation.
        if (mCallerFragment != null) {
            // try to get caller fragment by tag,
            String callerFragmentTag = mCallerFragment.getTag();
            if (!TextUtils.isEmpty(callerFragmentTag)) {
                outState.putString("key.extra.caller.fragment.tag", callerFragmentTag);
            } else {
                // try to get caller fragment by id
                if (mCallerFragment instanceof BasePreferenceFragment) {
                    int callerFragmentId = mCallerFragment.getId();
                    if (callerFragmentId != 0) {
                        outState.putInt("key.extra.caller.fragment.id", callerFragmentId);
                    }
                }
            }
        }
        // Written after the caller keys; the positive id includes any pro-only replacement made in
        // onCreateView.
        outState.putInt("key.extra.button.text.negative", mNegativeButtonText);
        outState.putInt("key.extra.button.text.positive", mPositiveButtonText);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("RestrictedApi")
    private void initTitleBar(View rootView, RelativeLayout titleBarLayout) {
        // -1 is 0xFFFFFFFF, opaque white, used unless SharedColorUtil reports that black text
        // suits the background.
        int titleTextColor = -1;
        // Set by each title element that is displayed; the whole bar is GONE when none is.
        boolean show = false;
        int backgroundColor = getTitleBarBackgroundColorFinal();
        setRoundedCornersBackgroundColor(titleBarLayout, backgroundColor);
        if (SharedColorUtil.isTextColorOnColoredBgBlack(backgroundColor)) {
            titleTextColor = Color.BLACK;
        }
        if (showHomeIcon()) {
            show = true;
            IconImageButton imageViewHome = rootView.findViewById(R.id.dialog_content_fragment_title_icon_home);
            imageViewHome.setImageResource(getHomeIcon());
            imageViewHome.setIconColor(titleTextColor);
            imageViewHome.setVisibility(View.VISIBLE);

            // The home icon's tooltip and content description reuse the negative button's text,
            // falling back to go_back when there is none.
            String homeButtonText;
            if (mNegativeButtonText != 0) {
                homeButtonText = mActivity.getString(mNegativeButtonText);
            } else {
                homeButtonText = mActivity.getString(R.string.go_back);
            }
            CustomTooltipCompatHandler.setTooltipText(imageViewHome, homeButtonText);
            imageViewHome.setContentDescription(homeButtonText);
            if (isHomeIconClickable()) {
                imageViewHome.setOnClickListener(view -> onHomeIconClicked());
            }
        }

        String title = getTitle();

        // A non-null entry array takes precedence over the plain title text view; the title then
        // reaches the screen only through the adapter.
        String[] spinnerItems = showSpinnerEntries();
        if (spinnerItems != null) {
            show = true;
            Spinner spinner = rootView.findViewById(R.id.dialog_content_fragment_title_spinner);
            spinner.setVisibility(View.VISIBLE);
            DialogTitleAdapter adapter = new DialogTitleAdapter(mActivity, title, spinnerItems, showSpinnerTitles(), showSpinnerDropdownEntries());
            spinner.setAdapter(adapter);
            spinner.setSelection(getSpinnerInitPosition(), false);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DialogContentFragment.this.onSpinnerItemSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // The spinner background is tinted with the title color so it follows the same black
            // or white choice as the text.
            spinner.getBackground().setColorFilter(new PorterDuffColorFilter(titleTextColor, PorterDuff.Mode.SRC_ATOP));
        } else if (title != null) {
            show = true;
            TextView textViewTitle = rootView.findViewById(R.id.dialog_content_fragment_title_title);
            textViewTitle.setText(title);
            textViewTitle.setVisibility(View.VISIBLE);
            textViewTitle.setTextColor(titleTextColor);
        }

        String titleButtonText = getTitleSpinnerButtonTitle();
        if (titleButtonText != null) {
            show = true;
            Button spinnerButton = rootView.findViewById(R.id.dialog_content_fragment_title_button_spinner);
            spinnerButton.setVisibility(View.VISIBLE);
            spinnerButton.setText(titleButtonText);
            spinnerButton.setOnClickListener(view -> onTitleSpinnerButtonClicked());
            spinnerButton.setTextColor(titleTextColor);
            spinnerButton.getBackground().setColorFilter(new PorterDuffColorFilter(titleTextColor, PorterDuff.Mode.SRC_ATOP));
        }

        // Each icon method reports whether its icon is shown; the |= keeps the bar visible if any
        // earlier element already was.
        show |= drawActionIcon(rootView.findViewById(R.id.dialog_content_fragment_title_icon_action));
        show |= drawActionIcon2(rootView.findViewById(R.id.dialog_content_fragment_title_icon_action_2));
        show |= drawOverFlowIcon(rootView.findViewById(R.id.dialog_content_fragment_title_icon_action_more));

        titleBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setRoundedCornersBackgroundColor(View backgroundView, int backgroundColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        float radius = mBackgroundRadius;
        // GradientDrawable reads the radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded.
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        gradientDrawable.setColor(backgroundColor);
        backgroundView.setBackground(gradientDrawable);
    }

    /**
     * Returns false until mActivity is set, which onCreate does before calling this.
     */
    public boolean drawRoundCorners() {
        if(mActivity != null) {
            return Settings.Ui.getRoundCorners(mActivity);
        }
        return false;
    }

    public View inflateThemedView(@LayoutRes int layoutId) {
        // A fixed theme from getFixTheme (non-negative) overrides the app-wide theme. With a null
        // parent the attach flag has no effect and the layout root is returned.
        int theme = (getFixTheme() < 0) ? Settings.Themecolor.getTheme(mActivity) : getFixTheme();
        return inflateThemedView(mActivity, layoutId, null, true, theme);
    }

    public static View inflateThemedView(Context context, @LayoutRes int layoutId) {
        return inflateThemedView(context, layoutId, null);
    }

    public static View inflateThemedView(Context context, @LayoutRes int layoutId, ViewGroup parent) {
        return inflateThemedView(context, layoutId, parent, true);
    }

    public static View inflateThemedView(Context context, @LayoutRes int layoutId, ViewGroup parent, boolean attachToParent) {
        // Static calls always use the app-wide theme; no fixed theme applies.
        int theme = Settings.Themecolor.getTheme(context);
        return inflateThemedView(context, layoutId, parent, attachToParent, theme);
    }

    private static View inflateThemedView(Context context, @LayoutRes int layoutId, ViewGroup parent, boolean attachToParent, int theme) {
        View v;
        // theme 1 is inflated with the base Theme_BizCal style
        if (theme == 1) {
            v = LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_BizCal)).inflate(layoutId, parent, attachToParent);
        } else {
            // Any other theme constant is mapped to a style by ThemeUtil.getSelectedThemeStyle;
            // the ContextThemeWrapper affects only views inflated through this call.
            v = LayoutInflater.from(new ContextThemeWrapper(context, ThemeUtil.getSelectedThemeStyle(theme))).inflate(layoutId, parent, attachToParent);
        }
        return v;
    }

    /**
     * Resolves the given color attribute against the dialog's theme and returns the color value.
     */
    protected int getThemedColor(int colorId) {
        Resources.Theme theme;

        TypedValue typedValue = new TypedValue();
        // Same fixed-theme rule as inflateThemedView, but for themes other than 1 the attribute is
        // resolved against the activity's own theme, not the style ThemeUtil would pick.
        int theme1 = (getFixTheme() >= 0) ? getFixTheme() : Settings.Themecolor.getTheme(mActivity);

        if (theme1 == 1) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(mActivity, R.style.Theme_BizCal);
            theme = themeWrapper.getTheme();
            theme.resolveAttribute(colorId, typedValue, true);
            // typedValue.resourceId is non-zero only when the attribute references a resource, so
            // the attribute must point to a color resource, not a literal color.
            return ContextCompat.getColor(themeWrapper, typedValue.resourceId);
        } else {
            theme = mActivity.getTheme();
            theme.resolveAttribute(colorId, typedValue, true);
            return ContextCompat.getColor(mActivity, typedValue.resourceId);
        }
    }

    /**
     * Returns the theme constant, if negative the current appwide theme will be used.
     */
    protected int getFixTheme() {
        return -1;
    }

    public void setOnNegativeButtonClickedListener(OnNegativeButtonClickedListener onNegativeButtonClickedListener) {
        mOnNegativeButtonClickedListener = onNegativeButtonClickedListener;
    }

    public void setOnPositiveButtonClickedListener(OnPositiveButtonClickedListener onPositiveButtonClickedListener) {
        mOnPositiveButtonClickedListener = onPositiveButtonClickedListener;
    }

    /**
     * Always returns true here, so the dialog closes after the listener; an override returning
     * false keeps it open. The listener receives returnValues() before closing, and the finished
     * listener receives it again during the close.
     */
    public boolean onPositiveButtonClicked() {
        if (mOnPositiveButtonClickedListener != null) {
            mOnPositiveButtonClickedListener.onPositiveButtonClicked(returnValues());
        }
        return true;
    }

    /**
     * The disabled state is shown at half opacity; enabling resets the alpha to 1.
     */
    protected void enablePositiveButton(boolean enable) {
        mPositiveButton.setEnabled(enable);
        float alphaValue = 1f;
        if (!enable) {
            alphaValue = 0.5f;
        }
        mPositiveButton.setAlpha(alphaValue);
    }

    protected boolean isPositiveButtonEnabled() {
        return mPositiveButton.isEnabled();
    }

    /**
     * The container decision is made from whether the negative button is VISIBLE, so hiding the
     * positive button while the negative one is INVISIBLE removes the row.
     */
    protected void setPositiveButtonVisible(boolean show) {
        mButtonContainer.setVisibility(show || mNegativeButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        mPositiveButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Only stores the id; the view keeps its text until onCreateView reads the field, and this id
     * is the one saved with the state.
     */
    protected void setPositiveButtonText(int buttonId) {
        mPositiveButtonText = buttonId;
    }

    /**
     * Changes only the view, not mPositiveButtonText, so a recreated dialog shows the stored id
     * again.
     */
    protected void setTextOfPositiveButton(int stringId) {
        mPositiveButton.setText(stringId);
    }

    /**
     * Default color for both buttons; a subclass can override either getter to color one button
     * alone.
     */
    protected int getNegativeButtonTextColor() {
        return mButtonDefaultTextColor;
    }

    protected int getPositiveButtonTextColor() {
        return mButtonDefaultTextColor;
    }

    /**
     * Alpha is chosen per manufacturer and SDK, using case-sensitive substring matches on
     * Build.MANUFACTURER. Example: color 0xFF2196F3 on a device matching none of the names gets
     * alpha 128, giving 0x802196F3.
     */
    private RippleDrawable getRipple(int color) {
        Drawable mask = getRippleMask();
        int alpha;
        if (android.os.Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("HUAWEI")) {
            alpha = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? 56 : 100;
        }  else if (Build.MANUFACTURER.contains("Google")) {
            alpha = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? 156 : 56;
        } else {
            alpha = 128;
        }
        color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        // A null content layer means only the ripple is drawn; the mask clips it to the rounded
        // button shape.
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    private Drawable getRippleMask() {
        float radius = mActivity.getResources().getDimension(R.dimen.dialog_button_corner_radius);
        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape r = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(r);
        // The mask's color is never displayed; only its opaque coverage defines where the ripple
        // may draw.
        shapeDrawable.getPaint().setColor(Color.BLACK);
        return shapeDrawable;
    }

    /**
     * cancel runs first, so the wrapper is popped, the finished listener gets canceled true and
     * the cancel listener runs before the negative listener is called. An override that skips
     * super does none of this.
     */
    @CallSuper
    public void onNegativeButtonClicked() {
        cancel();
        if (mOnNegativeButtonClickedListener != null) {
            mOnNegativeButtonClickedListener.onNegativeButtonClicked();
        }
    }

    /**
     * Only the view changes; mNegativeButtonText is not updated, so the container visibility below
     * follows the stored ids rather than buttonId.
     */
    protected void setNegativeButtonText(int buttonId) {

        if (buttonId == 0) {
            mNegativeButton.setVisibility(View.GONE);
        } else {
            mNegativeButton.setVisibility(View.VISIBLE);
            mNegativeButton.setText(buttonId);
        }
        mButtonContainer.setVisibility(mNegativeButtonText != 0 || mPositiveButtonText != 0 ? View.VISIBLE : View.GONE);
    }

    protected void setNegativeButtonVisible(boolean show) {
        mNegativeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * By default the home icon cancels just like the negative button, but without calling the
     * negative listener.
     */
    @CallSuper
    public void onHomeIconClicked() {
        cancel();
    }

    /**
     * Use this instead of {@link #finishDialogAndPopFragment(boolean)} when you want to cancel the dialog within the dialog content fragment (e.g. when cancel button is clicked).
     */
    public void cancel() {
        // Popping and the finished listener (with canceled true) run before the cancel listener.
        finishDialogAndPopFragment(true);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel();
        }
    }

    /**
     * Called with the adapter position of each spinner selection; empty here.
     */
    @CallSuper
    protected void onSpinnerItemSelected(int position) {}

    public void setDialogFinishedListener(OnDialogFinishedListener dismissListener) {
        mDialogFinishedListener = dismissListener;
    }

    /**
     * Pops this content fragment and passes {@link #returnValues()} to the finished listener.
     */
    protected void finishDialogAndPopFragment(boolean onNegativeButtonClicked) {
        // The pop is requested before the listener runs; the flag reaches the listener as its
        // canceled argument.
        mWrapperDialogFragment.popContentFragment();
        if (mDialogFinishedListener != null) {
            mDialogFinishedListener.onDialogFinished(returnValues(), onNegativeButtonClicked);
        }
    }

    /**
     * This provides a solution on how to define return values in {@link DialogContentFragment.OnDialogFinishedListener} when dialog has been aborted.
     */
    protected void finishDialogAndPopFragmentWithReturnValues(boolean hasBeenAborted, Bundle returnValues) {
        // Same order as finishDialogAndPopFragment, but the bundle comes from the caller instead
        // of returnValues().
        mWrapperDialogFragment.popContentFragment();
        if (mDialogFinishedListener != null) {
            mDialogFinishedListener.onDialogFinished(returnValues, hasBeenAborted);
        }
    }

    /**
     * Null by default, so both the positive listener and the finished listener receive null unless
     * a subclass overrides this.
     */
    protected Bundle returnValues() {
        return null;
    }
    /**
     * Restores the listeners after the fragment has been recreated, e.g. after an orientation change.
     */
    protected abstract void handleListenersOrientationChange(String tag);

    /**
     * A non-null array turns the title into a spinner with these entries.
     */
    protected String[] showSpinnerEntries() {
        return null;
    }

    @DrawableRes
    protected int getHomeIcon() {
        // Right-to-left layouts point back with a forward arrow.
        if (Util.isRightToLeft(mActivity)) {
            return R.drawable.ic_arrow_forward_24dp;
        }
        return R.drawable.ic_arrow_back_24dp;
    }

    protected int getSpinnerInitPosition() {
        return 0;
    }

    /**
     * A non-zero string id replaces the positive text when the pro feature check fails; see
     * onCreateView.
     */
    protected int getPositiveButtonProOnlyText() {
        return 0;
    }

    protected String[] showSpinnerTitles() {
        return null;
    }

    protected String[] showSpinnerDropdownEntries() {
        return null;
    }

    protected String getTitleSpinnerButtonTitle() {
        return null;
    }

    protected void onTitleSpinnerButtonClicked() {}

    protected abstract String getTitle();

    /**
     * The pro-only swap does not change this result, because the text id stays non-zero.
     */
    protected boolean showPositiveButton() {
        return mPositiveButtonText != 0;
    }

    protected boolean showHomeIcon() {
        return false;
    }

    /**
     * By default the cancel button and the home icon are never shown together.
     */
    protected boolean showCancelButton() {
        return !showHomeIcon();
    }

    protected boolean showFullscreenInLandscapeOnPhones() {
        return false;
    }

    /**
     * A non-zero drawable resource replaces the card's background color.
     */
    protected int getBackgroundDrawable() {
        return 0;
    }

    protected int getActionIconDrawable() {
        return 0;
    }

    /**
     * Redraws the first action icon after a subclass changes its drawable or tooltip; the result
     * is ignored, so the title bar's own visibility is not recomputed.
     */
    protected void refreshActionIcon() {
        IconImageButton imageView = mRootView.findViewById(R.id.dialog_content_fragment_title_icon_action);
        drawActionIcon(imageView);
    }

    protected String getActionIconToolTip() {
        return null;
    }

    private boolean drawActionIcon(IconImageButton imageView) {
        boolean shown = false;
        if (imageView != null) {
            if (getActionIconDrawable() != 0) {
                shown = true;
                imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, getActionIconDrawable()));
                // Black on a light title bar, otherwise -1 (white), the same rule the title text
                // uses.
                imageView.setIconColor(SharedColorUtil.isTextColorOnColoredBgBlack(getTitleBarBackgroundColorFinal()) ? Color.BLACK : -1);
                imageView.setVisibility(View.VISIBLE);
                String actionIconTooltip = getActionIconToolTip();
                if (!TextUtils.isEmpty(actionIconTooltip)) {
                    CustomTooltipCompatHandler.setTooltipText(imageView, actionIconTooltip);
                    imageView.setContentDescription(actionIconTooltip);
                }
                // Each redraw sets a new click listener, replacing the previous one.
                imageView.setOnClickListener(view -> onActionIconClicked());
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        return shown;
    }

    @CallSuper
    public void onActionIconClicked() {}

    protected int getActionIcon2Drawable() {
        return 0;
    }

    /**
     * Same as refreshActionIcon for the second slot; the title bar's visibility is again left
     * unchanged.
     */
    protected void refreshActionIcon2() {
        IconImageButton imageView = mRootView.findViewById(R.id.dialog_content_fragment_title_icon_action_2);
        drawActionIcon2(imageView);
    }

    private boolean drawActionIcon2(IconImageButton imageView) {
        boolean shown = false;
        if (imageView != null) {
            if (getActionIcon2Drawable() != 0) {
                shown = true;
                imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, getActionIcon2Drawable()));
                imageView.setIconColor(SharedColorUtil.isTextColorOnColoredBgBlack(getTitleBarBackgroundColorFinal()) ? Color.BLACK : -1);
                imageView.setVisibility(View.VISIBLE);
                String actionIconTooltip = getActionIcon2ToolTip();
                if (!TextUtils.isEmpty(actionIconTooltip)) {
                    CustomTooltipCompatHandler.setTooltipText(imageView, actionIconTooltip);
                    imageView.setContentDescription(actionIconTooltip);
                }
                imageView.setOnClickListener(view -> onActionIcon2Clicked());
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        return shown;
    }

    protected String getActionIcon2ToolTip() {
        return null;
    }

    @CallSuper
    public void onActionIcon2Clicked() {}

    /**
     * Shows the overflow icon if {@link #getOverflowMenu()} returns a menu; a click opens that menu as a popup.
     */
    private boolean drawOverFlowIcon(final IconImageButton iconImageButton) {
        boolean shown = false;
        if (iconImageButton != null) {
            // getOverflowMenu is read again on each click, so the inflated menu reflects its
            // current value.
            if (getOverflowMenu() != 0) {
                shown = true;
                iconImageButton.setVisibility(View.VISIBLE);

                iconImageButton.setIconColor(SharedColorUtil.isTextColorOnColoredBgBlack(getTitleBarBackgroundColorFinal()) ? Color.BLACK : -1);
                String overflowMenuTooltip = mActivity.getString(R.string.more_options);
                CustomTooltipCompatHandler.setTooltipText(iconImageButton, overflowMenuTooltip);
                iconImageButton.setContentDescription(overflowMenuTooltip);
                iconImageButton.setOnClickListener(view -> {
                    // A new PopupMenu is created per click, anchored to the icon.
                    PopupMenu mPopupMenu = new PopupMenu(mActivity, iconImageButton);
                    mPopupMenu.getMenuInflater().inflate(getOverflowMenu(), mPopupMenu.getMenu());
                    mPopupMenu.setOnMenuItemClickListener(this::onOverflowMenuItemClicked);
                    mPopupMenu.show();
                });

            } else {
                iconImageButton.setVisibility(View.GONE);
            }
        }
        return shown;
    }

    /**
     * Menu resource id; 0 hides the overflow icon.
     */
    public int getOverflowMenu() {
        return 0;
    }

    /**
     * Passed as the PopupMenu item listener; returning false reports the click as not handled.
     */
    public boolean onOverflowMenuItemClicked(MenuItem item) {
        return false;
    }

    /**
     * 0 means use the default from getTitleBarBackgroundColorFinal, so fully transparent black
     * cannot be requested.
     */
    public int getTitleBarBackgroundColor() {
        return 0;
    }

    /**
     * Changes only the view; getTitle is unchanged, and showTitle overwrites this text with
     * getTitle().
     */
    protected void setTitle(String title) {
        TextView textViewTitle = mRootView.findViewById(R.id.dialog_content_fragment_title_title);
        if (textViewTitle != null) {
            textViewTitle.setText(title);
        }
    }

    protected void setTitleSpinnerButtonText(String title) {
        Button spinnerButton = mRootView.findViewById(R.id.dialog_content_fragment_title_button_spinner);
        if (spinnerButton != null) {
            spinnerButton.setText(title);
        }
    }

    protected void showSpinnerTitle(boolean show) {
        View view = mRootView.findViewById(R.id.dialog_content_fragment_title_spinner);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 when the layout has no spinner view; otherwise the Spinner's selected position, which is
     * also -1 (AdapterView.INVALID_POSITION) with no selection.
     */
    protected int getSpinnerTitleSelection() {
        Spinner titleSpinner = mRootView.findViewById(R.id.dialog_content_fragment_title_spinner);
        int position = -1;
        if (titleSpinner != null) {
            position = titleSpinner.getSelectedItemPosition();
        }
        return position;
    }

    protected void showTitle(boolean show) {
        TextView textViewTitle = mRootView.findViewById(R.id.dialog_content_fragment_title_title);
        if (textViewTitle != null) {
            // The text is refreshed from getTitle on each call, replacing any text set through
            // setTitle.
            textViewTitle.setText(getTitle());
            textViewTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dark dialog themes read dialog_bg from the activity theme, light ones use white; the
     * app-wide theme decides even when getFixTheme fixes another.
     */
    private int getTitleBarBackgroundColorFinal() {
        int color = getTitleBarBackgroundColor();
        if (color == 0) {
            if (ThemeUtil.isDialogDarkThemed(Settings.Themecolor.getTheme(mActivity))) {
                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.dialog_bg, typedValue, true);
                color = ContextCompat.getColor(mActivity, typedValue.resourceId);
            } else {
                color = Color.WHITE;
            }
        }
        return color;
    }

    /**
     * Called once per onCreateView with the saved state; the returned view must have no parent,
     * because it is added to the content container.
     */
    protected abstract View getContentView(Bundle savedInstanceState);

    protected void setAnimationIsShownOnStart(boolean isShowAnimationOnStart) {
        mAnimationIsShownOnStart = isShowAnimationOnStart;
    }

    protected boolean isHomeIconClickable() {
        return true;
    }

    /**
     * Flags 0 request no special behavior; nothing happens when the view is null or the manager is
     * unavailable.
     */
    protected void showSoftKeyboard(View focusableView) {
        if (focusableView != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(focusableView, 0);
            }
        }
    }

    protected void hideSoftKeyboard(View focusableView) {
        if (focusableView != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusableView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Called by showDialog right after creating or reusing the page, before any close call can
     * run.
     */
    public void setWrapperDialogFragment(@NonNull WrapperDialogFragment dialogFragment) {
        mWrapperDialogFragment = dialogFragment;
    }

    public boolean allowBackPressToCancel() {
        return true;
    }

    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean drawPositiveButtonBold() {
        return false;
    }

    /**
     * canceled is true after cancel(), false after the positive button, and hasBeenAborted in the
     * variant with explicit return values.
     */
    public interface OnDialogFinishedListener {
        void onDialogFinished(@Nullable Bundle returnValue, boolean canceled);
    }

    /**
     * Receives returnValues() at click time, before the dialog closes.
     */
    public interface OnPositiveButtonClickedListener {
        void onPositiveButtonClicked(@Nullable Bundle returnValue);
    }

    public interface OnNegativeButtonClickedListener {
        void onNegativeButtonClicked();
    }

    public interface OnCancelledListener {
        void onCancel();
    }
}
