/*
 * Charset whose tables and shift settings come from a UTF-8 text map file loaded as the class
 * resource maps/<name>.map. Each line is either a hex mapping entry or an @Key=value setting;
 * blank lines and lines starting with # are skipped. Settings the file omits are taken from the
 * first charset listed under @Bases, or from fixed defaults. Tables are sparse arrays indexed by
 * code, where zero means no mapping, which sends the lookup on to the bases.
 */
package com.pelvonia.asteria.charset;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

class ExternalEBCDICCharset extends EBCDICCharset {

	private ExternalEBCDICCharset(String name, EBCDICCharset[] binit, byte[] shiftin, byte[] shiftout, int flags, byte[] replaceChar, char[] b2cinit, int[] c2binit) {
		super(name, binit);

		shiftIn_ = shiftin;
		shiftOut_ = shiftout;
		flags_ = flags;
		replacement_ = replaceChar;

		bytesToChar_= b2cinit;
		charToBytes_ = c2binit;
	}

	public byte[] getShiftIn() {
		return shiftIn_;
	}

	public byte[] getShiftOut() {
		return shiftOut_;
	}

	public int getFlags() {
		return flags_;
	}

	public byte[] getReplacement() {
		return replacement_;
	}

	@Override
	protected char decodeImpl(int n) {
		// An index past the table end counts as unmapped.
		return (bytesToChar_.length <= n ? 0x0000 : bytesToChar_[n]);
	}

	@Override
	protected int encodeImpl(char c) {
		return (charToBytes_.length <= c ? 0x0000 : charToBytes_[c]);
	}

	static EBCDICCharset load(String s) throws IOException {
		// The path is relative to this class's package; a missing resource yields null rather than
		// an exception.
		InputStream is = ExternalEBCDICCharset.class.getResourceAsStream("maps/" + s + ".map");
		if (is == null) {
			return null;
		}
		try {
			return load(s, is);
		} finally {
			is.close();
		}
	}

	static EBCDICCharset load(String s, InputStream is) throws IOException {
		Reader r = new InputStreamReader(is, "utf-8");
		try {
			return load(s, r);
		} finally {
			r.close();
		}
	}

	static EBCDICCharset load(String s, Reader r) throws IOException {
		// A reader that is already buffered is used as is and left for the caller to close.
		if (r instanceof BufferedReader) {
			return load(s, (BufferedReader) r);
		}
		BufferedReader br = new BufferedReader(r);
		try {
			return load(s, br);
		} finally {
			br.close();
		}
	}

	private static EBCDICCharset load(String s, BufferedReader r) throws IOException {
		ArrayList<String> bases = new ArrayList<String>();
		byte[] shiftin = null;
		byte[] shiftout = null;
		int flags = 0;
		int notflags = 0;
		byte[] replacement = null;
		char[] b2c = null;
		int[] c2b = null;

		String bs = null;
		while ((bs = r.readLine()) != null) {
			if (bs.length() == 0) {
				continue;
			}
			char bh = bs.charAt(0);
			if (bh == '#') {
				continue;
			}
			// Mapping lines read as char, separator, byte code, each in up to four hex digits. For
			// example, 0041=C1 maps U+0041 to code 0xC1 and back, 0041>C1 is used only for
			// encoding, and 0041<C1 only for decoding.
			if (isHex(bh)) {
				int key = 0;
				int n = 0;
				// Reading stops at the first non-hex character, which must be the separator.
				for (n = 0; n < 4; n++) {
					if (bs.length() <= n) {
						break;
					}
					int temp = parseHex(bs.charAt(n));
					if (temp == -1) {
						break;
					}
					key = (key << 4) | temp;
				}
				// Lines that end after the key, or use another separator, are ignored.
				if (bs.length() <= n) {
					continue;
				}
				char type = bs.charAt(n);
				if (type != '=' && type != '<' && type != '>') {
					continue;
				}
				++n;

				int value = 0;
				for (int m = 0; m < 4; m++) {
					if (bs.length() <= n + m) {
						break;
					}
					int temp = parseHex(bs.charAt(n + m));
					if (temp == -1) {
						break;
					}
					value = (value << 4) | temp;
				}
				if (type == '=' || type == '>') {
					c2b = setBytes(c2b, (char) key, value);
				}
				if (type == '=' || type == '<') {
					b2c = setChar(b2c, value, (char) key);
				}
				continue;
			}
			int n = bs.indexOf('=');
			if (n == -1) {
				continue;
			}
			String key = bs.substring(0, n);
			String value = bs.substring(n + 1);
			if (key.equals("@Bases")) {
				StringTokenizer t = new StringTokenizer(value, " ");
				while (t.hasMoreTokens()) {
					bases.add(t.nextToken());
				}
			} else if (key.equals("@ShiftIn")) {
				shiftin = parseBytes(value);
			} else if (key.equals("@ShiftOut")) {
				shiftout = parseBytes(value);
			} else if (key.equals("@EncodeNoShift")) {
				if (parseBoolean(value)) {
					flags |= FLAG_ENCODE_NOSHIFT;
				}
				// notflags records every flag the file states, true or false, so the inherited
				// base flags cannot override it.
				notflags |= FLAG_ENCODE_NOSHIFT;
			} else if (key.equals("@DecodeShiftToSpace")) {
				if (parseBoolean(value)) {
					flags |= FLAG_DECODE_SHIFTSP;
				}
				notflags |= FLAG_DECODE_SHIFTSP;
			} else if (key.equals("@DecodeShifted")) {
				if (parseBoolean(value)) {
					flags |= FLAG_DECODE_SHIFTED;
				}
				notflags |= FLAG_DECODE_SHIFTED;
			} else if (key.equals("@Replacement")) {
				replacement = parseBytes(value);
			}
		}
		// Bases go through the shared cache, and one missing base makes the whole charset null.
		EBCDICCharset[] baseObjs = new EBCDICCharset[bases.size()];
		for (int n = 0; n < bases.size(); n++) {
			String base = bases.get(n);
			baseObjs[n] = EBCDICCharset.getInstance(base);
			if (baseObjs[n] == null) {
				return null;
			}
		}
		if (shiftin == null) {
			if (baseObjs.length != 0) {
				shiftin = baseObjs[0].getShiftIn();
			} else {
				shiftin = new byte[0];
			}
		}
		if (shiftout == null) {
			if (baseObjs.length != 0) {
				shiftout = baseObjs[0].getShiftOut();
			} else {
				shiftout = new byte[0];
			}
		}
		if (replacement == null) {
			if (baseObjs.length != 0) {
				replacement = baseObjs[0].getReplacement();
			} else {
				replacement = new byte[] { 0x6f }; // EBCDICの「?」
			}
		}
		if (baseObjs.length != 0) {
			// Example: the base has FLAG_DECODE_SHIFTSP, but the file says
			// @DecodeShiftToSpace=false, so notflags masks that bit and it is not inherited.
			flags |= baseObjs[0].getFlags() & ~notflags;
		}

		// Empty tables make every lookup fall through to the bases.
		if (b2c == null) {
			b2c = new char[0];
		}
		if (c2b == null) {
			c2b = new int[0];
		}
		return new ExternalEBCDICCharset(s, baseObjs, shiftin, shiftout, flags, replacement, b2c, c2b);
	}

	/**
	 * Two hex digits form each byte, e.g. "0E0F" becomes {0x0E, 0x0F}. An odd length, or any
	 * non-hex digit (which makes the combined value negative), yields null.
	 */
	private static byte[] parseBytes(String x) {
		int len = x.length();
		if (len % 2 != 0) {
			return null;
		}
		byte[] b = new byte[len / 2];
		for (int n = 0; n < len; n += 2) {
			int hex = (parseHex(x.charAt(n)) << 4) | parseHex(x.charAt(n + 1));
			if (hex < 0 || 0xff < hex) {
				return null;
			}
			b[n / 2] = (byte) hex;
		}
		return b;
	}

	private static boolean parseBoolean(String s) {
		// Only "true", ignoring case, gives true.
		return Boolean.valueOf(s).booleanValue();
	}

	private static int parseHex(char c) {
		if ('0' <= c && c <= '9') {
			return c - '0';
		}
		if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		}
		if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}

	private static boolean isHex(char c) {
		return ('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F');
	}

	/**
	 * Grows the table to 256 entries for keys below 0x100 or to the full 65536 otherwise, copying
	 * existing entries. For example, a first key of 0x4281 allocates 65536 at once.
	 */
	private static char[] setChar(char[] org, int key, char value) {
		if (org == null || org.length <= key) {
			char[] n = null;
			if (key < 0x0100) {
				n = new char[0x0100];
			} else {
				n = new char[0x10000];
			}
			if (org != null) {
				System.arraycopy(org, 0, n, 0, org.length);
			}
			org = n;
		}
		org[key] = value;
		return org;
	}

	/**
	 * Same growth rule as setChar, here indexed by char.
	 */
	private static int[] setBytes(int[] org, char key, int value) {
		if (org == null || org.length <= key) {
			int[] n = null;
			if (key < 0x0100) {
				n = new int[0x0100];
			} else {
				n = new int[0x10000];
			}
			if (org != null) {
				System.arraycopy(org, 0, n, 0, org.length);
			}
			org = n;
		}
		org[key] = value;
		return org;
	}

	private byte[] shiftIn_;
	private byte[] shiftOut_;
	private int flags_;
	private byte[] replacement_;
	private char[] bytesToChar_;
	private int[] charToBytes_;
}
