/*
 * Returns, as a number value, the length in Java char units of the argument string, or of the
 * context node's XPath value when there is no argument.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

class FunctionStringLength extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false && vecArgs.size() != 1) throw new XPathException((short) 5);

		String str;
		if (vecArgs.size() == 1) {
			ValueString vs = vecArgs.get(0).string();
			try {
				str = vs.value();
			}
			finally {
				// The converted string value is released as soon as its text is read, since only
				// the Java string is needed afterwards.
				vs.release();
			}
		}
		else str = ((NodeImpl)context.getNode()).getXPathValue();

		return getValueCache().getValueNumber(str.length());
	}

	public short getResultType() { return 4; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 5; }
	public boolean isContextPositionRelated() { return false; }
}
