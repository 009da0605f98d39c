/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. The Tableau Extract API (TDE)
 * extract is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableausoftware.extract;

import com.tableausoftware.TableauException;
import com.tableausoftware.common.Collation;
import com.tableausoftware.common.Type;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import standin.tableau.ExtractFile;

/** An extract file opened (or created) at a path; close() writes it. */
public class Extract implements AutoCloseable {
    private final ExtractFile file;

    public Extract(String path) throws TableauException {
        if (!path.toLowerCase().endsWith(".tde")) {
            throw new TableauException("The extract file name must end with .tde: " + path);
        }
        File f = new File(path);
        try {
            file = f.exists() ? ExtractFile.read(f) : ExtractFile.create(f);
        } catch (IOException e) {
            throw new TableauException("Cannot open the extract " + path + ": " + e.getMessage());
        }
    }

    public boolean hasTable(String name) throws TableauException {
        return file.hasTable(name);
    }

    /** Adds a table; the SDK names the one table of an extract "Extract". */
    public Table addTable(String name, TableDefinition tableDefinition) throws TableauException {
        if (!"Extract".equals(name) || file.hasTable(name)) {
            throw new TableauException("Cannot add the table " + name);
        }
        ExtractFile.Table table = file.addTable(name);
        for (int i = 0; i < tableDefinition.getColumnCount(); i++) {
            table.columns.add(new String[] {tableDefinition.getColumnName(i), tableDefinition.getColumnType(i).name(),
                    tableDefinition.getColumnCollation(i).name()});
        }
        return new Table(table, tableDefinition);
    }

    public Table openTable(String name) throws TableauException {
        ExtractFile.Table table = file.getTable(name);
        if (table == null) {
            throw new TableauException("No table " + name);
        }
        TableDefinition definition = new TableDefinition();
        for (String[] c : table.columns) {
            definition.addColumnWithCollation(c[0], Type.valueOf(c[1]), Collation.valueOf(c[2]));
        }
        return new Table(table, definition);
    }

    @Override
    public void close() {
        try {
            file.save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
