package com.evnoza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utilities involving the network connection
 *
 */
public final class ConnectivityUtils {

	// Prevent instantiation
	private ConnectivityUtils() {
	}

	/**
	 * Determines if the device has a connected network
	 * 
	 * @param context Context to be called from
	 * @return True if an active network is present and connected
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
