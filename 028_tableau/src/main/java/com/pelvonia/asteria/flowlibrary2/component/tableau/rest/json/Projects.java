package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The "projects" object of a project query: the list under "project".
 */
public class Projects {
	private List<Project> project = new ArrayList<>();
	
	public List<Project> getProject() {
		return project;
	}
	public void setProject(List<Project> project) {
		this.project = project;
	}
}
