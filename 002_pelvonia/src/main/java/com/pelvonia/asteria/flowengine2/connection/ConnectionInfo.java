/*
 * Singleton message formatter that turns connection message codes into text under the "ASCN"
 * prefix, using the connection resource bundle; callers share the one instance from getInstance.
 */
package com.pelvonia.asteria.flowengine2.connection;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

public class ConnectionInfo extends MessageFormatByResource implements com.pelvonia.asteria.connection.resource.ConnectionInfo {
	private static ConnectionInfo _instance = new ConnectionInfo();
	
	public static ConnectionInfo getInstance() {
		return _instance;
	}
	
	protected ConnectionInfo() {
		super("ASCN", ResourceBundle.getBundle("com.pelvonia.asteria.connection.resource.ConnectionInfoResourceBundle"));
	}
}
