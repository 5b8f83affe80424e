/*
 * Runs a permission request for one group and reports the outcome to a callback. It shows either
 * an explanatory prolog dialog or a dialog that leads to the app's system settings. Once the
 * prolog is accepted, it asks the system for the permissions. Requested and denied flags are
 * stored per group through SettingsHelper.Setup. The host must forward onRequestPermissionsResult
 * to this handler for a result to reach the callback.
 */
package com.welmerel.bizcal.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;

import java.util.Arrays;

public class PermissionGroupHandler {
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * A null or empty group makes requestPermissionWithProlog and requestPermissionAfterProlog do
	 * nothing, and no callback is made.
	 */
	private final String[] mPermissionGroup;

	protected final BaseActivity mActivity;
	protected final Fragment mCallerFragment;

	private final PermissionGroupHandlerCallback mHandlerCallback;

	public PermissionGroupHandler(BaseActivity activity,
								  Fragment callerFragment,
								  String[] permissionGroup,
								  PermissionGroupHandlerCallback handlerCallback) {
		this.mActivity = activity;
		this.mCallerFragment = callerFragment;
		this.mPermissionGroup = permissionGroup;
		this.mHandlerCallback = handlerCallback;
	}

	public void requestPermissionWithProlog(String addition) {
		if(mPermissionGroup != null && mPermissionGroup.length > 0) {
			// A system rationale takes precedence. Otherwise a stored denial leads to the settings
			// dialog instead of a new request, and a first request gets the prolog.
			if(shouldShowPermissionRationale(mActivity, mPermissionGroup)) {
				openPrologDialog(addition, mPermissionGroup);
			} else if(wasPermissionDeniedBefore(mActivity, mPermissionGroup)) {
				openSystemSettingsDialog(addition, mPermissionGroup);
			} else {
				openPrologDialog(addition, mPermissionGroup);
			}
		}
	}

	private void openPrologDialog(String addition, String[] permissions) {
		// Accepting issues the system request. Declining reports not granted at once, without
		// asking the system.
		PermissionDialogFragment.showPrologDialog(mActivity,
				mCallerFragment,
				result -> requestPermissionAfterProlog(),
				() -> callPermissionNotGranted(permissions),
				permissions,
				addition);
	}

	private void openSystemSettingsDialog(String optionalMessage, String[] permissions) {
		// Only an accept action is wired, and it opens app settings. This path never calls the
		// handler callback.
		PermissionDialogFragment.showSystemExplanationDialog(mActivity,
				mCallerFragment,
				result -> PermissionGroupHelper.openAppSettings(mActivity),
				permissions,
				optionalMessage);
	}

	public static boolean wasPermissionRequestedBefore(Activity context, String[] group) {
		return SettingsHelper.Setup.getPermissionWasRequestedBefore(context, group);
	}

	public static void setPermissionHasBeenRequested(Activity context, String[] group) {
		SettingsHelper.Setup.setPermissionWasRequestedBefore(context, group);
	}

	public static boolean wasPermissionDeniedBefore(Activity context, String[] group) {
		return SettingsHelper.Setup.getPermissionWasDeniedBefore(context, group);
	}

	public static void setPermissionHasBeenDenied(Activity context, String[] group, boolean isDenied) {
		SettingsHelper.Setup.setPermissionWasDeniedBefore(context, group, isDenied);
	}

	public static boolean shouldShowPermissionRationale(Activity context, String[] group) {
		// Only the first permission of the group is checked, and null or empty input yields false.
		if(context != null && group != null && group.length > 0) {
			return ActivityCompat.shouldShowRequestPermissionRationale(context,
					group[0]);
		}
		return false;
	}

	public void requestPermissionAfterProlog() {
		if(mActivity != null && mPermissionGroup != null && mPermissionGroup.length > 0) {
			ActivityCompat.requestPermissions(mActivity,
					mPermissionGroup,
					PERMISSION_REQUEST_CODE);

			// Recorded as soon as the request is issued, before the user answers.
			setPermissionHasBeenRequested(mActivity, mPermissionGroup);
		}
	}

	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Results with any other request code are ignored.
		if(requestCode == PERMISSION_REQUEST_CODE) {
			// The array the system returned is passed on, not mPermissionGroup, so the calendar
			// check below compares that array.
			handleRequestPermissionFromPrologResult(arePermissionsGranted(grantResults),
					permissions);
		}
	}

	private boolean arePermissionsGranted(int[] grantResults) {
		// True only if every result is granted, and an empty array yields false. For [GRANTED,
		// DENIED] the loop sets true, then false, and stops.
		boolean granted = false;
		for(int grantResult: grantResults) {
			granted = grantResult == PackageManager.PERMISSION_GRANTED;
			if(!granted) {
				break;
			}
		}

		return granted;
	}

	private void handleRequestPermissionFromPrologResult(boolean permissionGranted, String[] group) {
		if(permissionGranted) {
			callPermissionGranted(group);
		} else {
			callPermissionNotGranted(group);
		}
	}

	private void callPermissionGranted(String[] permissionGroup) {
		// Only the exact calendar group, with the same elements in the same order, clears its
		// stored denied flag when granted.
		if(Arrays.equals(permissionGroup, PermissionGroup.CALENDAR)) {
			setPermissionHasBeenDenied(mActivity, permissionGroup, false);
		}

		if(mHandlerCallback != null) {
			mHandlerCallback.permissionGranted(permissionGroup);
		}
	}

	private void callPermissionNotGranted(String[] permissionGroup) {
		if(mHandlerCallback != null) {
			mHandlerCallback.permissionNotGranted(permissionGroup);
		}
	}
}
