/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware.common;

/** The type of an extract column. */
public enum Type {
    INTEGER,
    DOUBLE,
    BOOLEAN,
    DATE,
    DATETIME,
    DURATION,
    CHAR_STRING,
    UNICODE_STRING,
    SPATIAL
}
