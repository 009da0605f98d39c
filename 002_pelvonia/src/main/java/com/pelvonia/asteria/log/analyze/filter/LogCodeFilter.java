/*
 * Matches a log item when its message starts with a given code string; the public constants are
 * the codes callers pass in, such as the flow start and end codes.
 */
package com.pelvonia.asteria.log.analyze.filter;

import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.LogItem;

/**
 * 로그의 코드별 필터.
 */
public class LogCodeFilter implements LogFilter {

	public final static String CODE_FLOW_START = "FLEX_I_0001";
	public final static String CODE_FLOW_END = "FLEX_I_0002";
	public final static String CODE_SUBFLOW_START = "FLEX_I_0003";
	public final static String CODE_SUBFLOW_END = "FLEX_I_0004";
	public final static String CODE_EXCEPTIONFLOW_START = "FLEX_I_0005";
	public final static String CODE_EXCEPTIONFLOW_END = "FLEX_I_0006";
	public final static String CODE_URL_START = "FLEG_I_0301";
	public final static String CODE_SOAP_START = "FLEG_I_0302";
	public final static String CODE_SCH_START = "FLEG_I_0303";
	public final static String CODE_MAIL_START = "FLEG_I_0304";
	public final static String CODE_FTP_START = "FLEG_I_0305";
	public final static String CODE_CASH = "FLEG_I_0108";

	
	
	private String _code;
	
	public LogCodeFilter(String code) {
		_code = code;
	}
	
	@Override
	public boolean match(LogItem item) {
		String st = item.getMessage();
		// This is a prefix test, not an equality test: the code FLEX_I_0001 matches a message
		// "FLEX_I_0001 ..." and also any message whose code merely begins with those characters,
		// such as FLEX_I_00010.
		return st.startsWith(_code);
	}
}
