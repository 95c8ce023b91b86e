/*
 * Drives the share flow under Robolectric. The main menu opens ShareActivity with "message" and
 * "type" extras. install() registers fake apps with the shadow package manager before
 * ShareActivity is built, and ShareActivity lists one row per app. Tapping a row either sends
 * ACTION_SEND straight to that app, finishing ShareActivity, or, for the Facebook package, starts
 * FbActivity for a result and keeps ShareActivity open until that result comes back. A second test
 * repeats both paths with an image sent as EXTRA_STREAM, and a third checks PackageUtils'
 * permission and package lookups.
 */
package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.greetingcard.activities.FbActivity;
import com.evnoza.greetingcard.activities.MainActivity;
import com.evnoza.greetingcard.activities.ShareActivity;
import com.evnoza.utilities.PackageUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Package name used both to install the fake Facebook app and to check the package that
	 * FbActivity's outgoing intent targets.
	 */
	private static final String FB = "com.facebook.katana";

	@BeforeClass
	public static void startServer() throws Exception {
		// TestSupport.server() starts the API server only once per JVM, so calling it from every
		// test class's @BeforeClass reuses one instance.
		TestSupport.server();
	}

	/** Installs an app named label whose activity pkg.Send takes ACTION_SEND of the given type. */
	private static void install(String pkg, String label, String type) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The app's name is given as a plain nonLocalizedLabel, so the row text can be compared
		// against "Mail" or "Facebook" directly.
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// The activity class is pkg + ".Send", so installing "com.example.mail" yields
		// com.example.mail.Send, the component the first test expects on the sent intent.
		ComponentName send = new ComponentName(pkg, pkg + ".Send");
		pm.addActivityIfNotPresent(send);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		// Android resolves implicit intents passed to startActivity only against filters that
		// carry CATEGORY_DEFAULT, so without this line the app would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		pm.addIntentFilterForActivity(send, filter);
	}

	/** The row of listOptions that shows the given app name. */
	private static View row(Activity share, String name) {
		ViewGroup list = share.findViewById(R.id.listOptions);
		// Linear scan by displayed name; each matching row must also have an icon drawable, and a
		// missing row fails the test with the name in the message.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void shareFromMenuToAppOrFacebook() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Invokes the activity's options-item handling as if the share menu entry were tapped.
		shadowOf(main).clickMenuItem(R.id.action_share);
		Intent open = shadowOf(main).getNextStartedActivity();
		String message = main.getString(R.string.message_share);
		assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(message, open.getStringExtra("message"));
		assertEquals("App", open.getStringExtra("type"));

		install("com.example.mail", "Mail", "text/plain");
		install(FB, "Facebook", "text/plain");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
		// Exactly two rows, one for each app installed just above.
		assertEquals(2, ((ViewGroup) share.findViewById(R.id.listOptions)).getChildCount());
		row(share, "Mail").performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Send"), sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(message, sent.getStringExtra(Intent.EXTRA_TEXT));
		// A direct send finishes ShareActivity at once.
		assertTrue(share.isFinishing());

		// A fresh ShareActivity is built from the same intent because the first one is finishing.
		share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
		row(share, "Facebook").performClick();
		IntentForResult toFb = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(FbActivity.class.getName(), toFb.intent.getComponent().getClassName());
		// The test expects request code 1234 here, and ShareActivity must stay open to receive the
		// result.
		assertEquals(1234, toFb.requestCode);
		assertFalse(share.isFinishing());

		// FbActivity gets exactly the intent ShareActivity started, so the message has to travel
		// in its extras.
		FbActivity fb = Robolectric.buildActivity(FbActivity.class, toFb.intent).setup().get();
		assertEquals(message, ((TextView) fb.findViewById(R.id.message)).getText().toString());
		fb.findViewById(R.id.btn_share).performClick();
		Intent toApp = shadowOf(fb).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, toApp.getAction());
		// The outgoing intent is pinned to the Facebook package with a package name rather than a
		// component, and it carries the same text.
		assertEquals(FB, toApp.getPackage());
		assertEquals(message, toApp.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		assertTrue(fb.isFinishing());

		// A second FbActivity checks the other exit: back press reports RESULT_CANCELED and still
		// finishes.
		fb = Robolectric.buildActivity(FbActivity.class, toFb.intent).setup().get();
		fb.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		assertTrue(fb.isFinishing());

		// receiveResult routes RESULT_OK back to ShareActivity for the intent it started for a
		// result; ShareActivity then finishes.
		shadowOf(share).receiveResult(toFb.intent, Activity.RESULT_OK, null);
		assertTrue(share.isFinishing());
	}

	@Test
	public void imageIsSentAsStream() throws Exception {
		install("com.example.gallery", "Gallery", "image/*");
		install(FB, "Facebook", "image/*");
		Uri image = Uri.parse("file:///sdcard/card.jpg");
		// Built by hand with an "image" extra holding the Uri as a string and no "type" extra.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("image", image.toString()).putExtra("message", "Hi");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
		row(share, "Gallery").performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals("image/*", sent.getType());
		// The picked Uri comes back as a parcelable EXTRA_STREAM, and Uri equality compares the
		// parsed values.
		assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM));

		share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
		row(share, "Facebook").performClick();
		Intent toFb = shadowOf(share).getNextStartedActivityForResult().intent;
		FbActivity fb = Robolectric.buildActivity(FbActivity.class, toFb).setup().get();
		fb.findViewById(R.id.btn_share).performClick();
		sent = shadowOf(fb).getNextStartedActivity();
		assertEquals("image/*", sent.getType());
		assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void packageUtilsChecksManifestAndInstalledPackages() {
		Context app = RuntimeEnvironment.getApplication();
		// The test expects INTERNET to count as held and CAMERA not.
		assertTrue(PackageUtils.hasPermission(app, "android.permission.INTERNET"));
		assertFalse(PackageUtils.hasPermission(app, "android.permission.CAMERA"));
		// The app's own package counts as installed; a name never installed does not.
		assertTrue(PackageUtils.hasPackage(app, app.getPackageName()));
		assertFalse(PackageUtils.hasPackage(app, "com.example.missing"));
	}
}
