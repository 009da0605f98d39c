/*
 * Gives the compiler an ExecuteContext for a flow that is not being run. Its work info holds the
 * flow, a session named "dummy" and new system variables.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

/**
 * コンパイル用コンテキストです。
 */
public class CompileContext extends ExecuteContext {
    
    private static FlowWorkInfo createWorkInfo(Flow flow) {
        FlowWorkInfo info = new FlowWorkInfo();
        info.setSession(new FlowSession("dummy"));
        info.setSystemVariables(new SystemVariables());
        info.setFlow(flow);
        return info;
    }

    /**
     * コンストラクタです。
     * 
     * @param flow フロー
     */
    public CompileContext(Flow flow) {
        super(createWorkInfo(flow));
        // The context is given the same system variables as its work info.
        setSystemVariables(getWorkInfo().getSystemVariables());
        setFlow(flow);
    }
}
