/*
 * Requires exactly one argument of type 5 and hands its string to the context node's evalXPath,
 * together with the context's variable and function providers, returning that result unchanged.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

// Evaluates its string argument as an XPath expression against the context node
class FunctionEvaluate extends DefaultFunction {

	public FunctionEvaluate() { }
	
	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 1)
			throw new XPathException((short)5);
		if(vecArgs.get(0).type() != 5)
			throw new XPathException((short)6);
		ValueString pvs = vecArgs.get(0).string();
		try {
			return ((NodeImpl)context.getNode()).evalXPath(pvs.value(), context.getVariableBindingProvider(), 
					context.getFunctionProvider());
		}
		finally {
			// The converted string is released whether or not evaluation throws.
			if(pvs != null)
				pvs.release();
		}
	}

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 5; }

	public boolean isContextPositionRelated() { return false; }

}
