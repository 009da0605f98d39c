/*
 * Lets StatementManager obtain and give back a single JDBC connection without knowing where it
 * comes from.
 */
package com.pelvonia.asteria.flowmetrics.connection;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider {

    Connection getConnection() throws SQLException;

    void releaseConnection() throws SQLException;
}
