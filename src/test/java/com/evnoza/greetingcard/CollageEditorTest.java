/*
 * Exercises the collage editor. A fresh CollageActivity first shows a layout picker, and collage()
 * picks a four-slot layout from it so tests start on the editor. The tests tap slots, answer the
 * photo picker with generated one-colour PNGs, drive the border panel's toggle, seek bars and
 * swatches, and read the project's layout, photos and borders back. draw(), collage() and image()
 * are static and package-visible because CardEditorTest and ProjectActionsTest reuse them.
 */
package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnoza.greetingcard.activities.CollageActivity;
import com.evnoza.greetingcard.fragments.EditProjectFragment;
import com.evnoza.greetingcard.models.Borders;
import com.evnoza.greetingcard.models.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CollageEditorTest {

	/** A new collage with the four-squares layout (a_frame_07) picked from the grid. */
	static ActivityController<CollageActivity> collage() {
		// setup() takes the activity through create, start and resume. The idle that follows lets
		// the layout fragment be added before it is looked up by tag.
		ActivityController<CollageActivity> c = Robolectric.buildActivity(CollageActivity.class).setup();
		TestSupport.idle();
		GridView grid = (GridView) c.get().getSupportFragmentManager().findFragmentByTag("layout").getView();
		// Position 6 is the seventh grid item, clicked with id 6.
		grid.performItemClick(null, 6, 6);
		TestSupport.idle();
		return c;
	}

	static void draw(Activity a) {
		// The decor view is measured at exactly 480 by 800. Views only get sizes and bounds after
		// this layout, and tests derive touch points and pixel checks from them.
		View screen = a.getWindow().getDecorView();
		screen.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		// Draws into a throwaway bitmap, so the views' draw code runs without a real screen.
		screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	/** A 100x100 PNG of one colour, as a picked image file. */
	static Uri image(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// A temp file outside the projects folder, so tests can see the app copy it into
		// projects/images.
		File file = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void pickingALayoutGivesItsShapesAndTheHintOnlyOnce() {
		CollageActivity a = collage().get();
		assertEquals(4, a.getProject().getLayout().getShapes().size());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("layout"));
		assertEquals("Let's get started", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A second collage() builds another activity. The count of shown dialogs must stay at 1,
		// so the hint appears only once.
		collage();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tappingAnEmptySlotFillsItWithThePickedPhoto() throws Exception {
		CollageActivity a = collage().get();
		draw(a);
		View view = a.findViewById(R.id.layout);
		float s = Math.min(view.getWidth(), view.getHeight()) / 960f;
		// Point 720,720 in the 960-unit card is the centre of the bottom-right quarter, photo slot
		// 3 of the four squares. It is mapped to screen pixels with the same fit-and-centre scale
		// that CardEditorTest uses.
		float x = (view.getWidth() - 960 * s) / 2 + 720 * s, y = (view.getHeight() - 960 * s) / 2 + 720 * s;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// An up event 50 ms after the down completes a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the main looper by a second, so any delayed handling of the tap runs and starts
		// the picker.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image(Color.RED)));
		TestSupport.idle();
		draw(a);
		// The last child of the picker's view is a TextView whose click confirms the photo.
		ViewGroup picker = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		((TextView) picker.getChildAt(picker.getChildCount() - 1)).performClick();
		TestSupport.idle();

		// Slot 3 now holds a copy stored under projects/images, not the temp file.
		assertTrue(a.getProject().getPhotos().get(3).getUri().getPath().contains("/projects/images/"));
		draw(a);
		Bitmap card = ((EditProjectFragment) a.getSupportFragmentManager().findFragmentByTag("editor")).getBitmap();
		// Pixels are read in the card's own 960-unit coordinates. 720,720 lies in the filled slot,
		// and 240,720 lies in the empty bottom-left slot, which is drawn white.
		assertEquals(Color.RED, card.getPixel(720, 720));
		assertEquals(Color.WHITE, card.getPixel(240, 720));
	}

	/** Opens a border sub-mode, drags its seek bar as a user to value, and presses end. */
	static void drag(Activity a, int mode, int seek, int value, int end) {
		a.findViewById(mode).performClick();
		SeekBar bar = (SeekBar) a.findViewById(seek);
		// Calls the listener with fromUser set to true, as a drag by the user would, without
		// moving the bar itself.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
		a.findViewById(end).performClick();
	}

	@Test
	public void bordersShowHideWidthCornersColourAndReset() {
		CollageActivity a = collage().get();
		// A blank photo in slot 0 gives reset something to clear.
		a.getProject().getPhotos().put(0, new Photo());
		Borders borders = a.getProject().getBorders();
		a.findViewById(R.id.btn_mode_border).performClick();
		TextView toggle = (TextView) a.findViewById(R.id.btn_border_toggle);
		toggle.performClick();
		assertFalse(borders.isVisible());
		assertEquals("SHOW", toggle.getText().toString());
		toggle.performClick();
		assertTrue(borders.isVisible());

		// Cancelling the width mode must discard the dragged value of 25.
		drag(a, R.id.btn_border_mode_width, R.id.seek_border_width, 25, R.id.btn_border_width_cancel);
		assertEquals(Borders.DEFAULT_WIDTH, borders.getWidth());
		drag(a, R.id.btn_border_mode_width, R.id.seek_border_width, 25, R.id.btn_border_width_commit);
		assertEquals(25, borders.getWidth());
		drag(a, R.id.btn_border_mode_corners, R.id.seek_border_corners, 30, R.id.btn_border_corners_commit);
		assertEquals(30, borders.getRadius());
		a.findViewById(R.id.btn_border_mode_color).performClick();
		((ViewGroup) a.findViewById(R.id.border_colors)).getChildAt(2).performClick();
		a.findViewById(R.id.btn_border_color_commit).performClick();
		// The swatch at index 2 must set the third colour of border_colors.
		assertEquals(a.getResources().getIntArray(R.array.border_colors)[2], borders.getColor());
		// a second visit shows each swatch once
		a.findViewById(R.id.btn_border_mode_color).performClick();
		// Reopening the colour mode must not append its swatches a second time.
		assertEquals(a.getResources().getIntArray(R.array.border_colors).length,
				((ViewGroup) a.findViewById(R.id.border_colors)).getChildCount());
		a.findViewById(R.id.btn_border_color_cancel).performClick();
		// Hides the borders again, so that reset must be what shows them.
		toggle.performClick();

		a.findViewById(R.id.btn_show_general).performClick();
		// Reset restores the default borders and empties the photo map.
		a.findViewById(R.id.btn_reset).performClick();
		assertTrue(borders.isVisible());
		assertEquals(Borders.DEFAULT_WIDTH, borders.getWidth());
		assertEquals(0, borders.getRadius());
		assertEquals(Borders.DEFAULT_COLOR, borders.getColor());
		assertTrue(a.getProject().getPhotos().isEmpty());
	}
}
