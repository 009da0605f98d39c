/*
 * Converts bytes in a named encoding to a String and back by feeding a Converter from
 * ConverterFactory one unit at a time. The converter leaves its output in a 128-slot scratch
 * array, ended by a 0, and that output is copied out. After the input, one extra 0 unit is fed so
 * the converter can emit whatever it still holds. With no encoding name, the platform default
 * charset is used. Failures give "" when decoding and null when encoding.
 */
package com.pelvonia.iconv;

import java.io.ByteArrayOutputStream;

public class ConverterUtil
{
	public static String mbs2ucs(byte[] strSrc) {
		return mbs2ucs(strSrc, 0, strSrc.length, null);
	}

	/**
     *   Create a String from a byte array using the named charset.
     *   
     * @param strSrc source string
     * @param strEncoding encoding charset name
     * 
     * @see java.lang.String
     */
	public static String mbs2ucs(byte[] strSrc, String strEncoding) {
		return mbs2ucs(strSrc, 0, strSrc.length, strEncoding);
	}

	public static String mbs2ucs(byte[] strSrc, int off, int len) {
		return mbs2ucs(strSrc, off, len, null);
	}

	public static String mbs2ucs(byte[] strSrc, int off, int len, String strEncoding) {
		int i;

		// On the converter path, -1 means the rest of the array: with off 3 and a 10-byte array,
		// end = min(13, 10) = 10.
		if (len == -1) len = strSrc.length;

		if ((strEncoding == null) || (strEncoding.length() == 0)) return new String(strSrc, off, len);
		Converter converter = ConverterFactory.getInstance(strEncoding);
		if (converter == null) return "";

		char[] sz = new char[128];
		StringBuilder dst = new StringBuilder(strSrc.length);
		
		// len is a count starting at off
		int end = Math.min(off + len, strSrc.length);

		// converter result: 1 nothing to emit, 2 output waiting in sz, 3 and 4 conversion failed
		short c;
		for (i = off; i < end; i++) {
			// Masking turns the signed byte into the range 0..255, so byte -92 is passed as 164.
			c = converter.toWideChar(strSrc[i] & 0xFF, sz);
			switch (c) {
				case 1:
					break;

				case 2:
					// The output length is the index of the first 0 in sz, and c is reused as that
					// counter.
					for (c = 0; sz[c] != 0; c++)
						;
					if (c != 0)
						dst.append(sz, 0, c);
					break;

				case 3:
					return "";

				case 4:
					return "";
			}
		}
		c = converter.toWideChar(0, sz);
		switch (c) {
			case 1:
				break;

			case 2:
				for (c = 0; sz[c] != 0; c++)
					;
				if (c != 0)
					dst.append(sz, 0, c);
				break;

			case 3:
				return "";

			case 4:
				return "";
		}
		return dst.substring(0);
	}
	
	public static byte[] ucs2mbs(String strSrc) {
		return ucs2mbs(strSrc, null);
	}
	
	public static byte[] ucs2mbs(String strSrc, String strEncoding) {
		int i;

		if ((strEncoding == null) || (strEncoding.length() == 0)) return strSrc.getBytes();
		Converter converter = ConverterFactory.getInstance(strEncoding);
		// An encoding name with no factory gives null here, not the default charset.
		if (converter == null) return null;
		
		ByteArrayOutputStream strDst = new ByteArrayOutputStream();
		byte[] sz = new byte[128];

		// converter result: 1 nothing to emit, 2 output waiting in sz, 3 and 4 conversion failed
		short c;
		for (i = 0; i < strSrc.length(); i++) {
			c = converter.toMultiByte(strSrc.charAt(i), sz);
			switch (c) {
				case 1:
					break;

				case 2:
					for (c = 0; sz[c] != 0; c++)
						;
					if (c != 0)
						strDst.write(sz, 0, c);
					break;

				case 3:
					return null;

				case 4:
					return null;
			}
		}
		c = converter.toMultiByte('\0', sz);
		switch (c) {
			case 1:
				break;

			case 2:
				for (c = 0; sz[c] != 0; c++)
					;
				if (c != 0)
					strDst.write(sz, 0, c);
				break;

			case 3:
				return null;

			case 4:
				return null;
		}
		
		return strDst.toByteArray();
	}
}
