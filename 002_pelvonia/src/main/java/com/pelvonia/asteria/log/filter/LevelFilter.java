package com.pelvonia.asteria.log.filter;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.log.Level;

import java.io.Serializable;

/**
 * 로그 레벨 필터. Matches lines whose level is the given level or more severe: "WARN" matches WARN,
 * ERROR and FATAL lines. Level names are read case-insensitively; a line without a level, or with
 * a name that is not a level, does not match.
 */
public class LevelFilter implements LogFilter, Serializable {
	final static private long serialVersionUID = -2771349416813380544L;

	private String _level;

	public LevelFilter(String level) {
		_level = level;
	}

	@Override
	public boolean match(LogItem item) {
		Level min = Level.toLevel(_level, null);
		Level level = Level.toLevel(item.getLevel(), null);
		if (min == null || level == null) {
			return false;
		}
		return level.isGreaterOrEqual(min);
	}
}
