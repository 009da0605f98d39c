package com.pelvonia.asteria.httpclient;

/**
 * User name and password for server or proxy authentication.
 */
public class AuthenticationInfo {
	private String username;
	private String password;

	public AuthenticationInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
