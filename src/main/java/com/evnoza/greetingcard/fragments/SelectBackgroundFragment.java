/*
 * Shows background images for the category id passed in the arguments as "cid". onCreate fetches
 * the first page of up to 10 items from a web service on a background thread and copies them into
 * the images object that the grid adapter was built on. Tapping a thumbnail resolves a larger
 * variant file in a cache folder under the public Pictures directory. That file is reused if
 * present and otherwise downloaded under a progress dialog. The image, with its thumb rewritten to
 * the local path, is then handed to the host activity if it implements BackgroundSelectedListener.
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

public class SelectBackgroundFragment extends BaseFragment
{
	/**
	 * Host activities implement this to receive the chosen image, whose thumb then holds an
	 * absolute local file path.
	 */
	public static interface BackgroundSelectedListener
	{
		public void onBackgroundSelected(Image image);
	}

	/**
	 * Shared with the adapter created in onCreateView; the load task fills this same instance so
	 * that the adapter sees the items.
	 */
	ImagesAdapter.Images images = new ImagesAdapter.Images();
	ImagesAdapter adapter;
	GridView grid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new AsyncTask<Void, Void, ImagesAdapter.Images>()
		{
			@Override
			protected ImagesAdapter.Images doInBackground(Void... args)
			{
				return fetchBackgrounds();
			}

			@Override
			protected void onPostExecute(ImagesAdapter.Images result)
			{
				if (result != null)
				{
					// Fields are copied into the existing object rather than replacing it, because
					// the adapter holds a reference to it; count is added to, not set.
					images.cid = result.cid;
					images.offset = 0;
					images.pageSize = 10;
					images.count += result.count;
					images.total = result.total;
					images.items = result.items;

					// Uses the adapter that onCreateView assigns.
					adapter.notifyDataSetChanged();
				}
				else if (isAdded())
				{
					// A failed fetch returns null; the toast is shown only while the fragment is
					// attached.
					Toast.makeText(getActivity(), "Could not load the backgrounds.", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		grid = new GridView(getActivity());
		grid.setBackgroundColor(0xffdcdcdc);
		int padding = 4;
		grid.setPadding(padding, padding, padding, padding);
		grid.setHorizontalSpacing(padding);
		grid.setVerticalSpacing(padding);
		grid.setNumColumns(4);
		adapter = new ImagesAdapter(getActivity(), images, 0);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				final Activity activity = getActivity();
				// Taps do nothing unless the host activity implements the listener.
				if (activity instanceof BackgroundSelectedListener)
				{
					final Image image = images.items.get(position);

					File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/projects/");
					File cache = new File(base, "cache");
					cache.mkdirs();

					// keep cached backgrounds out of the media gallery
					File nomedia = new File(cache, ".nomedia");
					if (!nomedia.exists())
					{
						try {
							nomedia.createNewFile();
						} catch (IOException e) {
						}
					}

					// The file name is the thumb URL with _tn. changed to _s., cut at the last
					// slash of the original URL: a thumb ending in /rose_tn.jpg gives /rose_s.jpg,
					// which resolves to cache/rose_s.jpg.
					final File bg = new File(cache, image.thumb.replace("_tn.", "_s.").substring(image.thumb.lastIndexOf('/')));

					// A cached file is reused only when its canonical path lies inside cache;
					// otherwise the download path runs, and it repeats the same check.
					if (bg.exists() && isInsideFolder(cache, bg))
					{
						// Rewrites thumb to the local path on the list item itself, so a later tap
						// on that item derives the same file name and finds the cached file.
						image.thumb = bg.getAbsolutePath();
						((BackgroundSelectedListener) activity).onBackgroundSelected(image);
					}
					else
					{
						new AsyncTask<Image, Void, Image>()
						{
							ProgressDialog dialog;

							@Override
							protected void onPreExecute()
							{
								dialog = ProgressDialog.show(getActivity(), "Please Wait", "Downloading Background");
							}

							@Override
							protected Image doInBackground(Image... params)
							{
								try
								{
									File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/projects/");
									File cache = new File(base, "cache");
									cache.mkdirs();

									File nomedia = new File(cache, ".nomedia");
									if (!nomedia.exists())
									{
										nomedia.createNewFile();
									}

									// Requests the _s. variant of the thumb URL with spaces
									// encoded as %20; connecting and reading each time out after 5
									// seconds.
									URL url = new URL(params[0].thumb.replace("_tn.", "_s.").replace(" ", "%20"));
									HttpURLConnection connection = (HttpURLConnection) url.openConnection();
									connection.setConnectTimeout(5000);
									connection.setReadTimeout(5000);
									InputStream is = connection.getInputStream();

									File bg = new File(cache, params[0].thumb.replace("_tn.", "_s.").substring(params[0].thumb.lastIndexOf('/')));
									// When the name resolves outside cache, the input stream is
									// closed before the exception is thrown.
									if (!isInsideFolder(cache, bg))
									{
										is.close();
										throw new IOException("Invalid background file name: " + bg.getName());
									}

									// A failed copy deletes the partial file, so the exists()
									// check on a later tap does not treat it as cached.
									if (!StreamUtils.copyStream(is, new FileOutputStream(bg)))
									{
										bg.delete();
										throw new IOException("Background download failed: " + bg.getName());
									}
									params[0].thumb = bg.getAbsolutePath();
									return params[0];
								}
								catch (MalformedURLException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								// A null result tells onPostExecute that the download failed.
								return null;
							}

							@Override
							protected void onPostExecute(Image result)
							{
								// Skips the rest of the method once the fragment is no longer
								// added.
								if (!isAdded())
									return;
								dialog.dismiss();
								if (result == null)
									Toast.makeText(activity, "Could not download the background.", Toast.LENGTH_SHORT).show();
								else
									((BackgroundSelectedListener) activity).onBackgroundSelected(result);
							}
						}.execute(image);
					}
				}
			}
		});
		return grid;
	}

	/**
	 * Compares canonical paths, which resolve .. and links. The appended separator stops a sibling
	 * folder such as cache2 from matching cache, e.g. /p/cache2/a.jpg does not start with
	 * /p/cache/. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Runs on the background thread. Requests offset 0 and limit 10 for the argument cid (a
	 * missing cid reads as 0), then reads count, total and an images array whose entries give id
	 * and thumb. Any IO or JSON error is logged and yields null.
	 */
	public ImagesAdapter.Images fetchBackgrounds()
	{
		try
		{
			final int cid = getArguments().getInt("cid");
			URL url = new URL("http://api.cardservice.example/greetingcards.php?func=images&t=0&cid=" + cid + "&o=0&l=10");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			InputStream is = connection.getInputStream();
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
			for (int i = 0, j = items.length(); i < j; i++)
			{
				JSONObject item = items.getJSONObject(i);
				Image image = new Image();
				image.id = item.getInt("id");
				image.thumb = item.getString("thumb");
				images.items.add(image);
			}
			return images;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
