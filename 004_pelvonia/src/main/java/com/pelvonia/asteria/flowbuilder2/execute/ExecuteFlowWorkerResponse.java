/*
 * Carries the outcome of doInBackground to done: the flow response from a completed call or the
 * client exception from a failed one, the status builder to append to, and the start time from
 * which done measures elapsed milliseconds.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;

import java.time.LocalDateTime;

class ExecuteFlowWorkerResponse {

  private FlowResponse _flowResponse;
  private FlowClientException _fe;
  private StringBuilder _messageBuilder;
  private LocalDateTime _date;

  public ExecuteFlowWorkerResponse(
     FlowResponse fr, FlowClientException fe, StringBuilder sb, LocalDateTime start) {
    this._flowResponse = fr;
    this._fe = fe;
    this._messageBuilder = sb;
    this._date = start;
  }

  public FlowResponse getFlowResponse() {
    return this._flowResponse;
  }

  public FlowClientException getFlowClientException() {
    return this._fe;
  }

  public StringBuilder getMessageStringBuilder() {
    return this._messageBuilder;
  }

  public LocalDateTime getStartDate() {
    return this._date;
  }
}
