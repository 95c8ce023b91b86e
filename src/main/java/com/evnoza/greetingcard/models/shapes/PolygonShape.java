/*
 * A polygon held as one flat array of alternating x,y values. The centre and bounds both come from
 * the minimum and maximum over all vertices, so the centre is the middle of the bounding box and
 * not the area centroid. Containment uses an even-odd crossing count.
 */
package com.evnoza.greetingcard.models.shapes;

import android.graphics.RectF;

public class PolygonShape extends BaseShape {

	private static final long serialVersionUID = -6631314825993065145L;
	
	/**
	 * Pairs run x0,y0,x1,y1,...; loops use length/2, so an odd trailing value is ignored. The
	 * constructor keeps the given array itself, so later writes to it change the shape.
	 */
	private float vertices[];

	public float[] getVertices() {
		return vertices;
	}

	public PolygonShape(float vertices[]) {
		this.vertices = vertices;
	}

	public float getCenterX() {
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;

		int edges = vertices.length / 2;
		for (int i = 0; i < edges; ++i) {
			float thisX = vertices[2 * i + 0];
			minX = Math.min(minX, thisX);
			maxX = Math.max(maxX, thisX);
		}

		// Midpoint of the x extent, e.g. xs 10, 50 and 30 give (50-10)/2+10 = 30.
		return (maxX - minX) / 2 + minX;
	}

	public float getCenterY() {
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;

		int edges = vertices.length / 2;
		for (int i = 0; i < edges; ++i) {
			float thisY = vertices[2 * i + 1];
			minY = Math.min(minY, thisY);
			maxY = Math.max(maxY, thisY);
		}
		
		return (maxY - minY) / 2 + minY;
	}
	
	public void getBounds(RectF bounds) {
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;

		int edges = vertices.length / 2;
		for (int i = 0; i < edges; ++i) {
			float thisX = vertices[2 * i + 0];
			minX = Math.min(minX, thisX);
			maxX = Math.max(maxX, thisX);
			
			float thisY = vertices[2 * i + 1];
			minY = Math.min(minY, thisY);
			maxY = Math.max(maxY, thisY);
		}
		
		bounds.set(minX, minY, maxX, maxY);
	}
	
	// Ray casting: the point is inside if an odd number of edges cross the horizontal line to its left.
	public boolean contains(float x, float y) {
		
		boolean contains = false;

		int edges = vertices.length / 2;
		// j trails i and starts at the last vertex, so each pass tests edge (j,i), including the
		// closing edge from the last vertex back to the first.
		for (int i = 0, j = edges - 1; i < edges; j = i++) {
			float thatX = vertices[2 * j + 0];
			float thatY = vertices[2 * j + 1];
			
			float thisX = vertices[2 * i + 0];
			float thisY = vertices[2 * i + 1];
			
			// The half-open y test counts a vertex lying on the line once and skips horizontal
			// edges, so thatY never equals thisY in the division. The x expression is where the
			// edge meets height y.
			if ((thisY < y && thatY >= y || thatY < y && thisY >= y) && (thisX + (y - thisY) / (thatY - thisY) * (thatX - thisX) < x)) {
				contains = contains ? false : true;
			}
		}
		
		return contains;
	}
	
}
