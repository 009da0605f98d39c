/*
 * Client-side calls for managing named connections and inspecting the relational data sources
 * behind them. Every public operation forwards to the inherited invokeMethod. Each call passes the
 * shared DEFAULT context, a remote method name, a call type and the class to decode the reply
 * into. Named arguments are passed as key/value pairs. The class keeps no state of its own beyond
 * what the inherited constructors set up, so calls do not depend on each other's order.
 */
package com.pelvonia.asteria.connection.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;

import java.io.IOException;
import java.util.Map;

public class ConnectionClientRest extends AsteriaSessionClientRest {
	/**
	 * Used both by getContextType and by every call below, so all requests from this client go to
	 * the same context.
	 */
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;

	public ConnectionClientRest(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	/**
	 * Builds this client on top of an existing session client, so connection calls can share that
	 * client's setup instead of starting from a call handler.
	 */
	public ConnectionClientRest(AsteriaSessionClientRest asteriaClient) {
		super(asteriaClient);
	}

	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}

	public String[] getSupportConnectionTypes() throws AsteriaClientException {
		// The string is the remote operation name and must match the server side exactly. A typo
		// still compiles and only fails when the call is made.
		return invokeMethod(CONTEXT, "getSupportConnectionTypes", CallHandlerInterface.CallType.GET, String[].class);
	}

	public String[] getExistConnectionTypes() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getExistConnectionTypes", CallHandlerInterface.CallType.GET, String[].class);
	}

	public String[] getConnectionNames(String type) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getConnectionNames", CallHandlerInterface.CallType.GET, String[].class, new Pair<String, Object>("type", type));
	}

	public ConnectionEntry[] getConnectionList(String type) throws AsteriaClientException {
		// Any IOException raised during this call is rewrapped, so callers only ever see
		// AsteriaClientException from this method.
		try {
			return invokeMethod(CONTEXT, "getConnectionList", CallHandlerInterface.CallType.GET, ConnectionEntry[].class, new Pair<String, Object>("type", type));
	    } catch (IOException e) {
	    	throw new AsteriaClientException(e);
	    }
    }

	public ConnectionEntry getConnectionEntry(String type, String name) throws AsteriaClientException {
		// The connection name travels under the key "connectionName", not "name". The same key
		// pair is used by testConnection and removeConnectionEntry.
		return invokeMethod(CONTEXT, "getConnectionEntry", CallHandlerInterface.CallType.GET, ConnectionEntry.class, new Pair<String, Object>("type", type), new Pair<String, Object>("connectionName", name));
	}

	public TestResult testConnection(String type, String name) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "testConnection", CallHandlerInterface.CallType.GET, TestResult.class,	new Pair<String, Object>("type", type), new Pair<String, Object>("connectionName", name));
	}

	public void registConnectionEntry(ConnectionEntry entry) throws AsteriaClientException {
		// Sent as a SET call with Void.class as the reply type, so any reply body is discarded and
		// success is signalled only by the absence of an exception.
		invokeMethod(CONTEXT, "registConnectionEntry", CallHandlerInterface.CallType.SET, Void.class, new Pair<String, Object>("connectionEntry", entry));
	}

	public boolean removeConnectionEntry(String type, String name) throws AsteriaClientException {
		// The Boolean reply is auto-unboxed into the primitive return value.
		return invokeMethod(CONTEXT, "removeConnectionEntry", CallHandlerInterface.CallType.DELETE, Boolean.class, new Pair<String, Object>("type", type), new Pair<String, Object>("connectionName", name));
	}

	public String[] getRDBTableList(String dsname) throws AsteriaClientException {
		// This overload sends no "connectionType" pair at all rather than a null one. The
		// two-argument version adds it as an extra pair after "dsName".
		return invokeMethod(CONTEXT, "getRDBTableList", CallHandlerInterface.CallType.GET, String[].class,
                new Pair<String, Object>("dsName", dsname));
	}

	public String[] getRDBTableList(String connectionType, String dsname) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getRDBTableList", CallHandlerInterface.CallType.GET, String[].class,
                new Pair<String, Object>("dsName", dsname),
                new Pair<String, Object>("connectionType", connectionType));
	}

	public ColumnInfo[] getRDBFieldList(String dsname, String tblname) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getRDBFieldList", CallHandlerInterface.CallType.GET, ColumnInfo[].class,
                new Pair<String, Object>("dsName", dsname),
                new Pair<String, Object>("tableName", tblname));
	}

	public ColumnInfo[] getRDBFieldList(String connectionType, String dsname, String tblname) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getRDBFieldList", CallHandlerInterface.CallType.GET, ColumnInfo[].class,
                new Pair<String, Object>("dsName", dsname),
                new Pair<String, Object>("tableName", tblname),
                new Pair<String, Object>("connectionType", connectionType));
	}

	public SchemasInfo supportedSchemasInformation(String dsname) throws AsteriaClientException {
		Integer info = invokeMethod(CONTEXT, "supportedSchemasInformation", CallHandlerInterface.CallType.GET, Integer.class,
                new Pair<String, Object>("dsName", dsname));
		// The reply is a single integer that SchemasInfo decodes. A null reply would throw
		// NullPointerException at intValue rather than AsteriaClientException.
		return new SchemasInfo(info.intValue());
	}

	public SchemasInfo supportedSchemasInformation(String connectionType, String dsname) throws AsteriaClientException {
		Integer info = invokeMethod(CONTEXT, "supportedSchemasInformation", CallHandlerInterface.CallType.GET, Integer.class,
                new Pair<String, Object>("dsName", dsname),
                new Pair<String, Object>("connectionType", connectionType));
		return new SchemasInfo(info.intValue());
	}

	public String getTableList(String connectionType, String dsname, Map<String, String> parameters) throws AsteriaClientException {
		// The remote operation is "listTables", a PROCESS call. Its reply is returned as a raw
		// String without parsing. The whole parameters map is sent as one value under
		// "parameters".
		return invokeMethod(CONTEXT, "listTables", CallHandlerInterface.CallType.PROCESS, String.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("dsName", dsname),
				new Pair<String, Object>("parameters", parameters));
	}

	public String getFieldList(String connectionType, String dsname, String tableId, Map<String, String> parameters) throws AsteriaClientException {
		// tableId is sent under the "tableName" key, the same key the getRDBFieldList overloads
		// use.
		return invokeMethod(CONTEXT, "listFields", CallHandlerInterface.CallType.PROCESS, String.class,
				new Pair<String, Object>("connectionType", connectionType),
				new Pair<String, Object>("dsName", dsname),
				new Pair<String, Object>("tableName", tableId),
				new Pair<String, Object>("parameters", parameters));
	}
}
