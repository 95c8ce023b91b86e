package com.evnoza.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into ImageViews in the background, through the shared cache
 *
 */
public final class ImageDownloader {

	private final ImageCache mCache;
	private final Bitmap mLoadingBitmap;

	/**
	 * @param cache Cache shared with the loader
	 * @param loadingBitmap Shown while an image downloads; null shows nothing
	 */
	public ImageDownloader(ImageCache cache, Bitmap loadingBitmap) {
		mCache = cache;
		mLoadingBitmap = loadingBitmap;
	}

	/**
	 * Shows the image at url in imageView, downloading it first if it is not cached
	 * 
	 * @param url Address of the image
	 * @param imageView View to show it in
	 */
	public void download(String url, ImageView imageView) {
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialDownload(url, imageView)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(url, imageView);
			imageView.setImageDrawable(new DownloadedDrawable(imageView.getResources(), mLoadingBitmap, task));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Cancels the download bound to imageView unless it is for the same url
	 * 
	 * @param url Address about to be shown in imageView ("" cancels any download)
	 * @param imageView View to check
	 * @return False if the same url is already downloading for this view
	 */
	public static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask task = getBitmapDownloaderTask(imageView);
		// A finished task that is still bound failed, so a new download may start
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			if (task.mUrl.equals(url)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				return ((DownloadedDrawable) drawable).getBitmapDownloaderTask();
			}
		}
		return null;
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			InputStream is = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final WeakReference<ImageView> mImageViewReference;

		public BitmapDownloaderTask(String url, ImageView imageView) {
			mUrl = url;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap(mUrl);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			mCache.put(mUrl, bitmap);
			
			// The view may have been recycled for another image meanwhile
			ImageView imageView = mImageViewReference.get();
			if (imageView != null && getBitmapDownloaderTask(imageView) == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Placeholder that binds its view to the download in progress
	 */
	private static class DownloadedDrawable extends BitmapDrawable {
		private final WeakReference<BitmapDownloaderTask> mTaskReference;

		public DownloadedDrawable(Resources res, Bitmap loadingBitmap, BitmapDownloaderTask task) {
			super(res, loadingBitmap);
			mTaskReference = new WeakReference<BitmapDownloaderTask>(task);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return mTaskReference.get();
		}
	}
}
