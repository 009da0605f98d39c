/*
 * Describes an optional user to create; role defaults to developer, and the create and copy-sample
 * flags default to false.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

public class NewUserModel {

	enum USER_ROLE {
		administrator, developer, operator
	}

	private boolean isCreate = false;
	private USER_ROLE role = USER_ROLE.developer;
	private String user;
	private String password;
	private boolean doCopySample = false;

	public boolean isCreate() {
		return isCreate;
	}

	public String getRole() {
		return role.name();
	}

	/**
	 * Drops one leading slash ("/alice" gives "alice") and throws if another slash remains
	 * ("a/b"); a null or empty name fails at charAt.
	 */
	public String getUserName() {
		String name = user;
		if (name.charAt(0) == '/') {
			name = name.substring(1);
		}
		if (name.indexOf( '/') >= 0 ) {
			throw new IllegalStateException("Invalid user name : " + this.user);
		}
		return name;
	}

	public String getPassword() {
		return password;
	}

	public boolean doCopySample() {
		return doCopySample;
	}
}
