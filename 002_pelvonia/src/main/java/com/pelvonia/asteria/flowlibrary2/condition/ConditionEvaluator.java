/*
 * Contract for condition evaluators: the expression text is set, variables come from the execute
 * context, and evaluate tests one stream against it.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

public interface ConditionEvaluator 
{
    public void init(ExecuteContext ctx);
    
    public String getConditionExpr();
    public void setConditionExpr(String cond) throws ConditionException;
    public boolean evaluate(StreamDataObject stream) throws ConditionException;
}
