/*
 * Converts its optional argument to a number. With no argument it wraps the context node's XPath
 * value in a temporary string value and converts that instead.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

class FunctionNumber extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() > 1) throw new XPathException((short) 5);

		ValueNumber pvn = null;
		if (vecArgs.size() == 1) {
			pvn = vecArgs.get(0).number();
		}
		else {
			ValueString pvs = getValueCache().getValueString(((NodeImpl)context.getNode()).getXPathValue());
			try {
				pvn = pvs.number();
			}
			finally {
				// Only the temporary string is released. The number is handed back to the caller.
				pvs.release();
			}
		}

        return pvn;
	}

	public short getResultType() { return 4; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 4; }
	public boolean isContextPositionRelated() { return false; }
}
