/*
 * Stand-in for com.jidesoft.grid.JideTable of the commercial JIDE Grids (no registry serves it).
 * A JTable that can use a NestedTableHeader, whose column groups span header cells.
 */
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class JideTable extends JTable {
    private boolean _nestedTableHeader;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    public boolean isNestedTableHeader() {
        return _nestedTableHeader;
    }

    /** On: the header becomes a NestedTableHeader; off: a plain header. */
    public void setNestedTableHeader(boolean nested) {
        if (nested == _nestedTableHeader) {
            return;
        }
        _nestedTableHeader = nested;
        JTableHeader header = nested ? new NestedTableHeader(getColumnModel()) : new JTableHeader(getColumnModel());
        setTableHeader(header);
        configureEnclosingScrollPane();
    }

    protected JTableHeader createDefaultTableHeader() {
        return _nestedTableHeader ? new NestedTableHeader(columnModel) : super.createDefaultTableHeader();
    }
}
