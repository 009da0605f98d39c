package com.pelvonia.asteria.log.analyze;

import com.pelvonia.asteria.log.parser.LogItem;

/**
 * Takes log lines one by one, in file order, and collects its result from them.
 */
public interface Analyzer {

	public void analyze(LogItem item);
}
