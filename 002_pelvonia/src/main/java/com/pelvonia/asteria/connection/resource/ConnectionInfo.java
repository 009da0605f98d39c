/*
 * Declares the numeric message codes used for connection logging and errors, and loads the bundle
 * that maps each code to its text. The codes are grouped by hundreds: registration events, then
 * timeouts and pooling, then the closing thread, then file conversion, then close problems and
 * errors from 1000 upward, with 9001 for unresponsive connections. Every field is implicitly
 * public static final because it sits in an interface.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ResourceBundle;

public interface ConnectionInfo {
	/**
	 * The bundle is loaded once, when the interface is initialized. Its base name resolves to
	 * com.pelvonia.asteria.connection.resource.ConnectionInfoResourceBundle, so renaming either
	 * type breaks the load, and a failed lookup throws MissingResourceException during
	 * initialization.
	 */
	ResourceBundle resource = ResourceBundle.getBundle(ConnectionInfo.class.getName() + "ResourceBundle");

	// Messages:100-199
	public static final int REGISTER_CONNECTION = 101;
	public static final int REGISTER_CONNECTION_COUNT = 102;
	public static final int RELOAD_CONNECTION = 103;
	public static final int REMOVE_CONNECTION = 104;
	public static final int SAVE_CONNECTION = 105;

	// Messages:200-299
	public static final int CONNECTION_TIMEOUT = 201;
	public static final int CONNECTION_POOL_CLEAR = 202;
	public static final int CONNECTION_POOL_PUT = 203;
	public static final int CONNECTION_POOL_REUSE_END = 204;

	// Messages:300-399
	public static final int CLOSER_MAX_CLOSING_THREAD_SIZE = 301;
	public static final int CLOSER_SHUTDOWN_START = 302;
	public static final int CLOSER_EXIT_START = 303;
	public static final int CLOSER_FINISH_MAIN_LOOP = 304;
	public static final int CLOSER_TERMINATED = 305;
	public static final int CLOSER_START_TO_CLOSE_CONNECTION = 306;
	public static final int CLOSER_CLOSED_CONNECTION = 307;
	public static final int CLOSER_CONNECTION_ENTRY_ADD = 308;
	public static final int CLOSER_CONNECTION_ENTRY_REMOVE = 309;
	public static final int CLOSER_SKIP_CONNECTION = 310;
	public static final int DIDNOT_FINISH_CONNECTION_CLOSING = 311;

	// Messages:900-999
	public static final int CONVERT_OLDFILE = 901;

	// Messages:1000-2999
	public static final int CONNECTION_CLOSE_ERROR = 1001;
	public static final int DISCARD_CONNECTION_WHEN_SHUTDOWN = 1002;
	public static final int CONNECTION_NO_RESPONSE_WHEN_CLOSING = 1003;

	/**
	 * A code here with no row of the same value in ConnectionInfoResourceBundle has no text, and
	 * getString on its key throws MissingResourceException.
	 */
	public static final int ATTRIBUTE_NOT_FOUND = 2001;
	public static final int CONNECTION_NOT_FOUND = 2002;
	public static final int FAIL_DECRYPT_PASSWORD = 2003;
	public static final int INVALID_ATTRIBUTE = 2004;
	public static final int JDBC_DRIVER_NOT_FOUND = 2005;
	public static final int NOT_HAVE_CONNECTION_ROLE = 2006;
	public static final int XA_NOT_SUPPORTED = 2007;
	public static final int INVALID_URL = 2008;
	public static final int NOT_XA_CONNECTION = 2009;
	public static final int METADATA_PROVIDER_NOT_IMPLEMENTED = 2010;

	/**
	 * Going by their texts, the 2100s cover failures to read connection information or to obtain
	 * the workgroup master or connection manager.
	 */
	public static final int FAIL_READ_CONNECTION = 2101;
	public static final int FAIL_GET_WORKGROUP_MASTER = 2102;
	public static final int FAIL_GET_CONNECTION_MANAGER = 2103;

	public static final int POOL_CONNECTION_INVALID = 2201;

	public static final int LIBRARY_ERROR = 3001;
	public static final int REQUIRED_OAUTH_AUTHENTICATION_ERROR = 3002;


	public static final int TOO_MANY_UNRESPONSIVE_CONNECTION = 9001;
}
