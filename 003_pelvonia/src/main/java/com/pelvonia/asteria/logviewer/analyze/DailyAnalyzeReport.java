/*
 * Serializes the daily statistics table model as comma-separated text. The header comes from the
 * static column-name array of AnalyzeTableModelEx. The body has one line per model row, with its
 * cell values joined by commas. write builds the optional header and the body in one buffer and
 * writes it once, leaving flushing and closing to the caller.
 */
package com.pelvonia.asteria.logviewer.analyze;

import com.pelvonia.asteria.logviewer.table.AnalyzeTableModelEx;
import com.jidesoft.grid.AbstractMultiTableModel;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>DailyAnalyzeReport</code> class presents the content of analyze
 * result for daily statistics.
 * 
 * @see Report
 * @see AnalyzeTableModelEx
 */
public class DailyAnalyzeReport implements Report {

    /**
     * Rows are read from the model only when toString runs, so the report shows what the model
     * holds at write time, not at construction.
     */
    private AbstractMultiTableModel _model;

    /**
     * Create a <code>DailyAnalyzeReport</code> with specific daily statistics
     * table <code>model</code>.
     * 
     * @param model
     *            statistics table model
     */
    public DailyAnalyzeReport(AnalyzeTableModelEx model) {
        _model = model;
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
            // The column count is read again for each row. If the count is zero, nothing is
            // appended for that row, not even a newline.
            int columnCount = _model.getColumnCount();
            for (int j = 0; j < columnCount; j++) {
                // Values go through StringBuffer.append(Object), so a null cell becomes the text
                // "null" and a value containing a comma is written unquoted.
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

    /** create comma separated TableHeader */
    public String getHeader() {
        StringBuffer buf = new StringBuffer(128);

        // Names come from the static array, not from the model's getColumnCount, so header and
        // rows line up only while both have the same count. With names A, B and C the result is
        // "A,B,C\n".
        int columnCount = AnalyzeTableModelEx.COLUMN_NAMES.length;
        for (int i = 0; i < columnCount; i++) {
            buf.append(AnalyzeTableModelEx.COLUMN_NAMES[i]);
            if (i < columnCount - 1) {
                buf.append(",");
            } else {
                buf.append('\n');
            }
        }

        return buf.toString();
    }

}
