package com.pelvonia.asteria.util.xml;

import org.xml.sax.SAXException;

/**
 * SAX 파싱 중단 예외<br>
 * 파싱 중 {@link com.pelvonia.asteria.util.xml.SAXParseBreakException SAXParseBreakException}로 예외 
 * 전달시 파싱 중단을 의미함<br>
 */
public class SAXParseBreakException extends SAXException{
	private static final long serialVersionUID = -6353997134659504155L;

	/**
	 * 파싱 중단하고 파싱 완료로 처리하기 위한 예외
	 */
	public SAXParseBreakException(){
		// Empty message, because the exception marks a deliberate stop rather than an error.
		super("");
	}
}
