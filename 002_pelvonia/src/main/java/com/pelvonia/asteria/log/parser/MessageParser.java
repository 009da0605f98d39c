package com.pelvonia.asteria.log.parser;

public class MessageParser implements LogParser {
	private String _str = null;

	/**
	 * 선두 공백/개행 문자를 제거하고 남은 문자들을 버퍼하고, 이어서 종료 시 존재하는 줄바꿈
	 * 문자를 제거함 
	 * @param spos
	 */
	@Override
	public int parse(String s, int spos) {
		// Skips leading spaces, CR and LF, then drops one trailing "\n" or "\r\n". All-whitespace
		// input yields "". The return value excludes the dropped newline.
		int epos = s.length();
		for (int i = spos; i < epos; i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\r' || c == '\n') {
				spos++;
			} else {
				break;
			}
		}
		if (spos == epos) {
			_str = "";
			return epos;
		}

		// '\r' 또는 '\n'을 제거
		if (epos - spos > 0 && s.charAt(epos - 1) == '\n') {
			epos--;
			if (epos - spos > 0 && s.charAt(epos - 1) == '\r') {
				epos--;
			}
		}

		_str = s.substring(spos, epos);
		return epos;
	}

	@Override
	public void reset() {
		_str = null;
	}

	@Override
	public String getString() {
		return _str;
	}

}
