/*
 * Converts its single argument to a number, rounds that ValueNumber down in place with floor() and
 * returns it without releasing it; other argument counts throw code 5.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionFloor extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 1)
			throw new XPathException((short)5);
		ValueNumber vn = vecArgs.get(0).number();
		vn.floor();
		return vn;
	}

	public short getResultType() { return 4; }

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 4; }

	public boolean isContextPositionRelated() { return false; }

}
