/*
 * Joins the string values of two or more arguments in order, releasing each converted string, and
 * returns the result as a ValueString from the value cache; fewer than two arguments throw code 5.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;
import java.util.Iterator;

class FunctionConcat extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() < 2)
			throw new XPathException((short)5);
		StringBuilder str = new StringBuilder();
		Iterator<Value> it = vecArgs.iterator();
		while(it.hasNext()) {
			ValueString vs = it.next().string();
			try { str.append(vs.value()); }
			finally { vs.release(); }
		}
		return (Value)getValueCache().getValueString(str.substring(0));
	}

	public short getResultType() { return 5; }

	public int getMaxArgSize() { return -1; }

	public short getArgType(int n) { return 5; }

	public boolean isContextPositionRelated() { return false; }

}
