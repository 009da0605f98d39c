/*
 * Tests whether the xml:lang in scope at the context node matches the argument. The walk goes up
 * through getXPathParentNode, and the nearest element carrying the attribute wins.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class FunctionLang extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 1)
			throw new XPathException((short)5);
		ValueString vs = vecArgs.get(0).string();
		try {
			// An empty argument throws code 7; a wrong argument count throws code 5.
			if(vs.value().length() == 0)
				throw new XPathException((short)7);
			// With no xml:lang on any ancestor, strLang stays empty; since the argument is
			// non-empty, both comparisons fail and the result is false.
			String strLang = "";
			NodeImpl node = (NodeImpl)context.getNode();
			for(;node != null;node = (NodeImpl)node.getXPathParentNode()) {
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Attr attr = ((Element)node).getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "lang");
					if(attr != null) {
						strLang = attr.getValue();
						break;
					}
				}
			}
			// The whole attribute is compared first, then the attribute cut at its first hyphen,
			// so xml:lang "en-US" matches both lang("en") and lang("en-us"). The comparison ignores case.
			String strArg = com.pelvonia.ipex.util.Character.toLower(vs.value());
			boolean bFull = com.pelvonia.ipex.util.Character.toLower(strLang).equals(strArg);
			int nIndex = strLang.indexOf('-');
			if(nIndex != -1)
				strLang = strLang.substring(0, nIndex);
			return (Value)getValueCache().getValueBoolean(bFull ||
					com.pelvonia.ipex.util.Character.toLower(strLang)
					.equals(strArg));
		}
		finally {
			// The converted argument is released on every exit path, including the throws.
			if(vs != null)
				vs.release();
		}
	}

	public short getResultType() { return 3; }

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 5; }

	public boolean isContextPositionRelated() { return false; }

}
