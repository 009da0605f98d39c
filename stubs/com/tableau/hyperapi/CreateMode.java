/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

/** What opening a .hyper file does when it exists or not. */
public enum CreateMode {
    NONE,
    CREATE,
    CREATE_IF_NOT_EXISTS,
    CREATE_AND_REPLACE
}
