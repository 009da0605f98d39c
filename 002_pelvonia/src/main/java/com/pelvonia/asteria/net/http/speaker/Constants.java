/*
 * Shared codes for the Web API speaker and its client: XML element names (E_) and attribute names
 * (A_), request parameter names, HTTP method names with matching bit flags, response format names
 * with matching bit flags, and the status strings sent in the X-CONTENT-STATUS header.
 */
package com.pelvonia.asteria.net.http.speaker;

public final class Constants {

	/**
	 * Not final, unlike the other constants, so assigning it changes the encoding that
	 * Client.upload uses by default for the multipart framing on every later call.
	 */
	public static String UTF8_ENCODING = "UTF-8";
	public static final String LICENSE_MAP_KEY = "__API_LICENSE_MAP__";
	public static final String APIINFO_MAP_KEY = "__API_INFOMATION_MAP__";
	public static final String DEFAULT_ALLOW_HOST = "*.*.*.*";
	public static final String HEADER_API_KEY = "X-PIPELINEWEBAPI";
	public static final String SESSION_INFO = "com.pelvonia.asteria.net.http.speaker.APIUser";
	
	public static final String E_WEBAPI = "WebAPI";
	public static final String E_USER = "User";
	public static final String E_NAME = "Name";
	public static final String E_VALUE = "Value";
	public static final String E_GROUP = "Group";
	public static final String E_ALLOWUSER = "AllowUser";
	public static final String E_MODULE = "Module";
	public static final String E_DESCRIPTION = "Description";
	public static final String E_PARAMETER = "Parameter";
	public static final String E_ERRORRESPONSE = "ErrorResponse";
	public static final String E_ABORTRESPONSE = "AbortResponse";

	public static final String A_CONTEXTPATH = "contextpath";
	public static final String A_NAME = "name";
	public static final String A_LICENSE = "license";
	public static final String A_CLASS = "class";
	public static final String A_ALL = "all";
	public static final String A_PATH = "path";
	public static final String A_METHOD = "method";
	public static final String A_AUTHENTICATE = "authenticate";
	public static final String A_FORMAT = "format";
	public static final String A_ALLOW = "allowhost";
	public static final String A_DENY = "denyhost";
	public static final String A_CONDITION = "condition";
	
	public static enum FEED { rss, atom, notfeed };

	public static final String PARAM_USERS = "Users";
	public static final String PARAM_INCLUDES = "includes";
	public static final String PARAM_EXCLUDES = "excludes";
	public static final String PARAM_BUILDFEED = "buildfeed";
	public static final String PARAM_APIKEY = "apikey";
	
	public static final String METHOD_UNKNOWN_STR = "UNKNOWS";
	public static final String METHOD_GET_STR = "GET";
	public static final String METHOD_POST_STR = "POST";
	public static final String METHOD_PUT_STR = "PUT";
	public static final String METHOD_DELETE_STR = "DELETE";

	/**
	 * Each method flag is a separate bit, so several can be OR-ed into one mask and tested with &;
	 * METHOD_UNKNOWN is 0, so testing it against any mask gives 0.
	 */
	public static final int METHOD_UNKNOWN			= 0;
	public static final int METHOD_GET				= 1;
	public static final int METHOD_POST				= 1<<1;
	public static final int METHOD_PUT				= 1<<2;
	public static final int METHOD_DELETE			= 1<<3;
	/**
	 * Equals 1|2|4|8 = 15, with every method bit set.
	 */
	public static final int ALL_METHOD				= METHOD_GET | METHOD_POST | METHOD_PUT | METHOD_DELETE;

	public static final String FORMAT_XML = "xml";
	public static final String FORMAT_HTML = "htm";
	public static final String FORMAT_JSON = "json";
	public static final String FORMAT_BIN = "bin";
	/**
	 * RESPONSE_XML 1, RESPONSE_JSON 2, RESPONSE_HTML 4 and RESPONSE_BIN 8 are distinct bits, so
	 * RESPONSE_ALL is 15; RESPONSE_NO_RESPONSE is -1, which has every bit set, so an & test
	 * against it matches every format and it is compared with == instead.
	 */
	public static final int RESPONSE_UNKNOWN		= 0;
	public static final int RESPONSE_XML			= 1;
	public static final int RESPONSE_JSON			= 2;
	public static final int RESPONSE_HTML			= 1<<2;
	public static final int RESPONSE_BIN			= 1<<3;
	public static final int RESPONSE_NO_RESPONSE	= -1;
	public static final int RESPONSE_ALL= RESPONSE_XML | RESPONSE_JSON | RESPONSE_HTML | RESPONSE_BIN;
	
	/**
	 * Client.isLogined treats the value AUTHENTICATE in this header as a failed login.
	 */
	public static final String HEADER_CONTENT_STATUS= "X-CONTENT-STATUS";
	
	public static final String OK 							= "OK";
	public static final String ILLEGAL_METHOD_ACCESS 		= "Illegal-Method";
	public static final String ILLEGAL_FORMAT 				= "Illegal-Format";
	public static final String AUTHENTICATE 			= "API-Authenticate";
	public static final String ABORT 					= "Error";
	public static final String SYSTEM_ERROR				= "System-Error";
}
