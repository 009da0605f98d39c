/*
 * Header collection backed by NameValuePairList. The cast in getHeader holds because addHeader and
 * addHeaders only ever insert HttpHeader entries; lookups and removals go by name.
 */
package com.pelvonia.asteria.httpclient;

import java.util.Iterator;

public class HttpHeaders {
	private NameValuePairList headers;

	public HttpHeaders() {
		headers = new NameValuePairList();
	}

	public void addHeader(HttpHeader header) {
		headers.addPair(header);
	}

	public void addHeaders(HttpHeaders headers) {
		this.headers.addPairList(headers.headers);
	}

	public void removeHeader(String name) {
		headers.removeByName(name);
	}

	public HttpHeader getHeader(String name) {
		return (HttpHeader) headers.getByName(name);
	}

	public Iterator<NameValuePair> iterator() {
		return headers.iterator();
	}
}
