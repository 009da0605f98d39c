package com.pelvonia.asteria.log.parser;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * 역순으로 조회한 이후 Line Number를 재산정해주기 위한 ReverseLogPage
 *
 */ 
public class ReverseLogPage extends LogPage {
	private static final long serialVersionUID = 1L;
	private long _readCnt = -1;
	private final Set<LogItem> _converted = Collections.newSetFromMap(new IdentityHashMap<LogItem, Boolean>());
	public ReverseLogPage(List<LogItem> list, long readCnt) {
		super(list);
		_readCnt = readCnt;
	}
	@Override
	public LogItem getFilteredItem(int idx) {
		LogItem item = super.getFilteredItem(idx);
		// The item's line number is overwritten in place, so each item is converted only once.
		if (_converted.add(item)) {
			item.setLineNumber(calcLineNumber(item.getLineNumber()));
		}
		return item;
	}
	
	/**
	 * Turns a count from the end into one from the start: with readCnt 500, 1 becomes 500 and 500
	 * becomes 1.
	 */
	private long calcLineNumber(long lineNumber) {
		return (_readCnt - lineNumber ) + 1;
	}

}
