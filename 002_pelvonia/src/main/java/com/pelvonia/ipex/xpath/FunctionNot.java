/*
 * Converts the single argument to a boolean, negates that value in place and returns the same
 * object.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionNot extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 1) throw new XPathException((short) 5);

		ValueBoolean vb = vecArgs.get(0).bool();
		vb.negate();
		return vb;
	}

	public short getResultType() { return 3; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 3; }
	public boolean isContextPositionRelated() { return false; }
}
