/*
 * Connection that does nothing: every lifecycle and transaction method is empty and isAlive is
 * always false. test still always reports success without contacting anything.
 */
package com.pelvonia.asteria.connection;

public class NullConnection extends AbstractConnection {
	public NullConnection(ConnectionEntry entry) {
		super(entry);
	}
	
	public void open() {
	}

	public void close() {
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
		return new TestResult(true);
	}
}
