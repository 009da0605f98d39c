/*
 * Mutable bean for one data source: identifiers, the two URL strings, the type, the timestamps and
 * the project it belongs to. Each getter and setter only stores and returns its field.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class Datasource {
	private String id;
	private String name;
	private String contentUrl;
	private String webpageUrl;
	private String type;
	/**
	 * Both timestamps stay strings exactly as received; nothing here parses them into dates.
	 */
	private String createdAt;
	private String updatedAt;
	/**
	 * A nested Project object, not a project id, so its id, name and other fields are available
	 * directly.
	 */
	private Project project;
	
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
	public String getContentUrl() {
		return contentUrl;
	}
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
	public String getWebpageUrl() {
		return webpageUrl;
	}
	public void setWebpageUrl(String webpageUrl) {
		this.webpageUrl = webpageUrl;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	public Project getProject() {
		return project;
	}
	public void setProject(Project project) {
		this.project = project;
	}
}
