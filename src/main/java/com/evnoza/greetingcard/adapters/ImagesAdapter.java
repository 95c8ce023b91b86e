/*
 * Backs an AdapterView with thumbnail ImageViews taken from a shared Images paging object, and
 * loads further pages from the HTTP API when needed. getView shows each thumbnail through
 * App.ImageDownloader. When the last loaded position is shown and the server reports more items,
 * it runs fetchImages on an AsyncTask and merges the result on the main thread. The working flag
 * keeps at most one page load in flight.
 */
package com.evnoza.greetingcard.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.models.Image;
import com.evnoza.utilities.ImageDownloader;
import com.evnoza.utilities.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesAdapter extends BaseAdapter {
	private boolean working = false;
	private Context mContext;
	/**
	 * The caller's paging state: loaded count, server total and current offset; onPostExecute
	 * changes it in place, so the caller's object sees every loaded page.
	 */
	private Images mImages;
	private int mType;
	
	public ImagesAdapter(Context context, Images images, int type) {
		mContext = context;
		mImages = images;
		mType = type;
	}
	
	@Override
	public int getCount() {
		// The row count comes from the count field, which each page raises by the count the server
		// reports, not from items.size().
		return mImages.count;
	}

	@Override
	public Object getItem(int position) {
		return mImages.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ImageView(mContext);
			convertView.setMinimumWidth(140);
			convertView.setMinimumHeight(140);
		}
		ImageView imageView = (ImageView) convertView;
		Image item = mImages.items.get(position);
		if (item.thumb != null) {
			// Spaces in the thumb URL are encoded as %20 before download.
			App.ImageDownloader.download(item.thumb.replace(" ", "%20"), imageView);	
		} else {
			// A recycled view may still have a download pending; cancelling it keeps an old
			// thumbnail from arriving after the view is cleared.
			ImageDownloader.cancelPotentialDownload("", imageView);
			imageView.setImageBitmap(null);
		}

		// load the next page when the last loaded item is shown
		if (position == mImages.count - 1 && mImages.total > mImages.count && !working) {
			working = true;
			new AsyncTask<Void, Void, Images>() {
				@Override
				protected Images doInBackground(Void... args) {
					return fetchImages();
				}
				
				@Override
				protected void onPostExecute(Images result) {
					if (result != null) {
						// Offset moves only on success, e.g. pageSize 20: offset 0 requests o=20,
						// then offset becomes 20. A null result leaves the state alone, so the
						// same page is asked for again.
						mImages.offset += mImages.pageSize;
						mImages.count += result.count;
						mImages.total =result.total;
						mImages.items.addAll(result.items);
						notifyDataSetChanged();
					}
					working = false;
				}
			}.execute();
		}

		return convertView;
	}

	public static class Images {
		public long cid;
		public int offset;
		public int pageSize;
		public int count;
		public int total;
		public List<Image> items;
	}
	
	public Images fetchImages() {
		try {
			// Asks for the page after the current offset, that is, offset + pageSize.
			URL url = new URL("http://api.cards.example/greetingcards.php?func=images&t=" + mType + "&cid=" + mImages.cid + "&o=" + (mImages.offset + mImages.pageSize) + "&l=" + mImages.pageSize);			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
			// A timeout raises an IOException, which makes this method return null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			
			InputStream is = connection.getInputStream();
			String str = StreamUtils.asString(is);
			JSONObject jsonObject = new JSONObject(str);
			
			Images images = new Images();
			images.cid = mImages.cid;
			// A missing count, total, id or thumb field throws JSONException, and the whole page
			// is dropped.
			images.count = jsonObject.getInt("count");
			images.total = jsonObject.getInt("total");
			images.items = new ArrayList<Image>();
			
			JSONArray jsonArray = jsonObject.getJSONArray("images");
			int j = jsonArray.length();
			for (int i=0;i<j;i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				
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
		// Null tells onPostExecute to leave the paging state unchanged.
		return null;
	}
}
