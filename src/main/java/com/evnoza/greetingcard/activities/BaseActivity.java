/*
 * Base activity for the app's screens. When analytics is enabled, it opens a Flurry session in
 * onStart and closes it in onStop. It also builds a plain-text share intent and offers a Handler
 * that turns a message into a call to present().
 */
package com.evnoza.greetingcard.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBarActivity;

import com.flurry.android.FlurryAgent;
import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.utilities.DeviceUtils;

import java.lang.ref.WeakReference;

public class BaseActivity extends ActionBarActivity {

	@Override
	protected void onStart() {
		super.onStart();
		if (App.Config.isFlurryAnalyticsEnabled()) {
			// Start Flurry
			FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_id));
			
			// Set the User ID as the Device ID
			FlurryAgent.setUserId(DeviceUtils.getDeviceId(this));
			
			// Count App Installs
			if (App.Settings.isFirstRun()) {
				// The event is logged before the first-run flag is cleared, so it fires only on
				// the first start that finds the flag set.
				FlurryAgent.logEvent("Install");
				App.Settings.setFirstRun(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (App.Config.isFlurryAnalyticsEnabled()) {
			// Stop Flurry
			FlurryAgent.onEndSession(this);
		}
	}

	/**
	 * Empty here; the Presenter calls it for MSG_PRESENT, so a subclass can override it to act on
	 * that message.
	 */
	public void present() {
	}

	protected Intent createShareIntent() {
		return ShareCompat.IntentBuilder.from(this)
				.setSubject("I recommend this Collage and eCard Android app")
				.setText(getText(R.string.message_share))
				.setType("text/*")
				.getIntent();
	}

	public static class Presenter extends Handler {
		public static final int MSG_PRESENT = 1;
		/**
		 * Held weakly so messages still queued on this handler do not keep a finished activity
		 * reachable; once the reference is cleared, messages are dropped.
		 */
		private final WeakReference<BaseActivity> mActivity;
		
		public Presenter(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mActivity.get();
			
			if (activity != null) {
				// Any what value other than MSG_PRESENT is ignored.
				switch (msg.what) {
				case MSG_PRESENT:
					activity.present();
					break;
				}
			}
		}
	}
}
