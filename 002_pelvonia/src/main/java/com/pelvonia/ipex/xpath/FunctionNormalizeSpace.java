/*
 * Collapses whitespace in the argument string, or in the context node's XPath value when no
 * argument is given, and returns the result as a string value.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

class FunctionNormalizeSpace extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false && vecArgs.size() != 1) throw new XPathException((short) 5);

		String str;
		if (vecArgs.size() == 1) {
			ValueString vs = vecArgs.get(0).string();
			try {
				str = vs.value();
			}
			finally {
				vs.release();
			}
		}
		else str = ((NodeImpl)context.getNode()).getXPathValue();

		StringBuilder strNormalize = new StringBuilder(str.length());
		// bSpace starts true so leading whitespace is skipped, and bFirst suppresses the joining
		// space before the first word. A whitespace run only sets bSpace, and one space is emitted
		// when the next non-whitespace char arrives, so trailing whitespace is dropped. For
		// example, "  a  b " becomes "a b".
		boolean bFirst = true;
		boolean bSpace = true;
		for (int i = 0; i < str.length(); i++) {
			if (bSpace) {
				if (com.pelvonia.ipex.util.Character.isWhitespace(str.charAt(i)) == false) {
					bSpace = false;
					if (bFirst) bFirst = false;
					else strNormalize.append(' ');
					strNormalize.append(str.charAt(i));
				}
			} else {
				if (com.pelvonia.ipex.util.Character.isWhitespace(str.charAt(i))) bSpace = true;
				else strNormalize.append(str.charAt(i));
			}
		}

		return getValueCache().getValueString(strNormalize.substring(0));
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 5; }
	public boolean isContextPositionRelated() { return false; }
}
