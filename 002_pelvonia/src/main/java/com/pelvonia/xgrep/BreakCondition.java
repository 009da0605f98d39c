package com.pelvonia.xgrep;

import org.xml.sax.Attributes;

/**
 * 검색 중단 조건. true 가 리턴되면 검색을 중단한다.
 */

public class BreakCondition {

	/**
	 * The default never stops the search; subclasses return true to break it.
	 */
	public boolean onStartElement(PathInfo path, Attributes atts) {
		return false;
	}

	public boolean onEndElement(PathInfo path) {
		return false;
	}
}
