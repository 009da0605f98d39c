/*
 * Returns the local name of the context node when called without arguments, or of the first node
 * of a node-set argument after calling sort() on it; an empty node set yields the empty string.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Node;

class FunctionLocalName extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		// More than one argument throws code 5, and an argument that is not type 1 throws code 6.
		if(!vecArgs.isEmpty() && vecArgs.size() != 1)
			throw new XPathException((short)5);
		if(vecArgs.size() == 1 && vecArgs.get(0).type() != 1)
			throw new XPathException((short)6);
		NodeImpl node = null;
		if(vecArgs.isEmpty())
			node = (NodeImpl)context.getNode();
		else {
			ValueNodeSet value = (ValueNodeSet)vecArgs.get(0);
			value.sort();
			ArrayList<Node> vec = value.nodeset();
			if(!vec.isEmpty())
				node = (NodeImpl)vec.get(0);
		}
		String strLocalName = "";
		if(node != null)
			strLocalName = node.getXPathLocalName();
		return (Value)getValueCache().getValueString(strLocalName);
	}

	public short getResultType() { return 5; }

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 1; }

	public boolean isContextPositionRelated() { return false; }

}
