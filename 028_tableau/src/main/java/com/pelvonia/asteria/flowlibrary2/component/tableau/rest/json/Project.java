/*
 * Mutable bean for one project: its id, name, description and the id of its parent.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class Project {
	private String id;
	private String name;
	private String description;
	/**
	 * Links to another project only by id; walking up the hierarchy needs a lookup for each
	 * parent.
	 */
	private String parentProjectId;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getParentProjectId() {
		return parentProjectId;
	}
	public void setParentProjectId(String parentProjectId) {
		this.parentProjectId = parentProjectId;
	}
}
