/*
 * Receives the outcome of a group permission request, with the group passed back.
 */
package com.welmerel.bizcal.permissions;

public interface PermissionGroupHandlerCallback {
	void permissionGranted(String[] permissionGroup);
	void permissionNotGranted(String[] permissionGroup);
}
