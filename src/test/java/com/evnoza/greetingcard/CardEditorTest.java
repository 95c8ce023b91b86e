/*
 * Drives the card editor end to end under Robolectric. Each test starts a fresh CardActivity,
 * clicks its buttons and grids as a user would, and reads the resulting adornments back from the
 * activity's project. Private helpers click a view and settle pending work, fetch the fragment
 * shown in the container, insist on exactly one adornment, and search a view tree for a widget
 * type. Static helpers from CollageEditorTest and ProjectActionsTest lay out the window and name
 * the projects folder. The crop test instead builds an ImageCropView directly and checks how it
 * maps view pixels to image pixels.
 */
package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.evnoza.greetingcard.activities.CardActivity;
import com.evnoza.greetingcard.fragments.EditProjectFragment;
import com.evnoza.greetingcard.models.Adornment;
import com.evnoza.greetingcard.models.Photo;
import com.evnoza.greetingcard.models.Sticker;
import com.evnoza.greetingcard.models.Text;
import com.evnoza.greetingcard.themes.Fonts;
import com.evnoza.greetingcard.widgets.ImageCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CardEditorTest {

	/**
	 * Kept so the photo test can recreate the activity. The activity field is then reassigned to
	 * the new instance, and every helper reads that field.
	 */
	private ActivityController<CardActivity> controller;
	private CardActivity activity;

	@Before
	public void setUp() {
		// Set before the activity is built, so any background task its setup starts already runs
		// under this arrangement.
		TestSupport.runAsyncTasksInPlace();
		controller = Robolectric.buildActivity(CardActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void addTextWithColourFontBoldAndCentre() {
		press(R.id.btn_mode_add_text);
		((EditText) activity.findViewById(R.id.txt_text)).setText("Happy birthday");
		((ViewGroup) activity.findViewById(R.id.text_colors)).getChildAt(0).performClick();
		((ViewGroup) activity.findViewById(R.id.text_fonts)).getChildAt(0).performClick();
		((CheckBox) activity.findViewById(R.id.chk_text_bold)).performClick();
		// The middle-align button is expected to store alignment 0, which the assertions below
		// check.
		press(R.id.btn_text_align_middle);
		press(R.id.btn_text_commit);

		Text text = (Text) only(activity.getProject().getAdornments());
		assertEquals("Happy birthday", text.getText());
		// The first swatch of text_colors must give this colour value, and the first entry of
		// text_fonts must give Roboto-Light.
		assertEquals(0xFF54C8D5, text.getTextColor());
		assertTrue(text.isBold());
		assertEquals(0, text.getAlignment());
		assertEquals("Roboto-Light", Fonts.getName(text.getTypeface()));

		// Measuring, laying out and drawing the whole window gives the text its bounds, which the
		// next two assertions depend on.
		CollageEditorTest.draw(activity);
		assertFalse(text.getBounds().isEmpty());
		// The centre of the text's own bounds must hit-test as inside the text.
		assertTrue(text.contains(text.getBounds().centerX(), text.getBounds().centerY()));
		// Committing returns the editor to its general panel.
		assertTrue(activity.findViewById(R.id.panel_mode_general).isShown());

		// reopened and committed as it is, the text keeps its alignment
		((EditProjectFragment) activity.getSupportFragmentManager().findFragmentByTag("editor")).onAdornmentDoubleClicked(text);
		// Lets the double click open text editing before commit is pressed on the same text.
		TestSupport.idle();
		press(R.id.btn_text_commit);
		assertEquals(0, text.getAlignment());

		// a text dragged past the card's right edge still draws
		text.setX(1000);
		// There is no assertion here; the step passes if drawing a text far off the card completes
		// without throwing.
		CollageEditorTest.draw(activity);
	}

	@Test
	public void addSticker() {
		press(R.id.btn_mode_add_stickers);
		// The stickers mode puts a grid in the container, and its adapter items are sticker names
		// as strings.
		GridView grid = (GridView) top().getView();
		String name = (String) grid.getAdapter().getItem(0);
		// The click uses a null view, position 0 and id 0, which is enough for the grid's item
		// listener.
		grid.performItemClick(null, 0, 0);
		TestSupport.idle();

		assertEquals(name, ((Sticker) only(activity.getProject().getAdornments())).getName());
		// After a sticker is picked, the editor fragment is back on top and its mode buttons are
		// visible again.
		assertTrue(top() instanceof EditProjectFragment);
		assertTrue(activity.findViewById(R.id.btn_mode_add_stickers).isShown());
	}

	@Test
	public void addPhotoFromPickerThroughCrop() throws Exception {
		// This 300 by 200 PNG is the picked image. Its byte length is later compared with the
		// project's copy, and its size with the crop.
		File png = new File(activity.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		press(R.id.btn_mode_add_photo);
		// Pressing add photo must start a picker for a result. The shadow returns that request so
		// the test can answer it.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Answers the picker with the file's Uri, as if the user had chosen it.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		TestSupport.idle();
		// turning the device keeps the picked image and where it goes
		activity = controller.recreate().get();
		// Settles work after the recreate, so the crop picker is restored before its views are
		// searched.
		TestSupport.idle();

		View picker = top().getView();
		assertTrue(find(picker, ImageCropView.class).isShown());
		// find returns the first Button in depth-first order, which must be the Continue button.
		Button next = find(picker, Button.class);
		assertEquals("Continue", next.getText().toString());
		next.performClick();
		TestSupport.idle();

		Photo photo = (Photo) only(activity.getProject().getAdornments());
		File images = new File(ProjectActionsTest.projects(), "images");
		// The photo's Uri points at a copy inside projects/images, compared with the picked file
		// by length.
		File copy = new File(photo.getUri().getPath());
		assertEquals(images, copy.getParentFile());
		assertEquals(png.length(), copy.length());
		// The default crop must cover the full 300 by 200 image.
		assertTrue(photo.getCrop().contains(new Rect(0, 0, 300, 200)));
		assertTrue(activity.findViewById(R.id.panel_mode_photo).isShown());
	}

	@Test
	public void panelsRotateScaleAndDelete() {
		// Adds the sticker directly, without going through the sticker grid.
		activity.onStickerSelected("star.png");
		Sticker sticker = (Sticker) only(activity.getProject().getAdornments());
		// The sticker is placed at 600,600 in card units; drawing then sets its bounds.
		sticker.setX(600);
		sticker.setY(600);
		CollageEditorTest.draw(activity);
		View view = activity.findViewById(R.id.layout);
		// The card is a 960-unit square, scaled to fit and centred in the layout view. For
		// example, a 480 by 600 view gives a scale of 0.5, no x offset and a 60 px y offset, so a
		// centre at 600,600 lands at 300,360.
		float scale = Math.min(view.getWidth(), view.getHeight()) / 960f;
		float x = (view.getWidth() - 960f * scale) / 2 + sticker.getBounds().centerX() * scale;
		float y = (view.getHeight() - 960f * scale) / 2 + sticker.getBounds().centerY() * scale;
		long now = SystemClock.uptimeMillis();
		// A single down event on the sticker selects it and opens the sticker panel.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		assertTrue(activity.findViewById(R.id.panel_mode_sticker).isShown());
		press(R.id.btn_sticker_rotate_cw);
		press(R.id.btn_sticker_scale_plus);
		// One press each must rotate by 5 degrees and scale to 1.1.
		assertEquals(5f, sticker.getRotation(), 0.001f);
		assertEquals(1.1f, sticker.getScale(), 0.001f);
		press(R.id.btn_sticker_delete);
		assertTrue(activity.getProject().getAdornments().isEmpty());
		assertTrue(activity.findViewById(R.id.panel_mode_general).isShown());

		EditProjectFragment editor = (EditProjectFragment) activity.getSupportFragmentManager().findFragmentByTag("editor");
		Text text = new Text();
		activity.getProject().getAdornments().add(text);
		// The text is added to the list directly and selected through the editor's click callback,
		// with no touch event.
		editor.onAdornmentClicked(text);
		assertTrue(activity.findViewById(R.id.panel_mode_text).isShown());
		press(R.id.btn_text_scale_plus);
		// One press of text scale plus must leave the text size at 38.
		assertEquals(38f, text.getTextSize(), 0.001f);

		Photo photo = new Photo();
		activity.getProject().getAdornments().add(photo);
		editor.onAdornmentClicked(photo);
		assertTrue(activity.findViewById(R.id.panel_mode_photo).isShown());
		press(R.id.btn_photo_rotate_ccw);
		assertEquals(-5f, photo.getRotation(), 0.001f);
		press(R.id.btn_photo_delete);
		// Deleting the photo leaves only the text.
		assertEquals(1, activity.getProject().getAdornments().size());
	}

	@Test
	public void cropViewMapsThroughTheFittedImageAndDropsACancelledCorner() {
		// A 600 by 200 bitmap in a 300 by 300 view fits at scale 0.5 and is drawn 300 by 100,
		// starting at y 100. The crop for the whole view maps back to image x 0 to 600 and y
		// (0-100)/0.5 = -200 to (300-100)/0.5 = 400.
		ImageCropView view = new ImageCropView(activity);
		view.setImageBitmap(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);
		// drawn at half size, 100 px down
		RectF whole = new RectF(0, -200, 600, 400);
		assertEquals(whole, view.getCrop());

		// a corner grabbed, then the gesture cancelled: a later move of the crop resizes nothing
		touch(view, MotionEvent.ACTION_DOWN, 0, 0);
		touch(view, MotionEvent.ACTION_CANCEL, 0, 0);
		touch(view, MotionEvent.ACTION_DOWN, 150, 150);
		// A later drag from the centre, 20 px each way, must leave the crop equal to the whole
		// view.
		touch(view, MotionEvent.ACTION_MOVE, 170, 170);
		touch(view, MotionEvent.ACTION_UP, 170, 170);
		assertEquals(whole, view.getCrop());
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are the same, which is enough for single events sent one at a
		// time.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void press(int id) {
		// After the click, this helper idles through TestSupport, because later steps read views
		// and fragments that the click may change.
		activity.findViewById(id).performClick();
		TestSupport.idle();
	}

	private Fragment top() {
		// Returns the fragment currently in the container, which the modes replace in turn.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static Adornment only(java.util.List<Adornment> adornments) {
		// Fails the test unless the list holds exactly one adornment, then returns it.
		assertEquals(1, adornments.size());
		return adornments.get(0);
	}

	/**
	 * A depth-first, pre-order search that returns the first view of the given type, the root
	 * included, or null if none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
