/*
 * Checks what happens to whole projects. It covers saving when an editor pauses, listing and
 * reopening projects from the home screen, and opening a project file with an unexpected class
 * inside. It also covers the options menu's share, gallery, wallpaper and delete actions. Saved
 * projects live in a projects folder under the public Pictures directory, each as a .prj file with
 * a matching .pic beside it. collageWithPhoto() and open() are shared setup and navigation steps;
 * projects() is also used by the other test classes.
 */
package com.evnoza.greetingcard;

import static com.evnoza.greetingcard.CollageEditorTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evnoza.greetingcard.activities.CardActivity;
import com.evnoza.greetingcard.activities.CollageActivity;
import com.evnoza.greetingcard.activities.MainActivity;
import com.evnoza.greetingcard.models.Photo;
import com.evnoza.greetingcard.models.Project;
import com.evnoza.greetingcard.models.Sticker;
import com.evnoza.greetingcard.models.Text;
import com.evnoza.greetingcard.themes.Fonts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProjectActionsTest {

	static File projects() {
		// The images copies and the download cache used by the other tests sit inside this folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "projects");
	}

	/** A four-squares collage with a red photo in slot 0, drawn. */
	static ActivityController<CollageActivity> collageWithPhoto() throws Exception {
		// Slot 0 is filled directly, skipping the picker. The draw gives the views their sizes
		// before any save or share.
		ActivityController<CollageActivity> c = CollageEditorTest.collage();
		Photo photo = new Photo();
		photo.setUri(CollageEditorTest.image(Color.RED));
		c.get().getProject().getPhotos().put(0, photo);
		draw(c.get());
		return c;
	}

	/** Taps the home screen's row (newest name first) and checks the Uri handed on. */
	static Intent open(MainActivity main, int row, String prefix) {
		ListView list = (ListView) main.findViewById(R.id.list_projects);
		// Rows hold File objects. The prefix check makes a wrong row order fail here, before the
		// click.
		File file = (File) list.getItemAtPosition(row);
		assertTrue(file.getName().startsWith(prefix));
		list.performItemClick(null, row, row);
		Intent next = shadowOf(main).getNextStartedActivity();
		// The home screen must start the editor with the project file's Uri as its data.
		assertEquals(Uri.fromFile(file), next.getData());
		return next;
	}

	@Test
	public void pausedProjectsAreSavedListedAndReopened() throws Exception {
		// This card gets a text in the first font, then a sticker.
		ActivityController<CardActivity> card = Robolectric.buildActivity(CardActivity.class).setup();
		card.get().findViewById(R.id.btn_mode_add_text).performClick();
		TestSupport.idle();
		((EditText) card.get().findViewById(R.id.txt_text)).setText("Hello");
		((ViewGroup) card.get().findViewById(R.id.text_fonts)).getChildAt(0).performClick();
		card.get().findViewById(R.id.btn_text_commit).performClick();
		TestSupport.idle();
		card.get().onStickerSelected("star.png");
		TestSupport.idle();
		draw(card.get());
		// Pause and stop make each editor save. The collage is saved after the card, and row 0 is
		// later expected to be the collage.
		card.pause().stop();
		collageWithPhoto().pause().stop();

		// Exactly two .prj files are expected, one per project.
		File[] saved = projects().listFiles((dir, name) -> name.endsWith(".prj"));
		assertEquals(2, saved.length);
		for (File prj : saved) {
			// Reads the .pic beside each .prj and checks its second byte against 0xD8, the same
			// check the share test makes on its JPEG copy.
			assertEquals((byte) 0xD8, Files.readAllBytes(Paths.get(prj.getPath().replace(".prj", ".pic")))[1]);
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent toCard = open(main, 1, "CARD_");
		assertEquals(CardActivity.class.getName(), toCard.getComponent().getClassName());
		// A new CardActivity built from the intent loads the saved file. Its adornments keep the
		// order in which they were added.
		Project project = Robolectric.buildActivity(CardActivity.class, toCard).setup().get().getProject();
		Text text = (Text) project.getAdornments().get(0);
		assertEquals("Hello", text.getText());
		assertEquals("Roboto-Light", Fonts.getName(text.getTypeface()));
		assertEquals("star.png", ((Sticker) project.getAdornments().get(1)).getName());
		assertFalse(project.getBorders().isVisible());

		Intent toCollage = open(main, 0, "COLLAGE_");
		assertEquals(CollageActivity.class.getName(), toCollage.getComponent().getClassName());
		CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, toCollage).setup().get();
		TestSupport.idle();
		// A reopened collage skips the layout picker.
		assertNull(collage.getSupportFragmentManager().findFragmentByTag("layout"));
		project = collage.getProject();
		assertEquals(4, project.getLayout().getShapes().size());
		// The stored photo Uri still ends with .png.
		assertTrue(project.getPhotos().get(0).getUri().getPath().endsWith(".png"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aProjectFileHoldingAForeignClassOpensANewProject() throws Exception {
		Project project = new Project();
		File file = new File(projects(), "CARD_1.prj");
		// Named and placed like a card project, so the editor treats it as one.
		project.setUri(Uri.fromFile(file));
		((Map<Integer, Object>) (Map<?, ?>) project.getPhotos()).put(0, new android.icu.math.BigDecimal(1));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// The project, with the foreign value in its photo map, is written with standard Java
			// serialization.
			out.writeObject(project);
		}
		CardActivity card = Robolectric.buildActivity(CardActivity.class, new Intent().setData(Uri.fromFile(file))).setup().get();
		// Opening the file must leave the activity with an empty project rather than the stored
		// one.
		assertTrue(card.getProject().isEmpty());
	}

	@Test
	public void menuSharesSavesToGalleryAsksBeforeWallpaperAndDeletes() throws Exception {
		CollageActivity a = collageWithPhoto().get();
		MenuBuilder menu = new MenuBuilder(a);
		// Fills a fresh MenuBuilder through the activity, so the share item can be triggered by id
		// through the activity's own handling.
		a.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.action_share, 0);
		// Sharing saves the project first, so it now has a COLLAGE_ file Uri.
		String prj = a.getProject().getUri().getPath();
		assertTrue(prj.contains("/COLLAGE_"));
		File pic = new File(prj.replace(".prj", ".pic"));
		// The shared JPEG sits in the external cache, is named after the .pic, and must be the
		// same length.
		File jpg = new File(a.getExternalCacheDir(), pic.getName().replace(".pic", ".jpg"));
		assertTrue(new File(prj).isFile());
		assertEquals(pic.length(), jpg.length());
		assertEquals((byte) 0xD8, Files.readAllBytes(jpg.toPath())[1]);

		shadowOf(a).clickMenuItem(R.id.action_1);
		assertEquals("Collage saved to Gallery", ShadowToast.getTextOfLatestToast());
		// Saving to the gallery must insert into the MediaStore external images table.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());

		shadowOf(a).clickMenuItem(R.id.action_2);
		assertEquals("Wallpaper Confirmation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The positive button confirms the wallpaper. The idle lets the work that sets it complete
		// before the toast is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Collage set as Wallpaper", ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		shadowOf(a).clickMenuItem(R.id.action_3);
		// Confirming delete must remove both files and finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertFalse(new File(prj).exists());
		assertFalse(pic.exists());
		assertTrue(a.isFinishing());
	}
}
