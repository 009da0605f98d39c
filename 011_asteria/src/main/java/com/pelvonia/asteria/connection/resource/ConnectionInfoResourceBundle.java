/*
 * Provides the base (English) message templates for the ConnectionInfo codes, keyed by each code's
 * decimal string. It is the bundle that the ConnectionInfo base name resolves to when no locale
 * variant applies, and the parent of the variants. Templates contain numbered placeholders %1 and
 * %2 that callers fill in; this class does no substitution. ListResourceBundle builds its key
 * lookup from the array that getContents returns.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ListResourceBundle;

public class ConnectionInfoResourceBundle extends ListResourceBundle {
    /**
     * Returns the shared static array itself rather than a copy; ListResourceBundle reads it to
     * build its lookup table.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a key with a template. Keys come from Integer.toString, so CONNECTION_TIMEOUT
     * (201) becomes "201", the same form the lookup uses. A code with no row here or in a parent
     * bundle causes getString to throw MissingResourceException.
     */
    static final Object[][] contents = {
            { Integer.toString(ConnectionInfo.REGISTER_CONNECTION), "Registered connection : %1.%2" },
            { Integer.toString(ConnectionInfo.REGISTER_CONNECTION_COUNT), "Registered %1 connections : %2" },
            { Integer.toString(ConnectionInfo.RELOAD_CONNECTION), "Connection information has changed : %1" },
            { Integer.toString(ConnectionInfo.REMOVE_CONNECTION), "Connection has been deleted : %1.%2" },
            { Integer.toString(ConnectionInfo.SAVE_CONNECTION), "Connection information saved : %1" },

            { Integer.toString(ConnectionInfo.CONNECTION_TIMEOUT), "Connection timed out : %1.%2" },
            { Integer.toString(ConnectionInfo.CONNECTION_POOL_CLEAR), "ConnectionPool cleared." },
            { Integer.toString(ConnectionInfo.CONNECTION_POOL_PUT),
                    "Connection put to ConnectionPool : [Name=%1][PoolSize=%2]" },
            { Integer.toString(ConnectionInfo.CONNECTION_POOL_REUSE_END),
                    "Connection disposed : [Name=%1][UseCount=%2]" },

            { Integer.toString(ConnectionInfo.CONVERT_OLDFILE),
                    "asconnections.xconf of ASTERIA R2 was converted to oldconnections.acx" },
            { Integer.toString(ConnectionInfo.CONNECTION_CLOSE_ERROR), "Error closing connection : %1" },
            { Integer.toString(ConnectionInfo.ATTRIBUTE_NOT_FOUND), "Attribute not found : %1" },
            { Integer.toString(ConnectionInfo.CONNECTION_NOT_FOUND), "Connection not found. : [Type=%1][Name=%2]" },
            { Integer.toString(ConnectionInfo.FAIL_DECRYPT_PASSWORD), "Password decryption failure : %1" },
            { Integer.toString(ConnectionInfo.INVALID_ATTRIBUTE), "Invalid connection attribute : [Name=%1][Value=%2]" },
            { Integer.toString(ConnectionInfo.JDBC_DRIVER_NOT_FOUND), "JDBC driver not found : %1" },
            { Integer.toString(ConnectionInfo.NOT_HAVE_CONNECTION_ROLE),
                    "User does not have required connection role : [%1][%2]" },
            { Integer.toString(ConnectionInfo.XA_NOT_SUPPORTED), "XA not supported : %1" },
            { Integer.toString(ConnectionInfo.INVALID_URL), "Invalid URL : %1" },
            { Integer.toString(ConnectionInfo.NOT_XA_CONNECTION), "Connection does not correspond to XA : [%1][%2]" },

            { Integer.toString(ConnectionInfo.FAIL_READ_CONNECTION), "Failure getting connection information : %1" },
            { Integer.toString(ConnectionInfo.FAIL_GET_WORKGROUP_MASTER), "Failure getting workgroup master : %1" },

            { Integer.toString(ConnectionInfo.POOL_CONNECTION_INVALID), "Pooled Connection invalid : %1.%2" },
            { Integer.toString(ConnectionInfo.LIBRARY_ERROR), "Connection error : %1" } };
}
