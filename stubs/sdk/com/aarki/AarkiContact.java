/*
 * Stand-in for the Aarki ads SDK, which no registry here serves: the one member the app calls,
 * which only logs it.
 */
package com.aarki;

import android.content.Context;
import android.util.Log;

public final class AarkiContact {
	private AarkiContact() {
	}

	public static void registerApp(Context context, String key, String tag) {
		Log.i("AarkiContact", "registerApp " + key + " " + tag);
	}
}
