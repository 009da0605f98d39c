/*
 * Matches a log item when one chosen field, either category or thread name, equals a string
 * exactly.
 */
package com.pelvonia.asteria.log.filter;

import com.pelvonia.asteria.log.parser.LogItem;

import java.io.Serializable;

/**
 * 로그의 각 필드 별 필터.
 */
public class FieldFilter implements LogFilter, Serializable {
	final static private long serialVersionUID = -9014017246788886737L;
	
	public static final int FIELD_CATEGORY = 1;
	public static final int FIELD_THREAD = 2;
	
	private int _field;
	private String _str;
	
	public FieldFilter(int field, String str) {
		_field = field;
		_str = str;
	}
	
	public boolean match(LogItem item) {
		// Any field value other than FIELD_CATEGORY selects the thread name, so a field of 2, or
		// even 5, tests the thread.
		String s = (_field == FIELD_CATEGORY ? item.getCategory() : item.getThreadName());
		// A missing field value never matches, even when the filter string is null.
		if (s == null) return false;
		return s.equals(_str);
	}
}
