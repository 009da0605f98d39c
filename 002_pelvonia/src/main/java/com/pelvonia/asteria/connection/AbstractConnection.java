/*
 * Base for connections that keeps the owning entry, a creation time, a use counter and a test
 * parameter, and implements release by handing the connection back to the entry's owning manager.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.aac.User;

/**
 * This class is the base class of the connection class.
 */
public abstract class AbstractConnection implements Connection {
	private ConnectionEntry _connectionEntry;
	private long _created;
	private int _useCount = 0;
	private TestParameter _testParameter = null;

	/**
	 * Constructor.
	 *
	 * @param connectionEntry the connection entry
	 */
	protected AbstractConnection(ConnectionEntry connectionEntry) {
		// The entry must not be null; with no owner the creation time stays 0, otherwise it is the
		// owner's load time.
		_connectionEntry = connectionEntry;
		if (_connectionEntry.getOwner() != null) {
			_created = connectionEntry.getOwner().getLoadTime();
		}
	}

	@Override
	public ConnectionEntry getEntry() {
		return _connectionEntry;
	}

	@Override
	public void release() {
		// Without an owner there is no pool to return to, so a live connection is closed and any
		// close failure is dropped.
		ConnectionManager connectionManager = getEntry().getOwner();
		if (connectionManager != null) {
			connectionManager.putConnection(this);
		} else {
			if (isAlive()) {
				try {
					close();
				} catch (ConnectionException ce) {
					// ignore
				}
			}
		}
	}

	@Override
	public boolean canUse(User u) {
		return getEntry().canUse(u);
	}

	@Override
	public long getCreatedTime() {
		return _created;
	}

	@Override
	public synchronized int incUseCount() {
		_useCount++;
		return _useCount;
	}

	@Override
	public synchronized int getUseCount() {
		return _useCount;
	}

	@Override
	public TestResult test(Object parameter) {
		return null;
	}

	@Override
	public void setTestParameter(TestParameter parameter) {
		_testParameter = parameter;
	}

	@Override
	public TestParameter getTestParameter() {
		return _testParameter;
	}
}
