/*
 * Command-line tool that runs one administrative SQL statement against a named database
 * connection. The constructor initialises the system connection manager, and
 * initializeByConnectionName stores the name after checking that an RDBConnection entry exists for
 * it. shutdown and setPassword then borrow a connection from the manager, run a single statement
 * and hand the connection back. Calls must come in that order, with terminate last to stop the
 * manager. main drives these steps from its arguments and prints any failure instead of exiting
 * with an error status.
 */
package com.pelvonia.asteria.hsqldb;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Asteria Vendor control
 */
public class Control {

    private static final String DEFAULT_ASCONNECTION = "asconnection.xconf";

    /** connection manager */
    private ConnectionManager _connections;

    /** connection name */
    private String _name;

    /**
     * Constructor
     */
    public Control() throws ResourceNotFoundException {
        // The manager is set up here so later calls can borrow connections without a separate
        // setup step.
        _connections = new SystemConnectionManager();
        _connections.init();
    }

    /**
     * initialize with internal connection manager
     * @param connectionName
     * @throws ConnectionException
     */
    public void initializeByConnectionName(String connectionName)
        throws ConnectionException {
        // _name is stored before the check, so it stays set even when the entry is missing and the
        // exception below is thrown.
        this._name = connectionName;

        // Only the presence of an entry of type RDBConnection is checked; no connection is opened
        // yet.
        if (!_connections.exists("RDBConnection", _name)) {
            throw new IllegalArgumentException("connection entry is not found. :" + _name);
        }
    }

    /**
     * get RDBConnection object
     * @return RDBConnection
     * @throws ConnectionException
     */
    private RDBConnection getConnection() throws ConnectionException {
        // The manager returns a general connection; the cast relies on the entry under this name
        // being an RDBConnection, the type checked by initializeByConnectionName.
        RDBConnection rdb =
            (RDBConnection) _connections.getConnection("RDBConnection", _name);
        // A null from the manager is reported as IllegalArgumentException, not as
        // ConnectionException.
        if (rdb == null) {
            throw new IllegalArgumentException("failed to get connection. :" + _name);
        }

        return rdb;
    }

    /**
     * release RDBConnection object
     * @param connection
     */
    private void releaseConnection(RDBConnection connection) {
        // The connection goes back to the manager rather than being closed, so the manager keeps
        // ownership of it.
        _connections.putConnection(connection);
    }

    /**
     * terminate operation
     * @throws SQLException
     */
    public void terminate() throws SQLException {
        if (_connections != null) {
            _connections.term();
        }
    }

    /**
     * shutdown target database
     * @throws ConnectionException
     * @throws SQLException
     */
    public void shutdown() throws ConnectionException, SQLException {
        RDBConnection rdb = null;
        rdb = getConnection();

        Connection c = rdb.getConnection();

        Statement st = c.createStatement();
        // finally closes the statement and returns the connection to the manager even when execute
        // throws.
        try {
            boolean result = st.execute("SHUTDOWN");
            // execute returns true only when the statement yields a result set, so this prints the
            // kind of result rather than whether the shutdown succeeded.
            System.out.println("shutdown: " + result);
        } finally {
            st.close();
            releaseConnection(rdb);
        }
    }

    /**
     * reset password
     */
    public void setPassword(char[] password) throws ConnectionException, SQLException {
        RDBConnection rdb = null;
        rdb = getConnection();

        Connection c = rdb.getConnection();

        Statement st = c.createStatement();
        try {
            // SET PASSWORD takes no parameter: the password goes in as a string literal, its quotes doubled.
            st.execute("SET PASSWORD '" + new String(password).replace("'", "''") + "'");
        } finally {
            st.close();
            releaseConnection(rdb);
        }
    }

    /**
     * @param args connection name, command and command arguments
     */
    public static void main(String[] args) {
        // Fewer than two arguments prints the usage line and exits with status 0.
        if (args.length < 2) {
            System.out.println(
                "usage: java com.pelvonia.asteria.hsqldb.Control connection command [args]");
            System.exit(0);
        }

        // i walks args in order: index 0 is the connection name, 1 the command, and 2 the optional
        // command argument.
        int i = 0;
        String connection = args[i++];
        String command = args[i++];

        Control ctrl = null;
        try {
            ctrl = new Control();
            ctrl.initializeByConnectionName(connection);

            // Commands are matched exactly; any other command leaves the database untouched and
            // goes straight to terminate.
            if (command.equals("shutdown")) {
                ctrl.shutdown();
            } else if (command.equals("setpassword")) {
                // setpassword needs a third argument; without one, the index exception is caught
                // and printed below.
                ctrl.setPassword(args[i++].toCharArray());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // terminate runs whenever construction succeeded, so the manager is stopped even after
            // a failed command.
            try {
                if (ctrl != null)
                    ctrl.terminate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
