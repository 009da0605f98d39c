/*
 * Exports schema specifications for a named connection as a byte array, and lists connections,
 * through the inherited REST connection client. Both calls use "RDBConnection" when no type is
 * given, and the export goes through invokeMethod under the DEFAULT context that getContextType
 * also reports.
 */
package com.pelvonia.tool.report;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.client.ConnectionClientRest;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;

public class SchemaClientRest extends ConnectionClientRest {
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;

	public SchemaClientRest(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	public SchemaClientRest(AsteriaSessionClientRest asteriaClient) throws AsteriaClientException {
		super(asteriaClient);
	}

	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}

	public byte[] execute(String type, String name, String[] tablePatterns, String[] documentInfo) throws AsteriaClientException {
		// When StringUtil.isEmpty reports the name as empty, no remote call is made and the caller
		// gets null.
		if (StringUtil.isEmpty(name)) { return null; }
		String connectionType = (type == null) ? "RDBConnection" : type;
		// Arguments are sent as named pairs, and the table patterns and document infos are passed
		// on unchanged.
		return invokeMethod(
				CONTEXT,
				"exportSchemaSpecifications",
				CallHandlerInterface.CallType.PROCESS, byte[].class,
				new Pair<String, Object>("type", connectionType),
				new Pair<String, Object>("connectionName", name),
				new Pair<String, Object>("tableList", tablePatterns),
				new Pair<String, Object>("infos", documentInfo));
	}

	@Override
	public ConnectionEntry[] getConnectionList(String type) throws AsteriaClientException {
		// This uses the same default as execute, so listing and exporting target the same
		// connection type when the type is null.
		String connectionType = (type == null) ? "RDBConnection" : type;
		return super.getConnectionList(connectionType);
	}
	
}
