/*
 * Shows the preference screen stored in the "settings" shared preferences file and reacts when its
 * values change. The change listener is attached in onStart and detached in onStop, so
 * onSharedPreferenceChanged only runs while the activity is visible. When the notification toggle
 * changes and the device is online, the value is copied to App.Settings. If the
 * use_google_cloud_messaging flag is also set, the device is registered with or unregistered from
 * GCM, and ApiIntentService tells the server; a ResultReceiver callback then records the
 * server-side state in GCMRegistrar.
 */
package com.evnoza.greetingcard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.google.android.gcm.GCMRegistrar;
import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.services.ApiIntentService;
import com.evnoza.utilities.ConnectivityUtils;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature request has to come before the content view is set, and PreferenceActivity
		// sets it in super.onCreate; the spinner is then hidden right away.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);
		
		// The file name must be set before addPreferencesFromResource so the inflated preferences
		// read and write "settings" instead of the default file; onStart listens on this same
		// file.
		getPreferenceManager().setSharedPreferencesName("settings");
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Without a connection the notification toggle is not sent anywhere; the branch below only
		// stores it in App.Settings.
		if (ConnectivityUtils.isConnected(this)) {
			// While online, only this key is handled; changes to any other key do nothing here.
			if (key.equals("notifications-enabled")) {
				final boolean status = sharedPreferences.getBoolean(key, false);
				
				App.Settings.setAllowNotifications(status);
				
				if (getResources().getBoolean(R.bool.use_google_cloud_messaging)) {
					// Turning off drops any local GCM registration, then asks the server to remove
					// it only if GCMRegistrar records the device as registered there.
					if (status == false) {
						try {
							GCMRegistrar.checkDevice(this);
							GCMRegistrar.checkManifest(this);
							
							final String regId = GCMRegistrar.getRegistrationId(this);
							// An empty id means the device holds no GCM registration, so there is
							// nothing to unregister locally.
							if (regId.equals("") == false) {
								GCMHelpers.unregister(getApplicationContext());
							}
							if (GCMRegistrar.isRegisteredOnServer(this)) {
								// send unregistration to server
								Intent intent = new Intent(this, ApiIntentService.class);
								intent.setAction("com.evnoza.intent.action.REMOVE_NOTIFICATION_REGISTRATION");
								intent.putExtra("packageName", getPackageName());
								intent.putExtra("regId", regId);
								// With a null Handler, onReceiveResult runs on whatever thread
								// sends the result. Success clears the server flag; failure keeps
								// it set so a later switch-off sends the removal again; other
								// codes change nothing.
								ResultReceiver resultReceiver = new ResultReceiver(null) {
									@Override
									protected void onReceiveResult(int resultCode, Bundle resultData) {
										switch (resultCode) {
											case ApiIntentService.RESULT_SUCCEEDED:
												GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
												break;
											case ApiIntentService.RESULT_FAILED:
												GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
												break;
										}
									}
								};
								intent.putExtra("callback", resultReceiver);
								startService(intent);
							}
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} else {
						try {
							GCMRegistrar.checkDevice(this);
							GCMRegistrar.checkManifest(this);
							
							final String regId = GCMRegistrar.getRegistrationId(this);
							// Turning on with no id starts a fresh GCM registration; with an id
							// that the server does not yet know, the id is sent to the server
							// instead.
							if (regId.equals("")) {
								GCMHelpers.register(getApplicationContext());
							} else {
								if (GCMRegistrar.isRegisteredOnServer(this) == false) {
									// send registration to server
									Intent intent = new Intent(this, ApiIntentService.class);
									intent.setAction("com.evnoza.intent.action.ADD_NOTIFICATION_REGISTRATION");
									intent.putExtra("packageName", getPackageName());
									intent.putExtra("regId", regId);
									ResultReceiver resultReceiver = new ResultReceiver(null) {
										@Override
										protected void onReceiveResult(int resultCode, Bundle resultData) {
											// Failure leaves the flag false, so the next switch-on
											// sends the registration again.
											switch (resultCode) {
												case ApiIntentService.RESULT_SUCCEEDED:
													GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
													break;
												case ApiIntentService.RESULT_FAILED:
													GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
													break;
											}
										}
									};
									intent.putExtra("callback", resultReceiver);
									startService(intent);
								}
							}
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			// Offline, App.Settings copies the stored toggle whichever key changed; if the key is
			// missing, the current App.Settings value is the default, so it stays as it was.
			if (sharedPreferences.getBoolean("notifications-enabled", App.Settings.isAllowNotifications())) {
				App.Settings.setAllowNotifications(true);
			} else {
				App.Settings.setAllowNotifications(false);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister call in onStop so the activity is not left registered as a
		// listener after it stops.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
