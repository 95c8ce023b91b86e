package com.evnoza.greetingcard.models;

/**
 * A sticker adornment: the name of its image under the assets' images/ folder and its scale.
 */
public class Sticker extends Adornment {

	private static final long serialVersionUID = 6254460290380711424L;

	private String name;
	private float scale = 1.0f;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
}
