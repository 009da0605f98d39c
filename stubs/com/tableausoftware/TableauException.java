/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Table definitions and rows
 * are plain Java values; anything that needs the native library (an extract file, a server
 * connection) throws TableauException "Tableau Extract API is not installed".
 */
package com.tableausoftware;

/** An error reported by the Tableau SDK. */
public class TableauException extends Exception {
    private static final long serialVersionUID = 1L;

    public TableauException(String message) {
        super(message);
    }

    public static TableauException notInstalled() {
        return new TableauException("Tableau Extract API is not installed");
    }
}
