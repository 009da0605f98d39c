/*
 * Takes no arguments and returns the context size as a number from the value cache; it reports
 * itself as context-position related, and any argument throws code 5.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionLast extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(!vecArgs.isEmpty())
			throw new XPathException((short)5);
		return (Value)getValueCache().getValueNumber(context.getSize());
	}

	public short getResultType() { return 4; }

	public int getMaxArgSize() { return 0; }

	public short getArgType(int n) { return 0; }

	public boolean isContextPositionRelated() { return true; }

}
