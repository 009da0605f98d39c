/*
 * Holds the string constants shared by the web service component code: SOAP envelope namespaces,
 * HTTP header names, and the parameter keys and method names used in plugin requests.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice2;

public class Constants {

	/**
	 * Private so that the class is used only through its static fields.
	 */
	private Constants() {}

	// Namespaces and URLs
	public final static String SOAP_ENVELOPE_PREFIX = "soapenv";
	/**
	 * Version string paired with SOAP12_ENVELOPE_URL, while SOAP_ENVELOPE_URL is the SOAP 1.1
	 * envelope namespace.
	 */
	public final static String SOAP12_VERSION = "1.2";
	public final static String SOAP12_ENVELOPE_URL = "http://www.w3.org/2003/05/soap-envelope";
	public final static String SOAP_ENVELOPE_URL = "http://schemas.xmlsoap.org/soap/envelope/";

	// Asteria Specific
	public final static String ASTERIA_SSL_MANAGER_CLASS = "com.pelvonia.asteria.util.network.SSLManager";
	public final static String ASTERIA_SSL_MANAGER_METHOD = "getSSLClientManager";

	// HTTP Headers
	public final static String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	public final static String HTTP_HEADER_SET_COOKIE = "Set-Cookie";

	// Plugin Params
	public final static String PARAM_METHOD = "method";
	/**
	 * Key for the WSDL location, sent together with the isfile flag that says whether the location
	 * is a file path.
	 */
	public final static String PARAM_WSDL_URI = "uri";
	public final static String PARAM_IS_FILE = "isfile";
	public final static String PARAM_SERVICE = "service";
	/**
	 * PluginMethods sends the endpoint name under this key.
	 */
	public final static String PARAM_PORT = "port";
	public final static String PARAM_OPERATION = "operation";

	// Plugin methods
	public final static String PLUGIN_METHOD_WSDL_INFO = "wsdlinfo";
	/**
	 * Values of the method parameter that select which plugin call is made.
	 */
	public final static String PLUGIN_METHOD_STREAM_INFO = "streaminfo";

	// XSD Types
	public final static String XSD_STRING  = "string";
	public final static String XSD_INT     = "int";
	public final static String XSD_INTEGER = "integer";
	public final static String XSD_DECIMAL = "decimal";
	public final static String XSD_DOUBLE  = "double";
	public final static String XSD_BOOLEAN = "boolean";
}
