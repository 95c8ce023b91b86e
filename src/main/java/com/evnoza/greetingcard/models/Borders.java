/*
 * Border settings: visibility, width, corner radius and ARGB colour. A new instance starts from
 * reset's defaults (visible, width 10, radius 0, DEFAULT_COLOR). The copy constructor and set copy
 * all four fields from another instance, so the two can then change independently.
 */
package com.evnoza.greetingcard.models;

import java.io.Serializable;

/**
 * The borders drawn around a collage's slots and the card's edge.
 */
public class Borders implements Serializable {

	private static final long serialVersionUID = -1216386553802393454L;

	/**
	 * The first of R.array.border_colors.
	 */
	public static final int DEFAULT_COLOR = 0xFF54C8D5;
	public static final int DEFAULT_WIDTH = 10;

	private boolean visible;
	private int width;
	private int radius;
	private int color;

	public Borders() {
		reset();
	}

	/**
	 * The argument must not be null, because set reads its fields directly.
	 */
	public Borders(Borders borders) {
		set(borders);
	}

	public void set(Borders borders) {
		visible = borders.visible;
		width = borders.width;
		radius = borders.radius;
		color = borders.color;
	}

	public void reset() {
		visible = true;
		width = DEFAULT_WIDTH;
		radius = 0;
		color = DEFAULT_COLOR;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
