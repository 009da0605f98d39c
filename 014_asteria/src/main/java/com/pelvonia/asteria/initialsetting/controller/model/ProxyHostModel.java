/*
 * Holds one proxy endpoint's host, port, realm and credentials, built from ProxyXconfContents by
 * valueOf and read through plain getters.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.util.StringUtil;

public class ProxyHostModel {

	private String host;
	private int port = 0;
	private String realm;
	private String user;
	private String password;

	public ProxyHostModel( String host, int port, String realm, String user, String password ) {
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.user = user;
		this.password = password;
	}

	/**
	 * Copies each field straight from the configuration contents; any parse or configuration
	 * exception from those getters propagates unchanged.
	 */
	public static ProxyHostModel valueOf( ProxyXconfContents xconfContents ) throws DataParseException, ConfigurationException {
		String host = xconfContents.getServerName();
		int port = xconfContents.getPort();
		String realm = xconfContents.getRealm();
		String user = xconfContents.getUserName();
		String password = xconfContents.getPassword();
		return new ProxyHostModel( host, port, realm, user, password );
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getRealm() {
		return realm;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Counts as set only when the host is non-empty and the port is positive; host "proxy" with
	 * port 0, or an empty host with port 8080, is empty.
	 */
	public boolean isEmpty() {
		if( !StringUtil.isEmpty( getHost() ) && getPort() > 0 ) {
			return false;
		}
		return true;
	}
}
