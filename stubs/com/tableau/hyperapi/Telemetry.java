/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

public enum Telemetry {
    SEND_USAGE_DATA_TO_TABLEAU,
    DO_NOT_SEND_USAGE_DATA_TO_TABLEAU
}
