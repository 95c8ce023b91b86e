package com.evnoza.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps, shared by the image downloader and loader
 *
 */
public final class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// An eighth of the memory the app may use, counted in bytes
		int cacheSize = 1024 * 1024 * memClass / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * @param key Key of the bitmap, usually its url
	 * @return The cached bitmap, or null
	 */
	public Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	/**
	 * @param key Key of the bitmap, usually its url
	 * @param bitmap Bitmap to keep
	 */
	public void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(key, bitmap);
	}
}
