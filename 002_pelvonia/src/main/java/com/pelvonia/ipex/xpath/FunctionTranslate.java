/*
 * Maps chars of the first string through the second and third strings and returns the result as a
 * string value. All three converted strings are released in finally, even when a conversion
 * throws.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionTranslate extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 3) throw new XPathException((short) 5);

		ValueString vs0 = null;
		ValueString vs1 = null;
		ValueString vs2 = null;
		try {
			vs0 = vecArgs.get(0).string();
			String strOrg = vs0.value();
			vs1 = vecArgs.get(1).string();
			String strSrc = vs1.value();
			vs2 = vecArgs.get(2).string();
			String strDst = vs2.value();

			StringBuilder strResult = new StringBuilder(strOrg.length());
			for (int i = 0; i < strOrg.length(); i++) {
				// A char missing from the source string is kept. A char found there, at its first
				// index, maps to the char at that index in the destination, and is dropped if the
				// destination is too short. For example, translate("abc","abc","B") gives "B".
				int nIndex = strSrc.indexOf(strOrg.charAt(i));
				if (nIndex == -1) strResult.append(strOrg.charAt(i));
				else if (strDst.length() > nIndex) strResult.append(strDst.charAt(nIndex));
			}

			return getValueCache().getValueString(strResult.substring(0));
		}
		finally {
			if (vs0 != null) vs0.release();
			if (vs1 != null) vs1.release();
			if (vs2 != null) vs2.release();
		}
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 3; }
	public short getArgType(int n) { return 5; }
	public boolean isContextPositionRelated() { return false; }
}
