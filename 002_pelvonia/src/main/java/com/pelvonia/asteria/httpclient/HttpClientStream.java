/*
 * HttpClient variant that leaves the connection open after a response and returns
 * HttpResponseStream, so the body can be read later. The connection is released by release(), or
 * at the start of the next attempt on this instance.
 */
package com.pelvonia.asteria.httpclient;

public class HttpClientStream extends HttpClient {
	/**
	 * 継承クラスレスポンスの生成をオーバーライドします
	 */
	@Override
	protected HttpResponse createResponse(HttpRequest request, org.apache.commons.httpclient.HttpMethod method) {
		return new HttpResponseStream(method, request);
	}

	/**
	 * メソッド実行前に前回のリクエストをリリースします。
	 */
	@Override
	protected void doBeforeExecuteMethod() {
		release();
	}

	/**
	 * 実装なし
	 */
	@Override
	protected void doAfterCreateResponse() {
	}

	/**
	 * 実装なし
	 */
	@Override
	protected void doExecuteFinally() {
	}

	/**
	 * メソッドリリース
	 */
	public void release() {
		if (_currentMethod != null) {
			_currentMethod.releaseConnection();
			_currentMethod = null;
		}
	}
}
