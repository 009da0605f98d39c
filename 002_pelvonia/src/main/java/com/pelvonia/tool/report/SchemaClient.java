/*
 * Declares the client contract for exporting schema specifications over a named connection and for
 * listing connections of a type, adding to ConnectionClient an execute call that returns the
 * report as bytes.
 */
package com.pelvonia.tool.report;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.client.ConnectionClient;

public interface SchemaClient extends ConnectionClient{
	@Override
	public CallHandlerInterface.ContextType getContextType();

	public byte[] execute(String type, String name, String[] tableList, String[] documentInfo) throws AsteriaClientException;

	@Override
	public ConnectionEntry[] getConnectionList(String type) throws AsteriaClientException;
}
