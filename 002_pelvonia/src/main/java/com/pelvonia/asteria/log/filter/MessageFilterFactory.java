/*
 * Builds a message filter from a whitespace-separated query. Each word becomes a MessageFilter
 * that shares the factory's case, regexp and all-field settings, and the words "and" and "or"
 * choose how the words that follow are joined, with AND as the default. Operators nest from left
 * to right.
 */
package com.pelvonia.asteria.log.filter;

import java.util.StringTokenizer;

/**
 * 로그의 메시지필드에 대한 필터를 생성.
 * 문자열로 필터를 생성할 때, OR, AND조합 지원
 */
public class MessageFilterFactory {
	
	private boolean _bCaseSensitive = true;
	private boolean _bRegexp = false;
	private boolean _bAllField = false;
	
	public boolean isCaseSensitive() { return _bCaseSensitive; }
	public void setCaseSensitive(boolean b) { _bCaseSensitive = b; }
	public boolean isRegexp() { return _bRegexp; }
	public void setRegexp(boolean b) { _bRegexp = b; }
	public boolean isAllField() { return _bAllField; }
	public void setAllField(boolean b) { _bAllField = b; }
	
	/**
	 * 문자열로부터 필터를 생성한다.
	 * 공백으로 구분된 문자열들을 AND(default) 혹은 OR로 조합
	 */
	public LogFilter create(String str) {
		StringTokenizer st = new StringTokenizer(str);
		// A single token returns one filter built from the raw string, so surrounding spaces stay
		// in the search text. An empty or all-blank string has no tokens, so nextToken below
		// throws NoSuchElementException.
		if (st.countTokens() == 1)
			return createMessageFilter(str);
		
		LogFilter target = createMessageFilter(st.nextToken());

		CompoundFilter cf = null;
		// Trace for "a b or c": b wraps a as AND(a,b); "or" wraps that as OR(AND(a,b)); c is then
		// added, giving OR(AND(a,b),c).
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if ("or".equalsIgnoreCase(s)) {
				// Repeating the current operator, as in "a or or b", is skipped so that no extra
				// nesting level is created.
				if (cf != null && !cf.isAnd()) continue;
				cf = new CompoundFilter(false);
				cf.addFilter(target);
				target = cf;
			}
			else if ("and".equalsIgnoreCase(s)) {
				if (cf != null && cf.isAnd()) continue;
				cf = new CompoundFilter(true);
				cf.addFilter(target);
				target = cf;
			}
			else {
				// A plain word with no operator before it starts the default AND group.
				if (cf == null) {
					cf = new CompoundFilter(true);
					cf.addFilter(target);
					target = cf;
				}
				cf.addFilter(createMessageFilter(s));
			}
		}
		return target;
	}

	private MessageFilter createMessageFilter(String s) {
		MessageFilter mf = new MessageFilter(s);
		mf.setCaseSensitive(_bCaseSensitive);
		mf.setRegexp(_bRegexp);
		mf.setAllField(_bAllField);
		return mf;
	}

}
