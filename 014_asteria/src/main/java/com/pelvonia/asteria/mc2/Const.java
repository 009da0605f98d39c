package com.pelvonia.asteria.mc2;

/**
 * The constant interface.
 */
public interface Const
{
	/**
	 * The default encoding.
	 */
	String DEFAULT_ENCODING = "utf-8";

	/**
	 * The JSON suffix.
	 */
	String SUFFIX_JSON = "json";

	/**
	 * The HTML suffix.
	 */
	String SUFFIX_HTML = "html";

	/**
	 * The default timeout (key). 
	 */
	String INIT_PARAM_DEFAULT_TIMEOUT = "default.session.timeout";

	/**
	 * The user name (key). 
	 */
	String REQUEST_PARAM_USER_NAME  ="userName";

	/**
	 * The password (key).
	 */
	String REQUEST_PARAM_PASSWORD  ="password";
	
	/**
	 * The request type (key).
	 */
	String REQUEST_PARAM_TYPE="type";
		
	/**
	 * The service (key).
	 */
	String REQUEST_PARAM_SERVICE  ="service";
	
	/**
	 * The version (key).
	 */
	String REQUEST_PARAM_VERSION = "version";
	
	/**
	 * The patch (key).
	 */
	String REQUEST_PARAM_PATCH="patch";
	
	/**
	 * The adapter (key).
	 */
	String REQUEST_PARAM_ADAPTER = "adapter";
		
	/**
	 * The file data (key).
	 */
	String REQUEST_PARAM_FILE_DATA="fileData";
}
