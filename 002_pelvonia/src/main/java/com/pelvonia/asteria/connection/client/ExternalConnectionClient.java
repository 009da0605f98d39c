/*
 * Turns each connection-management call into a named remote method call through the inherited
 * invokeMethod, always in the DEFAULT context. Each method packs its arguments into named Pair
 * values, picks a call type (GET for queries, SET for stores, DELETE for removal, PROCESS for the
 * table and field listings) and passes the class the reply is read back as. The only field is the
 * static CONTEXT constant; anything else a call relies on is held by the superclass. A few replies
 * are reshaped before returning: a Boolean is unboxed and an Integer is wrapped in a SchemasInfo.
 */
package com.pelvonia.asteria.connection.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;

import java.io.IOException;
import java.util.Map;

public class ExternalConnectionClient extends AsteriaSessionClient implements ConnectionClient {
	/** Context Type */
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;

	/**
	 * Hands the call handler straight to the superclass; this class keeps no per-instance state of
	 * its own.
	 */
	public ExternalConnectionClient(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	/**
	 * Builds this client from an existing session client by passing it to the superclass
	 * constructor.
	 */
	public ExternalConnectionClient(AsteriaSessionClient asteriaClient) {
		super(asteriaClient);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getContextType()
	 */
	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getSupportConnectionTypes()
	 */
	@Override
	public String[] getSupportConnectionTypes() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getSupportConnectionTypes",
				CallHandlerInterface.CallType.GET, String[].class);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getExistConnectionTypes()
	 */
	@Override
	public String[] getExistConnectionTypes() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getExistConnectionTypes", CallHandlerInterface.CallType.GET,
				String[].class);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getConnectionNames(java.lang.String)
	 */
	@Override
	public String[] getConnectionNames(String type)
			throws AsteriaClientException {
		// The parameter keys are part of the remote contract: this group sends the connection type
		// under "type", while the OAuth, RDB-with-type and listing methods send it under
		// "connectionType", so a renamed key changes what the remote side receives.
		return invokeMethod(CONTEXT, "getConnectionNames", CallHandlerInterface.CallType.GET,
				String[].class, new Pair<String, Object>("type", type));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getConnectionList(java.lang.String)
	 */
	@Override
	public ConnectionEntry[] getConnectionList(String type)
			throws AsteriaClientException {
		// Any IOException reaching this point is rethrown wrapped in AsteriaClientException, so
		// callers only see the exception type the interface declares.
		try {
			return invokeMethod(CONTEXT, "getConnectionList", CallHandlerInterface.CallType.GET,
					ConnectionEntry[].class, new Pair<String, Object>("type",
							type));
		} catch (IOException e) {
			throw new AsteriaClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getConnectionEntry(java.lang.String, java.lang.String)
	 */
	@Override
	public ConnectionEntry getConnectionEntry(String type, String name)
			throws AsteriaClientException {
		// The connection name travels under the key "connectionName", not "name".
		return invokeMethod(CONTEXT, "getConnectionEntry", CallHandlerInterface.CallType.GET,
				ConnectionEntry.class, new Pair<String, Object>("type", type),
				new Pair<String, Object>("connectionName", name));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#testConnection(java.lang.String, java.lang.String)
	 */
	@Override
	public TestResult testConnection(String type, String name)
			throws AsteriaClientException {
		return invokeMethod(CONTEXT, "testConnection", CallHandlerInterface.CallType.GET,
				TestResult.class, new Pair<String, Object>("type", type),
				new Pair<String, Object>("connectionName", name));
	}

	@Override
	public void storeOAuthCredential(String connectionType, String connectionName,
			String oauthAccessToken, String oauthRefreshToken) throws AsteriaClientException {
		// Both tokens are sent as given in one SET call; Void.class is passed as the reply type
		// because nothing is returned.
		invokeMethod(CONTEXT, "storeOAuthCredential",
				CallHandlerInterface.CallType.SET, Void.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("connectionName", connectionName),
				new Pair<String, Object>("oauthAccessToken", oauthAccessToken),
				new Pair<String, Object>("oauthRefreshToken", oauthRefreshToken));
	}

	@Override
	public String getOAuthAuthorizationURL(String connectionType,
			String connectionName, String callbackUrl) throws AsteriaClientException {
		// Returns the URL string from the reply; callbackUrl is sent here and again by
		// processAccessTokenRequest under the same key.
		return invokeMethod(CONTEXT, "getOAuthAuthorizationURL",
				CallHandlerInterface.CallType.GET, String.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("connectionName", connectionName),
				new Pair<String, Object>("callbackUrl", callbackUrl));
	}

	@Override
	public void processAccessTokenRequest(String connectionType,
			String connectionName, String code, String callbackUrl) throws AsteriaClientException {
		// Sends the code together with the same type, name and callbackUrl keys used by
		// getOAuthAuthorizationURL.
		invokeMethod(CONTEXT, "processAccessTokenRequest",
				CallHandlerInterface.CallType.SET, Void.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("connectionName", connectionName),
				new Pair<String, Object>("code", code),
				new Pair<String, Object>("callbackUrl", callbackUrl));
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#registConnectionEntry(com.pelvonia.asteria.connection.ConnectionEntry)
	 */
	@Override
	public void registConnectionEntry(ConnectionEntry entry)
			throws AsteriaClientException {
		// The whole entry is sent as one value under "connectionEntry".
		invokeMethod(CONTEXT, "registConnectionEntry", CallHandlerInterface.CallType.SET, Void.class,
				new Pair<String, Object>("connectionEntry", entry));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#removeConnectionEntry(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean removeConnectionEntry(String type, String name)
			throws AsteriaClientException {
		// Removal is the only call sent as DELETE; the Boolean reply is unboxed with booleanValue
		// before it is returned.
		return invokeMethod(CONTEXT, "removeConnectionEntry", CallHandlerInterface.CallType.DELETE,
				Boolean.class, new Pair<String, Object>("type", type),
				new Pair<String, Object>("connectionName", name))
				.booleanValue();
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getRDBTableList(java.lang.String)
	 */
	@Override
	public String[] getRDBTableList(String dsname)
			throws AsteriaClientException {
		// The data source name is sent under "dsName", with capital N, even though the parameter
		// is dsname.
		return invokeMethod(CONTEXT, "getRDBTableList", CallHandlerInterface.CallType.GET,
				String[].class, new Pair<String, Object>("dsName", dsname));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getRDBTableList(java.lang.String, java.lang.String)
	 */
	@Override
	public String[] getRDBTableList(String connectionType, String dsname)
			throws AsteriaClientException {
		// Calls the same remote name as the one-argument overload; the only difference is the
		// extra "connectionType" pair after "dsName".
		return invokeMethod(CONTEXT, "getRDBTableList", CallHandlerInterface.CallType.GET,
				String[].class, new Pair<String, Object>("dsName", dsname),
				new Pair<String, Object>("connectionType", connectionType));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getRDBFieldList(java.lang.String, java.lang.String)
	 */
	@Override
	public ColumnInfo[] getRDBFieldList(String dsname, String tblname)
			throws AsteriaClientException {
		// Sends "dsName" and "tableName"; the three-argument overload adds "connectionType" after
		// these two.
		return invokeMethod(CONTEXT, "getRDBFieldList", CallHandlerInterface.CallType.GET,
				ColumnInfo[].class, new Pair<String, Object>("dsName", dsname),
				new Pair<String, Object>("tableName", tblname));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#getRDBFieldList(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ColumnInfo[] getRDBFieldList(String connectionType, String dsname,
			String tblname) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getRDBFieldList", CallHandlerInterface.CallType.GET,
				ColumnInfo[].class, new Pair<String, Object>("dsName", dsname), new Pair<String, Object>("tableName", tblname), new Pair<String, Object>("connectionType", connectionType));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#supportedSchemasInformation(java.lang.String)
	 */
	@Override
	public SchemasInfo supportedSchemasInformation(String dsname)
			throws AsteriaClientException {
		// The reply is read as a single Integer rather than as a SchemasInfo.
		Integer info = invokeMethod(CONTEXT, "supportedSchemasInformation", CallHandlerInterface.CallType.GET,
				Integer.class, new Pair<String, Object>("dsName", dsname));
				
		// Wraps the received Integer in a new SchemasInfo, so each call returns a fresh object
		// built from that one number.
		return new SchemasInfo(info);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.connection.client.ConnectionClient#supportedSchemasInformation(java.lang.String, java.lang.String)
	 */
	@Override
	public SchemasInfo supportedSchemasInformation(String connectionType, String dsname)
			throws AsteriaClientException {
		// Same remote name and reply handling as the one-argument overload, with "connectionType"
		// sent after "dsName".
		Integer info = invokeMethod(CONTEXT, "supportedSchemasInformation", CallHandlerInterface.CallType.GET,
				Integer.class, new Pair<String, Object>("dsName", dsname), new Pair<String, Object>("connectionType", connectionType));
				
		return new SchemasInfo(info);
	}

	@Override
	public String getTableList(String connectionType, String dsname, Map<String, String> parameters) throws AsteriaClientException {
		// The remote method is named "listTables", not "getTableList", and is sent as PROCESS; the
		// parameters map goes as one value and the reply is returned as a raw String.
		return invokeMethod(CONTEXT, "listTables", CallHandlerInterface.CallType.PROCESS,
				String.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("dsName", dsname),
				new Pair<String, Object>("parameters", parameters));
	}

	@Override
	public String getFieldList(String connectionType, String dsname, String tableId, Map<String, String> parameters) throws AsteriaClientException {
		// The remote method is "listFields"; the tableId argument is sent under the key
		// "tableName", the same key the RDB field-list calls use.
		return invokeMethod(CONTEXT, "listFields", CallHandlerInterface.CallType.PROCESS,
				String.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("dsName", dsname),
				new Pair<String, Object>("tableName", tableId),
				new Pair<String, Object>("parameters", parameters));
	}
}
