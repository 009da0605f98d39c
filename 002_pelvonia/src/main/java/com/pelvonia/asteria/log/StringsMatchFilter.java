package com.pelvonia.asteria.log;

import com.pelvonia.log.spi.Filter;
import com.pelvonia.log.spi.LoggingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches events whose rendered message contains any of the strings in StringsToMatch, a
 * comma-separated list (each entry trimmed, empty entries ignored). A match is accepted when
 * AcceptOnMatch is true (the default) and denied when it is false; other events are left to the
 * next filter.
 */
public class StringsMatchFilter extends Filter {

	private List<String> _strings = new ArrayList<String>();
	private boolean _acceptOnMatch = true;

	public StringsMatchFilter() {
	}

	public void setStringsToMatch(String s) {
		List<String> list = new ArrayList<String>();
		for (String token : s.split(",")) {
			String t = token.trim();
			if (t.length() > 0) {
				list.add(t);
			}
		}
		_strings = list;
	}

	public void setAcceptOnMatch(boolean acceptOnMatch) {
		_acceptOnMatch = acceptOnMatch;
	}

	@Override
	public int decide(LoggingEvent event) {
		String msg = event.getRenderedMessage();
		if (msg == null || _strings.isEmpty()) {
			return Filter.NEUTRAL;
		}
		for (String s : _strings) {
			if (msg.indexOf(s) >= 0) {
				return _acceptOnMatch ? Filter.ACCEPT : Filter.DENY;
			}
		}
		return Filter.NEUTRAL;
	}
}
