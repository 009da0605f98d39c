/*
 * Builds the HTTP POST for an API call from the parameters collected by the base class and an
 * optional JSON body. When a JSON body is set, it becomes the UTF-8 request entity and any
 * parameters move to the query string. Otherwise the parameters are sent as a URL-encoded form
 * body, and with neither the POST has no entity.
 */
package com.pelvonia.asteria.mc2.net;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class ApiPost extends AbstractApiCall {

	private String _json = null;
	
	public ApiPost(String apiUrl) {
		super(apiUrl);
	}

	@Override
	protected HttpRequestBase createRequest(URIBuilder url) throws URISyntaxException {
		List<NameValuePair> params = createFormParams(getAllParameters());

		// Parameters go into the URL only in JSON mode, because the JSON text then takes the body;
		// for example a=1 with a JSON body yields ...?a=1.
		if ((_json != null) && (params != null)) {
			url.addParameters(params);
		}
        HttpPost request = new HttpPost(url.build());
        try {
            // JSON takes priority over form parameters, so setJsonBody must be called before
            // execute for it to apply.
            if (_json != null) {
            	request.setEntity(new StringEntity(_json, "UTF-8"));
            	request.setHeader("Content-Type", "application/json; charset=UTF-8");
            } else if (params != null) {
            	request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return request;
	}

	private List<NameValuePair> createFormParams(Map<String, String> stringParams) {
		// Returning null when there are no parameters lets createRequest skip both the query
		// string and the form entity.
		if (stringParams.isEmpty()) {
			return null;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String key : stringParams.keySet()) {
            params.add(new BasicNameValuePair(key, stringParams.get(key)));
        }
        return params;
	}
	
	public void setJsonBody(String content) {
		_json = content;
	}
	
}
