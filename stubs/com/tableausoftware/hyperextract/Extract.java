/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Table definitions and rows
 * are plain Java values; anything that needs the native library (an extract file, a server
 * connection) throws TableauException "Tableau Extract API is not installed".
 */
package com.tableausoftware.hyperextract;

import com.tableausoftware.TableauException;

/** An extract file opened (or created) at a path. Opening one needs the native library. */
public class Extract implements AutoCloseable {

    public Extract(String path) throws TableauException {
        throw TableauException.notInstalled();
    }

    public boolean hasTable(String name) throws TableauException {
        throw TableauException.notInstalled();
    }

    public Table addTable(String name, TableDefinition tableDefinition) throws TableauException {
        throw TableauException.notInstalled();
    }

    public Table openTable(String name) throws TableauException {
        throw TableauException.notInstalled();
    }

    @Override
    public void close() {
    }
}
