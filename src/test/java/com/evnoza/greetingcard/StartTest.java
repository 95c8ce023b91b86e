/*
 * Checks start-up and the home screen. The splash waits about two seconds on the main looper, then
 * launches an intent that resolves to MainActivity. The test advances looper time with idleFor, so
 * the delay is checked without real waiting. The second test seeds saved project files, then
 * checks that MainActivity's buttons, project list and settings menu each start the expected
 * activity.
 */
package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import android.net.Uri;
import android.widget.ListView;

import com.evnoza.activities.SplashActivity;
import com.evnoza.greetingcard.activities.CardActivity;
import com.evnoza.greetingcard.activities.CollageActivity;
import com.evnoza.greetingcard.activities.MainActivity;
import com.evnoza.greetingcard.activities.SettingsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Test
	public void splashOpensMainActivityAfterTwoSeconds() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evnoza.greetingcard");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		// After 1900 ms nothing has started yet; the extra 200 ms below brings the total to 2100
		// ms, which pins the delay between those two bounds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The splash starts a custom action, not an explicit class, so resolveActivity must find
		// MainActivity through its intent filter.
		assertEquals("com.evnoza.intent.action.MAIN", next.getAction());
		ResolveInfo target = splash.getPackageManager().resolveActivity(next, 0);
		assertNotNull(target);
		assertEquals(MainActivity.class.getName(), target.activityInfo.name);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void homeScreenOpensEditorsSavedProjectsAndSettings() throws Exception {
		File projects = ProjectActionsTest.projects();
		// The CARD name's timestamp is later than the COLLAGE one, which makes it position 0 in
		// the newest-first list.
		File card = new File(projects, "CARD_20260303_101010.prj");
		File collage = new File(projects, "COLLAGE_20260202_101010.prj");
		// createNewFile returns false for a file that already exists, so both files must be newly
		// created.
		assertTrue(card.createNewFile() && collage.createNewFile());
		// A non-.prj file that the list must skip; its creation result is not checked.
		new File(projects, "notes.txt").createNewFile();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.btn_card).performClick();
		assertEquals(CardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_collage).performClick();
		assertEquals(CollageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Only the .prj files are listed, newest first by the timestamp in the name.
		ListView list = (ListView) main.findViewById(R.id.list_projects);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the later card file; it opens CardActivity with that file's Uri as the intent
		// data.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.fromFile(card), open.getData());
		// Row 1 is the collage file, which opens CollageActivity.
		list.performItemClick(null, 1, 1);
		assertEquals(CollageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
