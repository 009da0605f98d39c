/*
 * Holds a contract account's user name and its password as a Password; the String constructor
 * wraps the text's characters, and getOriginalPassword returns whatever the Password reports.
 */
package com.pelvonia.asteria.monitor.util.contract;

import com.pelvonia.asteria.security.aac.Password;

public class ContractInformation {
	private String _user;
	private Password _password;

	public ContractInformation(String user, String password) {
		this(user, new Password(password.toCharArray()));
	}

	public ContractInformation(String user, Password password) {
		_user = user;
		_password = password;
	}

	public String getUserName() {
		return _user;
	}

	public Password getPassword() {
		return _password;
	}

	public String getOriginalPassword() {
		return _password.getOriginalPassword();
	}
}
