package com.pelvonia.asteria.net.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Parsing helpers for HTTP requests: path normalising, %XX decoding, cookies and charsets.
 */
public class RequestUtil {

	private RequestUtil() {
	}

	/**
	 * Normalises a request path: '\' becomes '/', "//" collapses, "/./" is dropped and "/x/../"
	 * goes up one segment. A path that would climb above the root gives null. A trailing "/." or
	 * "/.." keeps the trailing slash.
	 */
	public static String normalizePath(String path) {
		if (path == null) return null;
		String normalized = path.replace('\\', '/');
		if (normalized.equals("/.")) return "/";
		if (!normalized.startsWith("/")) normalized = "/" + normalized;
		if (normalized.endsWith("/.") || normalized.endsWith("/..")) normalized = normalized + "/";

		int index;
		while ((index = normalized.indexOf("//")) >= 0) {
			normalized = normalized.substring(0, index) + normalized.substring(index + 1);
		}
		while ((index = normalized.indexOf("/./")) >= 0) {
			normalized = normalized.substring(0, index) + normalized.substring(index + 2);
		}
		while ((index = normalized.indexOf("/../")) >= 0) {
			if (index == 0) return null;
			int index2 = normalized.lastIndexOf('/', index - 1);
			normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
		}
		return normalized;
	}

	/**
	 * The byte form of normalizePath(String), for raw request URIs. The bytes are kept as they are
	 * (read as ISO-8859-1), so %XX escapes stay encoded.
	 */
	public static ByteArray normalizePath(ByteArray path) {
		if (path == null) return null;
		try {
			String s = normalizePath(path.toString("iso-8859-1"));
			if (s == null) return null;
			return new ByteArray(s.getBytes("iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Decodes %XX escapes and '+' into bytes and returns them one char per byte (ISO-8859-1), so
	 * the caller can decode the bytes with the charset it needs.
	 */
	public static String URLDecode(String str) {
		return URLDecode(str, "iso-8859-1");
	}

	/**
	 * Decodes %XX escapes and '+' and reads the bytes with the given charset. An unknown charset
	 * falls back to ISO-8859-1.
	 */
	public static String URLDecode(String str, String enc) {
		if (str == null) return null;
		byte[] bytes;
		try {
			bytes = str.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			bytes = str.getBytes();
		}
		return URLDecode(bytes, enc);
	}

	public static String URLDecode(byte[] bytes, String enc) {
		if (bytes == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b == '+') {
				out.write(' ');
			} else if (b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
				out.write((hex(bytes[i + 1]) << 4) | hex(bytes[i + 2]));
				i += 2;
			} else {
				out.write(b);
			}
		}
		try {
			return new String(out.toByteArray(), (enc == null) ? "iso-8859-1" : enc);
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(out.toByteArray(), "iso-8859-1");
			} catch (UnsupportedEncodingException e2) {
				return new String(out.toByteArray());
			}
		}
	}

	private static boolean isHex(byte b) {
		return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
	}

	private static int hex(byte b) {
		if (b >= '0' && b <= '9') return b - '0';
		if (b >= 'a' && b <= 'f') return b - 'a' + 10;
		return b - 'A' + 10;
	}

	/**
	 * Parses a Cookie request header ("a=1; b=2"). Attributes starting with '$' (RFC 2109
	 * $Version, $Path, $Domain) and malformed pairs are skipped; quotes around values are removed.
	 */
	public static Cookie[] parseCookieHeader(String header) {
		if (header == null || header.length() < 1) return new Cookie[0];
		List<Cookie> cookies = new ArrayList<Cookie>();
		String[] pairs = header.split("[;,]");
		for (String pair : pairs) {
			int equals = pair.indexOf('=');
			if (equals <= 0) continue;
			String name = pair.substring(0, equals).trim();
			String value = pair.substring(equals + 1).trim();
			if (name.length() == 0 || name.charAt(0) == '$') continue;
			if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
				value = value.substring(1, value.length() - 1);
			}
			try {
				cookies.add(new Cookie(name, value));
			} catch (IllegalArgumentException e) {
				// a name the servlet API refuses (reserved or with invalid characters)
			}
		}
		return cookies.toArray(new Cookie[cookies.size()]);
	}

	/**
	 * The charset parameter of a Content-Type value, without quotes, or null.
	 */
	public static String parseCharacterEncoding(String contentType) {
		if (contentType == null) return null;
		int start = contentType.toLowerCase().indexOf("charset=");
		if (start < 0) return null;
		String encoding = contentType.substring(start + 8);
		int end = encoding.indexOf(';');
		if (end >= 0) encoding = encoding.substring(0, end);
		encoding = encoding.trim();
		if (encoding.length() > 2 && encoding.startsWith("\"") && encoding.endsWith("\"")) {
			encoding = encoding.substring(1, encoding.length() - 1);
		}
		return encoding.trim();
	}
}
