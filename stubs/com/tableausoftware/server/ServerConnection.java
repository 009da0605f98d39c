/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Table definitions and rows
 * are plain Java values; anything that needs the native library (an extract file, a server
 * connection) throws TableauException "Tableau Extract API is not installed".
 */
package com.tableausoftware.server;

import com.tableausoftware.TableauException;

/** A session on a Tableau Server for publishing extracts. */
public class ServerConnection implements AutoCloseable {

    public ServerConnection() throws TableauException {
        throw TableauException.notInstalled();
    }

    public void connect(String host, String username, String password, String siteID) throws TableauException {
        throw TableauException.notInstalled();
    }

    public void publishExtract(String path, String projectName, String datasourceName, boolean overwrite)
            throws TableauException {
        throw TableauException.notInstalled();
    }

    public void disconnect() throws TableauException {
    }

    @Override
    public void close() {
    }
}
