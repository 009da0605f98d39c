/*
 * Element and attribute names read from the customHeaders section of the HTTP configuration.
 */
package com.pelvonia.asteria.net.http;

public interface ConfigureConstants
{

	// element
	public static final String ELEMENT_CUSTOM_HEADERS = "customHeaders";
	public static final String ELEMENT_SET = "set";
	public static final String ELEMENT_UNSET = "unset";
	
	// attribute
	public static final String ATTR_NAME = "name";
		
}
