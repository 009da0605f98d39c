/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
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
