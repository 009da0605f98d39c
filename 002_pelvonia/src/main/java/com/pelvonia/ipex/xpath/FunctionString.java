/*
 * Returns the string conversion of its one argument directly. With no argument it returns a new
 * string value holding the context node's XPath value; nothing is released here in either case.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

class FunctionString extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false && vecArgs.size() != 1) throw new XPathException((short) 5);

		if (vecArgs.size() == 1) {
			return vecArgs.get(0).string();
		}
		else {
			return getValueCache().getValueString(((NodeImpl)context.getNode()).getXPathValue());
		}
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 5; }
	public boolean isContextPositionRelated() { return false; }
}
