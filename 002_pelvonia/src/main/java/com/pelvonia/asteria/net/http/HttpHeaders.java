package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.net.util.CollectionEnumerator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * The header block of an HTTP request, read line by line from the stream up to the empty line.
 * Folded lines (starting with a space or tab) continue the previous header's value.
 */
public class HttpHeaders extends HttpInputBuffer {
	private List<HttpHeader> _headers = new LinkedList<HttpHeader>();

	HttpHeaders(HttpInputStream stream, int initialsize, int maxsize) {
		super(stream, initialsize, maxsize);
	}

	HttpHeaders(byte[] buffer) {
		super(buffer);
	}

	void parse() throws IOException, ServletException, NetException {
		_headers.clear();
		String name = null;
		StringBuilder value = null;
		for (;;) {
			getNextLine();
			int start = _next_start;
			int end = _next_end;
			// strip the line end (CRLF or bare LF)
			while (end > start && (_buffer[end - 1] == '\n' || _buffer[end - 1] == '\r')) {
				end--;
			}
			if (end == start) {
				// empty line: end of the header block
				break;
			}
			if (_buffer[start] == ' ' || _buffer[start] == '\t') {
				// continuation of the previous header
				if (name == null) {
					throw new ServletException("Invalid header line. See RFC2616(4.2)");
				}
				value.append(' ').append(new String(_buffer, start, end - start, "iso-8859-1").trim());
				continue;
			}
			if (name != null) {
				add(name, value.toString());
			}
			int colon = -1;
			for (int i = start; i < end; i++) {
				if (_buffer[i] == ':') {
					colon = i;
					break;
				}
			}
			if (colon <= start) {
				throw new ServletException("Invalid header line. See RFC2616(4.2)");
			}
			name = new String(_buffer, start, colon - start, "iso-8859-1").trim();
			value = new StringBuilder(new String(_buffer, colon + 1, end - colon - 1, "iso-8859-1").trim());
		}
		if (name != null) {
			add(name, value.toString());
		}
	}

	private void add(String name, String value) {
		_headers.add(new HttpHeader(name, value));
	}

	public List<HttpHeader> getHeadersList() {
		return _headers;
	}

	public boolean hasHeader(String name) {
		for (HttpHeader header : _headers) {
			if (header.nameEquals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first header of this name, or null.
	 */
	public String getHeader(String name) {
		for (HttpHeader header : _headers) {
			if (header.nameEquals(name)) {
				return header.getStringValue();
			}
		}
		return null;
	}

	public Enumeration<Object> getHeaders(String name) {
		List<Object> list = new LinkedList<Object>();
		for (HttpHeader header : _headers) {
			if (header.nameEquals(name)) {
				list.add(header.getStringValue());
			}
		}
		return new CollectionEnumerator<Object>(list);
	}

	public Enumeration<String> getHeaderNames() {
		Set<String> names = new LinkedHashSet<String>();
		Iterator<HttpHeader> it = _headers.iterator();
		while (it.hasNext()) {
			names.add(it.next().getName());
		}
		return new CollectionEnumerator<String>(names);
	}
}
