/*
 * Records the port each SSL socket accepter listens on, keyed by its process IDs, so other code
 * can later build an https ProtocolInfo for it. initializeStatic sets up the base accepter, parses
 * the configured "port" value and stores it in a static map. getPort and getProtocolInfo then read
 * that map, with -1 meaning no known port.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.net.SocketAccepter;

import java.util.HashMap;
import java.util.Map;

public class SSLAccepter extends SocketAccepter
{
	/**
	 * Static and shared across all accepters; the key is the processes-manager ID, a '.', and the
	 * process-manager ID.
	 */
	private static Map<String, Integer>	_portMap= new HashMap<>();		
	/**
	 * Marks a missing or unparseable port.
	 */
	private static int PORT_NONE			= -1;
	
	public static void initializeStatic(AccepterManager manager) throws Exception
	{
		// Base accepter setup runs as the flow engine's super user before the port is read.
		SocketAccepter.initializeStatic(manager, FlowEngine.getSuperUser());
		
		String port= manager.getParameter().getString("port");
		int portNumber= PORT_NONE;
		if( port != null )
		{
			int idx= port.indexOf(':');
			// Keeps only the text before the first ':', so a value of "8443:x" yields "8443".
			if( idx != -1 )
				port= port.substring(0, idx);				// substring host-name, if exists.
			try
			{
				// A non-numeric value leaves -1, which is still stored in the map.
				portNumber= Integer.parseInt(port);
			}
			catch( NumberFormatException e )
			{}
		}
		_portMap.put(manager.getProcessManager().getProcessesManager().getID()+ "."+ manager.getProcessManager().getID(), portNumber);
	}	
	
	/**
	 * An unknown ID returns -1, the same as a stored unparseable port.
	 */
	public static int getPort(String id)
	{
		Integer port= _portMap.get(id);
		if( port == null )
			return PORT_NONE;
		else
			return port.intValue();
	}
	
	public static ProtocolInfo getProtocolInfo(String id)
	{
		Integer port= getPort(id);
		// The Integer is unboxed for the comparison, so any -1 gives null rather than an https
		// entry.
		if( port == PORT_NONE )
			return null;
		else
			return new ProtocolInfo("https", port);
	}
}
