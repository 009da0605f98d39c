/*
 * Connection manager for system-wide entries; each init variant forwards to the base class
 * together with this instance's own private lock object.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.io.File;

/**
 * 시스템 커넥션 매니저
 */
public class SystemConnectionManager extends ConnectionManager {
	public SystemConnectionManager() throws ResourceNotFoundException {
		super();
	}

	public SystemConnectionManager(File dir, ConnectionFactory factory) throws ResourceNotFoundException {
		super(dir, factory);
	}

	@Override
	public void init() throws ResourceNotFoundException {
		super.init(_mutex);
	}
	
	@Override
	public void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		super.init(_mutex, poolLifeTime, poolSize, poolObserve);
	}
	
	private final Object _mutex = new Object();
}
