/*
 * Turns an HTTP response from the API into an ApiResponse, choosing the type by the prefix of the
 * Content-Type header. JSON bodies are parsed into a DataMap and wrapped in ApiJsonResponse, and
 * zip bodies are buffered whole into an ApiBinaryResponse. Any other type, a parse failure or a
 * missing entity surfaces as an IOException, which AbstractApiCall.execute wraps in
 * ApiCallException.
 */
package com.pelvonia.asteria.mc2.net;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.reader.JsonReader;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * API のレスポンスから ApiResponse に変換するためのクラスです。
 * 
 * 
 */
public class ApiResponseHandler implements ResponseHandler<ApiResponse> {

	@Override
	public ApiResponse handleResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				int statusCode = response.getStatusLine().getStatusCode();
				String contentType = entity.getContentType().getValue();
				// A prefix match also accepts values with parameters, such as "application/json;
				// charset=UTF-8".
				if (contentType.startsWith("application/json")) {
					String responseBody = EntityUtils.toString(entity);
					JsonReader parser = new JsonReader();
					try {
						DataMap root = parser.read(responseBody);
						return new ApiJsonResponse(statusCode, root);
					} catch (RestException e) {
						throw new IOException(e);
					}
				} else if (contentType.startsWith("application/zip")) {
					InputStream is = entity.getContent();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// The whole archive is copied into memory 4096 bytes at a time before it is
					// handed over.
					byte[] buf = new byte[4096];
					int size = 0;
					while ((size = is.read(buf)) != -1) {
						os.write(buf, 0, size);
					}
					return new ApiBinaryResponse(statusCode, os.toByteArray());
				} else {
					throw new IOException("No support content type.");
				}				
			} finally {
				// This runs on both the return and the throw paths, so the entity is consumed in
				// every handled case.
				EntityUtils.consume(entity);
			}
		}
		throw new IOException("The content is empty.");
	}
	
}
