package com.pelvonia.asteria.log.filter;

import com.pelvonia.asteria.log.parser.LogItem;

/**
 * 로그 필터
 */
public interface LogFilter {
	
	/**
	 * 로그 한라인의 내용이 필터에 해당되는지
	 */
	boolean match(LogItem item);
}
