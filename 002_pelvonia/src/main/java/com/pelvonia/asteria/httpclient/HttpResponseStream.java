/*
 * Variant of HttpResponse that keeps the stream from getResponseBodyAsStream instead of buffering
 * the body, so getBody stays null and callers read getBodyAsStream, with open failures available
 * through getLastException.
 */
package com.pelvonia.asteria.httpclient;

import java.io.IOException;
import java.io.InputStream;

public class HttpResponseStream extends HttpResponse {

  HttpResponseStream(org.apache.commons.httpclient.HttpMethod method, HttpRequest request) {
    super(method, request);
  }


  @Override
  protected void readBody(org.apache.commons.httpclient.HttpMethod method) {
	setLastException(null);

    try {
      this._bodyInputStream = method.getResponseBodyAsStream();
    } catch (IOException e) {
      setLastException(e);
      this._bodyInputStream = null;
    }
  }

  public InputStream getBodyAsStream(){
    return _bodyInputStream;
  }

private InputStream _bodyInputStream;
}
