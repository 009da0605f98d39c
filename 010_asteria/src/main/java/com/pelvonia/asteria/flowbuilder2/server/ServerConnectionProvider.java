/*
 * Implements the builder's connection-provider interface by forwarding each call to the one
 * ConnectionClient given at construction. Connection entries, connection tests, RDB table and
 * column lists, and schema support all come from the server behind that client. The two selectTest
 * overloads differ: each wraps the same client in a new FlowDeployClient per call and runs the
 * query test through it. IOExceptions from the client propagate unchanged.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.client.ConnectionClient;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ServerConnectionProvider implements ConnectionProvider
{
	/**
	 * Set only by the constructor and never replaced; every method dereferences it, so a null
	 * client fails on the first call.
	 */
	private ConnectionClient _client;
	
	public ServerConnectionProvider(ConnectionClient client)
	{
		super();
		_client = client;
	}

	@Override
	public String[] getExistConnectionTypes() throws IOException
	{
		return _client.getExistConnectionTypes();
	}

	@Override
	public String[] getConnectionNames(String type) throws IOException
	{
		return _client.getConnectionNames(type);
	}

	@Override
	public ConnectionEntry[] getConnectionList(String type) throws IOException
	{
		return _client.getConnectionList(type);
	}

	@Override
	public ConnectionEntry getConnectionEntry(String type, String name) throws IOException
	{
		// Looks up one entry by both type and name, so the same name can exist under different
		// connection types.
		return _client.getConnectionEntry(type, name); 
	}
	
	@Override
	public TestResult testConnection(String type, String name) throws IOException
	{
		return _client.testConnection(type, name);
	}

	@Override
	public void registConnectionEntry(ConnectionEntry ce) throws IOException
	{
		_client.registConnectionEntry(ce);
	}

	@Override
	public boolean removeConnectionEntry(String type, String name) throws IOException
	{
		return _client.removeConnectionEntry(type, name);
	}

	@Override
	public String[] getRDBTableList(String dsname) throws IOException
	{
		return _client.getRDBTableList(dsname);
	}

	@Override
	public ColumnInfo[] getRDBFieldList(String dsname, String tblname) throws IOException
	{
		return _client.getRDBFieldList(dsname, tblname);
	}

	@Override
	public List selectTest(String type, String query, VariableList vl, int rowSize, boolean bole) throws IOException
	{
		// A new FlowDeployClient is built on every call over the shared connection client; no
		// deploy client is kept between tests, so successive tests share only the underlying
		// client.
		return new FlowDeployClient(_client).selectTest(type, query, vl, rowSize, bole);
	}

	@Override
	public List selectTest(String type, String query, VariableList vl, int rowSize, boolean bole, Map sqlTypeMap) throws IOException
	{
		// Same path as the five-argument form, with sqlTypeMap handed through unchanged for the
		// deploy client to use.
		return new FlowDeployClient(_client).selectTest(type, query, vl, rowSize, bole, sqlTypeMap);
	}

	@Override
	public SchemasInfo supportsSchemasInformation(String dsname) throws IOException
	{
		return _client.supportsSchemasInformation(dsname);
	}

}
