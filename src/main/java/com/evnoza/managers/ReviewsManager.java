package com.evnoza.managers;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Keeps the count of launches since the last review prompt
 *
 */
public class ReviewsManager {

	private static final String PREFS_NAME = "reviews";
	private static final String KEY_COUNTER = "counter";

	private Activity mActivity;

	public ReviewsManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Sets the launch counter back to 0
	 */
	public void resetCounter() {
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, 0);
		prefs.edit().putInt(KEY_COUNTER, 0).commit();
	}
}
