package com.pelvonia.asteria.log.parser;

/**
 *  모든 Log Parser는 이 인터페이스 구현.
 *
 */
public interface LogParser {

	/**
	 * 로그 라인 문자열을 분석.
	 * @param s 분석 대상 로그 라인 문자열
	 * @param sIdx 분석 시작 위치
	 * @return 다음 분석될 시작 위치 (-1 -> Error)
	 */
	public int parse(String s , int sIdx);

	/**
	 * Clears the previous result so the parser can be reused for the next line.
	 */
	public void reset();	
	
	/**
	 * 현재 파싱한 로그 스트링을 리턴한다.
	 */
	public String getString();
}
