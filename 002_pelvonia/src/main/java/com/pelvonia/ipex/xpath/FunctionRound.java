/*
 * Converts the single argument to a number, rounds that value in place and returns the same
 * object.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionRound extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 1) throw new XPathException((short) 5);

		ValueNumber vn = vecArgs.get(0).number();
		vn.round();
		return vn;
	}

	public short getResultType() { return 4; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 4; }
	public boolean isContextPositionRelated() { return false; }
}
