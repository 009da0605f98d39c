/*
 * Returns the part of the first string before the first occurrence of the second. No occurrence,
 * or an empty second string, yields an empty string.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionSubstringBefore extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 2) throw new XPathException((short) 5);

		ValueString vsLhs = null;
		ValueString vsRhs = null;
		try {
			vsLhs = vecArgs.get(0).string();
			String strLhs = vsLhs.value();
			vsRhs = vecArgs.get(1).string();
			String strRhs = vsRhs.value();
			String str = "";
			if (strRhs.length() != 0) {
				int nIndex = strLhs.indexOf(strRhs);
				// For example, "a=b=c" with "=" finds index 1 and gives "a".
				if (nIndex != -1) str = strLhs.substring(0, nIndex);
			}
			return getValueCache().getValueString(str);
		}
		finally {
			if (vsLhs != null) vsLhs.release();
			if (vsRhs != null) vsRhs.release();
		}
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 2; }
	public short getArgType(int n) { return 5; }
	public boolean isContextPositionRelated() { return false; }
}
