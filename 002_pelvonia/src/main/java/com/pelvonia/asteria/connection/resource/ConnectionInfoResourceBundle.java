/*
 * Supplies the English message texts for the numeric codes declared in ConnectionInfo, as an
 * in-memory ListResourceBundle that ResourceBundle.getBundle finds by the class name
 * ConnectionInfo builds. Each row pairs a code, turned into its decimal string, with a template
 * text, and lookups then go by that string, so code 2002 is fetched under "2002". Placeholders
 * such as %1 and %2 mark where values go. Adding a message means declaring a constant in
 * ConnectionInfo and a row here with the same code.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ListResourceBundle;

/**
 * The class is public and has the implicit public no-argument constructor, so
 * ResourceBundle.getBundle can create it by name; renaming or moving it breaks the lookup in
 * ConnectionInfo.
 */
public class ConnectionInfoResourceBundle extends ListResourceBundle {
	@Override
	public Object[][] getContents() {
		// Returns the static array itself, not a copy. ListResourceBundle reads these pairs into
		// its own lookup table, so treat the rows as read-only.
		return contents;
	}

	/**
	 * Each row is {key, text}, and the key must be a String, which is why every code goes through
	 * Integer.toString. For example, CONNECTION_NOT_FOUND is 2002, so its row is keyed "2002" and
	 * its text takes %1 as the type and %2 as the name. Two constants with the same value would
	 * give one key, and only one of their texts would remain. The %n slots follow neither
	 * MessageFormat nor Formatter syntax.
	 */
	static final Object[][] contents = {
		{Integer.toString(ConnectionInfo.REGISTER_CONNECTION),"Registered connection : %1.%2"},
		{Integer.toString(ConnectionInfo.REGISTER_CONNECTION_COUNT),"Registered %1 connections : %2"},
		{Integer.toString(ConnectionInfo.RELOAD_CONNECTION),"Connection information has changed : %1"},
		{Integer.toString(ConnectionInfo.REMOVE_CONNECTION),"Connection has been deleted : %1.%2"},
		{Integer.toString(ConnectionInfo.SAVE_CONNECTION),"Connection information saved : %1"},
		{Integer.toString(ConnectionInfo.CONNECTION_TIMEOUT),"Connection timed out : %1.%2"},
		{Integer.toString(ConnectionInfo.CONNECTION_POOL_CLEAR),"ConnectionPool cleared."},
		{Integer.toString(ConnectionInfo.CONNECTION_POOL_PUT),"Connection put to ConnectionPool : [Name=%1][PoolSize=%2]"},
		{Integer.toString(ConnectionInfo.CONNECTION_POOL_REUSE_END),"Connection disposed : [Name=%1][UseCount=%2]"},
		{Integer.toString(ConnectionInfo.CLOSER_MAX_CLOSING_THREAD_SIZE),"Maximum number of the connection closing threads : %1"},
		{Integer.toString(ConnectionInfo.CLOSER_SHUTDOWN_START),"Start to shutdown ConnectionCloser."},
		{Integer.toString(ConnectionInfo.CLOSER_EXIT_START),"Exit a main loop of ConnectionCloser."},
		{Integer.toString(ConnectionInfo.CLOSER_FINISH_MAIN_LOOP),"Main loop of ConnectionCloser has finished."},
		{Integer.toString(ConnectionInfo.CLOSER_TERMINATED),"ConnectionCloser has finished."},
		{Integer.toString(ConnectionInfo.CLOSER_START_TO_CLOSE_CONNECTION),"Start to close the connection : %1"},
		{Integer.toString(ConnectionInfo.CLOSER_CLOSED_CONNECTION),"Closed the connection : %1"},
		{Integer.toString(ConnectionInfo.CLOSER_CONNECTION_ENTRY_ADD),"Add a connection entry to closing task map : %1"},
		{Integer.toString(ConnectionInfo.CLOSER_CONNECTION_ENTRY_REMOVE),"Connection stop processing Remove connection entry : %1"},
		{Integer.toString(ConnectionInfo.CLOSER_SKIP_CONNECTION),"Close processing for this connection will be skipped: %1"},
		{Integer.toString(ConnectionInfo.DIDNOT_FINISH_CONNECTION_CLOSING),"Couldn't close all connections: Number of closing and waiting. (%1)"},
		{Integer.toString(ConnectionInfo.CONVERT_OLDFILE),"asconnections.xconf of ASTERIA R2 was converted to oldconnections.acx"},
		{Integer.toString(ConnectionInfo.CONNECTION_CLOSE_ERROR),"Error closing connection : %1"},
		{Integer.toString(ConnectionInfo.DISCARD_CONNECTION_WHEN_SHUTDOWN),"The connection cannot be closed during the termination processing. The connection will be discarded: %1"},
		{Integer.toString(ConnectionInfo.CONNECTION_NO_RESPONSE_WHEN_CLOSING),"There is a connection that takes time to close the connection. The connection may make no response: %1"},
		{Integer.toString(ConnectionInfo.ATTRIBUTE_NOT_FOUND),"Attribute not found : %1"},
		{Integer.toString(ConnectionInfo.CONNECTION_NOT_FOUND),"Connection not found. : [Type=%1][Name=%2]"},
		{Integer.toString(ConnectionInfo.FAIL_DECRYPT_PASSWORD),"Password decryption failure : %1"},
		{Integer.toString(ConnectionInfo.INVALID_ATTRIBUTE),"Invalid connection attribute : [Name=%1][Value=%2]"},
		{Integer.toString(ConnectionInfo.JDBC_DRIVER_NOT_FOUND),"JDBC driver not found : %1"},
		{Integer.toString(ConnectionInfo.NOT_HAVE_CONNECTION_ROLE),"User does not have required connection role : [%1][%2]"},
		{Integer.toString(ConnectionInfo.XA_NOT_SUPPORTED),"XA not supported : %1"},
		{Integer.toString(ConnectionInfo.INVALID_URL),"Invalid URL : %1"},
		{Integer.toString(ConnectionInfo.NOT_XA_CONNECTION),"Connection does not correspond to XA : [%1][%2]"},
		{Integer.toString(ConnectionInfo.METADATA_PROVIDER_NOT_IMPLEMENTED),"MetadataProvider is not implemented : [%1]"},
		{Integer.toString(ConnectionInfo.FAIL_READ_CONNECTION),"Failure getting connection information : %1"},
		{Integer.toString(ConnectionInfo.FAIL_GET_WORKGROUP_MASTER),"Failure getting workgroup master : %1"},
		{Integer.toString(ConnectionInfo.FAIL_GET_CONNECTION_MANAGER),"Failure getting connection manager : %1"},
		{Integer.toString(ConnectionInfo.POOL_CONNECTION_INVALID),"Pooled Connection invalid : %1.%2"},
		{Integer.toString(ConnectionInfo.LIBRARY_ERROR),"Connection error : %1"},
		{Integer.toString(ConnectionInfo.REQUIRED_OAUTH_AUTHENTICATION_ERROR),"OAuth credentials not found. Please run a connection test on the connection to authenticate. : %1.%2"},
		{Integer.toString(ConnectionInfo.TOO_MANY_UNRESPONSIVE_CONNECTION),"There are many no response connections during the closing processing. Restart the server: %1"},
	};
}
