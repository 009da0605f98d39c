/*
 * Shared constants for the plugin exchange between builder-side senders and engine-side receivers:
 * the XML element and attribute names of the Contents document, its content type, and the request
 * parameter keys for the method name, connection and access information.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

public interface PluginBase {
	public static final String	CONTENT_APP_XML					= "application/xml";
	public static final String	ELEMENT_TABLE					= "Tab";
	public static final String	ELEMENT_ROW						= "Row";
	public static final String	ELEMENT_DATA					= "D";
	public static final String	ELEMENT_NEXT_MARKER				= "NextMarker";
	public static final String	ATTR_ISNULL						= "isnull";
	public static final String	ATTR_TITLE						= "title";
	public static final String	ATTR_TYPE						= "type";
	public static final String	ATTR_ENCODING					= "encoding";
	public static final String	PARAM_METHOD					= "method.name";
	public static final String	PARAM_CONNECTION				= "connection";
	public static final String	PARAM_ACCESS_INFORMATION		= "access.information";
}
