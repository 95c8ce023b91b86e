/*
 * Shared screen logic for editing a card or collage project. onCreate takes the project from saved
 * state, else deserializes it from the intent's data URI, else asks the subclass's createProject
 * for a new one, then attaches one EditProjectFragment tagged "editor". A project is stored as a
 * serialized .prj file with a .pic JPEG preview of the same name beside it. New projects sit in a
 * temp folder until makePermanent gives them a timestamped name. onPause and the share menu both
 * run makePermanent then save, and share and delete work on the .pic path derived from the project
 * URI.
 */
package com.evnoza.greetingcard.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.controllers.ProjectController;
import com.evnoza.greetingcard.fragments.EditProjectFragment;
import com.evnoza.greetingcard.fragments.SelectStickerFragment;
import com.evnoza.greetingcard.models.Project;
import com.evnoza.greetingcard.models.Sticker;
import com.evnoza.greetingcard.widgets.MainShareActionProvider;
import com.evnoza.utilities.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class CreateActivity extends BaseActivity implements ProjectController, SelectStickerFragment.StickerSelectedListener {

	MainShareActionProvider mShareActionProvider;

	/**
	 * Editor fragment whose rendered bitmap is used for the preview, the gallery copy and the
	 * wallpaper.
	 */
	EditProjectFragment editor;
	/**
	 * Set to null by the delete action; onPause checks for null so a deleted project is not
	 * written back.
	 */
	Project project;
	@Override
	public Project getProject() {
		return project;
	}
	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup Actionbar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setIcon(R.drawable.ic_home_up);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		getSupportActionBar().setHomeButtonEnabled(true);
    	} else {
    		getSupportActionBar().setHomeButtonEnabled(true);
    	}
        
        if (savedInstanceState != null) {
			project = (Project)savedInstanceState.getSerializable("project");
		} else if (getIntent().getData() != null) {
			// Try loading project from file
			ObjectInputStream ois = null;
			try {
				InputStream fis = getContentResolver().openInputStream(getIntent().getData());
				// The stream resolves only classes accepted by isProjectClass and rejects dynamic
				// proxies. A file naming any other class fails with InvalidClassException, which
				// the IOException handler catches, leaving project null.
				ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isProjectClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in project file");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in project file");
					}
				};
				project = (Project)ois.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
				} catch (IOException ioe) {
				}
			}
		}
		// Also reached when reading failed, since each catch leaves project unassigned.
		if (project == null) {
			project = createProject();
		}

		// Check if the Activity is already re-created
		editor = (EditProjectFragment)getSupportFragmentManager().findFragmentByTag("editor");
		// A recreated activity already has the "editor" fragment in the fragment manager, so a
		// second one is not added.
		if (editor == null) {
			editor = new EditProjectFragment();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, editor, "editor")
				.commit();
		}
	}

	/**
	 * Leading "[" array marks are stripped, a single remaining character is a primitive type code,
	 * and an "L...;" wrapper is removed before the package test. For example "[[I" becomes "I" and
	 * passes, "[Lcom.evnoza.greetingcard.models.Sticker;" becomes
	 * "com.evnoza.greetingcard.models.Sticker" and passes, and "android.graphics.Bitmap" fails.
	 */
	private static boolean isProjectClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.evnoza.") || n.startsWith("java.");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clean up Images
		System.out.println("Recycling bitmaps...");
		// Recycling frees each bitmap's pixel memory at once instead of waiting for garbage
		// collection.
		if (editor != null) {
			Bitmap bitmap = editor.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		for (Bitmap bitmap : App.ImageMap.values()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Clearing after recycling keeps the shared map from handing out recycled bitmaps.
		App.ImageMap.clear();
		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.collage, menu);

		// Get the Share action provider
		MenuItem shareItem = menu.findItem(R.id.action_share);
		// The cast relies on the menu declaring a MainShareActionProvider for action_share.
		mShareActionProvider = (MainShareActionProvider)MenuItemCompat.getActionProvider(shareItem);

		// Setup the Intent
		mShareActionProvider.setShareIntent(ShareCompat.IntentBuilder.from(this)
				.setType("image/jpeg")
				.getIntent());

		// Listen for user selection of the Submenu
		mShareActionProvider.setOnPrepareSubMenuListener(new MainShareActionProvider.OnPrepareSubMenuListener() {

			// Order matters: makePermanent first so save writes to the final path, then save so
			// the .pic preview exists, then prepareShare copies that preview.
			@Override
			public void onPrepareSubMenu(SubMenu sub) {
				// Make permanent
				CreateActivity.this.makePermanent();
				
				// Save project
				CreateActivity.this.save();

				// Prepare shareItem
				CreateActivity.this.prepareShare();
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_1:
			saveToGallery();
			break;
			case R.id.action_2:
			new AlertDialog.Builder(this)
				.setTitle("Wallpaper Confirmation")
				.setMessage(String.format("Are you sure you want to set this %s as your wallpaper?", (project.getType() == Project.TYPE_CARD) ? "card" : "collage"))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setAsWallpaper();
					}
				})
				.setNegativeButton("NO! Do not set wallpaper.", null)
				.create().show();
			break;
			
			case R.id.action_3:
			new AlertDialog.Builder(this)
				.setTitle("Delete Confirmation")
				.setMessage(String.format("Are you sure you want to delete this %s?", (project.getType() == Project.TYPE_CARD) ? "card" : "collage"))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The preview path swaps ".prj" for ".pic", so
						// ".../projects/temp/current.prj" gives ".../projects/temp/current.pic".
						File projectFile = new File(project.getUri().getPath());
						File previewFile = new File(project.getUri().getPath().replace(".prj", ".pic"));
						
						if (projectFile.exists()) {
							projectFile.delete();
						}

						if (previewFile.exists()) {
							previewFile.delete();
						}
						
						// Clearing both the editor's and this activity's project before finish
						// keeps onPause from saving the deleted project again.
						editor.setProject(null);
			    		project = null;
						
						finish();
					}
				})
				.setNegativeButton("NO! Do not delete.", null)
				.create().show();
			break;
		}
		
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return project;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("project", project);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Save Project if it is not empty or not temporary
		if (project != null && (!project.isEmpty() || !project.getUri().toString().contains("/temp/"))) {
			// Make permanent
			makePermanent();
			
			// Save project
			save();
		}
	}

	@Override
	public void onStickerSelected(String drawable) {
		getSupportFragmentManager().popBackStack();
		Sticker sticker = new Sticker();
		sticker.setName(drawable);
		project.getAdornments().add(sticker);
	}

	public void makePermanent() {
		// Only temp projects move. The old temp .prj and .pic are deleted, and the URI then points
		// at Pictures/projects/CARD_yyyyMMdd_HHmmss.prj or COLLAGE_yyyyMMdd_HHmmss.prj, with
		// nothing written until save runs.
		if (project.getUri().getPath().contains("/temp/")) {
			File oldProject = new File(project.getUri().getPath());
			File oldPreview = new File(project.getUri().getPath().replace(".prj", ".pic"));
			// Projects Folder
			File folder = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "/projects/");
			
			// Locale.US keeps the digits in the file name ASCII whatever the device locale.
			String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String filename = (project.getType() == Project.TYPE_CARD ? "CARD_" : "COLLAGE_") + timestamp + ".prj";
			
			if (oldProject.exists()) {
				oldProject.delete();
			}

			if (oldPreview.exists()) {
				oldPreview.delete();
			}
			
			project.setUri(Uri.fromFile(new File(folder, filename)));
		}
	}

	@Override
	public void save() {
		ObjectOutputStream oos = null;
		try {
			// Written through the content resolver to the project URI, which createProject and
			// makePermanent set as file URIs under Pictures/projects.
			OutputStream fos = getContentResolver().openOutputStream(project.getUri());
			oos = new ObjectOutputStream(fos);
			oos.writeObject(project);

			if (editor != null) {
				Bitmap bitmap = editor.getBitmap();
				if (bitmap != null) {
					// The preview goes to the .pic sibling as a quality-100 JPEG; with no editor
					// or no bitmap, only the .prj is written.
					OutputStream pos = getContentResolver().openOutputStream(Uri.parse(project.getUri().toString().replace(".prj", ".pic")));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, pos);
					pos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					// Closing the object stream also closes the underlying .prj output stream.
					oos.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	public void prepareShare() {
		// Copy preview for sharing
		File previewFile = new File(project.getUri().getPath().replace(".prj", ".pic"));
		// The copy goes to the app's external cache dir with a .jpg name, so
		// CARD_yyyyMMdd_HHmmss.pic becomes CARD_yyyyMMdd_HHmmss.jpg, matching the image/jpeg type.
		File shareFile = new File(getExternalCacheDir(), previewFile.getName().replace(".pic", ".jpg"));
		try {
			// Needs the .pic written by save; a missing preview raises FileNotFoundException,
			// which is caught and leaves the previous share intent in place.
			StreamUtils.copyStream(new FileInputStream(previewFile), new FileOutputStream(shareFile));
			mShareActionProvider.setShareIntent(ShareCompat.IntentBuilder.from(this)
					.setStream(Uri.fromFile(shareFile))
					.setType("image/jpeg")
					.getIntent());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void sharePreview() {
		// Copy preview for sharing
		File previewFile = new File(project.getUri().getPath().replace(".prj", ".pic"));
		File shareFile = new File(getExternalCacheDir(), previewFile.getName().replace(".pic", ".jpg"));
		try {
			// Same copy as prepareShare, but it opens the system chooser at once instead of
			// updating the menu's provider.
			StreamUtils.copyStream(new FileInputStream(previewFile), new FileOutputStream(shareFile));
			ShareCompat.IntentBuilder.from(this)
				.setStream(Uri.fromFile(shareFile))
				.setType("image/jpeg")
				.startChooser();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void saveToGallery() {
		// Save to Media
		String uri = MediaStore.Images.Media.insertImage(getContentResolver(), editor.getBitmap(), (project.getType() == Project.TYPE_CARD) ? "My Card" : "My Collage", null);
		if (uri != null) {
			// Touch Mediastore
			Uri imageUri = Uri.parse(uri);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			// The toast appears only when this update changes at least one row.
			if (getContentResolver().update(imageUri, values, null, null) > 0) {
				Toast.makeText(CreateActivity.this, (project.getType() == Project.TYPE_CARD ? "Card" : "Collage") + " saved to Gallery", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void setAsWallpaper() {
		try {
			// Any exception, including one from setBitmap, shows the failure toast instead.
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
			wallpaperManager.setBitmap(editor.getBitmap());
			Toast.makeText(CreateActivity.this, (project.getType() == Project.TYPE_CARD ? "Card" : "Collage") + " set as Wallpaper", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(CreateActivity.this, "Unable set " + (project.getType() == Project.TYPE_CARD ? "Card" : "Collage") + " as Wallpaper", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from onCreate only when neither saved state nor the intent's file produced a project;
	 * the subclass sets the type and temp URI.
	 */
	protected abstract Project createProject();
}
