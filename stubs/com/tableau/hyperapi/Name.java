/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/** An SQL identifier. */
public class Name {
    private final String unescaped;

    public Name(String unescaped) {
        if (unescaped == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.unescaped = unescaped;
    }

    public String getUnescaped() {
        return unescaped;
    }

    @Override
    public String toString() {
        return Sql.escapeName(unescaped);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).unescaped.equals(unescaped);
    }

    @Override
    public int hashCode() {
        return unescaped.hashCode();
    }
}
