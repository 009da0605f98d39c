/*
 * Holds search bounds, a filter, a page size and three boolean flags, and tests whether an item
 * falls inside the bounds. Each bound is given by a line number or a date string, and on each side
 * a set date overrides the line number.
 */
package com.pelvonia.asteria.log.parser;

import com.pelvonia.asteria.log.filter.LogFilter;

import java.io.Serializable;

public class SearchRequest implements Serializable {
	private long _startLineNumber = 1;
	private long _endLineNumber = -1;
	/**
	 * A non-null date bound replaces the line-number bound on the same side.
	 */
	private String _startDateStr = null;
	private String _endDateStr = null;
	private LogFilter _filter;
	private int _pageSize;
	private boolean _bCountPage = false;
	private boolean _bNew = true;
	private boolean _bReverse = false;

	static final long serialVersionUID = -6797777765496319076L;

	public SearchRequest(int pageSize) {
		_pageSize = pageSize;
	}
	public long getStartLineNumber() {
		return _startLineNumber;
	}
	public void setStartLineNumber(long n) {
		_startLineNumber = n;
	}
	public long getEndLineNumber() {
		return _endLineNumber;
	}
	public void setEndLineNumber(long n) {
		_endLineNumber = n;
	}
	public String getStartDateStr() {
		return _startDateStr;
	}
	public void setStartDateStr(String s) {
		_startDateStr = s;
	}
	public String getEndDateStr() {
		return _endDateStr;
	}
	public void setEndDateStr(String s) {
		_endDateStr = s;
	}
	public LogFilter getLogFilter() {
		return _filter;
	}
	public void setLogFilter(LogFilter f) {
		_filter = f;
	}
	public int getPageSize() {
		return _pageSize;
	}
	public void setPageSize(int n) {
		_pageSize = n;
	}	
	public boolean isCountPage() {
		return _bCountPage;
	}
	public void setCountPage(boolean b) {
		_bCountPage = b;
	}
	public boolean isReturnNew() {
		return _bNew;
	}
	public void setReturnNew(boolean b) {
		_bNew = b;
	}
	public boolean isReverse() {
		return _bReverse;
	}
	public void setReverse(boolean b) {
		_bReverse = b;
	}
	/**
	 * 시작 날짜가 지정되어 있으면 날짜로, 아니면 Line Number로 시작 이후인지 판단함
	 * @param item
	 */
	public boolean isAfterStart(LogItem item) {
		// Both bounds are inclusive, so an item dated exactly _startDateStr, or numbered exactly
		// _startLineNumber, counts as after the start.
		if (_startDateStr != null) {
			return _startDateStr.compareTo(item.getDateStr()) <= 0;
		}
		return item.getLineNumber() >= _startLineNumber;
	}
	public boolean isBeforeEnd(LogItem item) {
		if (_endDateStr != null) {
			return _endDateStr.compareTo(item.getDateStr()) >= 0;
		}
		return _endLineNumber == -1 || item.getLineNumber() <= _endLineNumber;
	}
	public boolean isInRange(LogItem item) {
		return isAfterStart(item) && isBeforeEnd(item);
	}
}
