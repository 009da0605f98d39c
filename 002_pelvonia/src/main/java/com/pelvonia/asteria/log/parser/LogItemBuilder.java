/*
 * Turns one raw log line and its number into a LogItem.
 */
package com.pelvonia.asteria.log.parser;

public interface LogItemBuilder {	
	
	LogItem createLogItem(String s , long lineNumber);
}
