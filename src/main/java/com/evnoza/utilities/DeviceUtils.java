package com.evnoza.utilities;

import android.content.Context;
import android.provider.Settings;

/**
 * Utilities involving the device
 *
 */
public final class DeviceUtils {

	// Prevent instantiation
	private DeviceUtils() {
	}

	/**
	 * Returns the device's id
	 * 
	 * @param context Context to be called from
	 * @return Settings.Secure.ANDROID_ID of the device
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
