/*
 * Builds the main analysis grid from a per-interval model plus a one-row totals model shown
 * beneath it. createTable turns on nested headers, which is what lets the constructor cast the
 * header to NestedTableHeader. Column groups then label the maximum-execution, log-level and
 * execution-setting columns. Column widths are tuned, and a "Total" label fills the lower left
 * corner beside the totals row.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.logviewer.resource.Resource;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableScrollPane;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class AnalyzeMainTable extends TableScrollPane {
    public AnalyzeMainTable(AnalyzeTableModelEx model, AnalyzeTableTotalModel totalModel) {
        super(model, totalModel, true);

        JTable table = getMainTable();
        TableColumnChooser.install(table);
        // The row-header table holds the model's type-1 column, the time range, and it is widened
        // to 100 here.
        getRowHeaderTable().getColumnModel().getColumn(0).setPreferredWidth(100);

        TableColumnModel cm = table.getColumnModel();
        NestedTableHeader header = (NestedTableHeader)table.getTableHeader();
        // Indexes count main-table columns, which start after the row-header time column, so 1 and
        // 2 are the maximum time and its flow name.
        TableColumnGroup group = new TableColumnGroup(Resource.getString("AnalyzeTable.ExecuteMax"));
        group.add(cm.getColumn(1));
        group.add(cm.getColumn(2));
        header.addColumnGroup(group);

        // Main-table columns 4 and 5 are the warning and error counts.
        group = new TableColumnGroup(Resource.getString("AnalyzeTable.LogLevel"));
        group.add(cm.getColumn(4));
        group.add(cm.getColumn(5));
        header.addColumnGroup(group);

        // Columns 6 to 10 are the URL, SOAP, SCH, MAIL and FTP counts; the last column stays
        // outside every group.
        group = new TableColumnGroup(Resource.getString("AnalyzeTable.ExecuteSetting"));
        group.add(cm.getColumn(6));
        group.add(cm.getColumn(7));
        group.add(cm.getColumn(8));
        group.add(cm.getColumn(9));
        group.add(cm.getColumn(10));
        header.addColumnGroup(group);

        TableColumnModel colModel = getMainTable().getColumnModel();

        // COLUMN_NAMES has 13 entries, so i runs from 6 to 11, which narrows every count column
        // from URL through the last main-table column.
        for (int i = 6;
                i < AnalyzeTableModelEx.COLUMN_NAMES.length - 1; i ++) {
            colModel.getColumn(i).setPreferredWidth(40);
        }
        // The flow name column is widened because it holds text rather than a count.
        colModel.getColumn(2).setPreferredWidth(150);

        JLabel label = new JLabel(Resource.getString("AnalyzeTable.Total"));
        // 11 equals SwingConstants.TRAILING, which aligns the total label toward the totals row
        // beside it.
        label.setHorizontalAlignment(11);
        label.setVerticalAlignment(SwingConstants.TOP);

        setCorner(TableScrollPane.LOWER_LEFT_CORNER, label);

        // 全カラムを表示枠に合わせる
        getMainTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    /**
     * The superclass creates its tables through this method, so every table it builds gets a
     * nested header.
     */
    protected JTable createTable(TableModel model, boolean sortable) {
        JideTable table = (JideTable)super.createTable(model, sortable);
        table.setNestedTableHeader(true);

        return table;
    }
}
