/*
 * Adapts the system ConnectionManager to ConnectionProvider. getConnection borrows an
 * RDBConnection of the configured name once and keeps returning its JDBC connection.
 * releaseConnection rolls that connection back and returns the borrowed entry to the manager, so
 * each instance holds at most one borrowed connection at a time.
 */
package com.pelvonia.asteria.flowmetrics.connection;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;

import java.sql.Connection;
import java.sql.SQLException;

public class AsteriaConnectionProvider implements ConnectionProvider {

    private static String _defaultConnectionName;

    private ConnectionManager _connectionManager;
    private RDBConnection _rCon;
    private Connection _con;
    private final String _connectionName;

    public AsteriaConnectionProvider(ConnectionManager connectionManager, String connectionName) {
        _connectionManager = connectionManager;
        _connectionName = connectionName;
    }

    /**
     * Later calls reuse the cached _con without checking it. ConnectionException is wrapped so
     * callers deal only with SQLException.
     */
    @Override
    public Connection getConnection() throws SQLException {
        try {
            if (_rCon == null) {
                _rCon = (RDBConnection) _connectionManager.getConnection("RDBConnection",
                        _connectionName);
                _con = _rCon.getConnection();
            }
            return _con;
        } catch (ConnectionException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The rollback discards work that was never committed. The finally block clears _con and
     * returns _rCon even if the rollback throws, so the next getConnection borrows a fresh
     * connection.
     */
    @Override
    public void releaseConnection() throws SQLException {
        try {
            if (_con != null) {
                _con.rollback();
            }
        } finally {
            _con = null;
            if (_rCon != null) {
                _connectionManager.putConnection(_rCon);
                _rCon = null;
            }
        }
    }

}
