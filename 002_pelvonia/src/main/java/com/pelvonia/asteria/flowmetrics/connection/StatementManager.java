/*
 * Caches one insert PreparedStatement on the provider's connection and renews it once it is older
 * than a lifetime in milliseconds. setInsertSQL must be called before the first
 * getInsertPreparedStatement.
 */
package com.pelvonia.asteria.flowmetrics.connection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementManager {

    /**
     * 1000*60*60*10 = 36,000,000 ms. This still fits in int arithmetic before widening to long.
     */
    public static final long TEN_HOURS = 1000 * 60 * 60 * 10;

    private ConnectionProvider _provider;

    private PreparedStatement _insertPstmt;

    private String _insertSQL = null;

    /**
     * With a lifetime of 0, any elapsed time renews the statement. For example, a statement
     * prepared at t and requested at t+5 gives 5 > 0, so the connection is released and the
     * statement prepared again.
     */
    private long _lifetime = 0;

    private long _connectionOpendAt = 0;

    public StatementManager(ConnectionProvider provider) {
        this(provider, 0);
    }

    public StatementManager(ConnectionProvider provider, long lifetime) {
        _provider = provider;
        _lifetime = lifetime;
    }

    /**
     * On expiry, releaseConnection closes the statement and hands the connection back. A new
     * statement is then prepared on a newly obtained connection, and the timer restarts only at
     * that point.
     */
    public PreparedStatement getInsertPreparedStatement() throws SQLException {
        if (_insertPstmt != null
                && (System.currentTimeMillis() - _connectionOpendAt) > _lifetime) {
            releaseConnection();
        }
        if (_insertPstmt == null) {
            _insertPstmt = _provider.getConnection().prepareStatement(getInsertSQL());
            _connectionOpendAt = System.currentTimeMillis();
        }
        return _insertPstmt;
    }

    // 공급자의 커넥션을 그대로 반환한다.
    public Connection getConnection() throws SQLException {
        return _provider.getConnection();
    }

    /**
     * Closes the statement only when the lifetime is 0. With a lifetime set, the statement stays
     * cached until it expires or releaseConnection runs.
     */
    public void closeInsertStatement() {
        if (_lifetime == 0 && _insertPstmt != null) {
            try {
                _insertPstmt.close();
            } catch (SQLException ignore) {
            }
            _insertPstmt = null;
        }
    }

    /**
     * Errors from closing the statement are swallowed so the provider release always runs.
     */
    public void releaseConnection() throws SQLException {
        if (_insertPstmt != null) {
            try {
                _insertPstmt.close();
            } catch (SQLException ignore) {
            }
            _insertPstmt = null;
        }

        _provider.releaseConnection();
    }

    public String getInsertSQL() {
        return _insertSQL;
    }

    public void setInsertSQL(String insertSQL) {
        _insertSQL = insertSQL;
    }
}
