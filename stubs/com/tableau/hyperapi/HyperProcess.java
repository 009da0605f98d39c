/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

/**
 * A Hyper engine process. No engine is installed, so none is started: the object exists, and
 * asking for its endpoint (what a connection needs) throws.
 */
public class HyperProcess implements AutoCloseable {
    private final Telemetry telemetry;

    public HyperProcess(Telemetry telemetry) {
        this.telemetry = telemetry;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    public Endpoint getEndpoint() {
        throw HyperException.notInstalled();
    }

    @Override
    public void close() {
    }
}
