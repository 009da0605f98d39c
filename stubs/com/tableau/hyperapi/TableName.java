/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/** A table name qualified by its schema. */
public class TableName {
    private final SchemaName schema;
    private final Name name;

    public TableName(String schema, String name) {
        this.schema = new SchemaName(schema);
        this.name = new Name(name);
    }

    public SchemaName getSchemaName() {
        return schema;
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return schema + "." + name;
    }
}
