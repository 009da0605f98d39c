/*
 * Stand-in for the eXcelon DXE client API (com.exln.dxe), which no public registry serves. Only the
 * members that ExcelonConnection calls are present. There is no DXE client here, so asking for a
 * session reports that the server cannot be reached.
 */
package com.exln.dxe;

public class XlnLogin {

	private final String _user;
	private final String _password;

	public XlnLogin(String user, String password) {
		_user = user;
		_password = password;
	}

	public String getUser() {
		return _user;
	}

	public String getPassword() {
		return _password;
	}
}
