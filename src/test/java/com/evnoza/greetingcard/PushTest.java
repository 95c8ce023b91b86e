/*
 * Covers push-notification registration and delivery against the test server that TestSupport
 * starts once per class. registered() runs whatever services the app has started, then checks that
 * the id stored by GCMRegistrar is non-empty, held by the server and marked as sent. The settings
 * tests flip the notifications checkbox and check both sides again. The last two tests build
 * intent services directly: one handles an incoming push, the other removes a registration the
 * server does not hold.
 */
package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;

import com.evnoza.greetingcard.activities.MainActivity;
import com.evnoza.greetingcard.activities.SettingsActivity;
import com.evnoza.greetingcard.services.GCMIntentService;
import com.evnoza.services.ApiIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The package name the server keys registrations by, together with the id.
	 */
	private static final String PKG = "com.evnoza.greetingcard";

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers as App.onCreate asks, and returns the id the server now holds. */
	private static String registered() throws Exception {
		// Runs the services started so far, which is how the registration queued at app start
		// completes.
		TestSupport.runStartedServices();
		String id = GCMRegistrar.getRegistrationId(app());
		assertFalse(id.isEmpty());
		assertTrue(TestSupport.server().hasRegistration(PKG, id));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
		return id;
	}

	@Test
	public void appStartRegistersWithPushAndServer() throws Exception {
		registered();
	}

	@Test
	public void settingsToggleUnregistersAndRegistersAgain() throws Exception {
		String oldId = registered();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("notifications-enabled");

		// Unchecking starts unregistration. Running the services then clears the local id to "",
		// drops it on the server and clears the sent flag.
		box.setChecked(false);
		TestSupport.runStartedServices();
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
		assertFalse(TestSupport.server().hasRegistration(PKG, oldId));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
		assertFalse(App.Settings.isAllowNotifications());

		box.setChecked(true);
		// Checking the box again must register a different id.
		assertNotEquals(oldId, registered());
		assertTrue(App.Settings.isAllowNotifications());
	}

	@Test
	public void settingsToggleOfflineOnlyStoresTheFlag() throws Exception {
		String id = registered();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A null active network makes the device look offline.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		((CheckBoxPreference) activity.findPreference("notifications-enabled")).setChecked(false);
		// Offline, no service is started, so the id and flag survive and only the setting changes.
		assertNull(shadowOf(app()).peekNextStartedService());
		assertEquals(id, GCMRegistrar.getRegistrationId(app()));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
		assertFalse(App.Settings.isAllowNotifications());
	}

	@Test
	public void pushMessageShowsNotificationOpeningMain() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello");
		// handleIntent processes the push synchronously, so the notification exists right after
		// this line.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

		List<Notification> all = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification must open MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void failedRemovalReportsTwo() {
		// A one-element array lets the anonymous receiver write a value the test can read.
		final int[] result = { 0 };
		Intent intent = new Intent(app(), ApiIntentService.class)
				.setAction(ApiIntentService.ACTION_REMOVE_NOTIFICATION_REGISTRATION)
				.putExtra("packageName", PKG).putExtra("regId", "not-held")
				.putExtra("callback", new ResultReceiver(null) {
					// A ResultReceiver built with a null Handler runs onReceiveResult on the
					// sending thread, so the code is set before handleIntent returns.
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						result[0] = resultCode;
					}
				});
		Robolectric.buildIntentService(ApiIntentService.class, intent).create().handleIntent();
		// Removing an id the server does not hold must report code 2.
		assertEquals(2, result[0]);
	}
}
