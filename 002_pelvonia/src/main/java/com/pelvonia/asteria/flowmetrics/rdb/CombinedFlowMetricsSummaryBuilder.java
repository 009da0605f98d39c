/*
 * Answers a summary query by splitting its period at a boundary time. Rows before the boundary are
 * read through FlowMetricsSummaryBuilderFromSummary, and rows from the boundary onward through
 * FlowMetricsSummaryBuilderFromLogs. execute checks which sources overlap the requested period,
 * copies this builder's filters into a fresh builder for each, narrows each period at the
 * boundary, runs both and merges the results by key. buildSQL is unsupported because each half
 * builds its own SQL.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class CombinedFlowMetricsSummaryBuilder extends FlowMetricsSummaryBuilder {
    private LocalDateTime _boundaryDatetime;

    public CombinedFlowMetricsSummaryBuilder(Connection con, LocalDateTime boundaryDatetime) {
        super(con, false);
        _boundaryDatetime = boundaryDatetime;
    }

    @Override
    public String buildSQL() {

        throw new UnsupportedOperationException();
    }

    /**
     * Example: a period from day 1 to day 10 with the boundary at day 5 queries the summary half
     * over [day 1, day 5) and the logs half over [day 5, day 10), then merges the two.
     */
    @Override
    public List<FlowMetricsSummary> execute() throws SQLException {
        List<FlowMetricsSummary> result = new ArrayList<FlowMetricsSummary>();

        if (doQueryFromSummary()) {
            FlowMetricsSummaryBuilder builder = new FlowMetricsSummaryBuilderFromSummary(_con);
            copyParamters(builder);

            // The end is cut to the boundary only when the request has no end or ends after the
            // boundary. An end at or before the boundary is kept as copied.
            if (_endDate == null || (_boundaryDatetime != null && _boundaryDatetime.isBefore(_endDate))) {

                builder.setPeriod(_startDate, _boundaryDatetime);
            }
            result = builder.execute();
        }
        if (doQueryFromLogs()) {
            FlowMetricsSummaryBuilder builder = new FlowMetricsSummaryBuilderFromLogs(_con);
            copyParamters(builder);
            // Likewise, the start moves up to the boundary only when the request has no start or
            // starts at or before the boundary.
            if (_startDate == null || (_boundaryDatetime != null &&
                    (_startDate.isBefore(_boundaryDatetime) || _startDate.isEqual(_boundaryDatetime)))) {
                builder.setPeriod(_boundaryDatetime, _endDate);
            }

            List<FlowMetricsSummary> result2 = builder.execute();
            result = mergeResult(result, result2);
        }
        return result;
    }

    /**
     * True when any part of the period lies before the boundary: no boundary, no period, an end
     * before it, an end with no start, or a start at or before it.
     */
    private boolean doQueryFromSummary() {
        if (_boundaryDatetime == null) {
            return true;
        }

        if (_startDate == null && _endDate == null) {
            return true;
        }
        if (_endDate != null) {
            if (_endDate.isBefore(_boundaryDatetime) || _startDate == null) {
                return true;
            }
        }
        if (_startDate != null) {
            if (_startDate.isBefore(_boundaryDatetime) || _boundaryDatetime.isEqual(_startDate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any part of the period lies at or after the boundary: no boundary, no period, a
     * start at or after it, a start with no end, or an end after it.
     */
    private boolean doQueryFromLogs() {
        if (_boundaryDatetime == null) {
            return true;
        }

        if (_startDate == null && _endDate == null) {
            return true;
        }
        if (_startDate != null) {
            if (_startDate.isAfter(_boundaryDatetime) || _boundaryDatetime.isEqual(_startDate) || _endDate == null) {
                return true;
            }
        }
        if (_endDate != null) {
            if (_endDate.isAfter(_boundaryDatetime)) {
                return true;
            }
        }

        return false;
    }

    private void copyParamters(FlowMetricsSummaryBuilder builder) {
        builder.setFlowName(_flowName);
        // setFlowName clears the pattern, so this call must follow it to carry a copied pattern
        // across.
        builder.setFlowNameLike(_flowNameLike);
        builder.setPeriod(_startDate, _endDate);
        // The stored name already ends in the % that setTriggerName added, so the copy ends in %%,
        // which LIKE matches the same as a single %.
        if (_triggerName != null) {
            builder.setTriggerName(_triggerName);
        }
        builder.setAggregateType(_aggregateType);
        builder.setStatus(_status);
    }

    /**
     * Both lists must already ascend by sortKey, and list1 is changed in place. For Hour
     * aggregation the lists are concatenated and re-sorted. Otherwise a two-pointer walk folds
     * each list2 row into the list1 row with the same key, and it collects unmatched list2 rows to
     * append before re-sorting.
     */
    private List<FlowMetricsSummary> mergeResult(List<FlowMetricsSummary> list1, List<FlowMetricsSummary> list2) {
        if (list1.size() == 0)
            return list2;
        if (list2.size() == 0)
            return list1;

        if (_aggregateType == AggregateType.Hour) {
            list1.addAll(list2);
            list1.sort((a, b) -> sortKey(a).compareTo(sortKey(b)));
            return list1;
        }

        List<FlowMetricsSummary> additions = new ArrayList<FlowMetricsSummary>();
        int index1 = 0;
        int index2 = 0;
        while (index1 < list1.size() && index2 < list2.size()) {
            String key1 = sortKey(list1.get(index1));
            String key2 = sortKey(list2.get(index2));
            int compare = key1.compareTo(key2);
            if (compare == 0) {
                FlowMetricsSummary fms1 = list1.get(index1);
                FlowMetricsSummary fms2 = list2.get(index2);
                int runCount = fms1.getCount() + fms2.getCount();
                // Weighted average with integer division: counts 2 and 3 with averages 100 and 200
                // give (200 + 600) / 5 = 160.
                long totalTime = (fms1.getAverageTimeMillis() * fms1.getCount()) +
                        (fms2.getAverageTimeMillis() * fms2.getCount());

                fms1.setCount(runCount);
                fms1.setAverageTimeMillis(totalTime / runCount);
                fms1.setMinTimeMillis(Math.min(fms1.getMinTimeMillis(), fms2.getMinTimeMillis()));
                fms1.setMaxTimeMillis(Math.max(fms1.getMaxTimeMillis(), fms2.getMaxTimeMillis()));
                index1++;
                index2++;
            } else if (compare > 0) {
                additions.add(list2.get(index2));
                index2++;
            } else {
                index1++;
            }
        }
        // Rows left in list2 after list1 runs out have no partner, so they are added as they are.
        while (index2 < list2.size()) {
            additions.add(list2.get(index2));
            index2++;
        }
        if (additions.size() > 0) {
            list1.addAll(additions);
            list1.sort((a, b) -> sortKey(a).compareTo(sortKey(b)));
        }
        return list1;
    }

    /**
     * Rows of different statuses get different keys unless statuses are summed, so they never
     * merge. Keys are compared as plain strings.
     */
    private String sortKey(FlowMetricsSummary fms) {
        if (_status == StatusCondition.SUM) {
            return fms.getFlowName() + "-" + fms.getTriggerType() + "-" + fms.getTriggerName() + "-" +
                    fms.getDayString();
        } else {
            return fms.getFlowName() + "-" + fms.getTriggerType() + "-" + fms.getTriggerName() + "-" +
                    fms.getDayString() + "-" + fms.getStatus();
        }
    }
}
