/*
 * Takes no arguments and returns a boolean true value from the value cache. Passing any argument
 * throws code 5.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionTrue extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false) throw new XPathException((short) 5);
		return getValueCache().getValueBoolean(true);
	}

	public short getResultType() { return 3; }
	public int getMaxArgSize() { return 0; }
	public short getArgType(int n) { return 0; }
	public boolean isContextPositionRelated() { return false; }
}
