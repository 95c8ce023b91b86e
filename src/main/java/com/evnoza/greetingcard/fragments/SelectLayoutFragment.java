/*
 * Shows a fixed set of drawable layouts in a four-column grid and passes the tapped one's resource
 * id to the host activity. The frames array both supplies the images and maps clicks to ids;
 * nothing is fetched or stored.
 */
package com.evnoza.greetingcard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evnoza.greetingcard.R;

public class SelectLayoutFragment extends BaseFragment {

	public interface LayoutSelectedListener {
		public void onLayoutSelected(int layout);
	}

	/**
	 * Entry order is grid order, and the listener receives the resource id, not the position.
	 */
	public static final int[] frames = { R.drawable.a_frame_01,
			R.drawable.a_frame_02, R.drawable.a_frame_03, R.drawable.a_frame_04,
			R.drawable.a_frame_05, R.drawable.a_frame_06, R.drawable.a_frame_07,
			R.drawable.a_frame_08, R.drawable.a_frame_09, R.drawable.a_frame_10,
			R.drawable.a_frame_11, R.drawable.a_frame_12, R.drawable.a_frame_13,
			R.drawable.a_frame_14, R.drawable.a_frame_15, R.drawable.a_frame_16,
			R.drawable.a_frame_17, R.drawable.a_frame_18, R.drawable.a_frame_19,
			R.drawable.a_frame_20, R.drawable.a_frame_21, R.drawable.a_frame_22,
			R.drawable.a_frame_23, R.drawable.a_frame_24 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setBackgroundColor(0xFFDCDCDC);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(4);
		grid.setPadding(4, 4, 4, 4);
		grid.setHorizontalSpacing(4);
		grid.setVerticalSpacing(4);

		// Layout and text-view ids of 0 go unused, because getView builds its own ImageView.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(
				getActivity(), 0, 0) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// A recycled ImageView is reused; only the first pass creates one.
				if (convertView == null) {
					convertView = new ImageView(getActivity());
				}

				((ImageView) convertView).setImageResource(frames[position]);
				// The image is read from frames by position; the adapter's own items only set the
				// row count.
				return convertView;
			}
		};
		// Adding each id gives the adapter a count of 24, matching the array.
		for (int frame : frames)
			adapter.add(frame);

		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored unless the host activity implements LayoutSelectedListener.
				if (getActivity() instanceof LayoutSelectedListener) {
					LayoutSelectedListener listener = (LayoutSelectedListener) getActivity();
					listener.onLayoutSelected(frames[position]);
				}
			}
		});

		return grid;
	}
}
