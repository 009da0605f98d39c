/*
 * Connection manager for log connections that initializes through the mutex owned by
 * McSystemConnectionManager.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

/**
 * MC에서 사용하는 Log ConnectionManager이다.
 */
public class McLogConnectionManager extends LogConnectionManager {
	/**
	 * Same object as McSystemConnectionManager._mutex, so the system, user and log managers all
	 * pass one lock to initializeConnections.
	 */
	private static final Object _mutex = McSystemConnectionManager._mutex;

	public McLogConnectionManager() throws ResourceNotFoundException {
	}

	@Override
	public void init() throws ResourceNotFoundException {
		super.initializeConnections(_mutex);
	}

	public void init(int poolLifeTime, int poolSize, int poolObserve) throws ResourceNotFoundException {
		this.init();
	}
}
