/*
 * Shows an array of flow execution records, one row per record, with columns for thread name,
 * start time, end time and execution time. fireTableDataChanged(FlowExecuteInfo[]) replaces the
 * array and refreshes the view. A missing end time, or an execution time of -1, shows as an empty
 * string.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.log.analyze.FlowExecuteInfo;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.jidesoft.grid.AbstractMultiTableModel;

public class AnalyzeDetailTableModel extends AbstractMultiTableModel {
    public final static int COL_THREAD_NAME = 0;
    public final static int COL_START_TIME = 1;
    public final static int COL_END_TIME = 2;
    public final static int COL_EXECUTE_TIME = 3;

    /**
     * Header labels come from the resource bundle in the same order as the COL_ constants, and the
     * array length sets the column count.
     */
    private static final String[] COLUMN_NAMES = new String[] {
        Resource.getString("AnalyzeTable.ThreadName"),
        Resource.getString("AnalyzeTable.StartTime"),
        Resource.getString("AnalyzeTable.EndTime"),
        Resource.getString("AnalyzeTable.ExecuteTime")
    };

    /**
     * May be null, and then the table has no rows.
     */
    private FlowExecuteInfo[] _flowInfoes;

    public AnalyzeDetailTableModel(FlowExecuteInfo[] flowInfoes) {
        _flowInfoes = flowInfoes;
    }

    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    /**
     * Every column gets type 0, unlike the sub and main models, which give their first column type
     * 1 and then size it through getRowHeaderTable().
     */
    public int getColumnType(int col) {
          return 0;
    }

    public int getTableIndex(int col) {
        return 0;
    }

    public int getRowCount() {
        if (_flowInfoes == null) return 0;

        return _flowInfoes.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex is expected to be below getRowCount, so the array is non-null whenever a row is
        // requested.
        FlowExecuteInfo info = _flowInfoes[rowIndex];

        if (columnIndex == COL_THREAD_NAME) {
            return info.getThreadName();

        } else if (columnIndex == COL_START_TIME) {
            return info.getStartTime();

        } else if (columnIndex == COL_END_TIME) {
            String end = info.getEndTime();

            if (end == null) {
                return "";
            } else {
                return end;
            }

        } else if (columnIndex == COL_EXECUTE_TIME) {
            long exec = info.getExecuteTime();

            // -1 marks an execution with no measured time, and it shows as blank rather than as a
            // number.
            if (exec == -1) {
                return "";
            } else {
                return Long.toString(exec);
            }
        }

        return "";
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex == COL_EXECUTE_TIME) {
            return Long.class;
        }

        return String.class;
    }

    /**
     * The new array is stored before listeners are notified, so views that read after the event
     * see the new rows; passing null empties the table.
     */
    public void fireTableDataChanged(FlowExecuteInfo[] infoes) {
        _flowInfoes = infoes;

        super.fireTableDataChanged();
    }
}
