/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. The Tableau Extract API 2.0 (Hyper)
 * extract is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableausoftware.hyperextract;

import com.tableausoftware.TableauException;

import standin.tableau.ExtractFile;

/** A table of an open extract; only an Extract gives one. */
public class Table {
    private final ExtractFile.Table table;
    private final TableDefinition definition;

    Table(ExtractFile.Table table, TableDefinition definition) {
        this.table = table;
        this.definition = definition;
    }

    public TableDefinition getTableDefinition() throws TableauException {
        return definition;
    }

    /** Adds the row's values as they are now; the row may then be filled again. */
    public void insert(Row row) throws TableauException {
        String[] values = new String[table.columns.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ExtractFile.text(row.getValue(i));
        }
        table.rows.add(values);
    }
}
