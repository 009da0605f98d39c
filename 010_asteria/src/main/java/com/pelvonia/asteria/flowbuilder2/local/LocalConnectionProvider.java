/*
 * Serves the flow builder's connection and database requests inside the same process by calling
 * ConnectionInterface and FlowDeployInterface directly. Each instance makes one random session id
 * when it is built and uses it for all calls. Every public method first calls checkSession(), so
 * the engine's session manager has a session for that id carrying the given user. The specific
 * checked exceptions from the engine are turned into IOException carrying only the message text,
 * so callers catch a single type and the original cause is not attached.
 */
package com.pelvonia.asteria.flowbuilder2.local;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.communication.ConnectionInterface;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.soap.FlowDeployInterface;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class LocalConnectionProvider implements ConnectionProvider
{
	private User _user;
	/**
	 * Random UUID string created once per provider; all requests from this instance share the
	 * engine session stored under it.
	 */
	private String _sessionId;
	
	public LocalConnectionProvider(User user)
	{
		_sessionId = new UUID().toString();
		_user = user;
	}
	
	/**
	 * Uses get-or-create, so if the session manager no longer holds this id a fresh session is
	 * made. The user is set again on every call, so the session always carries this provider's
	 * user.
	 */
	private void checkSession()
	{
		SessionManager sm = FlowEngine.getSessionManager();
		AsteriaSession session = (AsteriaSession)sm.getOrCreateSession(_sessionId);
		session.setUser(_user);
	}
	
	public String[] getExistConnectionTypes() throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.getExistConnectionTypes(_sessionId);
		} catch (CommunicationException e) {
			// Only the message is copied, so the stack trace of the communication failure is lost
			// here.
			throw new IOException(e.getMessage());
		}
	}
	
	public String[] getConnectionNames(String type) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.getConnectionNames(_sessionId, type);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public ConnectionEntry[] getConnectionList(String type) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.getConnectionList(_sessionId, type);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public ConnectionEntry getConnectionEntry(String type, String name) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.getConnectionEntry(_sessionId, type, name);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public TestResult testConnection(String type, String name) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.testConnection(_sessionId, type, name);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Registration can also fail with ConnectionException, which is converted to IOException the
	 * same way.
	 */
	public void registConnectionEntry(ConnectionEntry entry) throws IOException
	{
		checkSession();
		try {
			ConnectionInterface.registConnectionEntry(_sessionId, entry);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		} catch (ConnectionException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public boolean removeConnectionEntry(String type, String name) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.removeConnectionEntry(_sessionId, type, name);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Database metadata calls can fail at three levels: communication, connection lookup, and SQL.
	 * Each is reported as an IOException with the original message.
	 */
	public String[] getRDBTableList(String dsname) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.getRDBTableList(_sessionId, dsname);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		} catch (ConnectionException e) {
			throw new IOException(e.getMessage());
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public ColumnInfo[] getRDBFieldList(String dsname, String tblname) throws IOException
	{
		checkSession();
		try {
			return ConnectionInterface.getRDBFieldList(_sessionId, dsname, tblname);
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		} catch (ConnectionException e) {
			throw new IOException(e.getMessage());
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Same as the six-argument form with a null SQL type map.
	 */
	public List selectTest(String dsname, String sql, VariableList params, int max, boolean bHeader) throws IOException
	{
		return selectTest(dsname, sql, params, max, bHeader, null);
	}

	public List selectTest(String dsname, String sql, VariableList params, int max, boolean bHeader, Map sqlTypeMap) throws IOException
	{
		checkSession();
		try {
			// Unlike the other methods, this goes through FlowDeployInterface, so FlowException
			// can also occur and is converted as well.
			return FlowDeployInterface.selectTest(_sessionId, dsname, sql, params, max, bHeader, sqlTypeMap);
		} catch (FlowException e) {
			throw new IOException(e.getMessage());
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		} catch (ConnectionException e) {
			throw new IOException(e.getMessage());
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public SchemasInfo supportsSchemasInformation(String dsname) throws IOException
	{
		checkSession();
		try {
			// The raw result from the engine is wrapped in a SchemasInfo before it is returned.
			return new SchemasInfo(ConnectionInterface.supportsSchemasInformation(_sessionId, dsname));
		} catch (CommunicationException e) {
			throw new IOException(e.getMessage());
		} catch (ConnectionException e) {
			throw new IOException(e.getMessage());
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}
}
