/*
 * Gets a column name from an SQL column spec by splitting on spaces, parentheses, commas and
 * quotes and keeping the last plain token outside parentheses.
 */
package com.pelvonia.asteria.util.rdb;

import java.util.StringTokenizer;

public class ColumnNamePicker {

	private static final String DELIM = " ()\r\n\t,'\"";
	
	private boolean _bOmitDot; 

	/**
	 * @param bOmitDot Table.Columnn を Columnだけに省略するか。
	 */
	public ColumnNamePicker(boolean bOmitDot) {
		_bOmitDot = bOmitDot;
	}
	
	public boolean isOmitDot() {
		return _bOmitDot;
	}

	public void setOmitDot(boolean omitDot) {
		_bOmitDot = omitDot;
	}

	public String getName(String colSpec) {
		int pDepth = 0;
		StringTokenizer stk = new StringTokenizer(colSpec, DELIM, true);
		String last = null;
		while(stk.hasMoreTokens()) {
			String tk = stk.nextToken();
			// The first word inside the parentheses is added to the name after an underscore:
			// "SUM(t.amt) total" gives "total", and "SUM(t.amt)" gives "SUM_t.amt".
			if (tk.equals("(") && stk.hasMoreTokens()) {
				pDepth ++;
				while(stk.hasMoreTokens()) {
					String fn = stk.nextToken();
					if (DELIM.indexOf(fn) == -1) {
						last = last + "_" + fn;
						break;
					}
				}
			} else if (tk.equals(")")) {
				pDepth --;
			} else if (DELIM.indexOf(tk) == -1 && pDepth == 0) {
				last = tk;				
			}
		}
		// Input made only of delimiters comes back unchanged.
		if (last == null)
			return colSpec;
		if (_bOmitDot) {
			int pos = last.lastIndexOf('.');
			if (pos != -1) last = last.substring(pos + 1);
		}
		return last;
	}

}
