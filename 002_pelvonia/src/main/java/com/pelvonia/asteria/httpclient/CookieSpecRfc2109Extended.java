/*
 * Formats cookies for a request header as bare name/value pairs, dropping the version, path and
 * domain attributes that RFC 2109 formatting would add. Both public methods write into a
 * StringBuffer through the private formatCookie, which passes each pair to one shared formatter.
 */
package com.pelvonia.asteria.httpclient;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.cookie.RFC2109Spec;
import org.apache.commons.httpclient.util.ParameterFormatter;

public class CookieSpecRfc2109Extended extends RFC2109Spec {

	private final ParameterFormatter _formatter;
	
	public CookieSpecRfc2109Extended() {
		super();
		_formatter = new ParameterFormatter();
		// Forcing quotes makes a plain value such as abc come out as "abc", not abc.
		_formatter.setAlwaysUseQuotes(true);
		
	}

	/**
	 * Formats only the name and the always-quoted value of the cookie.
	 */
	@Override
	public String formatCookie(Cookie cookie) {
		if (cookie == null) {
			throw new IllegalArgumentException("Cookie may not be null");
		}
		StringBuffer buffer = new StringBuffer();
		formatCookie(buffer, cookie);
		return buffer.toString();
	}

	/**
	 * Formats the cookies as name/value pairs separated by "; ".
	 */
	@Override
	public String formatCookies(Cookie[] cookies) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < cookies.length; i++) {
			// The separator goes before every cookie but the first, so cookies a=1 and b=2 give
			// a="1"; b="2".
			if (i > 0) {
				buffer.append("; ");
			}
		
			formatCookie(buffer, cookies[i]);
		}
		return buffer.toString();
	}

	private void formatParam(
			StringBuffer buffer, org.apache.commons.httpclient.NameValuePair param) {
		_formatter.format(buffer, param);
	}

	private void formatCookie(StringBuffer buffer, Cookie cookie) {
		String value = cookie.getValue();
		// A cookie with a null value is written as name="" rather than failing.
		if (value == null) {
			value = "";
		}
		formatParam(buffer, new org.apache.commons.httpclient.NameValuePair(cookie.getName(), value));
	}


}
