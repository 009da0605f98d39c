/*
 * Builds an HTTP/1.1 response on the buffer and output of Response: status, cookies and extra
 * headers are kept in fields until sendHeaders writes them to _output. flushBuffer is the only
 * caller of sendHeaders, and finishResponse always calls it, so the head goes out once, at the
 * first flush or at the end. Content-Type and Content-Length never enter the header list:
 * addHeader routes them to setContentType and setContentLength, and sendHeaders writes them from
 * _contentType and _contentLength. Mutators return silently once _commited, _included or
 * _headersSent rules them out, while sendError and sendRedirect throw on a committed response.
 */
package com.pelvonia.asteria.net.http;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP response. The status line and headers are written just before the first body bytes leave
 * the buffer. When the whole body is still buffered at the end, its size becomes Content-Length;
 * a body that leaves earlier without a known length ends the connection after it.
 */
public class HttpResponse extends Response implements HttpServletResponse {

	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	private int _status = SC_OK;
	private String _message = null;
	private List<HttpHeader> _headers = new LinkedList<HttpHeader>();
	private List<Cookie> _cookies = new LinkedList<Cookie>();
	/**
	 * Set as the first step of sendHeaders; keeps the head from being written twice and freezes
	 * the header list.
	 */
	private boolean _headersSent = false;
	/**
	 * Set by finishResponse, so that sendHeaders knows the buffer holds the whole body.
	 */
	private boolean _finishing = false;
	/**
	 * Set by sendError and cleared by reset.
	 */
	private boolean _error = false;

	HttpResponse(int buffersize) {
		super(buffersize);
	}

	@Override
	public ResponseStream createOutputStream() throws IOException {
		return new HttpResponseStream(this);
	}

	// ---------------------------------------------------------------- headers

	public List<HttpHeader> getHeaders() {
		// The live list, without Content-Type and Content-Length; changes to it alter what
		// sendHeaders writes.
		return _headers;
	}

	public void setHeaders(List<HttpHeader> headers) {
		if (_headersSent) return;
		// Copied, so later changes to the caller's list do not reach this response.
		_headers = new LinkedList<HttpHeader>(headers);
	}

	/**
	 * The first value of the named header, or null.
	 */
	public String getHeader(String name) {
		for (HttpHeader header : _headers) {
			if (header.nameEquals(name)) return header.getStringValue();
		}
		return null;
	}

	public String[] getHeaderValues(String name) {
		List<String> list = new LinkedList<String>();
		for (HttpHeader header : _headers) {
			if (header.nameEquals(name)) list.add(header.getStringValue());
		}
		return list.toArray(new String[list.size()]);
	}

	public void removeHeader(String name) {
		if (_headersSent) return;
		Iterator<HttpHeader> it = _headers.iterator();
		while (it.hasNext()) {
			if (it.next().nameEquals(name)) it.remove();
		}
	}

	/**
	 * Removes the headers of this name whose value equals the given one, ignoring case.
	 */
	public void removeHeader(String name, String value) {
		if (_headersSent) return;
		Iterator<HttpHeader> it = _headers.iterator();
		while (it.hasNext()) {
			HttpHeader header = it.next();
			if (header.nameEquals(name) && header.getStringValue().equalsIgnoreCase(value)) it.remove();
		}
	}

	@Override
	public void addHeader(String name, String value) {
		// A null name is ignored and a null value becomes empty. A Content-Length value is trimmed
		// and parsed as a long: " 42 " sets 42, while "abc" is dropped.
		if (_commited || _included || name == null) return;
		if (value == null) value = "";
		if (name.equalsIgnoreCase("Content-Type")) {
			setContentType(value);
			return;
		}
		if (name.equalsIgnoreCase("Content-Length")) {
			try {
				setContentLength(Long.parseLong(value.trim()));
			} catch (NumberFormatException e) {
				// not a length: ignored
			}
			return;
		}
		_headers.add(new HttpHeader(name, value));
	}

	@Override
	public void setHeader(String name, String value) {
		if (_commited || _included || name == null) return;
		// The two routed names are never in _headers, so there is nothing to remove; the setter
		// reached through addHeader replaces their value.
		if (!name.equalsIgnoreCase("Content-Type") && !name.equalsIgnoreCase("Content-Length")) {
			removeHeader(name);
		}
		addHeader(name, value);
	}

	@Override
	public void addDateHeader(String name, long date) {
		addHeader(name, formatDate(date));
	}

	@Override
	public void setDateHeader(String name, long date) {
		setHeader(name, formatDate(date));
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	@Override
	public boolean containsHeader(String name) {
		// Answered from the fields because these two never sit in _headers; a length of 0 counts
		// as present.
		if (name.equalsIgnoreCase("Content-Type")) return _contentType != null;
		if (name.equalsIgnoreCase("Content-Length")) return _contentLength >= 0;
		return getHeader(name) != null;
	}

	static String formatDate(long date) {
		// A new SimpleDateFormat on each call, since instances are not safe to share between
		// threads. For 0 this gives "Thu, 01 Jan 1970 00:00:00 GMT".
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(date));
	}

	/**
	 * Marks the connection to be closed after this response.
	 */
	public void setConnectionClose() {
		if (_headersSent) return;
		// Any earlier Connection header goes first, so a single close value is sent.
		removeHeader(HttpConstants.CONNECTION_NAME);
		_headers.add(new HttpHeader(HttpConstants.CONNECTION_NAME, HttpConstants.CONNECTION_CLOSE_VALUE));
	}

	@Override
	public void addCookie(Cookie cookie) {
		if (_commited || _included) return;
		_cookies.add(cookie);
	}

	// ---------------------------------------------------------------- status

	public int getStatus() {
		return _status;
	}

	public String getMessage() {
		return _message;
	}

	@Override
	public void setStatus(int sc) {
		// AccessLogFilter may change the status of a committed response for its log line only.
		if (_included) return;
		_status = sc;
		// Clearing the message makes sendHeaders use getReasonPhrase for the status line.
		_message = null;
	}

	@Override
	@Deprecated
	public void setStatus(int sc, String sm) {
		if (_included) return;
		_status = sc;
		_message = sm;
	}

	@Override
	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	/**
	 * Replaces the buffered content with a short HTML page for the status. Nothing is sent yet, so
	 * an error page filter further out can still replace it.
	 */
	@Override
	public void sendError(int sc, String msg) throws IOException {
		if (_commited) throw new IllegalStateException("Response already committed");
		if (_included) return;
		_status = sc;
		_message = msg;
		_error = true;
		// The old body, length, stream and writer are dropped before the error page is written, so
		// none of the earlier output survives. For sendError(404) the page title is "404 Not
		// Found"; a message "a<b" appears as "a&lt;b".
		resetBuffer();
		_contentLength = -1;
		if (_stream != null) _stream.reset();
		_writer = null;
		_stream = null;
		String reason = (msg != null) ? msg : getReasonPhrase(sc);
		String body = "<html><head><title>" + sc + " " + escape(reason) + "</title></head><body><h1>"
			+ sc + " " + escape(reason) + "</h1></body></html>";
		byte[] b = body.getBytes("iso-8859-1");
		// Encoding and type are set on the fields, not through setContentType, so the page is
		// labelled text/html.
		_encoding = null;
		_contentType = "text/html";
		write(b, 0, b.length);
	}

	public boolean isError() {
		return _error;
	}

	private static String escape(String s) {
		// s is never null here, since a null message is replaced by getReasonPhrase, which always
		// returns text.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		if (_commited) throw new IllegalStateException("Response already committed");
		if (_included) return;
		// Only the body is discarded; headers and cookies set earlier remain and go out with the
		// 302.
		resetBuffer();
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", toAbsolute(location));
	}

	/**
	 * A location without a scheme is made absolute against this request's scheme, host and port;
	 * a relative path is taken relative to the request URI's directory.
	 */
	private String toAbsolute(String location) {
		if (location == null || _request == null) return location;
		if (location.indexOf("://") >= 0) return location;
		StringBuilder sb = new StringBuilder();
		String scheme = _request.getScheme();
		int port = _request.getServerPort();
		sb.append(scheme).append("://").append(_request.getServerName());
		if (!((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) && port > 0) {
			sb.append(':').append(port);
		}
		if (!location.startsWith("/")) {
			String uri = _request.getRequestURI();
			int slash = (uri == null) ? -1 : uri.lastIndexOf('/');
			sb.append((slash < 0) ? "/" : uri.substring(0, slash + 1));
		}
		sb.append(location);
		return sb.toString();
	}

	// ---------------------------------------------------------------- URL encoding

	/**
	 * Adds ";sessionid=" when the session of the request is known only through the URL.
	 */
	@Override
	public String encodeURL(String url) {
		if (url == null || _request == null) return url;
		SessionObject session = _request._session;
		// Nothing is added when there is no valid session, when the client sent its id in a
		// cookie, or when the URL already carries the parameter.
		if (session == null || !session.isValid() || _request.isRequestedSessionIdFromCookie()) return url;
		if (url.indexOf(";" + HttpConstants.SESSION_PARAMETER_NAME + "=") >= 0) return url;
		// The parameter goes before the query, or before the fragment when there is no '?':
		// "/a?b=1" becomes "/a;" + parameter name + "=" + id + "?b=1".
		int q = url.indexOf('?');
		if (q < 0) q = url.indexOf('#');
		String path = (q < 0) ? url : url.substring(0, q);
		String rest = (q < 0) ? "" : url.substring(q);
		return path + ";" + HttpConstants.SESSION_PARAMETER_NAME + "=" + session.getId() + rest;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	@Override
	@Deprecated
	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	@Override
	@Deprecated
	public String encodeRedirectUrl(String url) {
		return encodeURL(url);
	}

	// ---------------------------------------------------------------- buffer and output

	@Override
	public void reset() {
		super.reset();
		// After super.reset a committed or included response keeps its status, headers and
		// cookies.
		if (_commited || _included) return;
		_status = SC_OK;
		_message = null;
		_error = false;
		_headers.clear();
		_cookies.clear();
	}

	@Override
	public void flushBuffer() throws IOException {
		// The head must precede the first body bytes on _output.
		if (!_headersSent) sendHeaders();
		super.flushBuffer();
	}

	/**
	 * Flushes the rest of the body. The headers go out here at the latest, even for an empty body.
	 */
	@Override
	public void finishResponse() throws IOException {
		// _finishing is set before either call so that, whichever of them first reaches
		// sendHeaders, the buffered byte count becomes Content-Length.
		_finishing = true;
		super.finishResponse();
		flushBuffer();
	}

	private void sendHeaders() throws IOException {
		_headersSent = true;
		// 1xx, 204 and 304 carry no body, so they get neither a computed length nor
		// Content-Length. Example: finishing with 120 bytes buffered and no length set gives
		// "Content-Length: 120"; flushing early with no length and no Transfer-Encoding adds
		// Connection: close.
		boolean bodyless = (_status / 100 == 1) || _status == SC_NO_CONTENT || _status == SC_NOT_MODIFIED;
		if (!bodyless) {
			if (_contentLength < 0) {
				if (_finishing) {
					_contentLength = _bufferCount;
				} else if (getHeader(HttpConstants.TRANSFER_ENCODING_NAME) == null) {
					// the end of the body can only be told by closing the connection
					setConnectionClose();
				}
			}
		}
		// Must come before the cookie loop below, or the new session cookie would not be sent.
		addSessionCookie();

		StringBuilder sb = new StringBuilder(256);
		sb.append("HTTP/1.1 ").append(_status).append(' ');
		// CR and LF in a custom message become spaces so it cannot split the status line.
		sb.append((_message != null) ? _message.replace('\r', ' ').replace('\n', ' ') : getReasonPhrase(_status));
		sb.append("\r\n");
		if (_contentType != null) {
			sb.append(HttpConstants.CONTENT_TYPE_NAME).append(": ").append(_contentType).append("\r\n");
		}
		if (!bodyless && _contentLength >= 0) {
			sb.append(HttpConstants.CONTENT_LENGTH_NAME).append(": ").append(_contentLength).append("\r\n");
		}
		for (Cookie cookie : _cookies) {
			sb.append("Set-Cookie: ").append(formatCookie(cookie)).append("\r\n");
		}
		writeRaw(sb.toString().getBytes("iso-8859-1"));
		// Header values are written as their stored bytes, unchanged.
		for (HttpHeader header : _headers) {
			writeRaw(header.getName().getBytes("iso-8859-1"));
			writeRaw(HttpConstants.HEADERDELIMITA);
			writeRaw(header.getValue());
			writeRaw(HttpConstants.CRLF);
		}
		// The empty line ends the head.
		writeRaw(HttpConstants.CRLF);
	}

	private void writeRaw(byte[] b) throws IOException {
		_output.write(b);
		// Every head byte goes to both _output and dump.
		dump(b);
	}

	/**
	 * A session created by this request is made known to the client by a cookie.
	 */
	private void addSessionCookie() {
		if (_request == null) return;
		SessionObject session = _request._session;
		if (session == null || !session.isValid()) return;
		// A client that already sent this session id needs no cookie.
		if (session.getId().equals(_request.getRequestedSessionId())) return;
		Cookie cookie = new Cookie(HttpConstants.SESSION_COOKIE_NAME, session.getId());
		String path = _request.getContextPath();
		// The root context has an empty path, so the cookie gets "/".
		cookie.setPath((path == null || path.length() == 0) ? "/" : path);
		if (_request.isSecure()) cookie.setSecure(true);
		_cookies.add(cookie);
	}

	static String formatCookie(Cookie cookie) {
		StringBuilder sb = new StringBuilder();
		sb.append(cookie.getName()).append('=');
		if (cookie.getValue() != null) sb.append(cookie.getValue());
		// A negative max age leaves out both attributes, making a cookie that lasts only for the
		// browser session; 0 gives an Expires of now. The long multiply keeps large values such as
		// 3000000 seconds from overflowing int.
		if (cookie.getMaxAge() >= 0) {
			sb.append("; Max-Age=").append(cookie.getMaxAge());
			sb.append("; Expires=").append(formatDate(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
		}
		if (cookie.getDomain() != null) sb.append("; Domain=").append(cookie.getDomain());
		if (cookie.getPath() != null) sb.append("; Path=").append(cookie.getPath());
		if (cookie.getSecure()) sb.append("; Secure");
		if (cookie.getComment() != null) sb.append("; Comment=").append(cookie.getComment());
		if (cookie.getVersion() > 0) sb.append("; Version=").append(cookie.getVersion());
		return sb.toString();
	}

	/**
	 * Appends the bytes to the body.
	 */
	public void sendBodyBuffer(byte[] body) throws IOException {
		if (body == null) return;
		write(body, 0, body.length);
	}

	/**
	 * Sends a MIME part as the response: its header fields (Content-Type, Content-Length and
	 * the rest, as the parser writes them) become response headers and its content the body.
	 */
	public void sendPart(Part part, HTTPContentParser parser) throws IOException, MIMEException {
		byte[] content = part.getContent(parser).toByteArray();
		int end = -1;
		// Finds the first CRLFCRLF; without one, end stays -1 and the whole content is the body
		// with no headers.
		for (int i = 0; i + 3 < content.length; i++) {
			if (content[i] == '\r' && content[i + 1] == '\n' && content[i + 2] == '\r' && content[i + 3] == '\n') {
				end = i;
				break;
			}
		}
		int bodyStart = (end < 0) ? 0 : end + 4;
		// end of 0 means the content starts with a blank line: no headers, body from byte 4.
		if (end > 0) {
			// header lines; a line starting with white space continues the previous field
			String[] lines = new String(content, 0, end, "iso-8859-1").split("\r\n");
			String name = null;
			StringBuilder value = new StringBuilder();
			for (String line : lines) {
				if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
					value.append(' ').append(line.trim());
					continue;
				}
				// Each finished field goes through addHeader, so Content-Type and Content-Length
				// land in the fields. A line with no colon, or with one at position 0, ends the
				// current field and is dropped.
				if (name != null) addHeader(name, value.toString());
				int colon = line.indexOf(':');
				name = (colon > 0) ? line.substring(0, colon).trim() : null;
				value.setLength(0);
				if (name != null) value.append(line.substring(colon + 1).trim());
			}
			// The last field has no following line to flush it.
			if (name != null) addHeader(name, value.toString());
		}
		write(content, bodyStart, content.length - bodyStart);
	}

	@Override
	public void setContentType(String type) {
		// null clears the type unless committed or included; other values go through Response.
		if (type == null) {
			if (!_commited && !_included) _contentType = null;
			return;
		}
		super.setContentType(type);
	}

	/**
	 * 207 and 423 appear as numbers because HttpServletResponse has no constants for them. Unknown
	 * codes get a generated phrase: 418 gives "Status 418", and 302 gives "Found".
	 */
	static String getReasonPhrase(int status) {
		switch (status) {
		case SC_CONTINUE: return "Continue";
		case SC_SWITCHING_PROTOCOLS: return "Switching Protocols";
		case SC_OK: return "OK";
		case SC_CREATED: return "Created";
		case SC_ACCEPTED: return "Accepted";
		case SC_NON_AUTHORITATIVE_INFORMATION: return "Non-Authoritative Information";
		case SC_NO_CONTENT: return "No Content";
		case SC_RESET_CONTENT: return "Reset Content";
		case SC_PARTIAL_CONTENT: return "Partial Content";
		case 207: return "Multi-Status";
		case SC_MULTIPLE_CHOICES: return "Multiple Choices";
		case SC_MOVED_PERMANENTLY: return "Moved Permanently";
		case SC_MOVED_TEMPORARILY: return "Found";
		case SC_SEE_OTHER: return "See Other";
		case SC_NOT_MODIFIED: return "Not Modified";
		case SC_USE_PROXY: return "Use Proxy";
		case SC_TEMPORARY_REDIRECT: return "Temporary Redirect";
		case SC_BAD_REQUEST: return "Bad Request";
		case SC_UNAUTHORIZED: return "Unauthorized";
		case SC_PAYMENT_REQUIRED: return "Payment Required";
		case SC_FORBIDDEN: return "Forbidden";
		case SC_NOT_FOUND: return "Not Found";
		case SC_METHOD_NOT_ALLOWED: return "Method Not Allowed";
		case SC_NOT_ACCEPTABLE: return "Not Acceptable";
		case SC_PROXY_AUTHENTICATION_REQUIRED: return "Proxy Authentication Required";
		case SC_REQUEST_TIMEOUT: return "Request Timeout";
		case SC_CONFLICT: return "Conflict";
		case SC_GONE: return "Gone";
		case SC_LENGTH_REQUIRED: return "Length Required";
		case SC_PRECONDITION_FAILED: return "Precondition Failed";
		case SC_REQUEST_ENTITY_TOO_LARGE: return "Request Entity Too Large";
		case SC_REQUEST_URI_TOO_LONG: return "Request-URI Too Long";
		case SC_UNSUPPORTED_MEDIA_TYPE: return "Unsupported Media Type";
		case SC_REQUESTED_RANGE_NOT_SATISFIABLE: return "Requested Range Not Satisfiable";
		case SC_EXPECTATION_FAILED: return "Expectation Failed";
		case 423: return "Locked";
		case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
		case SC_NOT_IMPLEMENTED: return "Not Implemented";
		case SC_BAD_GATEWAY: return "Bad Gateway";
		case SC_SERVICE_UNAVAILABLE: return "Service Unavailable";
		case SC_GATEWAY_TIMEOUT: return "Gateway Timeout";
		case SC_HTTP_VERSION_NOT_SUPPORTED: return "HTTP Version Not Supported";
		default: return "Status " + status;
		}
	}
}
