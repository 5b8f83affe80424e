/*
 * Hosts the settings screens as preference fragments in one container and keeps its own back
 * stack, as two parallel lists of fragment class names and toolbar titles. The first screen comes
 * from the optional "initialFragment" and "initialTitle" intent extras, or defaults to
 * SettingsFragment. onPreferenceStartFragment pushes the calling screen, onBackPressed pops it,
 * and changeToFragment does the swap in both directions. Both lists and the title are saved with
 * the instance state and read back on recreation. Dialog results are passed back to the current
 * fragment through mFragment.
 */
package com.welmerel.bizcal.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.preference.ColorPreference;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;

/**
 * Handles preference clicks that name a fragment by opening that fragment inside this activity
 * instead of a new one.
 */
public class SettingsActivity extends BaseActivity implements
		PreferenceFragmentCompat.OnPreferenceStartFragmentCallback{

	/**
	 * The fragment currently shown in R.id.settings_content; it is replaced on every screen change
	 * and found again after recreation.
	 */
	public BasePreferenceFragment mFragment;
	/**
	 * Parallel stacks with the same length, where each index holds a screen's class name and the
	 * title it showed.
	 */
	private ArrayList<String> mBackStack, mTitleBackStack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_settings);

			// Finishing and returning here skips creating the back stacks, so nothing else in this
			// method runs.
			if(StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(this)){
				//settings must not be open, when the calendar permission is mandatory but missing
				finish();
				return;
			}

			getWindow().setBackgroundDrawable(null);
			// On recreation the FragmentManager restores the shown fragment itself, so a new one
			// is only built on the first launch.
			if(savedInstanceState == null) {
				//initiate back stacks on first call, otherwise the preferenceFragment is reloaded automatically
				mBackStack = new ArrayList<>(3);
				mTitleBackStack = new ArrayList<>(3);
				
				//show initial fragment
				//get values from intent, if they exist
				Intent intent = getIntent();
				String fragmentClass;
				String displayedTitle;
				if (intent.hasExtra("initialFragment")) {
					fragmentClass = intent.getStringExtra("initialFragment");
					displayedTitle = intent.hasExtra("initialTitle") ?
							intent.getStringExtra("initialTitle") : getString(R.string.settings);
				} else {
					fragmentClass = SettingsFragment.class.getName();
					displayedTitle = getString(R.string.settings);
				}
				FlurryUtil.logActivityScreenView(this);
				// Passing a fresh SettingsFragment as the old fragment pushes the main screen as
				// the stack's single base entry, so the stack size is 1 while the first screen
				// shows.
				changeToFragment(new SettingsFragment(), fragmentClass, null, displayedTitle);
			}
			else{
				mToolbar.setTitle(savedInstanceState.getString("title"));
				mBackStack = savedInstanceState.getStringArrayList("backstack");
				mTitleBackStack = savedInstanceState.getStringArrayList("titlebackstack");
				// Takes the fragment the FragmentManager restored, so dialog results and back
				// navigation keep reaching the visible screen.
				mFragment = (BasePreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.settings_content);
			}

			// set color to selected values
			ThemeUtil.updateNavigationBarColor(this);
			ThemeUtil.updateStatusBarIconColor(this, Color.TRANSPARENT);
			ThemeUtil.updateToolbarElevation(this, mToolbar);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored with both stacks so onCreate can rebuild the same navigation state after
		// recreation.
		outState.putString("title", mToolbar.getTitle().toString());
		outState.putStringArrayList("backstack", mBackStack);
		outState.putStringArrayList("titlebackstack", mTitleBackStack);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		int id = menuItem.getItemId();

		// The toolbar's up arrow behaves like the back key, stepping one screen back.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Opens a dialog for a preference; the request id is the preference order plus 10000, so order
	 * 3 gives 10003, or -1 with an empty key when there is no preference.
	 */
	public void callStartActivityForResult(Preference pref, Class<? extends BaseDialogFragment> fragmentClass,
	                                       Bundle args) {
		int ownId = pref != null ? pref.getOrder() + 10000 : -1;
		String dataKey = pref != null ? pref.getKey() : "";
		// Without a current fragment, nothing is opened.
		if(mFragment != null) {
			DialogActivity.open(mFragment, ownId, fragmentClass, args, dataKey);
		}
	}

	/**
	 * Pass a non-null old fragment to go forward, which pushes it, or null when going back so
	 * nothing is pushed.
	 */
	private void changeToFragment(PreferenceFragmentCompat oldFragment, String fragmentClass, Bundle args,
	                             String displayedTitle) {
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction transaction = fragMgr.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		if (oldFragment != null) {
			//save current fragment and its title to back stack
			mBackStack.add(oldFragment.getClass().getName());
			// The title is read before setTitle below, so it is the title of the screen being
			// left.
			mTitleBackStack.add(mToolbar.getTitle().toString());
		}

		//set new fragment
		mFragment = (BasePreferenceFragment) Fragment.instantiate(this, fragmentClass, args);
		transaction.replace(R.id.settings_content, mFragment);
		// Allowing state loss lets the swap run even after the instance state was saved, instead
		// of throwing.
		transaction.commitAllowingStateLoss();

		mToolbar.setTitle(displayedTitle);
	}

	@Override
	public void onBackPressed() {
		// Size 1 means only the base entry is left, so back leaves the activity; for example,
		// after one sub-screen the stack is 2, back pops to 1, and the next back finishes.
		if (mBackStack.size() == 1) {
			//close the activity in case it's the initial fragment
			super.onBackPressed();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			changeToFragment(null,
					//take top of stack
					mBackStack.remove(mBackStack.size() - 1),
					null,
					//take top of stack
					mTitleBackStack.remove(mTitleBackStack.size() - 1));
			restartIfNeeded();
		}
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		// Returning true tells the preference library that navigation was handled here.
		changeToFragment(caller, pref.getFragment(), pref.getExtras(), pref.getTitle().toString());
		return true;
	}

    /**
     * Applies a colour picked in a dialog to the ColorPreference named by the result's key.
     */
    public void setColorToPref(Bundle extras) {
        if(extras != null) {
            String key = extras.getString("content_untouched_value_string");
            // Falls back to Color.TRANSPARENT when the result carries no colour.
            int color = extras.getInt("content_selected_color", Color.TRANSPARENT);

            ColorPreference colorPref = (ColorPreference) mFragment.findPreference(key);
            if(colorPref != null) {
				colorPref.setValue(color);
				colorPref.refreshPreview();
            }

        }
    }
}
