/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Table definitions and rows
 * are plain Java values; anything that needs the native library (an extract file, a server
 * connection) throws TableauException "Tableau Extract API is not installed".
 */
package com.tableausoftware.extract;

import com.tableausoftware.TableauException;

/** A table of an open extract; only an Extract gives one. */
public class Table {

    Table() throws TableauException {
        throw TableauException.notInstalled();
    }

    public TableDefinition getTableDefinition() throws TableauException {
        throw TableauException.notInstalled();
    }

    public void insert(Row row) throws TableauException {
        throw TableauException.notInstalled();
    }
}
