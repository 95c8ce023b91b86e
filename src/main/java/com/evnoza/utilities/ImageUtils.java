package com.evnoza.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities involving images
 *
 */
public final class ImageUtils {

	// Prevent instantiation
	private ImageUtils() {
	}

	/**
	 * Returns the rotation of an image
	 * 
	 * @param context Context to be called from
	 * @param uri Image to look at
	 * @return 0, 90, 180 or 270 degrees
	 */
	public static int getOrientation(Context context, Uri uri) {
		// The media store knows the orientation of the images it indexes
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
					if (column != -1 && !cursor.isNull(column)) {
						return toDegrees(cursor.getInt(column));
					}
				}
			} catch (Exception e) {
				// Not a media store image; the EXIF data is read instead
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		// Otherwise the image's own EXIF orientation
		InputStream is = null;
		try {
			ExifInterface exif;
			if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				exif = new ExifInterface(uri.getPath());
			} else {
				is = context.getContentResolver().openInputStream(uri);
				if (is == null) {
					return 0;
				}
				exif = new ExifInterface(is);
			}
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		} catch (RuntimeException e) {
			// A missing file or an unreadable image is shown unrotated
			return 0;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static int toDegrees(int orientation) {
		switch (orientation) {
		case 90:
		case 180:
		case 270:
			return orientation;
		default:
			return 0;
		}
	}
}
