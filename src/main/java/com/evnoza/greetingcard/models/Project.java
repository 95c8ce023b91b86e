/*
 * Holds the state of one card or collage project, with its photos, adornments, borders, layout and
 * Uri. The constructors always create Borders and empty collections. The copy constructor and
 * set() make new containers but share their elements. Serialization stores the transient Uri as a
 * string after the default fields, so uri must be set before writing.
 */
package com.evnoza.greetingcard.models;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Project implements Serializable {
	
	public static final int TYPE_CARD = 0;
	public static final int TYPE_COLLAGE = 1;

	private static final long serialVersionUID = -2002143300863256260L;

	private int type;

    private transient Uri uri;
	private Photo background;
	private Frame frame;
	
	private Layout layout;
	private Borders borders;
	
	private HashMap<Integer, Photo> photos;
	private List<Adornment> adornments;

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	public Photo getBackground() {
		return background;
	}
	
	public void setBackground(Photo background) {
		this.background = background;
	}
	
	public Frame getFrame() {
		return frame;
	}

	public void setFrame(Frame frame) {
		this.frame = frame;
	}
	
	public Layout getLayout() {
		return layout;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public Borders getBorders() {
		return borders;
	}
	
	public HashMap<Integer, Photo> getPhotos() {
		return photos;
	}

	public List<Adornment> getAdornments() {
		return adornments;
	}
	
	public Project() {
		borders = new Borders();
		photos = new HashMap<Integer, Photo>();
		adornments = new ArrayList<Adornment>();
	}

	public Project(Layout layout) {
		borders = new Borders();
		this.layout = layout;
		photos = new HashMap<Integer, Photo>();
		adornments = new ArrayList<Adornment>();
	}
	
	/**
	 * Makes a shallow copy. The photos map and adornments list are new containers, so adding or
	 * removing entries leaves the source alone, but the Photo and Adornment objects, background,
	 * frame and layout are the same instances. Borders gets its own copy.
	 */
	public Project(Project project) {
		this.type = project.type;
		this.uri = project.uri;
		this.background = project.background;
		this.frame = project.frame;
		this.layout = project.layout;
		
		this.borders = new Borders(project.borders);
        this.photos = new HashMap<Integer, Photo>(project.photos.size());
        this.photos.putAll(project.photos);
        
        this.adornments = new ArrayList<Adornment>();
        this.adornments.addAll(project.adornments);
	}
	
	/**
	 * Unlike the copy constructor, this leaves type unchanged, and it updates borders in place
	 * through Borders.set so existing references to this Borders see the new values.
	 */
	public void set(Project project) {
		this.uri = project.uri;
		this.background = project.background;
		this.frame = project.frame;
		this.layout = project.layout;
		
		this.borders.set(project.borders);
		this.photos = new HashMap<Integer, Photo>(project.photos.size());
		this.photos.putAll(project.photos);
		
		this.adornments = new ArrayList<Adornment>();
        this.adornments.addAll(project.adornments);
	}
	
	/**
	 * Clears only borders, adornments and photos, while uri, background, frame, layout and type
	 * stay, so isEmpty can still return false afterwards.
	 */
	public void reset() {
		borders.reset();
		adornments.clear();
		photos.clear();
	}
	
	/**
	 * True only when no background, frame, photo or adornment is set; layout and borders are not
	 * considered.
	 */
	public boolean isEmpty() {
		return background == null
				&& frame == null
				&& photos.isEmpty()
				&& adornments.isEmpty();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(uri.toString());
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		uri = Uri.parse((String) ois.readObject());
	}
}
