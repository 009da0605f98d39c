/*
 * Stand-in for com.jidesoft.grid.SortableTableModel of the commercial JIDE Grids (no registry
 * serves it). Shows the rows of the wrapped model in the order of one sorted column. A column is
 * sortable when getComparator returns a comparator for it; the comparator is given cell values.
 */
package com.jidesoft.grid;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortableTableModel extends AbstractTableModel implements TableModelWrapper, TableModelListener {
    private TableModel _model;
    /** View row to actual row; null while unsorted. */
    private Integer[] _indexes;
    private int _sortColumn = -1;
    private boolean _ascending = true;

    public SortableTableModel(TableModel model) {
        _model = model;
        _model.addTableModelListener(this);
    }

    public TableModel getActualModel() {
        return _model;
    }

    /**
     * Comparator for the values of a column, or null if the column cannot be sorted. Comparable
     * values compare naturally, others by their text; nulls come first.
     */
    protected Comparator getComparator(int column) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    return o1 == null ? (o2 == null ? 0 : -1) : 1;
                }
                if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
                    return ((Comparable) o1).compareTo(o2);
                }
                return o1.toString().compareTo(o2.toString());
            }
        };
    }

    public boolean isColumnSortable(int column) {
        return getComparator(column) != null;
    }

    public int getSortedColumn() {
        return _sortColumn;
    }

    public boolean isAscending() {
        return _ascending;
    }

    /** Sorts by the column (an actual model index); a column without comparator is ignored. */
    public void sortColumn(int column, boolean ascending) {
        if (getComparator(column) == null) {
            return;
        }
        _sortColumn = column;
        _ascending = ascending;
        sort();
        fireTableDataChanged();
    }

    /** Back to the order of the wrapped model. */
    public void unsort() {
        _sortColumn = -1;
        _indexes = null;
        fireTableDataChanged();
    }

    private void sort() {
        Comparator comp = _sortColumn < 0 || _sortColumn >= _model.getColumnCount() ? null : getComparator(_sortColumn);
        if (comp == null) {
            _sortColumn = -1;
            _indexes = null;
            return;
        }
        final Comparator c = comp;
        Integer[] idx = new Integer[_model.getRowCount()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = Integer.valueOf(i);
        }
        Arrays.sort(idx, new Comparator<Integer>() {
            public int compare(Integer r1, Integer r2) {
                int ret = c.compare(_model.getValueAt(r1.intValue(), _sortColumn), _model.getValueAt(r2.intValue(), _sortColumn));
                return _ascending ? ret : -ret;
            }
        });
        _indexes = idx;
    }

    /** Row of the wrapped model shown at the given row. */
    public int getActualRowAt(int row) {
        if (_indexes == null || row < 0 || row >= _indexes.length) {
            return row;
        }
        return _indexes[row].intValue();
    }

    public void tableChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            _sortColumn = -1;
            _indexes = null;
            fireTableStructureChanged();
            return;
        }
        if (_indexes == null) {
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
            return;
        }
        sort();
        fireTableDataChanged();
    }

    public int getRowCount() {
        return _model.getRowCount();
    }

    public int getColumnCount() {
        return _model.getColumnCount();
    }

    public String getColumnName(int column) {
        return _model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return _model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return _model.isCellEditable(getActualRowAt(row), column);
    }

    public Object getValueAt(int row, int column) {
        return _model.getValueAt(getActualRowAt(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        _model.setValueAt(value, getActualRowAt(row), column);
    }
}
