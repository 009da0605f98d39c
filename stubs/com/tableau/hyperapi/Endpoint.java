/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

/** Where a running Hyper process listens. */
public final class Endpoint {
    private final String connectionDescriptor;

    Endpoint(String connectionDescriptor) {
        this.connectionDescriptor = connectionDescriptor;
    }

    public String getConnectionDescriptor() {
        return connectionDescriptor;
    }
}
