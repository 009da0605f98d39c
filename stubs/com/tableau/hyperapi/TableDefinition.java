/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A table's name and its columns in order. */
public class TableDefinition {

    /** One column: name and type. */
    public static class Column {
        private final Name name;
        private final SqlType type;

        public Column(String name, SqlType type) {
            this(new Name(name), type);
        }

        public Column(Name name, SqlType type) {
            this.name = name;
            this.type = type;
        }

        public Name getName() {
            return name;
        }

        public SqlType getType() {
            return type;
        }
    }

    private final TableName tableName;
    private final List<Column> columns = new ArrayList<>();

    public TableDefinition(TableName tableName) {
        this.tableName = tableName;
    }

    public TableName getTableName() {
        return tableName;
    }

    public TableDefinition addColumn(String name, SqlType type) {
        columns.add(new Column(name, type));
        return this;
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }
}
