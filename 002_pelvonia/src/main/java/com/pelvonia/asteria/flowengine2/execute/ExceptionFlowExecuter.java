/*
 * Runs an exception-handling sub flow: at start it reports the exception that triggered it, if
 * any, then announces the flow, and at end it reports the flow name with the time string it is
 * given.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.util.List;

/**
 * Internal Class
 */
public class ExceptionFlowExecuter extends SubFlowExecuter {

  public ExceptionFlowExecuter(Flow flow, List<Component> execList) {
    super(flow, execList);
  }

  @Override
  protected void startMessage(ExecuteContext context) {
    // The parent exception is warned with its component's full name and message, and its full
    // detail goes to debugInfo.
    FlowException e = context.getParentException();
    if (e != null) {
      context.warn(1011, e.getComponent().getFullName(), e.getMessage());
      context.debugInfo(e);
    }
    context.info(5, _flow.getFullName());
  }

  @Override
  protected void endMessage(ExecuteContext context, String time) {
    context.info(6, _flow.getFullName(), time);
  }
}
