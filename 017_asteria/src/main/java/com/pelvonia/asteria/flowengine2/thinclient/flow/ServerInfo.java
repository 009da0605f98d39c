/*
 * Holds a server's id and name, either of which may be null.
 */
package com.pelvonia.asteria.flowengine2.thinclient.flow;

public class ServerInfo {
	private String _id;
	private String _name;

	public void setId(String value) {
		_id = value;
	}

	public String getId() {
		return _id;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		// Unlike the other info classes, unset fields print as "null" instead of being left out.
		StringBuffer buf = new StringBuffer();
		buf.append("ServerId: ").append(_id);
		buf.append("\nServerName: ").append(_name);
		return buf.toString();
	}

}
