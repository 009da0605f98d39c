/*
 * Site reference with an id and a contentUrl, nested in Credentials.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class Site {
	private String id;
	private String contentUrl;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContentUrl() {
		return contentUrl;
	}
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
}
