/*
 * Base for content fragments hosted by MainActivity that keeps its own options-menu flag, saves it
 * in instance state and restores it on recreation, and turns the menu off on detach. Subclasses
 * supply the up indicator, main menu, position and time update; action mode and key handling
 * default to none.
 */
package com.welmerel.bizcal.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

public abstract class BaseContentFragment extends Fragment {

    protected MainActivity mActivity;
    private boolean mHasMenu = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any host other than MainActivity makes this cast throw ClassCastException.
        mActivity = (MainActivity) getActivity();
        // A new fragment shows a menu; a restored one uses the saved flag, and true if the key is
        // missing.
        setHasOptionsMenu(savedInstanceState == null || savedInstanceState.getBoolean("hasMenu", true));
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Goes through the override, so the recorded flag is false too and state saved after
        // detach restores without a menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        // Recorded here so onSaveInstanceState can persist the latest value.
        mHasMenu = hasMenu;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasMenu", mHasMenu);
    }

    public abstract boolean showUpIndicator();
    public abstract boolean showMainMenu();

    public abstract int getFragmentPosition();

    public abstract void updateShownTime(boolean snap, boolean fromNullTime);

    /**
     * Defaults: no active action mode, and key events are left unhandled for subclasses to
     * override.
     */
    public boolean hasActiveActionMode() {
        return false;
    }

    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        return false;
    }
}
