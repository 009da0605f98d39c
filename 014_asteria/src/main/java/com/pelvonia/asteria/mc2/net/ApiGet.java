/*
 * Builds the GET request for an API call by copying every parameter collected by the base class
 * into the query string. setParameter replaces any query parameter of the same name, so each key
 * appears once in the built URI.
 */
package com.pelvonia.asteria.mc2.net;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

public class ApiGet extends AbstractApiCall {

	public ApiGet(String apiUrl) {
		super(apiUrl);
	}
	
	@Override
	protected HttpRequestBase createRequest(URIBuilder url) throws URISyntaxException {
		Map<String, String> allParams = getAllParameters();
		if (!allParams.isEmpty()) {
			for (Object key : allParams.keySet()) {
				url.setParameter(key.toString(), allParams.get(key).toString());
			}
		}
		return new HttpGet(url.build());
	}
	
}
