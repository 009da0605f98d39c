/*
 * Shared constants for the access-control package: the realm role, a version number, group and
 * domain separators in string and char forms, the default manager name and password, and the
 * home-directory group prefix.
 */
package com.pelvonia.asteria.security.aac;

public class AACConstants
{
	public static final String REALM_ROLE = "asteria";
	public static final int CURRENT_VERSION = 13;
	public static final String
		ROOT_GROUP = "/";
	public static final String
		GROUP_SEPARATOR_STRING = "/";
	public static final char
		GROUP_SEPARATOR_CHAR = '/';
	public static final String	// aaa.bbb.ccc
		DOMAIN_SEPARATOR_STRING = ".";
	public static final char
		DOMAIN_SEPARATOR_CHAR = '.';
	public static final String DEFAULT_MANAGER_NAME = "asu";
	public static final char[] DEFAULT_MANAGER_PASSWORD = new char[0];
	public static final char HOMEDIR_GROUP_PREFIX = '@';
	
	private AACConstants() {}
}
