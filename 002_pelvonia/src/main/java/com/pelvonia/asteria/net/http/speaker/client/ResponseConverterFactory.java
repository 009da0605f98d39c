/*
 * Turns an open connection and its body stream into a ResponseResult.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public interface ResponseConverterFactory {

	public ResponseResult convert( HttpURLConnection conn, InputStream inputstream ) throws IOException;
}
