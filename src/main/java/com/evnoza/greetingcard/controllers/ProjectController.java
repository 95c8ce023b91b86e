/*
 * Contract for an object that hands out a Project and can save it.
 */
package com.evnoza.greetingcard.controllers;

import com.evnoza.greetingcard.models.Project;

public interface ProjectController
{
	public Project getProject();
	public void save();
}
