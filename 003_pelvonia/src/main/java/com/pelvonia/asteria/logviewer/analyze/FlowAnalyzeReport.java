/*
 * Writes the flow analysis sub-table model as comma-separated text. It holds whatever rows the
 * model has for its current time range, such as the interval last selected in the analyze dialog.
 * The header joins the model class's static column names with commas, and each row joins its cell
 * values the same way and ends with a newline. write concatenates header and body and hands them
 * to the writer in one call, without closing it.
 */
package com.pelvonia.asteria.logviewer.analyze;

import com.pelvonia.asteria.logviewer.table.AnalyzeSubTableModel;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>FlowAnalyzeReport</code> class defines the flow execute analyze
 * report for each time interval.
 * 
 * @see Report
 * @see AnalyzeSubTableModel
 */
public class FlowAnalyzeReport implements Report {

    private AnalyzeSubTableModel _model;

    /**
     * Create report for flow analyze
     * 
     * @param model
     *            flow analyze table model
     */
    public FlowAnalyzeReport(AnalyzeSubTableModel model) {
        _model = model;
    }

    public String getHeader() {
        StringBuffer buf = new StringBuffer(128);

        // The header width is the static name count, independent of the live model's column count.
        int columnCount = AnalyzeSubTableModel.COLUMN_NAMES.length;
        for (int i = 0; i < columnCount; i++) {
            buf.append(AnalyzeSubTableModel.COLUMN_NAMES[i]);
            if (i < columnCount - 1) {
                buf.append(",");
            } else {
                buf.append('\n');
            }
        }

        return buf.toString();
    }

    public void write(Writer writer, boolean header) throws IOException {
        StringBuffer buf = new StringBuffer(256);

        if (header) {
            buf.append(getHeader());
        }

        buf.append(toString());
        writer.write(buf.toString());
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(256);
        int rowCount = _model.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Re-read per row; a zero count appends nothing for that row, and an empty model
            // yields an empty body.
            int columnCount = _model.getColumnCount();
            for (int j = 0; j < columnCount; j++) {
                // Cells are appended via append(Object): a null becomes "null" and commas inside
                // values are not escaped.
                buf.append(_model.getValueAt(i, j));
                if (j < columnCount - 1) {
                    buf.append(",");
                } else {
                    buf.append('\n');
                }
            }
        }
        return buf.toString();
    }
}
