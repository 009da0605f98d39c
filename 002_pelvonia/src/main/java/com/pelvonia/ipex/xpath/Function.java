/*
 * Contract for XPath functions: invoke takes the evaluated arguments, and the other methods
 * describe result type, argument count and types, and position dependence.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

public abstract interface Function {

	public abstract Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException;
	
	public abstract short getResultType();
	
	public abstract int getMaxArgSize();
	
	public abstract short getArgType(int n);
	
	public abstract boolean isContextPositionRelated();
	
}
