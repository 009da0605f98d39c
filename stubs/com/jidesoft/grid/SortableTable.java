/*
 * Stand-in for com.jidesoft.grid.SortableTable of the commercial JIDE Grids (no registry serves
 * it). A table over a SortableTableModel; a click on a column header sorts by that column,
 * ascending, then descending, then back to the model order.
 */
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class SortableTable extends JideTable {
    private MouseAdapter _headerListener;

    public SortableTable(TableModel model) {
        super(model instanceof SortableTableModel ? model : new SortableTableModel(model));
        _headerListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) {
                    return;
                }
                JTableHeader header = (JTableHeader) e.getSource();
                if (header.getResizingColumn() != null || header.getCursor().getType() != java.awt.Cursor.DEFAULT_CURSOR) {
                    return;
                }
                int viewColumn = header.columnAtPoint(e.getPoint());
                if (viewColumn >= 0) {
                    toggleSort(convertColumnIndexToModel(viewColumn));
                }
            }
        };
        installHeaderListener();
    }

    public void setTableHeader(JTableHeader header) {
        if (getTableHeader() != null && _headerListener != null) {
            getTableHeader().removeMouseListener(_headerListener);
        }
        super.setTableHeader(header);
        installHeaderListener();
    }

    private void installHeaderListener() {
        if (_headerListener != null && getTableHeader() != null) {
            getTableHeader().removeMouseListener(_headerListener);
            getTableHeader().addMouseListener(_headerListener);
        }
    }

    private void toggleSort(int column) {
        if (!(getModel() instanceof SortableTableModel)) {
            return;
        }
        SortableTableModel model = (SortableTableModel) getModel();
        // This stub sorts one column at a time and ignores modifier keys, unlike JIDE Grids, where
        // a Ctrl-click on a header adds that column to a multi-column sort.
        if (model.getSortedColumn() != column) {
            model.sortColumn(column, true);
        } else if (model.isAscending()) {
            model.sortColumn(column, false);
        } else {
            model.unsort();
        }
    }
}
