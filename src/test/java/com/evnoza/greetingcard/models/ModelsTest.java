/*
 * Checks the model classes. It covers shape hit tests and bounds, the copy constructors and set()
 * of Project and Borders, and a full Project round trip through Java serialization. The last test
 * checks that every frame id offered by SelectLayoutFragment maps to a layout with at least one
 * shape. The helpers change and assertSame set and compare the four Borders fields.
 */
package com.evnoza.greetingcard.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.fragments.SelectLayoutFragment;
import com.evnoza.greetingcard.models.shapes.CircleShape;
import com.evnoza.greetingcard.models.shapes.PolygonShape;
import com.evnoza.greetingcard.models.shapes.RectangleShape;
import com.evnoza.greetingcard.themes.Fonts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Test
	public void shapesContainPointsInsideOnly() {
		// The edges at 0 count as inside, while x = 320 and y = 480 are outside, so the far edges
		// are exclusive.
		RectangleShape rect = new RectangleShape(0, 0, 320, 480);
		assertTrue(rect.contains(0, 479));
		assertFalse(rect.contains(320, 100));
		assertFalse(rect.contains(100, 480));

		CircleShape circle = new CircleShape(320, 640, 200);
		// A point 199 from the centre is inside; (-140, -140) lies about 198 away, still under the
		// radius of 200.
		assertTrue(circle.contains(320 + 199, 640));
		assertTrue(circle.contains(320 - 140, 640 - 140));
		// Inside the bounding box's corner, beyond the radius
		assertFalse(circle.contains(320 + 150, 640 + 150));

		// The triangle has vertices (0,0), (960,0) and (480,480). Its left edge is y = x, so
		// (100,400) is outside; its right edge is y = 960 - x, which gives 60 at x = 900, so
		// (900,400) is outside; (480,500) lies below the apex.
		PolygonShape triangle = new PolygonShape(new float[] { 0, 0, 960, 0, 480, 480 });
		assertTrue(triangle.contains(480, 100));
		assertFalse(triangle.contains(100, 400));
		assertFalse(triangle.contains(900, 400));
		assertFalse(triangle.contains(480, 500));

		// A polygon wholly at negative coordinates keeps its true extent
		PolygonShape negative = new PolygonShape(new float[] { -300, -200, -100, -200, -200, -50 });
		// The x values -300, -100 and -200 span -300 to -100, centre -200. The y values -200, -200
		// and -50 span -200 to -50, centre -125. This is the bounds' midpoint, not the vertex
		// average, which would be -150.
		assertEquals(-200, negative.getCenterX(), 0f);
		assertEquals(-125, negative.getCenterY(), 0f);
		RectF bounds = new RectF();
		negative.getBounds(bounds);
		assertEquals(new RectF(-300, -200, -100, -50), bounds);
	}

	@Test
	public void projectCopyKeepsTheFrame() {
		Project card = new Project();
		Frame frame = new Frame();
		frame.setUri(Uri.parse("file:///sdcard/Pictures/projects/cache/fr1_01_s.png"));
		card.setFrame(frame);
		Project copy = new Project(card);
		// Both the copy constructor and set() must carry the frame over, and a project holding
		// only a frame is not empty.
		assertEquals(frame, copy.getFrame());
		assertFalse(copy.isEmpty());
		Project set = new Project();
		set.set(card);
		assertEquals(frame, set.getFrame());
	}

	@Test
	public void bordersResetAndCopy() {
		Borders borders = new Borders();
		// Snapshot of a fresh Borders, which reset() must later restore.
		Borders start = new Borders(borders);
		change(borders);
		Borders copy = new Borders(borders);
		assertSame(borders, copy);
		Borders set = new Borders();
		set.set(borders);
		assertSame(borders, set);
		borders.reset();
		assertSame(start, borders);
		// Visibility is true after reset, unlike the false that change() sets.
		assertTrue(borders.isVisible());
	}

	@Test
	public void projectSurvivesSerialization() throws Exception {
		// The test expects this layout to hold two shapes, a rectangle then a circle, after
		// deserialization.
		Project project = new Project(Layouts.getLayoutById(R.drawable.a_frame_04));
		project.setUri(Uri.parse("file:///sdcard/Pictures/projects/CARD_1.prj"));
		Text text = new Text();
		text.setText("Hello");
		// After the round trip the typeface must map back to the same name through Fonts.getName.
		text.setTypeface(Fonts.get(RuntimeEnvironment.getApplication(), "Roboto-Light"));
		project.getAdornments().add(text);
		Sticker sticker = new Sticker();
		sticker.setName("star.png");
		sticker.setScale(1.5f);
		project.getAdornments().add(sticker);
		Photo photo = new Photo();
		photo.setUri(Uri.parse("file:///sdcard/Pictures/projects/images/abc"));
		photo.setCrop(new Rect(1, 2, 30, 40));
		project.getPhotos().put(1, photo);
		change(project.getBorders());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeObject throws if any object reachable from the project cannot be serialized, so
		// this covers the adornments, photos, layout shapes and borders together.
		new ObjectOutputStream(bytes).writeObject(project);
		Project read = (Project) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(project.getUri(), read.getUri());
		Text readText = (Text) read.getAdornments().get(0);
		assertEquals("Hello", readText.getText());
		assertEquals("Roboto-Light", Fonts.getName(readText.getTypeface()));
		Sticker readSticker = (Sticker) read.getAdornments().get(1);
		assertEquals("star.png", readSticker.getName());
		assertEquals(1.5f, readSticker.getScale(), 0f);
		Photo readPhoto = read.getPhotos().get(1);
		assertEquals(photo.getUri(), readPhoto.getUri());
		assertEquals(new Rect(1, 2, 30, 40), readPhoto.getCrop());
		assertEquals(2, read.getLayout().getShapes().size());
		assertTrue(read.getLayout().getShapes().get(0) instanceof RectangleShape);
		assertTrue(read.getLayout().getShapes().get(1) instanceof CircleShape);
		assertSame(project.getBorders(), read.getBorders());
	}

	@Test
	public void everyLayoutFrameHasShapes() {
		for (int frame : SelectLayoutFragment.frames) {
			Layout layout = Layouts.getLayoutById(frame);
			assertFalse(layout.getShapes().isEmpty());
		}
	}

	/**
	 * Sets non-default values on all four fields, so copies and resets can be told apart from a
	 * fresh instance.
	 */
	private static void change(Borders borders) {
		borders.setVisible(false);
		borders.setWidth(3);
		borders.setRadius(7);
		borders.setColor(0xFF000000);
	}

	/**
	 * Compares field by field rather than by reference, so copies built by the constructor or by
	 * set() pass.
	 */
	private static void assertSame(Borders expected, Borders actual) {
		assertEquals(expected.isVisible(), actual.isVisible());
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getRadius(), actual.getRadius());
		assertEquals(expected.getColor(), actual.getColor());
	}
}
