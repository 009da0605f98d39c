/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

/** The schemas and tables of a connected database. */
public class Catalog {

    Catalog() {
        throw HyperException.notInstalled();
    }

    public boolean hasTable(TableName table) {
        throw HyperException.notInstalled();
    }

    public void createSchema(SchemaName schema) {
        throw HyperException.notInstalled();
    }

    public void createTable(TableDefinition table) {
        throw HyperException.notInstalled();
    }

    public TableDefinition getTableDefinition(TableName table) {
        throw HyperException.notInstalled();
    }
}
