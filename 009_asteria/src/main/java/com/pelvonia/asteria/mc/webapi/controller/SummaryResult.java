package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilder;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The type Summary result.
 */
class SummaryResult {
  /**
   * Type and bounds are final. The list is not final and is stored as passed, so the caller's
   * later changes to it show through.
   */
  private final FlowMetricsSummaryBuilder.AggregateType _type;
  private List<FlowMetricsSummary> _list;
  private final LocalDateTime _start;
  private final LocalDateTime _end;

  /**
   * Instantiates a new Summary result.
   *
   * @param type  the type
   * @param list  the list
   * @param start the start
   * @param end   the end
   */
  public SummaryResult(FlowMetricsSummaryBuilder.AggregateType type,
                       List<FlowMetricsSummary> list,
                       LocalDateTime start,
                       LocalDateTime end) {
    this._type = type;
    this._list = list;
    this._start = start;
    this._end = end;
  }

  /**
   * Gets type.
   *
   * @return the type
   */
  public FlowMetricsSummaryBuilder.AggregateType getType() {
    return _type;
  }

  /**
   * Gets list.
   *
   * @return the list
   */
  public List<FlowMetricsSummary> getList() {
    // Returns the stored list itself, so callers share it with this object.
    return _list;
  }

  /**
   * Gets start.
   *
   * @return the start
   */
  public LocalDateTime getStart() {
    return _start;
  }

  /**
   * Gets end.
   *
   * @return the end
   */
  public LocalDateTime getEnd() {
    return _end;
  }
}
