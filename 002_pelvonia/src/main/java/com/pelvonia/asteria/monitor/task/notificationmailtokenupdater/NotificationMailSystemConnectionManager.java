/*
 * Subclass of SystemConnectionManager whose constructor and getConnection only delegate to the
 * parent, so it behaves like the parent. Construction can fail with the parent's
 * ResourceNotFoundException.
 */
package com.pelvonia.asteria.monitor.task.notificationmailtokenupdater;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

public class NotificationMailSystemConnectionManager extends SystemConnectionManager {
	public NotificationMailSystemConnectionManager() throws ResourceNotFoundException {
		super();
	}
	
	@Override
	public Connection getConnection(ConnectionEntry entry) throws ConnectionException {
		return super.getConnection(entry);
	}
}
