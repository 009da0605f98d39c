/*
 * Outcome of one replace attempt. NONE means not yet attempted, and each constant carries the text
 * the table shows.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

public enum ReplaceStatus {
	NONE("None"),
	EXECUTED("OK"),
	ERROR("NG"),
	NOT_FOUND(UI.LABEL_REPLACE_NOT_FOUND),
	NOT_ALLOWED(UI.LABEL_REPLACE_NOT_ALLOWED);
	
	private String _str;
	
	private ReplaceStatus(String str) {
		_str = str;
	}
	
	public String getDisplayString() {
		return _str;
	}
}
