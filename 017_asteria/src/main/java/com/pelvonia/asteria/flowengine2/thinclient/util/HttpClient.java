package com.pelvonia.asteria.flowengine2.thinclient.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpClient for flowEngine RPC call
 */
public class HttpClient {

	private static final short STATE_NONE  = 0;
	private static final short STATE_CR    = 1;
	private static final short STATE_LF    = 2;
	private static final String CRLF = "\r\n";
	public static final String HEADERVAL_DEFAULT_CHARSET = "iso-8859-1";
	
	private static final int HTTP_DEFAULT_PORT = 80;
	private static final int HTTPS_DEFAULT_PORT = 443;

	private SSLSocketFactory _sslSocketFactory = null;
	private int _outputBufferSize = 512;
	private String _proxyHost = null;
	private int _proxyPort = 0;
	private int _timeout = 0;
	private String _statusLine = null;

	/**
	 * Get outputBufferSize(send data size)
	 */
	public int getOutputBufferSize() {
		return this._outputBufferSize;
	}
	/**
	 * Set outputBufferSize before communication using RPC
	 *
	 * @param size (byte)
	 */
	public void setOutputBufferSize(int size) {
		this._outputBufferSize = size;
	}

	/**
	 * Get Proxy Server
	 */
	public String getProxyHost() {
		return this._proxyHost;
	}

	/**
	 * Get Proxy Port
	 */
	public int getProxyPort() {
		return this._proxyPort;
	}

	/**
	 * Set Proxy server host name and port
	 * @param host host name
	 * @param port port number
	 */
	public void setProxy(String host, int port) {
		this._proxyHost = host;
		this._proxyPort = port;
	}

	/**
	 * Get communication timeout(Milli second)
	 */
	public int getTimeout() {
		return this._timeout;
	}

	/**
	 * Set communication timeout(Milli Second)
	 */
	public void setTimeout(int t) {
		this._timeout = t;
	}

	/**
	 * Set a socket factory for using https communication
	 */
	public void setSSLSocketFactory(SSLSocketFactory factory){
		_sslSocketFactory = factory;
	}

	/**
	 * Get http status line
	 * @return http status line
	 */
	public String getStatusLine() {
		return _statusLine;
	}

	/**
	 * Get http status code
	 * @return http status
	 */
	public int getStatusCode() throws HttpException{
		if (_statusLine == null)
			return 0;

		StringTokenizer st = new StringTokenizer(_statusLine);

		st.nextToken();
		try	{
			return Integer.parseInt(st.nextToken());
		}
		catch(NumberFormatException e){
			throw new HttpException(_statusLine);
		}
	}

	/**
	 * Get URL string from URL object
	 * @return url string from URL object
	 */
	private String getURLString(URL url) throws UnsupportedEncodingException {

        String str;

        if (_proxyHost == null) {
            str = url.getFile();
        } else {
            str = url.toString();
        }

        if (str == null || str.length() == 0) {
            str = "/";
        }
        return str;
    }

	/**
	 * HTTP GET method
	 * @param url URL
	 * @return Get method return data
	 */
	public byte[] get(URL url) throws IOException, HttpException {
		return get(url, null);
	}

	/**
	 * HTTP GET method
	 * @param url URL
	 * @param headers http header
	 * @return Get method return data
	 */
	public byte[] get(URL url, Map<String, String> headers) throws IOException, HttpException {
		int port = getPort(url);

		Socket s  = buildSocket(url, port, _proxyHost, _proxyPort);
		if(_timeout > 0){
			s.setSoTimeout(_timeout);
		}
		String urlstr = getURLString(url);

		OutputStream os = null;
		InputStream is = null;

		try	{
			os = new BufferedOutputStream(s.getOutputStream(), _outputBufferSize);
			is = new BufferedInputStream(s.getInputStream());
			StringBuffer headerbuf = new StringBuffer();
			headerbuf.append("GET ").append(urlstr).append(" HTTP/1.0").append(CRLF);
			headerbuf.append("Host:").append(url.getHost()).append(CRLF);
			if (headers != null) {
				Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String name = entry.getKey();
					String value = entry.getValue();
					headerbuf.append(name).append(": ").append(value).append(CRLF);
				}
			}
			headerbuf.append(CRLF);
			os.write(headerbuf.toString().getBytes("UTF8"));
			os.flush();

			return readInputStream(is);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					// Ignore
				}
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * HTTP POST method
	 * @param url URL
	 * @param content send data
	 * @return Post method return data
	 */
	public byte[] post(URL url, Map<String, String> headers, byte[] content) throws IOException, HttpException {
		int port = getPort(url);

		Socket s  = buildSocket(url, port, _proxyHost, _proxyPort);
		if(_timeout > 0){
			s.setSoTimeout(_timeout);
		}

		OutputStream os = null;
		InputStream is = null;

		try	{
			os = new BufferedOutputStream(s.getOutputStream(), _outputBufferSize);
			is = new BufferedInputStream(s.getInputStream());

			StringBuffer headerbuf = new StringBuffer();
			headerbuf.append("POST ").append(getURLString(url)).append(" HTTP/1.0").append(CRLF);
			headerbuf.append("Host:").append(url.getHost()).append(CRLF);
			if (headers != null) {
				Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String name = entry.getKey();
					String value = entry.getValue();
					headerbuf.append(name).append(": ").append(value).append(CRLF);
				}
			}
			if(content != null){
				headerbuf.append("Content-Length: ").append(content.length).append(CRLF);
			}
			headerbuf.append(CRLF);
			os.write(headerbuf.toString().getBytes("UTF8"));
			if(content != null){
				os.write(content);
			}
			os.flush();

			return readInputStream(is);
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					// Ignore
				}
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * CRLF was processed, line string is returned.
	 * Leave only the last CRLF string buffer.
	 * @param is Input Stream
	 * @param buf String Buffer
	 * @return line
	 */
	private String processHeader(InputStream is, StringBuffer buf) throws IOException, HttpException {
		int i,p;
		char ch;
		short cst = STATE_NONE;

		p = buf.length();

		i = is.read();
		while(i != -1){
			ch = (char)i;

			if (ch == 13) {
				if (cst != STATE_NONE) {
					throw new HttpException();
				}
				cst = STATE_CR;
			}
			else if (ch == 10) {
				if (cst != STATE_CR) {
					throw new HttpException();
				}
				cst = STATE_LF;
			}
			else if (cst != STATE_NONE) {
				throw new HttpException();
			}

			buf.append(ch);

			if (cst == STATE_LF) {
				// discard the last \r\n
				int len = buf.length() - 2 - p;
				if (len == 0) {
					return "";
				}
				return buf.substring(p, p + len);
			}
			i = is.read();
		}
		throw new HttpException();
	}

	/**
	 * Response data from server are processed and received as byte array.
	 * @param is Input Stream
	 * @return InoutStream data
	 */
	private byte[] readInputStream(InputStream is) throws IOException, HttpException {
		StringBuffer buf = new StringBuffer();
		byte[] ret;
		String mimeHeader;
		int contentLength;
		char c;

		/* StatusLine */
		_statusLine = processHeader(is, buf);

		/* MIME Headers */
		contentLength = -1;
		buf.setLength(0);

		mimeHeader = processHeader(is, buf);
		while (mimeHeader.length() > 0) {
			/* the first Content-Length header takes priority */
			if (contentLength == -1){
				/* check Content-Length */
				c = mimeHeader.charAt(0);
				if (c == 'c' || c == 'C'){
					String str = mimeHeader.toLowerCase();
					if (str.startsWith("content-length")){
						int spos = str.indexOf(':') + 1;
						try{
							String strLen = str.substring(spos).trim();
							contentLength = Integer.parseInt(strLen);
							if (contentLength < 0) {
								throw new HttpException(mimeHeader);
							}
						}
						catch(IndexOutOfBoundsException e){
							throw new HttpException(mimeHeader);
						}
						catch(NumberFormatException e){
							throw new HttpException(mimeHeader);
						}
					}
				}
			}
			mimeHeader = processHeader(is, buf);
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if(contentLength != -1){
			for(int i = 0; i < contentLength; i++){
				int n = is.read();
				if (n == -1) {
					throw new HttpException();
				}
				os.write(n);
			}
		}else{
			try{
				int n;
				n = is.read();
				while(n != -1){
					os.write(n);
					n = is.read();
				}
			}catch(InterruptedIOException e){
				// Ignore
			}
		}
		ret = os.toByteArray();

		return ret;
	}

	/**
	 *  Prepare to send data and build a socket.
	 * @param url URL
	 * @param targetPort target
	 * @param httpProxyHost proxy host name, or null
	 * @param httpProxyPort proxy port
	 * @return build socket
	 */
	private Socket buildSocket(URL url, int targetPort, String httpProxyHost, int httpProxyPort)
	throws UnknownHostException, IOException, HttpException{

		Socket s = null;
		String host = null;
		int port;
		if(httpProxyHost == null){
			host = url.getHost();
			port = targetPort;
		}else{
			host = httpProxyHost;
			port = httpProxyPort;
		}

		if(url.getProtocol().equalsIgnoreCase("HTTPS")){
			if(_sslSocketFactory == null) {
				throw new UnsupportedOperationException("SSLSocketFactory is not set.");
			}
			if(httpProxyHost == null){
				s = _sslSocketFactory.createSocket(host, port);
			}else{
				// through a proxy, TLS runs to the target in a tunnel the proxy opens with CONNECT
				Socket tunnel = new Socket(host, port);
				tunnel.getOutputStream().write(("CONNECT " + url.getHost() + ":" + targetPort + " HTTP/1.0" + CRLF + CRLF).getBytes(HEADERVAL_DEFAULT_CHARSET));
				StringBuffer buf = new StringBuffer();
				String statusLine = processHeader(tunnel.getInputStream(), buf);
				while (processHeader(tunnel.getInputStream(), buf).length() > 0);
				String[] status = statusLine.split(" ");
				if (status.length < 2 || !status[1].startsWith("2")) {
					tunnel.close();
					throw new HttpException(statusLine);
				}
				s = _sslSocketFactory.createSocket(tunnel, url.getHost(), targetPort, true);
			}
			((SSLSocket)s).startHandshake();
		}else{
			s = new Socket(host, port);
		}
		return s;
	}

	/**
	 * If the port number is not specified, 443 is returned for https and 80 otherwise.
	 * @param url http or https request url
	 * @return port number
	 */
	private static int getPort(URL url){
		int port = url.getPort();
		if(port < 0){
        	if(url.getProtocol().equalsIgnoreCase("HTTPS")){
        		port = HTTPS_DEFAULT_PORT;
        	}else{
        		port = HTTP_DEFAULT_PORT;
        	}
		}
		return port;
	}
}
