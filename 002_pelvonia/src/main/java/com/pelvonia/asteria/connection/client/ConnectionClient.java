package com.pelvonia.asteria.connection.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.SessionClient;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;

import java.util.Map;

/** 
 * <p>Extend Connection Manager ConnectionClient Interface.</p>
 * 
 */
public interface ConnectionClient extends SessionClient {
	/**
	 * Context type under which this client's remote calls are made.
	 */
	CallHandlerInterface.ContextType getContextType();
	/**
	 * Information that supports the connection type in returned
	 * @return	Supports connection type array
	 */
	String[] getSupportConnectionTypes() throws AsteriaClientException;

	/**
	 * Query information for connection type
	 * @return	Connection Type's String List
	 */
	String[] getExistConnectionTypes() throws AsteriaClientException;

	/**
	 * Query for regist connection names
	 * @param type	Connection Type
	 * @return	Connection Name's String List
	 */
	String[] getConnectionNames(String type) throws AsteriaClientException;

	/**
	 * Query for connection list
	 * @param type	Connection Type
	 * @return	Connection Entry's Array
	 */
	public ConnectionEntry[] getConnectionList(String type) throws AsteriaClientException;

	/**
	 * Query for connection name, type
	 * @param type	Connection Type
	 * @param name	Connection Name
	 * @return	Connection Entry
	 */
	ConnectionEntry getConnectionEntry(String type, String name) throws AsteriaClientException;

	/**
	 * Test this connection details
	 * @param type	Connection Type
	 * @param name	Connection Name
	 * @return	Connection Test Result
	 */
	public TestResult testConnection(String type, String name) throws AsteriaClientException;

	/**
	 * Saves an OAuth access token and refresh token for the named connection of the given type.
	 */
	void storeOAuthCredential(String connectionType, String connectionName,
			String oauthAccessToken, String oauthRefreshToken) throws AsteriaClientException;

	/**
	 * Returns the OAuth authorization URL for the named connection; callbackUrl is passed on with
	 * the request.
	 */
	String getOAuthAuthorizationURL(String connectionType,
			String connectionName, String callbackUrl) throws AsteriaClientException;

	/**
	 * Completes the OAuth flow by handing the server the authorization code. Under OAuth the
	 * callbackUrl must be the same one given to getOAuthAuthorizationURL.
	 */
	void processAccessTokenRequest(String connectionType,
			String connectionName, String code, String callbackUrl) throws AsteriaClientException;

	/**
	 * Registration for connection entry
	 * @param entry	Connection entry
	 */
	void registConnectionEntry(ConnectionEntry entry) throws AsteriaClientException;

	/**
	 * Delete for connection entry
	 * @param type	Connection Type
	 * @param name	Connection Name
	 * @return	true of false
	 */
	boolean removeConnectionEntry(String type, String name) throws AsteriaClientException;

	/**
	 * Query RDB information
	 * @param dsname	Connection Name
	 * @return	Connection Name in RDB table's List
	 */
	String[] getRDBTableList(String dsname) throws AsteriaClientException;

	/**
	 * Query RDB information
	 * @param dsname			Connection Name
	 * @param connectionType	Connection Type
	 * @return	Connection Name in RDB table's List
	 */
	public String[] getRDBTableList(String connectionType, String dsname) throws AsteriaClientException;
	
	/**
	 * Query RDB information
	 * @param dsname			Connection Name
	 * @param tblname			Table Name
	 * @return	Column Information
	 */
	public ColumnInfo[] getRDBFieldList(String dsname, String tblname) throws AsteriaClientException;
	
	/**
	 * Same as getRDBFieldList(dsname, tblname), but also names the connection type.
	 */
	public ColumnInfo[] getRDBFieldList(String connectionType, String dsname, String tblname) throws AsteriaClientException;
	
	/**
	 * Obtain supported information
	 * @param dsname	Connection Name
	 * @return	supported information
	 */
	SchemasInfo supportedSchemasInformation(String dsname) throws AsteriaClientException;

	/**
	 * Obtain supported information
	 * @param dsname			Connection Name
	 * @param connectionType	Connection Type
	 * @return	supported information
	 */
	SchemasInfo supportedSchemasInformation(String connectionType, String dsname) throws AsteriaClientException;

	/**
	 * Lists the tables of a connection, taking extra request parameters. The result comes back as
	 * a single String, not as an array like getRDBTableList.
	 */
	public String getTableList(String connectionType, String dsname, Map<String, String> parameters) throws AsteriaClientException;

	/**
	 * Lists the fields of table tableId. It takes the same kind of parameters map and returns a
	 * single String, like getTableList.
	 */
	public String getFieldList(String connectionType, String dsname, String tableId, Map<String, String> parameters) throws AsteriaClientException;
}
