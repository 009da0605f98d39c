/*
 * Returns the context position plus 1 as a number, so a stored position of 0 yields 1. It accepts
 * no arguments and reports itself as position-related.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionPosition extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false) throw new XPathException((short) 5);

		return getValueCache().getValueNumber(context.getPosition() + 1);
	}

	public short getResultType() { return 4; }
	public int getMaxArgSize() { return 0; }
	public short getArgType(int n) { return 0; }
	public boolean isContextPositionRelated() { return true; }
}
