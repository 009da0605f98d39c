/*
 * Parallel-engine subclass of the flow accepter whose accept returns the inherited accept result
 * unchanged.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.framework.FlowAccepter;
import com.pelvonia.asteria.framework.WorkInfo;

public class ParallelFlowAccepter extends FlowAccepter
{
	@Override
	public WorkInfo accept()
	{
		return super.accept();
	}
}
