/*
 * Static helpers for runtime permissions: checking that every permission in a group is granted,
 * choosing the storage group by API level, and building an intent for the app's system settings
 * page. The class is abstract and is not instantiated directly.
 */
package com.welmerel.bizcal.permissions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.util.LogUtil;

public abstract class PermissionGroupHelper {

	@SuppressLint("ObsoleteSdkInt")
	private static boolean hasPermission(Context context, String[] permissionGroup) {
		// Stays false for a null context, a null or empty group, or any exception, which is
		// logged. Otherwise it is true only when every permission is granted, stopping at the
		// first missing one.
		boolean granted = false;
		if(context != null
				&& permissionGroup != null
				&& permissionGroup.length > 0) {
			try {
				for(String permission: permissionGroup) {
					granted = ContextCompat.checkSelfPermission(context, permission)
							== PackageManager.PERMISSION_GRANTED;

					if(!granted) {
						break;
					}
				}
			} catch(Exception e) {
				LogUtil.logException(e);
				granted = false;
			}
		}

		return granted;
	}

	public static boolean hasMandatoryPermissions(Context context) {
		return context != null && hasCalendarPermission(context);
	}

	public static boolean hasCalendarPermission(Context context) {
		return hasPermission(context, PermissionGroup.CALENDAR);
	}

	public static boolean hasStoragePermission(Context context, boolean considerScopedStorage) {
		// && binds before ||. On API 30 and above with considerScopedStorage false this returns
		// true without any check; otherwise the group from getStoragePermissionArray must be fully
		// granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !considerScopedStorage
				|| hasPermission(context, getStoragePermissionArray());
	}

	public static String[] getStoragePermissionArray() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
				PermissionGroup.STORAGE_ANDROID_API_30_AND_ABOVE :
				PermissionGroup.STORAGE;
	}

	public static Intent getAppSettingsIntent() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// NEW_TASK lets the activity start from a non-activity context, such as one passed to
		// openAppSettings.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:com.welmerel.calendar"));
		return intent;
	}

	public static void openAppSettings(Context context) {
		if(context != null) {
			context.startActivity(getAppSettingsIntent());
		}
	}

	public static String groupToString(String[] permissionGroup) {
		if(permissionGroup != null) {
			StringBuilder groupAsStringBuilder = new StringBuilder();
			// Joined without separators, so [A, B] gives "AB". An empty group gives an empty
			// string and null gives null.
			for(String permission: permissionGroup) {
				groupAsStringBuilder.append(permission);
			}

			return groupAsStringBuilder.toString();
		}

		return null;
	}
}
