/*
 * Holds a proxy's host, port, realm, user name and password, set once in the constructor and read
 * through getters. There are no setters, and no value is checked.
 */
package com.pelvonia.asteria.connection;

public class ProxyInfo {
	private String _host;
	private int _port;
	private String _realm;
	private String _user;
	private String _password;

	public ProxyInfo(String host, int port, String realm, String user, String password) {
		_host = host;
		_port = port;
		_realm = realm;
		_user = user;
		_password = password;
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	public String getRealm() {
		return _realm;
	}

	public String getUserName() {
		return _user;
	}

	public String getPassword() {
		return _password;
	}
}
