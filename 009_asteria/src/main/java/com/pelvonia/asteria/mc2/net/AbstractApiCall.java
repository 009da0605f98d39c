/*
 * Base for HTTP calls to the API. Parameters are collected into a map, and execute builds the URL
 * from the request info's scheme, host, port and context path plus the fixed API path, then asks
 * the subclass for the concrete request. Each execute opens its own HTTP client and closes it
 * before returning, adds the session and language headers when given, and wraps I/O or URI errors
 * in ApiCallException.
 */
package com.pelvonia.asteria.mc2.net;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public abstract class AbstractApiCall implements ApiCall {
	private Map<String, String> _parameters = new HashMap<>();
	private String _apiUrl;

	public AbstractApiCall( String apiUrl ) {
		_apiUrl = apiUrl;
	}
	
	private URIBuilder createUrl( ApiRequestInfo requestInfo, String apiUrl ) {
		URIBuilder builder = 
			new URIBuilder()
				.setScheme( requestInfo.getSchema() )
				.setHost( requestInfo.getServerName() )
				.setPort( requestInfo.getServerPort() )
				.setPath( requestInfo.getContextPath() + apiUrl );
		
		return builder;
	}
	
	/**
	 * Subclasses build the method-specific request from the prepared URL and can read the
	 * collected parameters through getAllParameters.
	 */
	protected abstract HttpRequestBase createRequest( URIBuilder builder ) throws URISyntaxException;

	@Override
	public void addParameter( String key, String value ) {
		// A repeated key replaces its earlier value.
		_parameters.put( key, value );
	}
	
	public void addParameter( String key, boolean value ) {
		addParameter( key, String.valueOf( value ) );
	}
	
	protected Map<String, String> getAllParameters() {
		// Returns the live map, so changes made by callers affect later requests.
		return _parameters;
	}
	
	@Override
	public ApiResponse execute( ApiRequestInfo requestInfo, String sessionId, Locale locale ) throws ApiCallException {
		try {
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				HttpRequestBase request = createRequest( createUrl( requestInfo, _apiUrl ) );
				if (sessionId != null) {
					request.setHeader( "X-As-SessionId",  sessionId);
				}
				if (locale != null ) {
					// Only the language code is sent, so Locale.US gives "en".
					request.addHeader( "Accept-Language", locale.getLanguage() );
				}
				return client.execute( request, new ApiResponseHandler() );
			}
		} catch (IOException | URISyntaxException e) {
			throw new ApiCallException( e );
		}
	}
}
