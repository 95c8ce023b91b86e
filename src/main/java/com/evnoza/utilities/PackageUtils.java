package com.evnoza.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Utilities involving the application PackageManager
 *
 */
public final class PackageUtils {

	// Prevent instantiation
	private PackageUtils() {
	}
	
	/**
	 * Determines if the application holds a specific permission in their manifest
	 * 
	 * @param context Context to be called from
	 * @param permission Permission to check for
	 * @return True if application holds the specified permission
	 */
	public static boolean hasPermission(Context context, String permission) {
		try {
			// Without GET_PERMISSIONS, requestedPermissions stays null and every check would
			// return false.
			String[] arrRequestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			// No permissions requested at all
			if(arrRequestedPermissions == null) {
				return false;
			}
			for(String strPermission : arrRequestedPermissions) {
				// Exact, case-sensitive match on the full permission name. A null permission never
				// matches.
				if(strPermission.equals(permission)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Shouldn't happen, but if it does, show warning, fail silently
			e.printStackTrace();
		}
		
		// Reached when the permission is not requested or the lookup failed.
		return false;
	}
	
	/**
	 * Returns whether or not a package is installed
	 * 
	 * @param context Context to be called from
	 * @param packageName Name of package to look for
	 * @return True if the package is installed
	 */
	public static boolean hasPackage(Context context, String packageName) {
		boolean blnInstalled = true;
		
		try {
			// Flags 0 because only existence matters. NameNotFoundException is the not-installed
			// signal.
			context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			blnInstalled = false;
		}
		
		return blnInstalled;
	}
}
