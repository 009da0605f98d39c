/*
 * Offers the same calls as ConverterUtil but relies on the JDK charsets through String. An unknown
 * encoding name gives an empty String or an empty byte array, and no Converter is involved.
 */
package com.pelvonia.iconv;

import java.io.UnsupportedEncodingException;

public class ConverterUtilEx {
	public static String mbs2ucs(byte[] strSrc) {
		return mbs2ucs(strSrc, 0, strSrc.length, null);
	}

	public static String mbs2ucs(byte[] strSrc, String strEncoding) {
		return mbs2ucs(strSrc, 0, strSrc.length, strEncoding);
	}

	public static String mbs2ucs(byte[] strSrc, int off, int len) {
		return mbs2ucs(strSrc, off, len, null);
	}

	public static String mbs2ucs(byte[] strSrc, int off, int len, String strEncoding) {
		// -1 means the whole array length, counted from off.
		if (len == -1) len = strSrc.length;
		
		if ((strEncoding == null) || (strEncoding.length() == 0)) return new String(strSrc, off, len);

		try {
			return new String(strSrc, off, len, strEncoding);
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	public static byte[] ucs2mbs(String strSrc) {
		return ucs2mbs(strSrc, null);
	}
	
	public static byte[] ucs2mbs(String strSrc, String strEncoding) {
		if ((strEncoding == null) || (strEncoding.length() == 0)) return strSrc.getBytes();

		try {
			return strSrc.getBytes(strEncoding);
		}
		catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	/**
	 * Checks support by encoding a single space. A null or empty name counts as unsupported.
	 */
	public static boolean isSupported(String strEncoding) {
		try {
			if ((strEncoding == null) || (strEncoding.length() == 0)) return false;

			" ".getBytes(strEncoding);
		}
		catch (UnsupportedEncodingException e) {
			return false;
		}

		return true;
	}
}
