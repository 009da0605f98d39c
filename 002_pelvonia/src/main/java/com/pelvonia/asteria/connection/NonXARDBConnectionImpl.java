/*
 * Plain JDBC connection for an RDB entry, opened through DriverManager with the entry's URL and
 * credentials, and it takes no part in XA transactions. commit and rollback act directly on the
 * open connection, and close rolls back before closing.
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
        this._entry = (RDBConnectionEntry)entry;
    }

    /**
     * Read only by open, so it must be set before open to affect the connection.
     */
    public void setAutoCommit(boolean autoCommit) {
        this._autoCommit = autoCommit;
    }

    public void open() throws ConnectionException {
        try{
            this._con = DriverManager.getConnection(this._entry.getURL(), this._entry.getUserName(), this._entry.getPassword());

            this._con.setAutoCommit(this._autoCommit);

        }catch(SQLException e){
                 // The connection is retried only for one specific struct type, with an extra
                 // option appended to the URL. If that retry also fails, the first SQLException is
                 // reported.
                 if(!this._entry.getStructType().equals("CDataSnowflakeConnection")) {
                     throw new ConnectionException(e);
                 } else try {
                     this._con = DriverManager.getConnection(this._entry.getURL() + "Other=TransportConnectOnOpen=false", this._entry.getUserName(), this._entry.getPassword());
                     this._con.setAutoCommit(this._autoCommit);
                 }catch(SQLException e2){
                     throw new ConnectionException(e);
                 }
        }
    }
    
    public void close() throws ConnectionException {
        try {
            // Rolling back first discards uncommitted work before close. A failing rollback is
            // ignored so the connection still gets closed.
            if (this._con != null)
                this._con.rollback();

        } catch (SQLException e) {}

        try {
            if (this._con != null) {
                this._con.close();
                this._con = null;
            }
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
    }

    public java.sql.Connection getConnection() {
        return this._con;
    }

    public XAResource getXAResource() {
        return null;
    }

    public boolean isAlive() {
        // A missing connection, a closed one, or one whose isClosed call fails all count as not
        // alive.
        if (this._con == null)
            return false;
        try {
            return !this._con.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void init(ConnectionContext context) throws ConnectionException {
        try {
            if (!isAlive()) {
                open();
            } else {
                // A connection that is already open is checked with ConnectionTest. A failed check
                // raises ConnectionException carrying the connection type and entry name.
                boolean ret = ConnectionTest.getInstance(this._con).test();
                if (!ret)
                    throw new ConnectionException(2201, new Object[] { this._entry.getConnectionType(), this._entry.getName() });
            }
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * The connection stays open after term; only close releases it.
     */
    public void term(ConnectionContext context) throws ConnectionException {}

    public void commit(ConnectionContext context) throws ConnectionException {
        try {
            // Requires open to have succeeded, as _con is used without a null check.
            this._con.commit();
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
    }

    public void rollback(ConnectionContext context) throws ConnectionException {
        try {
            this._con.rollback();
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
    }

    public void reset(ConnectionContext context) throws ConnectionException {}
}
