package com.evnoza.helpers;

import android.content.Context;

import com.evnoza.R;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device with Google Cloud Messaging, or unregisters it. The registration id
 * reaches the app's GCMIntentService, which hands it on to the API.
 */
public final class GCMHelpers {

	// Prevent instantiation
	private GCMHelpers() {
	}

	/**
	 * Asks for a registration id unless the device already holds one.
	 */
	public static void register(Context context) {
		if (GCMRegistrar.getRegistrationId(context).equals("")) {
			GCMRegistrar.register(context, context.getString(R.string.gcm_sender_id));
		}
	}

	public static void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
