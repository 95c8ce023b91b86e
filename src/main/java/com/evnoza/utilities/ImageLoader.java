package com.evnoza.utilities;

import android.graphics.Bitmap;

/**
 * Loads images through the shared cache at a fixed size
 *
 */
public final class ImageLoader {

	private final ImageCache mCache;
	private final Bitmap mLoadingBitmap;
	private int mImageWidth;
	private int mImageHeight;

	/**
	 * @param cache Cache shared with the downloader
	 * @param loadingBitmap Shown while an image loads; null shows nothing
	 */
	public ImageLoader(ImageCache cache, Bitmap loadingBitmap) {
		mCache = cache;
		mLoadingBitmap = loadingBitmap;
	}

	public void setImageWidth(int width) {
		mImageWidth = width;
	}

	public void setImageHeight(int height) {
		mImageHeight = height;
	}
}
