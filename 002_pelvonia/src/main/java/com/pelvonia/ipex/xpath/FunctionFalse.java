/*
 * Takes no arguments and returns false from the value cache; any argument makes it throw code 5.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionFalse extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(!vecArgs.isEmpty())
			throw new XPathException((short)5);
		return (Value)getValueCache().getValueBoolean(false);
	}

	public short getResultType() { return 3; }

	public int getMaxArgSize() { return 0; }

	public short getArgType(int n) { return 0; }

	public boolean isContextPositionRelated() { return false; }

}
