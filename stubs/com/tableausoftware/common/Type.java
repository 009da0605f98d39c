/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Table definitions and rows
 * are plain Java values; anything that needs the native library (an extract file, a server
 * connection) throws TableauException "Tableau Extract API is not installed".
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
