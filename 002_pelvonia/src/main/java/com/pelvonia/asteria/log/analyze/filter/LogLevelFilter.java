/*
 * Matches log items whose level string equals the given level exactly and case-sensitively.
 */
package com.pelvonia.asteria.log.analyze.filter;

import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.LogItem;

public class LogLevelFilter implements LogFilter {

	public final static String LEVEL_WARNING = "WARN";
	public final static String LEVEL_ERROR = "ERROR";
	
	private String _level;
	
	public LogLevelFilter(String level) {
		_level = level;
	}
	
	@Override
	public boolean match(LogItem item) {
		String itemLevel = item.getLevel();
		
		// An item with no level matches only a filter built with a null level.
		if (itemLevel == null) {
			return _level == null;
		}
		return itemLevel.equals(_level);
	}
}
