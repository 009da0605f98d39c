/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

public final class Sql {
    private Sql() {
    }

    /** Quotes an identifier for SQL text: a"b becomes "a""b". */
    public static String escapeName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
