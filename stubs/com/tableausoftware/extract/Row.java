/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware.extract;

import com.tableausoftware.TableauException;

/** One row to insert, holding a value per column of its table definition. */
public class Row implements AutoCloseable {
    private final Object[] values;

    public Row(TableDefinition tableDefinition) throws TableauException {
        values = new Object[tableDefinition.getColumnCount()];
    }

    public Object getValue(int column) {
        return values[column];
    }

    public void setNull(int column) throws TableauException {
        values[column] = null;
    }

    public void setBoolean(int column, boolean value) throws TableauException {
        values[column] = value;
    }

    public void setLongInteger(int column, long value) throws TableauException {
        values[column] = value;
    }

    public void setDouble(int column, double value) throws TableauException {
        values[column] = value;
    }

    public void setCharString(int column, String value) throws TableauException {
        values[column] = value;
    }

    public void setString(int column, String value) throws TableauException {
        values[column] = value;
    }

    public void setSpatial(int column, String value) throws TableauException {
        values[column] = value;
    }

    public void setDate(int column, int year, int month, int day) throws TableauException {
        values[column] = java.time.LocalDate.of(year, month, day);
    }

    /** frac is in 1/10000 seconds. */
    public void setDateTime(int column, int year, int month, int day, int hour, int min, int sec, int frac)
            throws TableauException {
        values[column] = java.time.LocalDateTime.of(year, month, day, hour, min, sec, frac * 100000);
    }

    public void setDuration(int column, int day, int hour, int minute, int second, int frac) throws TableauException {
        values[column] = java.time.Duration.ofDays(day).plusHours(hour).plusMinutes(minute).plusSeconds(second)
                .plusNanos(frac * 100000L);
    }

    @Override
    public void close() {
    }
}
