package com.pelvonia.xgrep;

import org.xml.sax.Attributes;

/**
 * parse 도중에 루틴으로부터 xgrep 을 사용할지 여부를 리턴받기 위한 인터페이스
 */

public interface TargetHandler {

	/**
	 * These are int results, not boolean, so isTargetElement can return FALSE_ALL apart from
	 * FALSE.
	 */
	public static final int TRUE		= 1;
	public static final int FALSE		= 2;
	public static final int FALSE_ALL	= 3;

	public int isTargetElement(PathInfo path, Attributes atts);
	
	public boolean isTargetAttribute(PathInfo path, String nsuri, String localname);
	
}
