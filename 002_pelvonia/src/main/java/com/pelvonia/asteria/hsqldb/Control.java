/*
 * Command-line tool that runs one database control statement through a named RDBConnection entry
 * from the system connection manager. main builds a Control, checks the entry with
 * initializeByConnectionName, runs shutdown or setPassword, and always calls terminate in its
 * finally block. Each statement method borrows a connection, runs one statement, then closes the
 * statement and hands the connection back to the manager.
 */
package com.pelvonia.asteria.hsqldb;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class Control
{
	private ConnectionManager _connectionManager = new SystemConnectionManager();

	private String _name;
	
	public Control() throws ResourceNotFoundException
	{
		_connectionManager.init(0, 0, 0);
	}
	
	/**
	 * Must run before shutdown or setPassword, because getConnection looks the entry up by the
	 * name stored here; an unknown name is stored anyway and then throws IllegalArgumentException.
	 */
	public void initializeByConnectionName(String connectionName) throws ConnectionException
	{
		_name = connectionName;
		
		if (!_connectionManager.exists("RDBConnection", _name))
			throw new IllegalArgumentException("connection entry is not found. :" + _name);
	}
	
	private RDBConnection getConnection() throws ConnectionException
	{
		RDBConnection rdb = (RDBConnection)_connectionManager.getConnection("RDBConnection", _name);

		if (rdb == null)
			throw new IllegalArgumentException("failed to get connection. :"+ _name);
		
		return rdb;
	}
	
	private void releaseConnection(RDBConnection connection)
	{
		_connectionManager.putConnection(connection);
	}
	
	public void terminate() throws SQLException
	{
		if (_connectionManager != null)
			_connectionManager.term();
	}
	
	public void shutdown() throws ConnectionException, SQLException
	{
		RDBConnection rdb = getConnection();
		
		Connection connection = rdb.getConnection();
		
		Statement st = connection.createStatement();
		
		try
		{
			// JDBC execute returns true only when the statement yields a result set, so the
			// printed value reports that, not whether the shutdown succeeded.
			boolean b = st.execute("SHUTDOWN");
			
			System.out.println("shutdown: " + b);
		}
		finally
		{
			st.close();
			
			releaseConnection(rdb);
		}
	}
	
	public void setPassword(char[] password) throws ConnectionException, SQLException
	{
		RDBConnection rdb = getConnection();
		
		Connection connection = rdb.getConnection();
		
		Statement st = connection.createStatement();
		
		try
		{
			st.execute("SET PASSWORD " + new String(password));
		}
		finally
		{
			st.close();
			
			releaseConnection(rdb);
		}
	}
	
	public static void main(String[] args)
	{
		if (args.length < 2)
		{
			System.out.println("usage: java com.pelvonia.asteria.hsqldb.Control connection command [args]");

			System.exit(0);
		}
		
		int i = 0;
		
		String connection= args[i++];

		String command = args[i++];
		
		Control ctrl = null;
		
		try
		{
			ctrl = new Control();

			ctrl.initializeByConnectionName(connection);
			
			// Any other command word runs nothing, and the manager is still terminated.
			if (command.equals("shutdown"))
			{
				ctrl.shutdown();
			}
			else if (command.equals("setpassword"))
			{
				// With no third argument this throws ArrayIndexOutOfBoundsException, which the
				// catch below prints.
				ctrl.setPassword(args[i++].toCharArray());//not good idea
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (ctrl != null)
					ctrl.terminate();
			}
			catch(SQLException ex){ex.printStackTrace();}
		}
	}
}
