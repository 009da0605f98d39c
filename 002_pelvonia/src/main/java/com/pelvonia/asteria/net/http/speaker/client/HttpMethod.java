/*
 * Contract for a configurable HTTP request, with the four method identifiers as bit values 1, 2, 4
 * and 8 and their matching method names. Implementations keep the URL, body data, headers,
 * timeouts, proxy and TLS settings, and apply them when openConnection creates the connection.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * HTTPリクエストを処理します。
 * </p>
 * 
 */
public interface HttpMethod {

	public static final int GET = 0x1;
	
	public static final int POST = 0x1 << 1;
	
	public static final int PUT = 0x1 << 2;
	
	public static final int DELETE = 0x1 << 3;
	
	public static final String GET_METHOD = "GET";

	public static final String POST_METHOD = "POST";

	public static final String PUT_METHOD = "PUT";
	
	public static final String DELETE_METHOD = "DELETE";
	
	public URL getURL();
	
	public String getData();
	
	public int getType();

	public void setHeader( HttpHeader header );
	
	public HttpURLConnection openConnection() throws IOException , ProtocolException;
	
	public void setReadTimeout(int timeout);
	
	public void setConnectTimeout(int timeout);
	
	public int getReadTimeout();
	
	public int getConnectTimeout();
	
	public void setProxy(Proxy proxy);
	
	public void setHostnameVerifier(final HostnameVerifier verifier);
	
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory);
}
