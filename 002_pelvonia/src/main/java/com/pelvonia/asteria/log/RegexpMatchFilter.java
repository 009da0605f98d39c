package com.pelvonia.asteria.log;

import com.pelvonia.log.spi.Filter;
import com.pelvonia.log.spi.LoggingEvent;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches events whose rendered message contains a match of the regular expression Regexp. A
 * match is accepted when AcceptOnMatch is true (the default) and denied when it is false; other
 * events are left to the next filter. An invalid expression is reported and matches nothing.
 */
public class RegexpMatchFilter extends Filter {

	private Pattern _pattern = null;
	private boolean _acceptOnMatch = true;

	public RegexpMatchFilter() {
	}

	public void setRegexp(String regexp) {
		try {
			_pattern = Pattern.compile(regexp);
		} catch (PatternSyntaxException e) {
			System.err.println("log: invalid regular expression [" + regexp + "]: " + e.getMessage());
			_pattern = null;
		}
	}

	public void setAcceptOnMatch(boolean acceptOnMatch) {
		_acceptOnMatch = acceptOnMatch;
	}

	@Override
	public int decide(LoggingEvent event) {
		String msg = event.getRenderedMessage();
		if (msg == null || _pattern == null) {
			return Filter.NEUTRAL;
		}
		if (_pattern.matcher(msg).find()) {
			return _acceptOnMatch ? Filter.ACCEPT : Filter.DENY;
		}
		return Filter.NEUTRAL;
	}
}
