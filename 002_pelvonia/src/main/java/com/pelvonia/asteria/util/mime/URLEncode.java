package com.pelvonia.asteria.util.mime;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * URL에서 인코드를 처리한다.
 */
public class URLEncode {
	/**
	 * 문자열을 URL 문자열로 변환 (us-ascii 인코딩 사용)
	 */
	public URLEncode(){
		// Defaults to us-ascii with spaces written as '+'.
		this("us-ascii");
	}

	/**
	 * 문자열을 URL 문자열로 변환
	 * @param enc 인코딩명
	 */
	public URLEncode(String enc){
		this(enc, true);
	}

	/**
	 * 문자열을 URL 문자열로 변환
	 * @param enc 인코딩명 
	 * @param bSpaceAsPlus    true 이면 공백을 '+'로, false 이면 '%20'로 표현.
	 *                      파라미터로 전달되는 경우는 +를 사용하는 것이 허용됨.
	 */
	public URLEncode(String enc, boolean bSpaceAsPlus){
		_encoding = enc;
		_bSpaceAsPlus = bSpaceAsPlus;
	}

	/**
	 * 문자열을 인코드
	 * @param str 입력문자열
	 * @return 출력문자열
	 */
	public String encode(String str) throws UnsupportedEncodingException {
		StringBuilder	buff = new StringBuilder(64);
		// Each byte is escaped on its own, so a character that encodes to several bytes becomes
		// several %XX escapes.
		byte[]		b = str.getBytes(_encoding);
		for(int i=0; i<b.length; i++){
			byte	bc = b[i];
			if((bc >='0'&& bc <='9') ||
				(bc >='A'&& bc <='Z') ||
				(bc >='a'&& bc <='z') ||
				bc == '-' || bc == '_' || bc == '.' || bc == '*'){
				buff.append((char)bc);
			} else if(bc == ' '){
				if(_bSpaceAsPlus){
					buff.append('+');
				} else {
					buff.append("%20");
				}
			} else {
				buff.append('%');
				// The 0xf0 and 0x0f masks keep each nibble in 0..15 even though byte is signed.
				// For example, byte 0xE3 (-29) gives h=14 and l=3, so "%E3" is written.
				int	h = ((bc & 0xf0)>>4);
				int	l = (bc & 0x0f);
				buff.append((char)(h > 9 ? ('A' + h - 0x0a) : ('0' + h)));
				buff.append((char)(l > 9 ? ('A' + l - 0x0a) : ('0' + l)));
			}
		}
		return buff.toString();
	}

	/**
	 * 문자열을 디코드
	 */
	public String decode(String str) throws UnsupportedEncodingException {
		// Every input char yields at most one byte, so str.length() bytes are always enough.
		byte[]	buff = new byte[str.length()];
		int	pos = 0;

		// A malformed or truncated % escape ends decoding, and the bytes decoded before it are
		// still returned.
		try{
			for(int i=0; i<str.length(); i++){
				char c = str.charAt(i);
				switch(c){
				case '+':
					// When spaces are not written as plus, '+' is kept as a literal.
					if(_bSpaceAsPlus) buff[pos++] = ' ';
					else buff[pos++] = (byte)c;
					break;
				case '%':
					buff[pos++] = (byte)(Integer.parseInt(str.substring(i+1, i+3), 16));
					i += 2;
					break;
				default:
					buff[pos++] = (byte)c;
					break;
				}
			}
		} catch(NumberFormatException e){
		} catch(IndexOutOfBoundsException e){
		}

		return new String(buff, 0, pos, _encoding);
	}

	/**
	 * 전달된 키/밸류 해시테이블에 대하여 URL 인코드
	 * @param param 키/밸류로 구성된 해시테이블
	 * @return 출력문자열
	 */
	public String encode(Map<?, ?> param) throws UnsupportedEncodingException {
		StringBuilder		buf = new StringBuilder(128);
		int				index = 1;
		int				size = param.keySet().size();
		for(Object key:param.keySet()){
			buf
				.append(encode(key.toString()))
				.append('=')
				.append( encode(param.get(key).toString()));
			// '&' goes only between pairs, and an empty map gives "". A null value throws
			// NullPointerException.
			if(index++ < size)
				buf.append('&');
		}
		return buf.toString();
	}

	private String _encoding;
	private boolean _bSpaceAsPlus = true;

}
