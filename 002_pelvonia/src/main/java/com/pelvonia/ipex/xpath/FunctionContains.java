/*
 * Tests whether the first argument's string value contains the second's and returns a boolean from
 * the value cache; exactly two arguments are required.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionContains extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 2)
			throw new XPathException((short)5);
		ValueString vsLhs = null;
		ValueString vsRhs = null;
		try {
			vsLhs = vecArgs.get(0).string();
			String strLhs = vsLhs.value();
			vsRhs = vecArgs.get(1).string();
			String strRhs = vsRhs.value();
			// An empty second string always matches; otherwise indexOf decides: for "abc" and "bc"
			// it gives index 1, so the result is true.
			boolean bContains = strRhs.length() == 0 || strLhs.indexOf(strRhs) != -1;
			return (Value)getValueCache().getValueBoolean(bContains);
		}
		finally {
			if(vsLhs != null)
				vsLhs.release();
			if(vsRhs != null)
				vsRhs.release();
		}
	}

	public short getResultType() { return 3; }

	public int getMaxArgSize() { return 2; }

	public short getArgType(int n) { return 5; }

	public boolean isContextPositionRelated() { return false; }

}
