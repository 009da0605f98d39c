package com.pelvonia.asteria.log.analyze;

/**
 * 분석 결과 객체
 */
public interface Result {
	/**
	 * 결과가 key(date, time..)를 가질 경우 크기 
	 */
	public int getKeySize();
	/**
	 * Identifies the result. The implementations shown return their class name.
	 */
	public String getName();
}
