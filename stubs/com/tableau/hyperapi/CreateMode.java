/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/** What opening a .hyper file does when it exists or not. */
public enum CreateMode {
    NONE,
    CREATE,
    CREATE_IF_NOT_EXISTS,
    CREATE_AND_REPLACE
}
