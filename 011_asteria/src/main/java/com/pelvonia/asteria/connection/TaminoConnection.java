/*
 * Wraps a Tamino database connection for one TaminoConnectionEntry. open creates the TConnection
 * from the entry's URL and optional credentials and switches it into local transaction mode;
 * commit and rollback then act on that stored transaction. open must succeed before close, because
 * close calls the connection directly, while commit, rollback and isAlive check for the missing
 * objects themselves. init, term and reset do nothing.
 */
package com.pelvonia.asteria.connection;

import com.softwareag.tamino.db.api.connection.TConnection;
import com.softwareag.tamino.db.api.connection.TConnectionCloseException;
import com.softwareag.tamino.db.api.connection.TConnectionFactory;
import com.softwareag.tamino.db.api.connection.TLocalTransaction;
import com.softwareag.tamino.db.api.connection.TServerNotAvailableException;
import com.softwareag.tamino.db.api.connection.TTransactionException;
import com.softwareag.tamino.db.api.connection.TTransactionModeChangeException;

public class TaminoConnection extends AbstractConnection {

	private TConnection _connection = null;
	private TLocalTransaction _localTransaction = null;


	/**
	 * コンストラクタ
	 * @param entry コネクションエントリ
	 */
	public TaminoConnection(ConnectionEntry entry) {
		super(entry);
	}


	/**
	 * コネクション（com.softwareag.tamino.db.api.connection.TConnection）を
	 * オープンする
	 * @throws ConnectionException
	 */
	public void open() throws ConnectionException {
		// The cast assumes the entry is a TaminoConnectionEntry; any other entry type makes open
		// throw ClassCastException.
		TaminoConnectionEntry entry = (TaminoConnectionEntry)getEntry();
		String strURL = entry.getURL();				// 接続先URL
		String strUserName = entry.getUserName();		// ユーザID
		String strUserPassword = entry.getPassword();	// パスワード

		try {
			// An empty user name means connecting with the URL alone and no credentials; the entry
			// supplies "" rather than null when no user name is set.
			if (strUserName != null && !strUserName.equals("")) {
				_connection = TConnectionFactory.getInstance().newConnection(strURL, strUserName, strUserPassword);
			} else {
				_connection = TConnectionFactory.getInstance().newConnection(strURL);
			}
			
			// Local transaction mode is set right after connecting so that commit and rollback
			// have a transaction to act on.
			_localTransaction = _connection.useLocalTransactionMode();

		} catch (TTransactionModeChangeException e) {
			throw new ConnectionException(e);
		} catch (TServerNotAvailableException tse) {
			throw new ConnectionException(tse);
		}
	}


	/**
	 * コネクション(com.softwareag.tamino.db.api.connection.TConnection)
	 * を返却する。
	 * @return TConnection
	 */
	public TConnection getConnection() {
		return _connection;
	}


	/**
	 * コネクション(com.softwareag.tamino.db.api.connection.TLocalTransaction)
	 * を返却する。
	 * @return TLocalTransaction
	 */
	public TLocalTransaction getLocalTransaction() {
		return _localTransaction;
	}


	/**
	 * コネクションをクローズする。
	 * @throws ConnectionException
	 */
	public void close() throws ConnectionException {
		try {
			// Requires a prior successful open; the fields are not cleared, so afterwards isAlive
			// reports false through isClosed.
			_connection.close();
		} catch (TConnectionCloseException ex) {
			throw new ConnectionException(ex);
		}
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#isAlive()
	 */
	public boolean isAlive() {
		if (_connection == null || _connection.isClosed()) {
			return false;
		} else {
			return true;
		}
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#init()
	 */
	public void init(ConnectionContext ctx) throws ConnectionException {
		// 処理なし
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#term()
	 */
	public void term(ConnectionContext ctx) throws ConnectionException {
		// 処理なし
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#commit()
	 */
	public void commit(ConnectionContext ctx) throws ConnectionException {
		TLocalTransaction transaction = this.getLocalTransaction();
		// Without an opened connection there is no transaction, and commit does nothing; rollback
		// follows the same rule.
		if (transaction != null) {
			try {
				transaction.commit();
			} catch (TTransactionException ex) {
				throw new ConnectionException(ex);
			}
		}
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#rollback()
	 */
	public void rollback(ConnectionContext ctx) throws ConnectionException {
		TLocalTransaction transaction = this.getLocalTransaction();
		if (transaction != null) {
			try {
				transaction.rollback();
			} catch (TTransactionException ex) {
				throw new ConnectionException(ex);
			}
		}
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#reset()
	 */
	public void reset(ConnectionContext ctx) throws ConnectionException {
		// 処理なし
	}


	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.Connection#test()
	 */
	public TestResult test() {
		// Reports a failed test with no exception attached and does not touch the connection.
		return new TestResult( false );
	}

}
