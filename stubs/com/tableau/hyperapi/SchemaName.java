/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

public class SchemaName {
    private final Name name;

    public SchemaName(String name) {
        this.name = new Name(name);
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
