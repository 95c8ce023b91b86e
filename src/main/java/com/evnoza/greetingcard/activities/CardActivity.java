/*
 * Card-making screen built on CreateActivity. New card projects start with hidden borders.
 * Background, frame and message pickers each sit on the back stack under a name. The matching
 * callback pops that entry before changing the shared project or the text editor.
 */
package com.evnoza.greetingcard.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;

import com.flurry.android.FlurryAgent;
import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.controllers.ProjectController;
import com.evnoza.greetingcard.fragments.EditTextFragment;
import com.evnoza.greetingcard.fragments.SelectBackgroundFragment;
import com.evnoza.greetingcard.fragments.SelectFrameFragment;
import com.evnoza.greetingcard.fragments.SelectMessageFragment;
import com.evnoza.greetingcard.models.Frame;
import com.evnoza.greetingcard.models.Image;
import com.evnoza.greetingcard.models.Message;
import com.evnoza.greetingcard.models.Photo;
import com.evnoza.greetingcard.models.Project;
import com.evnoza.greetingcard.widgets.MainShareActionProvider;

import java.io.File;

public class CardActivity extends CreateActivity implements ProjectController, SelectBackgroundFragment.BackgroundSelectedListener, SelectFrameFragment.FrameSelectedListener, SelectMessageFragment.MessageSelectedListener {

	MainShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_card);

		if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
			FlurryAgent.onPageView();
		}

		// Set iAd Flag
		App.iAdUpdate = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("project", project);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackgroundSelected(Image item) {
		try {
			// Pops the named picker entry and everything above it. popBackStack can throw
			// IllegalStateException once the activity state has been saved; that is swallowed so
			// the selection still reaches the project.
			getSupportFragmentManager().popBackStack("add-background", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException e) {
		}
		
		Photo background = null;
		if (item != null) {
			background = new Photo();
			background.setUri(Uri.fromFile(new File(item.thumb)));
		}
		project.setBackground(background);
	}

	@Override
	public void onFrameSelected(Image item) {
		try {
			getSupportFragmentManager().popBackStack("add-frame", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException e) {
		}
		
		Frame frame = null;
		// Same rule as the background: a null item removes the frame.
		if (item != null) {
			frame = new Frame();
			frame.setUri(Uri.fromFile(new File(item.thumb)));
		}
		project.setFrame(frame);
	}

	@Override
	public void onMessageSelected(Message message) {
		// The pop runs synchronously, so the lookup below sees the container after the picker is
		// gone, where the code expects the EditTextFragment that receives the message.
		getSupportFragmentManager().popBackStackImmediate("add-message", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		((EditTextFragment)getSupportFragmentManager()
				.findFragmentById(R.id.container)).onMessageSelected(message);
	}

	@Override
	protected Project createProject() {
		// Check/Create Projects Folder
		File folder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "/projects/");
		// mkdirs returns false when the folder already exists, so isDirectory covers that case
		// before the temp subfolder is made.
		if (folder.mkdirs() || folder.isDirectory()) {
			new File(folder, "temp").mkdir();
		}
		
		Project project = new Project();
		project.setType(Project.TYPE_CARD);
		// Borders are hidden only for cards; CollageActivity leaves them untouched.
		project.getBorders().setVisible(false);
		// New cards start at temp/current.prj until CreateActivity.makePermanent gives them a
		// timestamped name.
		project.setUri(Uri.fromFile(new File(folder, "temp/current.prj")));
		
		return project;
	}
}
