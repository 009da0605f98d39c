package com.pelvonia.asteria.flowlibrary2.component.network;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * List table model class definition.
 */
class ListTableModel extends AbstractTableModel {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -1075735490509221920L;

    /** Work table data. */
    private List<String> _list;
    /** Work header names. */
    private String[] _columnNames;

    /**
     * Constructor.
     * @param list Property option list.
     * @param columnName Column name.
     */
    protected ListTableModel(List<String> list, String columnName) {
        // Keeps the given list by reference. setList and removeFromList change what the table
        // shows without copying.
        _list = list;
        _columnNames = new String[] { columnName };
    }

    /**
     * Getter method for selected row name.
     * @param row row index
     * @return Selected row name.
     */
    protected String getSelectedName(int row) {
        // Row indexes the current, possibly filtered, list, so it must come from the table after
        // the latest setList.
        return _list.get(row);
    }

    /**
     * Getter method for branch index.
     * @param branch branch name
     * @return branch index
     */
    protected int getRowIndexOf(String branch) {
        // Returns -1 when the name is not in the current list.
        return _list.indexOf(branch);
    }

    /**
     * Getter method for row count.
     */
    @Override
    public int getRowCount() {
        return _list.size();
    }

    /**
     * Getter method for column count.
     */
    @Override
    public int getColumnCount() {
        return _columnNames.length;
    }

    /**
     * Getter method for column name.
     */
    @Override
    public String getColumnName(int column) {
        return _columnNames[column];
    }

    /**
     * Getter method for value at row.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Only one column exists, so columnIndex is not checked. A row past the current list size
        // throws.
        if (rowIndex < _list.size()) {
            return _list.get(rowIndex);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Sets the list shown by the table.
     * @param list New table data.
     */
    protected void setList(List<String> list) {
        _list = list;
        fireTableDataChanged();
    }

    /**
     * Remove element from list.
     * @param branchName The name of the branch to remove.
     */
    protected void removeFromList(String branchName) {
        // Removes the first equal entry from whichever list is current, filtered or not, then
        // refreshes the table.
        _list.remove(branchName);
        setList(_list);
    }
}
