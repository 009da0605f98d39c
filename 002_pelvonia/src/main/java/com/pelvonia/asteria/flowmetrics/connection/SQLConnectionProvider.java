/*
 * Opens its own JDBC connection through DriverManager on first use, passing credentials only when
 * both user name and password are non-null, and keeps that connection until it is released.
 */
package com.pelvonia.asteria.flowmetrics.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLConnectionProvider implements ConnectionProvider {
    private final String _url;
    private String _userName = null;
    private String _password = null;

    private Connection _con;

    public SQLConnectionProvider(String url) {
        _url = url;
    }

    public SQLConnectionProvider(String url, String userName, String password) {
        _url = url;
        _userName = userName;
        _password = password;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // With autocommit off, inserts persist only when a caller commits; releaseConnection rolls
        // back anything left uncommitted.
        if (_con == null) {
            if (_userName != null && _password != null) {
                _con = DriverManager.getConnection(_url, _userName, _password);
            } else {
                _con = DriverManager.getConnection(_url);
            }
            _con.setAutoCommit(false);
        }
        return _con;
    }

    /**
     * close runs in finally, so the connection is closed and cleared even if the rollback fails. A
     * second call does nothing because _con is already null.
     */
    @Override
    public void releaseConnection() throws SQLException {
        if (_con != null) {
            try {
                _con.rollback();
            } finally {
                _con.close();
                _con = null;
            }
        }
    }

}
