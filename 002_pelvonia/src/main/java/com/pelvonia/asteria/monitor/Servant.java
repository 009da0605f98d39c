/*
 * Builds a Watchman with the given ports, optionally with a client host, then calls setServant in
 * each constructor.
 */
package com.pelvonia.asteria.monitor;

import java.net.InetAddress;

public class Servant extends Watchman
{
	public Servant(int serverport, int clientport)
	{
		super(serverport, clientport);
		this.setServant();
	}

	public Servant(int serverport, InetAddress clienthost, int clientport)
	{
		super(serverport, clienthost, clientport);
		this.setServant();
	}
}
