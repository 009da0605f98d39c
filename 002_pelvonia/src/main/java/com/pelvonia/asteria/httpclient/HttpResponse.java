/*
 * Captures an executed Apache HttpClient method: it copies the request URL, status line, version,
 * code, reason text and headers into this package's types, then calls readBody. A body read
 * failure is stored rather than thrown, and getLastException reports it.
 */
package com.pelvonia.asteria.httpclient;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.httpclient.Header;

/**
 * HTTP 응답 클래스 <br>
 */

public class HttpResponse {

  HttpResponse(org.apache.commons.httpclient.HttpMethod method, HttpRequest request) {
    this.uri = request.getUri();
    this.statusLine = method.getStatusLine().toString();
    this.httpVersion = HttpVersion.getVersion(method.getStatusLine().getHttpVersion());
    this.statusCode = method.getStatusCode();
    this.message = method.getStatusText();

    Header[] apacheHeaders = method.getResponseHeaders();
    this.headers = new HttpHeaders();
    for (int i = 0; i < apacheHeaders.length; i++){
      this.headers.addHeader(new HttpHeader(apacheHeaders[i].getName(), apacheHeaders[i].getValue()));
    }

    // Called from the constructor, so a subclass override runs before that subclass's own
    // constructor body and must not rely on fields that body sets.
    readBody(method);
  }

  protected void readBody(org.apache.commons.httpclient.HttpMethod method) {
	setLastException(null);

    try {
      // Reads the whole body into memory. On IOException the body is null and the exception is
      // kept.
      this.body = method.getResponseBody();
    } catch (IOException e) {
      setLastException(e);
      this.body = null;
    }
  }

  // 본문을 읽는 중 발생한 IOException 을 저장함
  // 콜 하는 쪽에서는 getLastException으로 체크하도록함
  protected void setLastException(IOException e){
	lastException = e;
  }

  // 저장된 예외가 없으면 새 IOException 을 만들어 돌려줌
  public IOException getLastException() {
	  // Never returns null. When no failure was stored, it returns a new IOException describing a
	  // null body, so callers should check getBody first.
	  return lastException != null ? lastException : new IOException("HttpResponseBody is null.");
  }

  public byte[] getBody() {
    return body;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  public String getMessage() {
    return message;
  }

  public int getStatusCode() {
    return statusCode;
  }

	/**
	 * 상태 코드가 200 이상 300 이하이면 성공
	 */
	public boolean getSuccessful() {
		return (statusCode >= 200 & statusCode <= 300);
	}

  public URL getUri() {
    return uri;
  }

  public HttpVersion getHttpVersion() {
	return httpVersion;
  }

  public String getStatusLine() {
	return statusLine;
  }

  private URL uri;
  private String statusLine;
  private HttpVersion httpVersion;
  private int statusCode;
  private String message;
  private HttpHeaders headers;
  private byte[] body;
  private IOException lastException;
}
