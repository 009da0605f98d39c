package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.rdb.ConnectionTest;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

/**
 * リレーショナルデータベースコネクション（XA）
 */
class XARDBConnectionImpl implements RDBConnection.ImplInterface {

	/**
	 * XA variant. Commit and rollback are not offered here, and transaction work goes through the
	 * XAResource.
	 */
	private RDBConnectionEntry _entry;

	private XAConnection _xcon = null;
	private XAResource _xres = null;
	private java.sql.Connection _con = null;
	private boolean _autoCommit = false;

	/**
	 * コンストラクタ
	 * @param entry コネクションエントリ
	 */
	public XARDBConnectionImpl(ConnectionEntry entry) {
		_entry = (RDBConnectionEntry)entry;
	}

	/**
	 * オートコミットフラグのセットを行う。
	 * @param autoCommit オートコミットフラグ
	 */
	public void setAutoCommit( boolean autoCommit ) {
		// Takes effect only at the next open. An already open connection keeps its setting.
		_autoCommit = autoCommit;
	}

	/**
	 * コネクション（java.sql.Connection）をオープンする。
	 * @throws ConnectionException
	 */
	public void open() throws ConnectionException {

		XADataSource xds = _entry.getXADataSource();

		try {
			_xcon = xds.getXAConnection();
			_xres = _xcon.getXAResource();

			_con = _xcon.getConnection();
			_con.setAutoCommit( _autoCommit );
		} catch( SQLException e ) {
			throw new ConnectionException( e );
		}
	}


	/**
	 * コネクションを閉じる。
	 * @throws ConnectionException
	 */
	public void close() throws ConnectionException {

		// The logical connection is closed before the XAConnection. A failing close ends the
		// method, and each reference is cleared only after its close succeeds.
		if( _con != null ) {
			try {
				_con.close();
			} catch(SQLException e) {
				throw new ConnectionException( e );
			}
			_con = null;
		}

		_xres = null;

		if( _xcon != null ) {
			try {
				_xcon.close();
			} catch( SQLException e ) {
				throw new ConnectionException( e );
			}
			_xcon = null;
		}
	}

	/**
	 * コネクションを取得する。
	 * @return コネクション
	 */
	public java.sql.Connection getConnection() {
		return _con;
	}


	/**
	 * 分散トランザクション対応用のリソースを取得する。
	 * @return リソース
	 */
	public XAResource getXAResource() {
		return _xres;
	}

	/**
	 * コネクションが利用できる状態であるかチェックする。
	 * @return コネクションが利用できる状態であるか
	 */
	public boolean isAlive() {
		if( _con == null ) return false;
		try{
			return _con.isClosed() == false;

		} catch(SQLException e) {
			// An error while checking counts as not alive.
			return false;
		}
	}


	/**
	 * コネクション初期化処理<br>
	 * 下記の順で行う。<br>
	 * <ol>
	 *  <li>オープン</li>
	 *  <li>テスト</li>
	 * </ol>
	 * @param ctx コネクションコンテキスト
	 * @throws ConnectionException
	 */
	public void init(ConnectionContext ctx) throws ConnectionException {
		try {
			// Opens only when not alive. An already open connection is tested instead, and a
			// failed test raises 2201 with the connection type and name.
			if( isAlive() == false ) {
				if( _xcon != null ) {
					// A remaining XA connection is discarded before reopening.
					try {
						_xcon.close();
					} catch( SQLException e ) {
						// Already unusable; its close failure does not block the reopen.
					}
					_xcon = null;
				}
				open();
			} else {
				// ■ オープン済みの場合はテストを行う
				boolean ret = ConnectionTest.getInstance(_con).test();
				if( ret == false ) {
					throw new ConnectionException( 2201, new Object[]{_entry.getConnectionType(), _entry.getName()} );
				}
			}
		} catch( SQLException e ) {
			throw new ConnectionException( e );
		}
	}

	/**
	 * コネクション終了処理
	 * @param ctx コネクションコンテキスト
	 * @throws ConnectionException
	 */
	public void term(ConnectionContext ctx) throws ConnectionException {
		// XA時は何もしない。
	}

	/**
	 * コミット処理
	 * @param ctx コネクションコンテキスト
	 * @throws ConnectionException
	 */
	public void commit(ConnectionContext ctx) throws ConnectionException {
		// Throws an unchecked UnsupportedOperationException, not ConnectionException. Rollback
		// behaves the same.
		throw new UnsupportedOperationException();
	}

	/**
	 * ロールバック処理
	 * @param ctx コネクションコンテキスト
	 * @throws ConnectionException
	 */
	public void rollback(ConnectionContext ctx) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	/**
	 * リセット処理
	 * @param ctx コネクションコンテキスト
	 * @throws ConnectionException
	 */
	public void reset(ConnectionContext ctx) throws ConnectionException {
		// 処理なし
	}

}
