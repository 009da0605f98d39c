/*
 * Wraps an exception raised inside an inline subflow as a subflow abort that keeps its message.
 * When the wrapped exception is a FlowException, it reports that exception's component and
 * component name; otherwise it reports those of the superclass.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;

public class InlineSubFlowAbortException extends SubFlowAbortException {

	private static final long serialVersionUID = 6172952405445830579L;

	public InlineSubFlowAbortException(Exception e){
		super(e,e.getMessage());
	}
	
	public Component getComponent(){
		Exception e = getOriginalException();
		if (e instanceof FlowException)
			return ((FlowException)e).getComponent();
		else
			return super.getComponent();
	}
	
	public String getComponentName(){
		Exception e = getOriginalException();
		if (e instanceof FlowException)
			return ((FlowException)e).getComponentName();
		else
			return super.getComponentName();
	}
}
