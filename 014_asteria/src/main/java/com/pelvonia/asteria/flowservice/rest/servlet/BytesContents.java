/*
 * Serves an in-memory byte array as response contents, with a content type and an optional
 * encoding (null with the two-argument constructor). Extra headers are kept in order, in a map
 * created on the first setHeader.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BytesContents extends AbstractContents {
	private byte[] _contents;
	private String _encoding = null;
	private LinkedHashMap<String, String> _headerMap = null;

	public BytesContents(byte[] contents, String contentType) {
		this(contents, contentType, null);
	}

	public BytesContents(byte[] contents, String contentType, String encoding) {
		super(contentType);
		_contents = contents;
		_encoding = encoding;
	}

	@Override
	public long getContentLength() {
		return _contents.length;
	}

	@Override
	public String getContentEncoding() {
		return _encoding;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		// Returns a fresh stream over the same array on each call, so the contents can be read
		// more than once.
		return new ByteArrayInputStream(_contents);
	}

	@Override
	public Map<String, String> getHeaders() {
		// Once headers exist this returns the live map, so callers see later setHeader calls;
		// before that it returns an immutable empty map.
		if (_headerMap == null)
			return Collections.emptyMap();
		return _headerMap;
	}

	@Override
	public String getHeaderValue(String key) {
		return (_headerMap == null) ? null : _headerMap.get(key);
	}

	@Override
	public Iterator<String> getHeaderKeys() {
		if (_headerMap == null) {
			List<String> lst = Collections.emptyList();
			return lst.iterator();
		}
		return _headerMap.keySet().iterator();
	}

	@Override
	public void setHeader(String key, String value) {
		if (_headerMap == null) {
			_headerMap = new LinkedHashMap<String, String>();
		}
		// LinkedHashMap keeps headers in insertion order; setting an existing key replaces its
		// value without moving it.
		_headerMap.put(key, value);
	}

	@Override
	public boolean hasHeaders() {
		return _headerMap == null ? false : !_headerMap.isEmpty();
	}

}
