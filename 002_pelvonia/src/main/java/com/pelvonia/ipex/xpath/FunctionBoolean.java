/*
 * Converts its single argument with bool() and returns that value; any other argument count throws
 * XPathException with code 5.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionBoolean extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 1)
			throw new XPathException((short)5);
		return vecArgs.get(0).bool();
	}

	public short getResultType() { return 3; }

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 3; }

	public boolean isContextPositionRelated() { return false; }

}
