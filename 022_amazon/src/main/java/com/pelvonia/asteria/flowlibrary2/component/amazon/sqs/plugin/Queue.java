/*
 * Holds a queue's URL, which is its key in service calls and in selection matching, and its
 * display name.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

public class Queue {
	private String _url;
	private String _displayName;
	public Queue(String url, String dilplayName) {
		_url = url;
		_displayName = dilplayName;
	}
	public String getUrl() {
		return _url;
	}

	public String getDisplayName() {
		return _displayName;
	}
	
}
