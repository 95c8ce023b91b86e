package com.evnoza.greetingcard.models;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Base of everything placed on a card: a position and a rotation in card units (0..960). The
 * bounds are filled in by the editor view while drawing; RectF is not Serializable, so they are
 * transient and made again, empty, after loading.
 */
public class Adornment implements Serializable {

	private static final long serialVersionUID = 3092675408132461097L;

	private float x;
	private float y;
	private float rotation;
	private transient RectF bounds;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public RectF getBounds() {
		if (bounds == null) {
			bounds = new RectF();
		}
		return bounds;
	}

	/**
	 * Tests a point in card units against the bounds of the last draw; empty bounds hold nothing.
	 */
	public boolean contains(float x, float y) {
		return getBounds().contains(x, y);
	}
}
