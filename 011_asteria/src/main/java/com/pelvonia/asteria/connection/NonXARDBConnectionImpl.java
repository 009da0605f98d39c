/*
 * Wraps a plain JDBC connection, opened through DriverManager with the URL, user and password of
 * an RDB connection entry, and offers no XA resource. init opens the connection when none is
 * alive. When one is alive, init checks it with a connection test instead. The auto-commit flag is
 * applied only on open, so setAutoCommit must be called before the connection is opened. close
 * rolls back any pending work, then closes the connection and drops it.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.rdb.ConnectionTest;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.xa.XAResource;

class NonXARDBConnectionImpl implements RDBConnection.ImplInterface {
	private RDBConnectionEntry _entry;
	private java.sql.Connection _con = null;
	private boolean _autoCommit = false;
	
	public NonXARDBConnectionImpl(ConnectionEntry entry) {
		_entry = (RDBConnectionEntry) entry;
	}

	public void setAutoCommit(boolean autoCommit) {
		_autoCommit = autoCommit;
	}

	public void open() throws ConnectionException {
		try {
			_con = DriverManager.getConnection(_entry.getURL(),
				_entry.getUserName(), _entry.getPassword());
			_con.setAutoCommit(_autoCommit);
		} catch (SQLException e) {
			throw new ConnectionException(e);
		}
	}

	public void close() throws ConnectionException {
		try {
			// Uncommitted work is rolled back first, and a failure here is swallowed so the close
			// below is still attempted.
			if (_con != null)
				_con.rollback();
		} catch (SQLException e) {
			// ignore
		}
		try {
			if (_con != null) {
				_con.close();
				// Clearing the field makes isAlive report false, so the next init opens a fresh
				// connection.
				_con = null;
			}
		} catch (SQLException e) {
			throw new ConnectionException(e);
		}
	}

	public java.sql.Connection getConnection() {
		return _con;
	}

	public XAResource getXAResource() {
		return null;
	}

	public boolean isAlive() {
		if (_con == null)
			return false;
		try {
			return !_con.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public void init(ConnectionContext context) throws ConnectionException {
		try {
			if (!isAlive()) {
				open();
			} else {
				boolean ret = ConnectionTest.getInstance(_con).test();
				// A live connection that fails the test is reported as error 2201 with the entry's
				// connection type and name.
				if (!ret)
					throw new ConnectionException(2201,
						new Object[]{ _entry.getConnectionType(), _entry.getName() });
			}
		} catch (SQLException e) {
			throw new ConnectionException(e);
		}
	}

	public void term(ConnectionContext context) throws ConnectionException {
	}

	public void commit(ConnectionContext context) throws ConnectionException {
		try {
			_con.commit();
		} catch (SQLException e) {
			throw new ConnectionException(e);
		}
	}

	public void rollback(ConnectionContext context) throws ConnectionException {
		try {
			_con.rollback();
		} catch (SQLException e) {
			throw new ConnectionException(e);
		}
	}

	public void reset(ConnectionContext context) throws ConnectionException {
	}
}
