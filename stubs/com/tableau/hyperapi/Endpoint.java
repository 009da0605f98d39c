/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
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
