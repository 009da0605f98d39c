/*
 * Shows one row per time interval from an analysis result: the interval, counts of flow executions
 * and events by kind, the longest execution and its flow, and the concurrent execution count. Rows
 * come from the event-count result's keys. Each row spans from the previous key, or 00:00:00 for
 * the first row, to its own key. The flow-execute and same-time results are read with the same row
 * index. getFromTime, getToTime and getMaxRow give other code the interval bounds and the row
 * holding a column's maximum, which the totals model relies on.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.analyze.EventCountData;
import com.pelvonia.asteria.log.analyze.EventCountResult;
import com.pelvonia.asteria.log.analyze.FlowExecuteResult;
import com.pelvonia.asteria.log.analyze.SameTimeCountResult;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.jidesoft.grid.AbstractMultiTableModel;

import java.util.HashMap;
import java.util.Map;

public class AnalyzeTableModelEx extends AbstractMultiTableModel {
    public final static int COL_TIME = 0;
    public final static int COL_EXECUTE_COUNT = 1;
    public final static int COL_MAX_TIME = 2;
    public final static int COL_FLOW_NAME = 3;
    public final static int COL_EXECUTE_SAME_COUNT = 4;
    public final static int COL_WARNING_COUNT = 5;
    public final static int COL_ERROR_COUNT = 6;
    public final static int COL_URL_COUNT = 7;
    public final static int COL_SOAP_COUNT = 8;
    public final static int COL_SCH_COUNT = 9;
    public final static int COL_MAIL_COUNT = 10;
    public final static int COL_FTP_COUNT = 11;
    public final static int COL_CASH_COUNT = 12;

    /**
     * The order must match the COL_ constants; AnalyzeMainTable also uses the length of this array
     * to size columns.
     */
    public static final String[] COLUMN_NAMES = new String[] {
        Resource.getString("AnalyzeTable.Time"),
        Resource.getString("AnalyzeTable.Execute"),
        Resource.getString("AnalyzeTable.ExecuteTime"),
        Resource.getString("AnalyzeTable.FlowName"),
        Resource.getString("AnalyzeTable.SameExec"),
        Resource.getString("AnalyzeTable.Warning"),
        Resource.getString("AnalyzeTable.Error"),
        Resource.getString("AnalyzeTable.URL"),
        Resource.getString("AnalyzeTable.SOAP"),
        Resource.getString("AnalyzeTable.SCH"),
        Resource.getString("AnalyzeTable.MAIL"),
        Resource.getString("AnalyzeTable.FTP"),
        Resource.getString("AnalyzeTable.Cash")
    };

    /**
     * Maps a column index, written as a decimal string, to the event key read from EventCountData;
     * it covers every column that getValueAt reads that way.
     */
    private static Map _map = new HashMap();

    static {
        _map.put(Integer.toString(COL_EXECUTE_COUNT), "FLOW_EXECUTE_COUNT");
        _map.put(Integer.toString(COL_URL_COUNT), "FLOW_URL_EXECUTE_COUNT");
        _map.put(Integer.toString(COL_SOAP_COUNT), "FLOW_SOAP_EXECUTE_COUNT");
        _map.put(Integer.toString(COL_SCH_COUNT), "FLOW_SCH_EXECUTE_COUNT");
        _map.put(Integer.toString(COL_MAIL_COUNT), "FLOW_MAIL_EXECUTE_COUNT");
        _map.put(Integer.toString(COL_FTP_COUNT), "FLOW_FTP_EXECUTE_COUNT");
        _map.put(Integer.toString(COL_CASH_COUNT), "FLOW_CASH_COUNT");
        _map.put(Integer.toString(COL_WARNING_COUNT), "FLOW_WARNING_COUNT");
        _map.put(Integer.toString(COL_ERROR_COUNT), "FLOW_ERROR_COUNT");
    }

    private AnalyzeResult _result;
    private FlowExecuteResult _flowResult;
    private EventCountResult _eventResult;
    private SameTimeCountResult _sameResult;

    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    /**
     * Row count is the number of keys in the event-count result, and 0 before any result is set.
     */
    public int getRowCount() {
        return (_result == null) ? 0
                : _result.getResult(EventCountResult.class.getName()).getKeySize();
    }

    /**
     * Returns null before any result is set.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (_result == null) return null;

        if (columnIndex == COL_TIME) {
            // Keys "01:00:00" and "02:00:00" give rows "00:00:00 - 01:00:00" and "01:00:00 -
            // 02:00:00".
            if (rowIndex - 1 < 0) {
                return "00:00:00 - " + _eventResult.getKey(rowIndex);

            } else {
                return _eventResult.getKey(rowIndex - 1) + " - " +_eventResult.getKey(rowIndex);
            }

        } else if (columnIndex == COL_MAX_TIME) {
            return _flowResult.getFlowExecuteMaxTime(rowIndex);
        } else if (columnIndex == COL_FLOW_NAME) {
            return _flowResult.getFlowNameOfExecuteMaxTime(rowIndex);
        } else if (columnIndex == COL_EXECUTE_SAME_COUNT) {
            return _sameResult.getCount(rowIndex);
        }

        // The execution count and the event-count columns look up their event key through _map.
        EventCountData data = _eventResult.getEventCountData(rowIndex);
        return data.getCount((String)_map.get(Integer.toString(columnIndex)));
    }

    /**
     * A null result keeps the previous result and only refreshes listeners.
     */
    public void setAnalyzeResult(AnalyzeResult result) {
        if (result != null) {
            _result = result;

            _eventResult
                = (EventCountResult)_result.getResult(EventCountResult.class.getName());
            _flowResult
                = (FlowExecuteResult)_result.getResult(FlowExecuteResult.class.getName());
            _sameResult
                = (SameTimeCountResult)_result.getResult(SameTimeCountResult.class.getName());
        }

        fireTableDataChanged();
    }

    public int getColumnType(int column) {
        if (column == COL_TIME) {
            return 1;
        }

        return 0;
    }

    public int getTableIndex(int columnIndex) {
        return 0;
    }

    /**
     * getMaxRow casts what it reads to Long for the maximum-time column and to Integer for the
     * other columns, matching these classes.
     */
    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex == COL_TIME || columnIndex == COL_FLOW_NAME) {
            return String.class;

        } else if (columnIndex == COL_MAX_TIME) {
            return Long.class;
        }

        return Integer.class;
    }

    /**
     * Start of the row's interval, by the same rule as the time column; getToTime gives the end.
     */
    public String getFromTime(int row) {
        if (row - 1 < 0) {
            return "00:00:00";

        } else {
            return _eventResult.getKey(row - 1);
        }
    }

    public String getToTime(int row) {
        return _eventResult.getKey(row);
    }

    /**
     * Returns the first row holding the strictly largest value, so values 3, 7, 7 give row 1; if
     * every value is 0 or less, or there are no rows, it returns 0. The flow name column ranks
     * rows by maximum time, so the name returned belongs to the longest run.
     */
    public int getMaxRow(int col) {
        int row = 0;

        if (col == COL_MAX_TIME || col == COL_FLOW_NAME) {
            long num = 0;

            for (int i = 0; i < getRowCount(); i ++) {
                long n = Long.class.cast(getValueAt(i, COL_MAX_TIME));
                if (num < n) {
                    num = n;
                    row = i;
                }
            }

        } else {
            int num = 0;

            for (int i = 0; i < getRowCount(); i ++) {
                int n = ((Integer)getValueAt(i, col)).intValue();
                if (num < n) {
                    num = n;
                    row = i;
                }
            }
        }
        return row;
    }
}
