/*
 * Tests whether a search string occurs in a log item's message, or in its whole toString text when
 * all-field is set. The search is either a plain substring test or a regular expression found
 * anywhere in the text.
 */
package com.pelvonia.asteria.log.filter;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.util.text.PatternFactory;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 로그의 메시지필드에 대한 필터.
 */
public class MessageFilter implements LogFilter, Serializable {
	final static private long serialVersionUID = 5621736855755967742L;
	
	private String _str;
	private boolean _bCaseSensitive = true;
	private boolean _bRegexp = false;
	private boolean _bAllField = false;
	/**
	 * The pattern is built lazily on the first regexp match and is then reused, so changing the
	 * case or regexp setters after that does not rebuild it.
	 */
	private transient Pattern _pattern = null;
	
	public MessageFilter(String str) {
		_str = str;
	}
	
	public boolean isCaseSensitive() { return _bCaseSensitive; }
	public void setCaseSensitive(boolean b) { _bCaseSensitive = b; }
	public boolean isRegexp() { return _bRegexp; }
	public void setRegexp(boolean b) { _bRegexp = b; }
	public boolean isAllField() { return _bAllField; }
	public void setAllField(boolean b) { _bAllField = b; }
	
	@Override
	public boolean match(LogItem item) {
		String s = (_bAllField ? item.toString() : item.getMessage());
		if (s == null) return false;
		
		if (_bRegexp) {
			if (_pattern == null) {
				int flags = 0;
				// Only case-insensitivity adds a flag; otherwise the pattern is compiled with no
				// flags.
				if (!_bCaseSensitive) flags = Pattern.CASE_INSENSITIVE;
				_pattern = PatternFactory.build(_str, flags);
			}
			Matcher m = _pattern.matcher(s);
			// find succeeds on a match anywhere in the text, not only on a match of the whole
			// text.
			return m.find();
		}
		else {
			String t = _str;
			// Both sides are upper-cased, so "error" finds "ERROR occurred".
			if (!_bCaseSensitive) {
				s = s.toUpperCase();
				t = t.toUpperCase();
			}
			return (s.indexOf(t) != -1);
		}
	}
	
}
