/*
 * Wraps an AnalyzeDetailTableModel in a scroll pane, widens the first column to 200, adds a column
 * chooser and stretches all columns to fill the view.
 */
package com.pelvonia.asteria.logviewer.table;

import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableScrollPane;

import javax.swing.JTable;

public class AnalyzeDetailTable extends TableScrollPane {
    public AnalyzeDetailTable(AnalyzeDetailTableModel model) {
        super(model);

        getMainTable().getColumnModel().getColumn(0).setPreferredWidth(200);
        TableColumnChooser.install(getMainTable());
        getMainTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
}
