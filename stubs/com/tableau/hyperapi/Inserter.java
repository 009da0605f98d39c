/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import standin.tableau.ExtractFile;

/**
 * Adds rows to a table of a connected database. Rows are collected and written by execute();
 * closing without execute drops them, as the Hyper API does.
 */
public class Inserter implements AutoCloseable {

    /** Maps a target column to itself or to an SQL expression over the inserter's columns. */
    public static class ColumnMapping {
        private final Name columnName;
        private final String expression;

        public ColumnMapping(Name columnName) {
            this(columnName, null);
        }

        public ColumnMapping(Name columnName, String expression) {
            this.columnName = columnName;
            this.expression = expression;
        }

        public Name getColumnName() {
            return columnName;
        }

        public String getExpression() {
            return expression;
        }
    }

    private final Connection connection;
    private final TableDefinition table;
    /** for each target column, the index of the inserter column its value comes from */
    private final int[] sources;
    private final int width;
    private final List<String[]> rows = new ArrayList<>();
    private List<String> current = new ArrayList<>();

    public Inserter(Connection connection, TableDefinition table) {
        this.connection = connection;
        this.table = table;
        width = table.getColumnCount();
        sources = new int[width];
        for (int i = 0; i < width; i++) {
            sources[i] = i;
        }
    }

    /**
     * The inserter takes rows of inserterDefinition's columns; each mapping names a target column
     * and the inserter column (by name, or the quoted name in a CAST expression) it is filled from.
     */
    public Inserter(Connection connection, TableDefinition table, List<ColumnMapping> columnMappings,
            List<TableDefinition.Column> inserterDefinition) {
        this.connection = connection;
        this.table = table;
        width = inserterDefinition.size();
        sources = new int[table.getColumnCount()];
        for (int i = 0; i < sources.length; i++) {
            Name target = table.getColumn(i).getName();
            sources[i] = -1;
            for (ColumnMapping m : columnMappings) {
                if (!m.getColumnName().equals(target)) {
                    continue;
                }
                String source = m.getExpression() == null ? target.getUnescaped()
                        : m.getExpression().replaceFirst("(?s)^[^\"]*\"((?:[^\"]|\"\")*)\".*$", "$1").replace("\"\"", "\"");
                for (int j = 0; j < width; j++) {
                    if (inserterDefinition.get(j).getName().getUnescaped().equals(source)) {
                        sources[i] = j;
                    }
                }
            }
            if (sources[i] < 0) {
                throw new HyperException("No inserter column for " + target);
            }
        }
    }

    private Inserter put(Object value) {
        if (current.size() >= width) {
            throw new HyperException("Too many values in the row");
        }
        current.add(ExtractFile.text(value));
        return this;
    }

    public Inserter add(String value) { return put(value); }
    public Inserter add(short value) { return put(value); }
    public Inserter add(int value) { return put(value); }
    public Inserter add(long value) { return put(value); }
    public Inserter add(double value) { return put(value); }
    public Inserter add(boolean value) { return put(value); }
    public Inserter add(byte[] value) { return put(value); }
    public Inserter add(BigDecimal value) { return put(value); }
    public Inserter addNull() { return put(null); }

    public Inserter addDate(int year, int month, int day) {
        return put(LocalDate.of(year, month, day));
    }

    public Inserter addTime(int hour, int minute, int second, int microsecond) {
        return put(LocalTime.of(hour, minute, second, microsecond * 1000));
    }

    public Inserter addTimestamp(int year, int month, int day, int hour, int minute, int second, int microsecond) {
        return put(LocalDateTime.of(year, month, day, hour, minute, second, microsecond * 1000));
    }

    public Inserter endRow() {
        if (current.size() != width) {
            throw new HyperException("The row has " + current.size() + " values, the inserter " + width + " columns");
        }
        String[] row = new String[sources.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = current.get(sources[i]);
        }
        rows.add(row);
        current = new ArrayList<>();
        return this;
    }

    /** Writes the collected rows into the table. */
    public void execute() {
        ExtractFile.Table t = connection.file().getTable(table.getTableName().toString());
        if (t == null) {
            throw new HyperException("No table " + table.getTableName());
        }
        t.rows.addAll(rows);
        rows.clear();
        connection.save();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
