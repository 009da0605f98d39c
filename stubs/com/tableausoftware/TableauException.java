/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware;

/** An error reported by the Tableau SDK. */
public class TableauException extends Exception {
    private static final long serialVersionUID = 1L;

    public TableauException(String message) {
        super(message);
    }
}
