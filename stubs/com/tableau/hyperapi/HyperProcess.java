/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

/** A running Hyper engine process. Starting one needs the engine, which is not installed. */
public class HyperProcess implements AutoCloseable {

    public HyperProcess(Telemetry telemetry) {
        throw HyperException.notInstalled();
    }

    public Endpoint getEndpoint() {
        throw HyperException.notInstalled();
    }

    @Override
    public void close() {
    }
}
