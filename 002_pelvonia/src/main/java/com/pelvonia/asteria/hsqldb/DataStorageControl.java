/*
 * Command-line tool that sends SHUTDOWN to a database reached over the HSQLDB network protocol on
 * localhost, connecting as the user sa. main reads the database name, port and command, loads the
 * HSQLDB JDBC driver, and calls shutdown only for the shutdown command.
 */
package com.pelvonia.asteria.hsqldb;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStorageControl
{
	private static final String CONNECTION_URL_FORMAT = "jdbc:hsqldb:hsql://localhost:{PORT}/";
	
	public DataStorageControl() throws ResourceNotFoundException
	{
	}
	
	public void terminate() throws SQLException
	{
		// nothing to release; each shutdown closes its own connection
	}
	
	public void shutdown(String dbName, String port) throws ConnectionException, SQLException
	{
		Connection connection = DriverManager.getConnection(getConnectionURL(dbName, port), "sa", "");
		
		Statement st = connection.createStatement();
		
		try
		{
			boolean b = st.execute("SHUTDOWN");
			
			System.out.println("shutdown: " + b);
		}
		finally
		{
			st.close();

			connection.close();
		}
	}
	
	private String getConnectionURL(String dbName, String port)
	{
		return CONNECTION_URL_FORMAT.replace("{PORT}", port) + dbName;
	}
	
	public static void main(String[] args)
	{
		// Arguments are read in the order database name, port, command; with fewer than three the
		// usage line is printed and the process exits with status 0.
		if (args.length < 3)
		{
			System.out.println("usage: java com.pelvonia.asteria.hsqldb.DataStorageControl connection command [args]");

			System.exit(0);
		}
		
		int i = 0;
		
		String dbName= args[i++];
		
		String port= args[i++];
		
		String command = args[i++];
		
		DataStorageControl ctrl = null;
		
		try
		{
			// Loading the driver class lets DriverManager resolve the jdbc:hsqldb URL built in
			// shutdown.
			Class.forName("org.hsqldb.jdbcDriver");
			
			ctrl = new DataStorageControl();

			if (command.equals("shutdown"))
				ctrl.shutdown(dbName, port);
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
