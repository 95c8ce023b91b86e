/*
 * Builds a fixed table of Layout objects once, at class initialization, keyed by drawable resource
 * id. Each layout is made of rectangle, circle or polygon shapes whose values lie on a 0 to 960
 * scale. Callers look a layout up by the same resource id that was passed to its Layout
 * constructor. The table and its Layout instances are shared, so every lookup of an id returns the
 * same object.
 */
package com.evnoza.greetingcard.models;

import android.util.SparseArray;

import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.models.shapes.CircleShape;
import com.evnoza.greetingcard.models.shapes.PolygonShape;
import com.evnoza.greetingcard.models.shapes.RectangleShape;

public class Layouts {

	/**
	 * Maps each drawable id to its Layout, and SparseArray avoids boxing the int keys. It is
	 * filled only in the static block below, and no entry is removed afterwards.
	 */
	private static SparseArray<Layout> data = new SparseArray<Layout>();
	
	static {
		// Each group creates a Layout, adds its shapes in order, then stores it under the same
		// drawable id; a second put with an existing id would replace the earlier entry.
		Layout layout = null;
		
		layout = new Layout(R.drawable.a_frame_01);
		layout.addShape(new RectangleShape(0, 0, 320, 480));
		layout.addShape(new RectangleShape(0, 480, 320, 960));
		layout.addShape(new RectangleShape(320, 0, 960, 960));
		data.put(R.drawable.a_frame_01, layout);
		
		layout = new Layout(R.drawable.a_frame_02);
		layout.addShape(new RectangleShape(0, 0, 960, 640));
		layout.addShape(new RectangleShape(0, 640, 480, 960));
		layout.addShape(new RectangleShape(480, 640, 960, 960));
		data.put(R.drawable.a_frame_02, layout);
		
		layout = new Layout(R.drawable.a_frame_03);
		layout.addShape(new RectangleShape(0, 0, 480, 320));
		layout.addShape(new RectangleShape(480, 0, 960, 320));
		layout.addShape(new RectangleShape(0, 320, 960, 960));
		data.put(R.drawable.a_frame_03, layout);
		
		
		layout = new Layout(R.drawable.a_frame_04);
		layout.addShape(new RectangleShape(0, 0, 960, 960));
		// The full-size rectangle is added before the circle, so it comes first in shape order;
		// frames 09, 10 and 11 repeat this pattern with different circle values.
		layout.addShape(new CircleShape(320, 640, 200));
		data.put(R.drawable.a_frame_04, layout);
		
		
		layout = new Layout(R.drawable.a_frame_05);
		// Each float array lists x, y pairs. These four triangles all share the point 480, 480,
		// the middle of the 0 to 960 range, and each takes one edge of the square as its base.
		layout.addShape(new PolygonShape(new float[] { 
				0,    0, 
				960,  0,
				480, 480
		}));
		layout.addShape(new PolygonShape(new float[] { 
				960,  0, 
				960, 960, 
				480, 480
		}));
		layout.addShape(new PolygonShape(new float[] { 
				960, 960, 
				  0, 960, 
				480, 480
		}));
		layout.addShape(new PolygonShape(new float[] { 
				  0, 960, 
				  0,   0,
				480, 480
		}));
		data.put(R.drawable.a_frame_05, layout);
		
		layout = new Layout(R.drawable.a_frame_06);
		// Two triangles divided along the diagonal from 960, 0 to 0, 960.
		layout.addShape(new PolygonShape(new float[] { 
				960,   0, 
				  0, 960, 
				  0,   0
		}));
		layout.addShape(new PolygonShape(new float[] { 
				  0, 960, 
				960,   0, 
				960, 960
		}));
		data.put(R.drawable.a_frame_06, layout);
		

		
		layout = new Layout(R.drawable.a_frame_07);
		layout.addShape(new RectangleShape(0, 0, 480, 480));
		layout.addShape(new RectangleShape(480, 0, 960, 480));
		layout.addShape(new RectangleShape(0, 480, 480, 960));
		layout.addShape(new RectangleShape(480, 480, 960, 960));
		data.put(R.drawable.a_frame_07, layout);
		
		
		layout = new Layout(R.drawable.a_frame_08);
		layout.addShape(new RectangleShape(0, 0, 480, 320));
		layout.addShape(new RectangleShape(480, 0, 960, 320));
		layout.addShape(new RectangleShape(0, 320, 480, 640));
		layout.addShape(new RectangleShape(480, 320, 960, 640));
		layout.addShape(new RectangleShape(0, 640, 480, 960));
		layout.addShape(new RectangleShape(480, 640, 960, 960));
		data.put(R.drawable.a_frame_08, layout);
		
		
		layout = new Layout(R.drawable.a_frame_09);
		layout.addShape(new RectangleShape(0, 0, 960, 960));
		layout.addShape(new CircleShape(640, 320, 200));
		data.put(R.drawable.a_frame_09, layout);
		
		
		layout = new Layout(R.drawable.a_frame_10);
		layout.addShape(new RectangleShape(0, 0, 960, 960));
		layout.addShape(new CircleShape(480, 480, 320));
		data.put(R.drawable.a_frame_10, layout);

		
		layout = new Layout(R.drawable.a_frame_11);
		layout.addShape(new RectangleShape(0, 0, 960, 960));
		layout.addShape(new CircleShape(960, 0, 640));
		data.put(R.drawable.a_frame_11, layout);
		
		
		layout = new Layout(R.drawable.a_frame_12);
		layout.addShape(new RectangleShape(320, 0, 960, 960));
		layout.addShape(new RectangleShape(0, 0, 320, 320));
		layout.addShape(new RectangleShape(0, 320, 320, 960));
		data.put(R.drawable.a_frame_12, layout);
		
		
		// The first rectangle spans the whole range and the next two fall within its left part, so
		// shapes in one layout may overlap.
		layout = new Layout(R.drawable.a_frame_13);
		layout.addShape(new RectangleShape(0, 0, 960, 960));
		layout.addShape(new RectangleShape(0, 0, 320, 640));
		layout.addShape(new RectangleShape(0, 640, 320, 960));
		data.put(R.drawable.a_frame_13, layout);
		
		
		layout = new Layout(R.drawable.a_frame_14);
		layout.addShape(new RectangleShape(0, 0, 640, 960));
		layout.addShape(new RectangleShape(640, 0, 960, 320));
		layout.addShape(new RectangleShape(640, 320, 960, 960));
		data.put(R.drawable.a_frame_14, layout);
		
		
		layout = new Layout(R.drawable.a_frame_15);
		layout.addShape(new RectangleShape(0, 0, 640, 960));
		layout.addShape(new RectangleShape(640, 0, 960, 640));
		layout.addShape(new RectangleShape(640, 640, 960, 960));
		data.put(R.drawable.a_frame_15, layout);
		
		layout = new Layout(R.drawable.a_frame_16);
		layout.addShape(new RectangleShape(0, 0, 640, 960));
		layout.addShape(new RectangleShape(640, 0, 960, 480));
		layout.addShape(new RectangleShape(640, 480, 960, 960));
		data.put(R.drawable.a_frame_16, layout);
		
		
		layout = new Layout(R.drawable.a_frame_17);
		layout.addShape(new RectangleShape(0, 0, 960, 320));
		layout.addShape(new RectangleShape(0, 320, 960, 640));
		layout.addShape(new RectangleShape(0, 640, 960, 960));
		data.put(R.drawable.a_frame_17, layout);
		
		
		layout = new Layout(R.drawable.a_frame_18);
		// The dividing line runs from 0, 480 to 960, 320. Its vertex 480, 400 is that line's
		// midpoint, since 400 is halfway between 480 and 320, so the lower two shapes meet exactly
		// on it.
		layout.addShape(new PolygonShape(new float[] { 
				  0,   0, 
				960,   0, 
				960, 320,
				  0, 480
		}));
		layout.addShape(new PolygonShape(new float[] { 
				  0, 480, 
				480, 400, 
				480, 960,
				  0, 960
		}));
		layout.addShape(new PolygonShape(new float[] { 
				480, 400, 
				960, 320, 
				960, 960,
				480, 960
		}));
		data.put(R.drawable.a_frame_18, layout);
		
		layout = new Layout(R.drawable.a_frame_19);
		// Two slanted dividers run from 0, 280 to 960, 340 and from 0, 680 to 960, 620;
		// neighbouring polygons repeat these vertices so their edges coincide.
		layout.addShape(new PolygonShape(new float[] { 
				  0,   0, 
				960,   0, 
				960, 340,
				  0, 280
		}));
		layout.addShape(new PolygonShape(new float[] { 
				  0, 280, 
				960, 340, 
				960, 620,
				  0, 680
		}));
		layout.addShape(new PolygonShape(new float[] { 
				  0, 680, 
				960, 620,
				960, 960,
				  0, 960
		}));
		data.put(R.drawable.a_frame_19, layout);
		
		
		layout = new Layout(R.drawable.a_frame_20);
		layout.addShape(new RectangleShape(0, 0, 320, 960));
		layout.addShape(new RectangleShape(320, 0, 640, 960));
		layout.addShape(new RectangleShape(640, 0, 960, 960));
		data.put(R.drawable.a_frame_20, layout);
		
		
		layout = new Layout(R.drawable.a_frame_21);
		// The divider runs from 640, 0 at the top to 320, 960 at the bottom, and both polygons
		// list those two points.
		layout.addShape(new PolygonShape(new float[] { 
				  0,   0, 
				640,   0, 
				320, 960,
				  0, 960
		}));
		layout.addShape(new PolygonShape(new float[] { 
				640,   0, 
				960,   0, 
				960, 960,
				320, 960
		}));
		data.put(R.drawable.a_frame_21, layout);
		

		layout = new Layout(R.drawable.a_frame_22);
		layout.addShape(new RectangleShape(0, 0, 640, 960));
		layout.addShape(new RectangleShape(640, 0, 960, 960));
		data.put(R.drawable.a_frame_22, layout);
		
		
		layout = new Layout(R.drawable.a_frame_23);
		layout.addShape(new RectangleShape(0, 0, 960, 480));
		layout.addShape(new RectangleShape(0, 480, 960, 960));
		data.put(R.drawable.a_frame_23, layout);
		
		
		layout = new Layout(R.drawable.a_frame_24);
		layout.addShape(new RectangleShape(0, 0, 480, 960));
		layout.addShape(new RectangleShape(480, 0, 960, 960));
		data.put(R.drawable.a_frame_24, layout);
	}


	/**
	 * Returns the shared Layout stored for this id, or null when the id has no entry, as
	 * SparseArray.get does for a missing key. Changes to the returned object are seen by every
	 * later caller.
	 */
	public static Layout getLayoutById(int id) {
		return data.get(id);
	}

}
