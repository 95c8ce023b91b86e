/*
 * Circular slot given by a centre and a radius. getCenterX and getCenterY return the same centre
 * as getX and getY, and getBounds writes the enclosing square into the caller's RectF.
 */
package com.evnoza.greetingcard.models.shapes;

import android.graphics.RectF;

public class CircleShape extends BaseShape {

	private static final long serialVersionUID = -4000836146254807950L;

	private float x;
	private float y;
	private float radius;

	public CircleShape(float x, float y, float radius) {
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getRadius() {
		return radius;
	}

	public float getCenterX() {
		return x;
	}

	public float getCenterY() {
		return y;
	}

	public void getBounds(RectF bounds) {
		bounds.set(x - radius, y - radius, x + radius, y + radius);
	}

	/**
	 * Squared distances are compared, so no square root is needed, and a point on the rim counts
	 * as inside. With centre (100, 100) and radius 50, the point (130, 140) gives 900 + 1600 =
	 * 2500 ≤ 2500, so it is contained.
	 */
	public boolean contains(float x, float y) {
		float dx = x - this.x;
		float dy = y - this.y;
		return dx * dx + dy * dy <= radius * radius;
	}
}
