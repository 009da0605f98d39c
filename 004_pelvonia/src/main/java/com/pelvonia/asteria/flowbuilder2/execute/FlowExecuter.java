/*
 * Client operations against the flow engine for one root context: running a request synchronously
 * or posting it, killing a request by id, stepping, suspending or resuming a debugged request and
 * managing its break points, and running a mapper. Every method reports failure as
 * FlowClientException. In this document ExecuteFlowWorker calls execute and the dialog's cancel
 * button calls killFlow.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

public interface FlowExecuter
{
  String getUserName();

  /**
   * Waits until the engine returns a response for the request, which is why callers here run it
   * off the event thread.
   */
  FlowResponse execute(FlowRequest request)
    throws FlowClientException;

  String post(FlowRequest request, boolean option) throws FlowClientException;

  String post(FlowRequest request, boolean option1, boolean option2) throws FlowClientException;

  String postDebugRequest(FlowRequest request) throws FlowClientException;

  /**
   * The request is addressed by the id set on its FlowRequest; the dialog passes mode 3.
   */
  String killFlow(String requestId, int mode) throws FlowClientException;

  RunningStatus resume(RunningStatusRequest request, int option) throws FlowClientException;

  RunningStatus step(RunningStatusRequest request, int option) throws FlowClientException;

  RunningStatus stepOut(RunningStatusRequest request, int option) throws FlowClientException;

  RunningStatus stepOver(RunningStatusRequest request, int option) throws FlowClientException;

  void setBreakInfo(String requestId, BreakInfo breakInfo) throws FlowClientException;

  void removeBreakInfo(String requestId, BreakInfo breakInfo) throws FlowClientException;

  RunningStatus showRequest(RunningStatusRequest request, int option) throws FlowClientException;

  RunningStatus suspend(RunningStatusRequest request, int option) throws FlowClientException;

  MappingResult executeMapper(MappingRequest request) throws FlowClientException;
}
