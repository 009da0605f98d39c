/*
 * Checked exception thrown by Client, either with a message or wrapping the I/O or URL error that
 * caused it.
 */
package com.pelvonia.asteria.net.http.speaker.client;

public class ClientException extends Exception {
	public ClientException(String key){
		super(key);
	}
	public ClientException(Throwable exception){
		super(exception);
	}
	public ClientException(String key, Throwable exception){
		super(key, exception);
	}		
}
