/*
 * Home screen that starts a new card or collage and lists saved projects to reopen. The list is
 * the .prj files in the projects folder under the public Pictures directory; onResume scans that
 * folder again each time, so projects saved in an editor appear on return. The list is sorted
 * newest first, and each row shows the name and a small preview decoded from the matching .pic
 * file. Tapping a row opens CardActivity or CollageActivity with the file's Uri as data, and the
 * options menu leads to settings or sharing.
 */
package com.evnoza.greetingcard.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoza.greetingcard.R;
import com.evnoza.utilities.ReleaseUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Home screen: starts a new card or collage, and lists the saved projects (*.prj with their
 * *.pic previews) to open again.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Backing list of the adapter built in onCreate; onResume clears and refills this same
	 * instance, so reassigning the field would leave the adapter showing a stale list.
	 */
	List<File> projects = new ArrayList<File>();
	ArrayAdapter<File> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.btn_card).setOnClickListener(this);
		findViewById(R.id.btn_collage).setOnClickListener(this);

		// Each getView call strips ".prj" for the label and decodes "<name>.pic" beside it for the
		// icon; for "CARD_5.prj" the label is "CARD_5" and the preview is "CARD_5.pic". The decode
		// runs on every call with no caching, and if the .pic cannot be decoded the bitmap is null
		// and the icon shows nothing.
		adapter = new ArrayAdapter<File>(this, R.layout.item_project, R.id.name, projects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				File project = getItem(position);
				((TextView) view.findViewById(R.id.name)).setText(project.getName().replace(".prj", ""));

				// Previews are 960 px square; a quarter is plenty for a list row.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 turns a 960 px preview into a 240 px bitmap.
				options.inSampleSize = 4;
				((ImageView) view.findViewById(R.id.icon)).setImageBitmap(
						BitmapFactory.decodeFile(project.getPath().replace(".prj", ".pic"), options));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.list_projects);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		ReleaseUtils.show(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/projects/");
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".prj");
			}
		});

		projects.clear();
		// listFiles gives null when the folder is missing or unreadable, so the list stays empty.
		if (files != null) {
			projects.addAll(Arrays.asList(files));
			// The file names carry the timestamp after the first '_': newest first, cards and
			// collages together; projects saved in the same second keep the reverse name order.
			Collections.sort(projects, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					String first = a.getName(), second = b.getName();
					// The suffixes after the first '_' are compared as text, with b before a to
					// put the newest first. For "CARD_5.prj" against "COLLAGE_7.prj" the suffixes
					// are "5.prj" and "7.prj", so the collage sorts first. A name without '_' has
					// indexOf -1 and is compared whole.
					int order = second.substring(second.indexOf('_') + 1).compareTo(first.substring(first.indexOf('_') + 1));
					return order != 0 ? order : second.compareTo(first);
				}
			});
		}
		// This also runs when nothing was found, so rows from a deleted project disappear.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_card:
			startActivity(new Intent(this, CardActivity.class));
			break;
		case R.id.btn_collage:
			startActivity(new Intent(this, CollageActivity.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File project = projects.get(position);
		// Only names beginning "CARD_" open the card editor; every other name opens the collage
		// editor.
		Class<?> editor = project.getName().startsWith("CARD_") ? CardActivity.class : CollageActivity.class;
		startActivity(new Intent(this, editor).setData(Uri.fromFile(project)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.action_share:
			// ShareActivity receives the share text and the type "App".
			startActivity(new Intent(this, ShareActivity.class)
					.putExtra("message", getString(R.string.message_share))
					.putExtra("type", "App"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
