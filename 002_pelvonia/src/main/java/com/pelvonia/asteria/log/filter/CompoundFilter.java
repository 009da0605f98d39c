/*
 * Combines child filters with AND or OR, chosen when the filter is constructed. Children are
 * appended one at a time and evaluated in the order they were added.
 */
package com.pelvonia.asteria.log.filter;

import com.pelvonia.asteria.log.parser.LogItem;

import java.io.Serializable;

/**
 * 필터들의 AND, OR 조합
 */
public class CompoundFilter implements LogFilter, Serializable {
	final static private long serialVersionUID = 4335632039285552527L;

	private boolean _bAnd = true;
	private LogFilter[] _filters = null;

	public CompoundFilter(boolean bAnd) { _bAnd = bAnd; }
	public boolean isAnd() { return _bAnd; }
	
	/**
	 * The array grows by one on each add by copying the old entries, so the order of addition is
	 * the order of evaluation.
	 */
	public void addFilter(LogFilter f) {
		if (_filters == null) {
			_filters = new LogFilter[1];
			_filters[0] = f;
		}
		else {
			int len = _filters.length;
			LogFilter[] temp = new LogFilter[len + 1];
			System.arraycopy(_filters, 0, temp, 0, len);
			temp[len] = f;
			_filters = temp;
		}
	}
	
	public boolean match(LogItem item) {
		// With no filters, match is false in both modes, so an empty AND filter matches nothing.
		if (_filters == null) return false;
		if (_bAnd) {
			// Evaluation stops at the first failing child for AND, and at the first passing child
			// for OR.
			for (int i = 0; i < _filters.length; i++)
				if (!_filters[i].match(item)) return false;
			return true;
		}
		else {
			for (int i = 0; i < _filters.length; i++)
				if (_filters[i].match(item)) return true;
			return false;
		}
	}
}
