package com.pelvonia.asteria.net.http.speaker.client;

import com.pelvonia.asteria.net.http.HttpConstants;
import com.pelvonia.asteria.net.http.speaker.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Client {
	public static final String DEFAULT_HEADER_LICENSE_KEY = Constants.HEADER_API_KEY;
	public static final String DEFAULT_CONTEXTPATH = "/pipelineapi";
	public static final String DEFAULT_PROTOCOL = "http";
	public static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
	
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONNECTION = "Connection";
	
	/**
	 * Shared header set used whenever a call passes a null header; execute and download write into
	 * it, so those values stay for every later call on this Client.
	 */
	private HttpHeader Default_Header = null;
	
	private String headerLicenseKey = null;
	private String licensekey = null;
	private String hostname = null;
	/**
	 * Default port; getURL leaves out the port only when it is 80.
	 */
	private int port = 25080;
	private String contextpath = null;
	private String protocol = DEFAULT_PROTOCOL;
	
	private int connectTimeout = 0;
	private int readTimeout = 0;
	
	private Proxy proxy = null;
	private HostnameVerifier hostnameVerifier = null;
	private SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * Converts connection and input stream into a ResponseResult for execute and upload; replaced
	 * only through setResponseConverterFactory.
	 */
	private ResponseConverterFactory converterFactory = new DefaultResponseConverterFactory();

	public Client(String licenseKey, String hostname) {
		this(licenseKey, hostname, 25080, null, DEFAULT_CONTEXTPATH);
	}
	public Client(String licenseKey, String hostname, int port) {
		this(licenseKey, hostname, port, null, DEFAULT_CONTEXTPATH);
	}
	public Client(String licenseKey, String hostname, int port, String licenseKeyHeader,	String contextpath) {
		this.licensekey = licenseKey;
		this.hostname = hostname;
		this.port = port;
		this.contextpath = contextpath;
		
		Default_Header = new HttpHeader();
		// The license key goes under licenseKeyHeader, or X-PIPELINEWEBAPI when that is null, and
		// every request carries Connection: close.
		this.Default_Header.setHeader(licenseKeyHeader == null ? DEFAULT_HEADER_LICENSE_KEY : licenseKeyHeader, licenseKey); 
		this.Default_Header.setHeader(HEADER_CONNECTION, HttpConstants.CONNECTION_CLOSE_VALUE); 
	}

	public Client(String licenseKey, String hostname, int port, String licenseKeyHeader, String contextpath, String protocol) throws NoSuchAlgorithmException, KeyManagementException {
		this(licenseKey, hostname, port, licenseKeyHeader, contextpath);
		// The stored protocol is lowercased, and https in any letter case triggers initHttps with
		// a default HttpsInitializer; a null protocol falls back to http.
		this.protocol = protocol == null ? DEFAULT_PROTOCOL : protocol.toLowerCase(); 
		if("https".equalsIgnoreCase(protocol)){
			initHttps(new HttpsInitializer());
		}
	}

	public Client(String licenseKey, String hostname, int port, String licenseKeyHeader, String contextpath, HttpsInitializable httpsInitialize) throws NoSuchAlgorithmException, KeyManagementException {
		this(licenseKey, hostname, port, licenseKeyHeader, contextpath);
		// This constructor always uses https, even when the initializer is null.
		this.protocol = "https"; 
		initHttps(httpsInitialize == null ? new HttpsInitializer(): httpsInitialize);
	}

	protected void initHttps(HttpsInitializable httpsInitialize) throws NoSuchAlgorithmException, KeyManagementException{
		// A null verifier or factory leaves the JDK default in place, because connections only get
		// these installed when they are non-null.
		if(httpsInitialize.useDefaultHostnameVerifier()){
			hostnameVerifier = null;
		} else {
			hostnameVerifier = httpsInitialize.createHostnameVerifier();
		}
		if(httpsInitialize.useDefaultSSLSocketFactory()){
			sslSocketFactory = null;
		} else {
			sslSocketFactory = httpsInitialize.createSocketFactory();
		}
	}
	
	public static String convertQueryString(Map params){
		return convertQueryString(params, null);
	}

	/**
	 * Joins entries as key=value with '&' in the map's iteration order; only values are
	 * URL-encoded, and only when enc is non-null. Example: a=1 and b="x y" with UTF-8 give
	 * a=1&b=x+y. A null or empty map gives "", and if encoding throws, the exception is swallowed
	 * and the entry stays as key= with no value.
	 */
	public static String convertQueryString(Map params, String enc){
		if(params == null || params.size() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for(Object key : params.keySet()){
			Object value = params.get(key);
			if(sb.length() > 0){
				sb.append('&');
			}
			if(enc == null){
				sb.append(key.toString()).append('=').append(value.toString());
			} else {
				try {
					sb.append(key.toString()).append('=').append(URLEncoder.encode(value.toString(), enc));
				} catch(Exception e) {}
			}
		}
		return sb.toString();
	}
	
	public void setResponseConverterFactory(ResponseConverterFactory factory){
		// A null factory is ignored, so the converter can never be unset.
		if(factory == null || factory == this.converterFactory){
			return;
		}
		this.converterFactory = factory;
	}	
	
	public String getURL(String path){
		StringBuilder sb = new StringBuilder(protocol);
		sb.append("://").append(hostname);
		if(port != 80){
			sb.append(":").append(port);
		}
		sb.append(contextpath).append(path);
		return sb.toString();
	}
	
	public URL toURL(String path) throws MalformedURLException {
		return new URL(getURL(path));
	}

	public ResponseResult get(String path, String params) throws ClientException {
		return get(path, params, null);
	}

	public ResponseResult get(String path, String params, HttpHeader header) throws ClientException {
		return execute(Constants.METHOD_GET, path, params, header);
	}

	public ResponseResult post(String path, String params) throws ClientException {
		return post(path, params, null);
	}

	public ResponseResult post(String path, String params, HttpHeader header) throws ClientException {
		return execute(Constants.METHOD_POST, path, params, header);
	}
	
	public ResponseResult put(String path, String params) throws ClientException {
		return put(path, params, null);
	}
	
	public ResponseResult put(String path, String params, HttpHeader header) throws ClientException {
		return execute(Constants.METHOD_PUT, path, params, header);
	}

	public ResponseResult delete(String path, String params) throws ClientException {
		return delete(path, params, null);
	}

	public ResponseResult delete(String path, String params, HttpHeader header) throws ClientException {
		return execute(Constants.METHOD_DELETE, path, params, header);
	}

	public void download(String path, String params, File file) throws ClientException {
		download(path, params, file, null);
	}
	
	public void download(String path, String params, File file, HttpHeader header) throws ClientException {
		if(header == null){
			header = Default_Header;
		}
		// Content-Type is written into the header object itself, so with no header passed this
		// overwrites the shared Default_Header's value.
		header.setHeader(Client.HEADER_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
		
		// params are appended as given, so they must already be encoded, for example by
		// convertQueryString with an encoding.
		if (params != null) {
			path += ("?" + params);
		}
		HttpURLConnection conn = null;
		InputStream input = null;
		FileOutputStream fos = null;
		try {
			URL url = toURL(path);
			conn = proxy == null ? (HttpURLConnection)url.openConnection() : (HttpURLConnection)url.openConnection(proxy);
			conn.setRequestMethod(Constants.METHOD_GET_STR);
			for(String name : header.getHeaderNames()){
				conn.addRequestProperty(name, header.getHeader(name));
			}

			if(conn instanceof HttpsURLConnection){
				if(hostnameVerifier != null){
					((HttpsURLConnection)conn).setHostnameVerifier(hostnameVerifier);
				}
				if(sslSocketFactory != null){
					((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
				}
			}
			
			conn.setDoOutput(false);
			conn.setDoInput(true);

			conn.connect();
			// Authentication failure is reported through the X-CONTENT-STATUS header, and the file
			// is opened only after this check, so a failed login creates no file.
			if(!isLogined(conn.getHeaderFields())){
				throw new ClientException("authetication error");
			}
			input = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len = -1;
			while((len = input.read(buf, 0, buf.length)) != -1){
				fos.write(buf, 0, len);
			}
		} catch (MalformedURLException e1) {
			throw new ClientException(e1);
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			// Close errors are ignored, so any exception the caller sees comes from the try block.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	public ResponseResult upload(String path, String params, File fileName) throws ClientException {
		return upload(path, params, fileName, null);
	}
	
	public ResponseResult upload(String path, String params, File file, HttpHeader header) throws ClientException {
		return upload(path, params, file, header, Constants.UTF8_ENCODING);
	}
	
	public ResponseResult upload(String path, String params, File file, HttpHeader header, String encoding) throws ClientException {
		// A null or missing file fails before any connection is opened.
		if(file == null || !file.exists()){
			throw new ClientException("File Not Found. ["+file+"]");
		}
		if(header == null){
			header = Default_Header;
		}
		
		if (params != null) {
			path += ("?" + params);
		}
		HttpURLConnection conn = null;
		OutputStream htos = null;
		FileInputStream hfos = null;
		InputStream input = null;
		try {
			URL url = toURL(path);
			conn = proxy == null ? (HttpURLConnection)url.openConnection() : (HttpURLConnection)url.openConnection(proxy);
			if(conn instanceof HttpsURLConnection){
				if(hostnameVerifier != null){
					((HttpsURLConnection)conn).setHostnameVerifier(hostnameVerifier);
				}
				if(sslSocketFactory != null){
					((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
				}
			}
			conn.setRequestMethod(Constants.METHOD_POST_STR);
			String boundary = newBoundaryString();
			for(String name : header.getHeaderNames()){
				conn.addRequestProperty(name, header.getHeader(name));
			}
			// setRequestProperty replaces any Content-Type copied from the header, so the
			// multipart type with this boundary always applies.
			conn.setRequestProperty(HEADER_CONTENT_TYPE, MULTIPART_CONTENT_TYPE + "; boundary=\"" + boundary + "\"");
			
			StringBuilder topHeader = new StringBuilder();
			topHeader.append("--").append(boundary).append("\r\n");
			topHeader.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
			topHeader.append("Content-Type: application/octet-stream").append("\r\n\r\n");
			// Framing is converted to bytes with the given encoding before the length is computed,
			// so non-ASCII file names are counted in bytes, not characters.
			byte[] topBytes = topHeader.toString().getBytes(encoding);

			StringBuilder footer = new StringBuilder("\r\n");
			footer.append("--").append(boundary).append("--");
			byte[] footerBytes = footer.toString().getBytes(encoding);

			// The body length is fixed up front as file size plus both framing arrays, so the file
			// must not change size while it is sent, and the int cast only fits bodies up to
			// Integer.MAX_VALUE bytes.
			conn.setFixedLengthStreamingMode((int)(file.length() + topBytes.length + footerBytes.length));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			htos = conn.getOutputStream();
			htos.write(topBytes, 0, topBytes.length);

			hfos = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len = 0;
			while((len = hfos.read(buf)) != -1){
				htos.write(buf, 0, len);
			}
			hfos.close();
			htos.write(footerBytes, 0, footerBytes.length);
			htos.flush();
			// Asking for the header fields completes the request and reads the response headers,
			// after the whole body has been written.
			if(!isLogined(conn.getHeaderFields())){
				throw new ClientException("authetication error");
			}
			input = conn.getInputStream();
			return response(conn, input);
		} catch (MalformedURLException e1) {
			throw new ClientException(e1);
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			if (htos != null) {
				try {
					htos.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
    /**
     * The boundary is "__", the current milliseconds, then the first long of a Random seeded with
     * those same milliseconds; the long may be negative, adding a minus sign, and two calls in the
     * same millisecond give the same boundary.
     */
    protected String newBoundaryString() {
        long seed = System.currentTimeMillis();
        return String.format("__%d%d", seed, new Random(seed).nextLong());
    }

	public ResponseResult execute(int type, String path, String params, HttpHeader header) throws ClientException {
		// With a null header the shared Default_Header is used and the defaults below are written
		// into it.
		HttpHeader headers = (header == null) ? Default_Header : header;
		try {
			if(!headers.containsHeader(headerLicenseKey) && licensekey != null){
				headers.setHeader(headerLicenseKey, licensekey);
			}
			// Content-Type defaults to form encoding only when the caller's headers lack one.
			if(!headers.containsHeader(HEADER_CONTENT_TYPE)){
				headers.setHeader(HEADER_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
			}
			// GET and DELETE carry params in the URL; for POST and PUT they reach CommandMethod as
			// data that transport writes as the body.
			if ((type == Constants.METHOD_GET || type == Constants.METHOD_DELETE) && params != null) {
				path += ("?" + params);
			}
			HttpMethod commandMethod = CommandMethod.getMethod(type, toURL(path), params);
			// A null from CommandMethod makes execute return null rather than throw.
			if (commandMethod == null) {
				return null;
			}
			commandMethod.setHeader(headers);
			commandMethod.setReadTimeout(getReadTimeout());
			commandMethod.setConnectTimeout(getConnectTimeout());
			if(proxy != null){
				commandMethod.setProxy(proxy);
			}
			if(hostnameVerifier != null){
				commandMethod.setHostnameVerifier(hostnameVerifier);
			}
			if(sslSocketFactory != null){
				commandMethod.setSSLSocketFactory(sslSocketFactory);
			}
			return request(commandMethod);
		} catch (MalformedURLException e1) {
			throw new ClientException(e1);
		}

	}

	/**
	 * Public entry for an already built HttpMethod; unlike execute it adds no default headers,
	 * timeouts, proxy or TLS settings.
	 */
	public ResponseResult request(HttpMethod commandMethod) throws ClientException {
		return transport(commandMethod);
	}

	private ResponseResult response(HttpURLConnection httpur, InputStream input) throws IOException {
		return doResponse(httpur, input);
	}

	private ResponseResult transport(HttpMethod method) throws ClientException {
		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream input = null;
		try {
			conn = method.openConnection();
			switch (method.getType()) {
			case Constants.METHOD_GET:
			case Constants.METHOD_DELETE:
				conn.connect();
				input = conn.getInputStream();
				break;
			case Constants.METHOD_POST:
			case Constants.METHOD_PUT:
				// The body is always encoded as UTF-8 whatever the headers say, and an empty
				// string is written when there is no data.
				os = conn.getOutputStream();
				String params = (method.getData() == null)?"":method.getData();
				os.write(params.getBytes("UTF8"));
				os.flush();
				input = conn.getInputStream();
				break;
			// Any other type leaves input null, so transport returns null.
			default:
				break;
			}
			if (input == null) {
				return null;
			}
			// The converter runs before the finally block closes the stream and disconnects, so it
			// must read everything it needs inside convert.
			return doResponse(conn, input);
		} catch (ProtocolException e) {
			throw new ClientException(e);
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private ResponseResult doResponse(HttpURLConnection httpur, InputStream input) throws IOException {
		return converterFactory.convert(httpur, input);
	}

	public HttpHeader getRequestHeader(){
		return Default_Header;
	}
	
	public void setReadTimeout(int readTimeout){
		this.readTimeout = readTimeout;
	}
	
	public void setConnectTimeout(int connectTimeout){
		this.connectTimeout = connectTimeout;
	}
	
	public int getReadTimeout(){
		return readTimeout;
	}
	
	public int getConnectTimeout(){
		return connectTimeout;
	}
	
	/**
	 * True unless X-CONTENT-STATUS holds exactly API-Authenticate; a null map counts as not logged
	 * in.
	 */
	protected boolean isLogined(Map<String, List<String>>headermap){
		if(headermap == null){
			return false;
		}
		return !AbstractResponseResult.existsHeader(headermap, Constants.HEADER_CONTENT_STATUS, Constants.AUTHENTICATE);
	}

	public void setProxy(Proxy proxy){
		this.proxy = proxy;
	}
	
	public Proxy getProxy(){
		return proxy;
	}
	
	/**
	 * Setting a verifier or socket factory here overrides what initHttps chose in the constructor.
	 */
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier){
		this.hostnameVerifier = hostnameVerifier;
	}
	
	public HostnameVerifier getHostnameVerifier(){
		return hostnameVerifier;
	}
	
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory){
		this.sslSocketFactory = sslSocketFactory;
	}
	
	public SSLSocketFactory getSSLSocketFactory(){
		return sslSocketFactory;
	}
}
