/*
 * Client-side SchemaClient that sends its requests through the inherited invokeMethod in the
 * DEFAULT context. execute passes the connection type, connection name, table list and document
 * info as named parameters to the remote exportSchemaSpecifications process and returns its byte
 * array. getConnectionList delegates to the superclass, and both methods default a null type to
 * RDBConnection.
 */
package com.pelvonia.tool.report;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.client.ExternalConnectionClient;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;

public class ExternalSchemaClient extends ExternalConnectionClient implements SchemaClient{
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;

	public ExternalSchemaClient(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	public ExternalSchemaClient(AsteriaSessionClient asteriaClient) throws AsteriaClientException {
		super(asteriaClient);
	}

	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}

	@Override
	public byte[] execute(String type, String name, String[] tableList, String[] documentInfo) throws AsteriaClientException {
		// When StringUtil.isEmpty reports the name empty, null is returned without any remote
		// call.
		if (StringUtil.isEmpty(name)) {
			return null;
		}

		String connectionType = (type == null)?"RDBConnection": type;

		// The remote side receives the parameters under the names type, connectionName, tableList
		// and infos, with both arrays passed as they are.
		return invokeMethod(CONTEXT,"exportSchemaSpecifications", CallHandlerInterface.CallType.PROCESS, byte[].class,
				new Pair<String, Object>("type", connectionType),
				new Pair<String, Object>("connectionName", name),
				new Pair<String, Object>("tableList", tableList),
				new Pair<String, Object>("infos", documentInfo));
	}

	@Override
	public ConnectionEntry[] getConnectionList(String type) throws AsteriaClientException {
		String connectionType = (type == null)?"RDBConnection": type;
		return super.getConnectionList(connectionType);
	}
}
