/*
 * Checked protocol-level error that HttpClient throws for redirect loops and failed attempts.
 */
package com.pelvonia.asteria.httpclient;

public class HttpException extends HttpClientException {
	private static final long serialVersionUID = -4610353951293435008L;

	public HttpException() {
	}

	public HttpException(String msg) {
		super(msg);
	}
}
