/*
 * Matches log items whose thread name starts with a given prefix, so every thread whose name
 * extends that prefix passes one filter.
 */
package com.pelvonia.asteria.log.analyze.filter;

import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.LogItem;

/**
 * 로그의 쓰레드별 필터.
 */
public class ThreadLogFilter implements LogFilter {

	public final static String THREAD_FLOW = "FlowService.FlowService-Engine.worker";
	
	private String _st;
	
	public ThreadLogFilter(String st) {
		_st = st;
	}
	
	@Override
	public boolean match(LogItem item) {
		return item.getThreadName().startsWith(_st);
	}
}
