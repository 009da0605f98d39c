package com.pelvonia.asteria.log.parser;

/**
 * 로그가 위치한 기본 디렉토리의 파일명만을 리턴한다.
 *
 */
public interface LogListProvider {
	/**
	 * May return null when nothing matches.
	 */
	String[] getLogFileNames(String kind);
}
