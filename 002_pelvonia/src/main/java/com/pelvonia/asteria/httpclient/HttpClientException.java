/*
 * Abstract checked base for this package's non-I/O errors, such as EncodingException and
 * HttpException.
 */
package com.pelvonia.asteria.httpclient;

public abstract class HttpClientException extends Exception {
	private static final long serialVersionUID = 149909934814848143L;

	public HttpClientException() {
		super();
	}

	public HttpClientException(String msg) {
		super(msg);
	}
}
