/*
 * Only supplies MainActivity as the activity class that the base GCM intent service asks for.
 */
package com.evnoza.greetingcard.services;

import android.app.Activity;

import com.evnoza.greetingcard.activities.MainActivity;
import com.evnoza.services.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {

	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return MainActivity.class;
	}

}
