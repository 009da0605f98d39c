/*
 * Queue connection with no behaviour: every lifecycle and transaction method is empty and isAlive
 * is always false. test always reports failure with no exception attached, unlike NullConnection,
 * whose test succeeds.
 */
package com.pelvonia.asteria.connection;

public class QueueConnection extends AbstractConnection {
	public QueueConnection(ConnectionEntry entry) {
		super(entry);
	}
	
	public void open() throws ConnectionException {
	}

	public void close() throws ConnectionException {
	}

	public boolean isAlive() {
		return false;
	}

	public void init(ConnectionContext context) throws ConnectionException {
	}

	public void term(ConnectionContext context) throws ConnectionException {
	}

	public void commit(ConnectionContext context) throws ConnectionException {
	}

	public void rollback(ConnectionContext context) throws ConnectionException {
	}

	public void reset(ConnectionContext context) throws ConnectionException {
	}

	public TestResult test() {
		return new TestResult(false);
	}
}
