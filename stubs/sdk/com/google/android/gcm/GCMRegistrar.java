/*
 * Stand-in for the Google Cloud Messaging client library, which no registry here serves. It keeps
 * the registration id and the registered-on-server flag in the app's preferences. register() and
 * unregister() stand for the push service: they hand the app's GCMIntentService a registration
 * (a new id) or an unregistration, as the service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * The stand-in device always has the push service.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The app must ask for its own C2D_MESSAGE permission, as the push service requires.
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		if (context.checkCallingOrSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED
				&& !isRequested(context, permission)) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	private static boolean isRequested(Context context, String permission) {
		try {
			String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
					android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
			return requested != null && java.util.Arrays.asList(requested).contains(permission);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, new Intent(ACTION_REGISTRATION)
				.putExtra(EXTRA_REGISTRATION_ID, "stub-" + senderIds[0] + "-" + UUID.randomUUID()));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	private static void deliver(Context context, Intent intent) {
		context.startService(intent.setPackage(context.getPackageName()));
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString("regId", regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean("onServer", flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
