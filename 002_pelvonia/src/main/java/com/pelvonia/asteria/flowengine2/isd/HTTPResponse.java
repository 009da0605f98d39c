/*
 * Builds HTTP/1.1 status lines from a code and an optional reason phrase. When no phrase is given,
 * it is looked up in a static table of standard codes. The one-argument form delegates to the
 * two-argument form, so both share the same range check and reject the same codes. Nothing is
 * cached between calls apart from the table.
 */
package com.pelvonia.asteria.flowengine2.isd;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 응답의 상태 행(status line)을 만든다.
 * 예) getStatusLine(404) 는 "HTTP/1.1 404 Not Found"
 */
public class HTTPResponse {

	public static final String HTTP_VERSION = "HTTP/1.1";

	/**
	 * Filled once in the static initializer and only read afterwards. A code missing here, such as
	 * 418, still passes the range check and just gets no phrase.
	 */
	private static final Map<Integer, String> REASONS = new HashMap<Integer, String>();
	static {
		REASONS.put(100, "Continue");
		REASONS.put(101, "Switching Protocols");
		REASONS.put(200, "OK");
		REASONS.put(201, "Created");
		REASONS.put(202, "Accepted");
		REASONS.put(203, "Non-Authoritative Information");
		REASONS.put(204, "No Content");
		REASONS.put(205, "Reset Content");
		REASONS.put(206, "Partial Content");
		REASONS.put(300, "Multiple Choices");
		REASONS.put(301, "Moved Permanently");
		REASONS.put(302, "Found");
		REASONS.put(303, "See Other");
		REASONS.put(304, "Not Modified");
		REASONS.put(305, "Use Proxy");
		REASONS.put(307, "Temporary Redirect");
		REASONS.put(308, "Permanent Redirect");
		REASONS.put(400, "Bad Request");
		REASONS.put(401, "Unauthorized");
		REASONS.put(402, "Payment Required");
		REASONS.put(403, "Forbidden");
		REASONS.put(404, "Not Found");
		REASONS.put(405, "Method Not Allowed");
		REASONS.put(406, "Not Acceptable");
		REASONS.put(407, "Proxy Authentication Required");
		REASONS.put(408, "Request Timeout");
		REASONS.put(409, "Conflict");
		REASONS.put(410, "Gone");
		REASONS.put(411, "Length Required");
		REASONS.put(412, "Precondition Failed");
		REASONS.put(413, "Payload Too Large");
		REASONS.put(414, "URI Too Long");
		REASONS.put(415, "Unsupported Media Type");
		REASONS.put(416, "Range Not Satisfiable");
		REASONS.put(417, "Expectation Failed");
		REASONS.put(422, "Unprocessable Entity");
		REASONS.put(429, "Too Many Requests");
		REASONS.put(500, "Internal Server Error");
		REASONS.put(501, "Not Implemented");
		REASONS.put(502, "Bad Gateway");
		REASONS.put(503, "Service Unavailable");
		REASONS.put(504, "Gateway Timeout");
		REASONS.put(505, "HTTP Version Not Supported");
	}

	private HTTPResponse() {
	}

	/**
	 * 표준 reason phrase를 사용한 상태 행. 모르는 코드는 reason phrase 없이 만든다.
	 * @throws IllegalArgumentException 코드가 100~599 범위 밖인 경우
	 */
	public static String getStatusLine(int code) {
		String reason = REASONS.get(code);
		// An unknown code such as 299 maps to an empty reason, so the result is "HTTP/1.1 299"
		// with no trailing space.
		return getStatusLine(code, reason == null ? "" : reason);
	}

	/**
	 * 지정한 reason phrase를 사용한 상태 행
	 * @throws IllegalArgumentException 코드가 100~599 범위 밖인 경우
	 */
	public static String getStatusLine(int code, String reason) {
		// The range check runs before anything is built, so 99 or 600 throws even from the
		// one-argument form.
		if (code < 100 || code > 599) {
			throw new IllegalArgumentException("Invalid status code: " + code);
		}
		StringBuilder buf = new StringBuilder(HTTP_VERSION);
		buf.append(' ').append(code);
		// A null or empty reason also drops the separating space, so the line ends right after the
		// code.
		if (reason != null && reason.length() > 0) {
			buf.append(' ').append(reason);
		}
		return buf.toString();
	}
}
