/*
 * Plain mutable holder that pairs a Pagination value with a Projects value; both stay null until
 * their setters are called.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class ProjectInfo {
	private Pagination pagination;
	private Projects projects;
	
	public Pagination getPagination() {
		return pagination;
	}
	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
	public Projects getProjects() {
		return projects;
	}
	public void setProjects(Projects projects) {
		this.projects = projects;
	}
}
