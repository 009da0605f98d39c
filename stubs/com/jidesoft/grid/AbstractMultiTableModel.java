/*
 * Stand-in for com.jidesoft.grid.AbstractMultiTableModel of the commercial JIDE Grids (no registry
 * serves it). A table model whose columns are split by getColumnType into the row header table
 * (HEADER_COLUMN), the main table (REGULAR_COLUMN) and the row footer table (FOOTER_COLUMN) of a
 * TableScrollPane.
 */
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractMultiTableModel extends AbstractTableModel {
    public static final int REGULAR_COLUMN = 0;
    public static final int HEADER_COLUMN = 1;
    public static final int FOOTER_COLUMN = 2;

    /** Which of the three tables shows the column; every column is regular unless overridden. */
    public int getColumnType(int column) {
        return REGULAR_COLUMN;
    }

    /** Index of the table (within one column type) that shows the column. */
    public int getTableIndex(int column) {
        return 0;
    }
}
