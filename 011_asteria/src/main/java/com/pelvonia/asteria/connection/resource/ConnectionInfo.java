/*
 * Defines the integer message codes used for connection logging and errors, along with a resource
 * bundle whose keys are those codes as decimal strings. The codes fall into bands: 1xx for
 * registry events, 2xx for pool events, 901 for file migration, 1001 for close errors, 2xxx for
 * failures, and 3001 for library errors. The bundle name is this interface's qualified name plus
 * "ResourceBundle", so the default locale selects ConnectionInfoResourceBundle or a variant such
 * as the _ja one.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ResourceBundle;

public interface ConnectionInfo {
    /**
     * Loaded when the interface is initialized. A code such as REGISTER_CONNECTION is looked up
     * under the key "101". If no bundle can be found, getBundle throws MissingResourceException
     * during initialization.
     */
    static final ResourceBundle resource = ResourceBundle.getBundle(ConnectionInfo.class.getName() + "ResourceBundle");

    public static final int REGISTER_CONNECTION = 101;
    public static final int REGISTER_CONNECTION_COUNT = 102;
    public static final int RELOAD_CONNECTION = 103;
    public static final int REMOVE_CONNECTION = 104;
    public static final int SAVE_CONNECTION = 105;

    public static final int CONNECTION_TIMEOUT = 201;
    public static final int CONNECTION_POOL_CLEAR = 202;
    public static final int CONNECTION_POOL_PUT = 203;
    public static final int CONNECTION_POOL_REUSE_END = 204;

    public static final int CONVERT_OLDFILE = 901;

    public static final int CONNECTION_CLOSE_ERROR = 1001;

    public static final int ATTRIBUTE_NOT_FOUND = 2001;
    public static final int CONNECTION_NOT_FOUND = 2002;
    public static final int FAIL_DECRYPT_PASSWORD = 2003;
    public static final int INVALID_ATTRIBUTE = 2004;
    public static final int JDBC_DRIVER_NOT_FOUND = 2005;
    public static final int NOT_HAVE_CONNECTION_ROLE = 2006;
    public static final int XA_NOT_SUPPORTED = 2007;
    public static final int INVALID_URL = 2008;
    public static final int NOT_XA_CONNECTION = 2009;

    public static final int FAIL_READ_CONNECTION = 2101;
    public static final int FAIL_GET_WORKGROUP_MASTER = 2102;

    public static final int POOL_CONNECTION_INVALID = 2201;

    public static final int LIBRARY_ERROR = 3001;
}
