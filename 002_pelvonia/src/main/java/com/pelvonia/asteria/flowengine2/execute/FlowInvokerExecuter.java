/*
 * Reports the flow's full name to the execution context when a run starts and ends, under
 * informational message codes 7 and 8 respectively.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Flow;

public class FlowInvokerExecuter extends FlowExecuter {
	public FlowInvokerExecuter(Flow flow) {
		super(flow);
	}
	/* (비Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.execute.FlowExecuter#startMessage(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	protected void startMessage(ExecuteContext context) {
		context.info(7, _flow.getFullName());
	}
	protected void endMessage(ExecuteContext context) {
		context.info(8, _flow.getFullName());
	}
}
