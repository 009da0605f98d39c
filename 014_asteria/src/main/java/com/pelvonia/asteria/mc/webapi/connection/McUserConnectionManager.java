/*
 * Connection manager built over the directory passed to the superclass constructor, initializing
 * through the shared McSystemConnectionManager mutex.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.io.File;

public class McUserConnectionManager extends ConnectionManager {
	/**
	 * Reuses the system manager's mutex instead of its own lock, so initialization in all three
	 * managers passes the same object.
	 */
	private static final Object _mutex = McSystemConnectionManager._mutex;

	public McUserConnectionManager(File dir) throws ResourceNotFoundException {
		super(dir);
	}

	@Override
	public void init() throws ResourceNotFoundException {
		super.initializeConnections(_mutex);
	}
	
	public void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		this.init();
	}
}
