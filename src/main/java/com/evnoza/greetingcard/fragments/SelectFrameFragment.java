/*
 * Shows frame thumbnails of one category in a four-column grid and hands the chosen frame, as a
 * local file path, to the host activity. onCreate fetches the first page (offset 0, ten items) for
 * the "cid" argument in the background and copies it into the images object that the adapter,
 * built in onCreateView, reads. On a tap, the larger image is looked up in a cache folder under
 * the public Pictures directory. If it is there, it is reported at once; if not, a second
 * background task downloads it behind a progress dialog. An item with id -1 is reported as null.
 */
package com.evnoza.greetingcard.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.evnoza.greetingcard.adapters.ImagesAdapter;
import com.evnoza.greetingcard.models.Image;
import com.evnoza.utilities.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFrameFragment extends BaseFragment {

	GridView grid;
	ImagesAdapter adapter;
	/**
	 * Holder shared by the adapter, the fetch callback that fills it and the click handler that
	 * indexes its items.
	 */
	ImagesAdapter.Images images = new ImagesAdapter.Images();

	/**
	 * Implemented by the host activity; a null image means no frame.
	 */
	public interface FrameSelectedListener {
		public void onFrameSelected(Image image);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new AsyncTask<Void, Void, ImagesAdapter.Images>() {
			@Override
			protected ImagesAdapter.Images doInBackground(Void... params) {
				return fetchFrames();
			}

			@Override
			protected void onPostExecute(ImagesAdapter.Images result) {
				if (result != null) {
					// Fields are copied into the existing holder rather than replacing it, because
					// the adapter keeps a reference to this object; count is added onto the value
					// already held, while the rest are overwritten.
					images.cid = result.cid;
					images.offset = 0;
					images.pageSize = 10;
					images.count += result.count;
					images.total = result.total;
					images.items = result.items;
					adapter.notifyDataSetChanged();
				} else if (isAdded()) {
					Toast.makeText(getActivity(), "Could not load the frames.", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		grid = new GridView(getActivity());
		grid.setBackgroundColor(0xFFDCDCDC);
		grid.setPadding(4, 4, 4, 4);
		grid.setHorizontalSpacing(4);
		grid.setVerticalSpacing(4);
		grid.setNumColumns(4);

		adapter = new ImagesAdapter(getActivity(), images, 1);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Activity activity = getActivity();
				// Position indexes images.items, the same list the adapter shows.
				final Image image = images.items.get(position);

				// Taps do nothing unless the host activity implements FrameSelectedListener.
				if (activity instanceof FrameSelectedListener) {
					if (image.id == -1) {
						((FrameSelectedListener) activity).onFrameSelected(null);
					} else {
						// Cache folder is Pictures/projects/cache, created on demand, with an
						// empty .nomedia file so the media scanner skips it.
						File root = new File(
								Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
								"/projects/");
						File cache = new File(root, "cache");
						cache.mkdirs();
						File file = new File(cache, ".nomedia");
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
							}
						}
						// File name: the thumb with "_tn." turned into "_s.", cut at the last '/'
						// of the thumb. For thumb "x/y/a_tn.png", the '/' is at index 3, the
						// rewrite is "x/y/a_s.png", substring(3) is "/a_s.png", and the file
						// resolves to cache/a_s.png.
						File cachedFile = new File(cache, image.thumb.replace(
								"_tn.", "_s.").substring(
								image.thumb.lastIndexOf('/')));
						if (cachedFile.exists()) {
							// thumb is overwritten with the local path, so the listener gets a
							// file path, not a URL.
							image.thumb = cachedFile.getAbsolutePath();
							((FrameSelectedListener) activity)
									.onFrameSelected(image);
						} else {
							new AsyncTask<Image, Void, Image>() {
								// Shown in onPreExecute and dismissed in onPostExecute, both on
								// the main thread.
								ProgressDialog dialog;

								@Override
								protected void onPreExecute() {
									dialog = ProgressDialog.show(
											getActivity(),
											"Please Wait",
											"Downloading Frame");
								}

								@Override
								protected Image doInBackground(Image... params) {
									try {
										// The folder setup is repeated here; a createNewFile
										// failure now goes to the IOException catch.
										File root = new File(
												Environment
														.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
												"/projects/");
										File cache = new File(root, "cache");
										cache.mkdirs();
										File file = new File(cache,
												".nomedia");
										if (!file.exists()) {
											file.createNewFile();
										}

										// Same "_s." rewrite as the cache name, with spaces
										// encoded as %20.
										URL url = new URL(
												params[0].thumb
														.replace("_tn.", "_s.")
														.replace(" ", "%20"));
										HttpURLConnection con = (HttpURLConnection) url
												.openConnection();
										con.setConnectTimeout(5000);
										con.setReadTimeout(5000);

										InputStream is = con.getInputStream();
										File cachedFile = new File(
												cache,
												params[0].thumb.replace(
														"_tn.", "_s.")
														.substring(
																params[0].thumb
																		.lastIndexOf('/')));
										// On a failed copy, the partial file is deleted so a later
										// tap does not treat it as cached.
										if (!StreamUtils.copyStream(is,
												new FileOutputStream(
														cachedFile))) {
											cachedFile.delete();
											throw new IOException("Frame download failed: "
													+ cachedFile.getName());
										}

										// Same path rewrite as the cache-hit branch, so both
										// branches report the image the same way.
										params[0].thumb = cachedFile
												.getAbsolutePath();
										return params[0];
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}

									return null;
								}

								@Override
								protected void onPostExecute(Image result) {
									// Nothing is done once the fragment is detached.
									if (!isAdded())
										return;
									dialog.dismiss();
									if (result == null)
										Toast.makeText(activity,
												"Could not download the frame.",
												Toast.LENGTH_SHORT).show();
									else
										((FrameSelectedListener) activity)
												.onFrameSelected(result);
								}
							}.execute(image);
						}
					}
				}
			}
		});

		return grid;
	}

	/**
	 * Blocks on network I/O and needs a "cid" argument; it asks for the first ten type-1 images of
	 * that category. The reply must hold "count", "total" and an "images" array of objects with
	 * "id" and "thumb".
	 */
	public ImagesAdapter.Images fetchFrames() {
		try {
			int cid = getArguments().getInt("cid");
			URL url = new URL(
					"http://api.cardmaker.example/greetingcards.php?func=images&t=1"
							+ "&cid=" + cid + "&o=0&l=10");

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);

			InputStream is = con.getInputStream();
			String response = StreamUtils.asString(is);

			JSONObject json = new JSONObject(response);
			ImagesAdapter.Images images = new ImagesAdapter.Images();
			images.cid = cid;
			images.count = json.getInt("count");
			images.total = json.getInt("total");
			images.offset = 0;
			images.pageSize = 10;
			images.items = new ArrayList<Image>();

			JSONArray items = json.getJSONArray("images");
			for (int i = 0, ilen = items.length(); i < ilen; i++) {
				JSONObject item = items.getJSONObject(i);

				Image image = new Image();
				image.id = item.getInt("id");
				image.thumb = item.getString("thumb");
				images.items.add(image);
			}

			return images;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null after an I/O or JSON failure; the caller shows a toast for it.
		return null;
	}
}
