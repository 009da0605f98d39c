/*
 * Summarizes flow executions per flow name within a chosen time window. setAnalyzeResult stores
 * the analysis result, and fireTableDataChanged(from, to) filters flow records by start time,
 * builds one Item per flow with count, maximum, minimum and average time, then refreshes the view.
 * Rows follow the order in which each flow name first appears, kept in _flowList, while _flowMap
 * holds the Items. The filtered records stay available through getFlowExecuteInfo.
 * setAnalyzeResult alone does not rebuild rows, so the windowed call must follow it.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.analyze.EventCountResult;
import com.pelvonia.asteria.log.analyze.FlowExecuteInfo;
import com.pelvonia.asteria.log.analyze.FlowExecuteResult;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.jidesoft.grid.AbstractMultiTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyzeSubTableModel extends AbstractMultiTableModel {
    private static final int COL_FLOW_NAME = 0;
    private static final int COL_EXECUTE_COUNT = 1;
    private static final int COL_MAX_TIME = 2;
    private static final int COL_MIN_TIME = 3;
    private static final int COL_AVERAGE_TIME = 4;

    /**
     * The flow name column is the row-header column, given type 1 in getColumnType.
     */
    public static final String[] COLUMN_NAMES = new String[] {
        Resource.getString("AnalyzeTable.FlowName"),
        Resource.getString("AnalyzeTable.Execute"),
        Resource.getString("AnalyzeTable.MaxTime"),
        Resource.getString("AnalyzeTable.MinTime"),
        Resource.getString("AnalyzeTable.AverageTime")
    };

    private AnalyzeResult _result;
    private FlowExecuteResult _flowResult;
    private EventCountResult _eventResult;
    /**
     * Records that passed the last time filter, in scan order; null until the first analysis that
     * ran with a result.
     */
    private FlowExecuteInfo[] _flowInfoes;
    /**
     * Maps each flow name to its Item, and its size is the row count.
     */
    private Map _flowMap = new HashMap();
    /**
     * Flow names in first-seen order; a row index goes through this list into _flowMap, so both
     * must stay in step.
     */
    private List _flowList = new ArrayList();
    /**
     * Window bounds last passed to fireTableDataChanged(from, to), returned by getFromTime and
     * getToTime.
     */
    private String _from = "00:00:00";
    private String _to = "00:00:00";

    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public int getRowCount() {
        return (_flowMap == null) ? 0 : _flowMap.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == COL_FLOW_NAME) {
            // Every column finds the row's Item through the flow name stored at rowIndex in
            // _flowList.
            return ((Item)_flowMap.get(_flowList.get(rowIndex))).getName();

        } else if (columnIndex == COL_EXECUTE_COUNT) {
            return Integer.toString(((Item)_flowMap.get(_flowList.get(rowIndex))).getExecuteCount());

        } else if (columnIndex == COL_MAX_TIME) {
            return Long.toString(((Item)_flowMap.get(_flowList.get(rowIndex))).getMaxTime());

        } else if (columnIndex == COL_MIN_TIME) {
            return Long.toString(((Item)_flowMap.get(_flowList.get(rowIndex))).getMinTime());

        } else if (columnIndex == COL_AVERAGE_TIME) {
            return Long.toString(((Item)_flowMap.get(_flowList.get(rowIndex))).getAverageTime());
        }

        return "";
    }

    public int getColumnType(int col) {
        if (col == COL_FLOW_NAME) {
            return 1;
        }

        return 0;
    }

    public int getTableIndex(int col) {
        return 0;
    }

    /**
     * A null result clears the stored parts, but doAnalyze then returns early, so the rows built
     * earlier remain until a new result is analyzed.
     */
    public void setAnalyzeResult(AnalyzeResult result) {
        if (result != null) {
            _result = result;

            _eventResult
                = (EventCountResult)_result.getResult(EventCountResult.class.getName());
            _flowResult
                = (FlowExecuteResult)_result.getResult(FlowExecuteResult.class.getName());

        } else {
            _result = null;
            _eventResult = null;
            _flowResult = null;
        }

        fireTableDataChanged();
    }

    /**
     * Stores the window, rebuilds the summaries, and only then notifies, so listeners read the new
     * rows.
     */
    public void fireTableDataChanged(String from, String to) {
        _from = from;
        _to = to;

        doAnalyze(from, to);

        super.fireTableDataChanged();
    }

    public FlowExecuteInfo[] getFlowExecuteInfo() {
        return _flowInfoes;
    }

    public String getSelectedFlowName(int row) {
        return ((Item)_flowMap.get(_flowList.get(row))).getName();
    }

    public String getFromTime() {
        return _from;
    }

    public String getToTime() {
        return _to;
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex == COL_FLOW_NAME) {
            return String.class;

        } else if (columnIndex == COL_EXECUTE_COUNT) {
            return Integer.class;
        }

        return Long.class;
    }

    /**
     * Fresh collections are created rather than cleared, so the early return on a null result
     * leaves the previous rows intact.
     */
    private void doAnalyze(String from, String to) {
        if (_result == null) return;

        _flowMap = new HashMap();
        _flowList = new ArrayList();
        List infoList = new ArrayList();

        // The check at the end of each pass ends the scan at the first record starting after to; a
        // record starting exactly at to is skipped but does not stop it.
        int m = _flowResult.size();
        for (int i = 0; i < m; i ++) {
            FlowExecuteInfo info = _flowResult.getFlowExecuteInfo(i);

            String start = info.getStartTime();
            // From is inclusive and to is exclusive in these string comparisons, so times must share
            // one fixed-width format. With from "10:00:00" and to "11:00:00", "10:00:00" is kept and
            // "11:00:00" is not.
            if (start.compareTo(from) >= 0 && start.compareTo(to) < 0) {
                infoList.add(info);
                Item item = (Item)_flowMap.get(info.getFlowName());
                if (item == null) {
                    _flowList.add(info.getFlowName());

                    // For the first record of a flow, a negative execution time creates an Item
                    // counted once, with maximum and minimum 0 and nothing added to the average.
                    if (info.getExecuteTime() < 0) {
                        item = new Item(info.getFlowName(), 0, false);

                    } else {
                        item = new Item(info.getFlowName(), info.getExecuteTime(), true);
                    }

                } else {
                    // For later records, a negative time counts the execution but leaves total,
                    // maximum and minimum unchanged.
                    long time = info.getExecuteTime();

                    if (time < 0) {
                        item.countUpForExecute();

                    } else {
                        item.countUpForExecute();
                        item.setTotalTime(time);

                        if (item.isMaxTime(time)) {
                            item.setMaxTime(time);
                        }

                        // isMinTime treats 0 as unset. For example, times -1 then 30 give count 2,
                        // maximum 30, minimum 30 and average 30 divided by 1 timed run.
                        if (item.isMinTime(time)) {
                            item.setMinTime(time);
                        }
                    }
                }

                _flowMap.put(info.getFlowName(), item);
            }

            if (start.compareTo(to) > 0) break;
        }

        _flowInfoes = (FlowExecuteInfo[])infoList.toArray(new FlowExecuteInfo[infoList.size()]);
    }

    /**
     * Running statistics for one flow: _exeCount counts every execution, while _aveCount counts
     * only those whose time went into _totalTime, so untimed runs do not lower the average.
     */
    private class Item {
        private String _name;
        private int _exeCount = 0;
        private long _maxTime = 0;
        private long _minTime = 0;
        private long _totalTime = 0;
        private int _aveCount = 0;

        /**
         * withTotal false means the time is not a measurement, so it is left out of the average.
         */
        public Item(String name, long time, boolean withTotal) {
            _name = name;
            countUpForExecute();

            _maxTime = time;
            _minTime = time;
            if (withTotal) {
                setTotalTime(time);
            }
        }

        public String getName() {
            return _name;
        }

        public int getExecuteCount() {
            return _exeCount;
        }

        public long getMaxTime() {
            return _maxTime;
        }

        public void setMaxTime(long time) {
            _maxTime = time;
        }

        public long getMinTime() {
            return _minTime;
        }

        public void setMinTime(long time) {
            _minTime = time;
        }

        /**
         * Integer division truncates, so a total of 25 over 2 timed runs gives 12; with no timed
         * runs the result is 0.
         */
        public long getAverageTime() {
            if (_aveCount > 0) {
                return _totalTime / _aveCount;

            } else {
                return 0;
            }
        }

        public void countUpForExecute() {
            _exeCount ++;
        }

        public void setTotalTime(long time) {
            _totalTime = _totalTime + time;
            _aveCount ++;
        }

        public boolean isMaxTime(long time) {
            return (_maxTime < time) ? true : false;
        }

        public boolean isMinTime(long time) {
            // A minimum of 0 counts as unset, so any next time replaces it, even a larger one.
            if (_minTime == 0) return true;

            return (_minTime > time) ? true : false;
        }
    }
}
