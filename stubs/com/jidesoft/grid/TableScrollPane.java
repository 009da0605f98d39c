/*
 * Stand-in for com.jidesoft.grid.TableScrollPane of the commercial JIDE Grids (no registry serves
 * it). Shows one table model in up to three tables that share rows and selection: the row header
 * table (columns of type HEADER_COLUMN of an AbstractMultiTableModel), the main table (regular
 * columns) and the row footer table (FOOTER_COLUMN). A second model, if given, is shown below the
 * main table as the column footer. Tables are made by createTable; sortable tables sort on a
 * header click, all tables together.
 */
package com.jidesoft.grid;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import com.jidesoft.swing.JideScrollPane;

public class TableScrollPane extends JideScrollPane {
    private TableModel _model;
    private TableModel _footerModel;
    private JTable _mainTable;
    private JTable _rowHeaderTable;
    private JTable _rowFooterTable;
    private JTable _columnFooterTable;

    public TableScrollPane(TableModel model) {
        this(model, null, false);
    }

    public TableScrollPane(TableModel model, boolean sortable) {
        this(model, null, sortable);
    }

    public TableScrollPane(TableModel model, TableModel footerModel, boolean sortable) {
        _model = model;
        _footerModel = footerModel;
        TableModel shown = model;
        if (sortable && !(model instanceof SortableTableModel)) {
            shown = new SortableTableModel(model);
        }
        _mainTable = createTable(shown, sortable);
        _rowHeaderTable = createTable(_mainTable.getModel(), sortable);
        _rowFooterTable = createTable(_mainTable.getModel(), sortable);
        ListSelectionModel selection = _mainTable.getSelectionModel();
        _rowHeaderTable.setSelectionModel(selection);
        _rowFooterTable.setSelectionModel(selection);
        setViewportView(_mainTable);
        if (footerModel != null) {
            _columnFooterTable = createTable(footerModel, false);
            _columnFooterTable.setTableHeader(null);
            setColumnFooterView(_columnFooterTable);
        }
        layoutColumns();
        shown.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    layoutColumns();
                }
            }
        });
    }

    /** Makes one of the tables. Subclasses may return their own JTable for the given model. */
    protected JTable createTable(TableModel model, boolean sortable) {
        return sortable ? new SortableTable(model) : new JideTable(model);
    }

    public JTable getMainTable() {
        return _mainTable;
    }

    public JTable getRowHeaderTable() {
        return _rowHeaderTable;
    }

    public JTable getRowFooterTable() {
        return _rowFooterTable;
    }

    public JTable getColumnFooterTable() {
        return _columnFooterTable;
    }

    /** Column type of a model column; the model is unwrapped down to the multi-table model. */
    private int getColumnType(int column) {
        TableModel m = _model;
        while (m instanceof TableModelWrapper && !(m instanceof AbstractMultiTableModel)) {
            m = ((TableModelWrapper) m).getActualModel();
        }
        if (m instanceof AbstractMultiTableModel) {
            return ((AbstractMultiTableModel) m).getColumnType(column);
        }
        return AbstractMultiTableModel.REGULAR_COLUMN;
    }

    private TableColumnModel createColumnModel(TableModel model, int type) {
        TableColumnModel cm = new DefaultTableColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            int t = model == _footerModel && model.getColumnCount() != _model.getColumnCount()
                ? AbstractMultiTableModel.REGULAR_COLUMN : getColumnType(i);
            if (t == type) {
                TableColumn col = new TableColumn(i);
                col.setHeaderValue(model.getColumnName(i));
                cm.addColumn(col);
            }
        }
        return cm;
    }

    /** Rebuilds the column split of all tables from the model. */
    private void layoutColumns() {
        install(_mainTable, createColumnModel(_mainTable.getModel(), AbstractMultiTableModel.REGULAR_COLUMN));
        install(_rowHeaderTable, createColumnModel(_rowHeaderTable.getModel(), AbstractMultiTableModel.HEADER_COLUMN));
        install(_rowFooterTable, createColumnModel(_rowFooterTable.getModel(), AbstractMultiTableModel.FOOTER_COLUMN));
        if (_columnFooterTable != null) {
            install(_columnFooterTable, createColumnModel(_footerModel, AbstractMultiTableModel.REGULAR_COLUMN));
        }
        if (_rowHeaderTable.getColumnCount() > 0) {
            setRowHeaderView(fixWidth(_rowHeaderTable));
            setCorner(UPPER_LEFT_CORNER, _rowHeaderTable.getTableHeader());
        } else if (getRowHeader() != null) {
            getRowHeader().setView(null);
        }
        if (_rowFooterTable.getColumnCount() > 0) {
            setRowFooterView(fixWidth(_rowFooterTable));
            setCorner(UPPER_RIGHT_CORNER, _rowFooterTable.getTableHeader());
        } else if (getRowFooter() != null) {
            getRowFooter().setView(null);
        }
        revalidate();
        repaint();
    }

    private void install(JTable table, TableColumnModel cm) {
        ListSelectionModel selection = table.getSelectionModel();
        table.setAutoCreateColumnsFromModel(false);
        table.setColumnModel(cm);
        table.setSelectionModel(selection);
        if (table != _mainTable) {
            table.setRowHeight(_mainTable.getRowHeight());
        }
        if (table == _mainTable && cm != null) {
            cm.addColumnModelListener(new FooterWidthSync());
        }
    }

    private JTable fixWidth(JTable table) {
        Dimension d = table.getPreferredSize();
        table.setPreferredScrollableViewportSize(new Dimension(d.width, d.height));
        return table;
    }

    /** Keeps the widths of the column footer equal to those of the main table. */
    private class FooterWidthSync implements TableColumnModelListener {
        public void columnMarginChanged(ChangeEvent e) { sync(); }
        public void columnAdded(TableColumnModelEvent e) { sync(); }
        public void columnRemoved(TableColumnModelEvent e) { sync(); }
        public void columnMoved(TableColumnModelEvent e) { sync(); }
        public void columnSelectionChanged(ListSelectionEvent e) { }

        private void sync() {
            if (_columnFooterTable == null) {
                return;
            }
            TableColumnModel main = _mainTable.getColumnModel();
            TableColumnModel foot = _columnFooterTable.getColumnModel();
            for (int i = 0; i < main.getColumnCount(); i++) {
                int modelIndex = main.getColumn(i).getModelIndex();
                for (int j = 0; j < foot.getColumnCount(); j++) {
                    TableColumn fc = foot.getColumn(j);
                    if (fc.getModelIndex() == modelIndex) {
                        fc.setPreferredWidth(main.getColumn(i).getWidth());
                        fc.setWidth(main.getColumn(i).getWidth());
                    }
                }
            }
            _columnFooterTable.setPreferredScrollableViewportSize(
                new Dimension(_mainTable.getPreferredSize().width, _columnFooterTable.getPreferredSize().height));
            JViewport vp = getColumnFooter();
            if (vp != null) {
                vp.revalidate();
            }
        }
    }
}
