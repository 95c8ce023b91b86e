/*
 * Lets the user pick an image with the system content picker, decodes it (downsampled when it is
 * much wider than the screen) and turns it upright, then shows it in a crop view with an
 * instruction and a Continue button. onActivityCreated either loads a known uri or opens the
 * picker, and onActivityResult stores the chosen uri and calls loadImage, or pops the back stack
 * on cancel or a non-image type. On Continue the crop is scaled back to full-image pixels, the
 * image is copied once into a pictures folder under a hashed name, and a Photo goes to the
 * listener. The uri field carries the picked image through every step and is saved in instance
 * state.
 */
package com.evnoza.greetingcard.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.models.Photo;
import com.evnoza.greetingcard.widgets.ImageCropView;
import com.evnoza.utilities.ImageUtils;
import com.evnoza.utilities.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SelectPhotoFragment extends BaseFragment
{
	/**
	 * Holds the picked content uri; on Continue it is replaced by a file uri when the local copy
	 * exists or succeeds.
	 */
	Uri uri;
	/**
	 * Root container from onCreateView; loadImage reads its width and adds its views to it, so the
	 * view must exist first.
	 */
	LinearLayout layout;
	FrameLayout frameLayout;
	
	/**
	 * Builds only an empty, centered vertical layout; all content is added later by loadImage.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		
		int padx = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		int pady = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		layout.setPadding(padx, pady, padx, pady);
		layout.setGravity(Gravity.CENTER);
		
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// A uri that is already set, or one kept in restored state, skips the picker. Restored state
		// without a uri waits for the picker that is still open. Otherwise the content picker is
		// started with request code 1, which onActivityResult does not check.
		if (uri == null && savedInstanceState != null)
			uri = savedInstanceState.getParcelable("uri");
		// A restored fragment has lost its listener; the editor that set it is found again by tag.
		if (listener == null)
			listener = (PhotoSelectedListener) getFragmentManager().findFragmentByTag("editor");
		if (uri != null)
			loadImage();
		else if (savedInstanceState == null)
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeping the uri lets a recreated fragment reload the image instead of opening the picker
		// again.
		outState.putParcelable("uri", uri);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			uri = data.getData();
			String type = data.getType();
			if (type != null && !type.startsWith("image/"))
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getActivity(), "Only images may be added.", Toast.LENGTH_SHORT).show();
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
			}
			else
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						loadImage();
					}
				});
			}
		}
		else
		{
			// A cancelled or failed pick pops the top back-stack entry.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
	}

	/**
	 * Decodes in two passes, first only the size to choose a sample size, then the pixels; any
	 * failure shows a toast and pops the back stack.
	 */
	public void loadImage()
	{
		ContentResolver resolver = getActivity().getContentResolver();
		final ImageCropView view = new ImageCropView(getActivity());
		view.setAdjustViewBounds(true);
		
		try
		{
			InputStream is = resolver.openInputStream(uri);
			
			Options opts = new Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
			// returned.
			BitmapFactory.decodeStream(is, null, opts);
			
			int originalWidth = opts.outWidth;
			int originalHeight = opts.outHeight;
			
			int width = layout.getWidth();
			// Before layout the width is 0, so any image with a positive width passes this test
			// and the display width is used instead.
			if (opts.outWidth > width * 2) // prescale only when the image is more than twice as wide as the container
			{
				if (width == 0)
					width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
				// Example: outWidth 4000 and width 720 give 4000/720 = 5, rounded up to 8, so the
				// bitmap decodes about 500 px wide.
				opts.inSampleSize = nextPowerOfTwo(opts.outWidth / width);
			}
			opts.inJustDecodeBounds = false;
			
			// The bounds pass has read through the stream, so it is closed and the uri opened
			// again for the real decode.
			is.close();
			
			is = resolver.openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			
			if (bmp == null)
			{
				Toast.makeText(getActivity(), "Could not load image.", Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().popBackStack();
			}
			else
			{
				// rotate if necessary
				int orientation = ImageUtils.getOrientation(getActivity(), uri);
				// The orientation is in degrees; for 90 and 270 the target canvas and the original
				// dimensions are swapped so the later ratio compares matching axes.
				if (orientation != 0)
				{
					Matrix matrix = new Matrix();
					Bitmap converted = null;
					if (orientation == 90 || orientation == 270)
					{
						converted = Bitmap.createBitmap(bmp.getHeight(), bmp.getWidth(), bmp.getConfig());
						int swap = originalHeight;
						originalHeight = originalWidth;
						originalWidth = swap;
					}
					else
					{
						converted = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
					}
					
					Canvas canvas = new Canvas(converted);
					// Rotates around the bitmap's center and then shifts that center onto the
					// center of the new canvas; a 400x300 bitmap at 90 degrees gets a 300x400
					// canvas and a shift of (-50, 50).
					matrix.postRotate(orientation, bmp.getWidth() / 2, bmp.getHeight() / 2);
					matrix.postTranslate((converted.getWidth() - bmp.getWidth()) / 2, (converted.getHeight() - bmp.getHeight()) / 2);
					canvas.drawBitmap(bmp, matrix, null);
					bmp.recycle();
					bmp = converted;
				}
				
				view.setImageBitmap(bmp);
				
				LayoutParams l;
				l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				l.setMargins(0, 0, 0, 5);
				TextView text = new TextView(getActivity());
				text.setText("Crop the photo by dragging the blue handles, or leave as is. Then tap continue.");
				layout.addView(text, l);
				
				// Height 0 with weight 1 lets the crop area take the vertical space left between
				// the text and the button.
				LayoutParams cropAreaParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f);
				cropAreaParams.setMargins(0, 5, 0, 5);
				
				RelativeLayout rl = new RelativeLayout(getActivity());
				RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rll.addRule(RelativeLayout.CENTER_IN_PARENT);
				rl.addView(view, rll);
				layout.addView(rl, cropAreaParams);
				
				l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				l.setMargins(0, 0, 0, 5);
				// Integer quotient of full width over decoded width, e.g. 4000/500 = 8, or 1 when
				// no sampling took place.
				final int ratio = originalWidth / bmp.getWidth();
				Button b = new Button(getActivity());
				b.setBackgroundColor(0xff54c8d5);
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The rounded crop is multiplied by ratio to reach the pixel scale of the
						// full-size image.
						Rect r = new Rect();
						RectF rf = view.getCrop();
						rf.round(r);
						r.left = r.left * ratio;
						r.right = r.right * ratio;
						r.top = r.top * ratio;
						r.bottom = r.bottom * ratio;
						
						File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/projects/images/");
						// mkdirs returns false when the folder already exists, so isDirectory
						// covers that case.
						if (dir.mkdirs() || dir.isDirectory())
						{
							// Named by a hash of the source uri, so the same source maps to the
							// same file and an existing copy is reused.
							File file = new File(dir, hashKeyForImage(uri.toString()));
							// A .nomedia file tells the media scanner to skip this folder.
							File noMedia = new File(dir, ".nomedia");
							if (!noMedia.exists())
								try { noMedia.createNewFile(); } catch (IOException e) {}
							
							try
							{
								// When the copy reports failure the file is deleted and uri stays
								// the content uri.
								if (file.exists())
									uri = Uri.fromFile(file);
								else if (StreamUtils.copyStream(getActivity().getContentResolver().openInputStream(uri), new FileOutputStream(file)))
									uri = Uri.fromFile(file);
								else
									file.delete();
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
						}
						
						// The Photo carries the file uri if a copy exists, else the original uri,
						// plus the scaled crop.
						Photo p = new Photo();
						p.setUri(uri);
						p.setCrop(r);
						if (listener != null)
							listener.onPhotoSelected(p);
					}
				});
				b.setText("Continue");
				layout.addView(b, l);
				
				layout.setBackgroundColor(Color.WHITE);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), "Could not load image.", Toast.LENGTH_SHORT).show();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), "Could not load image.", Toast.LENGTH_SHORT).show();
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, or the
	 * decimal String.hashCode (possibly negative) when MD5 is unavailable.
	 */
	public static String hashKeyForImage(String uriString)
	{
		String cacheKey;
		try
		{
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(uriString.getBytes());
			cacheKey = bytesToHexString(mDigest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			cacheKey = String.valueOf(uriString.hashCode());
		}
		return cacheKey;
	}
	
	private static String bytesToHexString(byte[] bytes)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xFF reads the byte as unsigned: -1 becomes "ff", and 0x0a becomes "a",
			// padded to "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1)
			{
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}
	
	/**
	 * Returns the smallest power of two at or above x, and 1 for 0: 5 becomes 4, the shifts fill
	 * the low bits to 7, and adding 1 gives 8; 8 gives 8.
	 */
	public static int nextPowerOfTwo(int x)
	{
		if (x == 0)
			return 1;
		x--;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x + 1;
	}
	
	/**
	 * Needed only on first creation; a recreated fragment looks the listener up by the "editor"
	 * tag.
	 */
	public void setPhotoSelectedListener(PhotoSelectedListener l)
	{
		listener = l;
	}
	
	private PhotoSelectedListener listener;
	public interface PhotoSelectedListener
	{
		public void onPhotoSelected(Photo photo);
	}
}
