/*
 * Hosts a stack of BaseDialogFragment screens in a single activity that is started through
 * getIntent or open, with the start fragment's class name in the intent. onCreate instantiates
 * that fragment with the whole intent extras as its arguments. On recreation it instead restores
 * the tag and request-code stacks and hides every fragment but the top one. changeFragment pushes
 * a fragment and hides the current one. finish(int, Intent) pops back to the previous fragment and
 * hands it the result through onActivityResult with the stored request code. When only one
 * fragment is left, it sets the activity result and closes. Up to three untouched strings are
 * copied from the starting intent into every result.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.configuration.WidgetThemeDialogFragment;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Stack;

public class DialogActivity extends BaseActivity {

	private BaseDialogFragment mCurrentFragment;

	/**
	 * Parallel stacks: entry i holds a fragment's tag and the request code it was opened with, and
	 * the start fragment uses -1.
	 */
	private final Stack<String> mFragmentTagStack = new Stack<>();
	private final Stack<Integer> mRequestCodeStack = new Stack<>();

	/**
	 * Accepts at most three untouched values and throws IllegalArgumentException for more; an
	 * empty extras bundle is not copied.
	 */
	public static Intent getIntent(Context context, Class<? extends BaseDialogFragment> fragment,
								   Bundle extras, String... untouchedValues) {
		if (untouchedValues.length > 3) {
			throw new IllegalArgumentException("more than 3 values aren't allowed");
		}
		Intent intent = new Intent(context, DialogActivity.class);

		if (extras != null && !extras.isEmpty()) {
			intent.putExtras(extras);
		}
		intent.putExtra("mStartFragment_class", fragment.getName());
		// The light theme is forced only when the caller is a WidgetConfigureActivity.
		intent.putExtra("key.theme.light", context instanceof WidgetConfigureActivity);
		if (untouchedValues.length > 0) {
			intent.putExtra("untouched_value_1", untouchedValues[0]);
		}
		if (untouchedValues.length > 1) {
			intent.putExtra("untouched_value_2", untouchedValues[1]);
		}
		if (untouchedValues.length > 2) {
			intent.putExtra("untouched_value_3", untouchedValues[2]);
		}
		return intent;
	}

	public static void open(Fragment caller, int requestCode, Class<? extends BaseDialogFragment> fragment,
							Bundle extras, String... untouchedValues) {
		// The caller fragment's activity serves as the intent's context.
		caller.startActivityForResult(getIntent(caller.getActivity(), fragment, extras, untouchedValues), requestCode);
	}

	public static void open(Activity caller, int requestCode, Class<? extends BaseDialogFragment> fragment,
					 Bundle extras, String... untouchedValues) {
		caller.startActivityForResult(getIntent(caller, fragment, extras, untouchedValues), requestCode);
	}

	private String mStartFragment;
	private boolean mBackPressEnabled;
	private boolean mForceLightTheme;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog);

		final FrameLayout flLayout = findViewById(R.id.dialog_frame_layout);

		// On screens of at least 720 dp smallest width, the content is centred at 720 dp in
		// landscape or 860 dp in portrait; for example, a 1280 dp wide landscape screen at 320 dpi
		// gives (1280 - 720) / 2 = 280 dp, times 2, so 560 px of padding on each side.
		if (getResources().getInteger(R.integer.sw_dp) >= 720 && flLayout != null) {
			int width = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? 720
					: 860);
			int padding = Math.round((getResources().getConfiguration().screenWidthDp - width) / 2f
					* (getResources().getDisplayMetrics().densityDpi / 160f));
			// Prevent negative numbers
			padding = Math.max(0, padding);
			flLayout.setPadding(padding, flLayout.getPaddingTop(), padding, flLayout.getPaddingBottom());
		}

		// A primary-button press inside the side padding, left of the left padding or right of
		// width minus right padding, acts as back and is consumed.
		if (Util.isChromeOSOrWindows() && flLayout != null) {
			flLayout.setOnGenericMotionListener((v, event) -> {
				if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY && event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
					if (event.getX() < flLayout.getPaddingLeft() || event.getX() > (flLayout.getWidth() - flLayout.getPaddingRight())) {
						onBackPressed();
						return true;
					}
				}
				return false;
			});
		}

		// Without extras, the start class stays null and the light theme stays off.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mStartFragment = extras.getString("mStartFragment_class", "");
			mForceLightTheme = extras.getBoolean("key.theme.light");
		}

		if (mForceLightTheme) {
			setTheme(R.style.Theme_BizCal);
		}

		BaseDialogFragment startFragment;

		if (savedInstanceState == null) {
			if (extras != null) {
				// The fragment is built from the class name that getIntent stored and receives
				// every intent extra, the internal keys included, as arguments.
				startFragment = (BaseDialogFragment) Fragment.instantiate(this, mStartFragment);

				// pass data stored in the intent extra to fragment
				startFragment.setArguments(extras);

				changeFragment(startFragment, mStartFragment, -1);
			}

			mBackPressEnabled = true;
		} else {
			// The fragments themselves are restored by the fragment manager under their tags; only
			// the stacks and the back flag come from saved state.
			ArrayList<String> savedTags = savedInstanceState.getStringArrayList("fragmenttagstack");
			mFragmentTagStack.addAll(savedTags);
			mRequestCodeStack.addAll(savedInstanceState.getIntegerArrayList("requestcodestack"));

			mBackPressEnabled = savedInstanceState.getBoolean("mBackPressEnabled");

			FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
			// Stops one short of the end, so only the top fragment stays visible; the transaction
			// is committed only when something was hidden.
			for (int i = 0; i < (savedTags.size() - 1); i++) {
				Fragment invisible = getSupportFragmentManager().findFragmentByTag(savedTags.get(i));

				if (invisible != null) {
					fTransaction.hide(invisible);
				}
			}
			if (!fTransaction.isEmpty()) {
				fTransaction.commit();
			}

			// The top tag identifies the fragment that becomes current again.
			String lastTag = mFragmentTagStack.peek();
			mCurrentFragment = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(lastTag);
		}

		ThemeUtil.updateStatusBarIconColor(this, Color.BLACK);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putStringArrayList("fragmenttagstack", new ArrayList<>(mFragmentTagStack));
		outState.putIntegerArrayList("requestcodestack", new ArrayList<>(mRequestCodeStack));

		outState.putBoolean("mBackPressEnabled", mBackPressEnabled);
	}

	@Override
	public void onBackPressed() {
		if (!mBackPressEnabled) {
			return;
		}

		// A widget theme dialog has its running preview task cancelled and is closed without
		// callFinish.
		if (mCurrentFragment instanceof WidgetThemeDialogFragment) {
			AsyncTask previewTask = ((WidgetThemeDialogFragment) mCurrentFragment).getPreviewTask();

			if (previewTask != null && !previewTask.isCancelled()) {
				previewTask.cancel(true);
			}
			super.onBackPressed();
			return;
		}

		// Any other current fragment gets callFinish before the activity handles back.
		if (mCurrentFragment != null) {
			mCurrentFragment.callFinish();
		}
		super.onBackPressed();
	}

	/**
	 * Pushes the tag and request code before the transaction, so finish can pair them with the
	 * fragment being removed.
	 */
	public void changeFragment(final BaseDialogFragment fragment, final String tag, final int requestCode){
		mFragmentTagStack.add(tag);
		mRequestCodeStack.add(requestCode);

		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();

		if (mCurrentFragment != null) {
			// do not animate the first slide in, since the activity already animates in
			fTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			fTransaction.hide(mCurrentFragment);
		}

		fTransaction
				.add(R.id.content, fragment, tag)
				.commit();

		mCurrentFragment = fragment;
	}

	/**
	 * Closes the top fragment: the result goes to the fragment below it, or to the activity's
	 * caller when only one is left.
	 */
	public void finish(int result, Intent intent) {
		// All three untouched keys are copied whenever the first exists, so a key that was never
		// given comes back with a null value.
		if (getIntent().hasExtra("untouched_value_1")) {
			if (intent == null) {
				intent = new Intent();
			}
			intent.putExtra("untouched_value_1", getIntent().getStringExtra("untouched_value_1"));
			intent.putExtra("untouched_value_2", getIntent().getStringExtra("untouched_value_2"));
			intent.putExtra("untouched_value_3", getIntent().getStringExtra("untouched_value_3"));
		}
		// The popped request code is the one changeFragment stored for the fragment being removed,
		// and it is passed to the revealed fragment with the result.
		if (mFragmentTagStack.size() > 1) {
			mFragmentTagStack.pop();
			int requestCode = mRequestCodeStack.pop();
			Fragment last = getSupportFragmentManager().findFragmentByTag(mFragmentTagStack.peek());

			if (last != null) {
				getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.remove(mCurrentFragment)
						.show(last)
						.commit();
				mCurrentFragment = (BaseDialogFragment) last;
				mCurrentFragment.onActivityResult(requestCode, result, intent);
			}
		} else {
			// Only the last remaining fragment ends the activity and reports to the original
			// caller.
			setResult(result, intent);
			finish();
		}
	}

	public String getStartFragment() {
		return mStartFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only these dialog fragments get activity results forwarded
		String fragmentCanonicalName = mCurrentFragment.getClass().getName();
		if (fragmentCanonicalName.equals(HolidaysDialogFragment.class.getName()) ||
				fragmentCanonicalName.equals(CalendarEditDialogFragment.class.getName())) {
			mCurrentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		LogUtil.syncLog("DialogActivity.onRequestPermissionsResult()");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permission results go only to the fragment currently on top.
		if (mCurrentFragment != null) {
			mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
