/*
 * System connection manager whose init passes a shared mutex to initializeConnections; the
 * three-int overload simply calls init().
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

public class McSystemConnectionManager extends SystemConnectionManager {
	/**
	 * Public so McUserConnectionManager and McLogConnectionManager can reuse this one object.
	 */
	public static final Object _mutex = new Object();

	public McSystemConnectionManager() throws ResourceNotFoundException {
	}

	@Override
	public void init() throws ResourceNotFoundException {
		super.initializeConnections(_mutex);
	}
	
	public void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		this.init();
	}
}
