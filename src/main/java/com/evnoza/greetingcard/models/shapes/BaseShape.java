/*
 * Abstract shape contract: subclasses give a centre, fill a caller's RectF with their bounds and
 * test whether a point lies inside.
 */
package com.evnoza.greetingcard.models.shapes;

import android.graphics.RectF;

import java.io.Serializable;

public abstract class BaseShape implements Serializable {

	abstract public float getCenterX();
	abstract public float getCenterY();
	abstract public void getBounds(RectF bounds);
	abstract public boolean contains(float x, float y);
	
}
