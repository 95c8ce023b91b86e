/*
 * Reports whether optional services are switched on by reading boolean resource flags, looking
 * each one up again on every call rather than caching it.
 */
package com.evnoza.greetingcard;

import android.content.Context;

public class AppConfig {
	/**
	 * App passes itself here, so this context lasts as long as the process.
	 */
	Context context;

	public AppConfig(Context context) {
		this.context = context;
	}
	

	public boolean isAarkiEnabled() {
		return context.getResources().getBoolean(R.bool.use_aarki);
	}

	public boolean isTapjoyEnabled() {
		return context.getResources().getBoolean(R.bool.use_tapjoy);
	}
	
	public boolean isFlurryAnalyticsEnabled() {
		return context.getResources().getBoolean(R.bool.use_flurry_analytics);
	}

	public boolean isGoogleAnalyticsEnabled() {
		return context.getResources().getBoolean(R.bool.use_google_analytics);
	}

	public boolean isGoogleCloudMessagingEnabled() {
		return context.getResources().getBoolean(R.bool.use_google_cloud_messaging);
	}
}
