/*
 * Stand-in for com.jidesoft.grid.TableColumnGroup of the commercial JIDE Grids (no registry serves
 * it). A named group of columns shown by a NestedTableHeader as one cell above its columns.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

public class TableColumnGroup {
    private Object _headerValue;
    private List<TableColumn> _columns = new ArrayList<TableColumn>();

    public TableColumnGroup(String text) {
        _headerValue = text;
    }

    public Object getHeaderValue() {
        return _headerValue;
    }

    public void add(TableColumn column) {
        if (column != null && !_columns.contains(column)) {
            _columns.add(column);
        }
    }

    public boolean contains(TableColumn column) {
        return _columns.contains(column);
    }

    public List<TableColumn> getColumns() {
        return _columns;
    }
}
