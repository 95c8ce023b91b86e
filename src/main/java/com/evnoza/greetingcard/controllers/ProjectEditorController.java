/*
 * Callbacks an editor host implements to supply the Project and react to taps on the background,
 * on a shape given by index, or on a single or double tapped adornment.
 */
package com.evnoza.greetingcard.controllers;

import com.evnoza.greetingcard.models.Adornment;
import com.evnoza.greetingcard.models.Project;

public interface ProjectEditorController
{
	public Project getProject();
	public void onBackgroundClicked();
	public void onShapeClicked(int shape);
	public void onAdornmentClicked(Adornment adornment);
	public void onAdornmentDoubleClicked(Adornment adornment);
}
