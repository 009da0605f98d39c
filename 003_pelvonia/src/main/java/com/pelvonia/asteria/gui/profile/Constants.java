/*
 * Element (E_) and attribute (A_) names shared by the profile parser and serializer, so files the
 * serializer writes use exactly the names the parser matches.
 */
package com.pelvonia.asteria.gui.profile;

class Constants {
	public static final String A_ARRAY = "array";
	public static final String A_HOST = "host";
	public static final String A_SSL = "ssl";
	public static final String A_NAME = "name";
	public static final String A_PASSWORD = "password";
	public static final String A_USERNAME = "username";

	public static final String A_DISPLAY_NAME = "displayname";
	public static final String A_COLOR = "color";

	public static final String E_PROPERTY = "Property";
	public static final String E_SERVER = "Server";
	public static final String E_TREE = "Tree";
	public static final String E_VALUE = "Value";
}
