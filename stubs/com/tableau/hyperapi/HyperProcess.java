/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/**
 * A Hyper engine process. The stand-in has no engine to start; its endpoint names the local
 * file store.
 */
public class HyperProcess implements AutoCloseable {
    private final Telemetry telemetry;
    private boolean open = true;

    public HyperProcess(Telemetry telemetry) {
        this.telemetry = telemetry;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    public Endpoint getEndpoint() {
        if (!open) {
            throw new HyperException("The Hyper process is closed");
        }
        return new Endpoint("standin:local");
    }

    @Override
    public void close() {
        open = false;
    }
}
