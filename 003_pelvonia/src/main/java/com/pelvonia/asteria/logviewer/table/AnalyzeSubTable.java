/*
 * Shows an AnalyzeSubTableModel in a scroll pane. The flow-name row-header column is widened to
 * 200, a column chooser is added and all columns fit the view. The model stays available to
 * callers through getAnalyzeSubTableModel.
 */
package com.pelvonia.asteria.logviewer.table;

import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableScrollPane;

import javax.swing.JTable;

public class AnalyzeSubTable extends TableScrollPane {
    private AnalyzeSubTableModel _model;

    public AnalyzeSubTable(AnalyzeSubTableModel model) {
        super(model);

        _model = model;

        getRowHeaderTable().getColumnModel().getColumn(0).setPreferredWidth(200);

        JTable table = getMainTable();
        TableColumnChooser.install(table);

        // 全カラムを表示枠に合わせる
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    public AnalyzeSubTableModel getAnalyzeSubTableModel() {
        return _model;
    }
}
