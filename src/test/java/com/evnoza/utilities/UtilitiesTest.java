/*
 * Checks utility and adapter behaviour. ImagesAdapter advances its page only when a fetch
 * succeeds, and fetches the server refuses return null for both images and messages. StreamUtils
 * copies and reads UTF-8 bytes, and returns false when the source fails. EXIF orientation tags
 * become rotation degrees, and a photo picked in CardActivity is shown turned. AsyncTasks run
 * inline before each test, so TestSupport.idle() is all that is needed to deliver their results.
 */
package com.evnoza.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.TestSupport;
import com.evnoza.greetingcard.activities.CardActivity;
import com.evnoza.greetingcard.adapters.ImagesAdapter;
import com.evnoza.greetingcard.adapters.MessagesAdapter;
import com.evnoza.greetingcard.models.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() {
		// With this set, doInBackground runs at execute() and idle() delivers onPostExecute, so no
		// test waits on another thread.
		TestSupport.runAsyncTasksInPlace();
	}

	/** A 40x20 JPEG, with the EXIF orientation given unless null. */
	private File jpeg(String name, String orientation) throws IOException {
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 40x20 bitmap, so a 90-degree turn is visible later as a 20x40 result.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			// Written into the file itself, so the orientation is read back from disk.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file;
	}

	@Test
	public void imagesPageAdvancesOnlyOnSuccessAndRefusedPagesAreNull() throws Exception {
		// One page of 10 loaded out of a total of 14, at offset 0.
		ImagesAdapter.Images images = new ImagesAdapter.Images();
		images.cid = 1;
		images.pageSize = 10;
		images.count = 10;
		images.total = 14;
		images.items = new ArrayList<Image>();
		for (int i = 0; i < 10; i++) {
			images.items.add(new Image());
		}
		ImagesAdapter adapter = new ImagesAdapter(context, images, 0);
		// With the server stopped the next page fetch fails; the finally block restarts it even if
		// an assertion fails, so later tests still have a server.
		TestSupport.stopServer();
		try {
			// Requesting position 9, the last loaded item, is what sets off the next page fetch.
			adapter.getView(9, null, null);
			TestSupport.idle();
			// On failure the offset and count stay at 0 and 10.
			assertEquals(0, images.offset);
			assertEquals(10, images.count);
		} finally {
			TestSupport.server();
		}
		adapter.getView(9, null, null);
		TestSupport.idle();
		// On success the offset moves to 10 and the 4 remaining items are appended, giving 14.
		assertEquals(10, images.offset);
		assertEquals(14, images.items.size());
		assertEquals(14, images.count);

		images.cid = 21;
		// For these requests the test expects null rather than an empty page.
		assertNull(adapter.fetchImages());
		MessagesAdapter.Messages messages = new MessagesAdapter.Messages();
		messages.cid = 1;
		messages.pageSize = 10;
		assertNull(new MessagesAdapter(context, messages).fetchMessages());
	}

	@Test
	public void streamsCopyAndReadUtf8() throws Exception {
		// Contains characters that take two and three bytes in UTF-8, so a byte-by-byte decode
		// would not match.
		byte[] bytes = "Gr\u00fc\u00dfe \u20ac".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(StreamUtils.copyStream(new ByteArrayInputStream(bytes), out));
		assertArrayEquals(bytes, out.toByteArray());
		assertEquals("Gr\u00fc\u00dfe \u20ac", StreamUtils.asString(new ByteArrayInputStream(bytes)));

		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("gone");
			}
		};
		// A read that throws makes copyStream return false rather than propagate the exception.
		assertFalse(StreamUtils.copyStream(failing, new ByteArrayOutputStream()));
	}

	@Test
	public void exifOrientationGivesDegreesAndPickedPhotoIsTurned() throws Exception {
		File turned = jpeg("turned.jpg", "6");
		// EXIF orientation 6 is expected as 90 degrees; a file with no tag gives 0.
		assertEquals(90, ImageUtils.getOrientation(context, Uri.fromFile(turned)));
		assertEquals(0, ImageUtils.getOrientation(context, Uri.fromFile(jpeg("plain.jpg", null))));

		CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
		card.findViewById(R.id.btn_mode_add_photo).performClick();
		TestSupport.idle();
		ShadowActivity shadow = shadowOf(card);
		// Answers the picker that the add-photo button started for a result, handing back the
		// turned file.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(turned)));
		TestSupport.idle();

		ViewGroup layout = (ViewGroup) card.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		// The test reaches the crop image as the first child of the fragment view's second child.
		ImageView crop = (ImageView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
		Bitmap bitmap = ((BitmapDrawable) crop.getDrawable()).getBitmap();
		// The 40x20 source, turned 90 degrees, yields a 20-wide, 40-high bitmap.
		assertEquals(20, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
	}
}
