/*
 * Describes a response body to send: its type, length, encoding and byte stream, plus named extra
 * headers kept beside it; BytesContents and FileContents implement it.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public interface Contents {

	public String getContentType();

	public long getContentLength();

	public String getContentEncoding();

	public InputStream getInputStream() throws IOException;

	public Map<String, String> getHeaders();

	public String getHeaderValue(String key);

	public Iterator<String> getHeaderKeys();

	public void setHeader(String key, String value);

	public boolean hasHeaders();

}
