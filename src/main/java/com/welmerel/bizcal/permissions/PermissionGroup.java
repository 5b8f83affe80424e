/*
 * Fixed runtime permission groups that the permission handler and helper request and check as
 * units.
 */
package com.welmerel.bizcal.permissions;

import android.Manifest;
import android.annotation.SuppressLint;

public final class PermissionGroup {
	public static final String[] CALENDAR = {
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR
	};

	@SuppressLint("InlinedApi")
	public static final String[] NOTIFICATION = {
			Manifest.permission.POST_NOTIFICATIONS,
	};

	@SuppressLint("InlinedApi")
	public static final String[] CALENDAR_AND_NOTIFICATION = {
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.POST_NOTIFICATIONS,
	};

	/**
	 * PermissionGroupHandler tests groups with Arrays.equals, so element order counts. The storage
	 * group used on API 30 and above holds only read access.
	 */
	public static final String[] STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public static final String[] STORAGE_ANDROID_API_30_AND_ABOVE = {
			Manifest.permission.READ_EXTERNAL_STORAGE
	};
}
