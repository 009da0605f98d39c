package com.pelvonia.asteria.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.soap.transport.TransportMessage;

/**
 * TransportMessage를 wrapping 한다.
 */
public class ATransportMessage {

	private TransportMessage _transportMessage = null;
	
	/**
	 * The code stays 200 unless setHttpResponseCode changes it.
	 */
	private int _http_response_code = 200;
	
	/**
	 * info : 패키지 private 생성자
	 */
	ATransportMessage() {
	}

	/**
	 * info : TransportMessage Get
	 */
	public TransportMessage getTransportMessage() {
		return _transportMessage;
	}

	/**
	 * info : HTTP Response Code Get
	 */
	public int getHttpResponseCode() {
		return _http_response_code;
	}

	/**
	 * info : TransportMessage 설정 
	 */	
	void setTransportMessage(TransportMessage transportMessage) {
		_transportMessage = transportMessage;
	}
	
	/**
	 * info : HTTP Response Code  설정
	 */
	void setHttpResponseCode(int code) {
		_http_response_code = code;
	}		
	
	/**
	 * Each call writes the whole transport message into a new array. The result is null when no
	 * message has been set.
	 */
	public byte[] getResponseByteArray() throws IOException {
		if (_transportMessage == null)
			return null;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		_transportMessage.writeTo(bos);
		
		return bos.toByteArray();
	}
}
