/*
 * Sums the numeric conversions of the XPath values of every node in the single node-set argument.
 * The accumulator starts at 0.0, so an empty set returns 0, and an argument of any other type code
 * throws code 1.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

class FunctionSum extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 1) throw new XPathException((short) 5);
		if (vecArgs.get(0).type() != 1) throw new XPathException((short) 1);

		ValueNumber pvnSum = getValueCache().getValueNumber(0.0);
		ArrayList<Node> vec = ((ValueNodeSet)vecArgs.get(0)).nodeset();
		for (Iterator<Node> it = vec.iterator(); it.hasNext();) {
			// The temporary string and number made for each node are released after being added,
			// so only the accumulator leaves the method.
			ValueString pvs = getValueCache().getValueString(((NodeImpl)it.next()).getXPathValue());
			ValueNumber pvn = pvs.number();
			try {
				pvnSum.add(pvn);
			}
			finally {
				pvs.release();
				pvn.release();
			}
		}

		return pvnSum;
	}

	public short getResultType() { return 4; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 2; }
	public boolean isContextPositionRelated() { return false; }
}
