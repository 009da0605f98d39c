package com.pelvonia.asteria.log.parser;

/**
 * 로그 구문 분석기.
 * Skip 문자열을 건너뛴 위치부터 종료 문자까지를 한 항목으로 읽는다.
 */
public class DefaultLogParser implements LogParser{

	private char _endChar;
	
	private String _str = null;
	
	private boolean _bInclude;

	private String _skipStr = null;
	
	public DefaultLogParser(char endChar , boolean bInclude)
	{
		_endChar = endChar;
		_bInclude = bInclude;
	}
	
	public int parse(String s , int spos) {
		
		// The skip string acts as a set of characters. Any run of them is skipped, so " [" skips "
		// [[".
		if (_skipStr != null){
			int len = s.length();
			for(int i=spos ; i< len ; i++){
				char c = s.charAt(i);
				if (_skipStr.indexOf(c) == -1) break;
				spos++;
			}
		}
		
		int epos = s.indexOf(_endChar , spos);
		// -1 when the end character does not occur at or after the start position.
		if (epos == -1) return -1;

		// The returned position is always just past the end character, whether or not it is
		// included.
		int ret = epos + 1;		//Skip End Char
		if (_bInclude) epos++;
		
		_str = s.substring(spos ,epos);
		return ret;
	}

	/**
	 * 시작위치 전에 생략할 Skip 문자열을 반환한다.
	 * 연속된 Skip 문자열이 있으면, 일치하지 않을 때까지 건너뛴다.
	 */
	public String getSkipString() {
		return _skipStr;
	}

	/**
	 * 시작위치 전에 생략할 Skip 문자열을 지정한다.
	 * @param s Skip 문자열
	 */
	public void setSkipString(String s) {
		_skipStr = s;
	}

	public void reset() {
		_str = null;
	}

	public String getString() {
		return _str;
	}

}
