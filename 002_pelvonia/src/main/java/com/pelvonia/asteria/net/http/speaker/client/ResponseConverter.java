/*
 * Base for a single format's converter. It stores the FORMAT_ constant given at construction,
 * which subclasses pass into their results, and declares the parse step.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public abstract class ResponseConverter {

	public int format = ResponseResult.FORMAT_UNKNOWN;

	public ResponseConverter( int format ) {
		this.format = format;
	}

	public int getFormat() {
		return format;
	}
	
	public abstract ResponseResult convert( HttpURLConnection conn, InputStream inputstream  ) throws IOException;
}
