/*
 * Tests the features that fetch from the test server that TestSupport runs. These are the app URL
 * setting, the paged background, frame and message lists, image downloads into a cache folder, and
 * release notes after an upgrade. Each card test starts a CardActivity with startCard(). The
 * generic press(), click() and shown() helpers act, then return the view of whatever fragment
 * fills the container, cast to the type the caller assigns it to. The last test stops the server
 * to check offline fallbacks and restarts it afterwards.
 */
package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evnoza.greetingcard.activities.CardActivity;
import com.evnoza.greetingcard.activities.MainActivity;
import com.evnoza.greetingcard.models.Image;
import com.evnoza.utilities.ImageCache;
import com.evnoza.utilities.ImageDownloader;
import com.evnoza.utilities.ReleaseUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Set by startCard(). The helpers all read this field, so startCard() must run first in each
	 * card test.
	 */
	CardActivity card;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() {
		// Arranged before each test, so tasks started by the activities run under it.
		TestSupport.runAsyncTasksInPlace();
	}

	private <T> T press(int id) {
		card.findViewById(id).performClick();
		return shown();
	}

	@SuppressWarnings("unchecked")
	private <T> T shown() {
		TestSupport.idle();
		return (T) card.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	private <T> T click(AdapterView<?> view, int position) {
		// Clicks with a null view and id 0; only the position matters to the listeners tested.
		view.performItemClick(null, position, 0);
		return shown();
	}

	private void startCard() {
		card = Robolectric.buildActivity(CardActivity.class).setup().get();
		TestSupport.idle();
	}

	private static File cached(String name) {
		// Downloads are expected in a cache folder under projects.
		return new File(ProjectActionsTest.projects(), "cache/" + name);
	}

	@Test
	public void appStartFetchesAppUrl() throws Exception {
		// Passes once TestSupport.waitFor reports that app start has stored this URL from the
		// server.
		assertTrue(TestSupport.waitFor(() -> "http://app.example/greetings-from-server".equals(App.Settings.getUrl())));
	}

	@Test
	public void addBackgroundPagesDownloadsAndClears() {
		startCard();
		AdapterView<?> categories = press(R.id.btn_mode_add_background);
		ListAdapter names = (ListAdapter) categories.getAdapter();
		// Three categories are expected, with the local "No Background" first.
		assertEquals(3, names.getCount());
		assertEquals("No Background", names.getItem(0).toString());
		assertEquals("Nature", names.getItem(1).toString());
		assertEquals("Celebration", names.getItem(2).toString());

		AdapterView<?> grid = click(categories, 1);
		// laying out the grid shows the first page's last item, which loads the next page
		ListAdapter images = (ListAdapter) grid.getAdapter();
		// The first page plus the next one add up to 14 items.
		assertEquals(14, images.getCount());
		// an empty cache: the last thumbnail comes through a download, and no further page is asked for
		App.ImageDownloader = new ImageDownloader(new ImageCache(card), null);
		ImageView last = (ImageView) images.getView(13, null, grid);
		TestSupport.idle();
		// The downloaded thumbnail is 72 px wide, and the item count must not grow.
		assertEquals(72, ((BitmapDrawable) last.getDrawable()).getBitmap().getWidth());
		assertEquals(14, images.getCount());

		// Picking position 10 downloads bg1_11_s.png into the cache and sets it as the project
		// background.
		click(grid, 10);
		File file = cached("bg1_11_s.png");
		assertTrue(file.length() > 0);
		assertEquals(Uri.fromFile(file), card.getProject().getBackground().getUri());

		// Category 0, No Background, clears the background to null.
		click(press(R.id.btn_mode_add_background), 0);
		assertNull(card.getProject().getBackground());
	}

	@Test
	public void addFramePicksDownloadedFrame() {
		startCard();
		// Frame category 1, item 0, must become fr1_01_s.png from the cache.
		click(click(press(R.id.btn_mode_add_frame), 1), 0);
		assertEquals(Uri.fromFile(cached("fr1_01_s.png")), card.getProject().getFrame().getUri());
	}

	@Test
	public void cutOffDownloadsLeaveNoFile() throws Exception {
		// The returned base URL serves the cut-off downloads, and the first items' thumbnails are
		// pointed at it.
		String server = TestSupport.cutOffServer(2);
		startCard();
		AdapterView<?> backgrounds = click(press(R.id.btn_mode_add_background), 1);
		((Image) backgrounds.getAdapter().getItem(0)).thumb = server + "cut_bg_tn.png";
		click(backgrounds, 0);
		// No partial file may remain after a cut-off download.
		assertFalse(cached("cut_bg_s.png").exists());

		startCard();
		AdapterView<?> frames = click(press(R.id.btn_mode_add_frame), 1);
		((Image) frames.getAdapter().getItem(0)).thumb = server + "cut_fr_tn.png";
		click(frames, 0);
		assertFalse(cached("cut_fr_s.png").exists());
	}

	@Test
	public void chooseMessagePagesAndFillsText() {
		startCard();
		press(R.id.btn_mode_add_text);
		AdapterView<?> categories = press(R.id.btn_text_choose);
		assertEquals("Birthday", categories.getAdapter().getItem(0).toString());
		AdapterView<?> list = click(categories, 0);
		ListAdapter messages = (ListAdapter) list.getAdapter();
		// The first page holds 10 messages. Asking for the view of the last one loads the next
		// page, for 13 in total, with no footer left behind.
		assertEquals(10, messages.getCount());
		messages.getView(9, null, list);
		TestSupport.idle();
		assertEquals(13, messages.getCount());
		assertEquals(0, ((ListView) list).getFooterViewsCount());

		click(list, 12);
		EditText text = (EditText) card.findViewById(R.id.txt_text);
		// Picking message 12 fills the text field.
		assertEquals("Have a great year ahead!", text.getText().toString());
	}

	@Test
	public void upgradeShowsReleaseNotesAndResetsCounter() {
		Context app = RuntimeEnvironment.getApplication();
		// Stores an older version code and a review counter of 5, so MainActivity's start looks
		// like an upgrade.
		app.getSharedPreferences("releases", 0).edit().putInt("versionCode", 1).commit();
		app.getSharedPreferences("reviews", 0).edit().putInt("counter", 5).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("What's New?", shadowOf(dialog).getTitle());
		assertEquals("Version 1.0: new backgrounds, frames and messages for your cards.", shadowOf(dialog).getMessage());
		// The upgrade must also reset the review counter to 0.
		assertEquals(0, app.getSharedPreferences("reviews", 0).getInt("counter", -1));
		// An unknown package name gives the fixed error text instead of notes.
		assertEquals("Error - Could not retrieve release notes at this time", ReleaseUtils.getReleaseNotes("com.example.none"));
	}

	@Test
	public void serverStoppedShowsNoNotesAndOnlyNoBackground() throws Exception {
		// With the server stopped, no release notes dialog appears and only the local background
		// category is listed.
		TestSupport.stopServer();
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("releases", 0).edit().putInt("versionCode", 1).commit();
			Robolectric.buildActivity(MainActivity.class).setup();
			TestSupport.idle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			startCard();
			AdapterView<?> categories = press(R.id.btn_mode_add_background);
			assertEquals(1, categories.getAdapter().getCount());
			assertEquals("No Background", categories.getAdapter().getItem(0).toString());
		} finally {
			// Restarts the server, so later tests in the class still have it.
			TestSupport.server();
		}
	}
}
