/*
 * Returns, as a string value, the XPath name of the context node or, given one argument, of the
 * first node in that node-set once it is sorted. No node, as with an empty set, yields an empty
 * string.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Node;

class FunctionName extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false && vecArgs.size() != 1) throw new XPathException((short) 5);
		if (vecArgs.size() == 1 && vecArgs.get(0).type() != 1) throw new XPathException((short) 6);

		NodeImpl node = null;
		if (vecArgs.isEmpty()) node = (NodeImpl)context.getNode();
		else {
			ValueNodeSet value = (ValueNodeSet)vecArgs.get(0);
			// Sorting first makes vec.get(0) the first node in the set's sorted order rather than
			// in the order it was built.
			value.sort();
			ArrayList<Node> vec = value.nodeset();
			if (vec.isEmpty() == false) node = (NodeImpl)vec.get(0);
		}

		String strName = "";
		if (node != null) strName = node.getXPathName();
		return getValueCache().getValueString(strName);
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 1; }
	public boolean isContextPositionRelated() { return false; }
}
