/*
 * Extracts a substring from a string, a start number and an optional length, all rounded and
 * treated as 1-based positions. A start past the string's end gives an empty string. Every
 * intermediate value is released in finally.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class FunctionSubstring extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 2 && vecArgs.size() != 3) throw new XPathException((short) 5);

		ValueString vs = null;
		ValueNumber vnBegin = null;
		ValueNumber vnLength = null;
		ValueNumber vnEnd = null;

		try {
			vs = vecArgs.get(0).string();
			String str = vs.value();
			vnBegin = vecArgs.get(1).number();
			vnBegin.round();
			int nBegin = 0;
			// When flags() is 0 the rounded start becomes a 0-based index clamped at 0: start 3
			// gives 2, and start -4 gives 0. Flags 1 or 2 set -1, which returns an empty string
			// just below.
			if (vnBegin.flags() == 0) nBegin = (int)Math.max(vnBegin.value() - 1.0, 0.0);
			else if (vnBegin.flags() == 1 || vnBegin.flags() == 2) nBegin = -1;
			if (nBegin == -1 || nBegin >= str.length()) return getValueCache().getValueString("");

			if (vecArgs.size() == 2) {
				return getValueCache().getValueString(str.substring(nBegin));
			}
			else {
				vnLength = vecArgs.get(2).number();
				vnLength.round();
				// The end position is the start plus the length, computed on a clone of vnBegin.
				// For example, start 2 and length 3 give end 5, which is index 4, so "abcdef"
				// yields "bcd".
				vnEnd = (ValueNumber)vnBegin.clone();
				vnEnd.add(vnLength);
				int nEnd = str.length();
				if (vnEnd.flags() == 0) nEnd = (int)Math.max(vnEnd.value() - 1.0, 0.0);
				else if (vnEnd.flags() == 1 || vnEnd.flags() == 3 || vnEnd.flags() == 4 || vnEnd.flags() == 5) nEnd = 0;

				String strResult;
				// An end of 0, or one not past the begin index, yields an empty string. An end at
				// or beyond the string's length takes the rest of the string.
				if (nEnd == 0 || nEnd <= nBegin) strResult = "";
				else if (nEnd >= str.length()) strResult = str.substring(nBegin);
				else strResult = str.substring(nBegin, nEnd);

				return getValueCache().getValueString(strResult);
			}
		}
		finally {
			if (vnLength != null) vnLength.release();
			if (vnEnd != null) vnEnd.release();
			if (vs != null) vs.release();
			if (vnBegin != null) vnBegin.release();
		}
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 3; }
	public short getArgType(int n) { return n == 0 ? (short) 5 : (short) 4; }
	public boolean isContextPositionRelated() { return false; }
}
