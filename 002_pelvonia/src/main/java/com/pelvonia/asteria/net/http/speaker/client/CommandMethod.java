/*
 * Builds request objects for the four HTTP methods and names them from the integer constants in
 * HttpMethod. getMethod returns one of four private subclasses holding the URL and body data. The
 * caller then sets header, timeouts, proxy, host-name verifier and socket factory, and calls
 * openConnection, which reads those fields to configure a fresh HttpURLConnection. Settings take
 * effect only when openConnection runs, so they must be set before it is called. GET and DELETE
 * open input-only connections, while POST and PUT also enable output.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class CommandMethod {

	private CommandMethod() {
	}

	/**
	 * The constants are bit values (1, 2, 4, 8), but the switch matches exact values only, so a
	 * combined value such as GET|POST = 3 falls to default and returns null.
	 */
	public static HttpMethod getMethod( int command, URL url, String data ) {
		switch ( command ) {
		case HttpMethod.GET:
			return new GetMethod( url , data );
		case HttpMethod.POST:
			return new PostMethod( url , data );
		case HttpMethod.PUT:
			return new PutMethod( url , data );
		case HttpMethod.DELETE:
			return new DeleteMethod( url , data );			
			
		default:
			break;
		}
		
		return null;
	}
	
	/**
	 * openConnection passes this name to setRequestMethod. The "UNKNOWN" fallback is not an HTTP
	 * method that HttpURLConnection accepts.
	 */
	public static String toMethodString( int Command ) {
		switch ( Command ) {
		case HttpMethod.GET:
			return HttpMethod.GET_METHOD;
		case HttpMethod.POST:
			return HttpMethod.POST_METHOD;
		case HttpMethod.PUT:
			return HttpMethod.PUT_METHOD;
		case HttpMethod.DELETE:
			return HttpMethod.DELETE_METHOD;
			
		default:
			break;
		}
		
		return "UNKNOWN";
	}
	
	/**
	 * Every field stays null or 0 until its setter is called, and openConnection treats null as
	 * "leave the connection's default".
	 */
	private static abstract class AbstractMethod implements HttpMethod {

		private String data = null;
		
		private URL url = null;
		
		private HttpHeader header = null;
		
		/**
		 * A timeout of 0 reaches HttpURLConnection unchanged, and it reads 0 as no timeout, so a
		 * request never set up this way can wait indefinitely.
		 */
		private int readtimeout = 0;

		private int connecttimeout = 0;
		
		private Proxy proxy = null;
		
		private HostnameVerifier verifier = null;
		
		private SSLSocketFactory sslSocketFactory = null;
		
		private AbstractMethod( URL url , String data ) {
			this.url = url;
			this.data = data;
		}
		
		@Override
		public void setHeader(HttpHeader header) {
			this.header = header;
		}

		public HttpHeader getHeader() {
			return this.header;
		}
		
		@Override
		public URL getURL() {
			return this.url;
		}

		@Override
		public String getData() {
			return this.data;
		}

		@Override
		public HttpURLConnection openConnection() throws IOException, ProtocolException {
			HttpURLConnection conn = null;
			
			// With no proxy the URL's own openConnection picks the route. Otherwise every request
			// goes through the given proxy.
			if ( this.proxy == null ) {
				conn = (HttpURLConnection) getURL().openConnection();
			} else {
				conn = (HttpURLConnection) getURL().openConnection( this.proxy );
			}
			
			// getType comes from the concrete subclass, so the method name always matches the
			// object getMethod built.
			conn.setRequestMethod( toMethodString(getType()) );
			
			// The verifier and socket factory only matter for https URLs and are ignored for plain
			// http connections.
			if (conn instanceof HttpsURLConnection) {
				if( this.verifier != null ) {
					((HttpsURLConnection)conn).setHostnameVerifier( this.verifier );
				}
				if( this.sslSocketFactory != null ) {
					((HttpsURLConnection)conn).setSSLSocketFactory( this.sslSocketFactory );
				}
			}
			
			if( this.header != null ) {
				String key = null;
				// addRequestProperty appends rather than replaces. getHeaderNames builds a new
				// array on each call, so the loop rebuilds it on every pass.
				for( int i=0;i<header.getHeaderNames().length;i++ ) {
					key = header.getHeaderNames()[i];
					conn.addRequestProperty( key, header.getHeader( key ));
				}
			}
			
			conn.setConnectTimeout( getConnectTimeout() );
			conn.setReadTimeout( getReadTimeout() );
			
			return conn;
		}
		
		@Override
		public void setReadTimeout(int timeout) {
			this.readtimeout = timeout;
		}

		@Override
		public void setConnectTimeout(int timeout) {
			this.connecttimeout = timeout;
		}

		@Override
		public void setProxy(Proxy proxy) {
			this.proxy = proxy;
		}

		@Override
		public void setHostnameVerifier( HostnameVerifier verifier ) {
			this.verifier = verifier;
		}
		
		@Override
		public void setSSLSocketFactory( SSLSocketFactory sslSocketFactory ) {
			this.sslSocketFactory = sslSocketFactory;
		}
		
		@Override
		public int getReadTimeout() {
			return this.readtimeout;
		}

		@Override
		public int getConnectTimeout() {
			return this.connecttimeout;
		}

	}
	
	private static class GetMethod extends AbstractMethod {

		private GetMethod(URL url, String data) {
			super(url, data);
		}

		@Override
		public int getType() {
			return HttpMethod.GET;
		}

		/**
		 * Output stays off, so the stored data is never sent as a body for GET.
		 */
		public HttpURLConnection openConnection() throws IOException, ProtocolException {
			HttpURLConnection conn = super.openConnection();
			conn.setDoOutput( false );
			conn.setDoInput( true );
			return conn;
		}
	}

	private static class PostMethod extends AbstractMethod {

		private PostMethod(URL url, String data) {
			super(url, data);
		}

		@Override
		public int getType() {
			return HttpMethod.POST;
		}

		/**
		 * Output is enabled so the caller can write getData() to the connection's output stream
		 * after this returns.
		 */
		public HttpURLConnection openConnection() throws IOException, ProtocolException {
			HttpURLConnection conn = super.openConnection();
			conn.setDoOutput( true );
			conn.setDoInput( true );
			return conn;
		}

	}
	
	/**
	 * PUT reuses POST's output-enabled setup and differs only in the method name.
	 */
	private static class PutMethod extends PostMethod {

		private PutMethod(URL url, String data) {
			super(url, data);
		}

		@Override
		public int getType() {
			return HttpMethod.PUT;
		}

	}

	/**
	 * DELETE reuses GET's setup, so no request body is written.
	 */
	private static class DeleteMethod extends GetMethod {

		private DeleteMethod(URL url, String data) {
			super(url, data);
		}

		@Override
		public int getType() {
			return HttpMethod.DELETE;
		}

	}

}
