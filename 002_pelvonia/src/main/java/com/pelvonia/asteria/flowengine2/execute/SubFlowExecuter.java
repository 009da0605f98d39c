/*
 * Runs a flow as a sub flow of another execution, reusing FlowExecuter and overriding its hooks.
 * Start and end are logged through context.info, and termRequest does nothing. end and abort build
 * the ExecuteResult returned to the caller while settling any transaction this sub flow holds
 * apart from its parent. Components that isFirst accepts are recorded in _execCurrent, which end
 * and abort pass to endFlow. The list given to the constructor lets isFirst reset the execution
 * list for components already run.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;

import java.util.ArrayList;
import java.util.List;

public class SubFlowExecuter extends FlowExecuter {

    // 이전에 수행된 Component 들의 List
    private List<Component> _execPrevious = null;
    
    // Sub Flow 에서 수행되어진 Component 들의 List
    protected List<Component> _execCurrent = new ArrayList<Component>();

    /**
     * Constructor for SubFlowExecuter.
     * 
     * @param flow
     */
    public SubFlowExecuter(Flow flow, List<Component> execList) {
        super(flow);
        _execPrevious = execList;
    }

    /**
     * @see com.pelvonia.asteria.flowengine2.execute.FlowExecuter#startMessage(ExecuteContext)
     */
    protected void startMessage(ExecuteContext context) {
        context.info(3, _flow.getFullName());
    }

    /**
     * @see com.pelvonia.asteria.flowengine2.execute.FlowExecuter#endMessage(ExecuteContext,
     *      String)
     */
    protected void endMessage(ExecuteContext context, String time) {
        context.info(4, _flow.getFullName(), time);
    }

    protected void termRequest(ExecuteContext context, ExecuteResult ret) {
    }

    /**
     * Attaches the end component and calls suspendIfExecuteContextIsSuspended before anything
     * else. It then commits or rolls back only when this context holds a transaction its parent
     * does not. A failed commit becomes abort, while a failed rollback keeps this result but sets
     * status 1 with the exception.
     */
    protected ExecuteResult end(ExecuteContext context, EndComponent endComponent) {
        ExecuteResult er = new ExecuteResult(_flow);
        er.setEndComponent(endComponent);
        suspendIfExecuteContextIsSuspended(context, null);
        
        ExecuteContext parent = context.getParentContext();
        
        if (parent != null && !parent.isTransaction() && context.isTransaction()) {
        	if (endComponent.isCommitTransaction()) {
        		try {
					context.commitTransaction();
				} catch (FlowException e) {
					return abort(context, e);
				}
        	} else if (endComponent.isRollbackTransaction()) {
        		try {
					context.rollbackTransaction();
				} catch (FlowException e) {
					er.setStatus(1);
					er.addException(e);
				}
        	}
        }
        
        endFlow(context, _execCurrent, false);
        return er;
    }

    /**
     * 문제 발생시의 처리. Sub FLOW 에서 예외가 발생하는 경우에 대한 처리 작업을 수행한다. ExecuteResult 가 에러임을
     * 나타내는 예외를 가짐.
     */
    protected ExecuteResult abort(ExecuteContext context, Exception e) {
        // Rolls back whenever a parent exists without a transaction, without checking this
        // context's own, and adds any rollback failure as a second exception. endFlow gets true
        // here and false in end.
        ExecuteResult er = new ExecuteResult(_flow);
        er.setStatus(1);
        er.addException(e);
        
        ExecuteContext parent = context.getParentContext();
        if (parent != null && !parent.isTransaction()) {
        	try {
				context.rollbackTransaction();
			} catch (FlowException e2) {
				er.addException(e2);
			}
        }
        
        endFlow(context, _execCurrent, true);
        context.error(2001, _flow.getFullName());
        return er;
    }

    public List<Component> executeComponents() {
        return _execList.executeComponents();
    }

    /**
     * A component that super reports as first is always recorded. If it also appears in the
     * previous list, _execList is initialised with it and it is reported as not first.
     */
    protected boolean isFirst(Component c) {
        boolean ret = super.isFirst(c);
        if (ret) {
            _execCurrent.add(c);    
            
            if (_execPrevious.contains(c)) {
                _execList.init(c);
                ret = false;
            }
        }
        return ret;
    }
}
