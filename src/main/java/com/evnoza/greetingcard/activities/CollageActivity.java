/*
 * Collage-making screen built on CreateActivity. A project without a layout gets a layout picker
 * laid over the container. The chosen layout is stored in the project before the editor fragment
 * is told about the update.
 */
package com.evnoza.greetingcard.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.flurry.android.FlurryAgent;
import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.fragments.SelectLayoutFragment;
import com.evnoza.greetingcard.models.Layouts;
import com.evnoza.greetingcard.models.Project;

import java.io.File;

public class CollageActivity extends CreateActivity implements SelectLayoutFragment.LayoutSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_collage);

		if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
			FlurryAgent.onPageView();
		}

		// Set iAd Flag
		App.iAdUpdate = true;
		
		// super.onCreate has already restored or created the project, so a project that already
		// has a layout skips the picker.
		if (project.getLayout() == null) {
			Fragment fragment = new SelectLayoutFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment, "layout")
				.commit();
		}
	}

	@Override
	public void onLayoutSelected(int layoutId) {
		FragmentManager fm = getSupportFragmentManager();
		// The tag "layout" ties this lookup to the transaction added in onCreate.
		Fragment fragment = fm.findFragmentByTag("layout");
		fm.beginTransaction().remove(fragment).commit();
		project.setLayout(Layouts.getLayoutById(layoutId));
		// The layout is set before the editor is notified so its update sees the new layout.
		editor.onProjectUpdated();
	}

	@Override
	protected Project createProject() {
		// Check/Create Projects Folder
		File folder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "/projects/");
		if (folder.mkdirs() || folder.isDirectory()) {
			new File(folder, "temp").mkdir();
		}
		
		Project project = new Project();
		project.setType(Project.TYPE_COLLAGE);
		project.setUri(Uri.fromFile(new File(folder, "temp/current.prj")));
		
		return project;
	}
}
