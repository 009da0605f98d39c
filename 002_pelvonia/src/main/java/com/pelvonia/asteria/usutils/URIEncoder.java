/*
 * Percent-encodes strings and decodes them back, in the manner of JavaScript's encodeURI and
 * encodeURIComponent. Each public method delegates with a charset name, and a null or empty name
 * falls back to DEFAULT_ENCODE. Encoding turns the string into bytes and escapes every byte whose
 * bit is clear in the chosen BitSet. Decoding rebuilds bytes from literal characters and %XX
 * escapes, then decodes them with the charset. The two BitSets are static, filled once in the
 * static initializer and only read afterwards.
 */
package com.pelvonia.asteria.usutils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class URIEncoder {

	public static final char UNKNOWN_CHAR = '?';
	public static final String DEFAULT_ENCODE = "utf-8";
	
	/**
	 * Indexed by unsigned byte value (0 to 255), not by char; a set bit means the byte is copied
	 * through unescaped.
	 */
	private static final BitSet dontNeedEncodeChar_ = new BitSet(256);
	private static final BitSet dontNeedEncodeCharComponent_ = new BitSet(256);

	static {
		int i;
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncodeChar_.set(i);
			dontNeedEncodeCharComponent_.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncodeChar_.set(i);
			dontNeedEncodeCharComponent_.set(i);
		}
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncodeChar_.set(i);
			dontNeedEncodeCharComponent_.set(i);
		}

		dontNeedEncodeChar_.set('!');
		dontNeedEncodeChar_.set('#');
		dontNeedEncodeChar_.set('$');
		dontNeedEncodeChar_.set('&');
		dontNeedEncodeChar_.set('\'');
		dontNeedEncodeChar_.set('(');
		dontNeedEncodeChar_.set(')');
		dontNeedEncodeChar_.set('*');
		dontNeedEncodeChar_.set('+');
		dontNeedEncodeChar_.set(',');
		dontNeedEncodeChar_.set('-');
		dontNeedEncodeChar_.set('.');
		dontNeedEncodeChar_.set('/');
		dontNeedEncodeChar_.set(':');
		dontNeedEncodeChar_.set(';');
		dontNeedEncodeChar_.set('=');
		dontNeedEncodeChar_.set('?');
		dontNeedEncodeChar_.set('@');
		dontNeedEncodeChar_.set('_');
		dontNeedEncodeChar_.set('~');

		// This set leaves out reserved delimiters such as '/', '?', '&', '=', '#', so a component
		// escapes them.
		dontNeedEncodeCharComponent_.set('!');
		dontNeedEncodeCharComponent_.set('\'');
		dontNeedEncodeCharComponent_.set('(');
		dontNeedEncodeCharComponent_.set(')');
		dontNeedEncodeCharComponent_.set('*');
		dontNeedEncodeCharComponent_.set('-');
		dontNeedEncodeCharComponent_.set('.');
		dontNeedEncodeCharComponent_.set('_');
		dontNeedEncodeCharComponent_.set('~');
	}


	/**
	 * With a null charset the call uses utf-8, so the caught exception only covers the charset
	 * lookup failing; in that case the method returns null.
	 */
	public static String encodeURI(String s) {
		try {
			return encodeURI(s, null);
		} catch (UnsupportedEncodingException ignore) {
			return null;
		}
	}

	public static String encodeURI(String s, String enc)
			throws UnsupportedEncodingException {
		return encodeURIImpl(s, enc, dontNeedEncodeChar_);
	}

	public static String encodeURIComponent(String s) {
		try {
			return encodeURIComponent(s, null);
		} catch (UnsupportedEncodingException ignore) {
			return null;
		}
	}

	public static String encodeURIComponent(String s, String enc)
			throws UnsupportedEncodingException {
		return encodeURIImpl(s, enc, dontNeedEncodeCharComponent_);
	}

	private static String encodeURIImpl(String s, String enc, BitSet bitset)
			throws UnsupportedEncodingException {
		if (enc == null || enc.length() == 0)
			enc = DEFAULT_ENCODE;

		int c;
		// Escaping works on the encoded bytes, so one non-ASCII char can give several %XX groups,
		// for example 'é' in utf-8 gives "%C3%A9".
		byte[] ba = s.getBytes(enc);
		StringBuffer out = new StringBuffer(s.length() * 2);

		boolean needToChange = false;
		for (int i = 0; i < ba.length; i++) {
			c = ba[i];
			// Java bytes are signed: 0xC3 reads as -61, and adding 256 gives 195, a valid BitSet
			// index.
			if (c < 0)
				c += 256;
			if (bitset.get(c)) {
				out.append((char) c);
			} else {
				needToChange = true;
				out.append('%');
				// Writes the high nibble then the low nibble as uppercase hex: 195 gives 12 ('C')
				// and 3, so "%C3".
				int cc = (c >> 4) & 0xf;
				out.append(cc < 10 ? (char) (cc + '0') : (char) (cc + 'A' - 10));
				cc = c & 0xf;
				out.append(cc < 10 ? (char) (cc + '0') : (char) (cc + 'A' - 10));
			}
		}

		// Returns the input instance itself when no byte needed escaping.
		return needToChange ? out.toString() : s;

	}

	public static String decodeURI(String s) {
		try {
			return decodeURI(s, null);
		} catch (UnsupportedEncodingException ignore) {
			return null;
		}
	}

	public static String decodeURI(String s, String enc)
			throws UnsupportedEncodingException {
		// Decodes every %XX escape, including reserved characters, exactly as decodeURIComponent
		// does.
		return decodeURIComponent(s, enc);
	}

	public static String decodeURIComponent(String s) {
		try {
			return decodeURIComponent(s, null);
		} catch (UnsupportedEncodingException ignore) {
			return null;
		}
	}

	public static String decodeURIComponent(String s, String enc)
			throws UnsupportedEncodingException {
		if (enc == null || enc.length() == 0)
			enc = DEFAULT_ENCODE;
		int length = s.length();
		ByteArrayOutputStream os = new ByteArrayOutputStream(length);

		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);

			// A char above 255 cannot stand for one byte, so it becomes a single '?' byte.
			if (c >= 256) {
				os.write(UNKNOWN_CHAR);
			} else if (c == '%') {
				// Needs two characters after '%'; for a trailing "%4" it writes '?', and the skip
				// below ends the loop.
				if (i + 2 < length) {
					os.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				} else {
					os.write(UNKNOWN_CHAR);
				}
				i += 2;

			} else {
				os.write(c);	
			}

		}
		return new String(os.toByteArray(), enc);

	}

	/**
	 * Only static methods are offered, so there is no way to create an instance.
	 */
	private URIEncoder() {
	}

}
