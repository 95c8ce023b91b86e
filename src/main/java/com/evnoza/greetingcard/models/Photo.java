/*
 * An Adornment holding a Uri, an optional crop Rect and a scale. The Uri and Rect are transient,
 * so writeObject stores them as strings after the default fields, and readObject restores them in
 * the same order.
 */
package com.evnoza.greetingcard.models;

import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Photo extends Adornment {

	private static final long serialVersionUID = -7608880173890532436L;

	private transient Uri uri;
	private transient Rect crop;
	private float scale = 1.0F; 
	
	public Photo() {
		super();
	}
	
	/**
	 * Copies uri, position, rotation and scale but not crop, so the copy starts with crop null.
	 */
	public Photo(Photo photo) {
		this.uri = photo.uri;
		this.setX(photo.getX());
		this.setY(photo.getY());
		this.setRotation(photo.getRotation());
		this.scale = photo.scale;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public Rect getCrop() {
		return crop;
	}

	public void setCrop(Rect crop) {
		this.crop = crop;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(uri.toString());
		if (crop == null) {
			// Writes null instead of skipping, so an entry always follows the uri string.
			oos.writeObject(null);
		} else {
			oos.writeObject(crop.flattenToString());
		}
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		uri = Uri.parse((String) ois.readObject());
		// Any failure reading or parsing this entry, including a stream that ends after the uri,
		// leaves crop null instead of failing the whole read.
		try {
			Object object = ois.readObject();
			if (object != null) {
				crop = Rect.unflattenFromString((String) object);
			}
		} catch (Exception ex) {
			// no readable crop entry; crop stays null
		}
	}
}
