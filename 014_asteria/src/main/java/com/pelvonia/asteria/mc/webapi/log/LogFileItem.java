/*
 * Holds the mutable settings for one configured log type: its type key, the fixed name of the
 * current file, a file name pattern containing YYYY/MM/DD placeholders, and a console flag that
 * defaults to false.
 */
package com.pelvonia.asteria.mc.webapi.log;

public class LogFileItem {
	private String _type;
	private String _fixedName;
	private String _fileNamePattern;
	private boolean _isConsole = false;
	
	public String getType() { 
		return _type; 
	}
	public void setType(String type) {
		_type = type;
	}
	public String getFixedName() {
		return _fixedName;
	}
	public void setFixedName(String fixedName) {
		_fixedName = fixedName;
	}
	public String getFileNamePattern() {
		return _fileNamePattern;
	}
	public void setFileNamePattern(String fileNamePattern) {
		_fileNamePattern = fileNamePattern;
	}	
	public boolean isConsole() {
		return _isConsole;
	}
	public void setConsole(boolean isConsole) {
		_isConsole = isConsole;
	}
}
