package com.pelvonia.asteria.soap;

/**
 * SOAP namespace constants.
 */
public class AConstants {
	/** The constant representing the URI of the SOAP utilities namespace. */
	public static final String NS_URI_XML_SOAP_ASTERIA_UTIL = "http://www.pelvonia.com/asteria/util";
}
