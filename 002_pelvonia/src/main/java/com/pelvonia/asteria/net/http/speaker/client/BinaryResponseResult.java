/*
 * Keeps the response body as a ByteArrayOutputStream, leaves text null, and makes getText decode
 * the bytes with the platform default charset.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.io.ByteArrayOutputStream;

public class BinaryResponseResult extends AbstractResponseResult {

	public BinaryResponseResult(int status, int format, ByteArrayOutputStream txt) {
		super(status, format, txt, null);
	}

	public String getText(){
		return getBinary().toString();
	}
 
	public ByteArrayOutputStream getBinary(){
		return (ByteArrayOutputStream)getResponse();
	}
}
