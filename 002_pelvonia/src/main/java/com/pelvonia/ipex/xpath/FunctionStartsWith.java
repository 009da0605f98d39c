/*
 * Tests whether the first argument's string starts with the second's and returns a boolean value
 * from the value cache. Both converted strings are released in finally, even if a conversion
 * throws.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionStartsWith extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 2) throw new XPathException((short) 5);

		ValueString vsLhs = null;
		ValueString vsRhs = null;
		try {
			vsLhs = vecArgs.get(0).string();
			String strLhs = vsLhs.value();
			vsRhs = vecArgs.get(1).string();
			String strRhs = vsRhs.value();
			boolean b;
			// An empty prefix always matches, so "abc" with "" yields true without calling
			// startsWith.
			if (strRhs.length() == 0) b = true;
			else b = strLhs.length() >= strRhs.length() && strLhs.startsWith(strRhs) ? true : false;
			return getValueCache().getValueBoolean(b);
		}
		finally {
			if (vsLhs != null) vsLhs.release();
			if (vsRhs != null) vsRhs.release();
		}
	}

	public short getResultType() { return 3; }
	public int getMaxArgSize() { return 2; }
	public short getArgType(int n) { return 5; }
	public boolean isContextPositionRelated() { return false; }
}
