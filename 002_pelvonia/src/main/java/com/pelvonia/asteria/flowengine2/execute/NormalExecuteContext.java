/*
 * Adds nothing to ExecuteContext; both constructors only forward the work info and the optional
 * connection-inheritance flag.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;

public class NormalExecuteContext extends ExecuteContext
{
    public NormalExecuteContext(FlowWorkInfo info)
    {
        super(info);
    }

    public NormalExecuteContext(FlowWorkInfo info, boolean doInheritConnection)
    {
        super(info, doInheritConnection);
    }
}
