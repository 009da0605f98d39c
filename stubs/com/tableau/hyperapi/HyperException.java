/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/** An error of the Hyper engine. */
public class HyperException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public HyperException(String message) {
        super(message);
    }
}
