/*
 * Axis-aligned slot with corners (x1, y1) and (x2, y2). The centre is their midpoint, and
 * getBounds copies the corners unchanged into the caller's RectF. If x1 > x2 or y1 > y2, contains
 * holds no point at all.
 */
package com.evnoza.greetingcard.models.shapes;

import android.graphics.RectF;

public class RectangleShape extends BaseShape {

	private static final long serialVersionUID = 2563904418436052870L;

	private float x1;
	private float y1;
	private float x2;
	private float y2;

	public RectangleShape(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public float getX1() {
		return x1;
	}

	public float getY1() {
		return y1;
	}

	public float getX2() {
		return x2;
	}

	public float getY2() {
		return y2;
	}

	public float getCenterX() {
		return (x1 + x2) / 2;
	}

	public float getCenterY() {
		return (y1 + y2) / 2;
	}

	public void getBounds(RectF bounds) {
		bounds.set(x1, y1, x2, y2);
	}

	/**
	 * Left and top edges are inside, right and bottom outside, so neighbouring slots never share a
	 * point.
	 */
	public boolean contains(float x, float y) {
		// For slots spanning 0..480 and 480..960 on x, the point x = 480 falls only in the second
		// slot.
		return x >= x1 && x < x2 && y >= y1 && y < y2;
	}
}
