/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Table definitions and rows
 * are plain Java values; anything that needs the native library (an extract file, a server
 * connection) throws TableauException "Tableau Extract API is not installed".
 */
package com.tableausoftware.server;

import com.tableausoftware.TableauException;

/** Start and end of the Server SDK's native library. */
public final class ServerAPI {
    private ServerAPI() {
    }

    public static void initialize() throws TableauException {
        throw TableauException.notInstalled();
    }

    public static void cleanup() throws TableauException {
    }
}
