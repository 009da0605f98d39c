/*
 * Supplies the single totals row shown under the main analysis table. Its columns mirror
 * AnalyzeTableModelEx without the time column. The execution count and event-count columns are
 * summed over every event-count record. The maximum time, its flow name and the concurrent count
 * come from the main model's row with the largest value, found through getMaxRow. Sums use this
 * model's own event result while the maxima read the main model, so the row is consistent only
 * when both hold the same result.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.analyze.EventCountData;
import com.pelvonia.asteria.log.analyze.EventCountResult;
import com.pelvonia.asteria.log.analyze.FlowExecuteResult;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.jidesoft.grid.AbstractMultiTableModel;

import java.util.HashMap;
import java.util.Map;

public class AnalyzeTableTotalModel extends AbstractMultiTableModel {
    private AnalyzeTableModelEx _model;

    /**
     * Each index is one less than the matching AnalyzeTableModelEx constant because the time
     * column is absent; COL_WARNING_COUNT 4 here is 5 there.
     */
    private static final int COL_EXECUTE_COUNT = 0;
    private static final int COL_MAX_TIME = 1;
    private static final int COL_FLOW_NAME = 2;
    private static final int COL_EXECUTE_SAME_COUNT = 3;
    private static final int COL_WARNING_COUNT = 4;
    private static final int COL_ERROR_COUNT = 5;
    private static final int COL_URL_COUNT = 6;
    private static final int COL_SOAP_COUNT = 7;
    private static final int COL_SCH_COUNT = 8;
    private static final int COL_MAIL_COUNT = 9;
    private static final int COL_FTP_COUNT = 10;
    private static final int COL_CASH_COUNT = 11;

    // 実行時間・フロー名・同時実行回数は最大の行の値で、その他はすべて加算
    private static final String[] COLUMN_NAMES = new String[] {
        Resource.getString("AnalyzeTable.Execute"),
        Resource.getString("AnalyzeTable.MaxTime"),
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
     * The same event keys as the main model, keyed by this model's indexes.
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

    public AnalyzeTableTotalModel(AnalyzeTableModelEx model) {
        _model = model;
    }

    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    public int getColumnType(int col) {
        return 0;
    }

    public int getTableIndex(int col) {
        return 0;
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public int getRowCount() {
        return 1;
    }

    /**
     * Returns an empty string until a result is set. Index 0, and 4 through 11, are summed; 1 to 3
     * take the main model's maximum row.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (_result == null) return "";

        if (columnIndex == COL_EXECUTE_COUNT || columnIndex >= COL_WARNING_COUNT) {
            return getTotalCount(columnIndex);

        } else if (columnIndex == COL_MAX_TIME) {
            int row = _model.getMaxRow(AnalyzeTableModelEx.COL_MAX_TIME);
            return _model.getValueAt(row, AnalyzeTableModelEx.COL_MAX_TIME);

        } else if (columnIndex == COL_FLOW_NAME) {
            // The flow name comes from the row with the longest maximum time, so it matches the
            // time shown in column 1.
            int row = _model.getMaxRow(AnalyzeTableModelEx.COL_MAX_TIME);
            return _model.getValueAt(row, AnalyzeTableModelEx.COL_FLOW_NAME);

        } else if (columnIndex == COL_EXECUTE_SAME_COUNT) {
            int row = _model.getMaxRow(AnalyzeTableModelEx.COL_EXECUTE_SAME_COUNT);
            return _model.getValueAt(row, AnalyzeTableModelEx.COL_EXECUTE_SAME_COUNT);
        }

        return "";
    }

    /**
     * A null result is ignored entirely, with no refresh.
     */
    public void setAnalyzeResult(AnalyzeResult result) {
        if (result != null) {
            _result = result;

            _eventResult
                = (EventCountResult)_result.getResult(EventCountResult.class.getName());
            _flowResult
                = (FlowExecuteResult)_result.getResult(FlowExecuteResult.class.getName());

            fireTableDataChanged();
        }
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex == COL_FLOW_NAME) {
            return String.class;

        } else if (columnIndex == COL_MAX_TIME) {
            return Long.class;
        }

        return Integer.class;
    }

    /**
     * Adds the column's event count over all event-count records; warning counts of 2, 0 and 5
     * give 7.
     */
    private int getTotalCount(int col) {
        int n = 0;

        int m = _eventResult.size();
        for (int i = 0; i < m; i ++) {
            EventCountData data = _eventResult.getEventCountData(i);
            n = n + data.getCount((String)_map.get(Integer.toString(col)));
        }

        return n;
    }
}
