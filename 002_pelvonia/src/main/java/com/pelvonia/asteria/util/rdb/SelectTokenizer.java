/*
 * Splits the column list of a SELECT statement into separate expressions. The constructor keeps
 * only the text between SELECT and the first FROM, and next then walks that text with a cursor
 * shared across calls. A comma splits items only at top level; commas inside parentheses or quotes
 * stay in the item.
 */
package com.pelvonia.asteria.util.rdb;

import java.util.Stack;

public class SelectTokenizer {

	private static final int STATE_NONE = 1;
	private static final int STATE_FUNC = 2;
	private static final int STATE_SQ = 3;		// 'xxx'
	private static final int STATE_DQ = 4;		// "xxx"


	private static final char C_OPEN = '(';
	private static final char C_CLOSE = ')';
	private static final char C_DQ = '"';
	private static final char C_SQ = '\'';
	private static final char C_COMMA = ',';


	/**
	 * _str is null when there is no leading "SELECT " or no " FROM ", which makes hasNext false.
	 */
	private String _str;
	private int _index = 0;


	public SelectTokenizer(String sql) {
		_str = getSelectBlock(normalize(sql));
	}


	/**
	 * Only whitespace before the first visible character is dropped. CR, LF and tab become spaces
	 * everywhere else, including inside quotes.
	 */
	private static String normalize(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		boolean outside = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (outside) {
				if (Character.isWhitespace(c)) {
					continue;
				}
				outside = false;
			}
			if (c == '\r' || c == '\n' || c == '\t') {
				c = ' ';
			}
			buf.append(c);
		}
		return buf.toString();
	}


	private static String getSelectBlock(String s) {
		String s2 = s.toUpperCase();
		if (!s2.startsWith("SELECT ")) {
			return null;
		}
		// This takes the first " FROM " in the upper-cased copy, wherever it falls, and offset 7
		// skips "SELECT ".
		int idx = s2.indexOf(" FROM ");
		if (idx == -1) {
			return null;
		}
		return s.substring(7, idx).trim();
	}


	public boolean hasNext() {
		return (_str != null) && (_index < _str.length());
	}


	public String next() {
		if (!hasNext()) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		// The stack holds nested states. Closing a parenthesis or quote restores the state beneath
		// it, or STATE_NONE when the stack is empty.
		Stack<Integer> stack = new Stack<Integer>();
		int state = STATE_NONE;
		while (_index < _str.length()) {
			char c = _str.charAt(_index++);
			// The comma that ends an item is consumed but not appended. For example, "a,
			// f(b,'x,y'), c" yields "a", "f(b,'x,y')" and "c".
			if (state == STATE_NONE && c == C_COMMA) {
				break;
			}
			buf.append(c);
			switch (state) {
			case STATE_NONE:
				if (c == C_OPEN) {
					state = STATE_FUNC;
					stack.push(state);
				} else if (c == C_SQ) {
					state = STATE_SQ;
					stack.push(state);
				} else if (c == C_DQ) {
					state = STATE_DQ;
					stack.push(state);
				}
				break;
			case STATE_FUNC:
				if (c == C_CLOSE) {
					stack.pop();
					state = stack.empty() ? STATE_NONE : stack.peek().intValue();
				} else if (c == C_OPEN) {
					state = STATE_FUNC;
					stack.push(state);
				} else if (c == C_SQ) {
					state = STATE_SQ;
					stack.push(state);
				} else if (c == C_DQ) {
					state = STATE_DQ;
					stack.push(state);
				}
				break;
			case STATE_SQ:
				if (c == C_SQ) {
					stack.pop();
					state = stack.empty() ? STATE_NONE : stack.peek().intValue();
				}
				break;
			case STATE_DQ:
				if (c == C_DQ) {
					stack.pop();
					state = stack.empty() ? STATE_NONE : stack.peek().intValue();
				}
				break;
			}
		}
		return buf.toString().trim();
	}


	public static void main(String[] args) {
		String sql = "select col1, col2, table1.col3 as hoge, func(aa, bb), func(aa, func(bb, \",(H)\", 'ho(\"')) func2, \"hoge,func(hoge)\" test, \'hahaha\' from table1";
		ColumnNamePicker cp = new ColumnNamePicker(true);
		SelectTokenizer st = new SelectTokenizer(sql);
		while (st.hasNext()) {
			String s = st.next();
			System.out.println(s + ": " + cp.getName(s));
		}
	}
}
