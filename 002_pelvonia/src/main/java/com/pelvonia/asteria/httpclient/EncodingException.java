/*
 * Checked error that FormHelper throws when field text cannot be encoded with its charset.
 */
package com.pelvonia.asteria.httpclient;

public class EncodingException extends HttpClientException {
	private static final long serialVersionUID = -3031340218159565957L;

	public EncodingException() {
	}

	public EncodingException(String msg) {
		super(msg);
	}
}
