/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

import standin.tableau.ExtractFile;

/** The schemas and tables of a connected database. */
public class Catalog {
    private final Connection connection;

    Catalog(Connection connection) {
        this.connection = connection;
    }

    public boolean hasTable(TableName table) {
        return connection.file().hasTable(table.toString());
    }

    public void createSchema(SchemaName schema) {
        // schemas are part of the table names the file keeps
    }

    public void createTable(TableDefinition table) {
        if (hasTable(table.getTableName())) {
            throw new HyperException("The table already exists: " + table.getTableName());
        }
        ExtractFile.Table t = connection.file().addTable(table.getTableName().toString());
        for (TableDefinition.Column c : table.getColumns()) {
            t.columns.add(new String[] {c.getName().getUnescaped(), c.getType().toString(), ""});
        }
        connection.save();
    }

    public TableDefinition getTableDefinition(TableName table) {
        ExtractFile.Table t = connection.file().getTable(table.toString());
        if (t == null) {
            throw new HyperException("No table " + table);
        }
        TableDefinition definition = new TableDefinition(table);
        for (String[] c : t.columns) {
            definition.addColumn(c[0], SqlType.parse(c[1]));
        }
        return definition;
    }
}
