/*
 * Hosts a stack of DialogContentFragment children inside one dialog, tracked by a stack of
 * fragment tags whose top is the current fragment. changeContentFragment pushes and slides a new
 * child in, and popContentFragment removes the top child and reveals the one below. When only one
 * child is left, popContentFragment hands control back to the activity. The tag stack goes into
 * the saved state and is read back in onCreate, where the restored children are relinked and the
 * top one becomes current again. The back key and other key presses are routed to the current
 * child.
 */
package com.welmerel.bizcal.ui.dialogs.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class WrapperDialogFragment extends DialogFragment {
    public static final String TAG = WrapperDialogFragment.class.getName();

    protected BaseActivity mActivity;

    /**
     * The top tag always names mCurrentContentFragment. Its size drives popContentFragment's three
     * cases.
     */
    private final Stack<String> mContentFragmentTagStack = new Stack<>();

    private DialogContentFragment mCurrentContentFragment;
    private String mCurrentContentFragmentTag;

    /**
     * These two fields are the debounce state for forwarding keyboard shortcuts.
     */
    private long mLastKeyboardEventTime;
    private int mLastKeyboardKeyCode;

    /**
     * Set once in onDismiss. showWrapperDialogFragment reads it to decide whether to create a new
     * wrapper instead of reusing this one.
     */
    private boolean mDismissed;


    public WrapperDialogFragment() {
    }

    /**
     * Holds the first content fragment and its tag until onCreateDialog adds them as a child.
     */
    public WrapperDialogFragment(DialogContentFragment contentFragment, String fragmentTag) {
        mCurrentContentFragment = contentFragment;
        mCurrentContentFragmentTag = fragmentTag;
    }

    /**
     * Reuses the wrapper already registered under wrapperDialogTag while it is added and not
     * dismissed. In that case contentFragment is not used here, and only the existing wrapper is
     * returned.
     */
    public static WrapperDialogFragment showWrapperDialogFragment(DialogContentFragment contentFragment, BaseActivity activity, String wrapperDialogTag, String contentFragmentTag) {
        WrapperDialogFragment wrapperFragment = (WrapperDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(wrapperDialogTag);
        if (wrapperFragment == null || !wrapperFragment.isAdded() || wrapperFragment.isDismissed()) {
            wrapperFragment = new WrapperDialogFragment(contentFragment, contentFragmentTag);
            activity.changeDialogFragment(wrapperFragment, wrapperDialogTag);
        }
        return wrapperFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity, or this cast throws.
        mActivity = (BaseActivity) getActivity();

        if (savedInstanceState != null) {
            // Rebuilds the tag stack in its saved order, so peek gives the tag that was on top
            // before recreation.
            List<String> list = savedInstanceState.getStringArrayList("key.extra.content.fragment.tag.stack");
            mContentFragmentTagStack.addAll(list);

            if (!mContentFragmentTagStack.isEmpty()) {
                String topFragmentTag = mContentFragmentTagStack.peek();

                Collection<Fragment> fragments = getChildFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof DialogContentFragment) {
                        ((DialogContentFragment) fragment).setWrapperDialogFragment(this);

                        // Every restored child gets a link back to this wrapper, but only the
                        // child tagged with the top tag becomes current.
                        if (fragment.getTag() != null && fragment.getTag().equals(topFragmentTag)) {
                            mCurrentContentFragment = (DialogContentFragment) fragment;
                        }
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After recreation the child fragment manager restores the children itself, so adding the
        // first fragment again would duplicate it.
        if (savedInstanceState == null) {
            addContentFragment(mCurrentContentFragment, mCurrentContentFragmentTag);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The window resizes when the soft keyboard opens, so the content is not covered.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // With cancelling off, the back key reaches the key listener below and goes through
        // cancelContentFragment instead of closing the whole dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Reacts only on key release of a press that was not cancelled, so one press cancels
            // once. Returning true consumes the event.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                cancelContentFragment();
                return true;
            }

            // Ignore the same key repeated within 200 ms so a shortcut is handled only once.
            if (mCurrentContentFragment != null && (System.currentTimeMillis() - mLastKeyboardEventTime > 200 || keyCode != mLastKeyboardKeyCode)) {
                    mLastKeyboardEventTime = System.currentTimeMillis();
                    mLastKeyboardKeyCode = keyCode;
                    // The current child's handleShortcuts decides whether the key is consumed.
                    // Example: the same key 150 ms after the last one returns false, while a
                    // different key passes at once.
                    return mCurrentContentFragment.handleShortcuts(keyCode, event);
            }
            return false;
        });

        return dialog;
    }

    @Override
    public int getTheme() {
        // The dialog theme follows the app's theme setting, dark or light, as judged by ThemeUtil.
        if (ThemeUtil.isDialogDarkThemed(Settings.Themecolor.getTheme(mActivity))) {
            return R.style.Theme_BizCal_Android_Dialog_Dark;
        } else {
            return R.style.Theme_BizCal_Android_Dialog_Light;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view through the theme-aware inflation below and ignores the given inflater
        // and container.
        return inflateThemedView(mActivity, R.layout.dialog_wrapper_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the stack into an ArrayList because a Bundle stores string lists only in that
        // type. It is read back in onCreate under the same key.
        outState.putStringArrayList("key.extra.content.fragment.tag.stack", new ArrayList<>(mContentFragmentTagStack));
        super.onSaveInstanceState(outState);
    }

    private void cancelContentFragment() {
        // The current child decides whether back may cancel it. Otherwise the back press is
        // swallowed.
        if (mCurrentContentFragment.allowBackPressToCancel()) {
            mCurrentContentFragment.cancel();
        }
    }

    /**
     * Adds the first child with no animation and no hide, since nothing sits beneath it yet.
     */
    private void addContentFragment(DialogContentFragment fragment, String fragmentTag) {
        mContentFragmentTagStack.add(fragmentTag);
        getChildFragmentManager().beginTransaction().add(R.id.dialog_android_fragment_container, fragment, fragmentTag).commit();
        mCurrentContentFragment = fragment;
    }

    /**
     * The tag is pushed before the commit, so the stack and mCurrentContentFragment agree when
     * this returns. A normal fragment hides the current one and slides in: in left-to-right
     * layouts it enters from the right and the old one leaves left, mirrored for right-to-left. A
     * TopDialogContentFragment, or the first fragment, is simply added.
     */
    public void changeContentFragment(DialogContentFragment fragment, String fragmentTag) {
        mContentFragmentTagStack.add(fragmentTag);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mCurrentContentFragment != null && !(fragment instanceof TopDialogContentFragment)) {
            fragment.setAnimationIsShownOnStart(true);
            if (Util.isRightToLeft(mActivity)) {
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            transaction.hide(mCurrentContentFragment);
        }
        transaction.add(R.id.dialog_android_fragment_container, fragment, fragmentTag).commit();
        mCurrentContentFragment = fragment;
    }

    public void popContentFragment() {
        // With one tag left the activity pops the whole dialog. With more, the top is removed and
        // the one below is revealed. An empty stack dismisses directly.
        if (mContentFragmentTagStack.size() == 1) {
            mActivity.popParentDialogFragment();
        } else if (mContentFragmentTagStack.size() > 1) {
            mContentFragmentTagStack.pop();

            // After the pop, peek gives the tag of the fragment to return to.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(mContentFragmentTagStack.peek());
            if (fragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The animations run opposite to changeContentFragment. The fragment below is
                // shown again only for a normal fragment, since a top fragment never hid it.
                if (!(mCurrentContentFragment instanceof TopDialogContentFragment)) {
                    if (Util.isRightToLeft(mActivity)) {
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                    transaction.show(fragment);
                }
                transaction.remove(mCurrentContentFragment).commit();
                mCurrentContentFragment = (DialogContentFragment) fragment;
            }
        } else {
            dismiss();
        }
    }

    /**
     * A theme setting of 1 inflates through a ContextThemeWrapper with Theme_BizCal. Any other
     * value uses the given context's own theme.
     */
    public static View inflateThemedView(Context activity, int layoutId) {
        if (Settings.Themecolor.getTheme(activity) == 1) {
            return View.inflate(new ContextThemeWrapper(activity, R.style.Theme_BizCal), layoutId, null);
        } else {
            return View.inflate(activity, layoutId, null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mDismissed = true;
    }

    public boolean isDismissed() {
        return mDismissed;
    }

}
