/*
 * Returns the number of nodes in its single argument as a number from the value cache. A wrong
 * argument count throws code 5, and an argument that is not a node set (type 1) throws code 6.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionCount extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 1)
			throw new XPathException((short)5);
		Value value = vecArgs.get(0);
		if(value.type() != 1)
			throw new XPathException((short)6);
		return (Value)getValueCache().getValueNumber(((ValueNodeSet)value).count());
	}

	public short getResultType() { return 4; }

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 2; }

	public boolean isContextPositionRelated() { return true; }

}
