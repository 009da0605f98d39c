/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware.server;

import com.tableausoftware.TableauException;

/** Start and end of the Server SDK's library; the stand-in has nothing to load. */
public final class ServerAPI {
    private ServerAPI() {
    }

    public static void initialize() throws TableauException {
    }

    public static void cleanup() throws TableauException {
    }
}
