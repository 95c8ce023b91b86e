/*
 * Shows sticker thumbnails from assets/images/thumbs in a five-column grid, decoding each one the
 * first time it is displayed and caching it by file name. A tap passes the chosen file name to the
 * hosting activity if it implements StickerSelectedListener.
 */
package com.evnoza.greetingcard.fragments;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SelectStickerFragment extends BaseFragment
{
	/**
	 * Thumbnail cache keyed by asset file name; entries stay for the fragment's lifetime.
	 */
	Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
	AssetManager assets;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		GridView grid = new GridView(getActivity());
		grid.setBackgroundColor(0xffdcdcdc);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(5);
		grid.setPadding(4, 4, 4, 4);
		grid.setHorizontalSpacing(4);
		grid.setVerticalSpacing(4);
		
		assets = getActivity().getAssets();
		
		try
		{
			// If listing fails, the grid is returned with no adapter and stays empty.
			String[] assetList = assets.list("images/thumbs");
			// Resource ids are 0 because getView builds its own ImageView and never inflates a
			// layout.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 0, 0, assetList)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					String name = getItem(position);
					View view = convertView;
					if (view == null)
						view = new ImageView(getActivity());
					
					Bitmap bmp = thumbs.get(name);
					if (bmp == null)
					{
						try
						{
							InputStream is = assets.open("images/thumbs/" + name);
							bmp = BitmapFactory.decodeStream(is);
							is.close();
							// A null decode result is stored too; get returns null for it, so it
							// is decoded again on the next display.
							SelectStickerFragment.this.thumbs.put(name, bmp);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					
					if (bmp != null)
						((ImageView) view).setImageBitmap(bmp);
					
					return view;
				}
			};
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Taps are ignored when the activity does not implement the listener.
					if (getActivity() instanceof StickerSelectedListener)
						((StickerSelectedListener) getActivity()).onStickerSelected(adapter.getItem(position));
				}
			});
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return grid;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("CHOOSE LAYOUT");
	}
	
	public interface StickerSelectedListener
	{
		public void onStickerSelected(String name);
	}
}
