/*
 * Adds a parsed JSON object to the default content. The object is transient and is not kept
 * through serialization.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import org.json.JSONObject;

public class StreamContentDefaultJSON extends StreamContentDefault {

	private static final long serialVersionUID = -4003342524277813474L;

	private transient JSONObject _json = null;

	public StreamContentDefaultJSON() {
	}

	public JSONObject getJson() {
		return _json;
	}

	public void setJson(JSONObject json) {
		_json = json;
	}
}
