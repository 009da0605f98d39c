/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware.extract;

import com.tableausoftware.TableauException;
import com.tableausoftware.common.Collation;
import com.tableausoftware.common.Type;

import java.util.ArrayList;
import java.util.List;

/** The columns of an extract table: name, type and collation, in order. */
public class TableDefinition implements AutoCloseable {
    private final List<String> names = new ArrayList<>();
    private final List<Type> types = new ArrayList<>();
    private final List<Collation> collations = new ArrayList<>();
    private Collation defaultCollation = Collation.BINARY;

    public TableDefinition() throws TableauException {
    }

    public Collation getDefaultCollation() {
        return defaultCollation;
    }

    public void setDefaultCollation(Collation collation) throws TableauException {
        defaultCollation = collation;
    }

    /** Adds a column with the default collation. */
    public void addColumn(String name, Type type) throws TableauException {
        addColumnWithCollation(name, type, defaultCollation);
    }

    public void addColumnWithCollation(String name, Type type, Collation collation) throws TableauException {
        names.add(name);
        types.add(type);
        collations.add(collation);
    }

    public int getColumnCount() throws TableauException {
        return names.size();
    }

    public String getColumnName(int column) throws TableauException {
        return names.get(column);
    }

    public Type getColumnType(int column) throws TableauException {
        return types.get(column);
    }

    public Collation getColumnCollation(int column) throws TableauException {
        return collations.get(column);
    }

    @Override
    public void close() {
    }
}
