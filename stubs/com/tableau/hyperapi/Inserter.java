/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. Names, tables and types are plain
 * Java values; anything that needs the engine (a Hyper process, a connection to a .hyper file)
 * throws HyperException "Tableau Hyper API is not installed".
 */
package com.tableau.hyperapi;

import java.math.BigDecimal;
import java.util.List;

/** Adds rows to a table of a connected database. */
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

    public Inserter(Connection connection, TableDefinition table) {
        throw HyperException.notInstalled();
    }

    public Inserter(Connection connection, TableDefinition table, List<ColumnMapping> columnMappings,
            List<TableDefinition.Column> inserterDefinition) {
        throw HyperException.notInstalled();
    }

    public Inserter add(String value) { throw HyperException.notInstalled(); }
    public Inserter add(short value) { throw HyperException.notInstalled(); }
    public Inserter add(int value) { throw HyperException.notInstalled(); }
    public Inserter add(long value) { throw HyperException.notInstalled(); }
    public Inserter add(double value) { throw HyperException.notInstalled(); }
    public Inserter add(boolean value) { throw HyperException.notInstalled(); }
    public Inserter add(byte[] value) { throw HyperException.notInstalled(); }
    public Inserter add(BigDecimal value) { throw HyperException.notInstalled(); }
    public Inserter addNull() { throw HyperException.notInstalled(); }

    public Inserter addDate(int year, int month, int day) {
        throw HyperException.notInstalled();
    }

    public Inserter addTime(int hour, int minute, int second, int microsecond) {
        throw HyperException.notInstalled();
    }

    public Inserter addTimestamp(int year, int month, int day, int hour, int minute, int second, int microsecond) {
        throw HyperException.notInstalled();
    }

    public Inserter endRow() {
        throw HyperException.notInstalled();
    }

    public void execute() {
        throw HyperException.notInstalled();
    }

    @Override
    public void close() {
    }
}
