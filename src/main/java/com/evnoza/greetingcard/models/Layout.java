package com.evnoza.greetingcard.models;

import com.evnoza.greetingcard.models.shapes.BaseShape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A collage layout: the frame drawable it is picked by and its photo slots, in card units.
 */
public class Layout implements Serializable {

	private static final long serialVersionUID = 1740350385546040263L;

	private int frame;
	private List<BaseShape> shapes = new ArrayList<BaseShape>();

	public Layout(int frame) {
		this.frame = frame;
	}

	public void addShape(BaseShape shape) {
		shapes.add(shape);
	}

	public List<BaseShape> getShapes() {
		return shapes;
	}
}
