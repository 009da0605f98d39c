/*
 * Serves a file as response contents typed application/zip with utf-8 encoding. The file is opened
 * and its length recorded at construction, and a Content-Disposition header carries the given file
 * name.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileContents extends AbstractContents {
	private InputStream _inputSrteam;
	private String _encoding = null;
	private long _length = 0;
	private static final String CONTENT_TYPE_ZIP = "application/zip";
	private LinkedHashMap<String, String> _headerMap = null;

	public FileContents(File file) throws IOException {
		// The file name defaults to the file's own name, so a file at /tmp/out.zip gives
		// filename="out.zip".
		this(file, file.getName());
	}

	public FileContents(File file, String fileName) throws IOException {
		super(CONTENT_TYPE_ZIP);
		// The file is opened here, so a missing or unreadable file makes construction fail with an
		// IOException.
		_inputSrteam = new FileInputStream(file);
		_length = file.length();
		_encoding = "utf-8";
		setHeader("Content-Disposition", "filename=\"" + fileName + "\"");
	}

	@Override
	public long getContentLength() {
		return _length;
	}

	/**
	 * Overrides the length taken from file.length() at construction.
	 */
	public void setContentLength(long length) {
		_length = length;
	}

	@Override
	public String getContentEncoding() {
		return _encoding;
	}

	@Override
	public InputStream getInputStream() {
		// Returns the one stream opened in the constructor, so every caller shares its read
		// position.
		return _inputSrteam;
	}

	@Override
	public Map<String, String> getHeaders() {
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
		_headerMap.put(key, value);
	}

	@Override
	public boolean hasHeaders() {
		return _headerMap == null ? false : !_headerMap.isEmpty();
	}
}
